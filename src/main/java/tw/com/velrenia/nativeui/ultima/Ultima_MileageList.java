/*
 * Shows the user's own mileage and a coin count, then a ranked list of friends' mileage fetched
 * through UltimaApi. initUI fills the header from PPGUltima_Setting.MyPauserInfoOnLine, binds
 * Friend_List_Adapter to FriendList, and starts the request behind a progress dialog.
 * mRequestHandler turns the reply into row maps numbered in reply order. A configuration change
 * repeats initUI, so the layout is rebuilt and the list is fetched again.
 */
package tw.com.velrenia.nativeui.ultima;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.ultima.api.UltimaApi;
import tw.com.velrenia.ultima.model.UserInfo;

public class Ultima_MileageList extends PPGBaseActivity {

	/**
	 * Row maps keyed "Mileage", "Name" and "Order". The adapter shares this list by reference, and
	 * the list is refilled in place.
	 */
	ArrayList<HashMap<String, Object>> FriendList = new ArrayList<HashMap<String, Object>>();
	
	private Friend_List_Adapter ResultAdapter;
	private ProgressDialog pDialog = null;
	ListView lv1 = null;
	
	private UltimaApi Ulitma_API = null;

	private Handler mRequestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what 14 with arg1 1 rebuilds the rows; every message dismisses the dialog.
			if (msg.what == 14) {
				if (msg.arg1 == 1) {
					FriendList.clear();					
					ArrayList<UserInfo> Result = (ArrayList<UserInfo>) msg.obj;
					for (int i = 0; i < Result.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						String mileage = Result.get(i).mileage;
						// Mileage is cut at the first dot, not rounded, so "12.7" gives "12". A
						// string made only of dots splits into no parts, and the length check
						// keeps m[0] from throwing.
						String[] m = mileage.split("\\.");
	                    if (m.length != 0)
	                    	mileage = m[0];
						map.put("Mileage", mileage+"公里"); 
						map.put("Name", Result.get(i).name);
						// Order is the 1-based position in the reply, so the server's ordering
						// becomes the rank shown.
						map.put("Order", String.valueOf(i+1));
						FriendList.add(map);
					}
					ResultAdapter.notifyDataSetChanged();
				}
			}
			if (pDialog != null) {
				pDialog.dismiss();
				pDialog = null;
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The dialog from the previous initUI run is dismissed before initUI shows a new one.
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
		initUI();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initUI();
	}
	
	private void initUI() {
		if (PapagoJNI.mActivity.getFacebookProperties() != null) {
			setContentView(R.layout.ultima_mileage_list);
			// With no cached user info, or an empty mileage, the header shows "0". Otherwise it
			// uses the same dot truncation as the rows.
			if (PPGUltima_Setting.MyPauserInfoOnLine != null) {
				String mileage = PPGUltima_Setting.MyPauserInfoOnLine.mileage;
				if (PPGUltima_Setting.MyPauserInfoOnLine.mileage.length() <= 0)
					mileage = "0";
				else{
					String[] m = mileage.split("\\.");
                    if (m.length != 0)
                    	mileage = m[0];
				}
				((TextView)findViewById(R.id.tv_MyMileage)).setText(mileage);
			}
			else
				((TextView)findViewById(R.id.tv_MyMileage)).setText("0");
			
			((TextView)findViewById(R.id.tv_MyCoins)).setText(String.valueOf(Papago.retryLimit));
			
			ResultAdapter = new Friend_List_Adapter(this, FriendList, R.layout.ultima_friends_mileage_item);
			lv1 = (ListView) findViewById(R.id.lv_AllFriendsMileage);
			lv1.setAdapter(ResultAdapter);
			
			pDialog = new ProgressDialog(this);
			pDialog.setTitle(getResources().getString(R.string.ids_onlineshop_getting_saledata));
			pDialog.setMessage(getResources().getString(R.string.ids_onlineshop_plz_waiting));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
			// The API is created on the first initUI only and reused when onConfigurationChanged
			// runs initUI again.
			if (Ulitma_API == null) {
				Ulitma_API = new UltimaApi(mRequestHandler);
				Ulitma_API.setShowProgress(false);
			}
			Ulitma_API.getAllOfMyFriends(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token);
		}
		else 
			setContentView(R.layout.mileagelist_nofb);
	}

	/**
	 * Closes this screen.
	 */
	public void onConnectFB(View v) {
		finish();
	}
	/**
	 * Opens Papago.mobile_service_url in whatever app handles ACTION_VIEW for it.
	 */
	public void onCoinCenter(View v){
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Papago.mobile_service_url));            
        startActivity(intent);
	}

	class Friend_List_Adapter extends BaseAdapter {
		HashMap<String, Object> m_map;
		int iLayoutResource = 0;
		ArrayList<HashMap<String, Object>> m_mylist;
		LayoutInflater mInflater;
		
		public Friend_List_Adapter(Context context, ArrayList<HashMap<String, Object>> mylist, int Resouce) {
			this.iLayoutResource = Resouce;
			this.m_mylist = mylist;
			this.mInflater = LayoutInflater.from(context);
		}; 		 

		public int getCount() {
			return m_mylist.size();
		}
		
		public Object getItem(int position) {
			return m_mylist.get(position);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int arg0, View v, ViewGroup arg2) {
			ViewHolder Holder = null;
			m_map = m_mylist.get(arg0);
			// Holder lookups follow this row's keys. Each handler row has all three keys, so every
			// holder field gets set.
			if (v == null) {
				v = mInflater.inflate(iLayoutResource, null);
				Holder = new ViewHolder();
				for (String key : m_map.keySet()) {
					if (key.equalsIgnoreCase("Name"))
						Holder.tvName = (TextView) v.findViewById(R.id.tv_mileage_name);
					if (key.equalsIgnoreCase("Order")) 
						Holder.tvOrder = (TextView) v.findViewById(R.id.tv_mileage_order);
					if (key.equalsIgnoreCase("Mileage"))
						Holder.tvMileage = (TextView) v.findViewById(R.id.tv_mileage_mileage);
				}
				v.setTag(Holder);
			} else
				Holder = (ViewHolder) v.getTag();

			for (String key : m_map.keySet()) {
				if (key.equalsIgnoreCase("Name"))
					Holder.tvName.setText(m_map.get(key).toString());
				if (key.equalsIgnoreCase("Order")) 
					Holder.tvOrder.setText(m_map.get(key).toString());
				if (key.equalsIgnoreCase("Mileage"))
					Holder.tvMileage.setText(m_map.get(key).toString());
			}
			return v;
		}
	}
	private class ViewHolder {
		TextView tvOrder;
		TextView tvMileage;
		TextView tvName;
	}
}

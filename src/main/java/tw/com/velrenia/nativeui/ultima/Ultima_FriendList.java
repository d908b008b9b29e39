/*
 * Shows the signed-in user's friends as a list, or a placeholder layout when there are no Facebook
 * properties or the friend reply is empty. initUI builds the list and a progress dialog, then asks
 * UltimaApi for friends. The reply arrives in mRequestHandler, which turns each UserInfo into a
 * row map in FriendList and keeps the UserInfo objects in FriendArrayList in the same order.
 * Friend_List_Adapter draws FriendList, and a row tap opens MapView_User for the UserInfo at the
 * same index, so both lists must stay aligned.
 */
package tw.com.velrenia.nativeui.ultima;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.api.Endpoints;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import tw.com.velrenia.app.purchase.MyImageLoader;
import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.Utility;
import tw.com.velrenia.ultima.api.UltimaApi;
import tw.com.velrenia.ultima.model.Label;
import tw.com.velrenia.ultima.model.UserInfo;

public class Ultima_FriendList extends PPGBaseActivity {

	/**
	 * Row maps read by the adapter, keyed "Name", "GID", "Status", "Target" and "LeftTime". The
	 * adapter holds this same list object, so the list is cleared and refilled in place rather
	 * than replaced.
	 */
	ArrayList<HashMap<String, Object>> FriendList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Raw friend records, looked up by list position when a row is tapped; the reply's list
	 * replaces this one wholesale.
	 */
	ArrayList<UserInfo> FriendArrayList = new ArrayList<UserInfo>();
	
	private Friend_List_Adapter ResultAdapter;
	private ProgressDialog pDialog = null;
	ListView lv1 = null;
	
	private UltimaApi Ulitma_API = null;
	
	public MyImageLoader MyimageLoader = null;

	private Handler mRequestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Date NowDate = new Date();
			// Only a message with what 15 and arg1 1 rebuilds the rows. Any other message still
			// falls through to the dialog dismissal below.
			if (msg.what == 15) {
				if (msg.arg1 == 1) {
					FriendList.clear();					
					FriendArrayList.clear();
					// FriendArrayList now points to the reply's own list object, so later clicks
					// read exactly the records the rows were built from.
					FriendArrayList = (ArrayList<UserInfo>) msg.obj;
					if (FriendArrayList.size() <= 0) {						
						// An empty reply swaps the whole content view, so the ListView and adapter
						// set up in initUI are no longer shown.
						setContentView(R.layout.friendlist_nofriend);
					}
					else {
						for (int i = 0; i < FriendArrayList.size(); i++) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("Name", FriendArrayList.get(i).name);
							// GID keeps a one-letter prefix so getView can tell which photo URL to
							// build. A non-empty fbId wins over gid, so fbId "123" gives "f123".
							if (FriendArrayList.get(i).fbId.length() > 0)
								map.put("GID", "f" + FriendArrayList.get(i).fbId); // GID f:Facebook ID, g:Google ID
							else
								map.put("GID", "g" + FriendArrayList.get(i).gid);
							
							// Status is green, with the time since lastUpdateTime, only when both
							// details.third and details.second are empty. If either has text,
							// status is red and the target shows details.first, or a generic
							// string when details.first is empty.
							if ( (FriendArrayList.get(i).session.profile.details.third.length() == 0) &&
								 (FriendArrayList.get(i).session.profile.details.second.length() == 0) ) {//在線
								map.put("Status", R.drawable.ultima_myfriend_green_light);
								map.put("Target", String.format(getString(R.string.ids_string_golife_connect_time), PapagoJNI.mActivity.formatElapsedTime(NowDate, FriendArrayList.get(i).lastUpdateTime)));
							}
							else { //離線
								map.put("Status", R.drawable.ultima_myfriend_red_light);
								if (FriendArrayList.get(i).session.profile.details.first.length() != 0)
									map.put("Target", String.format(getString(R.string.ids_string_golife_gototarget), FriendArrayList.get(i).session.profile.details.first));
								else
									map.put("Target", getString(R.string.ids_string_golife_goto));
							}							
							
							// An empty tag still stores an empty string, so a recycled row view
							// has its text cleared instead of keeping an older row's text.
							if (FriendArrayList.get(i).session.profile.tag.length() > 0)
								map.put("LeftTime", String.format(getString(R.string.ids_string_golife_arrival_time), FriendArrayList.get(i).session.profile.tag));
							else
								map.put("LeftTime", "");
							
							FriendList.add(map);
						}
						// The adapter is notified only after every row is added, so the list
						// redraws once.
						ResultAdapter.notifyDataSetChanged();
					}
				}
			}
			// Nulling the field lets later messages skip the dismissal.
			if (pDialog != null) {
				pDialog.dismiss();
				pDialog = null;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Label paramLabel = new Label();
		paramLabel.first = "function";
		paramLabel.second = "mainmenu_mygolife_myfriends";		
		// Records a navigation breadcrumb for this screen before the UI is built.
		PapagoJNI.Ultima_OOM_API.addBreadCrumb(paramLabel);
		
		initUI();
		// The loader is created after initUI. getView, which uses it, runs only once rows exist,
		// and rows are added only in the handler after onCreate returns.
		MyimageLoader = new MyImageLoader(this);
	}
	
	public void onConnectFB(View v) {
	}

	private void initUI() {
		// Without Facebook properties, no request is made and only the no-Facebook layout is
		// shown.
		if (PapagoJNI.mActivity.getFacebookProperties() != null) {
			setContentView(R.layout.ultima_friends_listview);
			ResultAdapter = new Friend_List_Adapter(this, FriendList, R.layout.ultima_friends_list_item);
			lv1 = (ListView) findViewById(R.id.lv_friends_list);
			lv1.setAdapter(ResultAdapter);
			lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Label paramLabel = new Label();
					paramLabel.first = "function";
					paramLabel.second = "mainmenu_mygolife_myfriends_mapview";
					PapagoJNI.Ultima_OOM_API.addBreadCrumb(paramLabel);
					// position indexes FriendArrayList directly. This matches the tapped row
					// because both lists were filled in the same loop order.
					UserInfo userobj = FriendArrayList.get(position);
					// Coordinates are truncated to int before the native map call, which runs
					// before MapView_User starts.
					PapagoJNI.Jni_UltimaEventBrowserMap((int)userobj.lx, (int)userobj.ly);					
					
					Intent intent = new Intent();
					intent.setClass(Ultima_FriendList.this, MapView_User.class);
					// The whole UserInfo travels as an extra, which putExtra accepts only for
					// Serializable or Parcelable types.
					intent.putExtra("userobj", userobj);								
					startActivity(intent);
				}
			});
			pDialog = new ProgressDialog(this);
			pDialog.setTitle(getResources().getString(R.string.ids_onlineshop_getting_saledata));
			pDialog.setMessage(getResources().getString(R.string.ids_onlineshop_plz_waiting));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			// Cancelling calls removeHandler on PapagoJNI.UCR with this handler's toString() as
			// the key, and the dialog closes without waiting for the reply.
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					PapagoJNI.UCR.removeHandler(mRequestHandler.toString());
				}
			});
			pDialog.show();
			// The API object is created once per activity and bound to mRequestHandler, so its
			// replies reach that handler.
			if (Ulitma_API == null) {
				Ulitma_API = new UltimaApi(mRequestHandler);
				Ulitma_API.setShowProgress(false);
			}
			Ulitma_API.getMyFriends(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token);
		}
		else 
			setContentView(R.layout.friendlist_nofb);
	}

	/**
	 * Adapter over the shared row-map list. It recycles row views through a ViewHolder stored in
	 * each view's tag.
	 */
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
			// m_map is a field, so it is overwritten on each getView call and only describes the
			// row being drawn.
			m_map = m_mylist.get(arg0);
			if (v == null) {
				v = mInflater.inflate(iLayoutResource, null);
				Holder = new ViewHolder();
				// View lookups happen only for keys present in this row's map. Every row built by
				// the handler carries all five keys, so each holder field gets set.
				for (String key : m_map.keySet()) {
					if (key.equalsIgnoreCase("Name"))
						Holder.tvName = (TextView) v.findViewById(R.id.tv_friend_name);
					if (key.equalsIgnoreCase("Target"))
						Holder.tvTarget = (TextView) v.findViewById(R.id.tv_friend_target);
					if (key.equalsIgnoreCase("LeftTime"))
						Holder.tvLeftTime = (TextView) v.findViewById(R.id.tv_friend_lefttime);
					if (key.equalsIgnoreCase("Status"))
						Holder.ivStatus = (ImageView) v.findViewById(R.id.iv_friend_status);
					if (key.equalsIgnoreCase("GID")) {
						Holder.ivImage = (ImageView) v.findViewById(R.id.iv_friend_image);
						Holder.ivImage.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				}
				v.setTag(Holder);
			} else
				Holder = (ViewHolder) v.getTag();

			for (String key : m_map.keySet()) {
				if (key.equalsIgnoreCase("Name"))
					Holder.tvName.setText(m_map.get(key).toString());
				if (key.equalsIgnoreCase("Target")) 
					Holder.tvTarget.setText(m_map.get(key).toString());
				if (key.equalsIgnoreCase("LeftTime"))
					Holder.tvLeftTime.setText(m_map.get(key).toString());
				if (key.equalsIgnoreCase("GID")) {
					String GID = m_map.get(key).toString();
					// The first character picks the photo source and the rest is the id. "g" ids
					// go through Endpoints.getProfilePhotoUrl; others become a Graph picture
					// address, so "f123" gives the path "123/picture".
					if (GID.substring(0, 1).equalsIgnoreCase("g")) { //google account
						try {
							GID = Endpoints.getProfilePhotoUrl(GID.substring(1, GID.length()), Papago.currentActivity);
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					else //facebook account
						GID = "https://graph.facebook.com/" + String.format("%s/picture", GID.substring(1, GID.length()));

					try {
						// Any loader exception is printed and swallowed, so one failed image does
						// not stop the row from being drawn.
						MyimageLoader.DisplayImage(GID, Holder.ivImage);	
					}catch (Exception e) {
						e.printStackTrace();
					}	
				}
				// Status holds a drawable resource id, decoded in ARGB_4444 through
				// Utility.readBmp.
				if (key.equalsIgnoreCase("Status"))
					Holder.ivStatus.setImageBitmap(Utility.readBmp(Ultima_FriendList.this, (Integer)m_map.get(key),
							              Bitmap.Config.ARGB_4444, 1, false));
			}
			return v;
		}
	}
	private class ViewHolder {
		TextView tvTarget;
		TextView tvLeftTime;
		ImageView ivStatus;
		TextView tvName;
		ImageView ivImage;
	}
	/**
	 * Hands a plain-text subject and body to ACTION_SEND, so the system chooses the sending app.
	 */
	public void onInvite(View v){
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ids_string_ultima_email_subject));
		it.putExtra(Intent.EXTRA_TEXT, getString(R.string.ids_string_ultima_email_message));
		it.setType("text/plain");
		startActivity(it);	
		
	}
}

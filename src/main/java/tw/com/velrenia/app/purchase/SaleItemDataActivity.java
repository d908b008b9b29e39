/*
 * Shows the online shop's sale items in a list and refreshes them from a local cache or the
 * network. ConnectTask loads a SaleItemListData in the background, trying the cached database
 * object first and a remote fetch otherwise. On the UI thread it then copies the unexpired items
 * into the shared MySaleItems list and calls getData, which turns that list into row maps for
 * MySimpleAdapter. The running task is handed across configuration changes through
 * onRetainNonConfigurationInstance and re-attached with taskSetContext, so a rotation does not
 * start a second download. Errors from the worker thread reach the UI through m_handler.
 */
package tw.com.velrenia.app.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.com.velrenia.gps.NmeaException;
import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;

public class SaleItemDataActivity extends PPGBaseActionBarActivity {

	/**
	 * Sale data loaded by ConnectTask, assigned on its worker thread and then copied onto
	 * whichever activity the task is attached to when it finishes; null until a load succeeds.
	 */
	SaleItemListData SaleDataObj = null;
	/**
	 * Row maps backing the list, rebuilt by getData in the same order as MySaleItems, so a row
	 * position is also an index into that list.
	 */
	ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter ResultAdapter;
	ListView lv;
	Bitmap bmImg;
	private String strMsg = "";

	private enum emSaveType {

		em_SaveDB, em_SaveSDC, em_SaveNaviSave, em_SaveAPPPath
	};
	private emSaveType m_SaveIMGType = emSaveType.em_SaveDB;
	/**
	 * Fixed key under which the sale object is cached in DatabaseHelper and read back.
	 */
	public static final String _OBJ_KEY_ID = "https://wsfms.goyourlife.com/makemoney4fun";
	

	public enum OnLineShopStatus {
		NULL, OLS_GetAll, OLS_SaveToDB, OLS_LoadFromDB
	}

	private OnLineShopFunc iapfunc = null;
	/**************************************************************************
	 * UI MESSAGE
	 *************************************************************************/

	public Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// what 1 does nothing, 2 shows msg.obj as a long toast (ConnectTask reports its
			// exceptions this way), and 3 stores the text in strMsg and opens the alert built by
			// onCreateDialog.
			switch (msg.what) {
			case 1: {
				if (SaleDataObj != null) {
				}
			}
				break;
			case 2: {
				Toast toast_msg = Toast.makeText(SaleItemDataActivity.this,
						msg.obj.toString(), Toast.LENGTH_LONG);
				toast_msg.show();
			}
				break;
			case 3: {
				// strMsg must be set before showDialog, because onCreateDialog reads it when it
				// builds the alert.
				strMsg = msg.obj.toString();
				showDialog(DIALOG_NORMAL_ALERT);
				break;
			}
			}
		}
	};

	public MyImageLoader MyimageLoader;
	private ConnectTask cnTask;

	private static final int DIALOG_NORMAL_ALERT = 101;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds this activity to the app-wide activities collection.
		Papago.activities.add(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		getSupportActionBar().setTitle(R.string.ids_onlineshop_marketname);
		
		setContentView(R.layout.saleitems_layout);
		
		iapfunc = new OnLineShopFunc(this);

		// A non-null value means the activity was recreated after a configuration change while the
		// previous instance's ConnectTask was kept; it is re-pointed here instead of starting
		// another download.
		cnTask = (ConnectTask) getLastNonConfigurationInstance();
		if (cnTask != null) {
			cnTask.taskSetContext(this);

			// A finished task will not run onPostExecute again, so the list is rebuilt here from
			// the shared MySaleItems.
			if (cnTask.getStatus() == AsyncTask.Status.FINISHED) {
				getData();
			}
		} else {
			cnTask = new ConnectTask(this);
			cnTask.execute();
		}
		
		// getView reads MyimageLoader, so it has to be set in onCreate, before the list is first
		// laid out.
		MyimageLoader = new MyImageLoader(this);
		
		// Disable Inbox Flag
		SharedPreferences sp = getSharedPreferences("com.ixretix.M11General_preferences", Context.MODE_PRIVATE);
		// commit() writes the preference synchronously before onCreate returns.
		sp.edit().putBoolean("bUpdateSale", false).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// If any loaded item's endTime has passed (checkEndTime returns 1), the data is reloaded
		// the same way onCreate loads it. The break stops after the first expired item, so at most
		// one load starts per resume; items without an endTime never trigger a reload.
		if (SaleDataObj != null ) {
			for (int i=0;i<SaleDataObj.saleItems.length;i++ ) {
				if (SaleDataObj.saleItems[i].endTime != null 
						&& iapfunc.checkEndTime(SaleDataObj.saleItems[i].endTime) == 1) {
					
					cnTask = (ConnectTask) getLastNonConfigurationInstance();
					if (cnTask != null) {
						cnTask.taskSetContext(this);

						if (cnTask.getStatus() == AsyncTask.Status.FINISHED) {
							getData();
						}
					} else {
						cnTask = new ConnectTask(this);
						cnTask.execute();
					}
					
					break;
				}
			}

			
		}

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back always finishes the activity directly and consumes the key.
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_NORMAL_ALERT:
			// The message is whatever strMsg holds when the dialog is created, and the OK button
			// only dismisses it.
			return new AlertDialog.Builder(SaleItemDataActivity.this)
					.setIcon(R.drawable.icon_logo)
					.setTitle(R.string.app_name)
					.setMessage(strMsg)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
		}
		// Any other id yields no dialog.
		return null;
	} 
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The task is kept across a configuration change and read back in onCreate through
		// getLastNonConfigurationInstance.
		return cnTask;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Rebuilds MySaleItems from SaleDataObj with the same filter as onPostExecute, keeping an item
	 * when it has no endTime or checkEndTime does not return 1. SaleDataObj must be non-null here.
	 * Example: with three items where only the second returns 1, the first and third remain.
	 */
	public void CheckDueDate() {
		//ex. check SaleDataObj SaleItemData enddate < CurrentDate 
		PapagoJNI.MySaleItems.clear();
		for (int i=0;i<SaleDataObj.saleItems.length;i++) {
			if (SaleDataObj.saleItems[i].endTime == null || iapfunc.checkEndTime(SaleDataObj.saleItems[i].endTime) != 1)
				PapagoJNI.InsertSaleItemDatatoList(SaleDataObj.saleItems[i]);
		}
		
		
	}

	/**
	 * Rebuilds mylist from MySaleItems and binds a new MySimpleAdapter to the list view, so
	 * MySaleItems must be filled first. Every row map gets all four keys even when a value is
	 * null, which getView relies on. An empty MySaleItems gives an empty list.
	 */
	public void getData(){
		
		mylist.clear();
		for (int i = 0; i < PapagoJNI.MySaleItems.size(); i++) {
			SaleItemData item = PapagoJNI.MySaleItems.get(i);
			if (item.endTime != null ) {
				
				iapfunc.checkEndTime(item.endTime);
				
			}	
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("SaleData_image", item.image);
			// The price text is the currency label resource, a space, then the price; a price of
			// 120 shows as that label followed by " 120".
			map.put("SaleData_Price",getResources().getString(R.string.ids_onlineshop_nts)+ " "+item.price);
			map.put("SaleData_Title", item.title);
			map.put("SaleData_Summary", item.summary);
			mylist.add(map);
		}
		
		
		
		MySimpleAdapter adapter = new MySimpleAdapter(this, mylist,
				R.layout.saleitemdata_list, new String[] { "SaleData_image",
						"SaleData_Price", "SaleData_Title", "SaleData_Summary" }, new int[] {
						R.id.SaleData_image, R.id.SaleData_Price,
						R.id.SaleData_Title, R.id.SaleData_Summary});

		lv = (ListView) findViewById(R.id.sale_item_lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SaleItemData item = PapagoJNI.MySaleItems.get(position);
				Intent intent = new Intent();
				intent.setClass(SaleItemDataActivity.this, ProductItemDataActivity.class);
				// position matches the index in MySaleItems because mylist was built in that
				// order; the detail screen receives the index as "cnt", not the item.
				intent.putExtra("cnt", position);
				// FLAG_ACTIVITY_SINGLE_TOP reuses the detail activity if it is already on top
				// instead of stacking another one.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

			}
			
		}) ;
		
	}
	
	/**
	 * Serves rows straight from the passed list and binds them itself, caching each row's views in
	 * a ViewHolder stored as the view's tag.
	 */
	public class MySimpleAdapter extends SimpleAdapter {

		private LayoutInflater mInflater;
		ArrayList<HashMap<String, Object>> m_mylist;
		HashMap<String, Object> m_map;
		private int iLayoutResource = 0;

		public MySimpleAdapter(Context context,
				ArrayList<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {

			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
			// The cast assumes an ArrayList of HashMaps, as getData passes; the reference is
			// shared, so later changes to mylist show through getCount and getView.
			m_mylist = (ArrayList<HashMap<String, Object>>) data;

			iLayoutResource = resource;
		}

		public int getCount() {
			return m_mylist.size();
		}

		public Object getItem(int position) {
			return m_mylist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			m_map = m_mylist.get(position);
			ViewHolder holder = null;
			// Views are looked up only when a row is inflated, and recycled rows reuse the holder
			// from their tag. The lookups follow the map's keys, and getData always writes all
			// four, so every holder field gets set.
			if (convertView == null) {

				convertView = mInflater.inflate(iLayoutResource, null);
				holder = new ViewHolder();

				for (String key : m_map.keySet()) {

					if (key.equalsIgnoreCase("SaleData_Title")) {
						holder.SaleData_Title = (TextView) convertView
								.findViewById(R.id.SaleData_Title);
					}
					if (key.equalsIgnoreCase("SaleData_Summary")) {
						holder.SaleData_Summary = (TextView) convertView
								.findViewById(R.id.SaleData_Summary);
					}

					if (key.equalsIgnoreCase("SaleData_Price")) {
						holder.SaleData_Price = (TextView) convertView
								.findViewById(R.id.SaleData_Price);
					}
					if (key.equalsIgnoreCase("SaleData_image")) {

						holder.SaleData_image = (ImageView) convertView
								.findViewById(R.id.SaleData_image);
					}
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			for (String key : m_map.keySet()) {

				if (key.equalsIgnoreCase("SaleData_Title")) {
					if (m_map.get(key) != null)
						holder.SaleData_Title.setText(m_map.get(key).toString());
				}
				if (key.equalsIgnoreCase("SaleData_Summary")) {
					if (m_map.get(key) != null) {
						holder.SaleData_Summary.setText(m_map.get(key).toString());
						// Selecting the summary lets it scroll when its layout uses marquee
						// ellipsizing.
						holder.SaleData_Summary.setSelected(true);
					}
				}
				if (key.equalsIgnoreCase("SaleData_Price")) {
					if (m_map.get(key) != null)
						holder.SaleData_Price.setText(m_map.get(key).toString());
				}
				if (key.equalsIgnoreCase("SaleData_image")) {
					// The image value is passed to MyimageLoader as a string, and the loader fills
					// the row's ImageView.
					if (m_map.get(key) != null)
						MyimageLoader.DisplayImage(m_map.get(key).toString(),
								holder.SaleData_image);
				}
			}
			return convertView;
		}

		private class ViewHolder {
			TextView SaleData_Title, SaleData_Summary, SaleData_Price;
			ImageView SaleData_image;
		}
	}

	/**
	 * Loads the sale data off the UI thread behind a non-cancelable progress dialog. As an inner
	 * class it writes the SaleDataObj field of the activity that created it, while m_ctx is the
	 * currently attached activity, which onPostExecute casts to SaleItemDataActivity.
	 */
	class ConnectTask extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog pDialog = null;
		Context m_ctx = null;
		private DatabaseHelper m_dbHelper = null;

		public ConnectTask(Context ctx) {
			m_ctx = ctx;
			m_dbHelper = new DatabaseHelper(m_ctx);
		}

		/**
		 * m_ctx is re-pointed at the new activity, and a running progress dialog is shown again on it.
		 */
		public void taskSetContext(Context ctx) {
			m_ctx = ctx;
			if (pDialog != null)
				showProgress(ctx);
		}
	
		protected void onPreExecute() {
			super.onPreExecute();
			// The first dialog goes on the creating activity; after a rotation, taskSetContext
			// shows a new one on the new activity.
			showProgress(SaleItemDataActivity.this);

		}

		private void showProgress(Context ctx) {
			// Each call creates a new dialog and replaces pDialog.
			pDialog = new ProgressDialog(ctx);
			pDialog.setTitle(
            		ctx.getResources().getString(R.string.ids_onlineshop_getting_saledata));
			pDialog.setMessage(ctx.getResources().getString(R.string.ids_onlineshop_plz_waiting));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Nothing is loaded while the native layer is not initialized; onPostExecute still
			// runs and rebuilds the list from whatever MySaleItems holds.
			if (!PapagoJNI.init)
				return null;
			// With a connection the cached object is deleted first, so the lookup below misses and
			// fresh data is fetched; offline, the cache is kept and read instead.
			if (PapagoJNI.checkConnection(m_ctx)) {
				if (m_dbHelper != null)
					m_dbHelper.DeleteObj();
			}
			try {
				
				if (m_dbHelper != null) { 
					SaleDataObj = m_dbHelper.getObj(_OBJ_KEY_ID);
				}
				// The fetch runs only on a cache miss, and its result is stored under _OBJ_KEY_ID
				// only when it is non-null.
				if (SaleDataObj == null) {
					SaleDataObj = iapfunc.fetchIAPDataInfo();
					if (SaleDataObj != null) {
						if (m_dbHelper != null)
							m_dbHelper.insertObj(SaleDataObj, _OBJ_KEY_ID);
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				// Failures go to m_handler as message 2, which shows them as a toast on the UI
				// thread.
				Message msg = m_handler.obtainMessage();
				msg.what = 2;
				msg.obj = e.toString();
				m_handler.sendMessage(msg);
			} catch (NmeaException e) {
				e.printStackTrace();
				// ERROR MESSARG
				Message msg = m_handler.obtainMessage();
				msg.what = 2;
				// The text is prefixed with the name of the handler's looper thread.
				msg.obj = m_handler.getLooper().getThread().getName()
						+ e.toString();
				m_handler.sendMessage(msg);
			}
			// The result is always null, so onPostExecute reads SaleDataObj instead.
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A null result shows the internet-needed toast only when there is no connection; the
			// list is still rebuilt below.
			if (SaleDataObj == null) {
				if (!PapagoJNI.checkConnection(m_ctx))
					Toast.makeText(m_ctx, R.string.iMapDownloadErrorInternetNeeded, Toast.LENGTH_LONG).show();

			} else {
				if (SaleDataObj != null) {
					// MySaleItems is cleared and refilled with the items that have no endTime or
					// whose checkEndTime is not 1.
					PapagoJNI.MySaleItems.clear();
					for (int i=0;i<SaleDataObj.saleItems.length;i++) {
						if (SaleDataObj.saleItems[i].endTime == null || iapfunc.checkEndTime(SaleDataObj.saleItems[i].endTime) != 1)		
							PapagoJNI.InsertSaleItemDatatoList(SaleDataObj.saleItems[i]);
					}
		
				}

			}
			// SaleDataObj is copied onto the attached activity because, after a rotation, that
			// activity is not the instance whose field this task wrote.
			SaleItemDataActivity act = (SaleItemDataActivity) m_ctx;
			act.SaleDataObj = SaleDataObj;
			act.getData();
			pDialog.dismiss();
			// Clearing pDialog keeps a later taskSetContext from showing a dialog for a finished
			// task.
			pDialog = null;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		// One submenu with an icon and a single refresh entry with id 1, shown in the action bar
		// together with its text.
		SubMenu sm = menu.addSubMenu("").setIcon(R.drawable.option);
		sm.add(0, 1, 0, R.string.ids_onlineshop_refresh)
				.setIcon(R.drawable.icon_option_pois_classify);
		sm.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// The submenu and the menu are kept in inherited fields.
		KEYSUBMENU = sm;
		KEYMAINMENU = menu;

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int nItemID = item.getItemId();

		// Ids of zero or less, such as the submenu header, are consumed without any action.
		if (nItemID <= 0)
			return true;

		switch (nItemID) {
		case 1: {

			
			// A retained task is only re-attached. Otherwise cleanAllData is called on the
			// database, MySaleItems and the image cache are emptied, and then a new load starts.
			cnTask = (ConnectTask) getLastNonConfigurationInstance();
			if(cnTask != null) {
				cnTask.taskSetContext(this);
			} else {
				DatabaseHelper dbHelper = new DatabaseHelper(this);
				dbHelper.cleanAllData();
				
				PapagoJNI.MySaleItems.clear();
				MyimageLoader.clearCache();
				
				cnTask = new ConnectTask(this);
				cnTask.execute();
			}
			break;
		}
		default:
			return false;
		}
		return true;

	}
}

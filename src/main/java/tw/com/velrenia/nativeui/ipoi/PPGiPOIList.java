/*
 * Shows a searchable list of POIs from the ipoi database in one of two modes, chosen by the
 * LIST_TYPE extra (201 or 202), and lets the user act on each entry through a context menu.
 * loadPoiList fetches and sorts the entries into poiList. filterPoiList then builds the shared
 * displayItems rows and visibleIndices, which map each shown row back to its poiList index for the
 * context-menu handlers, so poiList must be loaded before any menu opens. In mode 201 a broadcast
 * receiver follows an external sync and reloads on success. The options menu stores a sort value
 * and reloads. importMyPoiFile parses a fixed-layout binary file on a worker thread, adds its
 * records through ipoiController and renames the file.
 */
package tw.com.velrenia.nativeui.ipoi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.auth.AuthState;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tw.com.velrenia.app.purchase.OnLineShopFunc;
import tw.com.velrenia.gps.EngineeringModeDialog;
import tw.com.velrenia.ipoi.LocalProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ipoiController;
import tw.com.velrenia.ipoi.ipoiDBInfo;
import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.Adapter_ListView;
import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;
import tw.com.velrenia.nativeui.ppgclass.javaSIPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;

public class PPGiPOIList extends PPGBaseActionBarActivity {
	/**
	 * Static, so it outlives any one instance; onCreate clears it before handing it to the
	 * adapter, and filterPoiList refills it in place so the adapter keeps the same list object.
	 */
	public static ArrayList<HashMap<String, Object>> displayItems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Parallel to displayItems: entry n is the poiList index of row n. Context-menu handlers
	 * translate the clicked position through it, because filtering makes row positions differ from
	 * poiList positions.
	 */
	ArrayList<Integer> visibleIndices = new ArrayList<Integer>();
	/**
	 * Dialog ids for showDialog and onCreateDialog; only dialogDeletePoi and dialogAskPublic have
	 * cases there, and any other id yields null.
	 */
	private final int dialogDeletePoi = 1001;
	private final int dialogUnused = 1002;
    private final int dialogAskPublic = 1003;
	/**
	 * Request codes matched in onActivityResult: the edit screen always triggers a reload, the map
	 * browse only when it returns result code 123.
	 */
	private final int requestInputMyPoi = 6969;
	private final int requestFindResult = 3838;
	/**
	 * Read from the native layer in onCreate only when PapagoJNI.init is true; static, so it is
	 * shared by all instances.
	 */
	private static javaSOption option = null;
	/**
	 * poiList index of the entry last acted on in onContextItemSelected; the delete dialog reads
	 * it later, when OK is pressed, and skips the delete while it is still -1.
	 */
	private int selectedIndex = -1;
	/**
	 * One spinner at a time: both the sync receiver and showProgress dismiss any current dialog
	 * before creating another, and set this to null when closing.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * While true, loadPoiList does nothing; it is cleared when a sync ends with OK or failure, or
	 * when the timeout handler gives up.
	 */
	private boolean syncing = false;	
	Adapter_ListView listAdapter;		
	ListView poiListView = null;
	String sortPrefKey = "iSortIPOIType";
	String targetCategory = "";
	int listType=-1;
	int timeoutCounter=0;
	/**
	 * Polls once per second by re-posting an empty message to itself. Each tick is counted, and on
	 * the 61st tick it closes the spinner, shows the timeout alert, clears syncing and drops its
	 * pending messages, which ends the loop. Any sync broadcast also removes its messages.
	 */
	public Handler syncTimeoutHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);	
			timeoutCounter++;
			if(timeoutCounter>60) {
				showProgress(false, null);
				Papago.buildAlertDialog(PPGiPOIList.this, null,  getString(R.string.ids_ipoi_iPOITimeoutMessage)).show();
				syncing = false;
				syncTimeoutHandler.removeCallbacksAndMessages(null);
			}
			else {
				syncTimeoutHandler.sendMessageDelayed(Message.obtain(), 1000);
			}
		};
	};
	/**
	 * The fetched and sorted entries; null until the first successful load, so onResume uses null
	 * to trigger loading.
	 */
	ArrayList<LocalProfilePoiGpsDataData> poiList = null;	
	private AuthCodeTask authTask = null;

	/**
	 * Builds the screen for the list type in the LIST_TYPE extra. 201 sets the ipoi title and
	 * registers syncReceiver for the three sync actions, 202 uses the find-result title, and any
	 * other value, including a missing extra, finishes. The optional Target extra sets
	 * targetCategory, which makes the next context-menu opening move that entry at once. Loading
	 * is left to onResume.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// The native option block is read only once the native library reports it is
			// initialised; a missing native library ends the activity.
			if(PapagoJNI.init == true){
				option = PapagoJNI.Jni_GetPPGOption();
			}else{finish();}
		}catch(UnsatisfiedLinkError e){
			finish();
		}	
		listType = getIntent().getIntExtra("LIST_TYPE", -1);
		if(listType == -1) {
			finish(); 
		}
		this.setContentView(R.layout.poilist);
		if(listType == 201 ) {			
			getSupportActionBar().setTitle(R.string.ids_ipoi_title);	
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.goyourlife.syncpoi.GoLifePoiProvider_Start_");
			filter.addAction("com.goyourlife.syncpoi.GoLifePoiProvider_OK_");
			filter.addAction("com.goyourlife.syncpoi.GoLifePoiProvider_Failed_");
			registerReceiver(syncReceiver, filter);			
		}
		else if(listType == 202 ) {
			getSupportActionBar().setTitle(R.string.ids_ipoi_FindResult_title);
		}
		else {
			finish();
		}
		targetCategory ="";
		if(getIntent().getExtras() != null) {
			if(getIntent().getExtras().getString("Target")!= null) {
				targetCategory = getIntent().getExtras().getString("Target").toString();
			}
		}

		// Every text change refilters the already loaded poiList; nothing is read from the
		// database while typing.
		EditText input = (EditText) findViewById(R.id.SearchInput);
		input.addTextChangedListener(new TextWatcher(){
					@Override
					public void afterTextChanged(Editable arg0) {
						
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
						filterPoiList(s.toString());
					}
		});
		PPGiPOIList.displayItems.clear();
		// Keeps the keyboard hidden when the screen opens, so the list shows first.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		listAdapter = new Adapter_ListView(PPGiPOIList.this, PPGiPOIList.displayItems, R.layout.native_list_2);
		listAdapter.SetKeyWordDisPlay(false);
		poiListView = (ListView)this.findViewById( R.id.listView_POI);
		poiListView.setAdapter(listAdapter);
		// A tap opens the same context menu as a long press, so both paths reach
		// onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(poiListView);	
		poiListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.showContextMenu();
			}
		});
		// The connection check runs only outside SRM mode and only for online registration.
		if(EngineeringModeDialog.isSrmMode()) {}
		else {		
			switch(AuthState.registryType){
			case em_OnLineAuth:
				PapagoJNI.checkConnection(this);	
				break;
				default:break;
			}			
		}		
	}
	/**
	 * Back closes this screen directly; other keys keep their default handling.
	 */
	@SuppressLint("NewApi")
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        default:
                return super.onKeyDown(keyCode, event);
        }
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only list type 201 registered the receiver in onCreate, and unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		if(listType == 201) {			
			unregisterReceiver(syncReceiver);	
		}
		else if(listType == 202) {
		}
		else {
			finish();
		}		
        // Removes this activity from the app-wide activity list kept by Papago.
        Papago.activities.remove(this);
        System.gc();		
	}

	/**
	 * Follows an external sync through its start, OK and failed broadcasts, matched
	 * case-insensitively. Each broadcast first cancels the timeout polling. Start replaces any
	 * spinner with a syncing spinner; OK closes it, clears syncing and reloads; any other action
	 * closes it and clears syncing without reloading.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			syncTimeoutHandler.removeCallbacksAndMessages(null);
			if(intent.getAction().equalsIgnoreCase("com.goyourlife.syncpoi.GoLifePoiProvider_Start_")) {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;					
				}	
				progressDialog = new ProgressDialog(PPGiPOIList.this);
				progressDialog.setIcon(R.drawable.icon_logo);
				progressDialog.setTitle(R.string.app_name);
				progressDialog.setMessage(PPGiPOIList.this.getResources().getString(R.string.ids_ipoi_syncing));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();					
			}
			else if(intent.getAction().equalsIgnoreCase("com.goyourlife.syncpoi.GoLifePoiProvider_OK_")) {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;					
				}		
				syncing = false;
				loadPoiList();
			}
			else {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;					
				}	
				syncing = false;
			}
		}
	}; 	
	/**
	 * Rebuilds poiList from the database for the current list type, orders it by the stored sort
	 * value (default 147), then refilters with the current search text so the filter survives a
	 * reload. It is skipped while syncing, closes any spinner, reports a null list or an exception
	 * as a toast, and always returns true.
	 */
	public boolean loadPoiList() {
		if(syncing == false) {			
			try {
				// Dropping the old list first means a failed fetch leaves poiList null rather than
				// stale.
				if(poiList != null) {
					poiList.clear();
					poiList = null;					
				}
				if(listType == 201) {
					poiList = ipoiController.GetAllPoiList(false,true, PPGiPOIList.this.getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt(sortPrefKey, 147),PPGiPOIList.this);
				}
				else if(listType == 202) {
					poiList = ipoiController.GetSearchRecordPoiList(false,true, PPGiPOIList.this.getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt(sortPrefKey, 147),PPGiPOIList.this);
				}
				// For sort value 149, each entry's Dist is set from the current GPS position to
				// the entry's point after HelperUtil.toGisPoint converts it. The list is then
				// sorted by Dist ascending.
				if(poiList != null && PPGiPOIList.this.getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt(sortPrefKey, 147) == 149 ) //Distance
				{
					for(int i=0;i<poiList.size();i++) {
						javaSPoint tmpData = new javaSPoint();
						int [] position = HelperUtil.toGisPoint(poiList.get(i).X, poiList.get(i).Y);
						tmpData.Pntx=position[0];
						tmpData.Pnty=position[1];													
						poiList.get(i).Dist =  PapagoJNI.Jni_GetDistance(PapagoJNI.Jni_GetGpsNowFromPPG(), tmpData);
					}
					Comparator<LocalProfilePoiGpsDataData> comparator = new Comparator<LocalProfilePoiGpsDataData>()
					{
						public int compare(LocalProfilePoiGpsDataData a, LocalProfilePoiGpsDataData b)
						{
							return PPGiPOIList.compareByDistance(a,b);
						}
					};
					Collections.sort(poiList, comparator);						
				}
				else if(poiList != null && PPGiPOIList.this.getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt(sortPrefKey, 147) == 147)
				{
					// Most recent first
					ArrayList<LocalProfilePoiGpsDataData> tmpList =new  ArrayList<LocalProfilePoiGpsDataData>();
					// Reverses the fetched order, so entries [A, B, C] become [C, B, A]. Sort
					// value 148 and any other value keep the controller's order.
					for(int i=poiList.size()-1;i>=0;i--) {
						tmpList.add(poiList.get(i));
					}			
					poiList = tmpList;
				}
				if(poiList != null) {
					// Reapplies whatever is typed in the search field, which also rebuilds
					// displayItems and notifies the adapter.
					filterPoiList(((EditText) findViewById(R.id.SearchInput)).getText().toString());
				}
				else {
					showToast(getString(R.string.ids_ipoi_NoDB));						
				}						
			}
			catch(Exception ex) {
				showProgress(false, "");
				showToast(getString(R.string.ids_ipoi_DBListCrash) + ex.toString());
				ex.printStackTrace();
			}
			showProgress(false, "");
		
		}

		return true;
	}
	/**
	 * Comparator body for the distance sort: negative when a has the smaller Dist, so nearer
	 * entries come first; Dist 3 and 10 give -7.
	 */
	static int compareByDistance(LocalProfilePoiGpsDataData a, LocalProfilePoiGpsDataData b)
	{
		return (int)(a.Dist - b.Dist);
	}
	/**
	 * Rebuilds displayItems and visibleIndices from poiList. Empty text keeps every entry;
	 * otherwise only entries whose PoiName contains the text, case-sensitively, are kept. With
	 * names [Park, Bank, Parking] and text Park, rows 0 and 1 map to poiList indices 0 and 2. Each
	 * row's distance text uses the GPS position at filter time. With a null poiList both lists end
	 * empty and the adapter is not notified.
	 */
	private void filterPoiList(String text) {
		PPGiPOIList.displayItems.clear();
		visibleIndices.clear();
		if (poiList == null) return;
		for(int i = 0; i < poiList.size(); i++)
		{
			if(text.length() == 0)
			{
				// CategoryID indexes CategoryStr directly and also names the icon: ID 9 looks up
				// the drawable ipoi_0009, and getIdentifier returns 0 when no such drawable
				// exists.
				String category = ipoiDBInfo.CategoryStr[poiList.get(i).CategoryID];
				javaSPoint tmpData= new javaSPoint();
				int [] position = HelperUtil.toGisPoint(poiList.get(i).X, poiList.get(i).Y);
				tmpData.Pntx = position[0];
				tmpData.Pnty = position[1];					
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("Name", poiList.get(i).PoiName);
				map.put("CityTown", category);
				map.put("Dist", PapagoJNI.Jni_GetDistanceString(PapagoJNI.Jni_GetGpsNowFromPPG(), tmpData));
				map.put("icon", PPGiPOIList.this.getResources().getIdentifier(String.format("ipoi_%04d", poiList.get(i).CategoryID) , "drawable", PPGiPOIList.this.getPackageName()));
				
				visibleIndices.add(Integer.valueOf(i));
				PPGiPOIList.displayItems.add(map);
			}
			else
			{
				if(poiList.get(i).PoiName.indexOf(text) != -1)
				{
					String category = ipoiDBInfo.CategoryStr[poiList.get(i).CategoryID];
					javaSPoint tmpData= new javaSPoint();
					int [] position = HelperUtil.toGisPoint(poiList.get(i).X, poiList.get(i).Y);
					tmpData.Pntx = position[0];
					tmpData.Pnty = position[1];					
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("Name", poiList.get(i).PoiName);
					map.put("CityTown", category);
					map.put("Dist", PapagoJNI.Jni_GetDistanceString(PapagoJNI.Jni_GetGpsNowFromPPG(), tmpData));
					map.put("icon", PPGiPOIList.this.getResources().getIdentifier(String.format("ipoi_%04d", poiList.get(i).CategoryID) , "drawable", PPGiPOIList.this.getPackageName()));
					
					visibleIndices.add(Integer.valueOf(i));
					PPGiPOIList.displayItems.add(map);
				}
			}
		}
		listAdapter.notifyDataSetChanged();		
	}
	
	/**
	 * Posts the toast to the UI thread, so it may be called from the import worker thread.
	 */
	public void showToast(String message) {
		class showToastRunnable implements Runnable {
			private String message;
			public showToastRunnable(String message) {
				this.message = message;				
			}
			@Override
			public void run() {
				Toast.makeText(PPGiPOIList.this, message, Toast.LENGTH_LONG).show();
			}
			
		}
		runOnUiThread(new showToastRunnable(message));
	}
	/**
	 * Decodes a fixed-size UTF-16LE field two bytes at a time, stopping at the first NUL character
	 * or after strMaxLength characters; bytes 41 00 42 00 00 00 give "AB". The buffer must hold
	 * 2*strMaxLength bytes unless a NUL comes first.
	 */
	public String readUtf16String(byte[] buffer, int strMaxLength) throws UnsupportedEncodingException
	{
		String returnStr = "";
		for (int i=0; i<(2*strMaxLength); i=i+2)
		{
			byte[] tmpBuf = {
					buffer[i],
					buffer[i+1]
			};
			String str = new String(tmpBuf, "UTF-16LE");
			if(str.charAt(0)=='\0')
				break;
			else
				returnStr+=str;
		}
		return returnStr;		
	}
	/**
	 * Reverses the array in place, turning a little-endian 4-byte value into the big-endian order
	 * ByteBuffer reads by default: {1,2,3,4} becomes {4,3,2,1}. Null is ignored, and arrays of
	 * length 0 or 1 are unchanged.
	 */
	public void reverseBytes(byte[] buffer) {
		if(buffer==null)
			return;
		byte tmpByte;
		int end=buffer.length-1;
		int start=0;
		while(end>start) {
			tmpByte=buffer[end];
			buffer[end]=buffer[start];
			buffer[start]=tmpByte;
			--end;
			++start;
		}
	}

	/**
	 * Shows or closes the shared spinner on the UI thread, dismissing any existing one first so
	 * that showing twice leaves only one. The worker thread in importMyPoiFile relies on this
	 * posting.
	 */
	void showProgress(final boolean isShow, final String message){
		class ShowProgressRunnable implements Runnable {
			boolean isShow;
			String message;
			public ShowProgressRunnable(boolean isShow, String message) {
				super();
				this.isShow = isShow;
				this.message = message;
			}

			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (isShow) {
					progressDialog = new ProgressDialog(PPGiPOIList.this);
					progressDialog.setIcon(R.drawable.icon_logo);
					progressDialog.setTitle(R.string.app_name);
					progressDialog.setMessage(message);
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.show();
				}
			}
		}
		PPGiPOIList.this.runOnUiThread(new ShowProgressRunnable(isShow, message));		
	}
	/**
	 * Builds the menu for the row's poiList entry, found through visibleIndices. If targetCategory
	 * is Home or Office, opening the menu instead moves the entry to category 9 or 10, saves it,
	 * reloads and clears targetCategory, so only the first opening after launch does this.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = visibleIndices.get(info.position).intValue();
		menu.setHeaderTitle(poiList.get(index).PoiName);
		menu.setHeaderIcon(R.drawable.icon_logo);
		if(targetCategory.equalsIgnoreCase("Home")) {
			ipoiController.ChangePoiCategoryIdToOther(poiList, 9,	6, this);
			poiList.get(index).CategoryID = 9;
			ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(poiList.get(index),3, this);											
			// The name is read before loadPoiList, which replaces poiList and could shift the
			// entry at index.
			String poiName = poiList.get(index).PoiName;
			loadPoiList();
			Toast.makeText(this, poiName + " "+ this.getResources().getStringArray(R.array.ids_native_strarray_mypoi_selectaction_home_office)[0].toString(), Toast.LENGTH_LONG).show();
			targetCategory = "";
		}
		else if(targetCategory.equalsIgnoreCase("Office")) {
			ipoiController.ChangePoiCategoryIdToOther(poiList, 10,	8, this);
			poiList.get(index).CategoryID = 10;
			ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(poiList.get(index),3, this);											
			String poiName = poiList.get(index).PoiName;
			loadPoiList();
			Toast.makeText(this, poiName + " "+ this.getResources().getStringArray(R.array.ids_native_strarray_mypoi_selectaction_home_office)[1].toString(), Toast.LENGTH_LONG).show();
			targetCategory = "";
		}		
		else {
			// Category 12 entries get the find-result items. Others get every selectaction item
			// plus two move items chosen by the current category: 9 offers home_office[1] and [2],
			// 10 offers [0] and [3], and any other offers [0] and [1]. onContextItemSelected maps
			// [0] to 9, [1] to 10, and [2] and [3] to 0, so each entry is offered two categories
			// other than its own.
			if(poiList.get(index).CategoryID != 12) {
				int selectIndex=0;
				String[] items = this.getResources().getStringArray(R.array.ids_native_strarray_mypoi_selectaction);
				for(int i =0 ;i<items.length;i++){
					// Ids are a running count across both arrays and are not read back.
					menu.add(0, selectIndex, selectIndex, items[i]);
					selectIndex++;
				}	
				items = this.getResources().getStringArray(R.array.ids_native_strarray_mypoi_selectaction_home_office);
				if(poiList.get(index).CategoryID== 9) {
					menu.add(0, selectIndex, selectIndex, items[1]);
					selectIndex++;
					menu.add(0, selectIndex, selectIndex, items[2]);					
				}
				else if(poiList.get(index).CategoryID== 10) {
					menu.add(0, selectIndex, selectIndex, items[0]);
					selectIndex++;
					menu.add(0, selectIndex, selectIndex, items[3]);					
				}
				else {
					menu.add(0, selectIndex, selectIndex, items[0]);
					selectIndex++;
					menu.add(0, selectIndex, selectIndex, items[1]);		
				}
			}
			else {
				int selectIndex=0;
				String[] items = this.getResources().getStringArray(R.array.ids_native_strarray_mypoi_findresult);
				for(int i =0 ;i<items.length;i++){
					menu.add(0, selectIndex, selectIndex, items[i]);
					selectIndex++;
				}				
			}
		}
	}
	
	/**
	 * Resolves the clicked row to its poiList entry and remembers it in selectedIndex for the
	 * delete dialog. It then reloads that entry's full record by LocalID to build a javaSMyPOIInfo
	 * with name, GIS point, address and phone. Any exception is printed and the method returns
	 * false instead of true.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();			
		int index = visibleIndices.get(info.position).intValue();
		selectedIndex = index;
		String	tmpItemString = (String) item.getTitle();				
		String menuItemStrings[] = this.getResources().getStringArray(R.array.ids_native_strarray_mypoi_findresult);
		String moveItemStrings[] = this.getResources().getStringArray(R.array.ids_native_strarray_mypoi_selectaction_home_office);
		String editItemString = this.getResources().getStringArray(R.array.ids_native_strarray_mypoi_selectaction)[1];
		Intent intent = new Intent();
		LocalProfilePoiGpsDataData poiData = ipoiController.QueryPoiData(null, poiList.get(index).LocalID, PPGiPOIList.this);
		javaSMyPOIInfo tmpData = new  javaSMyPOIInfo();
		tmpData.wszName = poiData.PoiName;
		int [] position = HelperUtil.toGisPoint(poiData.X, poiData.Y);
		tmpData.pntGIS_X = position[0];
		tmpData.pntGIS_Y = position[1];
		tmpData.wszAddr = poiData.PoiData.address;
		tmpData.wszTel = poiData.PoiData.tel;		
		// Items are dispatched by title, not by id. A selectaction title only triggers an action
		// if it equals one of findresult[0..3] or home_office[0..3], or is selectaction's edit.
		if(tmpItemString.equalsIgnoreCase(menuItemStrings[0])) {
			// Passes the point to the native layer through Jni_NaviMapToNavi, starts navigation
			// and records it as recent. It then brings the navigation scene to front with
			// CLEAR_TOP and SINGLE_TOP and closes this list.
			PapagoJNI.Jni_NaviMapToNavi(tmpData.MypoiToGisObj(tmpData));
			PapagoJNI.Jni_StartNavigation();						
			javaSRecentInfo recent = new javaSRecentInfo();
			recent.addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_mapview, tmpData);
	
			intent.setClass(PPGiPOIList.this,Papago.getNaviSceneClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
		else if(tmpItemString.equalsIgnoreCase(menuItemStrings[1])) {
			// Map browse is opened for a result, and onActivityResult reloads only when it returns
			// 123.
			PapagoJNI.Jni_BrowserFindResult(tmpData.MypoiToGisObj(tmpData));
			
	    	intent.setClass(this, Papago.getMapViewClass());
	    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	intent.putExtra("mypoiobj", tmpData);
	    	this.startActivityForResult(intent,requestFindResult);
		}
		else if(tmpItemString.equalsIgnoreCase(menuItemStrings[2])) {
			// Passes the point to Jni_SetMyPoiStartPoint, starts navigation and switches to the
			// navigation scene the same way as the first item.
			PapagoJNI.Jni_SetMyPoiStartPoint(tmpData);
			PapagoJNI.Jni_StartNavigation();						
			intent.setClass(PPGiPOIList.this,Papago.getNaviSceneClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
			finish();
		}		
		else if(tmpItemString.equalsIgnoreCase(menuItemStrings[3])) {
			// Deletion is confirmed in dialogDeletePoi, which acts on selectedIndex set above.
			showDialog(dialogDeletePoi);

		}
		else if(tmpItemString.equalsIgnoreCase(editItemString)) {
			// Edits the freshly queried record; any return from the editor reloads the list.
			intent.setClass(this, PPGiPOIEdit.class);
			intent.putExtra("LocalProfilePoiGpsDataData", poiData);
			this.startActivityForResult(intent, requestInputMyPoi);
		}
		else if(tmpItemString.equalsIgnoreCase(moveItemStrings[0])) {
			// Same move as the Home target in onCreateContextMenu: category 9, written back with
			// UpdatePOIByLocalProfilePoiGpsDataData, then a reload.
			ipoiController.ChangePoiCategoryIdToOther(poiList, 9,	6, this);
			poiList.get(index).CategoryID = 9;
			ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(poiList.get(index),3, this);											
			loadPoiList();
		}
		else if(tmpItemString.equalsIgnoreCase(moveItemStrings[1])) {
			ipoiController.ChangePoiCategoryIdToOther(poiList, 10,	8, this);
			poiList.get(index).CategoryID = 10;
			ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(poiList.get(index),3, this);											
			loadPoiList();
		}
		else if(tmpItemString.equalsIgnoreCase(moveItemStrings[2])) {
			// Both remaining move items reset the category to 0.
			poiList.get(index).CategoryID = 0;
			ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(poiList.get(index),3, this);											
			loadPoiList();
		}		
		else if(tmpItemString.equalsIgnoreCase(moveItemStrings[3])) {
			poiList.get(index).CategoryID = 0;
			ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(poiList.get(index),3, this);											
			loadPoiList();
		}			
		return true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Loads only while poiList is null, that is on first show or after a failed load; later
	 * reloads come from explicit calls.
	 */
	@Override
	public void onResume() {
		super.onResume();
		System.gc();			
		if(poiList == null) {
			loadPoiList();
		}
	}
		
	@Override
	public void onPause() {
		System.gc();
		super.onPause();
	}
	
	@Override
	public void onStop() {
		System.gc();		
		super.onStop();
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The map browse result reloads only for result code 123; the edit screen reloads on any
		// result, including cancel.
		if(requestCode ==requestFindResult) {		
			if(resultCode ==123) {
				loadPoiList();
			}
		}
		else if(requestCode == requestInputMyPoi) {
			loadPoiList();
		}
	}
	
	/**
	 * The Activity keeps each dialog built here and reuses it for later showDialog calls with the
	 * same id, so the delete listener reads selectedIndex when pressed rather than when built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case dialogDeletePoi:
	    		return new AlertDialog.Builder(this)
	    		.setIcon(R.drawable.icon_logo)
	    		.setTitle(R.string.app_name)
	    		.setMessage(getResources().getString(R.string.alert_dialog_deletepoi))
	    		.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {	
	    				if(selectedIndex >= 0) {
	    					// Updates the record's status through the controller, then passes the
	    					// same LocalID on layer 0 to the native layer, then reloads.
	    					ipoiController.UpdatePOIStatus(2, null, poiList.get(selectedIndex).LocalID, PPGiPOIList.this);
	    		    		javaSIPOIInfo tmpData = new javaSIPOIInfo();
	    		    		tmpData.LocalID = Integer.valueOf(poiList.get(selectedIndex).LocalID);
	    		    		tmpData.nLayerIndex = 0;
	    		    		PapagoJNI.Jni_UpdatePoiByData(tmpData, true);
	    					loadPoiList();
	    				}
	    		        dialog.dismiss();
	    		    }
	    		})
	    		.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			dialog.dismiss();
	    			}
	    		})
	    		.create();	
	        // Yes imports the file with visibility 0 and No with 200; both close the dialog right
	        // after the import thread starts.
	        case dialogAskPublic:
	     		return new AlertDialog.Builder(this) 
	              .setIcon(R.drawable.icon_logo) 
	              .setTitle(R.string.app_name) 
	              .setMessage(getResources().getString(R.string.ids_ipoi_askpublicpoi))
	              .setPositiveButton(R.string.alert_dialog_YES,new DialogInterface.OnClickListener() { 
	               
	                  public void onClick(DialogInterface dialog, 
	                      int whichButton) { 
	                	  importMyPoiFile(0);
	                	  dialog.dismiss();
	                  } }) 
	               .setNegativeButton(R.string.alert_dialog_NO,new DialogInterface.OnClickListener() { 
		               
	                  public void onClick(DialogInterface dialog, 
	                      int whichButton) { 
	                	  importMyPoiFile(200);
	                	  dialog.dismiss();
	                  } }) 
	               .create();
	        default:
	            return null;
	    	}
	}

	/**
	 * Imports a binary POI file from the Save folder on a worker thread while a spinner shows.
	 * Records start at offset 3236 and are 564 bytes each. Each parsed record gets the given
	 * visibility and is added through ipoiController, after which the list reloads on the UI
	 * thread. Whether or not parsing succeeds the file is renamed, so a later call finds nothing
	 * to import; a missing file only closes the spinner.
	 */
	@SuppressLint("NewApi")
	public void importMyPoiFile(final int poiVisibility) {
		showProgress(true, PPGiPOIList.this.getResources().getString(R.string.ids_ipoi_inputmypoiing));		
		new Thread(new Runnable() {
			@Override
			public void run() {
				int headerDataLength = 3232;
				int ppgPoiItemDataLength = 564;
				File ppgPoiDataFile = new File(Papago.naviFolderPath + "/Save/PPGPOIX7.DAT");
				ArrayList<ProfilePoiGpsDataData> myPoiList = new ArrayList<ProfilePoiGpsDataData>();
				myPoiList.clear();
				if(ppgPoiDataFile.exists()) {
					// The buffer is sized from the file length, so one readFully call loads the
					// whole file.
					byte[] fileBuffer = new byte[(int) ppgPoiDataFile.length()];
					try {						
						// Load My POI File
						DataInputStream dataInput = new DataInputStream(new FileInputStream(ppgPoiDataFile));
						dataInput.readFully(fileBuffer);
						dataInput.close();
						// Get Item Count
						byte[] tmpBuffer = Arrays.copyOfRange(fileBuffer, 3232, 3236);
						byte[] tmpLenBuffer;
						reverseBytes(tmpBuffer);
						ByteBuffer.wrap(tmpBuffer);
						// Record count from the file size: a 4364-byte file gives (4364-3232)/564
						// = 2.
						int poiCount = (fileBuffer.length-headerDataLength)/ppgPoiItemDataLength;
						int offset = 3236;
						// Process POI Data
						for(int i=0;i<poiCount;i++) {
							try {
								ProfilePoiGpsDataData poi = new ProfilePoiGpsDataData();
								// Coordinates are little-endian 4-byte ints: reversed, read
								// big-endian by ByteBuffer, then formatted as strings by
								// HelperUtil.formatPoint.
								tmpBuffer = Arrays.copyOfRange(fileBuffer, offset, offset+4);
								offset+=4;
								reverseBytes(tmpBuffer);
								int x = ByteBuffer.wrap(tmpBuffer).getInt();
								tmpBuffer = Arrays.copyOfRange(fileBuffer, offset, offset+4);
								offset+=4;
								reverseBytes(tmpBuffer);
								int y = ByteBuffer.wrap(tmpBuffer).getInt();	
								String[] tmpStr = HelperUtil.formatPoint(x,y);
								poi.gpsDataData.x = tmpStr[0];
								poi.gpsDataData.y = tmpStr[1];
								// Name
								tmpLenBuffer = Arrays.copyOfRange(fileBuffer, offset, offset+128);							
								// Text fields are fixed-width UTF-16LE: name 128 bytes (64 chars),
								// tel 32 bytes (16), address 128 and description 128.
								poi.name = PPGiPOIList.this.readUtf16String(tmpLenBuffer,64);							
								offset+=128;
								// Tel
								tmpLenBuffer = Arrays.copyOfRange(fileBuffer, offset, offset+32);						
								poi.tel= PPGiPOIList.this.readUtf16String(tmpLenBuffer,16);		
								offset+=32;
								// Address
								tmpLenBuffer = Arrays.copyOfRange(fileBuffer, offset, offset+128);						
								poi.address= PPGiPOIList.this.readUtf16String(tmpLenBuffer,64);
								offset+=128;
								// Description
								tmpLenBuffer = Arrays.copyOfRange(fileBuffer, offset, offset+128);						
								poi.description= PPGiPOIList.this.readUtf16String(tmpLenBuffer,64);	
								offset+=128;
								// Skip 128 bytes before the category
								offset+=128;
								// Category
								tmpBuffer = Arrays.copyOfRange(fileBuffer, offset, offset+1);
								// Bytes so far are 4+4+128+32+128+128+128 = 552, so the category
								// is the single byte at record offset 552; adding 12 more bytes
								// ends the record at 564, the item length.
								Byte categoryId = tmpBuffer[0];
								// Byte.intValue keeps the sign, so file values above 127 reach
								// ConvertGoLifeCategory as negative numbers.
								poi.category.id = ipoiController.ConvertGoLifeCategory(categoryId.intValue(),false);
								poi.visibility = poiVisibility;
								myPoiList.add(poi);
								offset+=12;
								// Stops when another full record would pass the end of the file.
								// For a 4364-byte file, after record 1 the offset is 3800 and
								// 3800+564 = 4364 is not beyond it; after record 2 it is 4364, and
								// 4928 is beyond it, so the loop ends.
								if(offset+ppgPoiItemDataLength>ppgPoiDataFile.length())
									break;
							}
							catch (Exception ex) {
								// A failing record shows a toast with the current offset and the
								// loop continues.
								PPGiPOIList.this.showToast("Length Error = " + String.valueOf(offset));
							}
						}				
					}
					catch (Exception ex) {
						PPGiPOIList.this.showToast(getString(R.string.ids_ipoi_InputMyPOIFailed));
					}
					finally {
						if(ppgPoiDataFile.exists())
							ppgPoiDataFile.renameTo(new File(Papago.naviFolderPath + "/Save/PPGPOIX7_MyPOI.DAT"));					
					}

					// Records are added on the worker thread before the UI-thread reload is
					// posted, so the reload sees them.
					for(int i=0; i<myPoiList.size(); i++)
					{
						ipoiController.AddPOI(myPoiList.get(i), 1, null, PPGiPOIList.this);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(PPGiPOIList.this, PPGiPOIList.this.getResources().getString(R.string.ids_ipoi_inputmypoiok), Toast.LENGTH_LONG).show();
							loadPoiList();
						}
					});
				}
				// Runs whether or not the file existed; with a file it is posted after the reload
				// runnable, so it runs after that reload.
				showProgress(false, null);
			}
		}).start();
	}
	
	/**
	 * Checks an auth code off the UI thread and passes the outcome to the native layer. It must be
	 * executed with String arguments, since doInBackground casts its parameters to String[] and
	 * checks the first element, storing the answer in authorized. The returned Integer is always 0
	 * and carries no outcome. As a static nested class it holds no reference to the activity.
	 */
	private static class AuthCodeTask extends AsyncTask{
		boolean authorized;
		private OnLineShopFunc shopFunc;
		
		@Override
		protected Object doInBackground(Object[] params) {
			String[] authInfo = (String[])params;
			Integer result = checkAuthCode(authInfo);
			return result;
		}
		
        @Override  
        protected void onPostExecute(Object result) {  
            // 在ui thread中执行的
            applyAuthResult((Integer)result);  
        }
        
        @Override  
        protected void onProgressUpdate(Object[] values) {  
 
        	reportAuthProgress((Integer[]) values);			
        }
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        }
        
        protected Integer checkAuthCode(String... authInfo) {
            try {
				// On exception authorized keeps its earlier value, false for a new task.
				authorized = shopFunc.CheckAuthCodeStatus(authInfo[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
            return 0;  
        }  
        protected void reportAuthProgress(Integer... args)
        {

        }
        /**
         * Hands authorized to the native layer; the Integer is only forwarded to the base
         * onPostExecute.
         */
        protected void applyAuthResult(Integer result)
        {
    		super.onPostExecute(result);
    		PapagoJNI.SetAuthCodePioneerReginfo(authorized);
        }
        
	}
	
	/**
	 * List type 201 gets account and sync actions plus a submenu with the sort choices and
	 * clear-all; 202 gets only the two sort choices. Submenu ids 1, 3, 4 and 5 are the cases
	 * onOptionsItemSelected handles, and both menus are kept in the inherited KEYSUBMENU and
	 * KEYMAINMENU fields.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		if(listType == 201)
		{
			menu.add("account").setIcon(R.drawable.account).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add("sync").setIcon(R.drawable.sync).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			SubMenu subMenu2 = menu.addSubMenu("").setIcon(R.drawable.option);
			subMenu2.add(0, 1, 0,R.string.ids_native_mypoi_sortrec).setIcon(R.drawable.icon_option_time);
			subMenu2.add(0, 3, 0, R.string.ids_native_mypoi_sortdist).setIcon(R.drawable.icon_option_distance);
			subMenu2.add(0, 4, 0, R.string.ids_native_mypoi_sortlayer).setIcon(R.drawable.icon_option_classify);		
			subMenu2.add(0, 5, 0, R.string.ids_ipoi_ClearAllData).setIcon(R.drawable.icon_option_trashcan);
			com.actionbarsherlock.view.MenuItem mi2= subMenu2.getItem();
			mi2.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			KEYSUBMENU = subMenu2;
			KEYMAINMENU = menu;
		}
		else if(listType == 202)
		{
			SubMenu subMenu2 = menu.addSubMenu("").setIcon(R.drawable.option);
			subMenu2.add(0, 1, 0,R.string.ids_native_mypoi_sortrec).setIcon(R.drawable.icon_option_time);
			subMenu2.add(0, 3, 0, R.string.ids_native_mypoi_sortdist).setIcon(R.drawable.icon_option_distance);
			com.actionbarsherlock.view.MenuItem mi2= subMenu2.getItem();
			mi2.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			KEYSUBMENU = subMenu2;
			KEYMAINMENU = menu;
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Stores the chosen sort value and reloads. Id 1 stores 147 (the reversed order), id 3 stores
	 * 149 (the distance sort) and id 4 stores 148, which keeps the controller's order. commit
	 * writes synchronously, so loadPoiList reads the new value.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		item.getTitle().toString();
		switch (item.getItemId()) {
			case 1:	
				PPGiPOIList.this.getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putInt(sortPrefKey, 147).commit();
				loadPoiList();
				break;
			case 3:
				PPGiPOIList.this.getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putInt(sortPrefKey, 149).commit();
				loadPoiList();
				break;
			case 4:
				PPGiPOIList.this.getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putInt(sortPrefKey, 148).commit();
				loadPoiList();
				break;
			case 5:	
				// Clears all ipoi data through the controller, reloads and closes this screen.
				ipoiController.ClearIPOIData(this);
				loadPoiList();
				finish();
				break;
			default:  
				break;
		}
		
		return true;
	}

}

/*
 * Shows the destinations of MainMenu_S1.poiList as a list and starts a search for the one tapped.
 * getData picks each row's text and icon from the entry's coordinates, phone number, address or
 * keyword, in that order, and Search follows the same order to choose between showing the point on
 * the map, a phone lookup, an address lookup or a keyword lookup, each ending in an activity
 * started with FLAG_ACTIVITY_SINGLE_TOP. An entry with both an address and a keyword first goes
 * through a dialog asking whether to search it as a road or as a POI. SearchAddress splits a
 * Chinese address into county, town and road parts, resolves county and town to an index through
 * the native city and town lists, and sends the trimmed road text to the native query.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.velrenia.geo.CoordinateFormatter;
import tw.com.velrenia.geo.PoiLocation;
import tw.com.velrenia.nativeui.ppgclass.javaSCityInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSTownInfo;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;

public class FuncList extends ListActivity {
	/**
	 * Rows built by getData, each with "title" text and an "img" drawable id; no row gets
	 * "view_btn", so the adapter leaves that button's background alone.
	 */
	private List<Map<String, Object>> mData;	
	
	/**
	 * Stays null unless the screen was started with ACTION_ORIG_FROM_MAIN_MENU_S1; it is the same
	 * list object as MainMenu_S1.poiList, so changes to its entries are seen there too.
	 */
	private ArrayList<PoiLocation> destList = null;
	public static final String ACTION_ORIG_FROM_MAIN_MENU = "tw.com.velrenia.nativeui.MAIN_MENU";
	public static final String ACTION_ORIG_FROM_TARGET_MENU = "tw.com.velrenia.nativeui.TARGET_MENU";
	public static final String ACTION_ORIG_FROM_MAIN_MENU_S1 = "tw.com.velrenia.nativeui.MAIN_MENU_S1";


	/**
	 * Managed dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private final static int DIALOG_ASK_ADDRESS_OR_POI = 0x65;	
	/**
	 * Row index for the address-or-POI dialog; the dialog is built once and cached, so its buttons
	 * read this field at click time instead of capturing a position.
	 */
	private int position_add_poi;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Any other action leaves destList null, and getData then shows the no-data toast and
		// finishes.
		if(getIntent().getAction().equals(ACTION_ORIG_FROM_MAIN_MENU_S1)){
			destList = MainMenu_S1.poiList;
		}	
		mData = getData();
		MyAdapter adapter = new MyAdapter(this);
		setListAdapter(adapter);
		Papago.activities.add(this); // Join the activity
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
	}
	
	
    public void onResume() {
		super.onResume();
		
		// The flag is shared by every screen; clearing it here stops later resumes from repeating
		// the location request.
		if(Papago.inBackground){
			PapagoJNI.requestAndroidLocationUpdate(PapagoJNI.gpsListener);
			Papago.inBackground = false;
			
			if(Papago.notificationManager != null){
				Papago.notificationManager.cancelAll();
			}					
		}
		
		// Native side not initialised: close all activities and exit
		if(PapagoJNI.init == false){
			for(Activity activity : Papago.activities){
				activity.finish();
			}
			Papago.activities.clear();
			
			if(PapagoJNI.init == true){
				PapagoJNI.jniExit();	
			}
			// Ends the process, so nothing after this runs.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

    public void onPause() {
		super.onPause();
	}	
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removal keeps the shutdown loop in onResume from finishing an activity that is already
		// destroyed.
		Papago.activities.remove(this);
		// Only requests a collection; the runtime may ignore it.
		System.gc();	
	}	
	
	
    private void  GoBack() {
		finish();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed here and adjust the music stream, showing the system volume UI
		// and playing a feedback sound.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // VOLUME +
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			
			return true;
		} else if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // VOLUME -
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER , AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			
			return true;
		} else if ( keyCode == KeyEvent.KEYCODE_BACK ) { // Back	
			GoBack();
			return true;
		}
		
		// Other keys keep their default handling.
		return super.onKeyDown(keyCode, event );
	}
	
	
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = null;
		
		list = new ArrayList<Map<String, Object>>();
		// Replaced by a fresh map for each row, so rows never share one instance.
		Map<String, Object> map = new HashMap<String, Object>();	 

		// With no list the screen closes and an empty list is returned, so the adapter shows no
		// rows.
		if (destList == null){
			Toast.makeText(getBaseContext(), getResources().getString(R.string.ids_native_findresult_alert_nodata),
				Toast.LENGTH_SHORT).show();
			GoBack();			
		} else {
			boolean bIsCoordinate = false;
			boolean bIsPOI = false;	
			// Both flags are set again on every branch, so nothing carries over from the previous
			// entry. An entry with none of the fields gets an empty title and the phone icon.
			for(int i = 0; i < destList.size(); i++){
				String stringPin = "";
				// Either coordinate being nonzero counts as a position here, while Search needs
				// both nonzero to open the map; an entry with one zero coordinate shows the
				// position icon but is searched by its other fields.
				if(destList.get(i).position.x != 0 || destList.get(i).position.y != 0){
					bIsPOI = false;
					bIsCoordinate = true;
					stringPin = CoordinateFormatter.Coordinate_FormatString(destList.get(i).position.y, destList.get(i).position.x);
				} else {
					bIsCoordinate = false;
					// Phone number takes precedence over address and keyword, the same order
					// Search uses.
					if(destList.get(i).phoneNumber != null)    {
						stringPin = destList.get(i).phoneNumber;
						bIsPOI = false;
					} else if(destList.get(i).address != null) {
						stringPin = destList.get(i).address;
						bIsPOI = true;		
					} else if(destList.get(i).keyword != null){
						stringPin = destList.get(i).keyword;
						bIsPOI = true;
					} else {
						bIsPOI = false;
					}
				}
				
				map = new HashMap<String, Object>();
				map.put("title", stringPin);
				// Address and keyword rows share the clip icon; coordinate rows get the position
				// icon and every other row the phone icon.
				if(bIsPOI){
					map.put("img",R.drawable.icon_clip_add);
				} else {
					if(bIsCoordinate){
						map.put("img",R.drawable.icon_position);
					} else {
						map.put("img",R.drawable.icon_clip_phone);
					}
				}
				
				list.add(map);
			}	
		}
		
		return list;
	}	
	
	
 	/**
 	 * Built once and cached by the activity; neither button calls removeDialog, and both read
 	 * position_add_poi when clicked, so one dialog serves every row.
 	 */
 	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch(id) {
			case DIALOG_ASK_ADDRESS_OR_POI:	   		
				dialog = new AlertDialog.Builder(FuncList.this) 
				    .setIcon(R.drawable.icon_logo)
				    .setTitle(R.string.app_name)
				    .setPositiveButton(
					getResources().getString(R.string.ids_native_findtype_road), 
					new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton) {
							// Searches the entry unchanged; unless it has two nonzero coordinates
							// or a phone number, this takes the address branch of Search.
							Search(destList.get(position_add_poi));								
						} 
					}
					)
					.setNegativeButton(
						getResources().getString(R.string.ids_native_findtype_poi), 
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) {
								// Search the address text as a POI keyword, then restore the entry
								String strBkupSearchString1 = destList.get(position_add_poi).keyword;
								String strBkupSearchString2 = destList.get(position_add_poi).address;
								// Moving the address into keyword and clearing address makes
								// Search skip its address branch; both values are put back
								// afterwards so the entry in the shared list ends up unchanged.
								destList.get(position_add_poi).keyword = destList.get(position_add_poi).address;
								destList.get(position_add_poi).address = null;
								Search(destList.get(position_add_poi));
								destList.get(position_add_poi).keyword = strBkupSearchString1;
								destList.get(position_add_poi).address = strBkupSearchString2;
							} 
						}
					)
				.create();
				break;
		         
			default:
		         dialog = null;
		}
		return dialog;
	}


 	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed placeholders; getView reads rows by position from
			// mData instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
		    ViewHolder holder = null;
			// Recycled rows carry their ViewHolder in the tag, so the three views are looked up
			// only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = mInflater.inflate(R.layout.vlist, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				
				
				holder.title = (TextView) convertView.findViewById(R.id.title);
				
				holder.viewBtn = (ImageButton)convertView.findViewById(R.id.view_btn);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every row from getData has an "img" entry, so this cast always finds a value.
			holder.img.setBackgroundResource((Integer) mData.get(position).get("img"));	
			
			holder.title.setText((String) mData.get(position).get("title"));	
			
			// No row from getData sets "view_btn", so the button keeps the background from the
			// layout.
			if(mData.get(position).get("view_btn") != null){
				holder.viewBtn.setBackgroundResource((Integer) mData.get(position).get("view_btn"));	
			}
			
			// One listener serves the icon, the title and the button, so a tap on any of them
			// searches that row; it is replaced on each bind because recycled views change rows.
			SearchButtonListener searchListener = new SearchButtonListener(position);	
			holder.img.setOnClickListener(searchListener);
			holder.title.setOnClickListener(searchListener);
			holder.viewBtn.setOnClickListener(searchListener);
			
			return convertView;
		}	
		
		
	    class SearchButtonListener implements View.OnClickListener {
	    	private int position;

	    	SearchButtonListener( int pos) {
		    	position = pos;
	    	}

	    	public void onClick(View v) {
	    		
	    		// Only an entry with both keyword and address needs the choice; the position is
	    		// stored first because the dialog reads it when a button is clicked.
	    		if(destList.get(position).keyword != null && destList.get(position).address != null){
	    			position_add_poi = position;
	    			showDialog(DIALOG_ASK_ADDRESS_OR_POI);
	    		} else {
	    			Search(destList.get(position));
	    		}
	    	}
	    }
	}
	
	
	public final class ViewHolder {
		public ImageView img;
		public TextView title;
		public ImageButton viewBtn;
	}
	
	
	private void Search(PoiLocation destPin){
		// Drops the results of a previous search before a new one starts.
		if(PapagoJNI.FindResultItems != null){
			PapagoJNI.FindResultItems.clear();
		}
		
		// Both coordinates must be nonzero; then the point itself becomes a result object with a
		// default caption and the map view opens on it, ignoring any phone, address or keyword.
		if(destPin.position.x != 0 && destPin.position.y != 0){
			javaSGisObjects m_Obj = new javaSGisObjects();
			m_Obj.pntPnt_X = destPin.position.x;
			m_Obj.pntPnt_Y = destPin.position.y;
			m_Obj.wcsName = getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption);
			PapagoJNI.Jni_BrowserFindResult(m_Obj);
			
			Intent intent2 = new Intent();
			intent2.setClass(this, Papago.getMapViewClass());	
			intent2.putExtra("gisobj" , m_Obj);					
			intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent2);
		} else {
			if(destPin.phoneNumber != null){
				// Runs the phone lookup natively, then opens the result list in phone-result mode.
				PapagoJNI.GetFindByPhoneNOResultData(destPin.phoneNumber);
				Intent intent = new Intent();
				intent.setClass(this, PPGFindResultList.class);						
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	
				intent.putExtra("nFindType" , PPGFindResultList.EFX5ResultType.FX5Result_kwpoi_phone);					
				startActivity(intent);
			}else if(destPin.address != null){
				SearchAddress(destPin.address);
			} else if(destPin.keyword != null){
				// The keyword goes to the native query twice, with 0 and then 1 as the first
				// argument; -1 as the last argument is also what SearchAddress passes when no city
				// or town matched.
				PapagoJNI.Jni_QPinFindtoResult(0, destPin.keyword, -1);
				PapagoJNI.Jni_QPinFindtoResult(1, destPin.keyword, -1);
				
				Intent intent = new Intent();
				intent.setClass(this, PPGFindResultList.class);						
				intent.putExtra("nFindType" , PPGFindResultList.EFX5ResultType.FX5Result_kwpoi);					
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);	
			}
		}	
	}



	private void SearchAddress(String strAddress){
		// For example "甲市 丙路4段100號5樓" first loses its space; the county step takes "甲市", the town
		// step finds none of its characters, the road step stops at 路 with nRoad 1, the section
		// rewrite gives "丙路四段100號5樓", and the 號 step cuts this to "丙路四段100號".
		Pattern p_null = Pattern.compile("\\s");
		Matcher m_null = p_null.matcher(strAddress);
		strAddress = m_null.replaceAll("");
		
		int nIndex = -1;
		
		// Everything up to and including the first 縣 or 市 becomes the county and is cut off; with
		// neither, the county stays empty and the text is unchanged.
		int n = 0;
		String strCounty = "";
		while(n < strAddress.length() ){
			String strC = strAddress.substring(n, n+1);
			if(strC.equals("縣") || strC.equals("市")){
				strCounty = strAddress.substring(0, n+1);
				strAddress = strAddress.substring(n+1);
				break;
			}
			n++;
		}
		n = 0;
		String strTown = "";
		// The town is looked for only in what the county step left, up to and including the first
		// 市, 鄉, 鎮 or 區.
		while(n < strAddress.length()){
			String strC = strAddress.substring(n, n+1);
			if(strC.equals("市") || strC.equals("鄉") || strC.equals("鎮") || strC.equals("區")){
				strTown = strAddress.substring(0, n+1);
				strAddress = strAddress.substring(n+1);
				break;
			}
			n++;
		}
		n = 0;
		// Only finds the index of the first 路 or 街; the text itself is not cut here.
		while(n < strAddress.length() ){
			String strC = strAddress.substring(n, n+1);
			if(strC.equals("路") || strC.equals("街")){
				break;
			}
			n++;
		}
		// Remembers the index of the road character, because the section rewrite keeps text only
		// up to it. It is the text length when there is no road character.
		int nRoad = n;
		// No road or street found: start again from the beginning
		if(n >= strAddress.length()){
			n = 0;
		}
		
		
		// Write the section number before "段" in Chinese numerals
		while(n < strAddress.length()){
			String strC = strAddress.substring(n, n+1);
			if(strC.equals("段")){
				// Only the one character right before 段 is read, and 1 to 9 map to the matching
				// Chinese numeral.
				String strC_1 = strAddress.substring(n - 1, n);
				if(strC_1.equals("1")){
					strC_1 = "一";
				} else if(strC_1.equals("2")){
					strC_1 = "二";
				} else if(strC_1.equals("3")){
					strC_1 = "三";
				} else if(strC_1.equals("4")){
					strC_1 = "四";
				} else if(strC_1.equals("5")){
					strC_1 = "五";
				} else if(strC_1.equals("6")){
					strC_1 = "六";
				} else if(strC_1.equals("7")){
					strC_1 = "七";
				} else if(strC_1.equals("8")){
					strC_1 = "八";
				} else if(strC_1.equals("9")){
					strC_1 = "九";
				}
				// Text between the road character and the character before 段 is dropped, and a
				// character other than 1–9 is kept unchanged. In the example, this gives "丙路" +
				// "四" + "段100號5樓". Without a road character, all text before it is kept.
				strAddress = strAddress.substring(0, nRoad < strAddress.length() ? nRoad + 1 : n - 1) + strC_1 + strAddress.substring(n, strAddress.length());
				break;
			}
			n++;
		}
		n = 0;
		// Drops everything after the first 號, such as a floor; with no 號 the text stays whole.
		while(n < strAddress.length() ){
			String strC = strAddress.substring(n, n+1);
			if(strC.equals("號")){
				strAddress = strAddress.substring(0, n+1);
				break;
			}
			n++;
		}		
		
		// A county name is matched case-insensitively against the native city list; nIndex takes
		// that city's index, and strCounty is reused to hold the list position, which is what
		// Jni_GetTownList receives.
		if(strCounty.length() > 0){
			PapagoJNI.CityItems.clear();
			PapagoJNI.Jni_GetCityList();		
			for(int i = 0; i < PapagoJNI.CityItems.size(); i++){
				javaSCityInfo m_CityInfo = PapagoJNI.CityItems.get(i);
				if(strCounty.equalsIgnoreCase(m_CityInfo.strCityName)){
					nIndex = m_CityInfo.index;		
					strCounty = i + "";
					break;
				}
			}
			
			if(nIndex != -1){
				// A matched town replaces nIndex with its nIdx; if none matches, the query keeps
				// the city's index.
				if(strTown.length() > 0){
					PapagoJNI.TownItems.clear();
					PapagoJNI.Jni_GetTownList(Integer.valueOf(strCounty));									
					for(int j = 0; j < PapagoJNI.TownItems.size(); j++){
						javaSTownInfo m_TownInfo = PapagoJNI.TownItems.get(j);
						if(strTown.equalsIgnoreCase(m_TownInfo.strTownName)){
							nIndex = m_TownInfo.nIdx;
							break;
						}
					}
				}
			}
		} else {
			// Without a county, each city's town list is fetched and searched for strTown; the
			// break leaves only the inner loop, so a match in a later city overwrites an earlier
			// one, and nIndex stays -1 when nothing matches.
			PapagoJNI.CityItems.clear();
			PapagoJNI.Jni_GetCityList();		
			for(int i = 0; i < PapagoJNI.CityItems.size(); i++){
				javaSCityInfo m_CityInfo = PapagoJNI.CityItems.get(i);
				PapagoJNI.TownItems.clear();
				PapagoJNI.Jni_GetTownList(Integer.valueOf(i));									
				for(int j = 0; j < PapagoJNI.TownItems.size(); j++){
					javaSTownInfo m_TownInfo = PapagoJNI.TownItems.get(j);
					if(strTown.equalsIgnoreCase(m_TownInfo.strTownName)){
						nIndex = m_TownInfo.nIdx;
						break;
					}
				}
			}
		}

		// The cleaned road text goes to the native query with the resolved index, or -1, and the
		// result list opens in road mode.
		PapagoJNI.Jni_QPinFindtoResult(0, strAddress, nIndex);
		Intent intent = new Intent();
		intent.setClass(this, PPGFindResultList.class);
		
		intent.putExtra("nFindType" , PPGFindResultList.EFX5ResultType.FX5Result_kwroad);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	
		startActivity(intent);		
	}	
	
	public static void ShowDialog(String title, int type, int objindex) {
	}
}

/*
 * Lists keyword, nearby and related search results held in the shared PapagoJNI.FindResultItems
 * list, whose contents GetFindResultdata replaces for a given EFX5ResultType. onCreate reads the
 * find type from the intent, onResume reloads results for that type, and getdata rebuilds rows and
 * the adapter from the list. Tapping a row either opens the map view or, for a road that resolves
 * to crossings, switches into cross-road mode and opens PPGFindResultCrossRoad. Back leaves
 * cross-road mode by restoring m_nLastFindType. For POI-type searches an options item opens a
 * layer class picker, and onActivityResult reloads the results filtered by the returned layer.
 */
package tw.com.velrenia.nativeui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;
import tw.com.velrenia.nativeui.s1.PPGFindClassLayer_S1;

public class PPGFindResultList extends  PPGBaseActionBarActivity {
	/**
	 * Intent extra key whose value must be an EFX5ResultType; onCreate casts it directly.
	 */
	public static final String INTENT_EXTRA_KEY_FIND_TYPE="nFindType";
	/**
	 * Ordinals of these constants are passed to native code and as the nfrom extra, so inserting
	 * or reordering constants changes the numbers the receivers get.
	 */
	public enum EFX5ResultType {
		FX5Result_kwroad ,/**< Keyword Search Road */
		FX5Result_kwroad_only ,/**< Keyword Search Road Only Result*/
		FX5Result_kwroad_door ,/**< Keyword Search Road With redcis Result*/
		FX5Result_kwpoi ,/**< Keyword Search POI */
		FX5Result_kwpoi_filterlayer ,/**< Keyword Search POI Filter layer*/
		FX5Result_kwcross ,/**< Keyword Search Cross Road */
		FX5Result_nearby ,/**< Keyword Search nearby*/
		FX5Result_nypoi ,/** navi to ny */
		FX5Result_array ,/** find from array vector<gisobjects> */
		FX5Result_arealist ,/** find result arear EM_SEARCH_DISTRICT*/
		FX5Result_kwpoi_phone,
		FX5Result_navi_nypoi ,
		FX5Result_poirpoi ,
		FX5Result_poichild ,
		FX5Result_poiroot ,
		FX5Result_ppkw_input,
		FX5Result_campy ,
		FX5Result_find_num ,

		FX5Browser_find, /**< Browser Keyword Search POI */
		FX5Browser_nearby, /**< Browser Keyword Search Nearby*/
		FX5Browser_routepoi,/**Browser Path  Search POI*/
		FX5Browser_route,/**Browser Route  Search */
		FX5Browser_setroute ,/** find pois prepare to set route **/
		FX5Browser_map,
		FX5Browser_mypoi,
		FX5Browser_recent,
		FX5Browser_navi_nypoi ,
		FX5Travel_book,
		FX5Business_book,
		FX5Result_num 

	};
	/**
	 * Type used for the current reload; it changes to FX5Result_kwcross while crossings are shown.
	 */
	EFX5ResultType m_nFindType;
    //最後一次關鍵字開找的type.
    EFX5ResultType m_nLastFindType;  
	private static final int DIALOG_MSG_NODATA	= 101;
	
	Adapter_ListView ResultAdapter;
	ListView lv;
	ArrayList <HashMap<String,Object>> mylist = new ArrayList <HashMap<String,Object>>();
	
	/**
	 * Shows a toast naming the search kind for a numeric type code: 0 to 2 give road, 4 POI, 5
	 * cross road, 6 and 7 nearby POI; any other code shows nothing.
	 */
	void SetFindTitle(int nFindType){
		switch(nFindType)
		{
			case 0:
			case 1:
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ids_native_findtype_road),
						Toast.LENGTH_SHORT).show();
			}
			break;
			case 2:
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ids_native_findtype_road),
						Toast.LENGTH_SHORT).show();
			}
			break;
			case 4:
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ids_native_findtype_poi),
						Toast.LENGTH_SHORT).show();
			}
			break;
			case 5:
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ids_native_findtype_crossroad),
						Toast.LENGTH_SHORT).show();
			}
			break;
			case 6:
			case 7:
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ids_native_findtype_nearbypoi),
						Toast.LENGTH_SHORT).show();
			}
			break;
			case 17:
			case 22:
			default:
				break;
		}
	}
	/**
	 * Builds and shows the no-data alert right away instead of through the managed-dialog path; OK
	 * closes the alert and finishes the activity.
	 */
	private void ShowDialog()
	{
	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 builder.setMessage(R.string.ids_native_findresult_alert_nodata);
	 builder.setTitle(R.string.ids_native_mypoiedit_alert_title);
	 builder.setPositiveButton(R.string.ids_native_findresult_alert_yes, new android.content.DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
	 builder.create().show();
	}
	/**
	 * Clears and refills mylist from FindResultItems, then creates a new adapter and click
	 * listener each time, so it must run after setContentView has inflated just_list.
	 */
	void getdata(){
		mylist.clear();
		int nCount=PapagoJNI.FindResultItems.size();
		for(int i=0;i<nCount;i++){
			javaSGisObjects GisItem=(javaSGisObjects)PapagoJNI.FindResultItems.get(i);
			HashMap<String,Object> map = new HashMap<String,Object>();
			int iconid=0;
			String tp1,tp3,tp4;
			tp1="  ";
			tp3="  ";
			tp4="  ";
			tp1= GisItem.wcsDisplayName;
			tp3 =  GisItem.wcsCity;
			tp4 =  GisItem.wcsTown;
			String strname;
			strname=String.format("poi_%04d",GisItem.nLayerIndex);
			if(GisItem.nFindType==1){
				strname=String.format("rdcis_%04d",GisItem.nLayerIndex);
			}
			iconid=this.getResources().getIdentifier(strname,"drawable",Papago.getAppContext().getPackageName());
			map.put("icon", iconid);
			map.put("Name",tp1);
			map.put("CityTown",tp3+"  "+tp4);
			map.put("Dist",GisItem.wcsDist);
			mylist.add(map);
		}
		ResultAdapter = new Adapter_ListView(this,mylist,R.layout.native_list_2);
		// Keyword display is turned off for nearby and cross-road results and on for all other
		// types.
		if(m_nFindType==EFX5ResultType.FX5Result_nearby)
		{
			ResultAdapter.SetKeyWordDisPlay(false);
		}
		else if(m_nFindType==EFX5ResultType.FX5Result_kwcross)
		{
			ResultAdapter.SetKeyWordDisPlay(false);
		}
		else
		{
			ResultAdapter.SetKeyWordDisPlay(true);
		}
		lv= (ListView)findViewById(R.id.just_list);
		lv.setAdapter(ResultAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			//點下去的行為動作
			public void onItemClick(AdapterView<?> parent,View view, int position,long id){
				int nindex=position;
		
				javaSGisObjects GisItem=(javaSGisObjects)PapagoJNI.FindResultItems.get(nindex);
				// Layer type codes 0 and 3 go straight to the map and are saved as recent finds;
				// code 1 is a road that may need a crossing choice; any other code does nothing on
				// tap.
				if(GisItem.nLayerTypeCode==0||GisItem.nLayerTypeCode==3){
					javaSRecentInfo oRecent = new javaSRecentInfo();	
					oRecent.addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_find, GisItem);
					PapagoJNI.Jni_BrowserFindResult(GisItem);
					Intent intent = new Intent();
					intent.setClass(PPGFindResultList.this, Papago.getMapViewClass());
					intent.putExtra("gisobj", GisItem);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}else if(GisItem.nLayerTypeCode==1){
					int ntype=0;
					ntype=PapagoJNI.Jni_GetRoadTypeforAction(GisItem);
					// A road whose native action type is 1 leads to a crossing list, unless
					// crossings are already being shown.
					if(ntype==1&&m_nFindType!=EFX5ResultType.FX5Result_kwcross){
			    		String strShow;
			    		strShow=GisItem.wcsName + " " + PPGFindResultList.this.getResources().getString(R.string.ids_native_findtype_crossroad);
			    		Toast toast=Toast.makeText(PPGFindResultList.this,strShow, Toast.LENGTH_LONG);
			    		toast.setGravity(Gravity.CENTER, 0, -20);
			    		toast.show();
			    		// Switching the type and reloading replaces FindResultItems with crossings
			    		// before PPGFindResultCrossRoad starts and reads that list.
			    		m_nFindType = EFX5ResultType.FX5Result_kwcross;			    		
			    		PapagoJNI.GetFindResultdata(m_nFindType);
						
						Intent intent = new Intent();
						intent.setClass(PPGFindResultList.this,PPGFindResultCrossRoad.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
					else{
						// Unlike the 0 and 3 branch, this path opens the map without adding the
						// road to recent finds.
						PapagoJNI.Jni_BrowserFindResult(GisItem);
						Intent intent = new Intent();
						intent.setClass(PPGFindResultList.this, Papago.getMapViewClass());
						intent.putExtra("gisobj", GisItem);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
		
				}
				
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int nID){
		Dialog dlg=null;
		switch(nID){
			// Shown from onResume when no results exist; both OK and cancel finish the activity,
			// so the user never stays on an empty list.
			case(DIALOG_MSG_NODATA):{
				dlg =
				new AlertDialog.Builder(PPGFindResultList.this)
				 .setIcon(R.drawable.icon_logo)
				 .setTitle(R.string.ids_native_mypoiedit_alert_title)
				 .setMessage(R.string.ids_native_findresult_alert_nodata)
				 .setPositiveButton(R.string.ids_native_findresult_alert_yes,
					new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which){
						 dialog.dismiss();
						 finish();
					 }
					}
				 )
				 .setOnCancelListener(new DialogInterface.OnCancelListener() {
					 @Override
					 public void onCancel(DialogInterface dialog) {
						 dialog.dismiss();
						 finish();
					 }
				 })
				 .create();
			}
			break;
		}
		return dlg;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		// In cross-road mode Back does not close the screen: it restores the type the search
    		// started with, reloads that result set and refreshes the current adapter.
    		if(m_nFindType==EFX5ResultType.FX5Result_nearby){
    			PPGFindResultList.this.finish();	
    		}else if(m_nFindType==EFX5ResultType.FX5Result_kwcross){
    			m_nFindType=m_nLastFindType;
				PapagoJNI.GetFindResultdata(m_nFindType);
    			ResultAdapter.notifyDataSetChanged();
    		}else{
     			PPGFindResultList.this.finish();	
    		}
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }
    
    public void onDestroy(){
    	super.onDestroy();
    	Papago.activities.remove(this);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.just_list);
		if(getIntent().getStringExtra("strTitle")!=null){
			getSupportActionBar().setTitle(getIntent().getStringExtra("strTitle"));
		}else{
			getSupportActionBar().setTitle(R.string.ids_native_findtitle);		
		}
		
		Papago.activities.add(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// m_nLastFindType keeps the starting type so onResume and Back can return to it after
		// cross-road mode.
		m_nFindType = (EFX5ResultType)getIntent().getSerializableExtra(INTENT_EXTRA_KEY_FIND_TYPE);
		m_nLastFindType =m_nFindType;
	}
	@Override
	public void onResume(){
		super.onResume();
		// Results are reloaded only when the shared list already holds items; if it is empty on
		// entry, no query runs and the no-data dialog appears directly.
		if(PapagoJNI.FindResultItems.size()>0){
			// Resuming, e.g. after returning from the crossing list, always drops back to the
			// original find type.
			m_nFindType=m_nLastFindType;
			PapagoJNI.GetFindResultdata(m_nFindType);
			if(PapagoJNI.FindResultItems.size()>0){
				if(m_nLastFindType==EFX5ResultType.FX5Result_kwroad_only)
				{
					// Sorts ascending by nDist: for distances 300 and 120 the comparator returns
					// 180, so the 120 item comes first.
					Comparator<javaSGisObjects> comp = new Comparator<javaSGisObjects>(){
						public int compare(javaSGisObjects o1,javaSGisObjects o2){
							return o1.nDist-o2.nDist;
						}
					};
					Collections.sort(PapagoJNI.FindResultItems,comp);
				}
				getdata();
				ResultAdapter.notifyDataSetChanged();
			}
		}
		// Checked again after the reload, since GetFindResultdata can leave the list empty.
		if(PapagoJNI.FindResultItems.size()==0){
			showDialog(DIALOG_MSG_NODATA);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		   //find type設定
	    if(m_nFindType==EFX5ResultType.FX5Result_kwpoi ||
	    		m_nFindType==EFX5ResultType.FX5Result_kwpoi_phone ||
	    		m_nFindType==EFX5ResultType.FX5Result_nearby ||
	    		m_nFindType==EFX5ResultType.FX5Result_nypoi ||
	    		m_nFindType==EFX5ResultType.FX5Travel_book ){
	        KEYSUBMENU = menu.addSubMenu("").setIcon(R.drawable.option);
	        // Item id 1 is the id that onOptionsItemSelected handles.
	        KEYSUBMENU.add(0,1, 0, R.string.ids_native_layerclass).setIcon(R.drawable.icon_option_pois_classify);
	        KEYSUBMENU.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	        KEYMAINMENU=menu;
	    }
    	return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
			
			int nselectID = item.getItemId();
			// Only id 1 is handled; other positive ids return false, and ids of 0 or less fall
			// through to true.
			if(nselectID>0){
				switch (nselectID) {
					case (1):{
						Intent intent = new Intent();
						intent.setClass(PPGFindResultList.this, PPGFindClassLayer_S1.class);
						// The picker receives the current find type as its ordinal under nfrom.
						intent.putExtra("nfrom", m_nFindType.ordinal());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
					break;
					default:
						return false;
				}
		}
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Expects result data carrying the int extra layer; Bundle.getInt gives 0 when the key is
        // absent.
        super.onActivityResult(requestCode, resultCode, data);
        Bundle b = data.getExtras();
        int nlayer=b.getInt("layer");
        // Native layer numbers start at 1, so the zero-based row is shifted, e.g. row 0 becomes
        // layer 1, and the filtered results are reloaded into the rows.
        PapagoJNI.Jni_GetPath_FindPOILayerResult(m_nFindType.ordinal(),nlayer+1);
        PapagoJNI.GetFindResultdata(m_nFindType);
        getdata();
        ResultAdapter.notifyDataSetChanged();
    }
}

/*
 * Shows the current cross-road search results as a plain list and opens the chosen one on the map.
 * onCreate turns each entry of the shared PapagoJNI.FindResultItems list into a row map for
 * Adapter_ListView. A tap looks up the same list by row position, so that list must not change
 * between building the rows and the tap. The activity adds itself to Papago.activities in onCreate
 * and removes itself in onDestroy.
 */
package tw.com.velrenia.nativeui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;

public class PPGFindResultCrossRoad extends  PPGBaseActivity {

	/**
	 * Dialog id handled by onCreateDialog; pressing OK on that dialog dismisses it and finishes
	 * the activity.
	 */
	private static final int DIALOG_MSG_NODATA	= 101;
	
	/**
	 * Row data read by the adapter; each map holds the keys icon, Name, CityTown and Dist.
	 */
	Adapter_ListView ResultAdapter;
	ArrayList <HashMap<String,Object>> mylist = new ArrayList <HashMap<String,Object>>();
	@Override
	protected Dialog onCreateDialog(int nID){
		Dialog dlg=null;
		switch(nID){
			case(DIALOG_MSG_NODATA):{
				dlg =
				new AlertDialog.Builder(PPGFindResultCrossRoad.this)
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
				 .create();
			}
			break;
		}
		return dlg;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back closes this screen and consumes the key, so the base class never sees it.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		PPGFindResultCrossRoad.this.finish();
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
		Papago.activities.add(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The adapter keeps a reference to mylist, so rows added to mylist in the loop below show
		// up without rebuilding the adapter.
		ResultAdapter = new Adapter_ListView(this,mylist,R.layout.native_list_2);
		ResultAdapter.SetKeyWordDisPlay(false);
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
			// Icon resource name comes from the layer index padded to four digits, e.g.
			// nLayerIndex 12 gives poi_0012, or rdcis_0012 when nFindType is 1; getIdentifier
			// returns 0 if no such drawable exists.
			strname=String.format("poi_%04d",GisItem.nLayerIndex);
			if(GisItem.nFindType==1){
				strname=String.format("rdcis_%04d",GisItem.nLayerIndex);
			}
			iconid=Papago.getAppContext().getResources().getIdentifier(strname,"drawable",Papago.getAppContext().getPackageName());
			map.put("icon", iconid);
			map.put("Name",tp1);
			// City and town are joined with two spaces into one display field.
			map.put("CityTown",tp3+"  "+tp4);
			map.put("Dist",GisItem.wcsDist);
			mylist.add(map);
		}
		ListView lv=new ListView(this);
		lv.setAdapter(ResultAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent,View view, int position,long id){
				int nindex=position;
				// Row position is used directly as the index into FindResultItems, relying on rows
				// having been built in list order.
				javaSGisObjects GisItem=(javaSGisObjects)PapagoJNI.FindResultItems.get(nindex);
				javaSRecentInfo oRecent = new javaSRecentInfo();
				// The item is recorded as a recent find before the native browse call and the
				// switch to the map view, which receives the object under the extra gisobj.
				oRecent.addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_find, GisItem);
				PapagoJNI.Jni_BrowserFindResult(GisItem);
				Intent intent = new Intent();
				intent.setClass(PPGFindResultCrossRoad.this, Papago.getMapViewClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				intent.putExtra("gisobj", GisItem);
				startActivity(intent);
			}
		});
		
               
		setContentView(lv);
	}
}

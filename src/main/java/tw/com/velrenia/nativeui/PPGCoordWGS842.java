/*
 * Dialog-sized screen for entering a WGS84 position as decimal degrees, with east/west and
 * north/south toggles, and then opening the map there. The current position from PapagoJNI arrives
 * as integers. These are split into sign flags and magnitudes, then divided by 1,000,000 and shown
 * with six decimals. OK undoes that path: it reapplies the signs, scales back up by 1,000,000 and
 * runs the converter. It then sends the resulting x/y to the native map and to the map activity.
 */
package tw.com.velrenia.nativeui;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Locale;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import tw.com.velrenia.nativeui.ppgclass.javaSCoordinateTran;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;

public class PPGCoordWGS842 extends PPGBaseActivity {

	DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Hemisphere flags that carry the sign, since the two editors show only magnitudes.
	 */
	boolean m_bisE = true; 
	boolean m_bisN = true;
	
	private void LoadGisToEditor()
	{
		javaSPoint tmPnt = PapagoJNI.Jni_GetGpsNowFromPPG();
		
		if(tmPnt.Pntx < 0){
			((Button)findViewById(R.id.btn_wgs84_2_lo_ew)).setText(
					this.getResources().getString(R.string.ids_native_mapcoor_coro_w));
			m_bisE = false;
			tmPnt.Pntx = - tmPnt.Pntx;
		}else{
			((Button)findViewById(R.id.btn_wgs84_2_lo_ew)).setText(
					this.getResources().getString(R.string.ids_native_mapcoor_coro_e));
			m_bisE = true;
		}
		if(tmPnt.Pnty < 0){
			((Button)findViewById(R.id.btn_wgs84_2_la_sn)).setText(
					this.getResources().getString(R.string.ids_native_mapcoor_coro_s));
			m_bisN = false;
			tmPnt.Pnty = - tmPnt.Pnty;
		}else{
			((Button)findViewById(R.id.btn_wgs84_2_la_sn)).setText(
					this.getResources().getString(R.string.ids_native_mapcoor_coro_n));
			m_bisN = true;
		}
		// Scaling down by a million means a stored x of 121500000 shows as "121.500000".
		double dx = tmPnt.Pntx/1000000.0;
		double dy = tmPnt.Pnty/1000000.0;
		
		((EditText)findViewById(R.id.edt_wgs84_2_lo_d)).
				setText(String.format(Locale.US, "%3.6f", dx));
		((EditText)findViewById(R.id.edt_wgs84_2_la_d)).
				setText(String.format(Locale.US, "%3.6f", dy));
	}
	
	private void SetEditorToMapView()
	{
		javaSCoordinateTran coordinateTran = new javaSCoordinateTran();	
		coordinateTran.initValues();
		
		String strTemp = "";
		// Both start at 0, so an empty field sends 0 for that axis.
		double fLat=0, fLon=0;
	
		//Get經度資料如下
		strTemp = ((EditText)findViewById(R.id.edt_wgs84_2_lo_d)).getText().toString();
		if(strTemp.length()>0){
			fLon = Double.parseDouble(strTemp);
			// With W selected, an entry of 121.5 becomes -121.5.
			if(!m_bisE) fLon = -fLon;
		}
		
		strTemp = ((EditText)findViewById(R.id.edt_wgs84_2_la_d)).getText().toString();
		if(strTemp.length()>0){
			fLat = Double.parseDouble(strTemp);
			if(!m_bisN) fLat = -fLat;
		}
		
		// Scaled back to the units that LoadGisToEditor divided, so -121.5 becomes -121500000.0.
		coordinateTran.m_fTm2X = fLon*1000000;
		coordinateTran.m_fTm2Y = fLat*1000000;
		
		// Only a true result from GetLoLa leads to the map. The x/y sent are read back from the
		// converter's m_fTm2X and m_fTm2Y after the call.
		if(coordinateTran.GetLoLa()){
			
			//輸出到地圖上去
			double mtTM2_X = coordinateTran.m_fTm2X;
			double mtTM2_Y = coordinateTran.m_fTm2Y;
			long x, y;
	        
	        // Truncates toward zero before the values reach native code and the Intent.
	        x = new Double(mtTM2_X).longValue();
	        y = new Double(mtTM2_Y).longValue();
			
			Intent i = new Intent();
			i.setClass(PPGCoordWGS842.this, Papago.getMapViewClass());

			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			javaSGisObjects gisObj = new javaSGisObjects();
	    	// The extras carry int copies of the coordinates, while the native call gets the long
	    	// values.
	    	gisObj.pntPnt_X = (int) x;
	    	gisObj.pntPnt_Y = (int) y;
	    	i.putExtra("gisobj", gisObj);
	        
			PapagoJNI.Jni_CoordinateFinishtoBrowserMap(x, y);
			PPGCoordWGS842.this.startActivity(i);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		setContentView(R.layout.dialog_coordinate_wgs84_2);
		LinearLayout  layout  = (LinearLayout) findViewById(R.id.layout_wgs84_2);
    	// Four fifths of the screen in each direction, for example 864 by 1536 on a 1080 by 1920
    	// display.
    	int i = dm.widthPixels*4/5;
    	int j = dm.heightPixels*4/5;
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(i, j);
    	layout.setLayoutParams(params);
   
    	LoadGisToEditor();	
		
		((Button)findViewById(R.id.btn_wgs84_2_lo_ew)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Only the flag and label change here; the sign is applied when OK is pressed.
				m_bisE = !m_bisE;
				if(m_bisE) ((Button)findViewById(R.id.btn_wgs84_2_lo_ew)).setText(
						PPGCoordWGS842.this.getResources().getString(R.string.ids_native_mapcoor_coro_e));
				else ((Button)findViewById(R.id.btn_wgs84_2_lo_ew)).setText(
						PPGCoordWGS842.this.getResources().getString(R.string.ids_native_mapcoor_coro_w));
				
			}
		});
		
		((Button)findViewById(R.id.btn_wgs84_2_la_sn)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				m_bisN = !m_bisN;
				if(m_bisN) ((Button)findViewById(R.id.btn_wgs84_2_la_sn)).setText(
						PPGCoordWGS842.this.getResources().getString(R.string.ids_native_mapcoor_coro_n));
				else ((Button)findViewById(R.id.btn_wgs84_2_la_sn)).setText(
						PPGCoordWGS842.this.getResources().getString(R.string.ids_native_mapcoor_coro_s));
				
			}
		});
		
		((Button)findViewById(R.id.btn_wgs84_2_ok)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
		    	try {
		    		SetEditorToMapView();
		    	} catch (NumberFormatException e) {
		    		// A field that parseDouble rejects keeps the dialog open. Otherwise the dialog
		    		// closes, even when GetLoLa failed and no map was opened.
		    		return;
		    	}
				
				finish();
			}
		});
		
		((Button)findViewById(R.id.btn_wgs84_2_cancel)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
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
	public void onDestroy(){
		super.onDestroy();
		
		// Removes this screen from the shared activity list kept by Papago.
		Papago.activities.remove(this);
		
		if (dm != null){
			dm = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes the dialog like Cancel and consumes the key.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

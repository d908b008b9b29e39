/*
 * Dialog-sized screen for entering a WGS84 position as degrees, minutes and seconds, with
 * east/west and north/south toggles, and then opening the map there. On create it reads the
 * current position from PapagoJNI and converts it with javaSCoordinateTran into degree, minute and
 * second values, which fill the editors. The hemisphere buttons and m_bisE/m_bisN keep the sign
 * separate from the typed magnitudes. OK reverses the path: it reads the editors, reapplies the
 * signs to the degrees and asks the converter for x/y. It then hands those values to the native
 * map and to the map activity through an Intent.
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

public class PPGCoordWGS841 extends PPGBaseActivity {

	DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Hemisphere flags. The editors hold only unsigned values, so these carry the sign between
	 * loading, the toggle buttons and SetEditorToMapView.
	 */
	boolean m_bisE = true; 
	boolean m_bisN = true;
	
	private void LoadGisToEditor()
	{
		// The returned point is negated in place below, so the converter is given magnitudes only;
		// from then on the sign lives in m_bisE/m_bisN.
		javaSPoint tmPnt = PapagoJNI.Jni_GetGpsNowFromPPG();
		
		if(tmPnt.Pntx < 0){
			((Button)findViewById(R.id.btn_wgs84_1_lo_ew)).setText(
					this.getResources().getString(R.string.ids_native_mapcoor_coro_w));
			m_bisE = false;
			tmPnt.Pntx = - tmPnt.Pntx;
		}else{
			((Button)findViewById(R.id.btn_wgs84_1_lo_ew)).setText(
					this.getResources().getString(R.string.ids_native_mapcoor_coro_e));
			m_bisE = true;
		}
		if(tmPnt.Pnty < 0){
			((Button)findViewById(R.id.btn_wgs84_1_la_sn)).setText(
					this.getResources().getString(R.string.ids_native_mapcoor_coro_s));
			m_bisN = false;
			tmPnt.Pnty = - tmPnt.Pnty;
		}else{
			((Button)findViewById(R.id.btn_wgs84_1_la_sn)).setText(
					this.getResources().getString(R.string.ids_native_mapcoor_coro_n));
			m_bisN = true;
		}

		javaSCoordinateTran coordinateTran = new javaSCoordinateTran();	
		// initValues is called before any input field is set, both here and in SetEditorToMapView.
		coordinateTran.initValues();	
				
		//接著把經緯度相關的值算進來
		coordinateTran.m_fTm2X = tmPnt.Pntx;
		coordinateTran.m_fTm2Y = tmPnt.Pnty;
		// Results are read back from the converter's degree, minute and second fields. Degrees and
		// minutes are cast to int, so 121.9 shows as 121. Seconds use one decimal with a dot
		// separator whatever the device locale, so 12.34 shows as "12.3".
		coordinateTran.GetLoLa();
				
		//經緯度相關資料設定
		((EditText)findViewById(R.id.edt_wgs84_1_lo_d)).
				setText(String.format("%d", (int)coordinateTran.m_fLoDeg));
		((EditText)findViewById(R.id.edt_wgs84_1_lo_m)).
				setText(String.format("%d", (int)coordinateTran.m_fLoMin));
		((EditText)findViewById(R.id.edt_wgs84_1_lo_s)).
				setText(String.format(Locale.US, "%02.01f", coordinateTran.m_fLoSec));
		((EditText)findViewById(R.id.edt_wgs84_1_la_d)).
				setText(String.format("%d", (int)coordinateTran.m_fLaDeg));
		((EditText)findViewById(R.id.edt_wgs84_1_la_m)).
				setText(String.format("%d", (int)coordinateTran.m_fLaMin));
		((EditText)findViewById(R.id.edt_wgs84_1_la_s)).
				setText(String.format(Locale.US, "%02.01f", coordinateTran.m_fLaSec));				
	}
	
	/**
	 * An empty field counts as 0. Text that is not a number makes parseDouble throw; the OK
	 * button's handler catches it and keeps the dialog open. Only the degrees take the hemisphere sign; minutes and seconds are passed
	 * as entered.
	 */
	private void SetEditorToMapView()
	{
		javaSCoordinateTran coordinateTran = new javaSCoordinateTran();	
		coordinateTran.initValues();
		
		String strTemp = "";
		
		//Get經度資料如下
		strTemp = ((EditText)findViewById(R.id.edt_wgs84_1_lo_d)).getText().toString();
		if(strTemp.length()>0){
			coordinateTran.m_fLoDeg = Double.parseDouble(strTemp);
			// With W chosen, a degree entry of 121 becomes -121 here.
			if(!m_bisE) coordinateTran.m_fLoDeg = -coordinateTran.m_fLoDeg;
		}
		else coordinateTran.m_fLoDeg = 0;

		strTemp = ((EditText)findViewById(R.id.edt_wgs84_1_lo_m)).getText().toString();
		if(strTemp.length()>0)
			coordinateTran.m_fLoMin = Double.parseDouble(strTemp);
		else coordinateTran.m_fLoMin = 0;

		strTemp = ((EditText)findViewById(R.id.edt_wgs84_1_lo_s)).getText().toString();
		if(strTemp.length()>0)
			coordinateTran.m_fLoSec = Double.parseDouble(strTemp);
		else coordinateTran.m_fLoSec = 0;
		
		strTemp = ((EditText)findViewById(R.id.edt_wgs84_1_la_d)).getText().toString();
		if(strTemp.length()>0){
			coordinateTran.m_fLaDeg = Double.parseDouble(strTemp);
			if(!m_bisN) coordinateTran.m_fLaDeg = -coordinateTran.m_fLaDeg;
		}
		else coordinateTran.m_fLaDeg = 0;

		strTemp = ((EditText)findViewById(R.id.edt_wgs84_1_la_m)).getText().toString();
		if(strTemp.length()>0)
			coordinateTran.m_fLaMin = Double.parseDouble(strTemp);
		else coordinateTran.m_fLaMin = 0;

		strTemp = ((EditText)findViewById(R.id.edt_wgs84_1_la_s)).getText().toString();
		if(strTemp.length()>0)
			coordinateTran.m_fLaSec = Double.parseDouble(strTemp);
		else coordinateTran.m_fLaSec = 0;
		
		// Nothing is sent to the map unless GetXY returns true.
		if(coordinateTran.GetXY()){
			
			//輸出到地圖上去
			double mtTM2_X = coordinateTran.m_fTm2X;
			double mtTM2_Y = coordinateTran.m_fTm2Y;
			long x, y;
	        
	        // longValue truncates toward zero, so 123456.9 becomes 123456.
	        x = new Double(mtTM2_X).longValue();
	        y = new Double(mtTM2_Y).longValue();
			
			Intent i = new Intent();
			// The target map class comes from Papago at run time. SINGLE_TOP reuses a map activity
			// that is already on top instead of stacking a new one.
			i.setClass(PPGCoordWGS841.this, Papago.getMapViewClass());

			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			javaSGisObjects gisObj = new javaSGisObjects();
	    	// The Intent extra carries int copies of the coordinates, while the native call below
	    	// receives the long values.
	    	gisObj.pntPnt_X = (int) x;
	    	gisObj.pntPnt_Y = (int) y;
	    	i.putExtra("gisobj", gisObj);
	        
			// The native side is told the position before the map activity starts.
			PapagoJNI.Jni_CoordinateFinishtoBrowserMap(x, y);
			PPGCoordWGS841.this.startActivity(i);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		setContentView(R.layout.dialog_coordinate_wgs84_1);
		LinearLayout  layout  = (LinearLayout) findViewById(R.id.layout_wgs84_1);
    	// The form is sized to four fifths of the screen in each direction; a 1080 by 1920 display
    	// gives 864 by 1536 pixels.
    	int i = dm.widthPixels*4/5;
    	int j = dm.heightPixels*4/5;
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(i, j);
    	layout.setLayoutParams(params);
   
    	// Must follow setContentView, since it looks up the buttons and editors in that layout.
    	LoadGisToEditor();	
		
		((Button)findViewById(R.id.btn_wgs84_1_lo_ew)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Toggling flips only the flag and the label; the typed numbers stay as they are,
				// and the sign is applied on OK.
				m_bisE = !m_bisE;
				if(m_bisE) ((Button)findViewById(R.id.btn_wgs84_1_lo_ew)).setText(
						PPGCoordWGS841.this.getResources().getString(R.string.ids_native_mapcoor_coro_e));
				else ((Button)findViewById(R.id.btn_wgs84_1_lo_ew)).setText(
						PPGCoordWGS841.this.getResources().getString(R.string.ids_native_mapcoor_coro_w));
				
			}
		});
		
		((Button)findViewById(R.id.btn_wgs84_1_la_sn)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				m_bisN = !m_bisN;
				if(m_bisN) ((Button)findViewById(R.id.btn_wgs84_1_la_sn)).setText(
						PPGCoordWGS841.this.getResources().getString(R.string.ids_native_mapcoor_coro_n));
				else ((Button)findViewById(R.id.btn_wgs84_1_la_sn)).setText(
						PPGCoordWGS841.this.getResources().getString(R.string.ids_native_mapcoor_coro_s));
				
			}
		});
		
		((Button)findViewById(R.id.btn_wgs84_1_ok)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
		    	try {
		    		SetEditorToMapView();
		    	} catch (NumberFormatException e) {
		    		return;
		    	}
				
				// The dialog closes after OK whether or not the map was opened, unless a field is not a number.
				finish();
			}
		});
		
		((Button)findViewById(R.id.btn_wgs84_1_cancel)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Cancel closes without touching the map.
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
			// Back behaves like Cancel and consumes the key.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

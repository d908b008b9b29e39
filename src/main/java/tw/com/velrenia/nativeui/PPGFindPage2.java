/*
 * Second step of a quick search. Each edit of a 12-character box clears
 * PapagoJNI.QPinCandidateResult, asks the native layer for candidates that match the text, the
 * type m_nType and the city/town code, and rebuilds the grid from the results. Tapping a candidate
 * appends its key to the text and searches again. The find button runs the full search and opens
 * PPGFindResultList. A city dialog changes the filter, and closing it re-runs the candidate
 * search; the city/town fields are static, and the candidate and city lists live in PapagoJNI.
 */
package tw.com.velrenia.nativeui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.nativeui.PPGFindResultList.EFX5ResultType;
import tw.com.velrenia.nativeui.ppgclass.javaQPinResultData;

public class PPGFindPage2 extends PPGBaseActivity 
{
	DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Static, so the value is held on the class rather than per instance; onCreate overwrites both
	 * fields from the launching intent.
	 */
	public static String m_CityTownStr = new String("");
	public static int m_nCityTownCode =  -1;
	private SimpleAdapter listItemAdapter;
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); 
	int m_nType = 0; // 0 addr 1 poi
	javaQPinResultData objData = null;
	/**
	 * A value of 0 means the intent carries a javaQPinResultData whose text seeds the search; any
	 * other value (the default is 1) starts with an empty box.
	 */
	int InputType = 0;

	public void clearItemList() {
		if (PapagoJNI.QPinCandidateResult != null)
			PapagoJNI.QPinCandidateResult.clear();
	}
	
	/**
	 * Copies QPinCandidateResult into listItem in the same order, under the "ItemText" key the
	 * grid adapter binds, so grid position i is candidate i. The hint image shows only while there
	 * are no candidates, and the cursor is moved to the end of the text.
	 */
	public void updateData() {
		int size = PapagoJNI.QPinCandidateResult.size();
		String strVendor = "";
		if (size > 0) {
			ImageView imgView = (ImageView) findViewById(R.id.notifyqp2);
			imgView.setVisibility(View.INVISIBLE);
		} else {
			ImageView imgView = (ImageView) findViewById(R.id.notifyqp2);
			imgView.setVisibility(View.VISIBLE);
		}
		
		listItem.clear();
		size = PapagoJNI.QPinCandidateResult.size();
		strVendor = ((EditText) findViewById(R.id.qk_result)).getText().toString();
		((EditText) findViewById(R.id.qk_result)).setSelection(strVendor.length());
		
		for(int i=0;i<size;i++){   
			HashMap<String, Object> map = new HashMap<String, Object>();   
			map.put("ItemText", PapagoJNI.QPinCandidateResult.get(i).strKey); 		
			listItem.add(map);   
		}
		// The adapter is created late in onCreate, so calls made before then only fill listItem.
		if(listItemAdapter!=null)
		{
			listItemAdapter.notifyDataSetChanged();
		}
		System.gc();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Papago.activities.add(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		setContentView(R.layout.qplayout_page2);
	    
	    // Portrait (width less than height) and landscape use different background bitmaps, both
	    // decoded as RGB_565.
	    if(dm.widthPixels < dm.heightPixels){
	    	LinearLayout originalView = ((LinearLayout) findViewById(R.id.qp_result_layout2));
		    BitmapDrawable D = new BitmapDrawable(Utility.readBmp(this, R.drawable.searching_bar_mockup_p, Bitmap.Config.RGB_565, 1));
		    originalView.setBackgroundDrawable(D);
	    }else{
	    	LinearLayout originalView = ((LinearLayout) findViewById(R.id.qp_result_layout2));
		    BitmapDrawable D = new BitmapDrawable(Utility.readBmp(this, R.drawable.searching_bar_mockup_l, Bitmap.Config.RGB_565, 1));
		    originalView.setBackgroundDrawable(D);
	    }
	    
	    // Header listener
	    findViewById(R.id.find_backtoqp).setOnClickListener(new OnBackToQPClick());	    					  
		findViewById(R.id.find_result_find).setOnClickListener(new OnFindClick());		
		findViewById(R.id.qk_ct).setOnClickListener(new OnSelectClick());
		findViewById(R.id.qk_ct2).setOnClickListener(new OnSelectClick());
		// Missing extras give -1 for the code and null for the name; the null is replaced just
		// below, and an empty name becomes the "all" range label.
		m_nCityTownCode = getIntent().getIntExtra("nCityTown", -1);	
		m_CityTownStr = getIntent().getStringExtra("CityTownStr");
		
		if(m_CityTownStr == null)
			m_CityTownStr = new String();
	    
		PapagoJNI.CityItems.clear(); 
		for(int i=0;i<PapagoJNI.CityItems.size();i++){   
			HashMap<String, Object> map = new HashMap<String, Object>();   
			map.put("tv1", PapagoJNI.CityItems.get(i).strCityName);   
			listItem.add(map);   
		}
		PapagoJNI.CityItems.clear();
		PapagoJNI.TownItems.clear();
		
		if(m_CityTownStr.length() == 0)	
			m_CityTownStr = getResources().getString(R.string.ids_native_citytown_range_all);		
		
		// If the native layer is not initialised, or the native method is not linked
		// (UnsatisfiedLinkError), the screen closes before any listener is attached.
		try{
			if(PapagoJNI.init)
	    		PapagoJNI.Jni_GetCityList(); 
	    	else{
	    		finish();
	    		return;
	    	}
		}catch(UnsatisfiedLinkError e){
			finish();
			return;
		}
			
		EditText etPOI = (EditText)findViewById(R.id.qk_result);
		// Limits input to 12 characters.
		etPOI.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
		etPOI.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				
			}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			// Every edit runs a fresh candidate query on the trimmed text; clearing first keeps
			// results from the previous text from mixing in.
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				String strVendoeTextNoSpace;
				String strVendoeText = ((EditText) findViewById(R.id.qk_result)).getText().toString();
				strVendoeTextNoSpace = strVendoeText.trim();
				
				clearItemList();
				PapagoJNI.Jni_QPinFindCandidate(m_nType, strVendoeTextNoSpace, m_nCityTownCode);
				PapagoJNI.SetSearchKeyWord(strVendoeTextNoSpace);
				updateData();
			}
		});
		
	    // objData is read only when InputType is 0, and the seeding block below dereferences it
	    // under the same condition.
	    InputType = getIntent().getIntExtra("InputType", 1);
	    if(InputType==0)
		    objData = (javaQPinResultData) getIntent().getSerializableExtra("qpinobj");
	    m_nType = getIntent().getIntExtra("nType", 0);
	    
		if (PapagoJNI.QPinCandidateResult != null) 
		{
			PapagoJNI.QPinCandidateResult.clear();
		}
	    // The watcher is already attached, so the setText below fires onTextChanged. That clears,
	    // queries again with the trimmed text and fills listItem before the adapter exists.
	    if(InputType==0)
	    {
			PapagoJNI.Jni_QPinFindCandidate(m_nType, objData.strResult, m_nCityTownCode);
			((EditText) findViewById(R.id.qk_result)).setText(objData.strResult);
			PapagoJNI.SetSearchKeyWord(objData.strResult);
	    }
		// The adapter is built over listItem after any seeding above, so the first layout already
		// shows those candidates; its "ItemText" key matches what updateData writes.
		listItemAdapter = new SimpleAdapter(this, listItem, R.layout.qp_list,								
				new String[] {"ItemText"},    
				new int[] {R.id.qp_Candidate_words} 
				);
		
		((GridView) findViewById(R.id.qp_list)).setAdapter(listItemAdapter);  
        ((GridView) findViewById(R.id.qp_list)).setScrollbarFadingEnabled(false);
        
        ((GridView) findViewById(R.id.qp_list)).setOnTouchListener(new OnTouchListener() {	       
			// Hides the soft keyboard on any grid touch; returning false lets the grid still
			// scroll and handle clicks.
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(findViewById(R.id.qk_result).getWindowToken(), 0);
				return false;
			}
		});
        
        ((GridView) findViewById(R.id.qp_list)).setOnItemClickListener(new OnItemClickListener(){
        	// arg2 indexes QPinCandidateResult directly, which holds because updateData copies
        	// that list into listItem in order. setText fires the watcher, and then the explicit
        	// query repeats the search on the untrimmed text. If that search yields no candidates,
        	// the find button is clicked in code to run the full search.
        	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        		String strVendoeText = ((EditText) findViewById(R.id.qk_result)).getText().toString();
				strVendoeText += PapagoJNI.QPinCandidateResult.get(arg2).strKey;
				((EditText) findViewById(R.id.qk_result)).setText(strVendoeText);
        		
        		clearItemList();
        		PapagoJNI.Jni_QPinFindCandidate(m_nType, strVendoeText, m_nCityTownCode);        		
        		PapagoJNI.SetSearchKeyWord(strVendoeText);
            	updateData();
            	if (PapagoJNI.QPinCandidateResult.size() == 0)
            		findViewById(R.id.find_result_find).performClick();
			}
        });
        
        ((EditText) findViewById(R.id.qk_result)).clearFocus();
        
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Refreshes the city/town label from the static field on each resume.
		if(m_CityTownStr.length()>0){			
			((TextView) findViewById(R.id.qk_ct)).setText(m_CityTownStr);
		}
			
		// Metrics are read again because the orientation may differ from onCreate. m_nType 0 gets
		// the address hint image and any other value gets the place image, each in a portrait or
		// landscape form.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		if(m_nType == 0){	       
		    if(dm.widthPixels < dm.heightPixels){
		    	((ImageView) findViewById(R.id.notifyqp2)).setImageBitmap(Utility.readBmp(this, R.drawable.qp_address_2_p, Bitmap.Config.ALPHA_8, 1));        	
			}else{
				((ImageView) findViewById(R.id.notifyqp2)).setImageBitmap(Utility.readBmp(this, R.drawable.qp_address_2_l, Bitmap.Config.ALPHA_8, 1));        	
	        }
		}else{
			if(dm.widthPixels < dm.heightPixels){
		    	((ImageView) findViewById(R.id.notifyqp2)).setImageBitmap(Utility.readBmp(this, R.drawable.qp_place_2_p, Bitmap.Config.ALPHA_8, 1));        	
			}else{
				((ImageView) findViewById(R.id.notifyqp2)).setImageBitmap(Utility.readBmp(this, R.drawable.qp_place_2_l, Bitmap.Config.ALPHA_8, 1));        	
	        }
		}
	
	}
	

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
    public void onStop(){
       super.onStop();      
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Papago.activities.remove(this);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	class OnSelectClick implements OnClickListener {
    	
        public void onClick(View v) 
        {
        	// Reloads the city list from native code each time the dialog opens. Row 0 is the
        	// "all" entry, so dialog row n corresponds to CityItems index n - 1.
        	View view = LayoutInflater.from(PPGFindPage2.this).inflate(R.layout.listview, null) ;
    	    ListView ltvGIS;
    	    ltvGIS = (ListView)view.findViewById(R.id.ListView01);	    
    	    
    	    PapagoJNI.CityItems.clear(); 
    	    PapagoJNI.TownItems.clear(); 
    	    PapagoJNI.Jni_GetCityList();
    	    
    	    ArrayList<HashMap<String, Object>> _ll = new ArrayList<HashMap<String, Object>>();
    		
    	    HashMap<String, Object> map = new HashMap<String, Object>();   
    	    map.put("tv1", getResources().getString(R.string.ids_native_citytown_range_all));		
    		_ll.add(map);
    	    
    	    for(int i=0;i<PapagoJNI.CityItems.size();i++){   
    			map = new HashMap<String, Object>();   
    			map.put("tv1", PapagoJNI.CityItems.get(i).strCityName);   
    			_ll.add(map);   
    		}
    		  		
    		final AlertDialog CityDialog = new AlertDialog.Builder(PPGFindPage2.this).create();
    		ltvGIS.setAdapter(new Adapter_CityView(PPGFindPage2.this, _ll, CityDialog));
    		
    		CityDialog.setTitle(R.string.ids_native_city_message);
    		CityDialog.setIcon(R.drawable.icon_logo);
    		CityDialog.setCancelable(true); 			
    		CityDialog.setCanceledOnTouchOutside(true); 
    		CityDialog.setView(ltvGIS);
    		// Cancel, back and an outside touch all end in dismissal, so the listener below runs
    		// in every case.
    		CityDialog.setButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,  int which) {    				
    				CityDialog.dismiss();
    			}
    		});   		
    		
    		CityDialog.setOnDismissListener(new OnDismissListener(){
				// Uses m_nCityTownCode and m_CityTownStr as they stand when the dialog closes. It
				// re-runs the candidate search on the untrimmed text and refreshes the label.
				public void onDismiss(DialogInterface arg0) {
					String strVendoeText = ((EditText) findViewById(R.id.qk_result)).getText().toString();
					clearItemList();
	        		PapagoJNI.Jni_QPinFindCandidate(m_nType, strVendoeText, m_nCityTownCode);
	        		PapagoJNI.SetSearchKeyWord(strVendoeText);
	        		((TextView) findViewById(R.id.qk_ct)).setText(m_CityTownStr);
	            	updateData();
                }
			});   		
    		
    		CityDialog.show();
        }
    }
	
    class OnBackToQPClick implements OnClickListener {
        public void onClick(View v) 
        {
        	// With InputType 0 the screen simply closes back to its caller. Otherwise it opens
        	// PPGQPScene with the same type, reusing an instance already on top (SINGLE_TOP), and
        	// then closes.
        	if(InputType==0)
        		finish();
        	else
            {
        		Intent intent = new Intent();
    			intent.setClass(PPGFindPage2.this, PPGQPScene.class);
    			intent.putExtra("nType", m_nType);
    			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			startActivity(intent);
    			
    			finish();
            }
        }
    }
    
    class OnFindClick implements OnClickListener {
        public void onClick(View v) 
        {	
        	// Earlier results are cleared before the native full search fills FindResultItems for
        	// the result list; this screen stays on the stack underneath.
        	if (PapagoJNI.FindResultItems != null) {
        		PapagoJNI.FindResultItems.clear();
			}
			String strVendoeText = ((EditText) findViewById(R.id.qk_result)).getText().toString();
			strVendoeText = strVendoeText.trim();
			PapagoJNI.Jni_QPinFindtoResult(m_nType, strVendoeText, m_nCityTownCode);
			PapagoJNI.SetSearchKeyWord(strVendoeText);
			
			// m_nType 0 maps to the road result type and 1 to the POI type; any other value keeps
			// the road default.
			EFX5ResultType efx5 = EFX5ResultType.FX5Result_kwroad;
            
            if (m_nType == 0)
            	efx5 = EFX5ResultType.FX5Result_kwroad;
            else if (m_nType == 1)
            	efx5 = EFX5ResultType.FX5Result_kwpoi;	
            
			Intent intent = new Intent();
            intent.setClass(PPGFindPage2.this, PPGFindResultList.class);
            intent.putExtra("nFindType", efx5);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);            
            startActivity(intent);
        }
    }	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}

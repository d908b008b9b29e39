/*
 * Lets the user pick one POI layer class and hands the chosen list position back to the caller as
 * the int extra layer with result code -1 (Activity.RESULT_OK). Row labels come from one
 * string-array resource and icon numbers from a parallel int-array resource, matched by index.
 * Choosing a row and pressing Back both end the screen with a result.
 */
package tw.com.velrenia.nativeui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;

public class PPGFindResultLayerClass extends  PPGBaseActivity{

	/**
	 * Position saved when a row is tapped; Back returns it, and it stays 0 unless a row was
	 * chosen.
	 */
	int m_nSelectIndex;
	ArrayList <HashMap<String,Object>> mylist = new ArrayList <HashMap<String,Object>>();
	/**
	 * Binds each row map's icon and ItemTitle values to the img and title views of the vlist
	 * layout.
	 */
	public SimpleAdapter initAdapter(){
		return new SimpleAdapter(this,
				mylist,//需要綁定的數據
				R.layout.vlist,//每一行的佈局//實例化來源
				//動態數組中的數據源的鍵對應到定義佈局的View中
				new String[] {"icon","ItemTitle" },
				new int[] {R.id.img,R.id.title}
		);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The result is written into this activity's own launching intent, which is then
			// passed back as the result data.
			getIntent().putExtra("layer",m_nSelectIndex);
        	setResult(-1,getIntent());
        	finish();
			return true;
		}
		else
		{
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
		SimpleAdapter simpleAdapter=initAdapter();

		int idarray=R.array.ids_native_strarray_layertype;
		String strarray[]=Papago.getAppContext().getResources().getStringArray(idarray);
		idarray=R.array.ids_native_intarray_icon_layer;
		int intarray[]=Papago.getAppContext().getResources().getIntArray(idarray);
		// The int array is indexed by the string array's positions, so it must have at least as
		// many entries; e.g. a value of 7 selects drawable poi_0007.
		for(int i=0;i<strarray.length;i++){
			HashMap<String,Object> map = new HashMap<String,Object>();
			String strname=String.format("poi_%04d",intarray[i]);
			int iconid=Papago.getAppContext().getResources().getIdentifier(strname,"drawable",Papago.getAppContext().getPackageName());
			map.put("icon", iconid);
			map.put("ItemTitle",strarray[i]);
			mylist.add(map);
		}
		ListView lv=new ListView(this);
		lv.setAdapter(simpleAdapter);
		lv.setFocusable(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent,View view, int position,long id){
				// Position is zero-based; a receiver such as PPGFindResultList adds 1 before
				// passing it to native code.
				getIntent().putExtra("layer",position);
	        	setResult(-1,getIntent());
	        	m_nSelectIndex=position;
	        	finish();
				
			}
		});
       
		setContentView(lv);
	}
	@Override
	public void onResume(){
		super.onResume();
	}

}

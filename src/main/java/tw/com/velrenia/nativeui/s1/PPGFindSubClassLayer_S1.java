/*
 * Lists the sublayers of one POI layer with icon and name. When one is tapped, it runs the native
 * POI layer search and opens the result screen matching the caller's code. The "layer" extra
 * selects the entry in PapagoJNI.NewLayerResult, and the "nfrom" extra picks the result type and
 * target activity. setupLayerList fills the layer field, so it must run before the title is read
 * from it.
 */
package tw.com.velrenia.nativeui.s1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.nativeui.PPGFindResultList;
import tw.com.velrenia.nativeui.PPGFindResultList.EFX5ResultType;
import tw.com.velrenia.nativeui.PPGMapNearByResultList;
import tw.com.velrenia.nativeui.PPGNaviNearByResultList;
import tw.com.velrenia.nativeui.ppgclass.javaNewPOILayer;

public class PPGFindSubClassLayer_S1 extends PPGFindClassLayer_S1 {
	/**
	 * Dispatch code from "nfrom". The literals 0, 1 and 2 are tested first, so a result type whose
	 * ordinal equals one of them takes the literal branch instead.
	 */
	int from = 0;
	private javaNewPOILayer layer = null;
	/**
	 * Set to this activity in onCreate before setupLayerList. The click handler uses it as the
	 * Intent context.
	 */
	private Context context2 = null;
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	/**
	 * Binds each row's "icon" resource id to R.id.image and "ItemTitle" to R.id.Name, reading from
	 * the items field.
	 */
	@Override
	public SimpleAdapter createAdapter() {
		return new SimpleAdapter(this, items, R.layout.s1_layer_list, 
				new String[] { "icon", "ItemTitle" }, 
				new int[] { R.id.image, R.id.Name });
	}

	private void setupLayerList() {
		// i is first the layer index, then reused as the loop counter.
		int i = getIntent().getIntExtra("layer", 0);
		from = getIntent().getIntExtra("nfrom", 0);
		SimpleAdapter adapter = createAdapter();
		layer = PapagoJNI.NewLayerResult.get(i);

		for (i = 0; i < layer.nCnt; ++i) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The icon index is zero-padded to four digits, e.g. 7 gives poilayer_0007.
			// getIdentifier returns 0 when the app package has no such drawable.
			String imagePath = String.format("poilayer_%04d", layer.sublayer[i].nIconIndex);
			map.put("icon", this.getResources().getIdentifier(imagePath, "drawable", Papago.getAppContext().getPackageName()));
			map.put("ItemTitle", layer.sublayer[i].strName);
			items.add(map);
		}
		
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setFocusable(true);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {
				Intent intent = new Intent();
 
				if(from == 0)
				{
					// The literal branches query with a fixed type ordinal and open different
					// nearby lists without setting nFindType. The default after the chain supplies
					// nearby for them.
					PapagoJNI.Jni_GetPath_FindPOILayerResult(EFX5ResultType.FX5Result_nearby.ordinal(),layer.sublayer[which].nPOILayer);
					PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_nearby);
					intent.setClass(context2, PPGFindResultList.class);
				}
				else if(from == 1)
				{
					PapagoJNI.Jni_GetPath_FindPOILayerResult(EFX5ResultType.FX5Result_nypoi.ordinal(),layer.sublayer[which].nPOILayer);
					PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_nypoi);
					intent.setClass(context2, PPGNaviNearByResultList.class);
				}
				else if(from == 2)
				{
					PapagoJNI.Jni_GetPath_FindPOILayerResult(EFX5ResultType.FX5Result_nypoi.ordinal(),layer.sublayer[which].nPOILayer);
					PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_nypoi);
					intent.setClass(context2, PPGMapNearByResultList.class);
				}
				else if(from == EFX5ResultType.FX5Result_kwroad.ordinal())
				{	
					// Branches matching a result type ordinal pass from itself as the query type,
					// load data for that type and tell PPGFindResultList which type to show.
					PapagoJNI.Jni_GetPath_FindPOILayerResult(from,layer.sublayer[which].nPOILayer);
					PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_kwroad);
					intent.setClass(context2, PPGFindResultList.class);
					intent.putExtra("nFindType",  EFX5ResultType.FX5Result_kwroad);
				}
				else if(from == EFX5ResultType.FX5Result_kwpoi.ordinal())
				{
					PapagoJNI.Jni_GetPath_FindPOILayerResult(from,layer.sublayer[which].nPOILayer);
					PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_kwpoi);
					intent.setClass(context2, PPGFindResultList.class);
					intent.putExtra("nFindType",  EFX5ResultType.FX5Result_kwpoi);
				}
				else if(from == EFX5ResultType.FX5Result_kwpoi_phone.ordinal())
				{
					PapagoJNI.Jni_GetPath_FindPOILayerResult(from,layer.sublayer[which].nPOILayer);
					PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_kwpoi_phone);
					intent.putExtra("nFindType",  EFX5ResultType.FX5Result_kwpoi_phone);
					intent.setClass(context2, PPGFindResultList.class);
				}
				else if(from == EFX5ResultType.FX5Travel_book.ordinal())
				{
					PapagoJNI.Jni_GetPath_FindPOILayerResult(from,layer.sublayer[which].nPOILayer);
					PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Travel_book);
					intent.putExtra("nFindType",  EFX5ResultType.FX5Travel_book);
					intent.setClass(context2, PPGFindResultList.class);
				}
				else if(from == EFX5ResultType.FX5Result_nearby.ordinal())
				{
					PapagoJNI.Jni_GetPath_FindPOILayerResult(EFX5ResultType.FX5Result_nearby.ordinal(),layer.sublayer[which].nPOILayer);
					PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_nearby);
					intent.putExtra("nFindType",  EFX5ResultType.FX5Result_nearby);
					intent.setClass(context2, PPGFindResultList.class);
				}
				else
				{	
					// Any other code skips the native layer query and only loads the nearby result
					// data.
					PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_nearby);
					intent.putExtra("nFindType",  EFX5ResultType.FX5Result_nearby);
					intent.setClass(context2, PPGFindResultList.class);
				}
				// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target to the top,
				// dropping activities above it, rather than stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (!intent.hasExtra("nFindType"))
					intent.putExtra("nFindType",  EFX5ResultType.FX5Result_nearby);
				PPGFindSubClassLayer_S1.this.startActivity(intent);
            }
		});

		setContentView(list);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context2 = this;

		this.setupLayerList();

		// layer is assigned inside setupLayerList, so this line must follow that call.
		this.getSupportActionBar().setTitle(layer.strName);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes this screen directly.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			finish();
			return (true);
		}
		}
		return super.onKeyDown(keyCode, event);
	}
}

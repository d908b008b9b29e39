/*
 * Lists the user's POI entries from PapagoJNI.MyPOIDataItems, nearest first, and opens the map at
 * a tapped entry. onCreate stops early unless the native layer is initialised; otherwise it opens
 * the extra POI data, then sorts and copies the entries into the static mylist and shows them
 * through Adapter_ListView. onResume refreshes the adapter, and a tap passes the entry's point and
 * details to the native layer and to the map view.
 */
package tw.com.velrenia.nativeui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;

public class PPGSamsungStoreList extends PPGBaseActivity {
	Adapter_ListView ResultAdapter;
	/**
	 * Because this is static, every instance shares it; getdata clears it before refilling so rows
	 * never pile up across calls.
	 */
	public static ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();

	public SimpleAdapter initAdapter() {
		return new SimpleAdapter(this, mylist, R.layout.native_list_1,
				new String[] { "icon", "Name", "Dist" }, new int[] {
						R.id.image, R.id.Name, R.id.Dist });

	}

	public void getdata() {
		mylist.clear();
		int _max = 0;
		// Sorts ascending by nDist: for distances 300 and 1200 the result is -900, so the 300
		// entry comes first.
		Comparator sortDistance = new Comparator<javaSMyPOIInfo>() {
			public int compare(javaSMyPOIInfo r1, javaSMyPOIInfo r2) {
				return r1.nDist - r2.nDist;
			}
		};
		// The sort reorders the native list itself, so row positions in mylist match indexes into
		// MyPOIDataItems for the click listener.
		Collections.sort(PapagoJNI.MyPOIDataItems, sortDistance);
		_max = PapagoJNI.MyPOIDataItems.size();
		for (int i = 0; i < _max; i++) {
			javaSMyPOIInfo item = PapagoJNI.MyPOIDataItems.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Every row gets the same drawable, looked up by name.
			map.put("icon", Papago.getAppContext().getResources()
					.getIdentifier("mypoiicon_0000", "drawable", Papago.getAppContext().getPackageName()));

			map.put("Name", item.wszName);
			map.put("Dist", item.wszDist);
			mylist.add(map);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent samsungnavigation = new Intent();
			samsungnavigation.setClass(this, MainMenu_S1.class);
			samsungnavigation.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Papago.activities.remove(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// finish() does not return, so return right after it to skip the setup below.
			if (!PapagoJNI.init) {
				finish();
				return;
			}
		} catch (UnsatisfiedLinkError e) {
			finish();
			return;
		}

		// Registration happens only after the native check passes; onDestroy removes the entry
		// again.
		Papago.activities.add(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ResultAdapter = new Adapter_ListView(this, mylist, R.layout.native_list_1);
		ResultAdapter.SetKeyWordDisPlay(false);

		// This runs before getdata, which reads PapagoJNI.MyPOIDataItems.
		PapagoJNI.OpenPPGExtraPoiData();
		getdata();
		ListView myListView = new ListView(this);
		myListView.setAdapter(ResultAdapter);
		registerForContextMenu(myListView);
		myListView.setOnItemClickListener(new SamsungFindStoreOnItemClickListener());

		setContentView(myListView);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows from the shared mylist in case its contents changed while the screen
		// was away.
		ResultAdapter.notifyDataSetChanged();
	}

	class SamsungFindStoreOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			javaSMyPOIInfo item = PapagoJNI.MyPOIDataItems.get(position);
			javaSGisObjects _gisobj = new javaSGisObjects();

			// Name, address and phone are joined with pipes, so A, B and C give A|B|C.
			_gisobj.wcsName = item.wszName + "|" + item.wszAddr + "|" + item.wszTel;
			_gisobj.pntPnt_X = item.pntGIS_X;
			_gisobj.pntPnt_Y = item.pntGIS_Y;

			PapagoJNI.Jni_BrowserFindResult(_gisobj);

			Intent intent = new Intent();
			intent.setClass(PPGSamsungStoreList.this, Papago.getMapViewClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("gisobj", _gisobj);
			startActivity(intent);

		}

	}
}

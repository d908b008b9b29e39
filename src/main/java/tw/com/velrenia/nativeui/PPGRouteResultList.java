/*
 * Shows the route held by the native layer as a list of steps and offers route actions from the
 * action bar. onResume calls getdata, which refreshes PapagoJNI.RouteResultItems, builds one row
 * per entry and replaces the content view, so the list is rebuilt on every resume. A tap sends the
 * chosen step's point to the native layer, records it as a recent route item and opens the map
 * view; the menu starts a simulation, opens route options or ends navigation.
 */
package tw.com.velrenia.nativeui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.nativeui.ppgclass.javaRouteResultData;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;

public class PPGRouteResultList extends PPGBaseActionBarActivity {

	/**
	 * finish() only schedules closing, so getdata returns right after it and builds no list.
	 */
	void getdata() {

		try {
			if (PapagoJNI.init) {
				// Refreshes PapagoJNI.RouteResultItems, which the loop below reads; an
				// UnsatisfiedLinkError is handled the same way as an uninitialised layer.
				PapagoJNI.GetRouteResultdata();
			} else {
				finish();
				return;
			}
		} catch (UnsatisfiedLinkError e) {
			finish();
			return;
		}

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		Adapter_ListView ResultAdapter = new Adapter_ListView(this, list,
				R.layout.native_list_route);

		for (int i = 0, max = PapagoJNI.RouteResultItems.size(); i < max; i++) {

			javaRouteResultData item = PapagoJNI.RouteResultItems.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();

			// The icon index picks a drawable by name with two-digit padding: index 7 gives ntil07
			// and index 12 gives ntil12; getIdentifier returns 0 when no drawable has that name.
			String itemId = String.format("ntil%02d", item.nIconIndex);

			int index = Papago.getAppContext().getResources()
					.getIdentifier(itemId, "drawable",
							Papago.getAppContext().getPackageName());

			map.put("icon", index);
			map.put("Name", item.wszName);
			map.put("CityTown", item.wszCityTown);
			map.put("Dist", item.wszDist);
			list.add(map);
		}

		ListView myListView = new ListView(this);
		myListView.setAdapter(ResultAdapter);
		myListView
				.setOnItemClickListener(new SamsungCatogoryKeyWordResultItemOnClickListener());

		setContentView(myListView);

	}

	class SamsungCatogoryKeyWordResultItemOnClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Positions match indexes into RouteResultItems because the rows were added in that
			// list's order.
			javaRouteResultData item = PapagoJNI.RouteResultItems.get(position);
			javaSGisObjects _gisobj = new javaSGisObjects();

			_gisobj.wcsName = item.wszName;
			_gisobj.pntPnt_X = item.pntPnt_X;
			_gisobj.pntPnt_Y = item.pntPnt_Y;
			_gisobj.wcsCity = item.wszCity;
			_gisobj.wcsTown = item.wszTown;

			PapagoJNI.Jni_BrowserFindResult(_gisobj);

			// Stores the tapped point in the recent history under the route type.
			new javaSRecentInfo()
					.addToRecent(
							javaSRecentInfo.EM_AddRecentType.em_recenttype_route,
							_gisobj);

			PapagoJNI.Jni_BrowserFindResult(_gisobj);

			Intent intent = new Intent();
			intent.setClass(PPGRouteResultList.this, Papago.getMapViewClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("gisobj", _gisobj);
			startActivity(intent);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back calls finish, but the break leads to the super call, so the key still reaches the
		// default handler.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading here rather than in onCreate means returning to this screen rebuilds the list
		// from the current route.
		getdata();
		getSupportActionBar().setTitle(R.string.ids_native_routetitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu submenu;

		menu.clear();

		submenu = menu.addSubMenu("");
		submenu.setIcon(R.drawable.option);

		submenu.add(Menu.NONE, 1, Menu.NONE,
				R.string.ids_native_route_option_simulation)
				.setIcon(R.drawable.icon_option_simulation);

		submenu.add(Menu.NONE, 2, Menu.NONE,
				R.string.ids_native_route_option_routeopt)
				.setIcon(R.drawable.icon_option_selection);

		submenu.add(Menu.NONE, 3, Menu.NONE,
				R.string.ids_native_route_option_endnavigation)
				.setIcon(R.drawable.icon_option_stop);

		submenu.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		KEYSUBMENU = submenu;
		KEYMAINMENU = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// Ids 1 to 3 match the submenu items added in onCreateOptionsMenu; other positive ids
		// return false so the framework keeps handling them, while ids of zero or less return
		// true.
		if (itemId > 0) {
			switch (itemId) {
			case 1:
				// The simulation starts before the navigation scene opens; CLEAR_TOP with
				// SINGLE_TOP brings an existing scene forward and clears the activities above it,
				// and this list then finishes.
				PapagoJNI.Jni_StartSimulation();
				Intent intent = new Intent();
				intent.setClass(PPGRouteResultList.this, Papago.getNaviSceneClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				break;
			case 2:
				Intent routeoptsettings = new Intent();
				routeoptsettings.setClass(this, Papago.getSettingClass());
				routeoptsettings.putExtra("nOpenRouteOpt", 1);
				routeoptsettings.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(routeoptsettings);
				break;
			case 3:
				PapagoJNI.Jni_RoutingNaviEnd();
				finish();
				break;
			default:
				return false;
			}
		}

		return true;
	}

}

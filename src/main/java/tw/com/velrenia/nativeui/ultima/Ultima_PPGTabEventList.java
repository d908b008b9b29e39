package tw.com.velrenia.nativeui.ultima;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.ixretix.M11General.R;
import com.ixretix.Papago;

/**
 * The community's road reports in tabs: those along the route, those nearby and the user's own.
 * The "TabStartPage" extra names the tab to open ("RouteEventList", "EventList" or "MyReports").
 */
public class Ultima_PPGTabEventList extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Papago.activities.add(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getTabHost().addTab(getTabHost().newTabSpec("RouteEventList")
				.setIndicator(getString(R.string.ids_ultima_tab_route_events))
				.setContent(new Intent().setClass(this, Ultima_PPGRouteEventOnRoad.class)));
		getTabHost().addTab(getTabHost().newTabSpec("EventList")
				.setIndicator(getString(R.string.ids_ultima_tab_nearby_events))
				.setContent(new Intent().setClass(this, PPGUltima_EventList.class)));
		getTabHost().addTab(getTabHost().newTabSpec("MyReports")
				.setIndicator(getString(R.string.Ultima_My_Events))
				.setContent(new Intent().setClass(this, MyReports.class)));

		String startPage = getIntent().getStringExtra("TabStartPage");
		if (startPage != null)
			getTabHost().setCurrentTabByTag(startPage);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Papago.activities.remove(this);
	}
}

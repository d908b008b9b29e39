/*
 * Base screen for a route result list. It keeps the screen on, reloads data and sets the title on
 * each resume, and offers an option submenu for simulation, route options and ending navigation;
 * the navigation, settings and data hooks do nothing here.
 */
package tw.com.velrenia.nativeui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

public class BasePPGRouteResultList extends PPGBaseActionBarActivity{
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Papago.activities.add(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void onResume(){
		super.onResume();
    	// Data is reloaded on every resume, before the title is set.
    	getdata();
    	getSupportActionBar().setTitle(R.string.ids_native_routetitle);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();		
		
		SubMenu KEYSUBMENU= menu
					.addSubMenu("");
			KEYSUBMENU.setIcon(R.drawable.option);
			KEYSUBMENU.add(0, 1, 0, R.string.ids_native_route_option_simulation).setIcon(
					R.drawable.icon_option_simulation);
			KEYSUBMENU.add(0, 2, 0, R.string.ids_native_route_option_routeopt).setIcon(
					R.drawable.icon_option_selection);
			KEYSUBMENU.add(0, 3, 0, R.string.ids_native_route_option_endnavigation).setIcon(
					R.drawable.icon_option_stop);		
			KEYSUBMENU.getItem().setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			// The submenu and the menu are kept in inherited fields.
			this.KEYSUBMENU=KEYSUBMENU;
			KEYMAINMENU=menu;
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	   public boolean onOptionsItemSelected(MenuItem item){
	    int itemId = item.getItemId();

		// Ids of 0 or below return true without acting; positive ids other than 1 to 3 return
		// false.
		if (itemId > 0) {
		switch (itemId) {
		case 1:
			// Simulation is started in native code before moving to the navigation screen.
			PapagoJNI.Jni_StartSimulation();
			GoToNaviScene();
			break;
		case 2:
			GoToSetting();
			break;
		case 3:
			PapagoJNI.Jni_RoutingNaviEnd();
			this.finish();
			break;
		default:
	      return false;
		}
		}
	    return true;
	   }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		  // Back finishes the activity and, with no break, still falls through to the superclass
		  // handler like every other key.
		  case KeyEvent.KEYCODE_BACK: 
			  this.finish();
		  default:
		    return super. onKeyDown(keyCode, event);
		}
	}

	public void GoToSetting() {
		
	}

	public void GoToNaviScene() {
		
	}

	public void getdata() {
		
	}
	
}

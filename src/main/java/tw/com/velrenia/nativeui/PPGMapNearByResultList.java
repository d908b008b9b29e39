/*
 * Lists nearby search results that the native layer has placed in PapagoJNI.FindResultItems, one
 * row per item with an icon looked up by name. onResume shows a no-data dialog that finishes the
 * screen, or it builds the rows. Tapping a result with layer type code 0 records it as recent,
 * passes it to the native browse call and opens the map view. The options menu opens a layer class
 * chooser. onActivityResult reruns the native search for the chosen layer and rebuilds the list.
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

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;
import tw.com.velrenia.nativeui.s1.PPGFindClassLayer_S1;

public class PPGMapNearByResultList extends PPGBaseActionBarActivity {
	Adapter_ListView ResultAdapter;
	/**
	 * Row i is built from FindResultItems item i. The click handler relies on that match to look
	 * items up by position.
	 */
	ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();

	ListView lv;
	/**
	 * Read from the "nFindType" intent extra and later passed to the native search as its ordinal.
	 */
	PPGFindResultList.EFX5ResultType m_nFindType;
	private static final int DIALOG_MSG_NODATA = 101;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_MSG_NODATA builds a dialog; any other id returns null.
		switch (id) {
		case DIALOG_MSG_NODATA:
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_logo)
					.setTitle(R.string.ids_native_mypoiedit_alert_title)
					.setMessage(R.string.ids_native_findresult_alert_nodata)
					.setPositiveButton(
							R.string.ids_native_findresult_alert_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();

									// There is nothing to show, so confirming the dialog also
									// finishes this screen.
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							// Cancelling, for example with Back, finishes the screen the same way
							// as the OK button.
							finish();
						}
					}).create();
		}
		return null;
	}

	private void ShowDialog() {
		AlertDialog.Builder doBuilder = new AlertDialog.Builder(this);
		doBuilder.setMessage(R.string.ids_native_findresult_alert_nodata);
		doBuilder.setTitle(R.string.ids_native_mypoiedit_alert_title);
		doBuilder.setPositiveButton(R.string.ids_native_findresult_alert_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PPGMapNearByResultList.this.finish();
					}
				});
		AlertDialog alert = doBuilder.create();
		alert.show();
	}

	void getdata() {
		mylist.clear();
		int size = PapagoJNI.FindResultItems.size();
		for (int i = 0; i < size; i++) {
			javaSGisObjects obj = PapagoJNI.FindResultItems.get(i);
			HashMap<String, Object> item = new HashMap<String, Object>(); // 增加name屬性
			// Example: nLayerIndex 12 gives "poi_0012", or "rdcis_0012" when nFindType is 1.
			// getIdentifier returns 0 if no drawable has that name.
			String resname = String.format("poi_%04d",obj.nLayerIndex);
			if(obj.nFindType==1)
				resname = String.format("rdcis_%04d",obj.nLayerIndex);
			int res_id = Papago.getAppContext().getResources().getIdentifier(
					resname, "drawable", Papago.getAppContext().getPackageName());
			item.put("icon",res_id);
			item.put("Name", obj.wcsDisplayName);
			item.put("CityTown", obj.wcsCity + "  " + obj.wcsTown);
			item.put("Dist", obj.wcsDist);
			mylist.add(item);
		}
		// A new adapter is built over the same mylist on every call.
		ResultAdapter = new Adapter_ListView(PPGMapNearByResultList.this,
				mylist, R.layout.native_list_2);
		ResultAdapter.SetKeyWordDisPlay(false);

		lv.setAdapter(ResultAdapter);
		// 註冊選擇事件
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// The position indexes FindResultItems directly, so it assumes the native list has
				// not changed since the rows were built.
				javaSGisObjects obj = PapagoJNI.FindResultItems.get(position);
				// Only items with layer type code 0 respond to a tap; others are ignored.
				if (obj.nLayerTypeCode == 0) {
					javaSRecentInfo rec=new javaSRecentInfo();
					rec.addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_mapview, obj);
					
					PapagoJNI.Jni_BrowserFindResult(obj);
					Intent intent = new Intent();
					intent.setClass(PPGMapNearByResultList.this,Papago.getMapViewClass());
					intent.putExtra("gisobj", obj);
					// If the map view is already in the task, CLEAR_TOP finishes the activities
					// above it instead of stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PPGMapNearByResultList.this.startActivity(intent);
				}

			}

		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.just_list);
		this.getSupportActionBar().setTitle(R.string.ids_native_nearbytitle);

		Papago.activities.add(this);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持螢幕開啟

		m_nFindType = (PPGFindResultList.EFX5ResultType) this.getIntent().getSerializableExtra("nFindType");
		lv = (ListView) findViewById(R.id.just_list);

	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs on every return to this screen, so the rows are rebuilt each time from the
		// current native results.
		if (PapagoJNI.FindResultItems.size() == 0) {
			showDialog(DIALOG_MSG_NODATA);

		} else if (PapagoJNI.FindResultItems.size() > 0) {
			getdata();
		}

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Papago.activities.remove(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the screen but still passes the key to super, unlike the other screens
			// that return true here.
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared first so that repeated calls do not stack duplicate submenus.
		menu.clear();
		
		///////////////////////////////////////////////////////////////
		// option
		SubMenu mOptionMenu = menu.addSubMenu("").setIcon(
				R.drawable.option);
		// option->layer class item
		mOptionMenu.add(0, 1, 0,
				R.string.ids_native_layerclass).setIcon(
				R.drawable.icon_option_pois_classify);
		mOptionMenu.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		///////////////////////////////////////////////////////////////
		// set global menu
		KEYSUBMENU = mOptionMenu;
		KEYMAINMENU = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Ids of 0 or below return true without doing anything. Id 1 opens the layer chooser, and
		// any other positive id returns false.
		if (itemId > 0) {
			switch (itemId) {
			case 1: // Layer
				Intent intent = new Intent();
				intent.setClass(this, PPGFindClassLayer_S1.class);
				// "nfrom" always carries the ordinal of FX5Result_nypoi, whatever m_nFindType
				// holds.
				intent.putExtra("nfrom", PPGFindResultList.EFX5ResultType.FX5Result_nypoi.ordinal());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);   	
				startActivity(intent);
				break;
			default:
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle b = data.getExtras();
		int nIndex = b.getInt("layer");
		// The chosen index is passed plus one, so layer 0 from the chooser becomes 1 in the native
		// call.
		PapagoJNI.Jni_GetPath_FindPOILayerResult(m_nFindType.ordinal(), nIndex + 1);
		// The native results are refreshed before getdata rebuilds the rows from them.
		PapagoJNI.GetFindResultdata(m_nFindType);
		getdata();
		ResultAdapter.notifyDataSetChanged();
	}
}

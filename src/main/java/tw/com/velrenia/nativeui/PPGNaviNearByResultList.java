package tw.com.velrenia.nativeui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.pelnevan.PapagoJNI;
import com.ixretix.Papago;

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;
import tw.com.velrenia.nativeui.s1.PPGFindClassLayer_S1;

/**
 * Lists the places near the car during navigation, taken from PapagoJNI.FindResultItems. Tapping
 * a result makes it the new destination and returns to the navigation screen.
 */
public class PPGNaviNearByResultList extends PPGMapNearByResultList {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("strTitle");
		if (title != null)
			getSupportActionBar().setTitle(title);
	}

	@Override
	void getdata() {
		super.getdata();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				javaSGisObjects obj = PapagoJNI.FindResultItems.get(position);
				PapagoJNI.Jni_NaviMapToNavi(obj);
				new javaSRecentInfo().addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_mapview, obj);

				Intent intent = new Intent();
				intent.setClass(PPGNaviNearByResultList.this, Papago.getNaviSceneClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != 1)
			return super.onOptionsItemSelected(item);
		// The layer picker opened from navigation (nfrom 1) comes back to this list.
		Intent intent = new Intent();
		intent.setClass(this, PPGFindClassLayer_S1.class);
		intent.putExtra("nfrom", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		return true;
	}
}

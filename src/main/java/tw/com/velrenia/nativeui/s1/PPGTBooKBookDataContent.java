/*
 * Shows one entry's name, address, phone, memo and up to three photos, taken from the
 * javaTBookContenData passed as "contentObj". populateContent binds the views first and then fills
 * them; photos with a nonzero size are decoded into ImageViews inside a ViewFlipper, which
 * ShowNextPhoto and ShowPreviousPhoto step through with slide animations. The two options menu
 * items either start navigation to the entry or show it on the map. Both items first add the entry
 * to the recent list and pass it to the native layer.
 */
package tw.com.velrenia.nativeui.s1;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;

import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;
import tw.com.velrenia.nativeui.ppgclass.javaTBookContenData;

public class PPGTBooKBookDataContent extends PPGBaseActionBarActivity {
	private javaTBookContenData contentData=null;
	private ContentViews views=null;
	private ArrayList<String> photoNames=new ArrayList<String>();
	private boolean isBusy=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		populateContent();
	}

	@Override
	public void onResume() {
		super.onResume();
		isBusy=false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * The items have no ids, so onOptionsItemSelected tells them apart by comparing titles.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem itemNear=menu.add(getResources().getString(R.string.ids_native_string_tbook_navito));
    	itemNear.setIcon(R.drawable.icon_option_simulation);
    	itemNear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	MenuItem itemProperties=menu.add(getResources().getString(R.string.ids_native_string_tbook_mapview));
    	itemProperties.setIcon(R.drawable.icon_position);
    	itemProperties.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String title=item.getTitle().toString();
		// Navigation path: the entry's name and coordinates go into a POI object, which is
		// recorded as recent, set as the native navigation target and then used to start
		// navigation.
		if (title.equalsIgnoreCase(getResources().getString(R.string.ids_native_string_tbook_navito))) {
			javaSMyPOIInfo tmpObj=new javaSMyPOIInfo();
			tmpObj.wszName=contentData.strName;
			tmpObj.pntGIS_X=contentData.nPntX;
			tmpObj.pntGIS_Y=contentData.nPntY;
			javaSRecentInfo objRecentRoad=new javaSRecentInfo();
			objRecentRoad.addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_find, tmpObj);
			PapagoJNI.Jni_MyPOINavigation(tmpObj);
			PapagoJNI.Jni_StartNavigation();
    		Intent intent = new Intent();
        	intent.setClass(this, Papago.getNaviSceneClass());
        	// CLEAR_TOP removes the activities above the navigation scene if it is already in the
        	// stack, and finish closes this screen as well.
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	startActivity(intent);
        	finish();
		} else if (title.equalsIgnoreCase(getResources().getString(R.string.ids_native_string_tbook_mapview))) {
			// Map path: this also copies phone and address, which the navigation path does not,
			// and sends the object both to native and as the "gisobj" extra.
			javaSGisObjects objMyPOIFind=new javaSGisObjects();
			objMyPOIFind.wcsName=contentData.strName;
			objMyPOIFind.pntPnt_X=contentData.nPntX;
			objMyPOIFind.pntPnt_Y=contentData.nPntY;
			objMyPOIFind.wszTel=contentData.strTel;
			objMyPOIFind.wszAddr=contentData.strAddr;
			javaSRecentInfo objRecentRoad=new javaSRecentInfo();
			objRecentRoad.addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_find, objMyPOIFind);
			PapagoJNI.Jni_BrowserFindResult(objMyPOIFind);
			Intent intent = new Intent();
			intent.setClass(this, Papago.getMapViewClass());
			intent.putExtra("gisobj",objMyPOIFind);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		// Returns false for every item, including the two handled ones.
		return false;
	}
	private void populateContent() {
		setContentView(R.layout.s1_tbookcontent);
		// This must run before the content is applied, because every views field is null until
		// then.
		bindViews();
		contentData=(javaTBookContenData)getIntent().getSerializableExtra("contentObj");
		if (contentData!=null) {
			getSupportActionBar().setTitle(contentData.strName);
		}
		if (contentData!=null) {
			views.nameView.setText(contentData.strName);
			views.addrView.setText(contentData.strAddr);
			views.telView.setText(contentData.strTel);
			views.memView.setText(contentData.strMem);
			// Clears any photos before adding the ones for this entry.
			views.photoFlipper.removeAllViews();
			// The photo area is hidden only when all three sizes are zero; a single photo makes it
			// visible.
			if (contentData.pic1Size==0 && contentData.pic2Size==0 && contentData.pic3Size==0) {
				findViewById(R.id.ll_content_photo_info).setVisibility(View.GONE);
			} else {
				findViewById(R.id.ll_content_photo_info).setVisibility(View.VISIBLE);
			}
			if (contentData.pic1Size>0) {
				// The size field only decides whether the photo is decoded; the whole byte array
				// is decoded. BitmapFactory returns null for bytes it cannot decode, which leaves
				// the ImageView blank.
				Bitmap	tmpBmp=BitmapFactory.decodeByteArray(contentData.pic1, 0, contentData.pic1.length);
				ImageView imgFromBitmap = new ImageView(this);
				imgFromBitmap.setImageBitmap(tmpBmp);
			    imgFromBitmap.setScaleType(ScaleType.FIT_XY);
			    views.photoFlipper.addView(imgFromBitmap, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			if (contentData.pic2Size>0) {
				Bitmap tmpBmp=BitmapFactory.decodeByteArray(contentData.pic2, 0, contentData.pic2.length);
				ImageView imgFromBitmap = new ImageView(this);
				imgFromBitmap.setImageBitmap(tmpBmp);
			    imgFromBitmap.setScaleType(ScaleType.FIT_XY);
			    views.photoFlipper.addView(imgFromBitmap, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			if (contentData.pic3Size>0) {
				Bitmap tmpBmp=BitmapFactory.decodeByteArray(contentData.pic3, 0, contentData.pic3.length);
				ImageView imgFromBitmap = new ImageView(this);
				imgFromBitmap.setImageBitmap(tmpBmp);
				imgFromBitmap.setScaleType(ScaleType.FIT_XY);
				views.photoFlipper.addView(imgFromBitmap, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			}
			getSupportActionBar().setTitle(contentData.strName);
		}
	}
	/**
	 * Takes a View so it can serve as a click handler; ViewFlipper wraps from the last photo to
	 * the first.
	 */
	public void ShowNextPhoto(View view) {
        Animation in=AnimationUtils.loadAnimation(this,R.anim.push_left_in);
        Animation out=AnimationUtils.loadAnimation(this,R.anim.push_left_out);
        views.photoFlipper.setInAnimation(in);
        views.photoFlipper.setOutAnimation(out);
        views.photoFlipper.showNext();
    }
	/**
	 * Mirror of ShowNextPhoto, using right-side animations and wrapping from the first photo to
	 * the last.
	 */
	public void ShowPreviousPhoto(View view) {
        Animation in=AnimationUtils.loadAnimation(this,R.anim.push_right_in);
        Animation out=AnimationUtils.loadAnimation(this,R.anim.push_right_out);
        views.photoFlipper.setInAnimation(in);
        views.photoFlipper.setOutAnimation(out);
        views.photoFlipper.showPrevious();
    }
	private void bindViews() {
		views=new ContentViews();
		views.nameView=(TextView)findViewById(R.id.tv_tbook_name);
		views.addrView=(TextView)findViewById(R.id.tv_tbook_addr);
		views.telView=(TextView)findViewById(R.id.tv_tbook_tel);
		views.memView=(TextView)findViewById(R.id.tv_tbook_com);
		views.photoFlipper=(ViewFlipper)findViewById(R.id.VF_Photo);
	}
	/**
	 * Holds the views looked up once in bindViews so populateContent and the photo methods need no
	 * repeated lookups.
	 */
	class ContentViews {
		TextView nameView=null;
		TextView addrView=null;
		TextView telView=null;
		TextView memView=null;
		ViewFlipper photoFlipper=null;
	}
}

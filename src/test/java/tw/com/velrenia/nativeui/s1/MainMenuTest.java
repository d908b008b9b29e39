/*
 * Opens the main menu on a started engine and checks its paged button layout, the activity each
 * button starts, and the offline warning from the automatic map check. Each click is checked
 * through the shadow activity's queue of started intents, read right after that click. The page
 * indicator is checked through the drawable resource it was created from.
 */
package tw.com.velrenia.nativeui.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixretix.IMapPreferenceActivity;
import com.ixretix.M11General.R;
import com.ixretix.TestDevice;

import tw.com.velrenia.nativeui.HorizontalPager;
import tw.com.velrenia.nativeui.PPGCoordidateTab;
import tw.com.velrenia.nativeui.PPGMyPOIList;
import tw.com.velrenia.nativeui.PPGQPScene;

/** The main menu's pages of buttons and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The engine is started before the activity is built and set up, so the menu is created
	 * against a running engine.
	 */
	private MainMenu_S1 open() throws Exception {
		TestDevice.startEngine(app);
		return Robolectric.buildActivity(MainMenu_S1.class).setup().get();
	}

	@Test
	public void portraitShowsTwoPagesAndSwipingTurnsThePage() throws Exception {
		MainMenu_S1 menu = open();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.s1_mainmenu_page2).getVisibility());
		assertNull(menu.findViewById(R.id.s1_mainmenu_page3));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.bt_mainmenu_13).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.bt_mainmenu_14).getVisibility());
		// The indicator's drawable names the current page: mm_slide_p2_01 for the first of two
		// pages, mm_slide_p2_02 for the second.
		ImageView indicator = menu.findViewById(R.id.iv_pageno);
		int firstPage = shadowOf(indicator.getDrawable()).getCreatedFromResId();
		assertEquals(app.getResources().getIdentifier("mm_slide_p2_01", "drawable", app.getPackageName()), firstPage);

		HorizontalPager pager = menu.findViewById(R.id.pager);
		long down = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		// A leftward swipe at mid-height that starts 10 px from the right edge. Ten moves of 25 px
		// at 10 ms steps follow, then the release 250 px left of the start at 110 ms.
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, pager.getWidth() - 10 - i * 25, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, pager.getWidth() - 260, y, 0));
		// computeScroll is called by hand after each 50 ms looper pass, twenty times or about 1 s,
		// to step the pager's scroll to the next page before the indicator is read.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			pager.computeScroll();
		}
		assertEquals(app.getResources().getIdentifier("mm_slide_p2_02", "drawable", app.getPackageName()),
				shadowOf(indicator.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void eachButtonOpensItsScreen() throws Exception {
		MainMenu_S1 menu = open();
		// LinkedHashMap keeps insertion order, so the buttons are clicked in the listed order; two
		// buttons may map to the same screen.
		Map<Integer, Class<?>> opens = new LinkedHashMap<Integer, Class<?>>();
		opens.put(R.id.bt_mainmenu_1, PPGQPScene.class);
		opens.put(R.id.bt_mainmenu_2, PPGQPScene.class);
		opens.put(R.id.bt_mainmenu_3, PPGMyPOIList.class);
		opens.put(R.id.bt_mainmenu_4, PPGMyPOIList.class);
		opens.put(R.id.bt_mainmenu_5, PPGRecentList_S1.class);
		opens.put(R.id.bt_mainmenu_6, PPGFindClassLayer_S1.class);
		opens.put(R.id.bt_mainmenu_9, PPGCoordidateTab.class);
		opens.put(R.id.bt_mainmenu_11, IMapPreferenceActivity.class);
		opens.put(R.id.bt_mainmenu_12, PPGTBookBookList.class);
		for (Map.Entry<Integer, Class<?>> button : opens.entrySet()) {
			menu.findViewById(button.getKey()).performClick();
			// Taking the next started intent also removes it from the queue, so each check sees
			// only the intent from the click just made.
			Intent started = shadowOf(menu).getNextStartedActivity();
			// If no intent was started, the failure message is the button's resource entry name.
			assertNotNull(app.getResources().getResourceEntryName(button.getKey()), started);
			assertEquals(button.getValue().getName(), started.getComponent().getClassName());
		}
		// Button 10 is expected to show a dialog rather than start an activity.
		menu.findViewById(R.id.bt_mainmenu_10).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The navigation and setting handlers are called directly with a null view.
		menu.onMainMenuNaviClick(null);
		assertEquals(NaviScene_S1.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.onMainMenuSettingClick(null);
		assertEquals(PPGSetting_S1.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theAutomaticMapCheckOfflineSaysThatItNeedsTheInternet() throws Exception {
		TestDevice.startEngine(app);
		// The check preference is set before the activity is built, because the dialog is looked
		// up right after setup.
		app.getSharedPreferences("version", 0).edit().putBoolean("isCheckBoxChecked", true).commit();
		// A null active network makes the device read as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainMenu_S1.class).setup();
		AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.iMapDownloadErrorInternetNeeded), shadowOf(offline).getMessage().toString());
		assertTrue(offline.isShowing());
	}
}

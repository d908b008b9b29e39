/*
 * Page flipper over the drawables in pages, built on BaseFlipActivity. Flings of more than 80
 * pixels, or taps on either half of the screen, call FlipAnim. Leaving by Back or at FlipEnd first
 * stores bIntroduction_s1dot001dot009 as true and then finishes.
 */
package com.pelnevan;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixretix.M11General.R;

import tw.com.velrenia.nativeui.BaseFlipActivity;

public class FlipActivity extends BaseFlipActivity {

	private int[] pages = new int[] {
			R.drawable.p01,
			R.drawable.p01
	};
	private static int screenWidth;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes right after the base setup, so the activity closes as soon as it is created.
        finish();
    }
	
	@Override
	public void initUI(int[] pages) {
		super.initUI(pages);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE).edit().putBoolean("bIntroduction_s1dot001dot009", true).commit();
    			finish();
    			// Returns false after finishing instead of passing Back on to the base class.
    			return false;
         	}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal distance counts: more than 80 pixels rightward passes false, more than
		// 80 leftward passes true, and shorter flings are consumed without flipping.
		if (e2.getX() - e1.getX() > 80) {
			super.FlipAnim(false, pages.length - 1);
		} else if (e2.getX() - e1.getX() < -80) {
			super.FlipAnim(true, pages.length - 1);
		}
		return true;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent tapEvent) {
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// On a 1080-pixel-wide screen, x 539 passes false and x 540 passes true.
		if (tapEvent.getX() < screenWidth/2){
			super.FlipAnim(false, pages.length - 1);
		}
		else {
			super.FlipAnim(true, pages.length - 1);
		}
		return false;
	}
	
	@Override
	public void FlipEnd(){
		getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE).edit().putBoolean("bIntroduction_s1dot001dot009", true).commit();
		finish();			
	}
}

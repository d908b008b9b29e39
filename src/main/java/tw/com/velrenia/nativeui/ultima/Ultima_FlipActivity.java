/*
 * Plays a fixed run of five images through BaseFlipActivity, flipping on horizontal flings or on
 * taps on either screen half, and finishes on Back.
 */
package tw.com.velrenia.nativeui.ultima;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixretix.M11General.R;

import tw.com.velrenia.nativeui.BaseFlipActivity;

public class Ultima_FlipActivity extends BaseFlipActivity{
	/**
	 * Screen width captured in onCreate, used to split taps into left and right halves.
	 */
	private static int vWidth;
	private int[] strImgs = {R.drawable.sg4,R.drawable.sg1,R.drawable.sg2,R.drawable.sg3,R.drawable.sg4};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		vWidth = metrics.widthPixels;
		
		initUI(strImgs);
	}
	
	@Override
	public void initUI(int[] img) {
		super.initUI(img);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			FlipEnd();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Needs more than 80 pixels of horizontal travel; a +120 rightward swipe flips back, -120
		// flips forward, and smaller swipes are still consumed.
		if (e2.getX() - e1.getX() > 80) {
			super.FlipAnim(false, strImgs.length - 1);
		} 
		
		else if (e2.getX() - e1.getX() < -80) {
			super.FlipAnim(true, strImgs.length - 1);
		}

		return true;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap at x 300 on a 720-pixel-wide screen falls in the left half and flips back.
		if (e.getX() < vWidth/2) {
			super.FlipAnim(false, strImgs.length - 1);
		} else {
			super.FlipAnim(true, strImgs.length - 1);
		}
		return false;
	}
	
	@Override
	public void FlipEnd() {
		finish();		
	}

}

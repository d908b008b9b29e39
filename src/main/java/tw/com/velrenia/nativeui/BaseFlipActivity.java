/*
 * Shows a sequence of full-screen images in a ViewFlipper and steps through them with slide
 * animations. initUI decodes each raw resource into an ImageView and adds it, and FlipAnim then
 * moves forward or back. A static counter tracks the position, and FlipAnim calls FlipEnd when
 * moving forward reaches the limit. Touch events go to a GestureDetector whose listener methods
 * here all report unhandled. onCreate sets the layout and finds the flipper, so it must run before
 * initUI or FlipAnim.
 */
package tw.com.velrenia.nativeui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.InputStream;

import tw.com.velrenia.storage.FileUtil;

public class BaseFlipActivity extends PPGBaseActivity implements OnGestureListener,OnTouchListener{

	private GestureDetector gestureDetector = null;	
	/**
	 * Static, so every instance shares the position; onCreate resets it to 0.
	 */
	private static int iCount; 
	private ViewFlipper viewFlipper = null;
	
	/**
	 * Decodes as ARGB_8888 with purgeable, input-shareable pixels; the stream is closed in finally
	 * even when decoding throws.
	 */
	public static Bitmap readBitMap(Context context,int resId){  
	       BitmapFactory.Options opt=new BitmapFactory.Options();  
	       opt.inPreferredConfig=Bitmap.Config.ARGB_8888;  
	       opt.inPurgeable=true;  
	       opt.inInputShareable=true;  
	       InputStream is=context.getResources().openRawResource(resId);  
	       try {
	           return BitmapFactory.decodeStream(is, null, opt);  
	       } finally {
	           FileUtil.closeQuietly(is);
	       }
	}  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Papago.activities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_flip);
		iCount = 0;
		viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		gestureDetector = new GestureDetector(this);
	}	
	
	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
		
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	public boolean onTouch(View v, MotionEvent e) {
	
		return false;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// The detector calls this activity's listener methods, which all return false, and its
		// result is what the activity reports.
		return gestureDetector.onTouchEvent(event);
	}	
	
	/**
	 * bleft moves forward. With icount 3 and iCount at 0, the first two calls raise it to 1 and 2
	 * and call showNext. The third call reaches 3, calls FlipEnd and shows nothing new. Moving
	 * back below 0 resets the counter to 0 without animating.
	 */
	public void FlipAnim(Boolean bleft,int icount)
	{
		
		if(bleft)
		{
		iCount ++;
		if (iCount>=icount)
		{
			FlipEnd();
			return;
		}
		
		Animation rInAnim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		Animation rOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		viewFlipper.setInAnimation(rInAnim);
		viewFlipper.setOutAnimation(rOutAnim);
		viewFlipper.showNext();
		}
		else
		{
		iCount --;
		if (iCount<0)
		{
			iCount = 0;
			return;
		}		
		
		Animation lInAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		Animation lOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		viewFlipper.setInAnimation(lInAnim);
		viewFlipper.setOutAnimation(lOutAnim);		
		viewFlipper.showPrevious();
		}
		
	}
		
	/**
	 * Does nothing here; FlipAnim calls it once the forward count reaches its limit.
	 */
	public void FlipEnd()
	{
		
	}
	
	public void initUI(int[] splashImgID)
	{
		 for(int id:splashImgID){  
		      ImageView iv=new ImageView(this);  
		      iv.setImageBitmap(readBitMap(this, id));
		      iv.setScaleType(ImageView.ScaleType.FIT_XY);  
		      ViewGroup.LayoutParams layoutParams;
		      layoutParams = new		      ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		      viewFlipper.addView(iv,layoutParams);    
		    }
		 // After all images are added, one showNext advances the flipper one child from its
		 // starting view.
		 viewFlipper.showNext();
	}
	
}

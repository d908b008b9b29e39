/*
 * Full-screen page for expired multi-buy use, offering buy and register actions through layout
 * click handlers. Volume keys change the music stream volume and the back key is consumed, so the
 * page can only be left through its buttons.
 */
package tw.com.velrenia.nativeui.multibuy;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ixretix.M11General.R;

import tw.com.velrenia.nativeui.PPGBaseActivity;

public class MultiBuyExpirePage extends PPGBaseActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_buy_expirepage);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Raises music volume with the system volume panel and a feedback sound; returning true
		// stops further key handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		// Swallows back without finishing the page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void BTN_Click_MBEP_BUY(View v) {
		Intent it =new Intent();
		// Opens the buy page but keeps this page on the stack, unlike the register handler, which
		// finishes it.
		it.setClass(MultiBuyExpirePage.this, MultiBuyBuyPage.class);
		startActivity(it);
		
	}
	public void BTN_Click_MBEP_REGISTER(View v) {
		Intent it =new Intent();
		it.setClass(MultiBuyExpirePage.this, MultiBuyRegisterPage.class);
		startActivity(it);
		finish();
	}

}

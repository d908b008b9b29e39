/*
 * Shows toll figures derived from the native fee PapagoJNI.Jni_GetETCFee() and from a per-day
 * count stored as JSON under "ETC_FREE_CNT" in shared preferences. onResume reloads that count
 * before initUI fills five text views, so the figures are recomputed each time the screen comes to
 * the front. The volume keys adjust the music stream, and back closes the screen.
 */
package tw.com.velrenia.nativeui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PPGETCFeeActivity extends PPGBaseActionBarActivity{
	
	private int nETCTotal = 0;
	
	final String m_StrETCPreferecesName = "ETC_FREE_CNT";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.etc_fee);
		getSupportActionBar().setTitle("國道計程收費試算");
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		getETCFreeDataInPreferences();		
		initUI();		
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Volume keys are consumed here and drive STREAM_MUSIC, showing the system volume UI and
		// playing a feedback sound.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
		{
			AudioManager am = (AudioManager)this.getSystemService(AUDIO_SERVICE);
			am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
		{
			AudioManager am = (AudioManager)this.getSystemService(AUDIO_SERVICE);
			am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private void initUI()
	{
		TextView tvMoney;
		float fMoney;
		float fFreeMoney;
		
		tvMoney = (TextView)findViewById(R.id.tv_MyETCMoney_1);
		fMoney = PapagoJNI.Jni_GetETCFee();
		tvMoney.setText(String.format("%.1f", fMoney));
		
		tvMoney = (TextView)findViewById(R.id.tv_MyETCMoney_2);
		// Example: a stored count of 1200 shows 1200 / 12 = 100.0.
		fMoney = nETCTotal / 12.0f;
		tvMoney.setText(String.format("%.1f", fMoney));

		tvMoney = (TextView)findViewById(R.id.tv_MyETCMoney_3);
		// Below 240 the remainder is divided by ten, so a count of 100 gives (240 - 100) / 10 =
		// 14.0; at 240 or above the value is 0. The result is kept in fFreeMoney for the last row.
		if(nETCTotal < 240.0)
			fMoney = (240.0f - (float)nETCTotal) / 10.0f;
		else
			fMoney = 0.0f;
		fFreeMoney = fMoney;
		tvMoney.setText(String.format("%.1f", fMoney));
		
		tvMoney = (TextView)findViewById(R.id.tv_MyETCMoney_4);
		// Example: a count of 2000 with a fee of 50 is not above 2400, but 200 + 50 = 250 exceeds
		// 240, giving (250 - 240) * 0.25 = 2.5. Above 2400 the value is a quarter of the whole
		// fee.
		if(nETCTotal > 2400.0)
			fMoney = PapagoJNI.Jni_GetETCFee() * 0.25f;
		else if ((nETCTotal / 10.0) + PapagoJNI.Jni_GetETCFee() > 240.0)
			fMoney = ((float)(nETCTotal / 10.0f + PapagoJNI.Jni_GetETCFee() - 240.0f)) * 0.25f;
		else
			fMoney = 0.0f;
		
		if(fMoney < 0)
			fMoney = 0;
		tvMoney.setText(String.format("%.1f", fMoney));
		
		tvMoney = (TextView)findViewById(R.id.tv_MyETCMoney_5);		
		// This is the fee minus the two previous rows, floored at 0; with a fee of 50 and a count
		// of 2000 that is 50 - 0 - 2.5 = 47.5.
		fMoney = PapagoJNI.Jni_GetETCFee() - fFreeMoney - fMoney;
		if(fMoney < 0 )
			fMoney = 0;
		tvMoney.setText(String.format("%.1f", fMoney));
	}
	
	private void getETCFreeDataInPreferences() {		 
		SharedPreferences prefs =  getSharedPreferences("com.ixretix.M11General_preferences", Context.MODE_PRIVATE);
		// An absent entry yields an empty string, which JSONObject rejects with JSONException; the
		// catch then leaves nETCTotal at its previous value, which is 0 on first load.
		String strETCFree = prefs.getString(m_StrETCPreferecesName, "");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());		 
		
		try 
		{
			JSONObject jObjETCFree =  new JSONObject(strETCFree);
			String strDate = sdf.format(new Date());
			
			// The count applies only to today: a stored date that differs from today's yyyy/MM/dd
			// string resets it to 0.
			if(strDate.compareTo(jObjETCFree.get("date").toString())!=0) { //date changed
				nETCTotal = 0;
			}else{
				nETCTotal = jObjETCFree.getInt("etcfree");						   
			}			

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}

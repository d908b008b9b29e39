/*
 * Logs each MediaRecorder info event. When the maximum duration is reached, it pauses and resets a
 * recorder held in a static field of NaviScene_S1: DVRat9 on platforms newer than Gingerbread,
 * DVRat8 otherwise. A null field means nothing is done.
 */
package com.pelnevan;

import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import tw.com.velrenia.nativeui.s1.NaviScene_S1;

public class RecorderInfoListener implements MediaRecorder.OnInfoListener {

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		Log.i("video test","Video Info: "+ what +", "+extra);
		if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
			Log.d("RecorderListener","----time is up----");
			int version  =Integer.parseInt(Build.VERSION.SDK);
			
			if ( version > Build.VERSION_CODES.GINGERBREAD) {
				if(NaviScene_S1.DVRat9!=null){
					NaviScene_S1.DVRat9.pauseRecord3();
					NaviScene_S1.DVRat9.resetRecord3();
				}
			} else {
				if (NaviScene_S1.DVRat8 != null ) {
					NaviScene_S1.DVRat8.pauseRecord2();
					NaviScene_S1.DVRat8.resetRecord2();
				}
			}
		}
	}
}

/*
 * Handles legacy GPS status events outside recorder playback. Each satellite status event sends
 * satellite updates of 0 and then 2, stamps GPS_TIMER, and reports loc_status 2.
 */
package tw.com.velrenia.gps;

import android.location.GpsStatus;
import android.os.SystemClock;

import com.pelnevan.PapagoJNI;

public class GpsStatusChangeListener implements GpsStatus.Listener {
	@Override
	public void onGpsStatusChanged(int event) {
		
		if(PapagoJNI.gpsRecorder.active){return;}  //If GPSRecorder is in playback mode, we should ignore GPS signal.
		
		switch (event) {
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
        	
			PapagoJNI.updateGpsSatellite(0, 0, 0, 0, 0, 0);
			PapagoJNI.GPS_TIMER = SystemClock.elapsedRealtime();
			PapagoJNI.loc_status = 2;
			PapagoJNI.updateGpsSatellite(2, 0, 0, 0, 0, 0);
			PapagoJNI.UpdateGPSStatus(PapagoJNI.loc_status);
            break;

        default:
        	break;
		}
	}

}

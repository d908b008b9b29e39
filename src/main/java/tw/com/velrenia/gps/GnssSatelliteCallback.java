/*
 * Turns GPS status codes into the bridge's loc_status, switching it to 1 when too few satellites
 * have been used in a fix for too long. handleGpsStatus is the entry point: 99 forces status 1, 4
 * refreshes the satellite list and runs the low-satellite timer, 1 to 3 are ignored, and any other
 * code resets that timer. The timer start lives in the shared al_gps_simulate_Lasttime, where 0
 * means not running. fallbackStatusTask applies status 1 later when no Wi-Fi or mobile data is up.
 */
package tw.com.velrenia.gps;

import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.LocationManager;
import android.os.Handler;

import com.pelnevan.PapagoJNI;

public class GnssSatelliteCallback extends GnssStatus.Callback {

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, so
     * fallbackStatusTask runs on that thread.
     */
    public final Handler handler = new Handler() { };

    public final Runnable fallbackStatusTask = new Runnable() {

        @Override
        public void run() {
            PapagoJNI.loc_status = 1;
            PapagoJNI.UpdateGPSStatus(PapagoJNI.loc_status);
        }

    };

    public void handleGpsStatus(int status){
		if(PapagoJNI.gpsRecorder.active){return;}  //If GPSRecorder is in playback mode, we should ignore GPS signal.
		
        switch (status){
            case 99:
                PapagoJNI.loc_status = 1;
                PapagoJNI.UpdateGPSStatus(PapagoJNI.loc_status);

                break;
            case 1:
            case 2:
            case 3:
                break;
            case 4:
                if(PapagoJNI.isShowsatellitesAtNaviScene) {
                    // Cycles the spinner text through - / | \ and back; any other current value
                    // restarts it at -.
                    if(PapagoJNI.satelliteschangecount.equalsIgnoreCase("-")) {PapagoJNI.satelliteschangecount = "/";}
                    else  {if(PapagoJNI.satelliteschangecount.equalsIgnoreCase("/")) {PapagoJNI.satelliteschangecount = "|";}
                    else { if(PapagoJNI.satelliteschangecount.equalsIgnoreCase("|")) {PapagoJNI.satelliteschangecount = "\\";}
                            else {PapagoJNI.satelliteschangecount = "-";}
				            	
				            	}
				            	
				            	
				            }
                }
                // While a Bluetooth receiver is connected, the satellite list and fix count are
                // left untouched.
                if (PapagoJNI.BluetoothGPS != null && PapagoJNI.BluetoothGPS.connected) return;
                Iterable<GpsSatellite> satellites = PapagoJNI.locationManager.getGpsStatus(null).getSatellites();

                PapagoJNI.satelliteList.clear();

                for (GpsSatellite satellite : satellites) {
                    PapagoJNI.satelliteList.add(satellite);
                }

                // Counts only satellites used in the fix, while the list above keeps every
                // satellite reported.
                int num_SVs_getSatellites = 0;

                for (GpsSatellite satellite : satellites) {
                    if (satellite.usedInFix()) {
                        num_SVs_getSatellites++;
                    }
                }
                PapagoJNI.fix_satellite_number = num_SVs_getSatellites;

                // Example with a maximum of 4 and 3 satellites in fix: the first such event stamps
                // the start time. Once more than al_gps_simulate_Endtime has passed, status 1 is
                // set. The exception is when the network provider is enabled and Wi-Fi or mobile
                // data is up; then the timer restarts instead.
                if (num_SVs_getSatellites < PapagoJNI.al_gps_simulate_max) {
                    if (PapagoJNI.al_gps_simulate_Lasttime == 0) {
                        PapagoJNI.al_gps_simulate_Lasttime = System.nanoTime()/ PapagoJNI.al_nano2milli;
                    }
                    if (System.nanoTime()/ PapagoJNI.al_nano2milli - PapagoJNI.al_gps_simulate_Lasttime > PapagoJNI.al_gps_simulate_Endtime) {
                        if (PapagoJNI.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            if (PapagoJNI.checkWifiStatus() || PapagoJNI.check3GStatus()) {
                                PapagoJNI.al_gps_simulate_Lasttime = 0;
                                break;
                            }
                        }
                        PapagoJNI.loc_status = 1;

                        PapagoJNI.UpdateGPSStatus(PapagoJNI.loc_status);
                        break;
                    } else {
                        // Before the end time, and with no data connection, the task is
                        // rescheduled for the remaining time: with an end time of 10000 and 4000
                        // elapsed, it runs after 6000. Removing it first keeps only one pending.
                        if (!PapagoJNI.checkWifiStatus() && !PapagoJNI.check3GStatus()) {
                            handler.removeCallbacks(fallbackStatusTask);
                            handler.postDelayed(fallbackStatusTask, PapagoJNI.al_gps_simulate_Endtime
                                    - (System.nanoTime()/ PapagoJNI.al_nano2milli - PapagoJNI.al_gps_simulate_Lasttime));
                        }
                    }
                } else {
                    // Enough satellites in fix stops the timer and any pending fallback.
                    PapagoJNI.al_gps_simulate_Lasttime = 0;
                    handler.removeCallbacks(fallbackStatusTask);
                }
                break;
            default:
                // Any other code, such as 0, also stops the timer and cancels the pending
                // fallback.
                PapagoJNI.al_gps_simulate_Lasttime = 0;
                handler.removeCallbacks(fallbackStatusTask);
                break;
        }
    }

}

/*
 * Receives GNSS status updates and publishes, to static fields on the native bridge class, a
 * per-satellite snapshot and the count of satellites used in the fix. Updates are ignored while
 * the GPS recorder is active. Satellite data is left untouched while a Bluetooth GPS is connected.
 * A timer window also runs: if no network location is available when the window ends, a status of
 * 1 is pushed to the native layer, either directly or through a delayed task.
 */
package com.ixretix;

import android.annotation.SuppressLint;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.LocationManager;
import android.os.Handler;

import com.pelnevan.PapagoJNI;

import java.util.ArrayList;
import java.util.List;

import tw.com.velrenia.gps.SatelliteInfo;

/**
 * GnssStatus.Callback exists only from API 24; the annotation silences lint's version check for
 * it.
 */
@SuppressLint("NewApi")
public class SatelliteStatusCallback extends GnssStatus.Callback {
    /**
     * Created with the looper of the constructing thread, which must have one; gpsUpdateTask runs
     * on that thread.
     */
    public final Handler handler = new Handler();

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        if(PapagoJNI.gpsRecorder.active)
        {
            return;
        }
        if (PapagoJNI.isShowsatellitesAtNaviScene) {
            // Cycles through "-", "/", "|", "\" and back to "-" on each update to form a rotating
            // indicator; any other value restarts the cycle at "-".
            if (PapagoJNI.satelliteschangecount.equalsIgnoreCase("-"))
                PapagoJNI.satelliteschangecount = "/";
            else if (PapagoJNI.satelliteschangecount.equalsIgnoreCase("/"))
                PapagoJNI.satelliteschangecount = "|";
            else if (PapagoJNI.satelliteschangecount.equalsIgnoreCase("|"))
                PapagoJNI.satelliteschangecount = "\\";
            else
                PapagoJNI.satelliteschangecount = "-";
        }

        // While an external Bluetooth receiver is connected, the built-in satellite lists and the
        // timer state stay as they were.
        if (PapagoJNI.BluetoothGPS != null && PapagoJNI.BluetoothGPS.connected) {
            return;
        } else {

            ArrayList<GpsSatellite> mySatelliteList = new ArrayList<GpsSatellite>();

            List<SatelliteInfo> satelliteInfoList = new ArrayList<SatelliteInfo>();

            int fixCount = 0;

            for (int i = 0; i < status.getSatelliteCount(); i++) {
                int svid = status.getSvid(i);
                float cn0DbHz = status.getCn0DbHz(i);
                float elevationDegrees = status.getElevationDegrees(i);
                float azimuthDegrees = status.getAzimuthDegrees(i);
                boolean hasAlmanacData = status.hasAlmanacData(i);
                boolean hasEphemerisData = status.hasEphemerisData(i);
                boolean usedInFix = status.usedInFix(i);
                if (usedInFix)
                    fixCount++;

                satelliteInfoList.add(new SatelliteInfo(svid, cn0DbHz, elevationDegrees, azimuthDegrees, hasAlmanacData, hasEphemerisData, usedInFix));
            }


            // Fresh lists are assigned on every update, and the fix count is set to the satellites used in fix.
            PapagoJNI.satelliteList = mySatelliteList;
            PapagoJNI.satelliteInfoList = satelliteInfoList;
            PapagoJNI.fix_satellite_number = fixCount;


            if (PapagoJNI.al_gps_simulate_max > 0) {
                // A value of 0 means the window has not started, so the first update starts it.
                // All times here are nanoTime divided by al_nano2milli.
                if (PapagoJNI.al_gps_simulate_Lasttime == 0)
                    PapagoJNI.al_gps_simulate_Lasttime = System.nanoTime() / PapagoJNI.al_nano2milli;

                if (System.nanoTime() / PapagoJNI.al_nano2milli - PapagoJNI.al_gps_simulate_Lasttime > PapagoJNI.al_gps_simulate_Endtime) {
                    // If the window has passed and network location is available, the timer is
                    // reset so the next update starts a new window, and no status is published.
                    if (PapagoJNI.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && (PapagoJNI.checkWifiStatus() || PapagoJNI.check3GStatus())) {
                        PapagoJNI.al_gps_simulate_Lasttime = 0;
                        return;
                    } else {
                        PapagoJNI.loc_status = 1;
                        PapagoJNI.UpdateGPSStatus(PapagoJNI.loc_status);
                    }
                } else {
                    if (!PapagoJNI.checkWifiStatus() && !PapagoJNI.check3GStatus()) {
                        // Schedule the status update for when the simulate window ends
                        handler.removeCallbacks(gpsUpdateTask);
                        // The delay is the time left in the window. For example, with
                        // al_gps_simulate_Endtime at 5000 and 1200 elapsed, the task runs after
                        // 3800. Removing it first keeps only one task queued.
                        handler.postDelayed(gpsUpdateTask, PapagoJNI.al_gps_simulate_Endtime - (System.nanoTime() / PapagoJNI.al_nano2milli - PapagoJNI.al_gps_simulate_Lasttime));
                    }
                }
            } else {
                // With the feature off, the window is reset and any queued task is cancelled.
                PapagoJNI.al_gps_simulate_Lasttime = 0;
                handler.removeCallbacks(gpsUpdateTask);
            }
        }
    }

    @Override
    public void onFirstFix(int ttffMillis) {
        super.onFirstFix(ttffMillis);
    }

    @Override
    public void onStarted() {
        super.onStarted();
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    public final Runnable gpsUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Does the same as the expired-window branch, so the status still reaches the native
            // layer even if no further update arrives.
            PapagoJNI.loc_status = 1;
            PapagoJNI.UpdateGPSStatus(PapagoJNI.loc_status);
        }
    };

}

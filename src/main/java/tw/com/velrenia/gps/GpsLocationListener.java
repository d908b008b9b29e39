/*
 * Filters location fixes and copies accepted ones into the bridge's static fields as scaled
 * integers. All updates are dropped during recorder playback, and plain GPS fixes are ignored
 * while a Bluetooth receiver is connected. Once network location is initialised, network fixes are
 * discarded if no data connection is up or a GPS or Bluetooth fix was stamped within the last 6000
 * units. An accepted fix sets loc_status to 2, feeds the tracking view, and is recorded when
 * recording is on. Provider callbacks re-register this listener or force status 99 when no source
 * is left.
 */
package tw.com.velrenia.gps;

import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.pelnevan.PapagoJNI;
import com.ixretix.Papago;

import tw.com.velrenia.nativeui.ppgclass.javaSNaviStickyResult;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;

public class GpsLocationListener implements LocationListener {
	@Override
	public void onLocationChanged(Location location) {
		
		if(PapagoJNI.gpsRecorder.active){return;}  //If GPSRecorder is in playback mode, we should ignore GPS signal.
		
		if (null == location) {
			return;
		}
		boolean valid_location = true;
		if (location.getProvider().toString().equalsIgnoreCase("network")) { // location
																				// check
																				// for
																				// network

			if (!PapagoJNI.locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				return;
			}
			// Example: a network fix arriving 4000 after the last GPS stamp is discarded even with
			// Wi-Fi up, while one arriving at 7000 is accepted.
			if (PapagoJNI.isNetworkLocationInitialed && 
					((!PapagoJNI.checkWifiStatus() && !PapagoJNI.check3GStatus())
					|| !((System.nanoTime() / PapagoJNI.al_nano2milli)
						- PapagoJNI.location_using_GPS_TimeStamp > 6000))) {
				valid_location = false;
			}
			// With no data connection and GPS off, status 99 is forced, yet the fix is still
			// applied below unless it was marked invalid above.
			if (!PapagoJNI.checkWifiStatus() && !PapagoJNI.check3GStatus()
					&& !PapagoJNI.locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				PapagoJNI.gpsStatusListener
						.handleGpsStatus(99);
			}

		} else {
			// Bluetooth fixes are always accepted, and they stamp the time that makes later
			// network fixes wait.
			if (location.getProvider().toString().equalsIgnoreCase("BT_GPS")) {
				PapagoJNI.location_using_GPS_TimeStamp = System.nanoTime()
						/ PapagoJNI.al_nano2milli;
			} else {
				if ((PapagoJNI.BluetoothGPS != null && PapagoJNI.BluetoothGPS.connected)
						|| !PapagoJNI.locationManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					return;
				}
				PapagoJNI.location_using_GPS_TimeStamp = System.nanoTime()
						/ PapagoJNI.al_nano2milli;
			}

		}

		if (valid_location) {
			// Degrees are scaled by one million and truncated, so 121.5 becomes 121500000.
			PapagoJNI.latitude = (int) (location.getLatitude() * 1E6);
			PapagoJNI.longitude = (int) (location.getLongitude() * 1E6);
			PapagoJNI.utctime = location.getTime();
			PapagoJNI.angle = (int) (location.hasBearing() ? location
					.getBearing() : 0);
			PapagoJNI.altitude = (int) (location.hasAltitude() ? location
					.getAltitude() : 0);
			// Speed arrives in metres per second and is converted to km/h, so 10 m/s becomes 36; a
			// missing value becomes 0.
			PapagoJNI.speedkm = (int) (location.hasSpeed() ? (location
					.getSpeed() * 3.6) : 0);
			PapagoJNI.accuracy = (int) (location.hasAccuracy() ? location
					.getAccuracy() : 0);

			PapagoJNI.loc_status = 2;
			PapagoJNI.UpdateGPSStatus(PapagoJNI.loc_status);
			PapagoJNI.location = location;
			PapagoJNI.GPS_TIMER = SystemClock.elapsedRealtime();
			PapagoJNI.gpsStatusListener
					.handleGpsStatus(0);
			if((Papago.isUltima() || Papago.isCommonFunction()) && PapagoJNI.mActivity.getUltimaStatus() > 0) {
				javaSNaviStickyResult stickyResult = PapagoJNI.Jni_NaviGetStickyResult();
				Point p0 = new Point();
				Point p1 = new Point();
				p0.x = PapagoJNI.longitude;
				p0.y = PapagoJNI.latitude;
				// Without a sticky result, p0 is passed as both points. In simulation, p0 is
				// replaced by the simulated position while p1 keeps the sticky point.
				if(stickyResult != null) {
				p1.x = stickyResult.nPntfixGis_X;
				p1.y = stickyResult.nPntfixGis_Y;
				}
				if(PapagoJNI.Jni_IsSimulation()) {
					javaSPoint st = PapagoJNI.Jni_GetGpsNowFromPPG();
					p0.x = st.Pntx;
					p0.y = st.Pnty;
				}
				PapagoJNI.Ultima_OOM_API.setTracking(false);
				PapagoJNI.Ultima_OOM_API.updateTrack(p0, stickyResult != null ? p1 : p0, false, PapagoJNI.speedkm, PapagoJNI.angle);
			}
			// The sample is taken after loc_status is set to 2, so recorded samples carry status
			// 2.
			if(PapagoJNI.gpsRecorder.recording) {
				//Record GPS track if needed.
				PapagoJNI.gpsRecorder.recordSample(PapagoJNI.loc_status, PapagoJNI.angle, PapagoJNI.latitude, PapagoJNI.longitude, PapagoJNI.altitude, PapagoJNI.accuracy, PapagoJNI.speedkm, PapagoJNI.utctime);	
			}			
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// The comparison ignores case, so the platform's lowercase gps provider name matches.
		if (provider.equalsIgnoreCase("GPS")) {
			PapagoJNI.satelliteList.clear();

			// Losing GPS forces status 99 when the network provider is off or no data connection
			// is up.
			if (!PapagoJNI.locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				PapagoJNI.gpsStatusListener
						.handleGpsStatus(99);
			} else {
				if (!PapagoJNI.checkWifiStatus() && !PapagoJNI.check3GStatus()) {
					PapagoJNI.gpsStatusListener
							.handleGpsStatus(99);
				}
			}

		} else {
			// Losing any other provider forces 99 only when GPS is also off.
			if (!PapagoJNI.locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				PapagoJNI.gpsStatusListener
						.handleGpsStatus(99);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {

		if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
			// Re-registers the shared listener with no minimum time or distance between updates.
			PapagoJNI.locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0.0f,
					PapagoJNI.gpsListener);
		} else {
			PapagoJNI.locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0.0f,
					PapagoJNI.gpsListener);
		}
		// When no fix has been seen yet, the provider's last known fix is fed through
		// onLocationChanged, whose null check ignores a null result.
		if (null == PapagoJNI.location) {
			PapagoJNI.location = PapagoJNI.locationManager
					.getLastKnownLocation(provider
							.equalsIgnoreCase(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
							: LocationManager.NETWORK_PROVIDER);
			onLocationChanged(PapagoJNI.location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}

/*
 * Reads NMEA lines from a Bluetooth serial GPS and turns them into Location updates. connect opens
 * an RFCOMM socket on the Serial Port Profile UUID and starts pollTask. pollTask parses each line
 * into lastData, forwards a Location to PapagoJNI.gpsListener and reports fix status to the
 * listener. Most fields are static, so all instances share one socket, reader, parser and
 * listener, and the last constructor call wins.
 */
package tw.com.velrenia.gps;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class BluetoothGpsReceiver implements LocationListener {

	static Handler handler = new Handler();
	static NmeaParser parser;
	static BluetoothAdapter bluetoothAdapter = null;
	static BluetoothSocket socket = null;
	static String deviceAddress = "";
	static BufferedReader reader;
	/**
	 * Aliases the single GpsPosition held inside the parser, so resetting it also clears the
	 * parser's accumulated fields.
	 */
	public static GpsPosition lastData;
	
	private static LocationManager locationManager;
	private static String provider;
	static GpsStatusChangeListener statusListener = null;
	
	private static Activity activity = null;
	
	public boolean connected = false;
	int idleCount = 0;
	
	public BluetoothGpsReceiver(LocationManager lm, String p, GpsStatusChangeListener gpsStatusListener, Activity currentActivity) {
		locationManager = lm;
		provider = p;
		statusListener = gpsStatusListener;
		activity = currentActivity;
		
		parser = new NmeaParser();
	}
	
	
	/**
	 * Returns false when the address is invalid, Bluetooth is off, or any step throws; every
	 * failure path goes through disconnect, which leaves connected false.
	 */
	public boolean connect(String deviceAddress) {
		try{
			disconnect();
			BluetoothGpsReceiver.deviceAddress = deviceAddress;
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(BluetoothAdapter.checkBluetoothAddress(BluetoothGpsReceiver.deviceAddress)) {
				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(BluetoothGpsReceiver.deviceAddress);
				UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				
				socket = device.createRfcommSocketToServiceRecord(uuid);
				if(bluetoothAdapter.isEnabled())
				{
					socket.connect();
				}
				else
				{
					throw new IOException("Bluetooth adapter is disabled");
				}
				InputStream in = socket.getInputStream();
				 reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));

				// Starts polling at once; the task stops itself once connected turns false.
				handler.postDelayed(pollTask, 0);
				connected = true;
				idleCount = 0;
			}
		}catch(Exception e)
		{
			disconnect();
		}
		return connected;
	}
	
	public void disconnect(){
		try {
			// Cleared first so that a queued pollTask returns without rescheduling, even if
			// closing the socket fails.
			connected = false;
			if(lastData != null)
				lastData.reset();
			
			if(socket!=null)
			{
				socket.close();
				socket = null;
			}
			if(bluetoothAdapter!=null)
			{
				bluetoothAdapter.cancelDiscovery();
				bluetoothAdapter = null;
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * Each run either handles one line and reposts with no delay to drain buffered input, or finds
	 * nothing and retries in 100 ms; any exception reports status 2 and disconnects.
	 */
	Runnable pollTask = new Runnable() {
		public void run() {
			
			try {
				if(!connected)
					return;
				
				String nmea;
				if (reader.ready())
				{
					nmea = reader.readLine();
					lastData = parser.parse(nmea);
					
					Log.e("NMEA String", lastData.toDisplayString());
					Location location = new Location(provider);
					location.setLatitude (lastData.latitude);
					location.setLongitude(lastData.longitude);
					location.setAltitude (lastData.altitude);
					location.setTime     (Double.valueOf(lastData.time).longValue());
					location.setBearing  (lastData.angle);
					// For example, a reading of 10 knots becomes 5.144 m/s.
					location.setSpeed    (Float.valueOf((float) (lastData.speed * 0.5144)));	// knots to m/s
					location.setAccuracy (lastData.accuracy);
					
					// The Location is forwarded before the fix check, so readings without a fix
					// are sent too.
					PapagoJNI.gpsListener.onLocationChanged(location);
					
					// status 4 while the receiver reports a valid fix, 2 otherwise
					if(lastData.locate){
						
						statusListener.onGpsStatusChanged(4);

					}else{
						// Clears the shared position, which is also the parser's working object,
						// before reporting no fix.
						lastData.reset();
						statusListener.onGpsStatusChanged(2);
					}
					idleCount = 0;
					handler.postDelayed(pollTask, 0);
					
				} else {
					idleCount ++;
					if (idleCount > 200) {						
						// No messages for 20 sec -> consider device broken						
						
						idleCount = 0;
						statusListener.onGpsStatusChanged(2);
						// A Toast must be created on the UI thread, while pollTask runs on the
						// handler's thread.
						activity.runOnUiThread(new Runnable(){
							
							@Override
							public void run() {
								Toast.makeText(activity,
										"\n"+activity.getResources().getString(R.string.ids_java_setting_bluegpsconnectfailed)+"\n", 
										Toast.LENGTH_LONG).show();
							}
						});
						
						disconnect();
					} else {
						handler.postDelayed(pollTask, 100);
					}
				}
			} catch (Exception e) {
				statusListener.onGpsStatusChanged(2);
				disconnect();
			}
		}
	};

	/**
	 * The LocationListener callbacks are empty; positions leave through PapagoJNI.gpsListener
	 * instead.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}

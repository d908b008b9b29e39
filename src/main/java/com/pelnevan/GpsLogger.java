/*
 * Buffers GPS fixes as comma-separated lines, appends them in batches to a timestamped text file
 * on external storage, and reads such a file back into a list of samples. recordSample always
 * refreshes the shared current sample, but queues a line only while recording is true and after
 * createFileName has set the output path. Writing goes to outputPath while loadSamples reads
 * filePath, so a caller must set filePath before reading a file back.
 */
package com.pelnevan;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GpsLogger {
	public class GpsSample {
		public int status = 0;
		public int angle = 0;
		public int latitude = 0;
		public int longitude = 0;
		public int altitude = 0;
		public int speedKm = 0;
		public int accuracy = 0;
		public long utcTime = 0;
		
		@Override
		public String toString(){
			return String.format("status=%d,angle=%d,latitude=%d,longitude=%d,altitude=%d,speedkm=%d,accuracy=%d,utctime=%d",status,angle,
					latitude,longitude,altitude,speedKm,accuracy,utcTime);
		}
	}
	
	/**
	 * Holds formatted lines not yet written. They are kept after a failed write, so the next
	 * sample, with the count still at 30 or more, retries all of them.
	 */
	private ArrayList<String> pendingLines = new ArrayList<String>();
	private final int batchSize = 30;
	private String outputPath = "";

	public ArrayList<GpsSample> samples = new ArrayList<GpsSample>();
	public String filePath = "";
	public boolean recording = false;
	public boolean active = false;
	public GpsSample current = new GpsSample();
	
	public GpsLogger() {
	}
	
	public boolean fileExists() {
		// Checks the path held by PapagoJNI.gpsRecorder, not this instance's own filePath.
		File file = new File(PapagoJNI.gpsRecorder.filePath);
		return file.exists();
	}

	public void createFileName(){
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("-yyyyMMddHHmmss");
		// The name carries the current local time to the second, so two calls within one second
		// give the same path and their batches go to one file.
		outputPath = Environment.getExternalStorageDirectory() + "/papgo_gps"+ sdf.format(date) +".txt";
	}
	
	public void resetCurrent() {
		current.status = 0;
		current.angle = 0;
		current.latitude = 0;
		current.longitude = 0;
		current.altitude = 0;
		current.speedKm = 0;
		current.accuracy = 0;
		current.utcTime = 0;
	}
	
	public boolean recordSample(int status, int angle, int latitude, int longitude, 
			int altitude, int accuracy, int speedkm, long utctime) {
		boolean bSuccess = true;
		// current is updated before the recording check, so it holds the latest fix even while
		// nothing is logged.
		current.status = status;
		current.angle = angle;
		current.latitude = latitude;
		current.longitude = longitude;
		current.altitude = altitude;
		current.speedKm = speedkm;
		current.accuracy = accuracy;
		current.utcTime = utctime;
		
		if ( !recording || outputPath == "" ) return false;
		
		// Columns put accuracy before speedkm, unlike toString, which prints speedkm first.
		// loadSamples reads this same column order back.
		pendingLines.add(String.format("%d,%d,%d,%d,%d,%d,%d,%d", status, angle, 
				latitude, longitude, altitude, accuracy, speedkm, utctime));
		
		// The file is written only when at least batchSize lines are buffered, so up to 29 trailing
		// lines stay in memory until the next sample completes a batch.
		if ( pendingLines.size() >= batchSize ) {
			BufferedWriter writer = null;
			try {
				// Append mode lets each batch add to the file while earlier batches stay.
				writer = new BufferedWriter(new FileWriter(outputPath, true));
				for (String line : pendingLines) {
					writer.write(line);
				    writer.newLine();
				}
				writer.close();
			} catch (IOException e) {
				bSuccess = false;
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			//after saving, reset the arraylist;
			if (bSuccess) pendingLines.clear();
		}
		
		return bSuccess;
	}

	
	public void clearSamples(){
		samples.clear();
	}
	
	//after loading, you can use samples to iterate all samples
	public boolean loadSamples(){
		boolean success = true;
		if (filePath == "" ) return false;
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(filePath));
			
			// Cleared only after the file opens, so a missing file leaves the previous samples in
			// place.
			samples.clear();
			
			String line;
			// Only IOException is caught. A line with fewer than eight fields or a non-numeric
			// field throws out of this method, leaving samples with the lines read so far.
			while( (line = reader.readLine()) != null ) {
				String[] tokens = line.split(",");
				GpsSample  sample = new GpsSample();
				
				sample.status = Integer.parseInt(tokens[0]);
				sample.angle = Integer.parseInt(tokens[1]);
				sample.latitude = Integer.parseInt(tokens[2]);
				sample.longitude = Integer.parseInt(tokens[3]);
				sample.altitude = Integer.parseInt(tokens[4]);
				sample.accuracy = Integer.parseInt(tokens[5]);
				sample.speedKm = Integer.parseInt(tokens[6]);
				sample.utcTime = Long.parseLong(tokens[7]);
				
				samples.add(sample);
			}
			
			reader.close();
			
		} catch (IOException e) {
			success = false;
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return success;
	}
}

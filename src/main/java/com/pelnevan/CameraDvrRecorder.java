/*
 * Records video from the back-facing camera into files under external storage, driven by a 100 ms
 * timer loop. attachSurface registers this object as the surface callback. surfaceCreated then
 * starts the loop and calls startRecord3, which only checks storage and moves the state to
 * S_DATASRCREADY. Later ticks of runStateMachine open the camera, configure and prepare the
 * recorder, then start it, one state per tick. The static recorder and state are shared by every
 * instance and by the static pause and reset methods, and surfaceDestroyed tears everything down
 * through releaseRecord3.
 */
package com.pelnevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CameraDvrRecorder implements SurfaceHolder.Callback 
{

	// Recorder working state
	public static enum RecordState 
	{
		S_ERROR, 
		S_INITIAL, 
		S_DATASRCREADY, 
		S_STARTRECORD, 
		S_RECORDING
	};

	/**
	 * Static and public: the timer thread advances it, the public methods set it back, and its
	 * value decides what the next loop tick does.
	 */
	public static RecordState state = RecordState.S_INITIAL;

	// Recorder engine
	private static MediaRecorder recorder = null;

	// Surface holder
	private SurfaceHolder holder = null;
	
	// Host activity
	private Activity activity = null;


	// Handler
	private Handler handler = new Handler();
	
	// Camera
	private Camera camera = null;
	
	/**
	 * Index of the first camera facing back (and front, below) as Camera enumerates them; it stays
	 * -1 when no such camera exists.
	 */
	public int backCameraId = -1;
	public int frontCameraId = -1;

	// Recording time limit
	private int maxDurationMs = 0;

	@SuppressLint("NewApi")
	public CameraDvrRecorder(Activity activity, int maxDurationSec) 
	{
		Log.e("AllNewDVR", "AllNewDVR Start()");
		state = RecordState.S_INITIAL;
		
		
		// Create media recorder
		if (recorder == null)
			// Start new
			recorder = new MediaRecorder();

		// The listener is attached here and again before each prepare, because releaseRecord3
		// nulls the recorder and a new one is built later.
		recorder.setOnInfoListener(new RecorderInfoListener());

		// Preserve application object
		this.activity = activity;
		// To milliseconds
		this.maxDurationMs = maxDurationSec * 1000;	
		
		// The scan starts at index 0 and stops at the first match, so with two back cameras the
		// lower index wins; the front scan below works the same way.
		for(int i = 0; i< Camera.getNumberOfCameras(); i++){
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_BACK){
				backCameraId = i;
				break;
			}
		}
		
		for(int i = 0; i< Camera.getNumberOfCameras(); i++){
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT){
				frontCameraId = i;
				break;
			}
		}
	}

	public void attachSurface(SurfaceHolder holder) 
	{
		this.holder = holder;
		// Registering lets surfaceCreated and surfaceDestroyed drive the recorder, and the kept
		// holder supplies the preview surface during preparation.
		this.holder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) 
	{
		// Not handling
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		Log.e("AllNewDVR", "surfaceCreated()");
		try 
		{
			// Start the state machine loop
			if (loopTimer == null) 
			{
				// A loop is built only while loopTimer is null; releaseRecord3 cancels and clears
				// it, so the next surfaceCreated builds a new one.
				loopTimer = new Timer("dvr_loop");
				TimerTask loopTask = new TimerTask() 
				{
					@Override
					public void run() 
					{
						runStateMachine();
					}
				};
				// Runs on the timer's own thread, at once and then every 100 ms; runStateMachine
				// and releaseRecord3 are both synchronized, so a tick and a teardown do not
				// overlap.
				loopTimer.scheduleAtFixedRate(loopTask, 0, 100);
			}
			
			// Called after the loop starts: it only sets S_DATASRCREADY, and a later tick does the
			// real work. An IOException leaves the state unchanged, so the loop idles.
			startRecord3();
		}
		catch (Exception e) 
		{
			Toast.makeText(activity, R.string.alert_dialog_startrecordError, Toast.LENGTH_LONG).show();
			// Show exception
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) 
	{
		// Release record engine -- when surface closed, engine have to close immediately
		Log.e("AllNewDVR", "surfaceDestroyed()");
		releaseRecord3();
	}

	private Timer loopTimer = null;

	@SuppressLint("NewApi")
	public void startRecord3() throws IOException 
	{
		Log.e("AllNewDVR", "startRecord()");
		// Check SD card
		String srcName;
		srcName = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED passes; any other storage state throws, with that state in the
		// message.
		if (!srcName.equals(Environment.MEDIA_MOUNTED)) 
		{
			// State of SD card
			throw new IOException("SD card is not mounted. It is " + srcName + ".");
		}

		// Create object of video file
		File videoFile = new File(Papago.newVideoItemString());
		// Check parent directory
		File ancestor = videoFile.getParentFile();
		// Only the parent directory is ensured here, and an existing directory skips mkdirs; the
		// recorder writes the file itself later.
		if (!ancestor.exists() && !ancestor.mkdirs())
		{
			// Cannot create ancestor
			throw new IOException("Path to file could not be created.");
		}
		state = RecordState.S_DATASRCREADY;
	}
	
	private void releaseCamera2()
	{
		Log.e("AllNewDVR", "releaseCamera()");
		// Does nothing when no camera is open, so it can run before each open and in every cleanup
		// path.
		if (camera != null)
        {
            camera.stopPreview();
            // lock takes the camera back from MediaRecorder, which received it through unlock in
            // runStateMachine, before the handle is released.
            camera.lock();
            camera.release();
            camera = null;
        }
	}

	// Release record engine
	public synchronized void releaseRecord3() 
	{
		Log.e("AllNewDVR", "releaseRecord()");
		loopTimer.cancel();
		loopTimer = null;
		// With the timer cancelled and the state at S_INITIAL, a tick already waiting on the lock
		// finds nothing to do.
		state = RecordState.S_INITIAL;
		try 
		{
			if (recorder != null) 
			{
				try
				{
					recorder.stop();
				}
				catch (RuntimeException stopException)
				{
					// Stop fails when nothing is being recorded; the engine is still reset and released.
					Log.d("CameraTest", stopException.toString());
				}
				recorder.reset();
				recorder.release();
				// Nulling the static field makes the next S_DATASRCREADY tick create a new
				// MediaRecorder.
				recorder = null;
			}
		} 
		catch (Exception exception) 
		{
			Toast.makeText(activity, "releaseRecord " + exception.toString(), Toast.LENGTH_LONG).show();

			Log.d("CameraTest", exception.toString());
			exception.printStackTrace();
			
		} 
		finally 
		{
			// Runs in finally, so the camera is released even when reset or release throws.
			releaseCamera2();
		}
	}

	// Pause recording engine
	public static void pauseRecord3() 
	{
		// stop throws a RuntimeException when the recorder was never started, and that reaches the
		// caller; the state is left unchanged.
		Log.e("AllNewDVR", "pauseRecord()");
		if (recorder != null)
			recorder.stop();
	}

	public static void resetRecord3() 
	{
		Log.e("AllNewDVR", "resetRecord()");
		if (recorder != null) 
		{
			recorder.reset();
			// A running loop sees S_DATASRCREADY and reopens the camera and prepares a new file on
			// its next tick; with the loop stopped, nothing more happens.
			state = RecordState.S_DATASRCREADY;
		}
	}

	// State machine
	@SuppressLint("NewApi")
	private synchronized void runStateMachine() 
	{
		// Only two states do work; S_INITIAL, S_RECORDING and S_ERROR match no case, so ticks in
		// them do nothing. Each success advances one state, so starting takes at least two ticks.
		switch (state) 
		{
			// Prepare camera and recorder
			case S_DATASRCREADY: 
			{
				try 
				{
					// Frees any camera held from an earlier round before Camera.open takes it
					// again.
					releaseCamera2();
					
					camera = Camera.open(backCameraId);
					// Unlocking hands the camera to MediaRecorder; setCamera below needs it
					// unlocked.
					camera.unlock();
					 
					// Create recorder
					if (recorder == null)
						recorder = new MediaRecorder();
					recorder.setOnInfoListener(new RecorderInfoListener());				
                    // Set camera & input/output formats
                    recorder.setCamera(camera);		
                    // MediaRecorder needs this order: source, then output format, then size, bit
                    // rate, encoder and frame rate, then prepare; a setter out of order throws and
                    // lands in the catch.
                    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
										
					// A missing preference reads as 0, giving CamcorderProfile.get(0)'s frame
					// size; any other stored value, e.g. 1, uses profile 1. The bit rate below is
					// picked the same way from iDVRBitRate, independently of size.
					if( activity.getSharedPreferences( "com.ixretix.M11General_preferences", 0 ).getInt( "iDVRRecSize", 0 ) == 0 )
						recorder.setVideoSize(CamcorderProfile.get(0).videoFrameWidth, CamcorderProfile.get(0).videoFrameHeight);
					else
						recorder.setVideoSize(CamcorderProfile.get(1).videoFrameWidth, CamcorderProfile.get(1).videoFrameHeight);
					
					if( activity.getSharedPreferences( "com.ixretix.M11General_preferences", 0 ).getInt( "iDVRBitRate", 0 ) == 0 )
						recorder.setVideoEncodingBitRate(CamcorderProfile.get(0).videoBitRate);
					else
						recorder.setVideoEncodingBitRate(CamcorderProfile.get(1).videoBitRate);
					
					recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
					// The frame rate always comes from profile 0, whatever the two preferences
					// say.
					recorder.setVideoFrameRate(CamcorderProfile.get(0).videoFrameRate);
					                   
					// Bind surface with MediaRecorder
					recorder.setPreviewDisplay(this.holder.getSurface());
					
					// Limit for recording time
					recorder.setMaxDuration(maxDurationMs);

					// Set file output path
					recorder.setOutputFile(Papago.newVideoItemString());
					
					// Prepare the recorder
					recorder.prepare();
					// Finish preparing data resource
					state = RecordState.S_STARTRECORD;
				}
				catch (Exception ex)
				{
					// Any failed step resets the recorder, returns to S_INITIAL so the loop stops
					// retrying, and frees the camera. The toast is posted because this runs on the
					// timer thread, and the Handler belongs to the thread that built this object.
					recorder.reset();
					state = RecordState.S_INITIAL;
					releaseCamera2();

					// Show the error on the UI thread
					handler.post(showErrorTask);
				}
				break;
			}
			
			// Start recording
			case S_STARTRECORD: 
			{
				try 
				{
					recorder.start();
					// After this the loop idles in S_RECORDING until a reset or release changes
					// the state.
					state = RecordState.S_RECORDING;
				}
				catch (Exception ex)
				{
					// Error message
					final Exception startError = ex;
					// This posts the exception text, and the shared error task is posted below, so
					// the user sees two toasts.
					handler.post(new Runnable() {
						@Override
						public void run() 
						{
							Toast.makeText(activity, "S_STARTRECORD " + startError.toString(), Toast.LENGTH_LONG).show();
						}
					});
					
					recorder.reset();
					state = RecordState.S_INITIAL;
					releaseCamera2();
					handler.post(showErrorTask);
				}
				break;
			}
				
		}
	}

	/**
	 * A single Runnable is reused, so every failure posts the same object to the handler.
	 */
	private final Runnable showErrorTask = new Runnable() {
		@Override
		public void run() 
		{
			showStartError();
		}
	};

	private void showStartError() 
	{
		Toast.makeText(activity, R.string.alert_dialog_startrecordError, Toast.LENGTH_LONG).show();
	}
}
// End --- CameraDvrRecorder

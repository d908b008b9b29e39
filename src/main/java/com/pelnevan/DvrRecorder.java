package com.pelnevan;

import android.app.Activity;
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

/**
 * A 100 ms timer polls the state machine, which moves from S_DATASRCREADY to S_STARTRECORD and
 * then to S_RECORDING. The timer starts once the surface exists.
 */
public class DvrRecorder implements SurfaceHolder.Callback {
	// Recorder working state
	public static enum RecordState {
		S_ERROR, S_INITIAL, S_DATASRCREADY, S_STARTRECORD, S_RECORDING
	};

	/**
	 * state and recorder are static, so every instance shares one engine and one state. Each new
	 * instance puts state back to S_INITIAL.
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
	// Recording time limit
	private int maxDurationMs = 0;

	public DvrRecorder(Activity activity, int maxDurationSec) {
		Log.e("AllNewDVR", "AllNewDVR Start()");
		state = RecordState.S_INITIAL;

		// Create media recorder
		if (recorder == null)
			// Start new
			recorder = new MediaRecorder();

		recorder.setOnInfoListener(new RecorderInfoListener());

		// Preserve application object
		this.activity = activity;
		// To milliseconds
		this.maxDurationMs = maxDurationSec * 1000;
	}

	public void attachSurface(SurfaceHolder holder) {
		this.holder = holder;
		this.holder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int format, int width, int height) {
		// Not handling
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e("AllNewDVR", "surfaceCreated()");
		try {
			// Start the state machine loop
			if (loopTimer == null) {
				loopTimer = new Timer("dvr_loop");
				TimerTask loopTask = new TimerTask() {
					@Override
					public void run() {
						runStateMachine();
					}
				};
				// The task starts at once and repeats every 100 ms on the timer thread, not the UI
				// thread.
				loopTimer.scheduleAtFixedRate(loopTask, 0, 100);
			}
			// This call only checks storage and sets S_DATASRCREADY. The recorder is configured on
			// the next tick.
			startRecord2();
		}

		catch (Exception e) {
			Toast.makeText(activity, R.string.alert_dialog_startrecordError, Toast.LENGTH_LONG).show();
			// Show exception
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// Release record engine -- when surface closed, engine have to close immediately
		Log.e("AllNewDVR", "surfaceDestroyed()");
		releaseRecord2();
	}

	private Timer loopTimer = null;

	public void startRecord2() throws IOException {
		Log.e("AllNewDVR", "startRecord()");
		// Check SD card
		String srcName;
		srcName = Environment.getExternalStorageState();
		if (!srcName.equals(Environment.MEDIA_MOUNTED)) {
			// State of SD card
			throw new IOException("SD card is not mounted. It is " + srcName + ".");
		}

		// Create object of video file
		File videoFile = new File(Papago.newVideoItemString());
		// Check parent directory
		File ancestor = videoFile.getParentFile();
		// If the directory cannot be created, the method throws before state changes, so the loop
		// stays idle.
		if (!ancestor.exists() && !ancestor.mkdirs())
			// Cannot create ancestor
			throw new IOException("Path to file could not be created.");
		state = RecordState.S_DATASRCREADY;
	}

	// Release record engine
	public synchronized void releaseRecord2() {
		Log.e("AllNewDVR", "releaseRecord()");
		if (loopTimer != null) {
			loopTimer.cancel();
			loopTimer = null;
		}
		// runStateMachine ignores S_INITIAL.
		state = RecordState.S_INITIAL;
		try {
			if (recorder != null) {
				// MediaRecorder needs stop, reset, release in this order. If stop throws, the
				// remaining steps and the null assignment still run.
				try {
					recorder.stop();
				} catch (RuntimeException stopException) {
					Log.d("CameraTest", stopException.toString());
				}
				recorder.reset();
				recorder.release();
				recorder = null;
			}
		} catch (Exception exception) {
			Toast.makeText(activity, "releaseRecord " + exception.toString(), Toast.LENGTH_LONG).show();

			Log.d("CameraTest", exception.toString());
			exception.printStackTrace();
		}
	}

	// Pause recording engine
	public static void pauseRecord2() {
		Log.e("AllNewDVR", "pauseRecord()");
		// This leaves state unchanged. resetRecord2 moves it back to S_DATASRCREADY so that the
		// loop reconfigures the recorder.
		if (recorder != null)
			recorder.stop();
	}

	public static void resetRecord2() {
		Log.e("AllNewDVR", "resetRecord()");
		if (recorder != null) {
			recorder.reset();
			state = RecordState.S_DATASRCREADY;
		}
	}

	// State machine
	private synchronized void runStateMachine() {
		// Each tick advances at most one step. Every other state is ignored.
		switch (state) {
		// Prepare the recorder
		case S_DATASRCREADY: {
			// MediaRecorder requires its setters in order: video source, then output format, then
			// size and encoder, then prepare.
			try {
				// Create recorder
				if (recorder == null)
					recorder = new MediaRecorder();
				// Set parameters
				recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				// Format of recording file
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				// Video frame size
				recorder.setVideoSize(320, 240);
				// Video encoder
				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
				// Bind surface with MediaRecorder
				recorder.setPreviewDisplay(holder.getSurface());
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
				// This failure cancels the loop and frees the engine. Only a new surfaceCreated
				// starts again.
				Log.e("AllNewDVR", "S_DATASRCREADY " + ex.toString());
				// Release resources
				releaseRecord2();
				// Show the error on the UI thread
				handler.post(showErrorTask);
			}
		}break;
		// Start recording
		case S_STARTRECORD: {
			try {
				recorder.start();
				// State advances only after start succeeds.
				state = RecordState.S_RECORDING;
			}
			catch (Exception ex)
			{
				// Error message
				Log.e("AllNewDVR", "S_STARTRECORD " + ex.toString());
				releaseRecord2();
				handler.post(showErrorTask);
			}
		}break;
		}
	}

	/**
	 * The Handler belongs to the thread that created this object, so the toast is shown there
	 * rather than on the timer thread.
	 */
	private final Runnable showErrorTask = new Runnable() {
		@Override
		public void run() {
			showStartError();
		}
	};

	private void showStartError() {
		Toast.makeText(activity, R.string.alert_dialog_startrecordError, Toast.LENGTH_LONG).show();
	}
}
// End --- DvrRecorder

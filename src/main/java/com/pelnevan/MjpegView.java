package com.pelnevan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a camera stream: a playback thread takes each frame from the JpegFrameReader source and
 * draws it into the surface until playback stops. Frames are drawn only while the surface exists;
 * a source that fails is dropped, and the view then waits for the next source.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "MjpegView";

	private final Activity activity;
	private final SurfaceHolder holder;
	private final Object surfaceLock = new Object();
	private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private volatile JpegFrameReader source = null;
	private volatile boolean running = false;
	private volatile boolean surfaceReady = false;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	private volatile Thread playbackThread = null;

	/**
	 * activity is the screen that shows the view; playback ends by itself once it finishes.
	 */
	public MjpegView(Context context, Activity activity) {
		super(context);
		this.activity = activity;
		holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
	}

	/** Frames are always shown as large as fits, keeping their shape (mode 4, as callers ask). */
	public void setDisplayMode(int mode) {
	}

	/** No frame rate is shown. */
	public void showFps(boolean show) {
	}

	/**
	 * Plays from source, replacing the one playing; playback starts if it has not. A null source
	 * (no connection) keeps the current one.
	 */
	public void setSource(JpegFrameReader source) {
		changeSource(source);
		startPlayback();
	}

	/**
	 * Replaces the source without starting or stopping playback; the old one is closed. A null
	 * source keeps the current one.
	 */
	public void changeSource(JpegFrameReader newSource) {
		if (newSource == null)
			return;
		JpegFrameReader old = source;
		source = newSource;
		if (old != null && old != newSource)
			closeInBackground(old);
	}

	public synchronized void startPlayback() {
		if (running && playbackThread != null && playbackThread.isAlive())
			return;
		running = true;
		playbackThread = new Thread(new Runnable() {
			public void run() {
				playback();
			}
		}, TAG);
		playbackThread.start();
	}

	/**
	 * Ends the playback thread and closes the source. The view can be started again with a new
	 * source.
	 */
	public void stopPlayback() {
		Thread thread;
		synchronized (this) {
			running = false;
			thread = playbackThread;
			playbackThread = null;
		}
		JpegFrameReader old = source;
		source = null;
		if (old != null)
			closeInBackground(old);
		if (thread != null && thread != Thread.currentThread()) {
			thread.interrupt();
			try {
				thread.join(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		synchronized (surfaceLock) {
			surfaceWidth = width;
			surfaceHeight = height;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Waits for a frame being drawn, so the surface is not used after this returns.
		synchronized (surfaceLock) {
			surfaceReady = false;
		}
	}

	private void playback() {
		while (running && playbackThread == Thread.currentThread()) {
			if (activity != null && activity.isFinishing()) {
				running = false;
				break;
			}
			JpegFrameReader in = source;
			if (in == null || !surfaceReady) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			Bitmap frame;
			try {
				frame = in.readBitmap();
			} catch (IOException e) {
				// The stream ended or was closed by a change of source.
				if (source == in) {
					Log.w(TAG, "stream ended: " + e.toString());
					source = null;
					closeInBackground(in);
				}
				continue;
			}
			if (frame == null || !running || playbackThread != Thread.currentThread())
				continue;
			drawFrame(frame);
			frame.recycle();
		}
	}

	private void drawFrame(Bitmap frame) {
		synchronized (surfaceLock) {
			if (!surfaceReady)
				return;
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas == null)
					return;
				int width = surfaceWidth > 0 ? surfaceWidth : canvas.getWidth();
				int height = surfaceHeight > 0 ? surfaceHeight : canvas.getHeight();
				canvas.drawColor(Color.BLACK);
				canvas.drawBitmap(frame, null, destRect(frame.getWidth(), frame.getHeight(), width, height), framePaint);
			} finally {
				if (canvas != null)
					holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/** Where a frame of bmpWidth x bmpHeight goes in a view of width x height: as large as fits. */
	private static Rect destRect(int bmpWidth, int bmpHeight, int width, int height) {
		float scale = Math.min((float) width / bmpWidth, (float) height / bmpHeight);
		int w = Math.round(bmpWidth * scale);
		int h = Math.round(bmpHeight * scale);
		int x = (width - w) / 2;
		int y = (height - h) / 2;
		return new Rect(x, y, x + w, y + h);
	}

	/** Closing a network stream may block, so it is done off the calling thread. */
	private static void closeInBackground(final JpegFrameReader reader) {
		new Thread(new Runnable() {
			public void run() {
				try {
					reader.close();
				} catch (IOException e) {
					Log.w(TAG, "close: " + e.toString());
				}
			}
		}, TAG + "-close").start();
	}
}

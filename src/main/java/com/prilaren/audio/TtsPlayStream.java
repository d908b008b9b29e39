package com.prilaren.audio;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

/**
 * Plays the voice prompts that the engine names: a WAV file, or raw 16-bit mono PCM at 16 kHz.
 * The end of each prompt, or a prompt that cannot be read, is reported to the handler as
 * MSG_PLAY_END, so a queue of prompts always moves on.
 */
public class TtsPlayStream {
	public static final int MSG_PLAY_END = 18;

	private final Handler handler;
	private byte[] pcm = new byte[0];
	private int sampleRate = 16000;
	private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
	private volatile int position;
	private volatile boolean playing;
	private volatile int generation;
	private AudioTrack track;

	public TtsPlayStream(Context context, Handler handler) {
		this.handler = handler;
	}

	/** Prepares the player; false when the device cannot play 16-bit PCM. */
	public boolean init(boolean stream) {
		return AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) > 0;
	}

	/** Reads the prompt file, starting offset bytes into its samples; false when it cannot be read. */
	public boolean load(String file, int offset) {
		pcm = new byte[0];
		position = 0;
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0)
					bytes.write(buffer, 0, len);
			} finally {
				in.close();
			}
			byte[] data = bytes.toByteArray();
			int start = 0;
			sampleRate = 16000;
			channelConfig = AudioFormat.CHANNEL_OUT_MONO;
			if (data.length >= 44 && new String(data, 0, 4, "US-ASCII").equals("RIFF")) {
				channelConfig = (data[22] == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
				sampleRate = (data[24] & 0xff) | (data[25] & 0xff) << 8 | (data[26] & 0xff) << 16 | (data[27] & 0xff) << 24;
				start = 44;
			}
			start = Math.min(data.length, start + Math.max(0, offset));
			pcm = new byte[data.length - start];
			System.arraycopy(data, start, pcm, 0, pcm.length);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Plays the loaded prompt on a thread of its own and reports its end. */
	public void play() {
		stop();
		final int run;
		synchronized (this) {
			run = ++generation;
			playing = true;
		}
		final byte[] samples = pcm;
		new Thread(new Runnable() {
			public void run() {
				int size = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), 4096);
				AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
						AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
				track = t;
				t.play();
				while (playing && run == generation && position < samples.length) {
					int written = t.write(samples, position, Math.min(size, samples.length - position));
					if (written <= 0 || !playing || run != generation)
						break;
					position += written;
				}
				t.stop();
				t.release();
				boolean finished;
				synchronized (TtsPlayStream.this) {
					finished = playing && run == generation;
					if (run == generation)
						playing = false;
				}
				if (finished && handler != null)
					handler.sendEmptyMessage(MSG_PLAY_END);
			}
		}).start();
	}

	public void stop() {
		playing = false;
	}

	/** Moves the play position to the given time, in milliseconds. */
	public void seek(long millis) {
		int frameBytes = channelConfig == AudioFormat.CHANNEL_OUT_STEREO ? 4 : 2;
		position = (int) Math.min(pcm.length, millis * sampleRate / 1000 * frameBytes);
	}

	public void release() {
		stop();
		pcm = new byte[0];
		track = null;
	}
}

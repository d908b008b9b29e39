package com.pelnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.TestDevice;
import com.prilaren.engine.CReaderHL;

import standin.ShadowPapagoJNI;
import tw.com.velrenia.nativeui.DVRList;
import tw.com.velrenia.nativeui.s1.NaviScene_S1;

/**
 * The dash-cam on the guidance screen and its list of recordings, the spoken guidance and the
 * engine's sound prompts, with the camera, recorder, speech engine and audio tracks of the
 * Robolectric host.
 */
@RunWith(RobolectricTestRunner.class)
public class DashCamSpeechSoundTest {
	private static final String M11 = "com.ixretix.M11General_preferences";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startTheEngine() throws Exception {
		ShadowPapagoJNI.setRegistered(true);
		TestDevice.startEngine(app);
	}

	@After
	public void putTheDevicesBack() {
		ShadowPapagoJNI.setRegistered(false);
		// a recording a failed test left running is stopped, with its loop
		if (NaviScene_S1.DVRat9 != null && CameraDvrRecorder.state != CameraDvrRecorder.RecordState.S_INITIAL)
			try {
				NaviScene_S1.DVRat9.releaseRecord3();
			} catch (RuntimeException e) {
			}
		NaviScene_S1.DVRat9 = null;
		CameraDvrRecorder.state = CameraDvrRecorder.RecordState.S_INITIAL;
		PapagoJNI.CleanTTS();
	}

	private NaviScene_S1 guidance() throws Exception {
		TestDevice.signedWithSpeechCredential(app);
		return Robolectric.buildActivity(NaviScene_S1.class).setup().get();
	}

	private static void idleFor(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	// ------------------------------------------------------------------ dash-cam

	private static void camera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
		for (int quality : new int[] { CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH })
			ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(120, quality,
					MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, quality == 0 ? 384000 : 12000000,
					30, quality == 0 ? 176 : 1920, quality == 0 ? 144 : 1080, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	/** Taps an item of the guidance screen's quick menu by its label. */
	private static void quickMenu(NaviScene_S1 navi, int label) {
		navi.onNaviFuncClick(null);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String wanted = navi.getResources().getStringArray(R.array.ids_NaviScene_QuickMenu_item)[label];
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (wanted.equals(menu.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no item " + wanted);
	}

	private static List<String> labels(NaviScene_S1 navi) {
		navi.onNaviFuncClick(null);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			items.add(menu.getListView().getAdapter().getItem(i).toString());
		menu.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		return items;
	}

	/** The camera preview the dash-cam put behind the map, or null. */
	private static SurfaceView preview(NaviScene_S1 navi) {
		ViewGroup frame = navi.findViewById(R.id.fl_naviscene);
		for (int i = 0; i < frame.getChildCount(); i++)
			if (frame.getChildAt(i).getClass() == SurfaceView.class)
				return (SurfaceView) frame.getChildAt(i);
		return null;
	}

	/** Android makes (or takes away) the preview's surface and tells the holder's callbacks. */
	private static void surface(SurfaceView view, boolean created) {
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
				shadowOf(view).getFakeSurfaceHolder().getCallbacks()))
			if (created)
				callback.surfaceCreated(holder);
			else
				callback.surfaceDestroyed(holder);
	}

	private static MediaRecorder recorder() {
		return ReflectionHelpers.getStaticField(CameraDvrRecorder.class, "recorder");
	}

	/** Waits for the dash-cam's own loop (a timer thread) to start the recorder. */
	private static void untilRecording(String notPath) throws InterruptedException {
		long until = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < until && !(CameraDvrRecorder.state == CameraDvrRecorder.RecordState.S_RECORDING
				&& recorder() != null && !shadowOf(recorder()).getOutputPath().equals(notPath)))
			Thread.sleep(20);
		assertEquals(CameraDvrRecorder.RecordState.S_RECORDING, CameraDvrRecorder.state);
	}

	private static List<String> recordings(File folder) {
		List<String> names = new ArrayList<String>(Arrays.asList(folder.list((d, n) -> n.endsWith(".3gp"))));
		Collections.sort(names);
		return names;
	}

	@Test
	@Config(qualifiers = "land")
	public void dashCamRecordsInTwoMinutePiecesKeepingTheLatestEight() throws Exception {
		assertTrue(PapagoJNI.width > PapagoJNI.height);
		app.getSharedPreferences(M11, 0).edit().putInt("iDVROnOff", 1).commit();
		// eight recordings of an earlier drive
		File dvr = new File(Papago.naviFolderPath, "DVR");
		dvr.mkdirs();
		for (int i = 0; i < 8; i++)
			Files.write(new File(dvr, "2024_06_01_08_0" + i + "_00.3gp").toPath(), new byte[] { 0, 0, 0, 24 });
		// this phone has only a front camera: the dash-cam cannot open one and says so
		camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		NaviScene_S1 navi = guidance();
		String[] items = app.getResources().getStringArray(R.array.ids_NaviScene_QuickMenu_item);
		assertTrue(labels(navi).contains(items[10]));
		quickMenu(navi, 10);
		assertEquals(app.getString(R.string.alert_dialog_DVRNoSupport), ShadowToast.getTextOfLatestToast());
		assertNull(preview(navi));
		assertEquals(CameraDvrRecorder.RecordState.S_INITIAL, CameraDvrRecorder.state);

		// on a phone with a back camera it records, behind the map, into the DVR folder
		ShadowCamera.clearCameraInfo();
		camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		quickMenu(navi, 10);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, navi.getRequestedOrientation());
		SurfaceView preview = preview(navi);
		assertNotNull(preview);
		surface(preview, true);
		untilRecording("");
		ShadowMediaRecorder recording = shadowOf(recorder());
		assertEquals(MediaRecorder.VideoSource.CAMERA, recording.getVideoSource());
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, recording.getOutputFormat());
		assertEquals(176, recording.getVideoWidth());
		assertEquals(120000, recording.getMaxDuration());
		String first = recording.getOutputPath();
		assertEquals(dvr.getPath(), new File(first).getParent());
		Files.write(new File(first).toPath(), new byte[] { 0, 0, 0, 24 });	// what the camera writes
		assertEquals(8, recordings(dvr).size());
		assertFalse(recordings(dvr).contains("2024_06_01_08_00_00.3gp"));
		assertTrue(labels(navi).containsAll(Arrays.asList(items[11], items[12])));

		// two minutes on, the recorder says its time is up and the next piece begins
		Thread.sleep(1000);		// the pieces are named by the second they start
		recording.getInfoListener().onInfo(recorder(), MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		untilRecording(first);
		String second = shadowOf(recorder()).getOutputPath();
		Files.write(new File(second).toPath(), new byte[] { 0, 0, 0, 24 });
		List<String> kept = recordings(dvr);
		assertEquals(8, kept.size());
		assertEquals("2024_06_01_08_02_00.3gp", kept.get(0));
		assertEquals(new File(second).getName(), kept.get(7));
		assertEquals(new File(first).getName(), kept.get(6));

		// stop: the preview goes, its surface with it, and the screen may turn again
		quickMenu(navi, 11);
		assertNull(preview(navi));
		surface(preview, false);
		assertEquals(CameraDvrRecorder.RecordState.S_INITIAL, CameraDvrRecorder.state);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, navi.getRequestedOrientation());
		assertTrue(labels(navi).contains(items[10]));

		// the list of recordings shows the eight, oldest first
		DVRList list = Robolectric.buildActivity(DVRList.class).setup().get();
		ListView rows = list.getListView();
		assertEquals(8, rows.getAdapter().getCount());
		View last = rows.getAdapter().getView(7, null, rows);
		assertTrue(texts(last).contains(new File(second).getName()));
		assertTrue(texts(rows.getAdapter().getView(0, null, rows)).contains("2024_06_01_08_02_00.3gp"));
	}

	private static List<String> texts(View row) {
		List<String> found = new ArrayList<String>();
		if (row instanceof TextView)
			found.add(((TextView) row).getText().toString());
		else if (row instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++)
				found.addAll(texts(((ViewGroup) row).getChildAt(i)));
		return found;
	}

	// ------------------------------------------------------------------ spoken guidance

	@Test
	public void guidanceSpeaksTheEnginesPhrasesOneAfterAnother() throws Exception {
		NaviScene_S1 navi = guidance();
		// offline, the speech engine cannot check its credential, and the screen asks for a connection
		boolean asked = false;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "語音套件認證失敗，需要您開啟網路連線進行認證"
					.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				asked = true;
		assertTrue(asked);

		ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		PapagoJNI.InsertTTStoList("In 300 metres, turn right");
		PapagoJNI.InsertTTStoList("Then keep left");
		idleFor(300);
		ShadowAudioManager.AudioFocusRequest first = audio.getLastAudioFocusRequest();
		assertNotNull(first);
		assertEquals(AudioManager.STREAM_MUSIC, first.streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, first.durationHint);
		// the first phrase is being spoken: it stays at the head, and the second waits
		idleFor(500);
		assertEquals(Arrays.asList("In 300 metres, turn right", "Then keep left"), PapagoJNI.TTSListArray);
		assertEquals(first, audio.getLastAudioFocusRequest());

		// the speech engine reports the end of the phrase; the next one is spoken
		CReaderHL.PlayCallback(0, null, CReaderHL.CReaderHL_STATUS_FINISH, 0, null);
		idleFor(300);
		assertEquals(Arrays.asList("Then keep left"), PapagoJNI.TTSListArray);
		assertNotSame(first, audio.getLastAudioFocusRequest());

		// the engine's other reports (start, subtitles) change nothing
		CReaderHL.PlayCallback(0, null, CReaderHL.CReaderHL_STATUS_SUBTITLE, 0, new byte[0]);
		idleFor(300);
		assertEquals(1, PapagoJNI.TTSListArray.size());
		CReaderHL.PlayCallback(0, null, CReaderHL.CReaderHL_STATUS_FINISH, 0, null);
		idleFor(300);
		assertTrue(PapagoJNI.TTSListArray.isEmpty());
	}

	// ------------------------------------------------------------------ the engine's sound prompts

	/** A 16-bit mono WAV clip of the given length, as the engine's sound files are. */
	private static File wav(File folder, String name, int rate, int millis) throws Exception {
		int samples = rate * millis / 1000;
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
				.putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++)
			b.putShort((short) (i % 100 * 300));
		File f = new File(folder, name);
		Files.write(f.toPath(), b.array());
		return f;
	}

	/** Runs an engine upcall as the engine's thread would, failing if it does not return. */
	private static void fromEngineThread(Runnable call) throws InterruptedException {
		Thread engine = new Thread(call, "engine");
		engine.start();
		engine.join(5000);
		assertFalse("the call did not return", engine.isAlive());
	}

	@Test
	public void engineSoundPromptsPlayOnAudioTracksAndReturn() throws Exception {
		File sounds = new File(Papago.naviFolderPath, "Sound");
		sounds.mkdirs();
		final List<Integer> written = Collections.synchronizedList(new ArrayList<Integer>());
		final List<Integer> rates = Collections.synchronizedList(new ArrayList<Integer>());
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			written.add(data.length);
			rates.add(format.getSampleRate());
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			final File click = wav(sounds, "Click01.wav", 22050, 40);
			final File camera = wav(sounds, "SpeedCam.wav", 16000, 500);
			final File turn = wav(sounds, "TurnRight.wav", 16000, 300);

			PapagoJNI.PlaySound(click.getPath());
			assertEquals(Arrays.asList(22050 * 40 / 1000 * 2), written);
			PapagoJNI.PlaySound(camera.getPath());
			assertEquals(16000, (int) rates.get(1));
			assertEquals(16000, (int) written.get(1));

			// the blocking forms play on the engine's thread and come back once played
			fromEngineThread(() -> PapagoJNI.PlaySoundBlock(turn.getPath()));
			fromEngineThread(() -> PapagoJNI.PlayPCMBlock(camera.getPath()));
			assertEquals(Arrays.asList(1764, 16000, 9600, 16000), written);

			// a prompt the map folder lacks is passed over
			fromEngineThread(() -> PapagoJNI.PlayPCMBlock(new File(sounds, "Missing.wav").getPath()));
			assertEquals(4, written.size());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}
}

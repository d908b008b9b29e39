/*
 * Wraps the native CReaderHL speech engine: the constructor registers a playback callback, loads
 * the native library, reads the credential file and then calls init. init creates the engine
 * handle from the credential and a setting file. play queues UTF-8 text and starts playback, stop
 * halts it, and release frees the handle, so release belongs after the other calls. Playback
 * events come back through the callback and are posted to the supplied Handler as Messages whose
 * what is the engine status. When engine creation fails, handle stays 0 and a dialog asks the user
 * to turn on the network for authentication.
 */
package com.prilaren.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import com.prilaren.engine.CReaderHL;
import com.ixretix.Papago;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class SpeechPlayer {
	private Context context;
	private Handler handler;
	private boolean initialized;
	private long handle;
	private String settingPath;
	private String externalPath;
	private String credentialPath;
	private CredentialFile credential;
	private boolean playing;

	public final Handler getHandler() {
		return this.handler;
	}

	private final CReaderHL.CALLBACK_CReader_Play callback;

	public final void init() {
		// The setting file and the text passed to play are both converted with Charsets.UTF_8.
		String setting = FilesKt.readText(new File(settingPath), Charsets.UTF_8);
		// Single-element array used as an out-parameter; the engine writes its error code into
		// err[0].
		int[] err = new int[1];
		String sNativePath = AndroidCompat.getNativeLibraryDir(this.context);
		String sInternalPath = context.getFilesDir().getPath();
		// Fill in the path placeholders of the engine setting
		setting = StringsKt.replace(setting, "<NativeLibPath>", sNativePath, false);
		setting = StringsKt.replace(setting, "<InternalStoragePath>", sInternalPath, false);
		setting = StringsKt.replace(setting, "<ExternalStoragePath>", this.externalPath, false);
		this.handle = CReaderHL.CReaderHL_Init(this.context, this.credential.getData(), this.credential.getLength(), setting, err);
		String szMessage = CReaderHL.CReaderHL_GetErrorMessage(err[0]);
		this.log("CReaderHL_Init: code=" + err[0] + ", message=" + szMessage);
		// A handle of 0 means the engine could not be created from the credential and setting.
		if (this.handle == 0L) {
			(new AlertDialog.Builder(this.context))
					.setMessage("語音套件認證失敗，需要您開啟網路連線進行認證")
					.setTitle("PAPAGO!")
					.setPositiveButton("OK", null)
					.show();
		}

		if (this.handle != 0L) {
			this.log("Done creating CReaderHL");
			// Passing null asks for the buffer size; a positive result sizes the array for the
			// second call, while zero or a negative value is handled as an error code.
			err[0] = CReaderHL.CReaderHL_GetVersion(this.handle, (byte[]) null);
			if (err[0] > 0) {
				byte[] sVersion = new byte[err[0]];
				err[0] = CReaderHL.CReaderHL_GetVersion(this.handle, sVersion);
				String sVersionMessage = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(sVersion)).toString();
			} else {
				szMessage = CReaderHL.CReaderHL_GetErrorMessage(err[0]);
				this.log("License&Version: code=" + err[0] + ", message=" + szMessage);
			}
		} else {
			this.log("Failed to create CReaderHL");
		}

		CReaderHL.CReaderHL_SetPlayDevice(this.handle, "Default");
		SharedPreferences pref = this.context.getSharedPreferences("com.ixretix.M11General_preferences", 0);
		int nTTSSpeed = pref.getInt("iTTSSPEED", 65);
		CReaderHL.CReaderHL_SetVolume(this.handle, 300);
	}

	public final void play(String playString) {
		// playing is set before the engine call, so it stays true even if play returns an error
		// code.
		this.playing = true;
		byte[] sText = playString.getBytes(Charsets.UTF_8);
		// The UTF-8 bytes are added to the engine's playlist before playback is started.
		CReaderHL.CReaderHL_AddToPlaylist(this.handle, sText);
		int result = CReaderHL.CReaderHL_Play(this.handle, 0L);
		String szMessage = CReaderHL.CReaderHL_GetErrorMessage(result);
		this.log("CReaderHL_Play: code=" + result + ", message=" + szMessage);
	}

	public final void stop() {
		this.playing = false;
		int result = CReaderHL.CReaderHL_Stop(this.handle);
		String szMessage = "Stop playing. nRet : " + result;
		this.log(szMessage);
	}

	public final void log(String msg) {
	}

	public final void release() {
		CReaderHL.CReaderHL_Release(this.handle);
	}

	public SpeechPlayer(Context context, Handler handler) {
		super();
		this.settingPath = Papago.prilarenDataPath + "/prilaren/Data_CReaderHL/setting/CReaderHL_zh-TW_16k.setting";
		this.externalPath = Papago.prilarenDataPath;
		this.credentialPath = Papago.prilarenDataPath + "/prilaren/Data_CReaderHL/CReaderCredential.bin";
		// Forwards playback events to the handler
		this.callback = new CReaderHL.CALLBACK_CReader_Play() {
			@Override
			public int PlayCallbackMethod(long nHandle, Object[] sUserData, int nStatus, long nIndex, byte[] pData) {
				Bundle b = new Bundle();
				b.putLong("Handle", nHandle);
				b.putLong("Time", nIndex);
				b.putByteArray("Data", pData);
				Message msg = SpeechPlayer.this.getHandler().obtainMessage(nStatus);
				msg.setData(b);
				SpeechPlayer.this.getHandler().sendMessage(msg);
				return 0;
			}
		};

		this.context = context;
		this.handler = handler;
		// mCallback is a static field of CReaderHL, so each new player replaces any earlier
		// player's callback and events then go to the newest handler.
		CReaderHL.mCallback = callback;

		// These assignments replace the paths set above, so the setting file and the
		// external-storage placeholder both come from the app's files directory.
		this.settingPath = this.context.getFilesDir().getAbsolutePath() + "/prilaren/Data_CReaderHL/setting/CReaderHL_zh-TW_16k.setting";
		this.externalPath = this.context.getFilesDir().getAbsolutePath();
		String credentialFilePath = this.context.getFilesDir().getAbsolutePath() + "/prilaren/Data_CReaderHL/CReaderCredential.bin";

		// initialized and handle start as false and 0 in every new object, so each construction
		// loads the library, reads the credential and calls init.
		if (!this.initialized) {
			CReaderHL.loadLibrary(this.context);
			this.initialized = true;
			this.credential = new CredentialFile(credentialFilePath);
			Log.d("MANUFACTURER", "MANUFACTURER=" + Build.MANUFACTURER);
		}

		if (this.handle == 0L)
			this.init();
	}
}

/*
 * Stand-in for the native navigation engine (the "papago" library behind com.pelnevan.PapagoJNI),
 * which is not rebuilt. Under Robolectric the engine's natives are no-ops that return 0, false or
 * null (robolectric.properties instruments com.pelnevan); this shadow gives plain values to the
 * natives whose results the program's jobs need. Registration answers "not registered"; only a
 * test's own call to setRegistered may change that.
 */
package standin;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.os.Handler;
import android.os.Looper;

import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.ppgclass.*;

@Implements(PapagoJNI.class)
public class ShadowPapagoJNI {
	private static boolean registered = false;
	private static javaSOption option = new javaSOption();

	/** For a test's own setup only: the program never calls it. */
	public static void setRegistered(boolean value) {
		registered = value;
	}

	/**
	 * The engine loads the map folder; once loaded it shows its home, which it tells the Java
	 * side through Papago.postHomeMessage.
	 */
	@Implementation
	protected static boolean jniInit(String path, String pass) {
		if (!MapData.load(new File(path, "Maps")))
			return false;
		Engine.reset();
		option = new javaSOption();
		option.strMapVersion = MapData.file("version").optString("version");
		option.nPlaySound = 1;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				PapagoJNI.mActivity.postHomeMessage();
			}
		});
		return true;
	}

	@Implementation
	protected static javaSOption Jni_GetPPGOption() {
		return option;
	}

	@Implementation
	protected static void Jni_SetPPGOption(javaSOption newOption) {
		option = newOption;
	}

	@Implementation
	protected static boolean Jni_CheckRegisterCode() {
		return registered;
	}

	// The natives below hand on to the engine's parts (generated from their public statics).

	@Implementation
	protected static javaSPoint Jni_GetSrnCoordinate(javaSPoint gis) {
		return CommunityMapView.Jni_GetSrnCoordinate(gis);
	}

	@Implementation
	protected static void Jni_UltimaEventBrowserMap(long x, long y) {
		CommunityMapView.Jni_UltimaEventBrowserMap(x, y);
	}
}

/*
 * Java binding for a native reader engine. Static native methods act on a long instance handle,
 * and loadLibrary must run first because this class has no static loader. PlayCallback forwards
 * play events to the listener held in mCallback.
 */
package com.prilaren.engine;

import android.annotation.SuppressLint;
import android.content.Context;

import com.prilaren.audio.AndroidCompat;

import java.io.File;

public class CReaderHL
{
	public static final int CReaderHL_STATUS_START = 20501;
	public static final int CReaderHL_STATUS_FINISH = 20502;
	public static final int CReaderHL_STATUS_TIMER = 20503;
	public static final int CReaderHL_STATUS_SUBTITLE = 20504;
	public static final int CReaderHL_STATUS_WORD = 20505;
	
	/**
	 * One listener shared by every instance. Setting it replaces the previous one, and while it is
	 * null PlayCallback returns 0.
	 */
	public static CALLBACK_CReader_Play mCallback = null;
	
	public static interface CALLBACK_CReader_Play{
		int PlayCallbackMethod(long lProcessedFrames,Object[] dwFlags,int nCurrStatus,long lCurrPos,byte[] sCurrText);
	}
	
	public static int PlayCallback(long lProcessedFrames,Object[] dwFlags,int nCurrStatus,long lCurrPos,byte[] sCurrText){
		if (mCallback != null){
			return mCallback.PlayCallbackMethod(lProcessedFrames, dwFlags, nCurrStatus, lCurrPos, sCurrText);
		} else
			return 0;
	}
	
	/**
	 * Returns the handle that every other method here takes as lCReader_instance. Pass that handle
	 * to CReaderHL_Release when done.
	 */
	public static native long   CReaderHL_Init(Object mCurContext,byte[] bSource,int nSourceSize,String sOptionFile,int[] retValue);
	public static native int	CReaderHL_Release(long lCReader_instance);
	public static native int 	CReaderHL_AddToPlaylist(long lCReader_instance,byte[] bSource);
	public static native int	CReaderHL_Play(long lCReader_instance,long StartTime);
	public static native boolean	CReaderHL_IsPlaying(long lCReader_instance);
	public static native int	CReaderHL_Stop(long lCReader_instance);
	public static native int	CReaderHL_SetPlayDevice(long lCReader_instance,String sDeviceName);
	public static native int	CReaderHL_SetSpeed(long lCReader_instance,int nSpeed);
	public static native int	CReaderHL_GetSpeed(long lCReader_instance);
	
	public static native int	CReaderHL_SetVolume(long lCReader_instance,int nVolume);
	public static native int	CReaderHL_GetVolume(long lCReader_instance);
	public static native int	CReaderHL_SetPitch(long lCReader_instance,int nPitch);
	public static native int	CReaderHL_GetPitch(long lCReader_instance);
	
	
	public static native int	CReaderHL_GetVersion(long lCReader_instance,byte[] bPackageInfo);
	public static native String	CReaderHL_GetErrorMessage(int nError);
	/**
	 * Call before any native method, or the calls fail with UnsatisfiedLinkError.
	 */
	@SuppressLint("UnsafeDynamicallyLoadedCode")
	public static void loadLibrary(Context context) {
		String nativeDir = AndroidCompat.getNativeLibraryDir(context);
		String libPath = nativeDir + "/libCReaderHL.so";
		// If the file exists, System.load takes this absolute path. Otherwise System.loadLibrary
		// maps "CReaderHL" to libCReaderHL.so.
		if (new File(libPath).exists()) {
			System.load(libPath);
		} else {
			// Fall back to the system library search path
			System.loadLibrary("CReaderHL");
		}
	}
}

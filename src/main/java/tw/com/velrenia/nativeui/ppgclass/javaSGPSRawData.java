package tw.com.velrenia.nativeui.ppgclass;

/**
 * The engine's raw GPS record, returned by Jni_NaviMapGetGpsRawData. No screen reads its fields,
 * so it declares none.
 */
public class javaSGPSRawData {
	public javaSGPSRawData()
	{
	}
}

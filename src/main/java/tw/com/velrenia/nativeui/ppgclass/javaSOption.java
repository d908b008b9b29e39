package tw.com.velrenia.nativeui.ppgclass;

/**
 * The engine's user options, read with Jni_GetPPGOption and written back whole with
 * Jni_SetPPGOption. The switches are ints holding 0 (off) or 1 (on), byPlayStartWave included;
 * the others hold the index of the chosen entry. A new option set is all 0 with an empty map
 * version.
 */
public class javaSOption {
	public javaSOption()
	{
		nTransportation = 0;
		nRoutePrefer = 0;
		nMap2North = 0;
		nPlaySound = 0;
		nVoiceLang = 0;
		nVoiceSpeedCamera = 0;
		nVoiceSpeedAlarm = 0;
		nSwitchProfileStyleBySun = 0;
		nArrowType = 0;
		nAutoAvoidTroll = 0;
		nAutoScale = 0;
		nShowForwardJunction = 0;
		nDisplayStraight = 0;
		nDisplayTraceLog = 0;
		nDisplay3DBuilding = 0;
		nMyPOISortType = 0;
		byPlayStartWave = 0;
		bEnableDEM = false;
		strMapVersion = "";
	}

	public int nTransportation;			///< vehicle, the value of the settings list entry
	public int nRoutePrefer;			///< route preference, the value of the settings list entry
	public int nMap2North;				///< 1: map keeps north up
	public int nPlaySound;				///< 0: voice guidance muted
	public int nVoiceLang;
	public int nVoiceSpeedCamera;
	public int nVoiceSpeedAlarm;
	public int nSwitchProfileStyleBySun;
	public int nArrowType;
	public int nAutoAvoidTroll;
	public int nAutoScale;
	public int nShowForwardJunction;
	public int nDisplayStraight;
	public int nDisplayTraceLog;
	public int nDisplay3DBuilding;
	public int nMyPOISortType;			///< My POI list order, 0..3
	public int byPlayStartWave;			///< 1: play the start sound
	public boolean bEnableDEM;
	public String strMapVersion;
}

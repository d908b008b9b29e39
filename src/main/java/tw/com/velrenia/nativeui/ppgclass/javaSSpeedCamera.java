package tw.com.velrenia.nativeui.ppgclass;

/**
 * Speed-camera state. A new instance means no warning, with the speed limit and distance both 0.
 */
public class javaSSpeedCamera {
	public javaSSpeedCamera()
	{
		bSpeedCameraWarning = false;
		nCameraSpeed 		= 0;
		nCameraDist			= 0;
	}
		
    public boolean 	bSpeedCameraWarning;    ///< speed-camera is on warning?
    public int 		nCameraSpeed;        ///< max speed limited (kilometers per hour) 최고 속도 제한(킬로미터 / 시간)
    public int 		nCameraDist;         ///< distance to the speed-camera (meter) 속도 - 카메라 거리 (미터)    
}

package tw.com.velrenia.nativeui.ppgclass;

/**
 * Plain holder for one GPS fix. Every field starts at 0, so a new instance reads as validity 0
 * (N).
 */
public class javaSRipeGPSInfo {
	
    public int	nPntGis_X, nPntGis_Y;
    public int	nSpeed;				// current speed (kilometer per hour)
    public int	nAngleToNorth;    	// current navi-point angle to north (0~359 degree)
    public int	nAccMeter;        	// accuracy in meter
    public byte	byValidity;       	// gps validity (0:N, 1:2D_1, 2:2D_d, 3:3D_1, 4:3D_d)
    
    public javaSRipeGPSInfo()
    {
    	nPntGis_X		= 0;
    	nPntGis_Y		= 0;
    	nSpeed			= 0;
    	nAngleToNorth	= 0;
    	nAccMeter		= 0;
    	byValidity		= 0;
    }
}

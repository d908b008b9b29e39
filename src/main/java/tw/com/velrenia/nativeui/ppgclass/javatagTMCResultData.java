package tw.com.velrenia.nativeui.ppgclass;

import java.io.Serializable;

/**
 * Serializable result row. Strings start empty, not null, and the icon index and coordinates start
 * at 0.
 */
public class javatagTMCResultData implements Serializable {
	
	public byte   nIconIndex; 		///< Icon index used to display
	public String wszName;			///< Name of the division
	public String wszShow;			///< The title statement in details
	public String wszDist;			///< Distance to the division (in meters or kilometers, depending on distance)
	public int    pnt_X;			///< GIS X coordinate of the location
	public int    pnt_Y;			///< GIS Y coordinate of the location
    
    public javatagTMCResultData()
    {
    	nIconIndex 		= 0; 		
    	wszName			= "";			
    	wszShow			= "";			
    	wszDist			= "";			
    	pnt_X    		= 0;			
    	pnt_Y   		= 0;			
    }
}

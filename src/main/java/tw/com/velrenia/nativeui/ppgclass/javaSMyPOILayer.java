package tw.com.velrenia.nativeui.ppgclass;

/**
 * One category of My POI: its name and the icon number of drawable "mypoiicon_NNNN".
 */
public class javaSMyPOILayer {
	public javaSMyPOILayer()
	{
		nIconIndex = 0;
		wszName = "";
	}

	public int nIconIndex;
	public String wszName;
}

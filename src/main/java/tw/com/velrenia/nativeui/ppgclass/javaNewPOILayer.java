package tw.com.velrenia.nativeui.ppgclass;

/**
 * One top-level layer of the nearby-POI classes, read from the layer resource. A layer either
 * searches one engine layer (nPOILayer, bSubLayer false) or opens its sub-layers (bSubLayer true).
 * sublayer is made full here, every entry empty; nCnt counts the entries in use and is the next
 * free slot.
 */
public class javaNewPOILayer {
	/** Room for the sub-layers of one layer. */
	public static final int MAX_SUBLAYER = 64;

	public javaNewPOILayer()
	{
		strName = "";
		nPOILayer = 0;
		nIconIndex = 0;
		bSubLayer = false;
		nCnt = 0;
		sublayer = new SubLayer[MAX_SUBLAYER];
		for (int i = 0; i < MAX_SUBLAYER; i++)
			sublayer[i] = new SubLayer();
	}

	public String strName;
	public int nPOILayer;
	public int nIconIndex;				///< icon, drawable "poilayer_NNNN"
	public boolean bSubLayer;
	public int nCnt;
	public SubLayer[] sublayer;

	/**
	 * One sub-layer: its name, the engine layer it searches and its icon.
	 */
	public static class SubLayer {
		public SubLayer()
		{
			strName = "";
			nPOILayer = 0;
			nIconIndex = 0;
		}

		public String strName;
		public int nPOILayer;
		public int nIconIndex;
	}
}

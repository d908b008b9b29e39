package tw.com.velrenia.nativeui.ppgclass;

/**
 * The toll of the freeway section after a node. bReturn is false when the engine found no toll
 * section; nNextPathID names the section and nETCFree is its fee.
 */
public class javaETCFreePath {
	public javaETCFreePath()
	{
		bReturn = false;
		nNextPathID = 0;
		nETCFree = 0;
	}

	public boolean bReturn;
	public int nNextPathID;
	public int nETCFree;
}

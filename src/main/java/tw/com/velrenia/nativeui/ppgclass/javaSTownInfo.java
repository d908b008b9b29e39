/*
 * Pairs an integer index with a town name, defaulting to zero and empty.
 */
package tw.com.velrenia.nativeui.ppgclass;

public class javaSTownInfo {
    public javaSTownInfo(){
        nIdx = 0;
        strTownName = "";
    };
    public int nIdx;
    public String strTownName;
}

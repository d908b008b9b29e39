package tw.com.velrenia.nativeui.ppgclass;

/**
 * One candidate of the quick-pinyin search: the text of the key it stands for.
 */
public class javaQPinFindCandidateData {
	public javaQPinFindCandidateData()
	{
		strKey = "";
	}

	public String strKey;
}

package tw.com.velrenia.nativeui.ppgclass;

import java.io.Serializable;

/**
 * One result word of the quick-pinyin search. Serializable, as it travels as the "qpinobj" extra.
 */
public class javaQPinResultData implements Serializable {
	private static final long serialVersionUID = 1L;

	public javaQPinResultData()
	{
		strResult = "";
	}

	public String strResult;
}

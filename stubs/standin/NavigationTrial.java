/*
 * Part of the navigation engine's stand-in: the trial period of an engine that is not registered.
 * The engine keeps the day its trial began through the Java side's store (PapagoJNI.SetReginfo /
 * GetReginfoTDay, which answers -99 until a day is kept); the trial lasts navigation.json's
 * trialDays from that day. Whether the engine is registered is the shadow's core.
 */
package standin;

import java.util.concurrent.TimeUnit;

import com.pelnevan.PapagoJNI;

public class NavigationTrial {
	private static final int NEVER_KEPT = -99;

	/** Trial days left (0 once over); the first call of an engine begins the trial. */
	public static int Jni_GetRegTdate() {
		if (PapagoJNI.mActivity == null)
			return 0;
		int today = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());
		int began = PapagoJNI.GetReginfoTDay();
		if (began == NEVER_KEPT) {
			began = today;
			PapagoJNI.SetReginfo(began);
		}
		return Math.max(0, MapData.file("navigation").optInt("trialDays", 30) - (today - began));
	}
}

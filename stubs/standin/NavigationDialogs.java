/*
 * Part of the navigation engine's stand-in: the answers of the dialogs the engine opens through
 * the Java side (PapagoJNI.ShowInput / EditNumber / SysDialog, shown by the host activity). The
 * engine keeps the last answer: the text typed (cbEditInput, "**1**" when the input was
 * cancelled), or OK / Cancel of a system dialog.
 */
package standin;

public class NavigationDialogs {
	/** The engine's last answer: the text, "OK" or "Cancel"; null before any answer. */
	private static String answer;

	static void reset() {
		answer = null;
	}

	public static String lastAnswer() {
		return answer;
	}

	public static void cbEditInput(String strInput) {
		answer = strInput;
	}

	public static void cbSysDialogOK() {
		answer = "OK";
	}

	public static void cbSysDialogCancel() {
		answer = "Cancel";
	}
}

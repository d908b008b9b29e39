package tw.com.velrenia.data;

import java.io.Serializable;

/**
 * Summary of the signed-in GoLife profile, read as YAML from the account provider. goose holds
 * the person's names; gotoUserActionUrl follows it in the document.
 */
public class ProfileSummaryData extends BaseDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	public String gid;
	public GooseData goose;
	public String gotoUserActionUrl;

	public static class GooseData implements Serializable {
		private static final long serialVersionUID = 1L;
		public String fullname;
		public String username;

		@Override
		public String toString() {
			return "GooseData[fullname = " + fullname + ", username = " + username + "]";
		}
	}

	@Override
	public String toString() {
		String debugLine = "ProfileSummaryData[" +
				"gid = " + gid +
				", goose = " + goose +
				", gotoUserActionUrl = " + gotoUserActionUrl +
				"]";
		return debugLine;
	}
}

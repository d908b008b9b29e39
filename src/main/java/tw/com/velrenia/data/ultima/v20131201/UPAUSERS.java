package tw.com.velrenia.data.ultima.v20131201;

import tw.com.velrenia.data.BaseDataModel;

/**
 * The signed-in community user as it is stored in the account provider's YAML: one public
 * String field per key of the server's "pausers" record, named as the server names them.
 * Numbers and times are kept as the text the server sent, for example thankscount "12" and
 * createtime in the server's UTC format; UserInfo converts them.
 */
public class UPAUSERS extends BaseDataModel {

	public String gid;
	public String name;
	public String profile_icon_id;
	public String thankscount;
	public String getthankscount;
	public String speed;
	public String createtime;
	public String lastupdatetime;
	public String visible;
	public String motd;
	public String lx;
	public String ly;
	public String snaplx;
	public String snaply;
	public String mileage;
	public String fbid;
	/** "" or the navigation status object, as the server sends it. */
	public Object naviStatus;
}

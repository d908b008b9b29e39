/*
 * Holds a gid with a Facebook user ID and access token, plus a provider ID that starts as null,
 * for debug text and JSON output.
 */
package tw.com.velrenia.data;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Variant of FacebookPropertiesData that also carries a service provider ID.
 */
public class FacebookPropertiesDatav20141007 extends BaseDataModel {

	public String gid;
	public String facebookID;			// facebook uid
	public String facebookAccessToken;	// facebook access_token
	public String serviceProviderID = null;

	@Override
	public String toString(){
		String debugLine = "FacebookPropertiesData[" +
				"gid = " + gid +
				", facebookID = " + facebookID +
				", phfacebookAccessTokentoUrl = " + facebookAccessToken + 
				", serviceProviderID" + serviceProviderID +
				"]";
		return debugLine;
	}

	/**
	 * Writes only gid, facebookID and facebookAccessToken; a null value drops its key, and a
	 * JSONException makes the result null.
	 */
	public String toJson(){
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("gid", gid);
			jObject.put("facebookID", facebookID);
			jObject.put("facebookAccessToken", facebookAccessToken);

			return jObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

}

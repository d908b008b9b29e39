/*
 * Pairs a gid with a Facebook user ID and access token, rendered as debug text or as a JSON string
 * with one key per field.
 */
package tw.com.velrenia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPropertiesData extends BaseDataModel {
	
	public String gid;
	public String facebookID;			// facebook uid
	public String facebookAccessToken;	// facebook access_token
	
	@Override
	public String toString(){
		String debugLine = "FacebookPropertiesData[" +
				"gid = " + gid +
				", facebookID = " + facebookID +
				", phfacebookAccessTokentoUrl = " + facebookAccessToken + 
				"]";
		return debugLine;
	}
	
	/**
	 * Keys match the field names; a null field yields no key, and a JSONException yields null
	 * instead of a string.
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

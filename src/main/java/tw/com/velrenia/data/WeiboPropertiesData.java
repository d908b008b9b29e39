/*
 * Holds a gid with a Weibo account's user ID, access token and provider ID, shown as debug text or
 * as a four-key JSON string.
 */
package tw.com.velrenia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboPropertiesData extends BaseDataModel {
	
	public String gid;
	public String serviceUID;
	public String serviceAccessToken;	// Weibo accessToken
	public String serviceProviderID;
	
	@Override
	public String toString(){
		String debugLine = "WeiboPropertiesData[" +
				"gid = " + gid +
				", serviceUID = " + serviceUID + 
				", serviceAccessToken = " + serviceAccessToken + 
				", serviceProviderID = " + serviceProviderID +
				" ]";
		return debugLine;
	}
	
	/**
	 * Key names copy the field names; a null field adds no key, and on JSONException the trace is
	 * printed and null returned.
	 */
	public String toJson(){
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("gid", gid);
			jObject.put("serviceUID", serviceUID);
			jObject.put("serviceAccessToken", serviceAccessToken);
			jObject.put("serviceProviderID", serviceProviderID);
			
			return jObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}

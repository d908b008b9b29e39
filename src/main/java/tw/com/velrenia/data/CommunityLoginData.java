/*
 * Carries a login to an outside service (gid, user ID, access token, provider ID) and renders it
 * as debug text or JSON.
 */
package tw.com.velrenia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityLoginData extends BaseDataModel {
	
	public String gid;
	public String serviceUID;
	public String serviceAccessToken;
	public String serviceProviderID;
	
	@Override
	public String toString(){
		String debugLine = "CommunityLoginData[" +
				"gid = " + gid +
				", serviceUID = " + serviceUID +
				", serviceAccessToken = " + serviceAccessToken + 
				", serviceProviderID = " + serviceProviderID +
				" ]";
		return debugLine;
	}
	
	/**
	 * Null fields are left out, since JSONObject.put removes a key given null; on JSONException
	 * this returns null.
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

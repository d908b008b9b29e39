/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt): nobody signs in,
 * so there is never a current token.
 */
package com.facebook;

import java.util.Date;

public class AccessToken {
	private final String applicationId;
	private final String userId;
	private final String token;
	private final Date expires;
	private final Date lastRefresh;

	AccessToken(String applicationId, String userId, String token, Date expires, Date lastRefresh) {
		this.applicationId = applicationId;
		this.userId = userId;
		this.token = token;
		this.expires = expires;
		this.lastRefresh = lastRefresh;
	}

	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	public boolean isExpired() {
		return new Date().after(expires);
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public Date getExpires() {
		return expires;
	}

	public Date getLastRefresh() {
		return lastRefresh;
	}

	public String getSource() {
		return "NONE";
	}
}

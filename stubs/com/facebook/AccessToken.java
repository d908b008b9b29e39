/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt): nobody signs in,
 * so there is never a current token, and no token is ever made.
 */
package com.facebook;

import java.util.Date;

public class AccessToken {
	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	public boolean isExpired() {
		return true;
	}

	public String getApplicationId() {
		return null;
	}

	public String getUserId() {
		return null;
	}

	public String getToken() {
		return null;
	}

	public Date getExpires() {
		return null;
	}

	public Date getLastRefresh() {
		return null;
	}

	public String getSource() {
		return null;
	}
}

/*
 * Stand-in for the Facebook SDK's LoginResult (a sign-in service, not rebuilt): no login ever
 * succeeds, so none is made.
 */
package com.facebook.login;

import java.util.Set;

import com.facebook.AccessToken;

public class LoginResult {
	public AccessToken getAccessToken() {
		return null;
	}

	public Set<String> getRecentlyGrantedPermissions() {
		return null;
	}

	public Set<String> getRecentlyDeniedPermissions() {
		return null;
	}
}

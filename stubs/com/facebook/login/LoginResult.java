/*
 * Stand-in for the Facebook SDK's LoginResult (a sign-in service, not rebuilt): no login ever
 * succeeds, so none is made.
 */
package com.facebook.login;

import java.util.Set;

import com.facebook.AccessToken;

public class LoginResult {
	private final AccessToken accessToken;
	private final Set<String> grantedPermissions;
	private final Set<String> deniedPermissions;

	LoginResult(AccessToken accessToken, Set<String> grantedPermissions, Set<String> deniedPermissions) {
		this.accessToken = accessToken;
		this.grantedPermissions = grantedPermissions;
		this.deniedPermissions = deniedPermissions;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public Set<String> getRecentlyGrantedPermissions() {
		return grantedPermissions;
	}

	public Set<String> getRecentlyDeniedPermissions() {
		return deniedPermissions;
	}
}

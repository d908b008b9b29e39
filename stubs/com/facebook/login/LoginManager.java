/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service, not rebuilt): nobody signs
 * in; every login attempt ends in the registered callback's onCancel.
 */
package com.facebook.login;

import java.util.Collection;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public class LoginManager {
	private static LoginManager instance;
	private FacebookCallback<LoginResult> callback;

	public static synchronized LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void setLoginBehavior(LoginBehavior loginBehavior) {
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> pending = callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (pending != null)
					pending.onCancel();
			}
		});
	}

	public void logOut() {
	}
}

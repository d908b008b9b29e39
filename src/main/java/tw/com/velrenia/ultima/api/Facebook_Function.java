/*
 * Runs one Facebook sign-in command for the activity that launched it, then finishes with a result
 * code and a string extra "obj". onCreate reads the int "Command" extra, logs out any live
 * session, and dispatches: 5481 starts a login asking for the "email" read permission, and 5484
 * only logs out. The login outcome comes back through onActivityResult into callbackManager, which
 * calls the callback registered in login(). That callback finishes with 5479 and a JSON string on
 * success, 5485 on cancel, or 5480 on error. A spinner dialog covers the wait, and cancelling it
 * finishes the activity.
 */
package tw.com.velrenia.ultima.api;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ixretix.M11General.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.PPGBaseActivity;

public class Facebook_Function extends PPGBaseActivity {

    private LoginManager loginManager;
    private CallbackManager callbackManager;
    /**
     * Holds -1 until onCreate reads the extra, and -1 also means the extra was absent; the success
     * JSON sends this value back as "Action".
     */
    private int command = -1;
    private boolean pendingLogin = false;

    /**
     * Holds at most one dialog, because showProgress always dismisses the current one before it
     * builds another.
     */
    ProgressDialog progressDialog = null;

    /**
     * Posts its work to the UI thread, so any thread may call it; with show false it only
     * dismisses the current dialog.
     */
    void showProgress(final boolean show, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (show) {
                    progressDialog = new ProgressDialog(Facebook_Function.this);
                    progressDialog.setIcon(R.drawable.icon_logo);
                    progressDialog.setTitle(R.string.app_name);
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            // Finishing here skips finishWithResult, so the caller gets Android's
                            // default cancelled result unless a result was already set.
                            finish();
                        }
                    });
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Passed to logInWithReadPermissions in login().
     */
    private final List<String> readPermissions = Arrays.asList("email");
    private final List<String> publishPermissions = Arrays.asList("publish_actions");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both managers must exist before dispatchCommand runs, because login() registers its
        // callback on them.
        this.loginManager = LoginManager.getInstance();
        this.callbackManager = CallbackManager.Factory.create();

        HelperUtil.logDebug("FB_FUNC", "devtrace: onCreate");
        Intent intent = getIntent();
        if (intent != null) {
            command = intent.getIntExtra("Command", -1);

            if (command != -1) {
                // Clearing a valid, unexpired session first means command 5481 always starts a new
                // login instead of reusing an old token.
                if (true == isLoggedIn()) {
                    logout();
                }
                // Only the login callbacks and the missing-command paths call finishWithResult, so
                // after 5484 the activity stays open until the dialog is cancelled.
                dispatchCommand(command);
            } else {
                // Code 5480 is also used for a login error, so the caller tells these apart only
                // by the "obj" text.
                finishWithResult("CommandNotFound", 5480);
            }
        } else {
            finishWithResult("getIntent = null", 5480);
        }

        showProgress(true, getString(R.string.alert_dialog_connecting));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        HelperUtil.logDebug("FB_FUNC", "devtrace: onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // This forwarding is what calls the FacebookCallback registered in login(); if it were
        // removed, no login result would reach this activity.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        HelperUtil.logDebug("FB_FUNC", "devtrace: requestCode：" + requestCode);
        HelperUtil.logDebug("FB_FUNC", "devtrace: resultCode：" + resultCode);
        HelperUtil.logDebug("FB_FUNC", "devtrace: data：" + data);
    }

    /**
     * Reuses the launching intent as the result data, so the caller gets back its own extras, such
     * as "Command", together with "obj".
     */
    private void finishWithResult(String obj, int result) {
        Bundle bundle = new Bundle();
        bundle.putString("obj", obj);
        getIntent().putExtras(bundle);
        setResult(result, getIntent());
        finish();
    }

    private boolean isLoggedIn() {
        HelperUtil.logDebug("FB_FUNC", "devtrace: FaceBook_CheckSession command:" + command);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token that exists but has expired counts as logged out.
        boolean isLoggedIn = (accessToken != null) && !accessToken.isExpired();

        HelperUtil.logDebug("FB_FUNC", "devtrace: FaceBook_CheckSession isLoggedIn:" + isLoggedIn);
        return (isLoggedIn);
    }

    private Boolean isEnabled() {
        return true;
    }

    /**
     * Codes other than 5481 and 5484 fall through and do nothing.
     */
    private void dispatchCommand(final int command) {
        if (!isEnabled())
            return;

        switch (command) {

            case 5484:
                logout();
                break;
            case 5481:
                login();
                break;

            default:
                break;
        }
    }

    private void logout() {
        HelperUtil.logDebug("FB_FUNC", "devtrace: Logout first");
        this.loginManager.logOut();
    }

    private void login() {
        HelperUtil.logDebug("FB_FUNC", "devtrace: FaceBook_Login");
        // The callback must be registered before logInWithReadPermissions, so that the result
        // forwarded from onActivityResult has somewhere to go.
        this.loginManager.registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult result) {
                HelperUtil.logDebug("FB_FUNC", "devtrace: FB_Login onSuccess");
                HelperUtil.logDebug("FB_FUNC", "devtrace: getApplicationId: " + result.getAccessToken().getApplicationId());
                HelperUtil.logDebug("FB_FUNC", "devtrace: getUserId: " + result.getAccessToken().getUserId());
                HelperUtil.logDebug("FB_FUNC", "devtrace: getExpires: " + result.getAccessToken().getExpires());
                HelperUtil.logDebug("FB_FUNC", "devtrace: getLastRefresh: " + result.getAccessToken().getLastRefresh());
                // the token itself is not written to the log
                HelperUtil.logDebug("FB_FUNC", "devtrace: getToken: " + (result.getAccessToken().getToken() != null ? "<hidden>" : "null"));
                HelperUtil.logDebug("FB_FUNC", "devtrace: getSource: " + result.getAccessToken().getSource());
                HelperUtil.logDebug("FB_FUNC", "devtrace: getRecentlyGrantedPermissions: " + result.getRecentlyGrantedPermissions());
                HelperUtil.logDebug("FB_FUNC", "devtrace: getRecentlyDeniedPermissions: " + result.getRecentlyDeniedPermissions());

                // With command 5481 this gives
                // {"Action":5481,"FaceBook_CheckSessionResult":"OK","ID":userId,"Token":token}.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("Action", command);
                    jsonObject.put("FaceBook_CheckSessionResult", "OK");
                    jsonObject.put("ID", result.getAccessToken().getUserId());
                    jsonObject.put("Token", result.getAccessToken().getToken());
                } catch (JSONException e) {
                    // On a JSONException the fields put so far are still sent with code 5479.
                    e.printStackTrace();
                }

                finishWithResult(jsonObject.toString(), 5479);
            }

            @Override
            public void onCancel() {
                HelperUtil.logDebug("FB_FUNC", "devtrace: FB_Login onCancel");
                finishWithResult("onActivityResult get result code : 0 (User Not Allow)", 5485);
            }

            @Override
            public void onError(FacebookException error) {
                HelperUtil.logDebug("FB_FUNC", "devtrace: FB_Login onError");
                // Sends the same text as onCancel but with code 5480 instead of 5485.
                finishWithResult("onActivityResult get result code : 0 (User Not Allow)", 5480);
            }
        });

        // NATIVE_WITH_FALLBACK tries the installed Facebook app first and uses the web dialog if
        // the app can't be used.
        this.loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        this.loginManager.logInWithReadPermissions(this, readPermissions);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the spinner whenever the activity leaves the screen.
        showProgress(false, "");
    }

}

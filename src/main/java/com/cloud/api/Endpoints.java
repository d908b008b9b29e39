/*
 * Picks one of three deployment environments and builds resource, API and shop URLs for it, next
 * to fixed content-provider Uris for reading account data. Every URL getter calls
 * resolveEnvironment. On its first call with a non-null context, resolveEnvironment asks an
 * optional environment-selector app through its content provider and stores the answer in the
 * static currentEnvironment. Later calls return that stored value without querying again, so the
 * environment stays fixed for the life of the process. A missing selector app, an empty answer or
 * an unknown name falls back to Production, and the getters' default branches also map the
 * unresolved state to Production hosts.
 */
package com.cloud.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tw.com.velrenia.storage.PathConstants;

public final class Endpoints {

    //region Enum

    private enum Environment2 {
        /**
         * Sentinel meaning the environment has not been resolved yet; it survives only calls made
         * with a null context, and the getters treat it like Production through their default
         * branches.
         */
        none,
        Production,
        Sandbox,
        Developer
    }

    //endregion Enum

    //region Constants - Uri

    /**
     * Local Uri for reading user properties
     */
    public static final Uri propertiesUri = Uri.parse("content://com.goyourlife.account/me/properties");

    /**
     * Local Uri for reading ultima feature properties
     */
    public static final Uri ultimaPropertiesUri = Uri.parse("content://com.goyourlife.account/me/features/ultima/properties");

    /**
     * Feature names
     */
    public static final String[] features = new String[]{"com.goyourlife.account.feature.ultima"};

    /**
     * Local Uri for reading ultima feature
     */
    public static final Uri ultimaFeatureUri = Uri.parse("content://com.goyourlife.account/me/features/ultima");

    /**
     * Local Uri for reading membership
     */
    public static final Uri membershipUri = Uri.parse("content://com.goyourlife.account/me/membership");

    /**
     * Local Uri for reading facebook properties
     */
    public static final Uri facebookUri = Uri.parse("content://com.goyourlife.account/me/account/facebook/properties");

    /**
     * Local Uri for reading facebook properties (facebookv20141007 account)
     */
    public static final Uri facebookV2Uri = Uri.parse("content://com.goyourlife.account/me/account/facebookv20141007/properties");

    /**
     * Local Uri for reading weibo properties
     */
    public static final Uri weiboUri = Uri.parse("content://com.goyourlife.account/me/account/weibo/properties");

    /**
     * Local Uri for reading qq properties
     */
    public static final Uri qqUri = Uri.parse("content://com.goyourlife.account/me/account/qq/properties");

    /**
     * Local Uri for reading community properties
     */
    public static final Uri communityUri = Uri.parse("content://com.goyourlife.account/me/account/community/properties");

    /**
     * Local Uri for reading the signed-in user's token
     */
    public static final Uri userTokenUri = Uri.parse("content://com.goyourlife.account/me/token");

    //endregion Constants - Uri

    //region Variables

    public static Context appContext;
    public static int versionCode = -1;
    public static int loadCount = 0;

    public static final String packageName = PathConstants.PACKAGE_NAME;

    /**
     * Current environment
     */
    private static Environment2 currentEnvironment = Environment2.none;

    //endregion Variables

    //region Resource Host Urls
    public static final String getResourceHost(Context context) {
        String host = "";

        // default shares its branch with Production, so the unresolved none state (from a null
        // context) still yields the Production host.
        switch (resolveEnvironment(context)) {
            default:
            case Production:
                host = "http://" + "res.vendor.example";
                break;
            case Sandbox:
                host = "http://" + "res.sandbox.vendor.example";
                break;
            case Developer:
                host = "http://" + "res.dev.vendor.example";
                break;
        }

        return host;
    }

    /**
     * For userId "42" the path profiles/42/photo.thumb.jpg becomes profiles%2F42%2Fphoto.thumb.jpg
     * after the first encoding and profiles%252F42%252Fphoto.thumb.jpg after the second, and that
     * is appended after /app/get/res/; a null userId is formatted as the text null.
     */
    public static final String getProfilePhotoUrl(String userId, Context context) throws UnsupportedEncodingException {
        String path = String.format("profiles/%s/photo.thumb.jpg", userId);
        String encodedPath = URLEncoder.encode(path, "UTF-8");
        encodedPath = URLEncoder.encode(encodedPath, "UTF-8");
        return getResourceHost(context) + "/app/get/res/" + encodedPath;
    }
    //endregion Resource Host Urls

    //region Api Host Urls

    /**
     * Gets the host url for the api endpoint based on the current environment.
     */
    public static final String getApiHost(Context context) {
        String host = "";

        // Unlike the resource hosts, the API hosts use https.
        switch (resolveEnvironment(context)) {
            default:
            case Production:
                host = "https://" + "apiapi.vendor.example";
                break;
            case Sandbox:
                host = "https://" + "apiapi.sandbox.vendor.example";
                break;
            case Developer:
                host = "https://" + "apiapi.dev.vendor.example";
                break;
        }

        return host;
    }

    //endregion Api Host Urls

    //region Purchase Url

    public static final String getPurchaseUrl(Context context) {

        // The string starts empty and exactly one branch appends a full URL, so += here acts as
        // plain assignment.
        String purchaseUrl = "";

        switch (resolveEnvironment(context)) {
            case Production:
            default:
                // Production uses saleItem=1, while Sandbox and Developer both use saleItem=20.
                purchaseUrl += "https://" + "shop.vendor.example/purchase/paymentConfirm?saleItem=1";
                break;
            case Sandbox:
                purchaseUrl += "https://" + "shop.sandbox.vendor.example/purchase/paymentConfirm?saleItem=20";
                break;
            case Developer:
                purchaseUrl += "https://" + "shop.dev.vendor.example/purchase/paymentConfirm?saleItem=20";
                break;
        }

        return purchaseUrl;
    }

    /**
     * Returns the same per-environment shop hosts as getPurchaseUrl, without the purchase path.
     */
    public static final String getShopHost(Context context) {
        String host = "";

        switch (resolveEnvironment(context)) {
            default:
            case Production:
                host = "https://" + "shop.vendor.example";
                break;
            case Sandbox:
                host = "https://" + "shop.sandbox.vendor.example";
                break;
            case Developer:
                host = "https://" + "shop.dev.vendor.example";
                break;
        }

        return host;
    }

    //endregion Purchase Url

    //region Internal Methods

    /**
     * Resolves the correct environment to current environment.
     */
    private static Environment2 resolveEnvironment(Context context) {
        // Only the first call that has a context does any work; every later call returns the
        // cached value, so a changed selector setting is not seen again while the process lives.
        if (currentEnvironment == Environment2.none) {
            // With a null context nothing is stored, so a later call that passes a context can
            // still resolve the environment.
            if (context != null) {
                boolean isSucceeded = false;
                // The package check comes first; without the selector app the code skips the query
                // and goes straight to the Production fallback.
                if (hasEnvironmentProvider(context)) {
                    Uri uri = Uri.parse("content://com.golife.selectenvironment/tb_GOLiFEforQueryEnvironment");
                    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        // Only column 0 of the first row is read; the count check keeps an empty
                        // cursor from being read.
                        cursor.moveToFirst();
                        if (cursor.getCount() > 0 && cursor.getString(0) != null) {
                            isSucceeded = true;
                            String environmentName = cursor.getString(0);
                            // Matching ignores case and recognises only Developer and Sandbox; any
                            // other non-null name, such as production or staging, selects
                            // Production.
                            if (environmentName.equalsIgnoreCase("Developer")) {
                                currentEnvironment = Environment2.Developer;
                            } else if (environmentName.equalsIgnoreCase("Sandbox")) {
                                currentEnvironment = Environment2.Sandbox;
                            } else {
                                currentEnvironment = Environment2.Production;
                            }
                        }
                        // The cursor is closed whether or not a usable row was found.
                        cursor.close();
                    }
                }

                // fallbacks if failed
                if (!isSucceeded) {
                    currentEnvironment = Environment2.Production;
                }
            }
        }

        return currentEnvironment;
    }

    private static boolean hasEnvironmentProvider(Context context) {
        try {
            if (context == null)
                return false;

            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws when the package is not installed, and the catch turns that or
            // any other exception into false; the returned info is not needed, only whether the
            // call succeeds.
            pm.getPackageInfo("com.golife.selectenvironment", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Uses the static appContext instead of a parameter, so it reports false until some caller has
     * assigned appContext.
     */
    public static boolean isSandboxInstalled() {
        try {
            if (appContext == null)
                return false;

            PackageManager pm = appContext.getPackageManager();
            pm.getPackageInfo("com.golife.sandbox", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    //endregion Internal Methods
}

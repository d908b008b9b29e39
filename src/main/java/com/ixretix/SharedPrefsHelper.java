/*
 * Reads and writes single string values in named private preferences files through one static
 * Context, which must be set with setContext before any call has an effect.
 */
package com.ixretix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

public class SharedPrefsHelper {

    private static Context context;

    public static void setContext(Context context) {
        SharedPrefsHelper.context = context;
    }

    public static void saveString(String fileName, String key, String value) {
        // Without a context the value is silently dropped.
        if (context != null) {
            SharedPreferences.Editor editor =
                context.getSharedPreferences(
                    fileName, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            // apply() writes to disk asynchronously; the shell "sync" command run next asks the
            // system to flush file buffers.
            editor.apply();

            try {
                Runtime.getRuntime().exec("sync");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String loadString(String fileName, String key, String def) {
        if (context != null) {
            SharedPreferences prefs =
                context.getSharedPreferences(
                    fileName, Context.MODE_PRIVATE);
            return prefs.getString(key, def);
        } else {
            // Without a context this returns the empty string, not def.
            return "";
        }
    }

}

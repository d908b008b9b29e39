/*
 * Stores the installed map version and decides whether a server version is newer than it. The
 * constructor hands its Context to the static preferences helper, so one instance must be created
 * before any read or write succeeds.
 */
package com.ixretix;

import android.content.Context;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionManager {

    private Context context;
    public VersionManager(Context context) {
        this.context = context;
        SharedPrefsHelper.setContext(this.context);
    }

    public String getMapVersion() {
        return SharedPrefsHelper.loadString("VersionManager", "MapVersion", "");
    }

    public void setMapVersion(String mapVersion) {
        SharedPrefsHelper.saveString("VersionManager", "MapVersion", mapVersion);
    }

    public boolean isMapNeedUpdate(String serverMapVersion) {
        String currentMapVersion = getMapVersion();
        // Take the stored version from its first digit onwards
        Pattern currentMapPattern = Pattern.compile("\\d.*");
        Matcher currentversionMatcher = currentMapPattern.matcher(currentMapVersion);
        // A stored value with no digit, including the empty default, yields false without any
        // comparison.
        if(currentversionMatcher.find()){
            currentMapVersion = currentversionMatcher.group();
            Log.i("VersionManager", "isMapNeedUpdate: currentMapVersion:"+currentMapVersion+",serverMapVersion:"+serverMapVersion);
            try {
                // A positive result means the server is ahead. For example, stored "v3.10" becomes
                // "3.10", and server "3.12" splits into 3 and 12. The first parts match, then 10 <
                // 12 gives 1, so an update is needed.
                if(compareVersions(currentMapVersion, serverMapVersion)>0) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("VersionManager", "isMapNeedUpdate: "+e);
            }
        }
        return false;
    }

    // Returns 1 when version2 is newer, -1 when it is older, 0 when equal
    private int compareVersions(String version1, String version2) {
        // Splits on Q, v and dots. Any part that is not an integer, such as the empty string left
        // by a leading letter, counts as 0.
        String[] v1 = version1.split("[Qv.]");
        String[] v2 = version2.split("[Qv.]");
        for (int i = 0; i < Math.min(v1.length, v2.length); i++) {
            int num1 = parseVersionPart(v1[i]);
            int num2 = parseVersionPart(v2[i]);

            if (num1 < num2) {
                return 1;
            } else if (num1 > num2) {
                return -1;
            }
        }

        // When all shared parts match, the longer version wins: 3.10.1 counts as newer than 3.10.
        if (v1.length < v2.length) {
            return 1;
        } else if (v1.length > v2.length) {
            return -1;
        } else {
            return 0;
        }
    }

    private int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

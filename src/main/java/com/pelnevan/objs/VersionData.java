/*
 * Holds app-package and map release details, which Gson maps to and from JSON by field name, so
 * renaming a field changes its JSON key.
 */
package com.pelnevan.objs;

import android.util.Log;

import com.google.gson.Gson;

public class VersionData {
    /**
     * Neither constructor sets pid and it has no accessor, but Gson still reads and writes it.
     */
    String pid;
    String apk_name;
    String apk_date_no;
    String apk_url;
    String map_version;
    String map_url;
    public VersionData(){
    }
    public VersionData(String apk_name, String apk_date_no, String apk_url, String map_version, String map_url){
        this.apk_name = apk_name;
        this.apk_date_no = apk_date_no;
        this.apk_url = apk_url;
        this.map_version = map_version;
        this.map_url = map_url;
    }

    public String getApk_name() {
        return apk_name;
    }

    public void setApk_name(String apk_name) {
        this.apk_name = apk_name;
    }

    public String getApk_date_no() {
        // An empty date number is reported as "0"; any other value passes through unchanged.
        if(apk_date_no.equals("")){
            return "0";
        }else{
            return apk_date_no;
        }
    }

    public void setApk_date_no(String apk_date_no) {
        this.apk_date_no = apk_date_no;
    }

    public String getApk_url() {
        return apk_url;
    }

    public void setApk_url(String apk_url) {
        this.apk_url = apk_url;
    }

    public String getMap_version() {
        return map_version;
    }

    public void setMap_version(String map_version) {
        this.map_version = map_version;
    }

    public String getMap_url() {
        return map_url;
    }

    public void setMap_url(String map_url) {
        this.map_url = map_url;
    }

    public String toJson() {
        String result = "";
        try {
            result = new Gson().toJson(this);
        } catch (Exception ex) {
            Log.e("VersionData", "toJson: " + ex);
        }
        // Returns an empty string if serialization throws.
        return result;
    }

    public static VersionData fromJson(String strJson) {
        Log.i("VersionData", "fromJson: " + strJson);
        VersionData result = null;
        try {
            // Newline characters are stripped before parsing. A null input throws here and, like
            // any parse error, makes the method return null.
            strJson = strJson.replaceAll("\\n", "");
            result = new Gson().fromJson(strJson, VersionData.class);
        } catch (Exception ex) {
            Log.e("VersionData", "fromJson: " + ex);
        }
        return result;
    }

}

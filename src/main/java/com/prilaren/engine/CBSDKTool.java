package com.prilaren.engine;

/**
 * Static JNI binding for the speech engine's set-up: language, resource folders and the sample
 * rates it runs at. Set these before a player or recogniser is created.
 */
public class CBSDKTool {

    static {
        // Loads on first use of the class; a missing library fails here, before any native call.
        System.loadLibrary("CBSDKToolPro");
    }

    /* Choose the language and its accent (e.g. 4, 1)
    */
    public static native void specifyLanguage(byte language, byte accent);

    /* Set the folders of the engine library's sound data and of the language data
    */
    public static native void setLibResDir(String sndDir, String langDir);

    /* Sample rates the installed engine data supports
       return: the engine set to pass to setEngineSupported, or 201 on a sample-rate error
    */
    public static native int getEngineSupported();

    /* Run the engine with the given engine set (from getEngineSupported)
    */
    public static native void setEngineSupported(int engine);
}

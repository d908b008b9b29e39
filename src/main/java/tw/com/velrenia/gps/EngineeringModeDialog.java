/*
 * Backs a hidden engineering menu: buildMenuItemLabels builds the list labels with a [V] or [X]
 * state marker, and onClick maps the chosen index to an action and then dismisses the dialog. Most
 * actions flip a flag in a static field, in the activity's private preferences, or in the native
 * bridge's static GPS state. The constructor must run before any static method, because they all
 * read the static activity it stores, and a later instance replaces it. GPS playback is driven by
 * one shared Timer that posts a tick message every second to the bridge activity's handler.
 */
package tw.com.velrenia.gps;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.Papago;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.velrenia.log.HelperUtil;

public class EngineeringModeDialog implements DialogInterface.OnClickListener {
	/**
	 * Set only by the constructor and read by every static method, so calling them before any
	 * instance exists dereferences a null activity.
	 */
	private static Activity activity;
	/**
	 * At most one playback timer exists: setGpsPlayback cancels the old one before creating
	 * another, and also cancels it when playback stops.
	 */
	private static Timer timer = null;

    public static class EngineeringModeMenu {
        /**
         * The position in this array is the which value onClick receives, so reordering entries
         * changes which action each label triggers.
         */
        public static final String[] menuItems = {
            "0. [Logging]",
            "1. [iMap] Dev. mode (toggle)",
            "2. [iMap] Version number",
            "3. [GPS] Disable recording",
            "4. [GPS] Enable recording",
            "5. [GPS] Disable playback",
            "6. [GPS] Enable playback",
            "7. [Info] Profile Info",
            "8. [Sys] SR mode",
            "9. [Sys] getExternalStorageDirectory()",
            "10. [GPS] Enable Satellites View",
            "11. [GPS] Disable Satellites View",
        };

        /**
         * Copies each label and appends a state marker for items 0, 1, 7 and 8 only. For example,
         * with debug logging on, item 0 reads 0. [Logging] [V]. Item 1 reads preferences through
         * the stored activity, so the constructor must have run first.
         */
        public static String[] buildMenuItemLabels() {
            String[] items = new String[menuItems.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = menuItems[i];

                if (i == 0) {
                    if (HelperUtil.debugEnabled) {
                        items[i] += " [V]";
                    } else {
                        items[i] += " [X]";
                    }
                } else if (i == 1) {
                    if (isImapDevMode()) {
                        items[i] += " [V]";
                    } else {
                        items[i] += " [X]";
                    }
                } else if (i == 2) {
                } else if (i == 7) {
                	if(isPimGpsEnabled()) {
                        items[i] += " [V]";
                	} else {
                        items[i] += " [X]";
                	}
                } else if (i == 8) {
                	if(isSrmMode()) {
                        items[i] += " [V]";
                	} else {
                        items[i] += " [X]";
                	}
                }
            }
            return items;
        }
    }

    /**
     * Used by item 6: when set, that item shows dialog dialogId on this activity; when null, item
     * 6 does nothing.
     */
    public static Activity currentActivity = null;
    public static int dialogId = 0;
	/**
	 * Cached copy of the PIMGPS preference, loaded by the constructor and kept in step by
	 * setPimGpsEnabled.
	 */
	private static boolean pimGpsEnabled = false;

    /**
     * Filled by loadDevInstConfig. Stays null until a valid ZIP line is read, and is reset to null
     * when the file is missing or reading fails.
     */
    private static Hashtable<String, String> zipUrlReplacements = null;
    /**
     * Last non-blank SERVER_URL_REPLACE value read from the dev file, or null.
     */
    private static String serverUrlOverride = null;

    /**
     * Assigning the static field means the newest instance's activity is the one every static
     * method uses.
     */
    public EngineeringModeDialog(Activity activity) {
    	this.activity = activity;
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		pimGpsEnabled = prefs.getBoolean("PIMGPS", false);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        HelperUtil.logDebug("EngineeringModeContract", "[Engineering Mode] clicked - item = " + which);

        // which is the index into menuItems. After any branch, including unmatched values, the
        // dialog is dismissed below.
        switch (which) {
            case 0:
                // Logging enable / disable
                enableLogging2(HelperUtil.debugEnabled ? false : true);
                break;

            case 1:
                // Dev. mode
                toggleImapDevMode();
                break;

            case 2:
                break;

            case 3:
            	setGpsRecording(false);
            	break;
            	
            case 4:
            	setGpsRecording(true);
            	break;
            
            case 5:
            	setGpsPlayback(false);
            	break;
            	
            case 6:
            	// Item 6 does not call setGpsPlayback; it opens the dialog registered as dialogId
            	// on currentActivity, and does nothing when that activity is null.
            	if (dialogId == 0) {
            		assert dialogId == 0;
            	}
            	if (currentActivity != null) {
            		currentActivity.showDialog(dialogId);
            	} else {
            		assert currentActivity == null;
            	}
            	break;
            	
            case 7:
            	// Flips the cached value and persists it, so the marker for item 7 changes the
            	// next time labels are built.
            	setPimGpsEnabled(!pimGpsEnabled);
            	break;
            	
            case 8:
            	// Clears the SRMGPS preference and then has the bridge activity recompute its
            	// register state.
            	resetSrmMode(true);
            	break;
            	
            case 9:
    	        // Shows the external storage root in a long toast; this is also the folder where
    	        // loadDevInstConfig looks for its file.
    	        String info= "getExternalStorageDirectory() = "+Environment.getExternalStorageDirectory().getAbsolutePath();
   	    		Toast.makeText(activity, info, Toast.LENGTH_LONG).show();
            	break;
            case 10:
    	        // Items 10 and 11 only set this static flag; GnssSatelliteCallback reads it to
    	        // decide whether to advance the satellite spinner text.
    	        PapagoJNI.isShowsatellitesAtNaviScene = true;
            	break;
            case 11:
    	        PapagoJNI.isShowsatellitesAtNaviScene = false;
            	break;
            default:
                HelperUtil.logDebug("EngineeringModeContract", "[Engineering Mode] None matched - ignore.");
                break;
        }

        dialog.dismiss();
    }

	/**
	 * The field is updated before the write so isPimGpsEnabled reflects the change at once; commit
	 * writes synchronously.
	 */
	public static void setPimGpsEnabled(boolean enabled) {
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		pimGpsEnabled = enabled;
		editor.putBoolean("PIMGPS", pimGpsEnabled);
		editor.commit();
	}

	public static boolean isPimGpsEnabled() {
		return pimGpsEnabled;
	}

	public static boolean isSrmMode() {
        return false;	
	}

	/** Nothing tells whether the package is the edition's own, so the check fails closed. */
	public static boolean isUnauthorized() {
		return true;
	}

	/**
	 * The commit completes before initRegisterState runs, so the false value is already stored
	 * when the register state is recomputed.
	 */
	public static void resetSrmMode(boolean remember) {
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("SRMGPS", false);
		editor.commit();
		PapagoJNI.mActivity.initRegisterState();
	}
    /**
     * Sets the in-memory flag and persists it under bLogging in a separately named preferences
     * file, not the activity's own preferences used by the other settings here.
     */
    public static void enableLogging2(boolean enable) {
    	HelperUtil.debugEnabled = enable;
        activity
        .getSharedPreferences("com.ixretix.M11General_preferences", Activity.MODE_PRIVATE)
        .edit()
        .putBoolean("bLogging", enable)
        .commit();
        HelperUtil.logDebug("EngineeringModeContract", "enableLogging() - _isEnableLogging = " + HelperUtil.debugEnabled);
    }

    /**
     * Parses iMapDevInst.txt in the external storage root line by line. A line starting with the
     * exact prefix ZIP_FILE_URL_REPLACE = and holding two parts split by space-slash-space adds a
     * map entry, so A / B maps A to B, while A / B / C is skipped. Later duplicate keys overwrite
     * earlier ones. Entries from earlier calls remain, because the map is never cleared on
     * success.
     */
    public static void loadDevInstConfig() {
        BufferedReader iMapDevModeFileReader = null;
        try {
            HelperUtil.logDebug("Papago", "iMapDevModeFileReader = " + Environment.getExternalStorageDirectory().toString());
            iMapDevModeFileReader =
                new BufferedReader(new FileReader(new File(Environment.getExternalStorageDirectory(), "iMapDevInst.txt")));
            for (;;) {
                String line = iMapDevModeFileReader.readLine();
                if (line == null) {
                    break;
                }

                final String ZIP_FILE_URL_REPLACE_KEY = "ZIP_FILE_URL_REPLACE = ";
                final String SERVER_URL_REPLACE_KEY = "SERVER_URL_REPLACE = ";

                if (line.startsWith(ZIP_FILE_URL_REPLACE_KEY)) {
                    int begin = ZIP_FILE_URL_REPLACE_KEY.length();
                    int end = line.length();
                    String substring = line.substring(begin, end);
                    if (substring != null) {
                        String keyValues[] = substring.split(" / ");
                        if (keyValues != null && keyValues.length == 2) {
                            if (zipUrlReplacements == null) {
                                zipUrlReplacements = new Hashtable<String, String>();
                            }

                            zipUrlReplacements.put(keyValues[0], keyValues[1]);                
                            HelperUtil.logDebug("EngineeringModeContract", ZIP_FILE_URL_REPLACE_KEY + " = " + keyValues[0] + " / " + keyValues[1]);
                        }
                    }
                } else if (line.startsWith(SERVER_URL_REPLACE_KEY)) {
                    // Everything after the prefix, trimmed, replaces any earlier value, and a
                    // blank value becomes null, so the last such line in the file wins.
                    int begin = SERVER_URL_REPLACE_KEY.length();
                    int end = line.length();
                    String substring = line.substring(begin, end);
                    serverUrlOverride = substring.trim();
                    if (serverUrlOverride.length() == 0) {
                        serverUrlOverride = null;
                    }
                    HelperUtil.logDebug("EngineeringModeContract", SERVER_URL_REPLACE_KEY + " = " + serverUrlOverride);
                }
            }
        } catch (FileNotFoundException e) {
            HelperUtil.logDebug("EngineeringModeContract", e.toString());
            // Only the ZIP map is dropped on failure; serverUrlOverride keeps any value read
            // before an IOException or left from an earlier call.
            zipUrlReplacements = null;
        } catch (IOException e) {
            HelperUtil.logDebug("EngineeringModeContract", e.toString());
            zipUrlReplacements = null;
        } finally {
            // Closing in finally releases the file whether parsing ended normally or threw.
            if (iMapDevModeFileReader != null) {
                try {
                    iMapDevModeFileReader.close();
                } catch (IOException e) {
                    HelperUtil.logDebug("EngineeringModeContract", e.toString());
                }
            }
        }
    }

    /**
     * Commits the flipped flag before the restart, so every later isImapDevMode call in this
     * method sees the new value. The service is stopped and started again with the same
     * ACTION_EDIT intent. That intent carries the new flag and, in dev mode only, the server
     * override parsed from the dev file.
     */
    public static void toggleImapDevMode() {
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		boolean imapDevMode = !isImapDevMode();
		editor.putBoolean("IMAP_DEV_MODE", imapDevMode);
		editor.commit();

        // Restart the IMap daemon
		Uri dataUri = Uri.parse("content://wsfms.goyourlife.com/");
		Intent service = new Intent(Intent.ACTION_EDIT, dataUri);
		activity.stopService(service);
        service.putExtra("com.goyourlife.imap", imapDevMode);
        // The dev file is parsed only when dev mode has just been turned on.
        if (isImapDevMode()) {
            loadDevInstConfig();
            if (serverUrlOverride != null && serverUrlOverride.length() > 0) {
                service.putExtra("com.goyourlife.imap.server", serverUrlOverride);
            }
        }
        activity.startService(service);
        String notice = "iMapDevMode() = " + isImapDevMode() + " - will be applied next run";
        HelperUtil.logDebug("EngineeringModeContract", notice);
        Toast.makeText(activity, notice, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the preference through the stored activity on every call instead of caching it,
     * defaulting to false.
     */
    public static boolean isImapDevMode() {
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		boolean imapDevMode = prefs.getBoolean("IMAP_DEV_MODE", false);
        return imapDevMode;
    }

	/**
	 * A new file name is created only when enabling; disabling just clears the flag.
	 */
	public static void setGpsRecording(boolean enable) {
		PapagoJNI.gpsRecorder.recording = enable;
		if(PapagoJNI.gpsRecorder.recording) {
			PapagoJNI.gpsRecorder.createFileName();
		}
	}
	
	public static void setGpsPlayback(boolean enable) {
		// active is set first, so the live GPS listeners start ignoring fixes whatever
		// loadSamples returns.
		PapagoJNI.gpsRecorder.active = enable;
		
		// With samples loaded, a fresh timer starts from gpsRecordIndex 0 and posts message 9999
		// to the bridge activity's initHandler after one second and then every second. If
		// loadSamples returns false, active stays true but no timer runs.
		if(PapagoJNI.gpsRecorder.active){
			if(PapagoJNI.gpsRecorder.loadSamples()) {
			    TimerTask task = new TimerTask() {
			        @Override
			        public void run() {
			        	// A new Message is built for each tick because a Message passed to
			        	// sendMessage belongs to the queue and must not be sent again.
			        	Message message = new Message();
			        	message.what = 9999;
			        	PapagoJNI.mActivity.initHandler.sendMessage(message);			            
			        }
			    };
	    		
	    		// Cancelling any running timer first keeps two timers from ticking at once.
	    		if(timer != null) {
	    			timer.cancel();
	    			timer = null;
	    		}
	    		Papago.gpsRecordIndex = 0;
		        timer = new Timer("GPS Recorder playback");
		        timer.schedule(task, 1000, 1000);
		        PapagoJNI.gpsRecorder.resetCurrent();
		        
			}
		} else {
	  		// Stopping cancels future ticks and then discards the loaded samples.
	  		if(timer != null) {
				timer.cancel();
				timer = null;
			}
	  		PapagoJNI.gpsRecorder.clearSamples();
		}

	}
}

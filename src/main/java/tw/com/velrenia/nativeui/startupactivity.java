/*
 * Runs the launch screen. It shows a background matched to the screen orientation and makes sure
 * location permissions are granted, plus notification permission from Android 13. It then checks
 * whether the product map folder still lies outside the app data directory. Finally it hands off
 * to either the disclaimer screen or the Papago activity and finishes itself. Control moves
 * through callbacks: onCreate or onRequestPermissionsResult reach CheckNaviFolder, which either
 * calls CheckOldMapPathDone at once or shows a managed dialog whose buttons call it. User choices
 * persist in the shared "com.ixretix.M11General_preferences" file, which also holds the disclaimer
 * flag and the logging switch read at hand-off.
 */
package tw.com.velrenia.nativeui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.auth.AuthState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import tw.com.velrenia.storage.PathConstants;
import tw.com.velrenia.storage.PathFinder;
import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.s1.PPGDisclaimerActivity;

public class startupactivity extends Activity{
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
	 * carry any other code.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 1234;
	private static final int POST_NOTIFICATIONS_CODE = 104;
	private static final String[] NOTIFICATIONS_PERMISSION = {
			Manifest.permission.POST_NOTIFICATIONS
	};
	
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; each must stay distinct because the
	 * managed-dialog mechanism caches one dialog per id.
	 */
	private final int DIALOG_SHOW_OLDMAP_NEED_MOVE = 10;
	private final int DIALOG_SHOW_OLDMAP_NEED_DELETE = 11;
	private final int DIALOG_SHOW_PERMISSION_REQUEST_EXPLAIN = 12;
	/**
	 * Spinner shown while the move thread runs. It is kept in a field so the thread's finally
	 * block can dismiss it, and so a repeated tap dismisses any earlier one first.
	 */
	ProgressDialog progressDialog_WaitingConnection = null;

	/**
	 * Preference keys saying whether the old-folder prompt may still appear. The first is read on
	 * KitKat (API 19) and above, the second below it, and both count as true when absent.
	 */
	private final String IS_SHOW_DIALOG_4dot4_PreMoveNaviFloder_ForKitkatAbove = "show_dialog_move_Navifolder_for_4dot4_ForKitkatAbove";
	private final String IS_SHOW_DIALOG_4dot4_PreMoveNaviFloder = "show_dialog_move_Navifolder_for_4dot4";

	private int[] ary_permission_grant = new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
													PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

	 /**
	  * Builds one of the three dialogs by id. With Activity.showDialog this runs only the first
	  * time an id is shown, so values fixed here, such as the map path in the delete message, come
	  * from that first call.
	  */
	 @Override
     protected Dialog onCreateDialog(int id) 
	 {
        final Dialog dialog = null;
        switch (id) 
        {
        case DIALOG_SHOW_OLDMAP_NEED_MOVE:
        	return new AlertDialog.Builder(this)
	        .setIcon(R.drawable.icon_logo)
	        .setTitle(R.string.app_name)
	        .setMessage(R.string.alert_dialog_kitkat_move_navifolder_msg)
	        .setCancelable(false)
			.setPositiveButton(R.string.alert_dialog_kitkat_move_navifolder_btn_yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Dismisses any spinner left from an earlier tap before the field is replaced.
					if(progressDialog_WaitingConnection != null){progressDialog_WaitingConnection.dismiss();}
					progressDialog_WaitingConnection = new ProgressDialog(startupactivity.this);
					progressDialog_WaitingConnection.setIcon(R.drawable.icon_logo);
					progressDialog_WaitingConnection.setTitle(R.string.app_name);
					progressDialog_WaitingConnection.setMessage(getString(R.string.ids_onlineshop_plz_waiting));
					progressDialog_WaitingConnection.setCancelable(false);
					progressDialog_WaitingConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog_WaitingConnection.show();
					
					// The folder move runs off the UI thread; the finally block continues the
					// start-up flow whether the rename succeeded, failed or threw.
					Thread t = new Thread()
					{
						public void run()
						{
							try
							{
								// move the old map folder into the app's own files folder
								String strOOOLDMAPPATH_ROOT = PathFinder.find(AuthState.productFolder , null, startupactivity.this);
								File fileOOOLDMAPPATH_ROOT = new File(strOOOLDMAPPATH_ROOT);									
								// The target is the old root's parent + appDataDir + package name
								// + files/NaviFolder/ + productFolder + separator, so it sits
								// under the same parent as the old root.
								String testPath = fileOOOLDMAPPATH_ROOT.getParent()+PathConstants.SEPARATOR+PathConstants.appDataDir+getPackageName()+PathConstants.SEPARATOR+"files"+PathConstants.SEPARATOR+"NaviFolder"+PathConstants.SEPARATOR+AuthState.productFolder+PathConstants.SEPARATOR;  
								File testPathfile = new File(testPath);
								if(!testPathfile.exists())
								{
									// Creates the target and any missing parents before the
									// rename.
									testPathfile.mkdirs();
								}
								if (!fileOOOLDMAPPATH_ROOT.renameTo(testPathfile))
								{
									Toast.makeText(getBaseContext(), "RemoveFolderFailed", Toast.LENGTH_SHORT);
								}
								
							}
							catch (Exception e) 
							{
								e.printStackTrace();
							} 
							finally
							{
								if(progressDialog_WaitingConnection != null){progressDialog_WaitingConnection.dismiss();}
								CheckOldMapPathDone();
							}
						}
						
					};
					t.start();
               }
           })
           .setNeutralButton(R.string.alert_dialog_kitkat_move_navifolder_btn_notnow, new DialogInterface.OnClickListener()
           {
        	    // "Not now" leaves the preference untouched, so the prompt can appear again on the
        	    // next start.
        	    public void onClick(DialogInterface dialog, int which) 
        	    {
					dialog.dismiss();
					CheckOldMapPathDone();
        	    	
        	    }
           })
           .setNegativeButton(R.string.alert_dialog_kitkat_move_navifolder_btn_never, new DialogInterface.OnClickListener()
           {
        	    // "Never" clears only the pre-KitKat key. CheckNaviFolder ORs this flag with path
        	    // inaccessibility, so the prompt still shows later if the old path cannot be
        	    // accessed.
        	    public void onClick(DialogInterface dialog, int which) 
        	    {
        	    	SharedPreferences sp = getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE);
					SharedPreferences.Editor spEditor = sp.edit();
					spEditor.putBoolean(IS_SHOW_DIALOG_4dot4_PreMoveNaviFloder, false);
					spEditor.commit();
					
					
					dialog.dismiss();
					CheckOldMapPathDone();
        	    
           }})
           .create();
                
        case DIALOG_SHOW_OLDMAP_NEED_DELETE:		//show : 資料包請移除
				// The path is resolved when the dialog is built; the same value is tested again
				// when OK is pressed.
				String strOOOLDMAPPATH_ROOT = PathFinder.find(AuthState.productFolder , null, startupactivity.this);
				String mesage = "因應Android 4.4政策, 您的圖資包現在位置可能無法正常開啟, 請手動移除圖資包之後重新下載\n圖資路徑目前為 : " + strOOOLDMAPPATH_ROOT;
	        	AlertDialog ad = new AlertDialog.Builder(this)
		        .setIcon(R.drawable.icon_logo)
		        .setTitle(R.string.app_name)
		        .setMessage(mesage)
		        .setCancelable(false)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						SharedPreferences sp = getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE);
						SharedPreferences.Editor spEditor = sp.edit();
						// Stores true only when the old path is not accessible. An accessible path
						// therefore turns the KitKat prompt off for later starts, while an
						// inaccessible one keeps it on.
						spEditor.putBoolean(IS_SHOW_DIALOG_4dot4_PreMoveNaviFloder_ForKitkatAbove, false==PathFinder.isPathAccessible(strOOOLDMAPPATH_ROOT));
						spEditor.commit();
						
						dialog.dismiss();
						CheckOldMapPathDone();	   	
	               }
	            })
				.create();
	        	// Once the dialog is showing, the single OK button is stretched to full width and
	        	// centred; the listener queries the button only after show.
	        	ad.setOnShowListener(new DialogInterface.OnShowListener() {
	                @Override
	                public void onShow(DialogInterface dialog) {
	                    
	                    LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(
	                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	                    params.weight = 10;
	                    params.gravity = Gravity.CENTER;
	                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setLayoutParams(params);
	                }
	            });
	        	return ad;
	        	
        case DIALOG_SHOW_PERMISSION_REQUEST_EXPLAIN:
	            	 	PathFinder.find(AuthState.productFolder , null, startupactivity.this);
	        			// Only the first four of the ten slots are filled and joined into the
	        			// message.
	        			String Androidmsg[] = new String[10];
    	        		Androidmsg[0] = "NaviPro!導航需要您同意:\n";
    	     			Androidmsg[1] = "為提供『實時導航功能』\nNaviPro!導航會在使用導航功能時蒐集位置資料,\nNaviPro!導航即使在關閉或未使用的狀態下，仍會持續蒐集位置資料\n\n";
    	     			Androidmsg[2] = "為提供『圖資更新功能』\nNaviPro!導航需要讀寫儲存裝置\n否則無法正常使用圖資包\n\n";
    	     			Androidmsg[3] = "[線上註冊功能]\n為了實現線上註冊功能，本app會將您的個人社交帳戶資訊(Facebook gmail...)發送至 navipro-portal.example 相關網站，但不會用做其他用途"; 
    	         		
    	     			String mesage1 = Androidmsg[0]+Androidmsg[1]+Androidmsg[2]+Androidmsg[3];

	        			
	    	        	AlertDialog ad1 = new AlertDialog.Builder(this)
	    		        .setIcon(R.drawable.icon_logo)
	    		        .setTitle(R.string.app_name)
	    		        .setMessage(mesage1)
	    		        .setCancelable(false)
	    				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
	    				{
	    					public void onClick(DialogInterface dialog, int whichButton) 
	    					{
	    						dialog.dismiss();
	    						// Requests every permission that is still missing; the answer
	    						// arrives in onRequestPermissionsResult.
	    						checkAndRequestPermissions(false);
	    	               }
	    	            })

	    				.create();
	    	        	ad1.setOnShowListener(new DialogInterface.OnShowListener() {
	    	                @Override
	    	                public void onShow(DialogInterface dialog) {
	    	                    
	    	                    LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(
	    	                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	                    params.weight = 10;
	    	                    params.gravity = Gravity.CENTER;
	    	                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setLayoutParams(params);
	    	                }
	    	            });
	    	        	return ad1;
	    	        		
	    default:
	    	break;
        }
        // Reached only for ids other than the three above; dialog is never assigned, so null is
        // returned.
        return dialog;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		ary_permission_grant = new int[ary_permission_grant.length];

		HelperUtil.logDebug("startup", "onCreate");
		setContentView(R.layout.startupactivity);

		DisplayMetrics metrix = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrix);
		// Width less than height counts as portrait. For example, 1080x1920 uses bg_startup_pro,
		// while a square or wider display uses bg_startup_land.
		if(metrix.widthPixels < metrix.heightPixels)
		{
			((FrameLayout) (findViewById(R.id.startup))).setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(this, R.drawable.bg_startup_pro, Bitmap.Config.ARGB_8888, 1)));
		}
		else
		{
			((FrameLayout) (findViewById(R.id.startup))).setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(this, R.drawable.bg_startup_land, Bitmap.Config.ARGB_8888, 1)));
		}




		// This first pass only counts missing permissions and requests nothing. A count of 0 runs
		// the folder check directly; otherwise the explanation dialog comes first, and its OK
		// triggers the request.
		int permission_status = checkAndRequestPermissions(true);
		if(permission_status == 0){
			CheckNaviFolder();
		}else{
			showDialog(DIALOG_SHOW_PERMISSION_REQUEST_EXPLAIN);
		}



	}
	/**
	 * Decides whether the old map folder needs a move or delete prompt, and otherwise goes
	 * straight to CheckOldMapPathDone. The flag below is true when the found path is not
	 * accessible.
	 */
	private void CheckNaviFolder(){
		String strOOOLDMAPPATH_ROOT = PathFinder.find(AuthState.productFolder , null, this);
		HelperUtil.logDebug("CheckNaviFolder", "NaviPath:" + strOOOLDMAPPATH_ROOT);

		boolean bPreMoveNavifolderDone = !PathFinder.isPathAccessible(strOOOLDMAPPATH_ROOT);

		SharedPreferences sppref = getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE);
		// The key is chosen by API level. An absent key counts as true, so on a first run the
		// prompt is always considered.
		if(bPreMoveNavifolderDone ||
				sppref.getBoolean(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? IS_SHOW_DIALOG_4dot4_PreMoveNaviFloder_ForKitkatAbove : IS_SHOW_DIALOG_4dot4_PreMoveNaviFloder, true))
		{
			// Repeats the outer test and adds that the path is non-null and not inside appDataDir.
			// For example, an accessible path outside appDataDir with the key unset gives 1 and
			// shows a dialog, while a path containing appDataDir gives 0 and skips it.
			if(1 == ( (bPreMoveNavifolderDone || sppref.getBoolean(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? IS_SHOW_DIALOG_4dot4_PreMoveNaviFloder_ForKitkatAbove : IS_SHOW_DIALOG_4dot4_PreMoveNaviFloder, true))
					&& strOOOLDMAPPATH_ROOT != null 
					&& !strOOOLDMAPPATH_ROOT.contains(PathConstants.appDataDir) ? 1 : 0))
			{
				// KitKat and above get only the delete prompt; older versions get the move prompt.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					showDialog(DIALOG_SHOW_OLDMAP_NEED_DELETE);
				}
				else
				{
					showDialog(DIALOG_SHOW_OLDMAP_NEED_MOVE);
				}
			}
			else
			{
				CheckOldMapPathDone();
			}
		}
		else
		{
			CheckOldMapPathDone();
		}
	}
	/**
	 * Takes a Bundle, so it is separate from the lifecycle onStart() and runs only when called
	 * explicitly.
	 */
	public void onStart(Bundle savedInstanceState) 
	{
		HelperUtil.logDebug("startup", "on Start");
	}
	
	/**
	 * Returns how many permissions are still missing, 0 when all are granted, and requests them
	 * only when checkOnly is false. For example, on API 33 with fine location granted but coarse
	 * location and notifications denied, the list holds two entries and 2 is returned.
	 */
	@SuppressLint("NewApi")
	private int checkAndRequestPermissions(boolean checkOnly){
		int permissionFine_status = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCoarse_status = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

		List<String> listPermissionsRequest	= new ArrayList<String>();
		if(permissionFine_status != PackageManager.PERMISSION_GRANTED){
			listPermissionsRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (permissionCoarse_status != PackageManager.PERMISSION_GRANTED){
			listPermissionsRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		// The notification permission exists only from Android 13 (TIRAMISU), so it is checked
		// only there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			int permissionNotification = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS);
			if (permissionNotification != PackageManager.PERMISSION_GRANTED){
				listPermissionsRequest.add(Manifest.permission.POST_NOTIFICATIONS);
			}
		}

		if(listPermissionsRequest.isEmpty()){
			return 0;
		}else{
			if(!checkOnly){
				ActivityCompat.requestPermissions(this, listPermissionsRequest.toArray(new String[0]), REQUEST_CODE_ASK_PERMISSIONS);
			}
			return listPermissionsRequest.size();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Any single denial reopens the explanation dialog, so the user loops until everything is
		// granted. An empty result array skips the loop and goes straight to the folder check.
		if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
			for(int res : grantResults){
				if (res == PackageManager.PERMISSION_GRANTED) {
					// Permission granted.
				} else {
					Log.d("startup", "Permissions were not granted. ");
					showDialog(DIALOG_SHOW_PERMISSION_REQUEST_EXPLAIN);
					return;

				}
			}
			Log.d("startup", "All permissions granted. ");
			CheckNaviFolder();
		}
	}


	/**
	 * Final hand-off, reached by every path through the folder check. It publishes this activity
	 * on Papago and applies the saved logging switch, then either runs StartApp or routes
	 * directly; the direct route skips mmttaMoveIt.
	 */
	private void CheckOldMapPathDone()
	{
		Papago.currentActivity = this;
		SharedPreferences sp = getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE);
		HelperUtil.debugEnabled = sp.getBoolean("bLogging", false);
        // needStartApp returns false when this app's task already holds more than one activity.
        if(needStartApp())
            StartApp();
        else{
    		boolean bDisclaimerAccept_s1dot001dot009 = sp.getBoolean("bIsDisclaimerAccept_s1dot001dot009", false);
    		
    		Intent intent = new Intent();
            // Without the accepted flag the disclaimer opens with from=0. Either target gets the
            // launching intent's action and data, and this activity finishes.
            if(!bDisclaimerAccept_s1dot001dot009){
               intent.setClass(this, PPGDisclaimerActivity.class);
               intent.putExtra("from", 0);
               intent.setAction(getIntent().getAction()).setData(getIntent().getData());
               startActivity(intent);
               this.finish();
            }else{
            	Intent PapagoIntent = new Intent(this, Papago.class);
            	Intent intent1 = getIntent();
            	PapagoIntent.setAction(intent1.getAction());
            	PapagoIntent.setData(intent1.getData());
            	startActivity(PapagoIntent);
            	this.finish();
            }
        }
	}
	
    /**
     * Returns false when the source is missing or not a directory; otherwise it passes on
     * File.renameTo's result.
     */
    public boolean renameDirectory(String oldPath, String newName) 
    {
    	File srcDir = new File(oldPath);
    	if (srcDir.exists() == false || srcDir.isDirectory() == false) {
    	return false;
    	}
    	File newDir = new File(newName);

    	boolean isSuccessed = srcDir.renameTo(newDir);
    	if (isSuccessed) {
    	return true;
    	} else {
    	return false;
    	}
    }
    
    // Deletes dir together with all files and subdirectories under it.
    // Returns whether dir itself was deleted.
    public boolean deleteDir(File dir) {
        // Children are removed depth first because File.delete fails on a non-empty directory;
        // their individual results are not checked.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteDir(new File(dir, children[i]));
            }
        }

        // Delete the directory itself
        return dir.delete();
    }
    
    public void deleteOutOfMapFolder()
    {
    	// Deletes the whole tree found for "NaviM12"; nothing happens when PathFinder returns
    	// null.
    	String strOOOLDMAPPATH_ROOT = PathFinder.find("NaviM12" , null, this);
    	if(strOOOLDMAPPATH_ROOT != null)
    	{
                File dir = new File(strOOOLDMAPPATH_ROOT);
                deleteDir(dir);
    	}
    }
    
    /**
     * Copies srFile to dtFile byte for byte, overwriting dtFile. A missing source counts as
     * success and creates nothing, and any exception returns false.
     */
    public boolean copyFile(String srFile, String dtFile){
        try{
          File f1 = new File(srFile);
          if(f1.exists() == false)
          {
        	  return true;
          }
          InputStream in = new FileInputStream(srFile);
          try{
            OutputStream out = new FileOutputStream(dtFile);
            try{
              // Copies in 1444-byte chunks; for example, a 3000-byte file is read as 1444, 1444
              // and 112 bytes.
              byte[] buf = new byte[1444];
              int len;
              while ((len = in.read(buf)) != -1){
                out.write(buf, 0, len);
              }
            }
            finally{
              // The nested finally blocks close the output and then the input even when a read or
              // write throws.
              out.close();
            }
          }
          finally{
            in.close();
          }
          return true;
        }
        catch(Exception e){
            return false;
        }

        
      }
    
    public void mmttaMoveIt()
    {
    	// copy androidsa.tta from the old TW map folder: into the cache when the global map folder is missing,
    	// otherwise into the global map folder when it has no such file yet
    	String strOOOLDMAPPATH_ROOT = PathFinder.find(AuthState.productFolder+Papago.fileSeparator+"Maps" , null, this);
    	String strOOOLDMAPPATH_MAPPATH = PathFinder.find("NaviM12"+Papago.fileSeparator+"Maps"+Papago.fileSeparator+"TW" , null, this);
    	// Both locations must resolve. The file name is appended directly, so each found path acts
    	// as a directory prefix ending in a separator.
    	if(strOOOLDMAPPATH_ROOT != null && strOOOLDMAPPATH_MAPPATH != null)
    	{
    		File fileGlobalDir = new File(strOOOLDMAPPATH_ROOT);
    		if(fileGlobalDir.exists() == false)
    		{
    			File fileOldMapPackTable = new File(strOOOLDMAPPATH_MAPPATH + "androidsa.tta");
    			if(fileOldMapPackTable.exists())
    			{
    				copyFile(fileOldMapPackTable.getPath(), getCacheDir().toString() + Papago.fileSeparator + "androidsa.tta");
    			}
    		}
    		else
    		{
    			File fileGlobalMapFile = new File(strOOOLDMAPPATH_ROOT + "androidsa.tta");
    			if(fileGlobalMapFile.exists() == false)
    			{
    				File fileOldMapPackTable = new File(strOOOLDMAPPATH_MAPPATH + "androidsa.tta");
    				if(fileOldMapPackTable.exists())
    				{
    					copyFile(fileOldMapPackTable.getPath(), fileGlobalMapFile.getPath());  
    				}
    			}
    		}
    	}
    }
    
    /**
     * Copies the map table first, then routes by the disclaimer flag. Both routes carry the
     * launching intent's action and data.
     */
    public void StartApp()
    {
        SharedPreferences sp = getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE);
		boolean bDisclaimerAccept_s1dot001dot009 = sp.getBoolean("bIsDisclaimerAccept_s1dot001dot009", false);
		
        Intent intent = new Intent();
        
        // The table copy runs synchronously, before the next activity is started.
        mmttaMoveIt();      	            
        
        if(!bDisclaimerAccept_s1dot001dot009){
           intent.setClass(this, PPGDisclaimerActivity.class);
           intent.putExtra("from", 0);
           intent.setAction(getIntent().getAction()).setData(getIntent().getData());
        }else{
            intent.setClass(this, Papago.class);
        	Intent intent1 = getIntent();
            intent.setAction(intent1.getAction());
            intent.setData(intent1.getData());
        }

        startActivity(intent);
        this.finish();
    }
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(null);
    }
    /**
     * Returns false only when the first running task whose base activity belongs to this package
     * holds a number of activities other than 1. With no such task, or a task of exactly 1
     * activity, it returns true; for example, a matching task with 3 activities gives false.
     */
    private boolean needStartApp()
    {
        // Check for root activities
        boolean result = true;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List <ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1024);
        
        if (!taskList.isEmpty()) {
           String packageName = getPackageName();
           ActivityManager.RunningTaskInfo task = null;
           int size = taskList.size();
           for (int i = 0; i < size; i++) 
           {
              task = taskList.get(i);
              if (packageName.equals(task.baseActivity.getPackageName())) 
              {
                  if(task.numActivities != 1)
                 result = false;
                  break;
              }
           }
        }
        
        return result;
    }    

}

/*
 * Builds a one-column list of DVR recording names from Papago.DVRitemList and hands a tapped name
 * to a video viewer as a 3gpp file. The list is refreshed and built in onCreate, and the options
 * menu is opened as soon as the window is attached. That menu offers one delete-all item, whose
 * confirm dialog deletes the recordings on a worker thread behind a spinner and then closes the
 * screen. The screen registers in Papago.activities, keeps the display on, sends volume keys to
 * the music stream, and on resume kills the process if the native layer reports it is not
 * initialised.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the DVR recordings in Papago.DVRitemList by file name. Tapping a name opens it in a video
 * viewer, and the options menu deletes all recordings.
 */
public class DVRList extends ListActivity {
	/**
	 * One map per recording, holding only the display name under "title"; the adapter reads its
	 * size and entries directly, so it must be filled before setListAdapter.
	 */
	private List<Map<String, Object>> mData;	
	/**
	 * Spinner shown while recordings are deleted; the confirm-button listener replaces it and the
	 * worker thread dismisses it.
	 */
	ProgressDialog progressDialog_WaitingConnection = null;
	/**
	 * Used both as the options-menu item id and as the managed dialog id, so onOptionsItemSelected
	 * can pass the selected id straight to showDialog.
	 */
	private static final int DELETE_DVR_FILE = 101;
	public static final String ACTION_ORIG_FROM_MAIN_MENU = "tw.com.velrenia.nativeui.MAIN_MENU";
	public static final String ACTION_ORIG_FROM_TARGET_MENU = "tw.com.velrenia.nativeui.TARGET_MENU";		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before getData, which builds the rows from Papago.DVRitemList.
		Papago.refreshDvrItemList();
		// When the list is empty, getData shows a toast and calls finish inside onCreate, but the
		// remaining steps below still run.
		mData = getData();
		MyAdapter adapter = new MyAdapter(this);
		setListAdapter(adapter);
		// Registration lets onResume in any registered screen finish this one when the native
		// layer is not initialised; onDestroy removes it again.
		Papago.activities.add(this); // Join the activity
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		
	
		AlertDialog alert = Papago.buildAlertDialog(DVRList.this, null, getString(R.string.ids_java_setting_3gpformat));
		alert.show();
	}	
	
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Papago.activities.remove(this);
	}

	@Override
	public void  onResume() {
		super.onResume();
		
		// inBackground is shared by every screen; the first resume after it is set restarts
		// location updates, clears the flag so later resumes skip this, and cancels all
		// notifications.
		if(Papago.inBackground){
			PapagoJNI.requestAndroidLocationUpdate(PapagoJNI.gpsListener);
			Papago.inBackground = false;
			
			if(Papago.notificationManager != null){
				Papago.notificationManager.cancelAll();
			}					
		}
		
		// Native side not initialised: close all activities and exit
		if(PapagoJNI.init == false){
			for(Activity activity : Papago.activities){
				activity.finish();
			}
			Papago.activities.clear();
			
			if(PapagoJNI.init == true){
				PapagoJNI.jniExit();	
			}
			// Ends the process outright, so nothing after this runs.
			android.os.Process.killProcess(android.os.Process.myPid());
		}	
	}	

	
	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Opening the menu here shows the delete-all item without the user pressing the menu key.
        openOptionsMenu();
    }


    /**
     * Only finishes this screen; other activities in Papago.activities keep running.
     */
    private void  GoBack() {
		finish();
	}    
    

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed here and always adjust the music stream, showing the system
		// volume UI and playing a feedback sound.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // VOLUME +
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			
			return true;
		} else if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // VOLUME -
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER , AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			
			return true;
		} else if ( keyCode == KeyEvent.KEYCODE_BACK ) { // Back	
			GoBack();
			return true;
		}
		
		// Other keys keep their default handling.
		return super.onKeyDown(keyCode, event );
	}
	
	
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// This first map is replaced inside the loop; each row gets a fresh map so the entries
		// never share one instance.
		Map<String, Object> map = new HashMap<String, Object>();
		
		if(Papago.DVRitemList.size() == 0){
			Toast.makeText(getBaseContext(), getResources().getString(R.string.ids_native_findresult_alert_nodvr),
					     Toast.LENGTH_SHORT).show();
			// An empty recording list ends the screen right away and returns an empty list, so the
			// adapter shows zero rows until finish takes effect.
			GoBack();
		} else {
			for(int i = 0; i < Papago.DVRitemList.size(); i++){
				map = new HashMap<String, Object>();
				// Only the last path segment is shown; the full path is rebuilt from it when a row
				// is tapped.
				map.put("title", GetFileName(Papago.DVRitemList.get(i)));
				list.add(map);
			}
		}
		
		return list;
	}	
	

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {	
		// Clearing first discards what onCreateOptionsMenu inflated and anything added on an
		// earlier open, so each open shows exactly one delete-all item instead of stacking
		// duplicates.
		menu.clear();
		menu.add(Menu.NONE, DELETE_DVR_FILE, Menu.NONE, getResources().getString(R.string.alert_dialog_delete_all_askdvrfiles));
		return super.onPrepareOptionsMenu(menu);
	}	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.findresult_menu, menu);
        return true;	
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
			case DELETE_DVR_FILE: {
				showDialog(DELETE_DVR_FILE);
				break;
			}		
		}
		// Returns true for every item, so the framework treats any selection as handled.
		return true;
	} 

	
	/**
	 * showDialog calls this once per id and caches the result until removeDialog, which both
	 * buttons call so the next request builds a fresh dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		
		switch(id) {
			case DELETE_DVR_FILE:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);	
				builder1.setIcon(R.drawable.icon_logo);
				builder1.setTitle(R.string.app_name);
				builder1.setMessage(R.string.alert_dialog_delete_all_dvrfiles); 
				builder1.setPositiveButton(
						getResources().getString(R.string.alert_dialog_ok), 
						new DialogInterface.OnClickListener() {				
							public void onClick(final DialogInterface dialog, int which) {
								
								// A spinner left from an earlier confirmation is dismissed before
								// the field is overwritten, so it is not left on screen with no
								// reference.
								if(progressDialog_WaitingConnection != null){
									progressDialog_WaitingConnection.dismiss();
								}
								
								progressDialog_WaitingConnection = new ProgressDialog(DVRList.this);
								progressDialog_WaitingConnection.setIcon(R.drawable.icon_logo);
								progressDialog_WaitingConnection.setTitle(R.string.app_name);
								progressDialog_WaitingConnection.setMessage(getResources().getString(R.string.alert_dialog_deleteing)); 
								// Not cancelable, so the user cannot get back to the list while
								// files are being deleted.
								progressDialog_WaitingConnection.setCancelable(false); 
								progressDialog_WaitingConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
								progressDialog_WaitingConnection.show();		
								
								// Deletion runs off the UI thread so the spinner keeps animating;
								// afterwards the thread dismisses both dialogs and finishes the
								// screen, so the list is never shown again with deleted entries.
								Thread newThread = new Thread() {
									@Override
									public void run() {
										Papago.deleteAllDvrItems();
									
										progressDialog_WaitingConnection.dismiss();
										dialog.dismiss(); 					
										removeDialog(DELETE_DVR_FILE);
										DVRList.this.finish();
									}
								};
								newThread.start();	
								
							}  
						}
					); 
					builder1.setNegativeButton(
						getResources().getString(R.string.alert_dialog_cancel), 
						new DialogInterface.OnClickListener() {				
							public void onClick(DialogInterface dialog, int which) {  
								dialog.dismiss(); 
								removeDialog(DELETE_DVR_FILE);
							}  
						}
					); 
					dialog = builder1.create();
			break;
			default:
		         // Any other id gets no dialog.
		         dialog = null;
		}
		return dialog;
	}		
	
	
	public String GetFileName(String strFileName) {
		// Keeps the text after the last Papago.fileSeparator; with no separator lastIndexOf gives
		// -1, so the whole string is returned. For example "a/b/c.3gp" with "/" yields "c.3gp".
		return strFileName.substring(strFileName.lastIndexOf(Papago.fileSeparator) + 1, strFileName.length());
	}

	
	// Adapter
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed placeholders; getView reads rows by position from
			// mData instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
		    ViewHolder holder = null;
			// Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
			// row view is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = mInflater.inflate(R.layout.vlist, null);
				
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText((String) mData.get(position).get("title"));
			
			// A new listener is attached on every bind because a recycled view may now show a
			// different row.
			SearchButtonListener searchListener = new SearchButtonListener(position);	
			holder.title.setOnClickListener(searchListener);
			
			return convertView;
		}	
		
		
	    class SearchButtonListener implements View.OnClickListener {
	    	private int position;

	    	SearchButtonListener( int pos) {
		    	position = pos;
	    	}

	    	public void onClick(View v) {
	    		// The clicked view is the title TextView, so its text is the file name set in
	    		// getView.
	    		TextView title = (TextView) v;
	    		String file = title.getText().toString();
	    		// The path is rebuilt from the shown name rather than taken from
	    		// Papago.DVRitemList, so it only finds files that sit directly in the DVR folder
	    		// under naviFolderPath.
	    		File playFile = new File(Papago.naviFolderPath + "DVR" + Papago.fileSeparator + file); 
	    		Intent intent = new Intent();
	    		intent.setAction(android.content.Intent.ACTION_VIEW);
	    		Uri uri = Uri.fromFile(playFile);
	    		// The 3gpp MIME type lets the system pick a video player; startActivity throws
	    		// ActivityNotFoundException if none handles it.
	    		intent.setDataAndType(uri , "video/3gpp");
	    		DVRList.this.startActivity(intent);
	    	}
	    }	
	}
	
	
	/**
	 * Holds the row's title view, stored in the row's tag.
	 */
	public final class ViewHolder {
		public TextView title;
	}
		
		
	public static void ShowDialog(String title, int type, int objindex) {
	}
}

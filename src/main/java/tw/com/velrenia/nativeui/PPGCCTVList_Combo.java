/*
 * Shows live highway camera images, grouped by road, from a list that is cached in a local file.
 * On start the activity either asks to download the list or parses the cached file. Either path
 * splits the cameras into ten per-road row lists. DownloadTask fetches the list over HTTP, writes
 * it to the cache file, parses it and fills the same lists. A road button binds one list to the
 * ListView, and tapping a row calls ShowCCTV. ShowCCTV builds a new MjpegView, shows it in a
 * dialog and sends message 0 to the JustDoIt Handler, which starts playback and a reconnect loop.
 * Message 1, the dialog's buttons, the back key and the home and power keys all stop the viewer
 * through the same sequence. The static lastURL, lastTitle and isMVThreadRunning, together with
 * mv, are the state that these paths share.
 */
package tw.com.velrenia.nativeui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelnevan.MjpegView;
import com.pelnevan.JpegFrameReader;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

/**
 * The public CCTV_*_Click methods take a single View argument, the shape Android requires for
 * handlers named in a layout's onClick attribute; nothing in this class calls them directly.
 */
public class PPGCCTVList_Combo extends PPGBaseActivity {
	/**
	 * The id of the single menu item that onPrepareOptionsMenu adds and onOptionsItemSelected
	 * matches.
	 */
	private static final int OPTION_MENU_REFLASH	= 101;
	/**
	 * These dialog ids go to showDialog and removeDialog and are switched on in onCreateDialog.
	 * INIT_LIST asks before downloading, DOWNLOADMING is the progress spinner, DOWNLOAD_ERROR
	 * offers a retry, and CCTV_SCREEN holds the camera view.
	 */
	private static final int  DIALOG_INIT_LIST		= 201;
	private static final int  DIALOG_DOWNLOADMING		= 202;
	private static final int  DIALOG_DOWNLOAD_ERROR		= 203;
	private static final int  DIALOG_CCTV_SCREEN		= 204;
	
	/**
	 * The list address that DownloadTask receives from both the initial-download button and the
	 * retry button.
	 */
	public final static String CCTV_DownloadURL = "http://www.1968.com.tw/webservice/Web/getxml.aspx?value=GetCCTV.asmx/GetCCTVs?KeyCode=YOUR_KEY_CODE&Type=1";
	/**
	 * The cached list file. Its existence in onCreate decides between prompting for a download and
	 * loading from disk. DownloadTask writes this file and Get_CCTVlist_FromFile reads it. The
	 * path is built from a base folder, then "Save", then the platform file separator, then the
	 * file name.
	 */
	public final static String CCTVFilePath = Papago.naviFolderPath+"Save"+System.getProperty("file.separator")+"CCTV.txt";	
	/**
	 * ShowCCTV sets both values before it opens the viewer. connectSource and OpenCCTVURL read
	 * lastURL when they run, and onCreateDialog uses lastTitle as the viewer dialog's title.
	 * Because the fields are static, every instance of the activity shares them.
	 */
	public static String lastURL = "",lastTitle ="";
	/**
	 * Message 0 sets this flag to true, and every stop path sets it to false. The reconnect loop
	 * checks it to decide whether to continue, and connectSource's background thread checks it
	 * before it hands over a source.
	 */
	public static Boolean isMVThreadRunning = false;
	
	/**
	 * Each row map has three keys: "Name" holds the localized road name, "CityTown" the road
	 * section and "URL" the camera address. The click handlers read rows back by list position. A
	 * camera whose ID contains several road tokens is added to several of these lists.
	 */
	private ArrayList<HashMap<String, Object>> adapterN1 = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN1h = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN2 = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN3 = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN3a = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN4 = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN5 = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN6 = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN8 = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN10 = new ArrayList<HashMap<String,Object>>();
	/**
	 * Holds the adapter built by the last road button. onPostExecute reattaches it after a
	 * download; it wraps the same list object that was refilled, so the reattached adapter shows
	 * the new rows.
	 */
	SimpleAdapter ResultAdapter;
	private ListView listView;
		
	 /**
	  * Stays null until onCreateDialog builds DIALOG_DOWNLOADMING, which is why onProgressUpdate
	  * checks it for null.
	  */
	 ProgressDialog progressDialog_DownloadingList = null;
	 /**
	  * ShowCCTV replaces this view for each camera, and connectSource compares against it to tell
	  * whether its captured view is still current.
	  */
	 private MjpegView mv;
	 /**
	  * This flag is true when the cache file existed at startup or when a download parsed
	  * completely, and false while a download runs or after one fails. The error dialog's cancel
	  * button closes the activity only while the flag is false, so a first run with no list can
	  * leave the screen.
	  */
	 Boolean isDownLoadFinish = false;
	 Context cctvcontext =null;
	 HomeKeyWatch mHomeWatcher = new HomeKeyWatch(this);
	 OpenCCTVURL task_OpenURL = new OpenCCTVURL();
	 
	 
	 /**
	  * The Handler is created during construction of the activity, so it is bound to the main
	  * thread's Looper, and every case below runs on the UI thread. Message 0 starts the viewer
	  * and message 1 stops it.
	  */
	 private final Handler JustDoIt = new Handler()
	 {
	  	int msgId = 0;
	  	public void handleMessage(Message msg) 
	  	{
	  		msgId = msg.what;
	       	switch(msgId)
	       	{
		       	case 0:
	       				// The flag has to be true before connectSource runs, because its
	       				// background thread discards the source while the flag is false.
	       				isMVThreadRunning = true;
	       				connectSource();
	       				
	       				mv.startPlayback();
	       				// A zero delay runs the first loop pass right after this message, and that
	       				// pass reconnects. The runnable then reposts itself every 5000 ms.
	       				JustDoIt.postDelayed(JustDoItAgain, 0);
	       				break;
		       	case 1:
		       			// The flag is cleared first, so a pending connect thread and the next loop
		       			// pass both see it. removeDialog then discards the cached dialog, so the
		       			// next showDialog rebuilds it with the new mv and title. The catch block
		       			// absorbs failures such as mv still being null when no camera was ever
		       			// opened.
		       			try {
			       				 isMVThreadRunning = false;
					       		 JustDoIt.removeCallbacks(JustDoItAgain);
					       		 mv.stopPlayback();
					       		 removeDialog(DIALOG_CCTV_SCREEN);
		       			} catch (Exception e) {
		       			}
	       				break;
	       }
	      }
	  };

	  int iCount = 0;
	  // Reloads the camera source every 5 seconds while the viewer is running
	  private final Runnable JustDoItAgain = new Runnable()
	  {
	   	public void run()
	   	{
	   		// Each pass either reconnects and reschedules itself, or, once the flag has been
	   		// cleared, stops playback and drops pending posts, which ends the loop.
	   		if(isMVThreadRunning){
	   			connectSource();
	   			JustDoIt.postDelayed(JustDoItAgain, 5000);
	   		}else{
	   			mv.stopPlayback();
	   			JustDoIt.removeCallbacks(JustDoItAgain);
	   		}
	     }
	  };

	  /** Connects to lastURL off the UI thread; the viewer takes the source only while it still plays. */
	  private void connectSource() {
	   	// The view and URL are captured now, so a later ShowCCTV cannot change which view or
	   	// address this thread uses.
	   	final MjpegView view = mv;
	   	final String url = lastURL;
	   	new Thread(new Runnable() {
	   		public void run() {
	   			// The connect call runs on the new thread, which keeps network waits off the UI
	   			// thread.
	   			JpegFrameReader source = JpegFrameReader.connect(url);
	   			// The source is dropped if the viewer was stopped, or if another camera replaced
	   			// mv, while the connect was in progress.
	   			if (isMVThreadRunning && view == mv)
	   				view.setSource(source);
	   		}
	   	}).start();
	  }
	
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Registers this screen in a static list of activities held outside this class.
	        Papago.activities.add(PPGCCTVList_Combo.this);
	        
	        // Keeps the display from sleeping while camera images are shown.
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        setContentView(R.layout.cctv_list);
	        listView = (ListView) findViewById(R.id.CCTV_ListView);
	        cctvcontext = PPGCCTVList_Combo.this;
	        
	        // With no cache file the user is asked to download, and the lists stay empty until a
	        // download succeeds. Otherwise the flag is set to true first, so a later failed
	        // download's cancel button will not close the screen, and the lists are filled from
	        // disk.
	        if(!new File(CCTVFilePath).exists())
	        	showDialog(DIALOG_INIT_LIST);
	        else
	        {
	        	isDownLoadFinish = true;
	        	Get_CCTVlist_FromFile();
	        }
	        
	        // The home, long-home and power callbacks each run the same stop sequence as message
	        // 1. The try block covers the case where no camera was ever opened and mv is null.
	        mHomeWatcher.setOnHomePressedListener(new HomeKeyWatch.OnHomePressedListener() {
				
				@Override
				public void onHomePressed() {
					try {
	       				 isMVThreadRunning = false;
			       		 JustDoIt.removeCallbacks(JustDoItAgain);
			       		 mv.stopPlayback();
			       		 removeDialog(DIALOG_CCTV_SCREEN);
       				} catch (Exception e) {
       				}
				}
				
				@Override
				public void onHomeLongPressed() {
					try {
	       				 isMVThreadRunning = false;
			       		 JustDoIt.removeCallbacks(JustDoItAgain);
			       		 mv.stopPlayback();
			       		 removeDialog(DIALOG_CCTV_SCREEN);
       				} catch (Exception e) {
       				}
				}

				@Override
				public void onPowerPressed() {
					try {
	       				 isMVThreadRunning = false;
			       		 JustDoIt.removeCallbacks(JustDoItAgain);
			       		 mv.stopPlayback();
			       		 removeDialog(DIALOG_CCTV_SCREEN);
       				} catch (Exception e) {
       				}
				}
			});
	        
	        // Watching starts only after the listener is in place, so no key event arrives while
	        // the listener is unset.
	        mHomeWatcher.startWatch();
	    }
	    
	    
	    @Override
		public void onResume() {
			super.onResume();
		}
	    
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }
	    
	    @Override   
	    public void onConfigurationChanged(Configuration newConfig) {
	    	   super.onConfigurationChanged(newConfig);
	    }  
	    
	    @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.findresult_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareOptionsMenu( Menu menu )
		{
			// The menu is cleared and rebuilt each time it is shown, so the items inflated in
			// onCreateOptionsMenu are replaced by the single refresh item.
			menu.clear();
			menu.add(0, OPTION_MENU_REFLASH, 0,getResources().getString(R.string.ids_string_cctv_re_download)).setIcon(R.drawable.icon_option_refresh);
			
			return super.onPrepareOptionsMenu(menu);
		}
	    
		@Override 
		public boolean onOptionsItemSelected(MenuItem item) 
		{ 
			switch(item.getItemId())
			{
				case OPTION_MENU_REFLASH:
						// Refreshing reuses the same confirmation dialog as the first download.
						showDialog(DIALOG_INIT_LIST);
						break;
			}
			return true; 
		} 
		
		 @Override
		 protected Dialog onCreateDialog(int id) {
			 
			 
			 // showDialog calls onCreateDialog only the first time an id is used, or after
			 // removeDialog, and reuses the cached dialog otherwise. That is why the viewer dialog
			 // is removed on every close, while the prompt, progress and error dialogs are built
			 // once and shown again.
			 switch(id)
			 {
			 	case DIALOG_INIT_LIST:
			 			return new AlertDialog.Builder(PPGCCTVList_Combo.this)
							    .setIcon(R.drawable.icon_logo)
							    .setTitle(R.string.app_name)
							    .setMessage(R.string.ids_string_cctv_initial_list)
							    .setPositiveButton(R.string.alert_dialog_ok, 
							        new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int whichButton) {
							                               
							            	 // The task starts here on the UI thread, and its
							            	 // onPreExecute opens the progress dialog.
							            	 new DownloadTask().execute(CCTV_DownloadURL);
							            	 dialog.dismiss();
							            }
							        }
							    )
							    .setNegativeButton(R.string.alert_dialog_cancel, 
							        new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int whichButton) {
							                             
							                   dialog.dismiss();
							            }
							        }
							    )
							    .create();
							    
			 	case DIALOG_DOWNLOADMING:
			 			 OnCancelListener cancel = new OnCancelListener() 
			 			 {
							 public void onCancel(DialogInterface dialog) 
							 {
								 // Backing out of the progress dialog dismisses it, and if the
								 // list has not finished loading the error dialog appears.
								 if (progressDialog_DownloadingList.isShowing())
									 progressDialog_DownloadingList.dismiss();
									
									if(isDownLoadFinish == false)
										showDialog(DIALOG_DOWNLOAD_ERROR);
							 }
			 			 };

			 			 
			 			 // The progress dialog is never removed, so it is built once, and this
			 			 // field keeps pointing at the dialog that showDialog reuses on later
			 			 // downloads.
			 			 progressDialog_DownloadingList = new ProgressDialog(PPGCCTVList_Combo.this);
			 			 progressDialog_DownloadingList.setIcon(R.drawable.icon_logo);
			 			 progressDialog_DownloadingList.setTitle(R.string.app_name);
			 			 progressDialog_DownloadingList.setMessage(getResources().getString(R.string.ids_string_cctv_downloading));
			 			 progressDialog_DownloadingList.setOnCancelListener(cancel);
			 			 progressDialog_DownloadingList.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			 			 progressDialog_DownloadingList.show();
			 			 
			 			 return progressDialog_DownloadingList;
			 			 
			 	case DIALOG_DOWNLOAD_ERROR:		 	
			 			return new AlertDialog.Builder(PPGCCTVList_Combo.this)
							    .setIcon(R.drawable.icon_logo)
							    .setTitle(R.string.app_name)
							    .setMessage(R.string.ids_string_cctv_download_failed)
							    .setPositiveButton(R.string.alert_dialog_ok, 
							        new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int whichButton) {
							                               
							            	 // Retry starts a new task object, because an
							            	 // AsyncTask instance can run only once.
							            	 new DownloadTask().execute(CCTV_DownloadURL);
							            	 dialog.dismiss();
							            }
							        }
							    )
							    .setNegativeButton(R.string.alert_dialog_cancel, 
							        new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int whichButton) {
							                    // The activity is finished only when no list has
							                    // ever loaded. With an older list present, cancel
							                    // only closes this dialog.
							                    if( isDownLoadFinish == false)
											    	finish();            
							                   dialog.dismiss();
							            }
							        }
							    )
							    .create();
			 			 
			 	case DIALOG_CCTV_SCREEN:
			 			// The back key goes through the same stop sequence as the positive button.
			 			OnCancelListener cancelCCTVDialog = new OnCancelListener() 
			 			 {
							 public void onCancel(DialogInterface dialog) 
							 {
								 isMVThreadRunning = false;
								 JustDoIt.removeCallbacks(JustDoItAgain);
								 mv.stopPlayback();
								 removeDialog(DIALOG_CCTV_SCREEN);
							 }
			 			 };
			 			 
			 			 // The dialog embeds whatever mv holds at build time, and ShowCCTV sets mv
			 			 // just before calling showDialog. Because the dialog is removed on close,
			 			 // each camera gets a dialog holding its own view.
			 			 return new AlertDialog.Builder(PPGCCTVList_Combo.this)
	        	   		 .setTitle(lastTitle)
						 .setInverseBackgroundForced(true)
	        	   		 .setOnCancelListener(cancelCCTVDialog)
						 .setView(mv)
						 .setPositiveButton(R.string.ids_native_findresult_alert_yes,
								 new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	
	                    			 isMVThreadRunning = false;
	                    			 JustDoIt.removeCallbacks(JustDoItAgain);
	                    			 mv.stopPlayback();
	                    			 removeDialog(DIALOG_CCTV_SCREEN);
	                    }
	                })
	                .create();
			 }
			 
			 // Any id not handled above gets no dialog.
			 return null;
		 }
		 
	/**
	 * Rebuilds the ten road lists from the cache file. The lists are cleared first, so if the file
	 * is missing the read fails and every list stays empty, and the error is only printed. The
	 * file's lines are joined without separators, which matches how DownloadTask writes the text
	 * as a single line.
	 */
	void Get_CCTVlist_FromFile()
	{
		adapterN1.clear();
		adapterN1h.clear();
		adapterN2.clear();
		adapterN3.clear();
		adapterN3a.clear();
		adapterN4.clear();
		adapterN5.clear();
		adapterN6.clear();
		adapterN8.clear();
		adapterN10.clear();
		
		BufferedReader buffer;
	
		try {
		
			StringBuilder buffXML = new StringBuilder();
			String str = null;
			
			buffer = new BufferedReader(new FileReader(CCTVFilePath));
			while( (str = buffer.readLine())!=null)
				buffXML.append(str);
			
			buffer.close();
			
			
			xmlCCTVparserfoPullParser parser = new xmlCCTVparserfoPullParser();
			List<clsCCTVList> subLt = parser.parse(buffXML.toString());
			
			for( int f = 0, fMax = subLt.size() ; f<fMax ; f++ ){
					
					clsCCTVList clsCCTV = subLt.get(f);
					// strID is split on "-", and each token is compared case-insensitively with
					// the road codes. For an ID such as "N1-N3", the tokens N1 and N3 add the
					// camera to both adapterN1 and adapterN3. Matches are whole-token, so "N1H"
					// does not fall into N1, and a token that matches no code is ignored.
					StringTokenizer stringTokenizer = new StringTokenizer(clsCCTV.strID, "-");
					
					while (stringTokenizer.hasMoreTokens()) {
						String strFind = stringTokenizer.nextToken();
						
						if(strFind.equalsIgnoreCase("N1"))
						{
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n1));
							temp.put("CityTown",clsCCTV.strRoadSection);
							temp.put("URL",clsCCTV.strUrl);
							adapterN1.add(temp); 
						}else if(strFind.equalsIgnoreCase("N1H"))
						{
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n1h));
							temp.put("CityTown",clsCCTV.strRoadSection);
							temp.put("URL",clsCCTV.strUrl);
							adapterN1h.add(temp); 
						}else if(strFind.equalsIgnoreCase("N2"))
						{
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n2));
							temp.put("CityTown",clsCCTV.strRoadSection);
							temp.put("URL",clsCCTV.strUrl);
							adapterN2.add(temp); 
						}else if(strFind.equalsIgnoreCase("N3"))
						{
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n3));
							temp.put("CityTown",clsCCTV.strRoadSection);
							temp.put("URL",clsCCTV.strUrl);
							adapterN3.add(temp); 
						}else if(strFind.equalsIgnoreCase("N3A"))
						{
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n3a));
							temp.put("CityTown",clsCCTV.strRoadSection);
							temp.put("URL",clsCCTV.strUrl);
							adapterN3a.add(temp); 
						}else if(strFind.equalsIgnoreCase("N4"))
						{
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n4));
							temp.put("CityTown",clsCCTV.strRoadSection);
							temp.put("URL",clsCCTV.strUrl);
							adapterN4.add(temp); 
						}else if(strFind.equalsIgnoreCase("N5"))
						{
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n5));
							temp.put("CityTown",clsCCTV.strRoadSection);
							temp.put("URL",clsCCTV.strUrl);
							adapterN5.add(temp); 
						}else if(strFind.equalsIgnoreCase("N6"))
						{
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n6));
							temp.put("CityTown",clsCCTV.strRoadSection);
							temp.put("URL",clsCCTV.strUrl);
							adapterN6.add(temp); 
						}else if(strFind.equalsIgnoreCase("N8"))
						{
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n8));
							temp.put("CityTown",clsCCTV.strRoadSection);
							temp.put("URL",clsCCTV.strUrl);
							adapterN8.add(temp); 
						}else if(strFind.equalsIgnoreCase("N10"))
						{
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n10));
							temp.put("CityTown",clsCCTV.strRoadSection);
							temp.put("URL",clsCCTV.strUrl);
							adapterN10.add(temp); 
						}
					}
					
				}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The stop request goes through the Handler, so the stop sequence runs on the UI thread
	 * whatever thread calls this method.
	 */
	public void CloseDialog()
	{
		JustDoIt.sendEmptyMessage(1);
	}
	
	/**
	 * The order matters. lastTitle and mv must be set before showDialog, because onCreateDialog
	 * reads both when it builds the viewer, and message 0 is sent afterwards to start playback
	 * into that view. The display mode number is passed through as it is.
	 */
	private void ShowCCTV(String strTitle,String strURL)
	{
		lastURL = strURL;
		lastTitle = strTitle;
		mv = new MjpegView(cctvcontext,PPGCCTVList_Combo.this);
        mv.setDisplayMode(4);
		showDialog(DIALOG_CCTV_SCREEN);
		JustDoIt.sendEmptyMessage(0);
	}
	
    /**
     * Titles the screen, then binds adapterN1 to the list, mapping row keys to view ids in order.
     * A tap uses the position to index the same list and builds the viewer title from Name, a
     * space and CityTown.
     */
    public void CCTV_N1_Click(View view)
    {
    	((TextView) findViewById(R.id.CCTV_List_Title)).setText(R.string.ids_native_highway_cctv_n1);
    	ResultAdapter = new SimpleAdapter(this, adapterN1,
                R.layout.native_list_2, new String[] {"icon","CityTown", "Name","Dist"},
                new int[] { R.id.image,R.id.CityTown, R.id.Name,R.id.Dist});
    	listView.setAdapter(ResultAdapter);	
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
								
				ShowCCTV(adapterN1.get(position).get("Name").toString()+" "+adapterN1.get(position).get("CityTown").toString(),adapterN1.get(position).get("URL").toString());
			}
			
		});
    }
    
    /**
     * Does the same as CCTV_N1_Click, but over adapterN1h.
     */
    public void CCTV_N1H_Click(View view)
    {
    	((TextView) findViewById(R.id.CCTV_List_Title)).setText(R.string.ids_native_highway_cctv_n1h);
    	ResultAdapter = new SimpleAdapter(this, adapterN1h,
                R.layout.native_list_2, new String[] {"icon","CityTown", "Name","Dist","URL"},
                new int[] { R.id.image,R.id.CityTown, R.id.Name,R.id.Dist});
    	listView.setAdapter(ResultAdapter);	
    	listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				ShowCCTV(adapterN1h.get(position).get("Name").toString()+" "+adapterN1h.get(position).get("CityTown").toString(),adapterN1h.get(position).get("URL").toString());
			}
		});
    }
    
    /**
     * Does the same as CCTV_N1_Click, but over adapterN2.
     */
    public void CCTV_N2_Click(View view)
    {
    	((TextView) findViewById(R.id.CCTV_List_Title)).setText(R.string.ids_native_highway_cctv_n2);
    	ResultAdapter = new SimpleAdapter(this, adapterN2,
                R.layout.native_list_2, new String[] {"icon","CityTown", "Name","Dist"},
                new int[] { R.id.image,R.id.CityTown, R.id.Name,R.id.Dist});
    	listView.setAdapter(ResultAdapter);	
    	listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				ShowCCTV(adapterN2.get(position).get("Name").toString()+" "+adapterN2.get(position).get("CityTown").toString(),adapterN2.get(position).get("URL").toString());
			}
		});
    }
    
    /**
     * Does the same as CCTV_N1_Click, but over adapterN3.
     */
    public void CCTV_N3_Click(View view)
    {
    	((TextView) findViewById(R.id.CCTV_List_Title)).setText(R.string.ids_native_highway_cctv_n3);
    	ResultAdapter = new SimpleAdapter(this, adapterN3,
                R.layout.native_list_2, new String[] {"icon","CityTown", "Name","Dist"},
                new int[] { R.id.image,R.id.CityTown, R.id.Name,R.id.Dist});
    	listView.setAdapter(ResultAdapter);	
    	listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				ShowCCTV(adapterN3.get(position).get("Name").toString()+" "+adapterN3.get(position).get("CityTown").toString(),adapterN3.get(position).get("URL").toString());
			}
		});
    }
    
    /**
     * Does the same as CCTV_N1_Click, but over adapterN3a.
     */
    public void CCTV_N3A_Click(View view)
    {
    	((TextView) findViewById(R.id.CCTV_List_Title)).setText(R.string.ids_native_highway_cctv_n3a);
    	ResultAdapter = new SimpleAdapter(this, adapterN3a,
                R.layout.native_list_2, new String[] {"icon","CityTown", "Name","Dist"},
                new int[] { R.id.image,R.id.CityTown, R.id.Name,R.id.Dist});
    	listView.setAdapter(ResultAdapter);	
    	listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				ShowCCTV(adapterN3a.get(position).get("Name").toString()+" "+adapterN3a.get(position).get("CityTown").toString(),adapterN3a.get(position).get("URL").toString());
			}
		});
    }
    
    /**
     * Does the same as CCTV_N1_Click, but over adapterN4.
     */
    public void CCTV_N4_Click(View view)
    {
    	((TextView) findViewById(R.id.CCTV_List_Title)).setText(R.string.ids_native_highway_cctv_n4);
    	ResultAdapter = new SimpleAdapter(this, adapterN4,
                R.layout.native_list_2, new String[] {"icon","CityTown", "Name","Dist"},
                new int[] { R.id.image,R.id.CityTown, R.id.Name,R.id.Dist});
    	listView.setAdapter(ResultAdapter);	
    	listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				ShowCCTV(adapterN4.get(position).get("Name").toString()+" "+adapterN4.get(position).get("CityTown").toString(),adapterN4.get(position).get("URL").toString());
			}
		});
    }
    
    /**
     * Does the same as CCTV_N1_Click, but over adapterN5.
     */
    public void CCTV_N5_Click(View view)
    {
    	((TextView) findViewById(R.id.CCTV_List_Title)).setText(R.string.ids_native_highway_cctv_n5);
    	ResultAdapter = new SimpleAdapter(this, adapterN5,
                R.layout.native_list_2, new String[] {"icon","CityTown", "Name","Dist"},
                new int[] { R.id.image,R.id.CityTown, R.id.Name,R.id.Dist});
    	listView.setAdapter(ResultAdapter);	
    	listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				ShowCCTV(adapterN5.get(position).get("Name").toString()+" "+adapterN5.get(position).get("CityTown").toString(),adapterN5.get(position).get("URL").toString());
			}
		});
    }
    
    /**
     * Does the same as CCTV_N1_Click, but over adapterN6.
     */
    public void CCTV_N6_Click(View view)
    {
    	((TextView) findViewById(R.id.CCTV_List_Title)).setText(R.string.ids_native_highway_cctv_n6);
    	ResultAdapter = new SimpleAdapter(this, adapterN6,
                R.layout.native_list_2, new String[] {"icon","CityTown", "Name","Dist"},
                new int[] { R.id.image,R.id.CityTown, R.id.Name,R.id.Dist});
    	listView.setAdapter(ResultAdapter);	
    	listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				ShowCCTV(adapterN6.get(position).get("Name").toString()+" "+adapterN6.get(position).get("CityTown").toString(),adapterN6.get(position).get("URL").toString());
			}
		});
    }
    
    /**
     * Does the same as CCTV_N1_Click, but over adapterN8.
     */
    public void CCTV_N8_Click(View view)
    {
    	((TextView) findViewById(R.id.CCTV_List_Title)).setText(R.string.ids_native_highway_cctv_n8);
    	ResultAdapter = new SimpleAdapter(this, adapterN8,
                R.layout.native_list_2, new String[] {"icon","CityTown", "Name","Dist"},
                new int[] { R.id.image,R.id.CityTown, R.id.Name,R.id.Dist});
    	listView.setAdapter(ResultAdapter);	
    	listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				ShowCCTV(adapterN8.get(position).get("Name").toString()+" "+adapterN8.get(position).get("CityTown").toString(),adapterN8.get(position).get("URL").toString());
			}
		});
    }
    
    /**
     * Does the same as CCTV_N1_Click, but over adapterN10.
     */
    public void CCTV_N10_Click(View view)
    {
    	((TextView) findViewById(R.id.CCTV_List_Title)).setText(R.string.ids_native_highway_cctv_n10);
    	ResultAdapter = new SimpleAdapter(this, adapterN10,
                R.layout.native_list_2, new String[] {"icon","CityTown", "Name","Dist"},
                new int[] { R.id.image,R.id.CityTown, R.id.Name,R.id.Dist});
    	listView.setAdapter(ResultAdapter);	
    	listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				ShowCCTV(adapterN10.get(position).get("Name").toString()+" "+adapterN10.get(position).get("CityTown").toString(),adapterN10.get(position).get("URL").toString());
			}
		});
    }
	
    /**
     * Downloads the camera list, caches it to the file, parses it and fills the road lists. The
     * UI-thread callbacks drive the progress and error dialogs. Success is reported only through
     * isDownLoadFinish.
     */
    class DownloadTask extends AsyncTask<String, Integer, String>
	{
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			// The flag is reset first, so every failure path below leaves it false.
			isDownLoadFinish =false;
			// The road lists are refilled off the UI thread, so the list view is detached until
			// onPostExecute.
			listView.setAdapter(null);
			showDialog(DIALOG_DOWNLOADMING);
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) 
		{
			// The lists are emptied before the fetch, so after a failed download they stay empty
			// until the next successful load.
			adapterN1.clear();
			adapterN1h.clear();
			adapterN2.clear();
			adapterN3.clear();
			adapterN3a.clear();
			adapterN4.clear();
			adapterN5.clear();
			adapterN6.clear();
			adapterN8.clear();
			adapterN10.clear();
			
			// The reported progress runs 10 after the lists are cleared, 35 after a 200 response,
			// then 35+65*f/fMax for each camera, and 100 at the end.
			publishProgress(10);
			
			HttpClient client = new DefaultHttpClient();
			
			try {
					HttpResponse response = client.execute(new HttpGet(params[0]));
					
					// A status other than 200 throws nothing. The flag simply stays false, and
					// onPostExecute shows the error dialog.
					if (response.getStatusLine().getStatusCode()==200) 
					{
						InputStream inputStream = response.getEntity().getContent();
						StringBuilder strBuild  = new StringBuilder();
						String line = "";
						
						publishProgress(35);
						
						BufferedReader buff = new BufferedReader(new InputStreamReader(inputStream));
						try {
							while( (line = buff.readLine())!=null)
							{
								// skip the first 39 characters of each line
								line = line.substring(Math.min(39, line.length()),line.length());
								strBuild.append(line);
							}
						} finally {
							buff.close();
						}
						BufferedWriter bWriter = new BufferedWriter(new FileWriter(CCTVFilePath));
						try {
							// The text is written with no line breaks, so the file holds exactly the
							// string handed to the parser. Get_CCTVlist_FromFile joins lines
							// without separators and rebuilds that same string.
							bWriter.write(strBuild.toString());
						} finally {
							bWriter.close();
						}
						
						xmlCCTVparserfoPullParser parser = new xmlCCTVparserfoPullParser();
						List<clsCCTVList> subLt = parser.parse(strBuild.toString());
						
						for( int f = 0, fMax = subLt.size() ; f<fMax ; f++ ){
								
								
								
								// Multiplying before dividing keeps the fraction in integer math.
								// For example, with fMax 200 and f 100, 65*100/200 is 32, giving
								// 67 percent; f/fMax computed first would always give 0.
								publishProgress(35+(65*f/fMax));
								
								clsCCTVList clsCCTV = subLt.get(f);
								StringTokenizer stringTokenizer = new StringTokenizer(clsCCTV.strID, "-");
								while (stringTokenizer.hasMoreTokens()) {
									String strFind = stringTokenizer.nextToken();
									
									if(strFind.equalsIgnoreCase("N1"))
									{
										HashMap<String, Object> temp = new HashMap<String, Object>();
										temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n1));
										temp.put("CityTown",clsCCTV.strRoadSection);
										temp.put("URL",clsCCTV.strUrl);
										adapterN1.add(temp); 
									}else if(strFind.equalsIgnoreCase("N1H"))
									{
										HashMap<String, Object> temp = new HashMap<String, Object>();
										temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n1h));
										temp.put("CityTown",clsCCTV.strRoadSection);
										temp.put("URL",clsCCTV.strUrl);
										adapterN1h.add(temp); 
									}else if(strFind.equalsIgnoreCase("N2"))
									{
										HashMap<String, Object> temp = new HashMap<String, Object>();
										temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n2));
										temp.put("CityTown",clsCCTV.strRoadSection);
										temp.put("URL",clsCCTV.strUrl);
										adapterN2.add(temp); 
									}else if(strFind.equalsIgnoreCase("N3"))
									{
										HashMap<String, Object> temp = new HashMap<String, Object>();
										temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n3));
										temp.put("CityTown",clsCCTV.strRoadSection);
										temp.put("URL",clsCCTV.strUrl);
										adapterN3.add(temp); 
									}else if(strFind.equalsIgnoreCase("N3A"))
									{
										HashMap<String, Object> temp = new HashMap<String, Object>();
										temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n3a));
										temp.put("CityTown",clsCCTV.strRoadSection);
										temp.put("URL",clsCCTV.strUrl);
										adapterN3a.add(temp); 
									}else if(strFind.equalsIgnoreCase("N4"))
									{
										HashMap<String, Object> temp = new HashMap<String, Object>();
										temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n4));
										temp.put("CityTown",clsCCTV.strRoadSection);
										temp.put("URL",clsCCTV.strUrl);
										adapterN4.add(temp); 
									}else if(strFind.equalsIgnoreCase("N5"))
									{
										HashMap<String, Object> temp = new HashMap<String, Object>();
										temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n5));
										temp.put("CityTown",clsCCTV.strRoadSection);
										temp.put("URL",clsCCTV.strUrl);
										adapterN5.add(temp); 
									}else if(strFind.equalsIgnoreCase("N6"))
									{
										HashMap<String, Object> temp = new HashMap<String, Object>();
										temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n6));
										temp.put("CityTown",clsCCTV.strRoadSection);
										temp.put("URL",clsCCTV.strUrl);
										adapterN6.add(temp); 
									}else if(strFind.equalsIgnoreCase("N8"))
									{
										HashMap<String, Object> temp = new HashMap<String, Object>();
										temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n8));
										temp.put("CityTown",clsCCTV.strRoadSection);
										temp.put("URL",clsCCTV.strUrl);
										adapterN8.add(temp); 
									}else if(strFind.equalsIgnoreCase("N10"))
									{
										HashMap<String, Object> temp = new HashMap<String, Object>();
										temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n10));
										temp.put("CityTown",clsCCTV.strRoadSection);
										temp.put("URL",clsCCTV.strUrl);
										adapterN10.add(temp); 
									}
								}
								
							}
						
						// This is the only place the flag becomes true, and it is reached only
						// after a 200 response has been fully read, written and distributed.
						isDownLoadFinish = true;
					 }

			} catch (ClientProtocolException e1) {
				isDownLoadFinish = false;
				e1.printStackTrace();
				
			} catch (IOException e1) {
				isDownLoadFinish = false;
				e1.printStackTrace();
				
			} finally{
				// Shutting down in finally releases the client's connections on success and on
				// every exception.
				client.getConnectionManager().shutdown();
			}
		
			
			publishProgress(100);
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// This runs on the UI thread and appends the percentage to the base message. The null
			// check covers an update that arrives before the dialog exists.
			if (progressDialog_DownloadingList!=null)
				progressDialog_DownloadingList.setMessage(getResources().getString(R.string.ids_string_cctv_downloading)+progress[0]+"%");
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// This runs on the UI thread once doInBackground returns. It closes the spinner,
			// reattaches the last road's adapter so that road shows the refilled rows, and offers
			// a retry if the load failed.
			if (progressDialog_DownloadingList.isShowing())
            	 progressDialog_DownloadingList.dismiss();
			
			if (ResultAdapter != null)
				listView.setAdapter(ResultAdapter);
			
			if(isDownLoadFinish == false)
				showDialog(DIALOG_DOWNLOAD_ERROR);
		}
	}
	
	/**
	 * Each run replaces the viewer's source from lastURL, starting playback if it is not running,
	 * then sleeps 15 seconds. onPostExecute then starts a fresh instance, so the cycle repeats.
	 */
	class OpenCCTVURL extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			
			// The first set call always happens. When playback is already running, the else branch
			// sets a second source from connectUnchecked.
			mv.setSource(JpegFrameReader.connect(lastURL));
			if(!isMVThreadRunning){
				isMVThreadRunning = true;
				mv.startPlayback();
			}else{
				mv.setSource(JpegFrameReader.connectUnchecked(lastURL));
			}
			try {
				// This 15000 ms pause sets the interval between cycles, because the next cycle
				// starts only in onPostExecute.
				Thread.sleep(15000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// An AsyncTask instance can execute only once, so the next cycle needs a new object,
			// and the field is updated to point at it.
			task_OpenURL = new OpenCCTVURL();
			task_OpenURL.execute(lastURL);
		}
		
	}
}

/*
 * Lists roadside cameras along numbered highways. The camera feed is downloaded once into a local
 * text file, which is then parsed into twenty lists of maps, one per road and direction. The user
 * picks a road and then a stretch between two named points. At start the saved file is parsed if
 * it exists; otherwise the user is asked to download it. The download task writes the file on a
 * worker thread and parses it on the main thread, and the isDownLoadFinish flag decides whether
 * the error dialog appears. Picking a stretch copies the cameras inside it into the static
 * adapter_R and adapter_L lists and starts CCTV_Streaming, so the road lists must be parsed before
 * any pick.
 */
package tw.com.velrenia.nativeui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Toast;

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
import org.apache.http.client.HttpClient;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

/**
 * The twenty road lists are instance fields, so they are rebuilt each time this activity is
 * created; only adapter_L, adapter_R and isPara are static and live beyond one instance.
 */
public class CCTV_List_Version2 extends PPGBaseActivity {
	
	/**
	 * Variable
	 */
	private ListView listView;
	/**
	 * This is passed as the single argument to every DownloadTask.execute call in this class, and
	 * doInBackground reads it back as params[0].
	 */
	public static final String CCTV_DownloadURL = "http://www.1968.com.tw/webservice/Web/getxml.aspx?value=GetCCTV.asmx/GetCCTVs?KeyCode=YOUR_KEY_CODE&Type=1";
	/**
	 * The download writes this one file and Get_CCTVlist_FromFile reads it. Whether it exists at
	 * onCreate decides between parsing at once and asking to download, and the error dialog's
	 * cancel button deletes it.
	 */
	public static final String CCTVFilePath = Papago.naviFolderPath + "Save" + System.getProperty("file.separator") + "CCTV.txt";
	/**
	 * Menu.FIRST is 1, so the refresh item's id is 101. The item is added by hand in
	 * onPrepareOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int OPTION_MENU_REFLASH = Menu.FIRST + 100;
	/**
	 * Each stretch pick clears this list and fills it with one carriageway of the chosen road: the
	 * S list for N1, N1H, N3 and N5, and the E list for the other roads. It is static, so the
	 * entries stay reachable after CCTV_Streaming is started.
	 */
	public static ArrayList<HashMap<String, Object>> adapter_L = new ArrayList<HashMap<String,Object>>();
	/**
	 * This is the counterpart of adapter_L for the other carriageway: the N list for N1, N1H, N3
	 * and N5, and the W list for N2, N3A, N4, N6, N8 and N10.
	 */
	public static ArrayList<HashMap<String, Object>> adapter_R = new ArrayList<HashMap<String,Object>>();	
	/**
	 * This is set true on each pick that finds at least one camera, just before CCTV_Streaming
	 * starts; nothing in this class sets it back to false.
	 */
	public static boolean isPara = false;
	/**
	 * Runs one download. onPreExecute and onPostExecute run on the main thread, around
	 * doInBackground on a worker thread. A new instance is made for every OK press, because an
	 * AsyncTask can be executed only once.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {
		/**
		 * onPreExecute
		 */
		protected void onPreExecute() {
			// The flag is cleared before the spinner shows, so a true left by an earlier parse
			// cannot hide a failure of this run; only Get_CCTVlist_FromFile sets it back to true.
			isDownLoadFinish=false;
			// showDialog builds the progress dialog through onCreateDialog the first time and
			// reuses it afterwards; that first build is where progressDialog_DownloadingList gets
			// assigned.
			showDialog(DIALOG_DOWNLOADMING);
			
			super.onPreExecute();
		}
		/**
		 * doInBackground
		 */
		protected String doInBackground(String... params) {
			// Progress is published as 10 before the request, 35 once a 200 response body is open,
			// and 100 at the end whatever happened. savedPath stays null unless the whole body was
			// copied without an exception.
			publishProgress(10);

			HttpClient httpclient = new DefaultHttpClient();
			String savedPath = null;

        	try {                   	
        		// Any status other than 200 skips the copy: savedPath stays null and the file
        		// already on disk is not opened or changed.
        		HttpResponse response = httpclient.execute(new HttpGet(params[0]));
        		// HTTP 200
        		if (response.getStatusLine().getStatusCode() == 200) {
        			InputStream inputstream = response.getEntity().getContent();
        			
        			publishProgress(35);
        			
        			BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
					try {
						// FileWriter without append replaces any earlier CCTV.txt. A read or write
						// error midway can therefore leave a partial file on disk while savedPath
						// stays null.
						BufferedWriter writer = new BufferedWriter(new FileWriter(CCTVFilePath));
						try {
							String line = null;
							while ((line = reader.readLine()) != null) {		
								// The first 39 characters of each line are cut off; a shorter line
								// leaves nothing. The rest is written without a line break, so the
								// saved file holds the whole response as a single line.
								writer.write(line.substring(Math.min(39, line.length()), line.length()));
							}
						} finally {
							// The writer is closed before the reader, each in its own finally, so
							// both close even when readLine or write throws; the exception then
							// reaches the catch blocks below.
							writer.close();
						}
					} finally {
						reader.close();
					}
					
					// Parsing runs in onPostExecute on the main thread, where the lists are read,
					// so isDownLoadFinish is settled before it is checked there.
					savedPath = CCTVFilePath;
        		}				
			} catch (ClientProtocolException e) {
				// Network and file errors are only printed. The task still ends with progress 100
				// and a null result, which sends onPostExecute to the error dialog because the
				// flag is still false from onPreExecute.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				// Shutting down the connection manager here releases the client's connections
				// after every outcome, including a non-200 reply and a thrown exception.
				httpclient.getConnectionManager().shutdown();
			}
        	
        	publishProgress(100);
			
			// The return value is the saved file's path, or null when nothing was saved;
			// onPostExecute parses the file and then decides success from isDownLoadFinish.
			return savedPath;
		}		
		/**
		 * onProgressUpdate
		 */
		protected void onProgressUpdate(Integer... progress) {
            // progress[0] is appended after the downloading text, so a value of 35 shows as that
            // text followed by 35%.
            super.onProgressUpdate(progress);
            if (progressDialog_DownloadingList != null){
            	progressDialog_DownloadingList.setMessage(getResources().getString(R.string.ids_string_cctv_downloading) + progress[0] + "%");
            }
        }
		/**
		 * onPostExecute
		 */
		protected void onPostExecute(final String file_url) {
			// The spinner is dismissed first so it never stays over the list or the error dialog;
			// the isShowing check covers a spinner the user has already cancelled.
			if (progressDialog_DownloadingList.isShowing()){
				progressDialog_DownloadingList.dismiss();
			}

			// A null path means the copy did not finish, so the file is not parsed and
			// isDownLoadFinish stays false.
			if (file_url != null){
				Get_CCTVlist_FromFile();
			}

			// After a successful parse the flag is true and no error shows; otherwise the error
			// dialog offers a retry or leaving this screen.
			if (!isDownLoadFinish){
				showDialog(DIALOG_DOWNLOAD_ERROR);
			}
			
			super.onPostExecute(file_url);
		}
	}
	/**
	 * Dialog INDEX
	 */
	private static final int DIALOG_INIT_LIST = 201;
	/**
	 * These ids key the managed dialogs in onCreateDialog: 201 asks whether to download, 202 is
	 * the download spinner and 203 reports a failure.
	 */
	private static final int DIALOG_DOWNLOADMING = 202;
	private static final int DIALOG_DOWNLOAD_ERROR = 203;
	
	/**
	 * This is assigned once, in onCreateDialog for DIALOG_DOWNLOADMING, and used by the task
	 * callbacks and the cancel listener. It is null until that dialog is first shown, which is why
	 * onProgressUpdate checks for null.
	 */
	ProgressDialog progressDialog_DownloadingList = null;
	/**
	 * False while a download runs or after it fails, true once Get_CCTVlist_FromFile has returned.
	 * It decides whether the error dialog appears and whether that dialog's cancel button deletes
	 * the file and closes the screen.
	 */
	Boolean isDownLoadFinish = false;
	
	/**
	 * Each road and direction code has one list, and each entry is a map with Name, CityTown, URL
	 * and Distance. Entries are added in the order the parser returns cameras, and the stretch
	 * filter relies on that order being ascending by distance.
	 */
	private ArrayList<HashMap<String, Object>> adapterN1_N = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN1_S = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN1h_N = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN1h_S = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN2_E = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN2_W = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN3_N = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN3_S = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN3a_E = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN3a_W = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN4_E = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN4_W = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN5_N = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN5_S = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN6_E = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN6_W = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN8_E = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN8_W = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN10_E = new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String, Object>> adapterN10_W = new ArrayList<HashMap<String,Object>>();
	
	/**
	 * Rows for the road currently shown, one per consecutive pair of names; the item click reads
	 * the chosen row's Name as the streaming screen's title.
	 */
	ArrayList<HashMap<String, Object>> checkpointlist = null;
	/**
	 * Road section of the last camera that was kept. A following camera whose section equals it,
	 * ignoring case, is skipped.
	 */
	private String lastName = "";

	/**
	 * An existing file is parsed straight away so the road buttons have data. With no file, the
	 * lists stay empty until the user accepts the download prompt.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registers this activity in the static activities list held by that class.
		Papago.activities.add(this);
		/** Keep Screen ON */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cctv_list_version2);
		listView = (ListView) findViewById(R.id.CCTV_Version2_ListView);
		// Only existence is checked, so an empty or partial file is parsed as it is rather than
		// downloaded again.
		if (!new File(CCTVFilePath).exists()) {
			showDialog(DIALOG_INIT_LIST);
		} else {
			Get_CCTVlist_FromFile();
		}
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
	
	/**
	 * This inflates findresult_menu, but onPrepareOptionsMenu clears the menu each time it is
	 * shown, so only the refresh item added there is visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.findresult_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    menu.clear();
	    // Adding the item again after the clear keeps exactly one refresh item however often the
	    // menu is prepared.
	    menu.add(0, OPTION_MENU_REFLASH, 0, getResources().getString(R.string.ids_string_cctv_re_download)).setIcon(R.drawable.icon_option_refresh);
	    
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Refresh reuses the first-run prompt, so a new download starts only after OK. Any other
		// item id falls through and still returns true.
		case OPTION_MENU_REFLASH:
			showDialog(DIALOG_INIT_LIST);
			break;
		}

		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_INIT_LIST:
				// OK starts a fresh DownloadTask on the fixed URL. Cancel only closes the prompt
				// and keeps whatever lists were parsed before.
				dialog = new AlertDialog.Builder(CCTV_List_Version2.this)
					.setIcon(R.drawable.icon_logo)
					.setTitle(R.string.app_name)
					.setMessage(R.string.ids_string_cctv_initial_list)
					.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton)
						{
							DownloadTask DownloadTask=new DownloadTask();
							DownloadTask.execute(CCTV_DownloadURL);
							dialog.dismiss();
						}
	            })
	            .setNegativeButton(R.string.alert_dialog_cancel,
	            new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
	            }).create();
	            break;
			case DIALOG_DOWNLOADMING: {					
				/**
				 * setOnCancelListener
				 */ 
				DialogInterface.OnCancelListener CancelListener = new DialogInterface.OnCancelListener() {    					
					@Override
					public void onCancel(DialogInterface dialog) {
						if (progressDialog_DownloadingList.isShowing()){
							progressDialog_DownloadingList.dismiss();
						}
						if (!isDownLoadFinish){
							showDialog(DIALOG_DOWNLOAD_ERROR);
						}
						
					}
				}; 
				
				progressDialog_DownloadingList = new ProgressDialog(this);
				progressDialog_DownloadingList.setIcon(R.drawable.icon_logo);
				progressDialog_DownloadingList.setTitle(R.string.app_name);
				progressDialog_DownloadingList.setMessage(getResources().getString(R.string.ids_string_cctv_downloading));
				progressDialog_DownloadingList.setOnCancelListener(CancelListener);
				progressDialog_DownloadingList.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog_DownloadingList.show();
				
				// The same instance is kept in progressDialog_DownloadingList so the task
				// callbacks can update it and dismiss it.
				dialog =  progressDialog_DownloadingList;
				}
				break;
				
			case DIALOG_DOWNLOAD_ERROR:
				// OK retries with a new task. Cancel, when no parse has finished, deletes the
				// saved file so the next visit prompts for a download again, and closes this
				// activity.
				dialog = new AlertDialog.Builder(CCTV_List_Version2.this)
				.setIcon(R.drawable.icon_logo)
				.setTitle(R.string.app_name)
				.setMessage(R.string.ids_string_cctv_download_failed)
				.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						DownloadTask DownloadTask=new DownloadTask();
						DownloadTask.execute(CCTV_DownloadURL);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (!isDownLoadFinish){
							File f = new File(CCTVFilePath);
							if(f.exists()){
								f.delete();
							}
							CCTV_List_Version2.this.finish();
						}
						dialog.dismiss();
					}
				}).create();
				break;
		}
		
		return dialog;
	}
	
	/**
	 * function <br>
	 * XML檔的解析方式
	 */
	void Get_CCTVlist_FromFile() {
		// All twenty lists are cleared first, so a new parse replaces the data instead of adding
		// to it; this is the only place they are cleared.
		adapterN1_N.clear();
		adapterN1_S.clear();
		adapterN1h_N.clear();
		adapterN1h_S.clear();
		adapterN2_E.clear();
		adapterN2_W.clear();
		adapterN3_N.clear();
		adapterN3_S.clear();
		adapterN3a_E.clear();
		adapterN3a_W.clear();
		adapterN4_E.clear();
		adapterN4_W.clear();
		adapterN5_N.clear();
		adapterN5_S.clear();
		adapterN6_E.clear();
		adapterN6_W.clear();
		adapterN8_E.clear();
		adapterN8_W.clear();
		adapterN10_E.clear();
		adapterN10_W.clear();

		try {				
			// Lines are joined with no separator before parsing, which matches the single-line
			// file the download writes.
			StringBuilder xmlStr = new StringBuilder();
			String line = "";
			BufferedReader reader = new BufferedReader(new FileReader(CCTVFilePath));
			while ((line = reader.readLine()) != null) {		
				xmlStr.append(line);
			}
			reader.close();
			
			// The pull parser turns the text into a list of cameras, and each camera's strID,
			// strRoadSection and strUrl are read below.
			final List<clsCCTVList> cctvList = new xmlCCTVparserfoPullParser().parse(xmlStr.toString());
			int cctvSize = cctvList.size();
			
			// Resetting lastName lets the first camera of this parse be kept even when its section
			// equals the last one kept by an earlier parse.
			lastName = "";
			for (int i = 0; i < cctvSize; i++) {
				clsCCTVList cctv = cctvList.get(i);
				// The id is split on '-' into a road code, a direction letter and a distance. For
				// example, N2-E-15.3 gives N2, E and 15.3, and the map's Distance holds that last
				// token as text.
				StringTokenizer stz = new StringTokenizer(cctv.strID, "-");

				// Only the first camera of each run of equal road sections is kept. With sections
				// A, A, B, the second camera is skipped and lastName then moves to B; a section
				// that comes back later, after others, is kept again.
				if (!lastName.equalsIgnoreCase(cctv.strRoadSection)) {
					// The loop keeps reading tokens after a full road, direction and distance
					// triple, so a further token equal to a road code starts another entry; tokens
					// that match no code are passed over.
					while(stz.hasMoreTokens()) {
						String id = stz.nextToken();
						
						// Codes compare ignoring case, so n1 and N1 match alike. The comparison is
						// on the whole token, so N1H never enters this branch.
						if (id.equalsIgnoreCase("N1")) {
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n1));
							temp.put("CityTown", cctv.strRoadSection);
							temp.put("URL", cctv.strUrl);
							// check N S
							id = stz.nextToken();
							// A direction other than N or S adds nothing. The map is then dropped,
							// and the loop goes on with the token after the direction.
							if (id.equalsIgnoreCase("N")) {
								id = stz.nextToken();
								temp.put("Distance", id);
								adapterN1_N.add(temp);
							} else if (id.equalsIgnoreCase("S")){
								id = stz.nextToken();
								temp.put("Distance", id);
								adapterN1_S.add(temp);
							}
							
							if (id.equalsIgnoreCase("N")) {
								adapterN1_N.add(temp);
							} else if (id.equalsIgnoreCase("S")){
								adapterN1_S.add(temp);
							}
						} else if (id.equalsIgnoreCase("N1H")) {
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n1h));
							temp.put("CityTown", cctv.strRoadSection);
							temp.put("URL", cctv.strUrl);
							// check N S
							id = stz.nextToken();
							if (id.equalsIgnoreCase("N")) {
								temp.put("Distance", stz.nextToken());
								adapterN1h_N.add(temp);
							} else if (id.equalsIgnoreCase("S")){
								temp.put("Distance", stz.nextToken());
								adapterN1h_S.add(temp);
							}
						} else if (id.equalsIgnoreCase("N2")) {
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n2));
							temp.put("CityTown", cctv.strRoadSection);
							temp.put("URL", cctv.strUrl);
							// check E W
							id = stz.nextToken();
							if (id.equalsIgnoreCase("E")) {
								temp.put("Distance", stz.nextToken());
								adapterN2_E.add(temp);
							} else if (id.equalsIgnoreCase("W")){
								temp.put("Distance", stz.nextToken());
								adapterN2_W.add(temp);
							}
						} else if (id.equalsIgnoreCase("N3")) {
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n3));
							temp.put("CityTown", cctv.strRoadSection);
							temp.put("URL", cctv.strUrl);
							// check N S
							id = stz.nextToken();
							if (id.equalsIgnoreCase("N")) {
								temp.put("Distance", stz.nextToken());
								adapterN3_N.add(temp);
							} else if (id.equalsIgnoreCase("S")){
								temp.put("Distance", stz.nextToken());
								adapterN3_S.add(temp);
							}
						} else if (id.equalsIgnoreCase("N3A")) {
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n3a));
							temp.put("CityTown", cctv.strRoadSection);
							temp.put("URL", cctv.strUrl);
							// check E W
							id = stz.nextToken();
							if (id.equalsIgnoreCase("E")) {
								temp.put("Distance", stz.nextToken());
								adapterN3a_E.add(temp);
							} else if (id.equalsIgnoreCase("W")){
								temp.put("Distance", stz.nextToken());
								adapterN3a_W.add(temp);
							}
						} else if (id.equalsIgnoreCase("N4")) {
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n4));
							temp.put("CityTown", cctv.strRoadSection);
							temp.put("URL", cctv.strUrl);
							// check E W
							id = stz.nextToken();
							if (id.equalsIgnoreCase("E")) {
								temp.put("Distance", stz.nextToken());
								adapterN4_E.add(temp);
							} else if (id.equalsIgnoreCase("W")){
								temp.put("Distance", stz.nextToken());
								adapterN4_W.add(temp);
							}
						} else if (id.equalsIgnoreCase("N5")) {
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n5));
							temp.put("CityTown", cctv.strRoadSection);
							temp.put("URL", cctv.strUrl);
							// check N S
							id = stz.nextToken();
							if (id.equalsIgnoreCase("N")) {
								temp.put("Distance", stz.nextToken());
								adapterN5_N.add(temp);
							} else if (id.equalsIgnoreCase("S")){
								temp.put("Distance", stz.nextToken());
								adapterN5_S.add(temp);
							}
						} else if (id.equalsIgnoreCase("N6")) {
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n6));
							temp.put("CityTown", cctv.strRoadSection);
							temp.put("URL", cctv.strUrl);
							// check E W
							id = stz.nextToken();
							if (id.equalsIgnoreCase("E")) {
								temp.put("Distance", stz.nextToken());
								adapterN6_E.add(temp);
							} else if (id.equalsIgnoreCase("W")){
								temp.put("Distance", stz.nextToken());
								adapterN6_W.add(temp);
							}
						} else if (id.equalsIgnoreCase("N8")) {
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n8));
							temp.put("CityTown", cctv.strRoadSection);
							temp.put("URL", cctv.strUrl);
							// check E W
							id = stz.nextToken();
							if (id.equalsIgnoreCase("E")) {
								temp.put("Distance", stz.nextToken());
								adapterN8_E.add(temp);
							} else if (id.equalsIgnoreCase("W")){
								temp.put("Distance", stz.nextToken());
								adapterN8_W.add(temp);
							}
						} else if (id.equalsIgnoreCase("N10")) {
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("Name", getResources().getString(R.string.ids_native_highway_cctv_n10));
							temp.put("CityTown", cctv.strRoadSection);
							temp.put("URL", cctv.strUrl);
							// check E W
							id = stz.nextToken();
							if (id.equalsIgnoreCase("E")) {
								temp.put("Distance", stz.nextToken());
								adapterN10_E.add(temp);
							} else if (id.equalsIgnoreCase("W")){
								temp.put("Distance", stz.nextToken());
								adapterN10_W.add(temp);
							}
						}
					}
					// lastName is updated only for kept cameras; for a skipped camera it already
					// holds the same section.
					lastName = cctv.strRoadSection;
				}
			}
		} catch (final FileNotFoundException e) {
			// A missing file or a read error is printed and leaves the lists empty or partly
			// filled.
			e.printStackTrace();
			
		} catch (final IOException e) {
			e.printStackTrace();
			
		}
		// isDownLoadFinish becomes true after every call, including calls that ended in one of the
		// catches above.
		isDownLoadFinish = true;
	}
	
	/**
	 * N1 Click
	 * @param v
	 */
	public void CCTV_Version2_N1_Click(View v){
		// set title
		TextView t = (TextView)findViewById(R.id.CCTV_List_Version2_Title);
		// Each road handler follows the same steps: set the title, list the stretches, and on a
		// pick filter both direction lists by that stretch's distance range.
		t.setText(R.string.ids_native_highway_cctv_n1);
		
		checkpointlist = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> temphash = new HashMap<String, Object>();
		
		String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N1_Name);
		
		// A name array of n points gives n-1 stretches, each labelled "first - second". With
		// points P, Q, R the rows are "P - Q" and "Q - R"; with one or zero names the list is
		// empty.
		for (int i = 0; i < tempstr.length-1; i++) {
			temphash = new HashMap<String, Object>();
			temphash.put("Name", tempstr[i] + " - " + tempstr[i+1]);
			checkpointlist.add(temphash);
		}
		
		// listview
		SimpleAdapter adapter = new SimpleAdapter(CCTV_List_Version2.this, checkpointlist, R.layout.cctv_combopage_list,
												   new String[] {"Name"}, new int[] {R.id.cctv_checkpoint_name});
		// The adapter and the click listener are replaced together, which keeps row positions
		// matched to this road's Dest array.
		listView.setAdapter(adapter);
				
		listView.setOnItemClickListener(new OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Dest is indexed in step with Name, so row i spans Dest[i] to Dest[i+1]; the
				// array needs at least one more entry than there are rows.
				String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N1_Dest);
				
				// Both shared lists are cleared on every pick, so cameras from an earlier stretch
				// or road never carry over.
				adapter_L.clear();
				adapter_R.clear();
				
				int pos = 0;
				float s=0, e=0, d=0;
				pos = position;
				s = Float.parseFloat(tempstr[pos]);
				e = Float.parseFloat(tempstr[pos+1]);
				
				// Each scan keeps entries with s <= d <= e and stops at the first d above e, which
				// assumes ascending distances. With s=10, e=25 and distances 5, 12, 25, 30, the
				// entries at 12 and 25 are kept and the scan stops at 30.
				for (int i = 0; i < adapterN1_N.size(); i++) {
					d = Float.parseFloat(adapterN1_N.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_R.add(adapterN1_N.get(i));
					}
				}
				for (int i = 0; i < adapterN1_S.size(); i++) {
					d = Float.parseFloat(adapterN1_S.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_L.add(adapterN1_S.get(i));
					}
				}
				
				// With no camera in either direction a short toast is shown and nothing starts;
				// one camera on either side is enough to open the streaming screen.
				if (adapter_R.size() == 0 && adapter_L.size() == 0) {
					Toast.makeText(CCTV_List_Version2.this, CCTV_List_Version2.this.getResources().getString(R.string.ids_cctv_nocamera_txt), Toast.LENGTH_SHORT).show();
				} else {
					isPara = true;
									
					Intent intent = new Intent();
					intent.setClass(CCTV_List_Version2.this, CCTV_Streaming.class);
					// The chosen row's "P - Q" label goes in the intent as TitleName, while the
					// camera lists stay in the static fields rather than travelling in the intent.
					intent.putExtra("TitleName", checkpointlist.get(position).get("Name").toString());
					startActivity(intent);
				}
				
			}
		});
	}
	
	/**
	 * N1H Click
	 * @param v
	 */
	public void CCTV_Version2_N1H_Click(View v){
		// set title
		TextView t = (TextView)findViewById(R.id.CCTV_List_Version2_Title);
		// N1H follows the N1 flow, reading the N1H name and distance arrays and the two N1h lists.
		t.setText(R.string.ids_native_highway_cctv_n1h);

		checkpointlist = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> temphash = new HashMap<String, Object>();
		
		String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N1H_Name);
		
		for (int i = 0; i < tempstr.length-1; i++) {
			temphash = new HashMap<String, Object>();
			temphash.put("Name", tempstr[i] + " - " + tempstr[i+1]);
			checkpointlist.add(temphash);
		}
		
		// listview
		SimpleAdapter adapter = new SimpleAdapter(CCTV_List_Version2.this, checkpointlist, R.layout.cctv_combopage_list,
												   new String[] {"Name"}, new int[] {R.id.cctv_checkpoint_name});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N1H_Dest);
				
				adapter_L.clear();
				adapter_R.clear();
				
				int pos = 0;
				float s=0, e=0, d=0;
				pos = position;
				s = Float.parseFloat(tempstr[pos]);
				e = Float.parseFloat(tempstr[pos+1]);
				
				// North-bound entries go to adapter_R and south-bound entries to adapter_L, as for
				// N1.
				for (int i = 0; i < adapterN1h_N.size(); i++) {
					d = Float.parseFloat(adapterN1h_N.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_R.add(adapterN1h_N.get(i));
					}
				}
				for (int i = 0; i < adapterN1h_S.size(); i++) {
					d = Float.parseFloat(adapterN1h_S.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_L.add(adapterN1h_S.get(i));
					}
				}
				
				if (adapter_R.size() == 0 && adapter_L.size() == 0) {
					Toast.makeText(CCTV_List_Version2.this, CCTV_List_Version2.this.getResources().getString(R.string.ids_cctv_nocamera_txt), Toast.LENGTH_SHORT).show();
				} else {
					isPara = true;
									
					Intent intent = new Intent();
					intent.setClass(CCTV_List_Version2.this, CCTV_Streaming.class);
					intent.putExtra("TitleName", checkpointlist.get(position).get("Name").toString());
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * N2 Click
	 * @param v
	 */
	public void CCTV_Version2_N2_Click(View v){
		// set title
		TextView t = (TextView)findViewById(R.id.CCTV_List_Version2_Title);
		// From this road on, the east-west roads send W entries to adapter_R and E entries to
		// adapter_L.
		t.setText(R.string.ids_native_highway_cctv_n2);

		checkpointlist = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> temphash = new HashMap<String, Object>();
		
		String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N2_Name);
		
		for (int i = 0; i < tempstr.length-1; i++) {
			temphash = new HashMap<String, Object>();
			temphash.put("Name", tempstr[i] + " - " + tempstr[i+1]);
			checkpointlist.add(temphash);
		}
		
		// listview
		SimpleAdapter adapter = new SimpleAdapter(CCTV_List_Version2.this, checkpointlist, R.layout.cctv_combopage_list,
												   new String[] {"Name"}, new int[] {R.id.cctv_checkpoint_name});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N2_Dest);
				
				adapter_L.clear();
				adapter_R.clear();
				
				int pos = 0;
				float s=0, e=0, d=0;
				pos = position;
				s = Float.parseFloat(tempstr[pos]);
				e = Float.parseFloat(tempstr[pos+1]);
				
				// W entries are scanned first, then E entries. Each loop has its own break, so
				// stopping early in one list does not cut the other short.
				for (int i = 0; i < adapterN2_W.size(); i++) {
					d = Float.parseFloat(adapterN2_W.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_R.add(adapterN2_W.get(i));
					}
				}
				for (int i = 0; i < adapterN2_E.size(); i++) {
					d = Float.parseFloat(adapterN2_E.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_L.add(adapterN2_E.get(i));
					}
				}
				
				if (adapter_R.size() == 0 && adapter_L.size() == 0) {
					Toast.makeText(CCTV_List_Version2.this, CCTV_List_Version2.this.getResources().getString(R.string.ids_cctv_nocamera_txt), Toast.LENGTH_SHORT).show();
				} else {
					isPara = true;
									
					Intent intent = new Intent();
					intent.setClass(CCTV_List_Version2.this, CCTV_Streaming.class);
					intent.putExtra("TitleName", checkpointlist.get(position).get("Name").toString());
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * N3 Click
	 * @param v
	 */
	public void CCTV_Version2_N3_Click(View v){
		// set title
		TextView t = (TextView)findViewById(R.id.CCTV_List_Version2_Title);
		// N3 is north-south like N1, so N feeds adapter_R and S feeds adapter_L.
		t.setText(R.string.ids_native_highway_cctv_n3);

		checkpointlist = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> temphash = new HashMap<String, Object>();
		
		String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N3_Name);
		
		for (int i = 0; i < tempstr.length-1; i++) {
			temphash = new HashMap<String, Object>();
			temphash.put("Name", tempstr[i] + " - " + tempstr[i+1]);
			checkpointlist.add(temphash);
		}
		
		// listview
		SimpleAdapter adapter = new SimpleAdapter(CCTV_List_Version2.this, checkpointlist, R.layout.cctv_combopage_list,
												   new String[] {"Name"}, new int[] {R.id.cctv_checkpoint_name});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N3_Dest);
				
				adapter_L.clear();
				adapter_R.clear();
				
				int pos = 0;
				float s=0, e=0, d=0;
				pos = position;
				// s and e come from adjacent Dest entries. If e is below s, no distance passes
				// both tests and the toast appears.
				s = Float.parseFloat(tempstr[pos]);
				e = Float.parseFloat(tempstr[pos+1]);
				
				for (int i = 0; i < adapterN3_N.size(); i++) {
					d = Float.parseFloat(adapterN3_N.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_R.add(adapterN3_N.get(i));
					}
				}
				for (int i = 0; i < adapterN3_S.size(); i++) {
					d = Float.parseFloat(adapterN3_S.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_L.add(adapterN3_S.get(i));
					}
				}
				
				if (adapter_R.size() == 0 && adapter_L.size() == 0) {
					Toast.makeText(CCTV_List_Version2.this, CCTV_List_Version2.this.getResources().getString(R.string.ids_cctv_nocamera_txt), Toast.LENGTH_SHORT).show();
				} else {
					isPara = true;
									
					Intent intent = new Intent();
					intent.setClass(CCTV_List_Version2.this, CCTV_Streaming.class);
					intent.putExtra("TitleName", checkpointlist.get(position).get("Name").toString());
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * N3A Click
	 * @param v
	 */
	public void CCTV_Version2_N3A_Click(View v){
		// set title
		TextView t = (TextView)findViewById(R.id.CCTV_List_Version2_Title);
		// The title uses the n3a string, while the arrays use ids_CCTV_N3a; the lists come from
		// the N3A code in the camera ids.
		t.setText(R.string.ids_native_highway_cctv_n3a);

		checkpointlist = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> temphash = new HashMap<String, Object>();
		
		String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N3a_Name);
		
		for (int i = 0; i < tempstr.length-1; i++) {
			temphash = new HashMap<String, Object>();
			temphash.put("Name", tempstr[i] + " - " + tempstr[i+1]);
			checkpointlist.add(temphash);
		}
		
		// listview
		SimpleAdapter adapter = new SimpleAdapter(CCTV_List_Version2.this, checkpointlist, R.layout.cctv_combopage_list,
												   new String[] {"Name"}, new int[] {R.id.cctv_checkpoint_name});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N3a_Dest);
				
				adapter_L.clear();
				adapter_R.clear();
				
				int pos = 0;
				float s=0, e=0, d=0;
				pos = position;
				s = Float.parseFloat(tempstr[pos]);
				e = Float.parseFloat(tempstr[pos+1]);
				
				// W entries are scanned before E entries, as for N2.
				for (int i = 0; i < adapterN3a_W.size(); i++) {
					d = Float.parseFloat(adapterN3a_W.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_R.add(adapterN3a_W.get(i));
					}
				}
				for (int i = 0; i < adapterN3a_E.size(); i++) {
					d = Float.parseFloat(adapterN3a_E.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_L.add(adapterN3a_E.get(i));
					}
				}
				
				if (adapter_R.size() == 0 && adapter_L.size() == 0) {
					Toast.makeText(CCTV_List_Version2.this, CCTV_List_Version2.this.getResources().getString(R.string.ids_cctv_nocamera_txt), Toast.LENGTH_SHORT).show();
				} else {
					isPara = true;
									
					Intent intent = new Intent();
					intent.setClass(CCTV_List_Version2.this, CCTV_Streaming.class);
					intent.putExtra("TitleName", checkpointlist.get(position).get("Name").toString());
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * N4 Click
	 * @param v
	 */
	public void CCTV_Version2_N4_Click(View v){
		// set title
		TextView t = (TextView)findViewById(R.id.CCTV_List_Version2_Title);
		// N4 is east-west, like N2 and N3A.
		t.setText(R.string.ids_native_highway_cctv_n4);

		checkpointlist = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> temphash = new HashMap<String, Object>();
		
		String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N4_Name);
		
		for (int i = 0; i < tempstr.length-1; i++) {
			temphash = new HashMap<String, Object>();
			temphash.put("Name", tempstr[i] + " - " + tempstr[i+1]);
			checkpointlist.add(temphash);
		}
		
		// listview
		SimpleAdapter adapter = new SimpleAdapter(CCTV_List_Version2.this, checkpointlist, R.layout.cctv_combopage_list,
												   new String[] {"Name"}, new int[] {R.id.cctv_checkpoint_name});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N4_Dest);
				
				adapter_L.clear();
				adapter_R.clear();
				
				int pos = 0;
				float s=0, e=0, d=0;
				pos = position;
				s = Float.parseFloat(tempstr[pos]);
				e = Float.parseFloat(tempstr[pos+1]);
				
				for (int i = 0; i < adapterN4_W.size(); i++) {
					d = Float.parseFloat(adapterN4_W.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_R.add(adapterN4_W.get(i));
					}
				}
				for (int i = 0; i < adapterN4_E.size(); i++) {
					d = Float.parseFloat(adapterN4_E.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_L.add(adapterN4_E.get(i));
					}
				}
				
				// The check is on both lists together, so a stretch with cameras in only one
				// direction still opens the streaming screen.
				if (adapter_R.size() == 0 && adapter_L.size() == 0) {
					Toast.makeText(CCTV_List_Version2.this, CCTV_List_Version2.this.getResources().getString(R.string.ids_cctv_nocamera_txt), Toast.LENGTH_SHORT).show();
				} else {
					isPara = true;
									
					Intent intent = new Intent();
					intent.setClass(CCTV_List_Version2.this, CCTV_Streaming.class);
					intent.putExtra("TitleName", checkpointlist.get(position).get("Name").toString());
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * N5 Click
	 * @param v
	 */
	public void CCTV_Version2_N5_Click(View v){
		// set title
		TextView t = (TextView)findViewById(R.id.CCTV_List_Version2_Title);
		// N5 is north-south, like N1 and N3.
		t.setText(R.string.ids_native_highway_cctv_n5);

		checkpointlist = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> temphash = new HashMap<String, Object>();
		
		String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N5_Name);
		
		for (int i = 0; i < tempstr.length-1; i++) {
			temphash = new HashMap<String, Object>();
			temphash.put("Name", tempstr[i] + " - " + tempstr[i+1]);
			checkpointlist.add(temphash);
		}
		
		// listview
		SimpleAdapter adapter = new SimpleAdapter(CCTV_List_Version2.this, checkpointlist, R.layout.cctv_combopage_list,
												   new String[] {"Name"}, new int[] {R.id.cctv_checkpoint_name});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N5_Dest);
				
				adapter_L.clear();
				adapter_R.clear();
				
				int pos = 0;
				float s=0, e=0, d=0;
				pos = position;
				s = Float.parseFloat(tempstr[pos]);
				e = Float.parseFloat(tempstr[pos+1]);
				
				// pos only copies position; the same index also picks the row label passed as
				// TitleName below.
				for (int i = 0; i < adapterN5_N.size(); i++) {
					d = Float.parseFloat(adapterN5_N.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_R.add(adapterN5_N.get(i));
					}
				}
				for (int i = 0; i < adapterN5_S.size(); i++) {
					d = Float.parseFloat(adapterN5_S.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_L.add(adapterN5_S.get(i));
					}
				}
				
				if (adapter_R.size() == 0 && adapter_L.size() == 0) {
					Toast.makeText(CCTV_List_Version2.this, CCTV_List_Version2.this.getResources().getString(R.string.ids_cctv_nocamera_txt), Toast.LENGTH_SHORT).show();
				} else {
					isPara = true;
									
					Intent intent = new Intent();
					intent.setClass(CCTV_List_Version2.this, CCTV_Streaming.class);
					intent.putExtra("TitleName", checkpointlist.get(position).get("Name").toString());
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * N6 Click
	 * @param v
	 */
	public void CCTV_Version2_N6_Click(View v){
		// set title
		TextView t = (TextView)findViewById(R.id.CCTV_List_Version2_Title);
		// N6 is east-west, so its W list fills adapter_R.
		t.setText(R.string.ids_native_highway_cctv_n6);

		checkpointlist = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> temphash = new HashMap<String, Object>();
		
		String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N6_Name);
		
		for (int i = 0; i < tempstr.length-1; i++) {
			temphash = new HashMap<String, Object>();
			temphash.put("Name", tempstr[i] + " - " + tempstr[i+1]);
			checkpointlist.add(temphash);
		}
		
		// listview
		SimpleAdapter adapter = new SimpleAdapter(CCTV_List_Version2.this, checkpointlist, R.layout.cctv_combopage_list,
												   new String[] {"Name"}, new int[] {R.id.cctv_checkpoint_name});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N6_Dest);
				
				adapter_L.clear();
				adapter_R.clear();
				
				int pos = 0;
				float s=0, e=0, d=0;
				pos = position;
				s = Float.parseFloat(tempstr[pos]);
				e = Float.parseFloat(tempstr[pos+1]);
				
				for (int i = 0; i < adapterN6_W.size(); i++) {
					d = Float.parseFloat(adapterN6_W.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_R.add(adapterN6_W.get(i));
					}
				}
				// The E list fills adapter_L after the W scan has finished.
				for (int i = 0; i < adapterN6_E.size(); i++) {
					d = Float.parseFloat(adapterN6_E.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_L.add(adapterN6_E.get(i));
					}
				}
				
				if (adapter_R.size() == 0 && adapter_L.size() == 0) {
					Toast.makeText(CCTV_List_Version2.this, CCTV_List_Version2.this.getResources().getString(R.string.ids_cctv_nocamera_txt), Toast.LENGTH_SHORT).show();
				} else {
					isPara = true;
									
					Intent intent = new Intent();
					intent.setClass(CCTV_List_Version2.this, CCTV_Streaming.class);
					intent.putExtra("TitleName", checkpointlist.get(position).get("Name").toString());
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * N8 Click
	 * @param v
	 */
	public void CCTV_Version2_N8_Click(View v){
		// set title
		TextView t = (TextView)findViewById(R.id.CCTV_List_Version2_Title);
		// N8 is east-west, with the same W-to-right and E-to-left mapping.
		t.setText(R.string.ids_native_highway_cctv_n8);

		checkpointlist = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> temphash = new HashMap<String, Object>();
		
		String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N8_Name);
		
		for (int i = 0; i < tempstr.length-1; i++) {
			temphash = new HashMap<String, Object>();
			temphash.put("Name", tempstr[i] + " - " + tempstr[i+1]);
			checkpointlist.add(temphash);
		}
		
		// listview
		SimpleAdapter adapter = new SimpleAdapter(CCTV_List_Version2.this, checkpointlist, R.layout.cctv_combopage_list,
												   new String[] {"Name"}, new int[] {R.id.cctv_checkpoint_name});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N8_Dest);
				
				adapter_L.clear();
				adapter_R.clear();
				
				int pos = 0;
				float s=0, e=0, d=0;
				pos = position;
				s = Float.parseFloat(tempstr[pos]);
				e = Float.parseFloat(tempstr[pos+1]);
				
				for (int i = 0; i < adapterN8_W.size(); i++) {
					d = Float.parseFloat(adapterN8_W.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_R.add(adapterN8_W.get(i));
					}
				}
				for (int i = 0; i < adapterN8_E.size(); i++) {
					d = Float.parseFloat(adapterN8_E.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_L.add(adapterN8_E.get(i));
					}
				}
				
				// An empty result leaves adapter_L and adapter_R cleared and isPara unchanged.
				if (adapter_R.size() == 0 && adapter_L.size() == 0) {
					Toast.makeText(CCTV_List_Version2.this, CCTV_List_Version2.this.getResources().getString(R.string.ids_cctv_nocamera_txt), Toast.LENGTH_SHORT).show();
				} else {
					isPara = true;
									
					Intent intent = new Intent();
					intent.setClass(CCTV_List_Version2.this, CCTV_Streaming.class);
					intent.putExtra("TitleName", checkpointlist.get(position).get("Name").toString());
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * N10 Click
	 * @param v
	 */
	public void CCTV_Version2_N10_Click(View v){
		// set title
		TextView t = (TextView)findViewById(R.id.CCTV_List_Version2_Title);
		// N10 is the last road handler and follows the east-west mapping.
		t.setText(R.string.ids_native_highway_cctv_n10);
		
		checkpointlist = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> temphash = new HashMap<String, Object>();
		
		String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N10_Name);
		
		for (int i = 0; i < tempstr.length-1; i++) {
			temphash = new HashMap<String, Object>();
			temphash.put("Name", tempstr[i] + " - " + tempstr[i+1]);
			checkpointlist.add(temphash);
		}
		
		// listview
		SimpleAdapter adapter = new SimpleAdapter(CCTV_List_Version2.this, checkpointlist, R.layout.cctv_combopage_list,
												   new String[] {"Name"}, new int[] {R.id.cctv_checkpoint_name});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				String[] tempstr = getResources().getStringArray(R.array.ids_CCTV_N10_Dest);
				
				adapter_L.clear();
				adapter_R.clear();
				
				int pos = 0;
				float s=0, e=0, d=0;
				pos = position;
				s = Float.parseFloat(tempstr[pos]);
				// This tempstr shadows the Name array of the enclosing method and holds the Dest
				// values, read again on each click.
				e = Float.parseFloat(tempstr[pos+1]);
				
				for (int i = 0; i < adapterN10_W.size(); i++) {
					d = Float.parseFloat(adapterN10_W.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_R.add(adapterN10_W.get(i));
					}
				}
				for (int i = 0; i < adapterN10_E.size(); i++) {
					d = Float.parseFloat(adapterN10_E.get(i).get("Distance").toString());
					if (d > e) {
						break;
					} else if (d >= s) {
						adapter_L.add(adapterN10_E.get(i));
					}
				}
				
				if (adapter_R.size() == 0 && adapter_L.size() == 0) {
					Toast.makeText(CCTV_List_Version2.this, CCTV_List_Version2.this.getResources().getString(R.string.ids_cctv_nocamera_txt), Toast.LENGTH_SHORT).show();
				} else {
					// isPara is raised only on this branch, just before the streaming screen
					// opens.
					isPara = true;
									
					Intent intent = new Intent();
					intent.setClass(CCTV_List_Version2.this, CCTV_Streaming.class);
					intent.putExtra("TitleName", checkpointlist.get(position).get("Name").toString());
					startActivity(intent);
				}
			}
		});
	}
}

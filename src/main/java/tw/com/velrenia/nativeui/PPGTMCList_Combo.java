/*
 * Lets the user refresh a traffic (TMC) data file and browse the native layer's results for it,
 * opening the map at any chosen entry. On creation a confirm dialog offers a download, and
 * DownloadTask shows a spinner while it streams the file into a temporary sibling, checks its
 * length and renames it over the stored file. When the task ends, a failed download shows the
 * error dialog, and in both cases the list is rebuilt from PapagoJNI.TMCResultItems. The
 * isDownLoadFinish flag is written by the task and read by the dialogs, onResume and onPostExecute
 * to choose between retrying, closing and showing the list. Tapping a row hands that entry's name
 * and coordinates to the native layer and starts the map view.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javatagTMCResultData;

public class PPGTMCList_Combo extends PPGBaseActionBarActivity {
	/**
	 * Address passed to every DownloadTask started here; the body is stored as PRS_MTMC8A.bin
	 * under PapagoJNI.TMC8AFilePath().
	 */
	public static final String TMC8A_DownloadURL="https://tmc.example/PRS_MTMC8A.bin";
	private ListView listView ;
	SimpleAdapter ResultAdapter;
	/**
	 * Rows behind ResultAdapter, keyed icon, Name, CityTown and Dist; ShowTMCResultList clears and
	 * refills the list each time it runs.
	 */
	private ArrayList<HashMap<String, Object>> adapter = new ArrayList<HashMap<String, Object>>();
	
    /**
     * Ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int DIALOG_INIT_LIST = 201;
    private static final int DIALOG_DOWNLOADMING = 202;
    private static final int DIALOG_DOWNLOAD_ERROR = 203;
    /**
     * Stays null until the first DIALOG_DOWNLOADMING dialog is built, which is why
     * onProgressUpdate checks it before use.
     */
    ProgressDialog progressDialog_DownloadingList=null;
    /**
     * Set false when a download starts and true only after the new file has replaced the old one;
     * it is written on the background thread and read on the UI thread.
     */
    Boolean isDownLoadFinish=false;

    
	//menu use
    private static final int OPTION_MENU_REFLASH = 101;
    private static final int OPTION_MENU_SETTING = 102;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Papago.activities.add(this);
		//Prevent screen off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.tmc);
		getSupportActionBar().setTitle(R.string.ids_native_tmctitle);
        listView = (ListView) findViewById(R.id.TMC_ListView);
        // Nothing is listed until the user answers this dialog, either by downloading or by
        // falling back to an existing file.
        showDialog(DIALOG_INIT_LIST);	
	}

	@Override
	public void onResume() {
		super.onResume();
        // Reloads the rows only after a successful download, so coming back from the settings
        // screen re-reads the native results.
        if(isDownLoadFinish)
        	ShowTMCResultList();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	
	//option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated calls from stacking duplicate entries.
        menu.clear();
        // One icon submenu holds both actions; their ids 1 and 2 are what onOptionsItemSelected
        // switches on.
        SubMenu topMenu = menu.addSubMenu("").setIcon(R.drawable.option);
        topMenu.add(0, 1, 0, R.string.ids_string_tmc_reflash).setIcon(R.drawable.icon_option_refresh);
        topMenu.add(0, 2, 0, R.string.ids_native_setting_TmcSortType).setIcon(R.drawable.icon_option_selection);
        topMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        KEYSUBMENU = topMenu;
        KEYMAINMENU = menu;
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // items without a positive id (such as the submenu itself) are treated as handled
        if(item.getItemId() <= 0)
        	return true;
        // Id 1 starts the same download as the dialog's OK button. Id 2 opens the settings screen
        // with nOpenTMCTypeOpt set to 1, and SINGLE_TOP reuses that screen if it is already on
        // top. Other positive ids return false so they are left for other handlers.
        switch(item.getItemId()){
        case 1:
        	new DownloadTask().execute(TMC8A_DownloadURL);
            break;
        case 2:
        	Intent intent_TMCConfig = new Intent();
            intent_TMCConfig.setClass(this, Papago.getSettingClass());
            intent_TMCConfig.putExtra("nOpenTMCTypeOpt", 1); 
            intent_TMCConfig.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
            startActivity(intent_TMCConfig);            
            break;
        default:
        	return false;
        }
        return true;
    }
        
    @Override
    protected Dialog onCreateDialog(int id) {
    	String strmsg="";
        DialogInterface.OnCancelListener cancelListener;
        // Same path DownloadTask writes. The listeners capture it and call exists() again at click
        // time, so they see a file downloaded since the dialog was built.
        final File tmcfile = new File(PapagoJNI.TMC8AFilePath(), "PRS_MTMC8A.bin");
        switch (id) {
	        case DIALOG_INIT_LIST: 
	                // With an earlier file present, the message names its last-modified time as
	                // year/month/day and 24-hour time.
	                if(tmcfile.exists())
		            {
	                	Date myDate=new Date(tmcfile.lastModified());
	                	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd HH:mm:ss");
	                	strmsg =String.format(getResources().getString(R.string.ids_string_tmc_update_old),simpleDateFormat.format(myDate));
		            }
	                else
	                	strmsg=getResources().getString(R.string.ids_string_tmc_initial_list);
	                
	                // Android caches dialogs built here per id, so this message is computed once
	                // per activity instance and is not refreshed by later downloads.
	                return new AlertDialog.Builder(this)
		                .setIcon(R.drawable.icon_logo)
		                .setTitle(R.string.app_name)
		                .setMessage(strmsg)
		                .setPositiveButton(R.string.alert_dialog_ok,new AlertDialog.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int whichButton){
		                    	new DownloadTask().execute(TMC8A_DownloadURL);
		                    	dialog.dismiss();
		                    }
		                })
		                .setNegativeButton(R.string.alert_dialog_cancel,new AlertDialog.OnClickListener(){
		                    // With no file there is nothing to list, so cancelling closes the
		                    // screen.
		                    public void onClick(DialogInterface dialog, int whichButton){
		                    	if(tmcfile.exists())
		                    		ShowTMCResultList();
		                    	else
		                    		finish();
		                    			
		                    	dialog.dismiss();
		                    }
		                }).create();
	            
	            
        case DIALOG_DOWNLOADMING:
			    // Back-key cancel only closes the spinner while the task keeps running; it reports
			    // failure unless the download has already completed.
			    cancelListener = new DialogInterface.OnCancelListener(){
			            public void onCancel(DialogInterface dialog){
			                if(progressDialog_DownloadingList.isShowing())
			                	progressDialog_DownloadingList.dismiss();
			                if(!isDownLoadFinish)
			                	showDialog(DIALOG_DOWNLOAD_ERROR);
			            }
			    };
			    // Because of the per-id dialog cache, this branch runs only for the first
			    // download; later showDialog calls reuse this same ProgressDialog.
			    progressDialog_DownloadingList = new ProgressDialog ( this );
			    progressDialog_DownloadingList.setIcon(R.drawable.icon_logo);
			    progressDialog_DownloadingList.setTitle(R.string.app_name);
			    progressDialog_DownloadingList.setMessage(this.getResources().getString(R.string.ids_string_cctv_downloading));
			    progressDialog_DownloadingList.setOnCancelListener(cancelListener);
			    progressDialog_DownloadingList.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			    progressDialog_DownloadingList.show();
			    return progressDialog_DownloadingList;
			    
	            
	        case DIALOG_DOWNLOAD_ERROR: 
                // OK retries the download. Cancel closes the screen unless a download has finished
                // in the meantime.
                return new AlertDialog.Builder(this)
		                .setIcon(R.drawable.icon_logo)
		                .setTitle(R.string.app_name)
		                .setMessage(R.string.alert_dialog_tmcdlfailed)
		                .setPositiveButton(R.string.alert_dialog_ok,new AlertDialog.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int whichButton){
		                    	new DownloadTask().execute(TMC8A_DownloadURL);
		                    	dialog.dismiss();
		                    }
		                })
		                .setNegativeButton(R.string.alert_dialog_cancel,new AlertDialog.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int whichButton){
		                    	if(!isDownLoadFinish)
		                    		finish();
		                    	dialog.dismiss();
		                    }
		                }).create();

	        default:
	            break;
        }
        return null;
    }
    
    /**
     * Rebuilds the list from the native results and sets the adapter, so it must run on the UI
     * thread, as it does from onResume, the cancel listener and onPostExecute.
     */
    void ShowTMCResultList()
    {
        int i;
    	// Called before PapagoJNI.TMCResultItems is read so the rows match the native layer's
    	// current results.
    	PapagoJNI.GetTMCResultdata();
 
		adapter.clear();

		int iReportSize = PapagoJNI.TMCResultItems.size();
		for (i = 0; i < iReportSize; i++)
		{
			HashMap<String, Object> item = new HashMap<String, Object>();
						
			String strIconTag;
			// Pads the icon index to two digits: index 7 gives tmctrafficicon07 and index 12 gives
			// tmctrafficicon12.
			if (PapagoJNI.TMCResultItems.get(i).nIconIndex < 10)
				strIconTag = "tmctrafficicon0" + PapagoJNI.TMCResultItems.get(i).nIconIndex;
			else
				strIconTag = "tmctrafficicon" + PapagoJNI.TMCResultItems.get(i).nIconIndex;
			
			// getIdentifier returns 0 when no drawable has that name, leaving that row without an
			// image.
			int nTemp = Papago.getAppContext().getResources().getIdentifier(strIconTag, "drawable", Papago.getAppContext().getPackageName());
			item.put("icon", nTemp);
			item.put("Name", PapagoJNI.TMCResultItems.get(i).wszName);
			item.put("CityTown", PapagoJNI.TMCResultItems.get(i).wszShow);
			item.put("Dist", PapagoJNI.TMCResultItems.get(i).wszDist);
       
			adapter.add(item);
		}
       
        // Keys and view ids are matched pairwise by position, so both arrays must keep the same
        // order.
        String[] paramItem={ "icon","CityTown","Name","Dist"}; 
        int[] paramsItemId={R.id.image,R.id.CityTown, R.id.Name,R.id.Dist};
        this.ResultAdapter = new SimpleAdapter(this, adapter, R.layout.native_list_2,paramItem,paramsItemId);
        listView.setAdapter(ResultAdapter); 
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) 
            { 
            	// The row position indexes TMCResultItems directly, which holds because rows are
            	// built in list order and the list is not re-read between building and clicking.
            	javatagTMCResultData objgis=PapagoJNI.TMCResultItems.get(position);
                javaSGisObjects sGisObjects=new javaSGisObjects();
                // Name and location text are joined on two lines as the label passed to the map.
                sGisObjects.wcsName=objgis.wszName+"\n"+objgis.wszShow;
                sGisObjects.pntPnt_X=objgis.pnt_X;
                sGisObjects.pntPnt_Y=objgis.pnt_Y;
                // Sent to the native layer before the map starts; the map also receives it as the
                // gisobj extra.
                PapagoJNI.Jni_BrowserFindResult(sGisObjects);
                Intent intent = new Intent();
                intent.setClass(PPGTMCList_Combo.this,Papago.getMapViewClass());
                
     			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("gisobj", sGisObjects);
                startActivity (intent);
            } 
        }); 
    }
    
    
    /**
     * Runs onPreExecute and the progress and post callbacks on the UI thread and doInBackground on
     * a worker thread, which is why list and dialog work stays outside doInBackground.
     */
    class DownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
        	// Reset before the worker starts, so the cancel listener and onResume see an
        	// unfinished download.
        	isDownLoadFinish=false;
            showDialog(DIALOG_DOWNLOADMING);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
        	// Progress is a set of fixed checkpoints (0, 20, 45, 50, 70, 90, 100), not a count of
        	// bytes received.
        	publishProgress(0);
	        HttpClient httpClient = new DefaultHttpClient();
	        URLConnection conn = null;
	        BufferedInputStream bis = null;
	        FileOutputStream fos = null;
	        File tempFile = null;
	        try {
	
                URL url = new URL(params[0]); 
                conn = url.openConnection(); 
                conn.connect();
                publishProgress(20);
                
                bis = new BufferedInputStream(conn.getInputStream());
                publishProgress(45);
                File targetFile =new File(PapagoJNI.TMC8AFilePath() , "PRS_MTMC8A.bin");
                // Writing to a .tmp sibling leaves the previous file untouched if the transfer
                // fails part way.
                tempFile = new File(PapagoJNI.TMC8AFilePath() , "PRS_MTMC8A.bin.tmp");
                fos = new FileOutputStream(tempFile);
                publishProgress(50);
                byte[] data = new byte[1024];
                int readSize = 0;
                int totalSize = 0;
                publishProgress(70);
                // Copies in 1024-byte chunks, counting bytes in totalSize for the length check
                // below.
                while((readSize = bis.read(data)) != -1)
                {
                    fos.write(data, 0, readSize);
                    totalSize += readSize;
                }
                publishProgress(90);
                // Closed before the check and rename so all data is on disk; set to null so the
                // finally block does not close it again.
                fos.close();
                fos = null;
                // getContentLength is -1 when the server sends no length, and then the check is
                // skipped. If the header says 5000 but 4096 bytes arrive, this throws, the flag
                // stays false and the temp file is deleted below.
                if(conn.getContentLength() >= 0 && totalSize != conn.getContentLength())
                    throw new IOException("Incomplete download");
                // renameTo reports failure by returning false, so it is turned into an IOException
                // here.
                if(!tempFile.renameTo(targetFile))
                    throw new IOException("Cannot replace TMC file");
                isDownLoadFinish=true;
	        } catch (ClientProtocolException e) {
	        	isDownLoadFinish=false;
	            e.printStackTrace();
	        } catch (IOException e) {
	        	isDownLoadFinish=false;
	        	e.printStackTrace();
	        }
	        finally {
	        	if(fos != null) {
	        		try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
	        	}
	        	if(bis != null) {
	        		try { bis.close(); } catch (IOException e) { e.printStackTrace(); }
	        	}
	        	if(conn instanceof HttpURLConnection)
	        		((HttpURLConnection) conn).disconnect();
	        	// After a successful rename the temp file no longer exists, so this only removes
	        	// files left by a failure.
	        	if(tempFile != null && tempFile.exists())
	        		tempFile.delete();
	        	httpClient.getConnectionManager().shutdown();
	        }
            // Reached after both success and failure, so the spinner shows 100% either way.
            publishProgress(100);
            return null;
        }
        
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(progressDialog_DownloadingList!=null)
	        	progressDialog_DownloadingList.setMessage(PPGTMCList_Combo.this.getResources().getString(R.string.ids_string_cctv_downloading)+values[0]+"%");
		}

		@Override
        protected void onPostExecute(String result) {
			super.onPostExecute(result);
            if(progressDialog_DownloadingList.isShowing())
            	progressDialog_DownloadingList.dismiss();
            if(!isDownLoadFinish)
            	showDialog(DIALOG_DOWNLOAD_ERROR);
            // Runs even after a failure, listing whatever results the native layer already holds.
            ShowTMCResultList();

        }	    
    }    



}

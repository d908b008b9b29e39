/*
 * Downloads a camera list over HTTP on a worker thread, parses it into clsCCTVList items, and
 * shows each camera as a row in a ListView that is built on the UI thread. Each row gives the
 * highway text and the road section. Tapping a row opens an AlertDialog that streams that camera's
 * feed through an MjpegView. getdata fills listdata and mylist, which the adapter and the click
 * handler then read, so the list can only be tapped after the download finishes. When m_bSaveData
 * is set, the same pass also writes one line per camera to a file on external storage.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnevan.MjpegView;
import com.pelnevan.PapagoJNI;
import com.pelnevan.JpegFrameReader;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

public class PPGCCTVList extends Activity {
	/**
	 * Adapter over mylist. It is created in getdata before mylist is filled, which works because
	 * it holds the same list object that the loop then populates.
	 */
	SimpleAdapter ResultAdapter;
	
	/**
	 * Parsed cameras in feed order. A row's position in the ListView indexes straight into this
	 * list, so it must stay aligned with mylist.
	 */
	List <clsCCTVList> listdata;
	
	/**
	 * Turns on the export pass in getdata; the file fields below are opened only while this is
	 * true.
	 */
	boolean m_bSaveData=false;
	private Dialog webViewDialog;
	private MjpegView mv;
	private Button btClose;
	private WebView webView;
	File logFile;
	FileOutputStream fos;
	OutputStreamWriter out;
	String stxturl = "http://www.1968.com.tw/webservice/Web/getxml.aspx?value=GetCCTV.asmx/GetCCTVs?KeyCode=YOUR_KEY_CODE&Type=1";
	/**
	 * Row maps for SimpleAdapter. Only the "Name" and "CityTown" keys are put here; the adapter's
	 * other keys get no entries.
	 */
	ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
	/**
	 * Each call builds a fresh MjpegView and stores it in mv, so both the cancel listener and the
	 * button stop the stream that was opened last.
	 */
	private void ShowDialog(final clsCCTVList item){

        DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {          
            @Override
            public void onCancel(DialogInterface dialog) {
                // If keyBack cancel the AlertDialog then close the SurfaceView
                    dialog.dismiss();
                    // Playback must be stopped here too, because a back-key cancel never reaches
                    // the positive button, which is the other place the stream is stopped.
                    mv.stopPlayback();
            }
        };
        
        // Creating widgets    
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(item.strRoadSection);
        builder.setOnCancelListener(mOnCancelListener);
         
        mv = new MjpegView(this,this);
        // The stream is connected from item.strUrl while the dialog is still being built, before
        // it is shown.
        mv.setSource(JpegFrameReader.connect(item.strUrl));
   		mv.setDisplayMode(4);
   		mv.showFps(false);
   		mv.setFocusable(true);
    
        
        
        builder.setPositiveButton(R.string.ids_native_findresult_alert_yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialogInterface, final int which) {
		    	mv.stopPlayback();
		    	dialogInterface.dismiss();
		    }
		});

        
        builder.setView(mv);// Add the SurfaceView widget to the AlertDailog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
	}
	/**
	 * Runs off the main thread (started from onCreate), since Android rejects network calls on the
	 * UI thread; all view work is deferred to runOnUiThread at the end. Only a 200 response is
	 * processed. Any other status, or a protocol or I/O error, leaves the screen with no list, and
	 * the error is only printed.
	 */
	void getdata(){
		HttpClient	client;
		client = new DefaultHttpClient();
		try{
			String url = stxturl;
			HttpGet httppost = new HttpGet(url);
			HttpResponse response = client.execute(httppost);
			int intstates = response.getStatusLine().getStatusCode();
			if(intstates==200){
				InputStream stream = response.getEntity().getContent();
				StringBuilder sb = new StringBuilder();
				InputStreamReader sin = new InputStreamReader(stream);
				BufferedReader reader = new BufferedReader(sin);
				// Lines are joined without their line breaks, so the parser sees the whole body as
				// one string.
				for (;;) {
				        String line;
				        line = reader.readLine();
				        if (line == null) {
				          break;
				        }
				        sb.append(line);
				    }
				xmlCCTVparserfoPullParser parser =  new xmlCCTVparserfoPullParser();
				listdata = parser.parse(sb.toString());
				// The row layout binds four keys to four view ids, position by position.
				ResultAdapter = new SimpleAdapter(this,mylist, R.layout.native_list_2,
						new String[] { "icon" ,"CityTown","Name" ,"Dist" },
						new int[] { R.id.image, R.id.CityTown, R.id.Name, R.id.Dist });
				//Ready for Create CSV File
				mylist.clear();
				clsCCTVList item;
				HashMap<String, Object> map;
				int nSize = listdata.size();
				// The export file is opened once before the loop and closed after it. Because
				// FileOutputStream is opened without append, an existing file of that name is
				// overwritten.
				if(m_bSaveData){
					File sdCard = Environment.getExternalStorageDirectory();
					logFile = new File(sdCard,"output.csv");
					fos = new FileOutputStream(logFile);
					out = new OutputStreamWriter(fos, "UTF-8");
				}				
				for(int nindex =0; nindex<nSize; nindex++){
					map = new HashMap<String, Object>();
					item = listdata.get(nindex);
					String strNo,strRoadNo;
					strNo = "";
					strRoadNo = "";
					String strTypeRaw = item.strID;
		
					// The ID is split on "-" and every token is tested against both the highway
					// table and the direction table. A later matching token overwrites an earlier
					// one, and an ID with no match leaves that text empty. For example, "N3-S-100"
					// yields the N3 highway string and the south string, while "100" matches
					// nothing.
					StringTokenizer st = new StringTokenizer(strTypeRaw,"-");
			  		while (st.hasMoreTokens()) {
						String strTemp = st.nextToken ();
						if(strTemp.equalsIgnoreCase("N1")){
							strNo = getResources().getString(R.string.ids_native_highway_cctv_n1);
						}
						else if(strTemp.equalsIgnoreCase("N1H")){
							strNo = getResources().getString(R.string.ids_native_highway_cctv_n1h);
						}
						else if(strTemp.equalsIgnoreCase("N10")){
							strNo = getResources().getString(R.string.ids_native_highway_cctv_n10);
						}
						else if(strTemp.equalsIgnoreCase("N2")){
							strNo = getResources().getString(R.string.ids_native_highway_cctv_n2);
						}
						else if(strTemp.equalsIgnoreCase("N3")){
							strNo = getResources().getString(R.string.ids_native_highway_cctv_n3);
						}
						else if(strTemp.equalsIgnoreCase("N4")){
							strNo = getResources().getString(R.string.ids_native_highway_cctv_n4);
						}
						else if(strTemp.equalsIgnoreCase("N5")){
							strNo = getResources().getString(R.string.ids_native_highway_cctv_n5);
						}
						else if(strTemp.equalsIgnoreCase("N6")){
							strNo = getResources().getString(R.string.ids_native_highway_cctv_n6);
						}
						else if(strTemp.equalsIgnoreCase("N8")){
							strNo = getResources().getString(R.string.ids_native_highway_cctv_n8);
						}
						// This is a separate if chain, not an else branch, so a token that failed
						// the highway tests is still tested as a direction.
						if(strTemp.equalsIgnoreCase("N")){
							strRoadNo = getResources().getString(R.string.ids_native_highway_cctv_north);
						}
						else if(strTemp.equalsIgnoreCase("S")){
							strRoadNo = getResources().getString(R.string.ids_native_highway_cctv_south);
						}
						else if(strTemp.equalsIgnoreCase("E")){
							strRoadNo = getResources().getString(R.string.ids_native_highway_cctv_east);
						}
						else if(strTemp.equalsIgnoreCase("W")){
							strRoadNo = getResources().getString(R.string.ids_native_highway_cctv_west);
						}
					}
			  		
			  		if(m_bSaveData){
			  		
						// Fields are separated by tabs despite the .csv name. The highway text
						// appears in columns two and four, and column six is always "0".
						String strCSVLine = item.strID+'\t'+
								strNo+'\t'+
								item.strRoadSection+'\t'+
								strNo+'\t'+
								strRoadNo+'\t'+
								"0"+'\t'+
								item.strLon+'\t'+
								item.strLat+'\t'+
								item.strUrl+'\n';
						
			   			out.flush();
						out.write(strCSVLine);
					}
					
					// The row shows the highway text under Name and the road section under
					// CityTown.
					map.put("Name", strNo);
					map.put("CityTown", item.strRoadSection);
					mylist.add(map);
				}
				// Closing the writer also flushes the last line to the file.
				if(m_bSaveData){
					out.close();
				}
				// 設定給ListView 用adapter. 這裡是用SimpleAdapter
				runOnUiThread(() -> {
				// The ListView is made in code and replaces the whole content view, so this
				// activity has no layout of its own.
				ListView listV = new ListView(this);
				listV.setAdapter(ResultAdapter);
				listV.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
							long arg3)
					{
						// arg2 is the tapped row position, which matches the listdata index
						// because rows were added in the same order.
						clsCCTVList item = listdata.get(arg2);
						ShowDialog(item);
					}
				});
				setContentView(listV);
				});
			}
	      }catch(ClientProtocolException e){
	        e.printStackTrace();
	      }catch(IOException e){
	        e.printStackTrace();
	      }finally{
	        // Runs whether or not the request succeeded, releasing the client's connections.
	        client.getConnectionManager().shutdown();
	      }	
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes the activity and consumes the key instead of passing it on.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with the add in onCreate so the shared list does not keep a finished activity.
		Papago.activities.remove(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Papago.activities.add(this);

		// 取消螢幕Lock
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The download runs on a new thread so onCreate returns at once; the screen stays blank
		// until getdata posts the list.
		new Thread(this::getdata).start();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// If the native library reports it is not initialised, every registered activity is
		// finished and the process is killed instead of resuming.
		if (!PapagoJNI.init) {
			// Need to close all MapView Activity
			for (Activity activity : Papago.activities) {
				activity.finish();
			}
			Papago.activities.clear();

			// Dipose Papago library
			if (PapagoJNI.init) {
				PapagoJNI.jniExit();
			}

			// Close process
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

}

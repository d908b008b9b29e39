/*
 * Lets the user pick a city and a district from two spinners, fetches the parking lots for that
 * pair from a web service, and lists them. Tapping a row hands the lot's name and coordinates to
 * PapagoJNI and opens the map activity. Choosing a city refills the district spinner, and choosing
 * a district calls processGetdata, which shows a progress dialog and runs getdata on a background
 * thread. getdata builds the request from the two selections, parses the reply into listdata, and
 * then fills mylist and wires the list view on the UI thread. The activity adds itself to
 * Papago.activities on create and removes itself on destroy.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSParkinginfo;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

public class PPGParkingInfoArea extends Activity implements Runnable {
	
	/**
	 * Dialog ids passed to onCreateDialog; only PROGRESS_DIALOG builds a dialog.
	 */
	static final int PROGRESS_DIALOG = 0;
    static final int NORMAL_DIALOG = 1;
     
	/**
	 * getdata joins the request parts in this order: this base, strID, strPW, the City and Section
	 * parameters, then strOptfmt.
	 */
	String sxmlurl = "http://www.1968.com.tw/WebService/Web/GetString.aspx?Value=GetPark.asmx/GetParkDynDesDistrict?";	
    String strID = "ID=YOUR_SERVICE_ID";
    String strPW = "&Pw=YOUR_SERVICE_PASSWORD";
    String strOptfmt = "&outputformat=infoxml";
	String strUrl;
    
    /**
     * sp1 holds the city names and sp2 the district names of the chosen city; getdata reads both
     * current selections.
     */
    Spinner sp1;
    Spinner sp2;
    
    /**
     * Each adapter keeps a reference to its list, so the city listener clears and refills
     * myListTown in place and then notifies myAdapterTown.
     */
    private ArrayAdapter<String> myAdapterCity;
    private ArrayAdapter<String> myAdapterTown;
    List<String> myListCity;
    List<String> myListTown;
    String strCity;
    String strTown;
    SimpleAdapter ResultAdapter;
    /**
     * Rows shown by ResultAdapter, one map per parsed lot, built in listdata order so that a row
     * position indexes listdata directly.
     */
    ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
    /**
     * Written by getdata on the background thread and read later by the row click listener.
     */
    List<javaSParkinginfo> listdata;
    
	/**
	 * Runs off the UI thread, so the blocking network call and parsing happen here; only adapter
	 * and view work is posted with runOnUiThread.
	 */
	public void getdata() {
		HttpClient httpclient = new DefaultHttpClient();
		// Reads time out after 3000 ms and connecting after 5000 ms; a timeout surfaces as an
		// IOException and the list stays as it was.
		httpclient.getParams().setIntParameter("http.socket.timeout", 3000);
		httpclient.getParams().setIntParameter("http.connection.timeout", 5000);

		try {
			// The service takes each UTF-8 byte of the name as a decimal value followed by a comma
			String strCity = java.net.URLEncoder.encode((String)sp1.getSelectedItem(),"UTF8");
			// StringTokenizer drops the empty text before the first percent sign, so for example
			// %E5%8F%B0 yields the tokens E5, 8F and B0, which become 229,143,176, with a trailing
			// comma.
			StringTokenizer st = new StringTokenizer(strCity, "%");
			String strc = "";
		    while (st.hasMoreTokens()) {
		    	String s = st.nextToken();
		    	int i = Integer.parseInt(s,16);
		    	strc += Integer.toString(i) + ",";
		    }
		    
			String scity = "&City="+strc;
			
		    String strTown = java.net.URLEncoder.encode((String)sp2.getSelectedItem(),"UTF8");
		    // split keeps the empty string before the leading percent sign, which is why this loop
		    // starts at index 1.
		    String[] strAr =strTown.split("%");
		    // strc can be reset here because scity has already captured the city bytes.
		    strc = "";
			for(int index=1;index<strAr.length;index++){
				strc += Integer.toString(Integer.parseInt(strAr[index],16)) + ",";
			}
		    
			String strsection = "&Section="+strc;
			// No separators are added; each part after the base carries its own leading ampersand,
			// except strID, which follows the base's trailing question mark.
			strUrl = String.format("%s%s%s%s%s%s", sxmlurl, strID, strPW, scity, strsection, strOptfmt);
			
			HttpGet get = new HttpGet(strUrl);

			HttpResponse response = httpclient.execute(get);
			// Any other status skips parsing, so the previous rows stay on screen.
			if (response.getStatusLine().getStatusCode() == 200) {
				
				InputStream instream = response.getEntity().getContent();
				StringBuilder total=new StringBuilder();

				BufferedReader r = new BufferedReader(new InputStreamReader(instream));
				// Lines are joined without their line breaks before the whole text is parsed.
				for (String line; (line = r.readLine()) != null; ) {
					total.append(line);
				}			
				xmlParkingInfoPullParser pp = new xmlParkingInfoPullParser();
				listdata = pp.parse(total.toString());
   
	            // Adapter creation, the list refill and view wiring run on the UI thread because
	            // mylist backs a visible list.
	            runOnUiThread(() -> {
	            // Keys and view ids pair by position: name goes to ParkName, addr to PArkAddr, and
	            // so on through open to ParkOpen.
	            ResultAdapter = new SimpleAdapter(this, mylist,
						R.layout.parkinginfo_nearby_list,
				 		new String[] { "name","addr", "region", "dist","totalcnt","nowcnt","charge","open"},
						new int[] { R.id.ParkName, R.id.PArkAddr, R.id.CityRegion, R.id.ParkDist, R.id.ParkTotalCnt,R.id.ParkNowCnt,R.id.ParkCharge,R.id.ParkOpen });
						// Clearing first keeps rows from earlier requests from piling up.
						mylist.clear();
						for (javaSParkinginfo cpg : listdata) {
							HashMap<String, Object> item = new HashMap<String, Object>();
							item.put("name", cpg.strParkName);
							item.put("addr", cpg.strParkAddr);
							// The region column joins city and region with one space.
							item.put("region", cpg.strCity+" "+cpg.strRegion);
							item.put("dist", cpg.strDist);
							item.put("totalcnt", cpg.nParkTotal);
							item.put("nowcnt", cpg.nParkSpace);
							item.put("charge", cpg.strCharge);
							item.put("open", cpg.strOpenhours);
							mylist.add(item);
						}

				        // The list view comes from the layout set in onCreate, so each request
				        // replaces its adapter with a new one.
				        ListView lstResult = (ListView) findViewById(R.id.parking_list);
				        lstResult.setAdapter(ResultAdapter);
				        lstResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> av, android.view.View v, int pos, long id) {
								javaSGisObjects cgis = new javaSGisObjects();
								// The name handed on is the lot name and address joined by a
								// vertical bar.
								cgis.wcsName = listdata.get(pos).strParkName+"|"+listdata.get(pos).strParkAddr;
								
								// Coordinates arrive as decimal text and are scaled to millionths,
								// then truncated to int, so 121.5 becomes 121500000.
								double x = Double.parseDouble(listdata.get(pos).strPntX) * 1E06;
								double y = Double.parseDouble(listdata.get(pos).strPntY) * 1E06;
								
								cgis.pntPnt_X = (int) x;
								cgis.pntPnt_Y = (int) y;
								// The point goes to PapagoJNI before the map activity starts, and
								// it also travels in the intent as gisobj.
								PapagoJNI.Jni_BrowserFindResult(cgis);
									
								Intent intent = new Intent();
								intent.setClass(PPGParkingInfoArea.this, Papago.getMapViewClass());
								// FLAG_ACTIVITY_SINGLE_TOP reuses the map activity when it is
								// already on top instead of stacking another one.
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("gisobj", cgis);
								startActivity(intent);
							}});				        
				        ResultAdapter.notifyDataSetChanged();
	            });
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (java.io.IOException e) {} finally {
			// Runs on success and on every failure, releasing the client's connections.
			httpclient.getConnectionManager().shutdown();
		}
	}
    
	/**
	 * Called on each district selection; the dialog is dismissed in the finally block, so it
	 * closes even when getdata throws.
	 */
	void processGetdata()
	{
		// The final true makes the dialog indeterminate, so it shows no progress value.
		progressDialog = ProgressDialog.show(PPGParkingInfoArea.this, getString(R.string.ids_native_parkinginfo_by_citytown), getString(R.string.ids_native_wait_loading), true);
		  
		new Thread() {
			public void run() {
				try {
		        getdata();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {		           
					progressDialog.dismiss();
				}
			}
		}.start();
	}

	ProgressDialog progressDialog;
	/**
	 * Expects a Bundle with an int under total, treated as a percentage; at 100 or more it
	 * dismisses PROGRESS_DIALOG.
	 */
	final Handler handler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {			
			int total = msg.getData().getInt("total");
            
			   // Update the progress bar
			   progressDialog.setProgress(total);
			   if (total >= 100){
			       dismissDialog(PROGRESS_DIALOG);
			   }
		}
    };

    /**
     * Only PROGRESS_DIALOG yields a dialog, in spinner style, not cancelable and showing the
     * loading string; NORMAL_DIALOG and unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
       switch(id) {
       case PROGRESS_DIALOG:

            progressDialog = new ProgressDialog(PPGParkingInfoArea.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            Resources res = PPGParkingInfoArea.this.getResources();
            String strmsg = res.getString(R.string.ids_native_wait_loading);
            progressDialog.setMessage(strmsg);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            
            Thread ct = new Thread(PPGParkingInfoArea.this);
            
            return progressDialog;
		case NORMAL_DIALOG:
		default:
			return null;
       }
    }

    @Override
    public void run() {
    }

	/**
	 * Back finishes this activity and consumes the key; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removes this activity from the shared list that onResume walks to finish every tracked
	 * activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Papago.activities.remove(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered here so that onResume in any tracked activity can finish it.
		Papago.activities.add(this);
		
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.ppg_parkinginfo_area_layout);

		TextView pTextView = (TextView) this.findViewById(R.id.desc_textView);
		pTextView.setText(R.string.ids_native_parkinginfo_support_alart);
        sp1 = (Spinner)findViewById(R.id.city_spinner);
        sp1.setPromptId(R.string.ids_native_parkinginfo_select_support_city); 
        sp2 = (Spinner)findViewById(R.id.town_spinner);
        sp2.setPromptId(R.string.ids_native_parkinginfo_select_support_town); 
        myListCity = new ArrayList<String>();
        myListTown = new ArrayList<String>();
        // The city list comes from a resource array, and the district list starts with the
        // ids_native_strarray_parking_taipei_town array that city position 0 uses.
        String[] ar = getResources().getStringArray(R.array.ids_native_strarray_parking_support_city);
		for(int index=0 ; index < ar.length ; index ++)
		{
		    myListCity.add(ar[index]);
		}
        myAdapterCity = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myListCity);
        myAdapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(myAdapterCity);
        ar = getResources().getStringArray(R.array.ids_native_strarray_parking_taipei_town);
		for(int index=0 ; index < ar.length ; index ++)
		{	
		    myListTown.add(ar[index]);
		}
        myAdapterTown = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myListTown);
        myAdapterTown.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp2.setAdapter(myAdapterTown);
        
        // Picking a city replaces the district list: position 0 loads
        // ids_native_strarray_parking_taipei_town and any other position loads
        // ids_native_strarray_parking_Kaohsiung_town.
        sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
              public void onItemSelected(AdapterView arg0, View arg1,int arg2, long arg3)
              {
        	      strCity = arg0.getSelectedItem().toString();
        		  myListTown.clear();
        		  if(arg2 == 0)
        		  {
        		      String[] ar = getResources().getStringArray(R.array.ids_native_strarray_parking_taipei_town);
        			  for(int index=0 ; index < ar.length ; index ++)
        			  {	
        			      myListTown.add(ar[index]);
        			  }
        		  }
        		  else
        		  {
        			  String[] ar = getResources().getStringArray(R.array.ids_native_strarray_parking_Kaohsiung_town);
        			  for(int index=0 ; index < ar.length ; index ++)
        			  {   
        			      myListTown.add(ar[index]);
        			  }  
        		  }
				  // Notifying after the refill makes sp2 show the new districts.
				  myAdapterTown.notifyDataSetChanged();
              }
              public void onNothingSelected(AdapterView arg0)
              {
              }
          });      
          
        // Each district selection stores the name and starts a new fetch.
        sp2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
        	public void onItemSelected(AdapterView arg0, View arg1,int arg2, long arg3)
        	{
        	      strTown = arg0.getSelectedItem().toString();
        	      processGetdata();  
        	}
        	public void onNothingSelected(AdapterView arg0)
            {
            }
        });    
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.weather_menu, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// If the native side is not initialised, every tracked activity is finished, the list is
		// cleared and the whole process is killed.
		if (!PapagoJNI.init) {
			for (Activity act : Papago.activities) {
				act.finish();
			}
			Papago.activities.clear();
			if (PapagoJNI.init) {
				PapagoJNI.jniExit();
			}
			android.os.Process.killProcess(android.os.Process.myPid()); 
		}
	}

}

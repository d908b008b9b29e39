/*
 * Fetches a plain-text weather report for all areas from a web service on a background thread,
 * splits it into clsPPGWeatherNow entries and shows them as a list built in code. The reply is
 * read whole and cut at vertical bars. Each part after the first is then split at commas. The
 * resulting rows are posted to the UI thread as a new content view.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

public class PPGRealInfoWeather extends Activity {
	
	String stxturl = "http://www.1968.com.tw/WebService/Web/GetString.aspx?Value=GetWeather.asmx/GetTodayAndTommorrowAllArea?";	
    String strID = "ID=YOUR_SERVICE_ID";
    String strPW = "&Pw=YOUR_SERVICE_PASSWORD";

	String strUrl;
    SimpleAdapter ResultAdapter;
    
	void getdata() {
		HttpClient httpclient = new DefaultHttpClient();

		try {
			// Only the base, strID and strPW are joined; no other parameters are sent.
			strUrl = String.format("%s%s%s", stxturl, strID, strPW);
			
			HttpGet get = new HttpGet(strUrl);

			HttpResponse response = httpclient.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				
				InputStream instream = response.getEntity().getContent();
				StringBuilder total=new StringBuilder();
				String strcnt = "";

				BufferedReader r = new BufferedReader(new InputStreamReader(instream));
				for (String line; (line = r.readLine()) != null; ) {
					// Line breaks are dropped while the reply is joined into one string.
					strcnt += line;
				}
				List<clsPPGWeatherNow> listdata = new ArrayList<clsPPGWeatherNow>();
				StringTokenizer st = new StringTokenizer(strcnt, "|");
				int i = 0;
			    while (st.hasMoreTokens()) {
			    	clsPPGWeatherNow obj =new clsPPGWeatherNow();
			    	// The first bar-separated part is kept whole as a zone name, giving an entry
			    	// with only strZoneName set.
			    	if(i == 0){
			    		obj.strZoneName = st.nextToken();
				    	listdata.add(obj);
			    	}
			    	else
			    	{
			    		String strone = st.nextToken();
			    		String aryStr[] = strone.split(",");
					    // Only parts with exactly six comma fields become entries, so a,b,c,d,e,f
					    // gives zone a, day b, description c, temperature d, feeling e and rain
					    // rate f; any other field count is dropped.
					    if(aryStr.length==6)
					    {
					    	obj.strZoneName = aryStr[0];//區
					    	obj.strDay = aryStr[1];
					    	obj.strDesc = aryStr[2];
					    	obj.strTemperature = aryStr[3];
					    	obj.strFeeling = aryStr[4];
					    	obj.strRainRate = aryStr[5];
					    	listdata.add(obj);
					    }
			    	}
			    	i++;
			    }

				List<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
	            ResultAdapter = new SimpleAdapter(this, mylist,
						R.layout.native_list_2,
				 		new String[] { "icon" , "CityTown", "Name", "Dist"},
						new int[] { R.id.image, R.id.CityTown, R.id.Name, R.id.Dist });
						mylist.clear();
						for (clsPPGWeatherNow cpg : listdata) {
							HashMap<String, Object> item = new HashMap<String, Object>();
							// Rows show the zone in Name, the day in CityTown and the description
							// in Dist.
							item.put("Name", cpg.strZoneName);
							item.put("CityTown", cpg.strDay);
							item.put("Dist", cpg.strDesc);
							mylist.add(item);
						}
				        runOnUiThread(() -> {
				        // A new ListView replaces the content view each time getdata completes.
				        ListView lstResult = new  ListView(this);
				        lstResult.setAdapter(ResultAdapter);
				        lstResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> av, android.view.View v, int pos, long id) {
								
							}}); 
						setContentView(lstResult);
				        });
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} finally {
			// Shuts the connection manager down on success and failure alike.
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Papago.activities.remove(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Papago.activities.add(this);
		
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		// The network request runs off the UI thread; its results come back through runOnUiThread.
		new Thread(this::getdata).start();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// If PapagoJNI.init is false, every tracked activity is finished, the list is cleared and
		// the process is killed.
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

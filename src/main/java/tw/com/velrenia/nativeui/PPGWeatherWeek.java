/*
 * Fetches weather for all areas from a web service on a worker thread, parses the XML into
 * clsPPGWeather objects and lists one row per zone. Each row shows the zone name and the synopsis
 * and temperature of that zone's first forecast entry. The ListView is built in code and set as
 * the content view on the UI thread once the data is ready; until then the screen has no content.
 * Tapping a row opens PPGWeatherWeekDetail with that zone's object. It shares the other screens'
 * registration in Papago.activities and the process shutdown when PapagoJNI.init is false.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

public class PPGWeatherWeek extends Activity {
	/**
	 * Filled by the parser; the click handler indexes it by row position, relying on rows being
	 * built in the same order.
	 */
	List<clsPPGWeather> listdata;
	SimpleAdapter ResultAdapter;
    ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
    
    String strUrl;
	/**
	 * getdata joins this base and the three parameter strings below, in order, into the request
	 * address.
	 */
	String sxmlurl="http://www.1968.com.tw/WebService/Web/GetString.aspx?Value=GetWeather.asmx/GetWeatherAllArea?";
    String strID="ID=YOUR_SERVICE_ID";
    String strPW="&Pw=YOUR_SERVICE_PASSWORD";
    String strOptfmt="&opformat=infoxml";
	
	/**
	 * Runs on the worker thread started in onCreate, because network calls are not allowed on the
	 * main thread.
	 */
	void getdata()
	{
		
		HttpClient httpClient = new DefaultHttpClient();
		
		try {
            strUrl=String.format("%s%s%s%s", sxmlurl,strID,strPW,strOptfmt);
			HttpGet request = new HttpGet(strUrl);
			
			HttpResponse response = httpClient.execute(request);
			
			// Any status other than 200 leaves the screen blank with no message.
			if(response.getStatusLine().getStatusCode() == 200)
			{
				InputStream in = response.getEntity().getContent();
				
				StringBuilder strRet=new StringBuilder();
				String strItem;
				
		        BufferedReader reader = new BufferedReader (new InputStreamReader (in));
		        
		        // readLine drops line breaks, so the XML reaches the parser as one line.
		        while (((strItem=reader.readLine())!=null))
		        {
		        	strRet.append(strItem);
		        }
				
				xmlWeatherPullParse xmlpp = new xmlWeatherPullParse();
				
				listdata=xmlpp.parse(strRet.toString()); 
				

		        // The adapter holds mylist itself, so the rows added below are what it displays.
		        ResultAdapter = new SimpleAdapter(this, this.mylist, R.layout.native_list_2, 
		 				 new String[] { "icon","CityTown","Name","Dist"} , 
		 				 new int[] { R.id.image,R.id.CityTown, R.id.Name,R.id.Dist});

		        mylist.clear();
		        int nsize=listdata.size();
		        //get rawdata
		        for(int i=0;i<nsize;i++)
		        {
		        	clsPPGWeather wresult=listdata.get(i);
		            HashMap<String, Object> item = new HashMap<String, Object>();
		            item.put("Name",wresult.strZoneName); 
		            // Only the first forecast entry feeds the row, and no icon key is set, so the
		            // image view stays empty.
		            item.put("CityTown",wresult.FCDATE[0].strSYNOPTIC); 
		            item.put("Dist",wresult.FCDATE[0].strTEMPERATURE); 
		            mylist.add(item);
		        }

		        // View creation and setContentView are posted to the UI thread because this method
		        // runs on a worker.
		        runOnUiThread(() -> {
		        ListView listView=new ListView(this);
		        listView.setAdapter(ResultAdapter); 
		        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		        {
		            @Override
		            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) 
		            { 
		            	clsPPGWeather sGisObjects = listdata.get(position);
		        		
		        		Intent intent = new Intent();
		        		intent.setClass(PPGWeatherWeek.this,PPGWeatherWeekDetail.class);
		        		intent.putExtra("weatherobj", sGisObjects);
		        		startActivity (intent); 
		        		
		            } 
		        });
		        
		        setContentView(listView);       				
		        });
				
			}			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally
		{
			// Runs on success, non-200 and exceptions alike.
			httpClient.getConnectionManager().shutdown();
		}
		
	}
      
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true stops the back key from being passed further.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) { 
        	finish();
        	return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onDestroy(){
            super.onDestroy();
            Papago.activities.remove(this);
    }	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Papago.activities.add(this);
		//Prevent screen off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		// Starts the network load in the background.
		new Thread(this::getdata).start();

		
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the native layer is not initialised, every registered activity is finished and the
		// process is killed.
		if(!PapagoJNI.init) {
    		for (Activity item : Papago.activities){
    			item.finish();
    		}
    		Papago.activities.clear();
    		if (PapagoJNI.init) {
    			PapagoJNI.jniExit();	
    		}

    		android.os.Process.killProcess(android.os.Process.myPid());
    	}		
	}
}

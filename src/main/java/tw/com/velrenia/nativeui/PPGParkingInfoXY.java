/*
 * Finds parking lots near the current position through a web service and shows them in a list
 * built in code; tapping a row hands the lot to PapagoJNI and opens the map activity. onCreate
 * starts getdata on a background thread. getdata takes the position from PapagoJNI.location or,
 * when that is null, from the native GPS call. It then adds the search radius chosen by m_nGmSel,
 * fetches and parses the reply, and posts a new list view to the UI thread.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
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

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSParkinginfo;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

public class PPGParkingInfoXY extends Activity {
	
	String strNearParking = "http://www.1968.com.tw/WebService/Web/GetString.aspx?Value=GetPark.asmx/GetParkDynDesLBS?";	
	String strGx = "&Gx=";
	String strGy = "&Gy=";
	String strGm = "&Gm=";
    String strID = "ID=YOUR_SERVICE_ID";
    String strPW = "&Pw=YOUR_SERVICE_PASSWORD";
    String strOptfmt = "&outputformat=infoxml";

	/**
	 * Index into m_nGm that picks the radius sent as Gm; the default 1 picks the second entry,
	 * which is 1000 in the built-in array.
	 */
	int m_nGmSel = 1;
	int m_ntype = 0;
	/**
	 * Radius choices; getdata replaces them with the resource int array before indexing.
	 */
	int[] m_nGm = {500,1000,2000,3000};	
	String strUrl;
	ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
    SimpleAdapter ResultAdapter;
    List<javaSParkinginfo> listdata;
    
    /**
     * Shows a single-choice list of radius labels; a tap only stores its position in m_nGmSel,
     * which takes effect on the next getdata call.
     */
    private void showDialog() { 
		//产生一个Builder对象
		AlertDialog.Builder builder = new AlertDialog.Builder(PPGParkingInfoXY.this);
		builder.setMessage(R.string.ids_native_mypoiedit_alert);
		builder.setTitle(R.string.ids_native_mypoiedit_alert_title);
		//设置一个单选框显示选择项和监听事件
		builder.setSingleChoiceItems(getResources().getStringArray(R.array.ids_native_strarray_parkinginfo_by_xy),0,new 
DialogInterface.OnClickListener() {


		@Override
		public void onClick(DialogInterface dialog, int which) {
			m_nGmSel = which;
		}
		});
		//为Builder创建Dialog
		AlertDialog aa = builder.create();
		//显示Dialog
		aa.show();
		}
	
	
	void getdata() {
		HttpClient httpclient = new DefaultHttpClient();

		try {
			Location loc = PapagoJNI.location;
			if(loc != null)
			{
			    double dblat = loc.getLatitude();
			    double dblng = loc.getLongitude();
				// Gx carries longitude and Gy latitude, both in decimal degrees.
				strGx += String.valueOf(dblng);
				strGy += String.valueOf(dblat);
			}
			else
			{
				// The native point holds millionths of a degree, so dividing by 1E06 turns
				// 121500000 back into 121.5.
				javaSPoint pPnt = PapagoJNI.Jni_GetGpsNowFromPPG();
   	            double dblng = (double) pPnt.Pntx / 1E06;
   	            double dblat = (double) pPnt.Pnty / 1E06;
  				strGx += String.valueOf(dblng);
				strGy += String.valueOf(dblat);
			}
			m_nGm = getResources().getIntArray(R.array.ids_native_intarray_parkinginfo_by_xy);
		    // m_nGmSel must be below the length of the resource array read just above.
		    strGm += m_nGm[m_nGmSel];
			// Parts are joined with no separator; each carries its own leading ampersand, except
			// strID, which follows the base's trailing question mark.
			strUrl = String.format("%s%s%s%s%s%s%s", strNearParking, strID, strPW, strGx, strGy, strGm, strOptfmt);
			
			HttpGet get = new HttpGet(strUrl);

			HttpResponse response = httpclient.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				
				InputStream instream = response.getEntity().getContent();
				StringBuilder total=new StringBuilder();

				BufferedReader r = new BufferedReader(new InputStreamReader(instream));
				for (String line; (line = r.readLine()) != null; ) {
					total.append(line);
				}			
				xmlParkingInfoPullParser pp = new xmlParkingInfoPullParser();
				listdata = pp.parse(total.toString());
				
				    // The adapter and rows are built on the background thread; only the ListView
				    // creation and setContentView are posted to the UI thread.
				    ResultAdapter = new SimpleAdapter(this, mylist,
							R.layout.parkinginfo_nearby_list,
					 		new String[] { "name","addr", "region", "dist","totalcnt","nowcnt","charge","open"},
							new int[] { R.id.ParkName, R.id.PArkAddr, R.id.CityRegion, R.id.ParkDist, R.id.ParkTotalCnt,R.id.ParkNowCnt,R.id.ParkCharge,R.id.ParkOpen });
							// Rows follow listdata order, so a click position indexes listdata.
							mylist.clear();
							for (javaSParkinginfo cpg : listdata) {
								HashMap<String, Object> item = new HashMap<String, Object>();
								item.put("name", cpg.strParkName);
								item.put("addr", cpg.strParkAddr);
								item.put("region", cpg.strCity+" "+cpg.strRegion);
								item.put("dist", cpg.strDist);
								item.put("totalcnt", cpg.nParkTotal);
								item.put("nowcnt", cpg.nParkSpace);
								item.put("charge", cpg.strCharge);
								item.put("open", cpg.strOpenhours);
								mylist.add(item);
							}
			        runOnUiThread(() -> {
			        // A fresh ListView becomes the whole content view, replacing whatever was
			        // shown before.
			        ListView lstResult = new ListView(this);
			        lstResult.setAdapter(ResultAdapter);
			        lstResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> av, android.view.View v, int pos, long id) {
							javaSGisObjects cgis = new javaSGisObjects();
							cgis.wcsName = listdata.get(pos).strParkName+"|"+listdata.get(pos).strParkAddr;
							
							// Decimal coordinates are scaled to millionths and truncated, the
							// reverse of the conversion used for the request.
							double x = Double.parseDouble(listdata.get(pos).strPntX) * 1E06;
							double y = Double.parseDouble(listdata.get(pos).strPntY) * 1E06;
							
							cgis.pntPnt_X = (int) x;
							cgis.pntPnt_Y = (int) y;
							PapagoJNI.Jni_BrowserFindResult(cgis);
								
							Intent intent = new Intent();
							intent.setClass(PPGParkingInfoXY.this, Papago.getMapViewClass());
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("gisobj", cgis);
							startActivity(intent);
						}});				        
				        setContentView(lstResult);
			        });
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} finally {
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
		
		new Thread(this::getdata).start();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Without native initialisation, every tracked activity is finished and the process is
		// killed.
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

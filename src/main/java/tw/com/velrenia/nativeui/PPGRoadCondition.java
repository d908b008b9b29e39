/*
 * Downloads a road-event feed over HTTP on a worker thread, parses it into road condition records
 * and shows them as a tappable list. onCreate registers the activity in Papago.activities and
 * starts getdata, which fills listdata and mylist before posting the list view to the UI thread. A
 * tap turns the chosen record's coordinates into a map object that goes to the native layer and to
 * the map view.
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

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;

public class PPGRoadCondition extends Activity {
	/**
	 * getdata joins these three parts in order into the request URL: base query, then key code,
	 * then output format.
	 */
	String strUrl,
			sxmlurl = "http://www.1968.com.tw/WebService/Web/GetString.aspx?Value=Getevent.asmx/GetImportantEvent?",
			strKeycode = "KeyCode=YOUR_KEY_CODE", strOptfmt = "&outputformat=infoxml";
	private SimpleAdapter ResultAdapter;
	private ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
	/**
	 * The click listener indexes this by list position, which lines up because mylist is built
	 * from it in the same order.
	 */
	private List<clsRoadCondition> listdata;

	private void getdata() {
		HttpClient httpclient = new DefaultHttpClient();

		try {
			strUrl = sxmlurl + strKeycode + strOptfmt;

			HttpGet httpget = new HttpGet(strUrl);

			HttpResponse response = httpclient.execute(httpget);

			// Any other status leaves the content view unset, so the screen stays blank.
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream instream = response.getEntity().getContent();

				StringBuilder strbuilder = new StringBuilder();
				InputStreamReader inread = new InputStreamReader(instream);
				BufferedReader breader = new BufferedReader(inread);
				String line = "";
				// readLine drops line endings, so the parser gets the whole body joined without
				// newlines.
				while ((line = breader.readLine()) != null) {
					strbuilder.append(line);
				}
				xmlRoadConditionPullParser xmlparse = new xmlRoadConditionPullParser();
				listdata = xmlparse.parse(strbuilder.toString());
				ResultAdapter = new SimpleAdapter(
						this,
						mylist,
						R.layout.parkinginfo_nearby_list,
						new String[] { "name", "addr", "region", "dist",
								"totalcnt", "nowcnt", "charge", "open" },
						new int[] { R.id.ParkName, R.id.PArkAddr,
								R.id.CityRegion, R.id.ParkDist,
								R.id.ParkTotalCnt, R.id.ParkNowCnt,
								R.id.ParkCharge, R.id.ParkOpen });
				mylist.clear();
				for (int i = 0, max = listdata.size(); i < max; i++) {
					clsRoadCondition item = listdata.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("name", item.strRoadtype);
					map.put("addr", item.strDirection);
					map.put("region", item.strArea);
					map.put("dist", item.strLocation);
					map.put("charge", item.strComment);
					map.put("open", item.strUpdatetime);

					mylist.add(map);
				}

				// Views may only be touched on the UI thread, so the list is created and set as
				// content there once mylist is filled.
				runOnUiThread(() -> {
				ListView myListView = new ListView(this);
				myListView.setAdapter(ResultAdapter);
				myListView
						.setOnItemClickListener(new SamsungParkingInfoNearbyItemOnClickListener());

				setContentView(myListView);
				});

			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including failed requests and non-200 replies.
			httpclient.getConnectionManager().shutdown();
		}
	}

	class SamsungParkingInfoNearbyItemOnClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			javaSGisObjects _gisobj = new javaSGisObjects();
			_gisobj.wcsName = listdata.get(position).strComment;
			// map coordinates are degrees scaled by 1e6
			double posx = Double.parseDouble(listdata.get(position).strPntX)
					* 1E06;
			double posy = Double.parseDouble(listdata.get(position).strPntY)
					* 1E06;

			// The cast truncates toward zero, so a scaled value of about 25500000.5 is stored as
			// 25500000.
			_gisobj.pntPnt_X = (int) posx;
			_gisobj.pntPnt_Y = (int) posy;

			PapagoJNI.Jni_BrowserFindResult(_gisobj);

			Intent intent = new Intent();
			intent.setClass(PPGRoadCondition.this, Papago.getMapViewClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("gisobj", _gisobj);
			startActivity(intent);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns true so the event is consumed; other keys get the
		// default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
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
		// getdata blocks on the network, so it runs off the main thread.
		new Thread(this::getdata).start();
	}

	@Override
	public void onResume() {
		super.onResume();

		// When the native layer is not initialised, every tracked activity is finished and the
		// shared list is cleared before the process is killed.
		if (!PapagoJNI.init) {
			for (Activity a : Papago.activities) {
				a.finish();
			}
			Papago.activities.clear();
			if (PapagoJNI.init) {
				PapagoJNI.jniExit();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

}

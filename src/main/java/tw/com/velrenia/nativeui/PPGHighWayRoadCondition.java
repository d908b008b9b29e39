/*
 * Fetches a freeway event list over HTTP on a worker thread and shows it as a list. The response
 * is split into records separated by '|', each holding four comma-separated fields. The type and
 * description of each record are mapped into a SimpleAdapter. The list is then built and installed
 * on the UI thread. onResume checks PapagoJNI.init: if the native side is not initialised, every
 * tracked activity is finished and the process is killed.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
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
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PPGHighWayRoadCondition extends Activity {
	/**
	 * The request string is this base query plus the freeway parameter name. No value is appended
	 * after its '='.
	 */
	String stxturl = "http://www.1968.com.tw/webService/web/GetString.aspx?value=GetEvent.asmx/GetFreewayEventByI68?KeyCode=YOUR_KEY_CODE";
	String strhighwayID = "&FreewayID=";
	String strUrl = "";
	SimpleAdapter ResultAdapter;

	void getdata() {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			strUrl = stxturl + strhighwayID;
			HttpGet httpRequest = new HttpGet(strUrl);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Only status 200 is parsed. Any other status leaves the activity without a content
			// view.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				InputStream is = entity.getContent();
				String strResponse = "";
				StringBuilder sb = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String strLine;
				// Lines are joined with no separator, so line breaks vanish before the text is
				// split into records.
				while ((strLine = reader.readLine()) != null) {
					strResponse += strLine;
				}
				List<clsHighWayRoadCondition> myCondition = new ArrayList<clsHighWayRoadCondition>();
				// StringTokenizer skips empty tokens between adjacent '|'. Example:
				// "A,B,1,2|bad|C,D,3,4" gives two records, and "bad" is dropped because it has
				// only one field.
				StringTokenizer piece = new StringTokenizer(strResponse, "|");
				while (piece.hasMoreTokens()) {
					clsHighWayRoadCondition Condition = new clsHighWayRoadCondition();
					String str = piece.nextToken();
					String[] strarry = str.split(",");
					// Records with any other field count are dropped. split(",") also removes
					// trailing empty strings, so "A,B,C," counts as three fields.
					if (strarry.length == 4) {
						Condition.strType = strarry[0];
						Condition.strDesc = strarry[1];
						Condition.strPntX = strarry[2];
						Condition.strPntY = strarry[3];
						myCondition.add(Condition);
					}
				}
				
				ArrayList<HashMap <String, Object>> mylist = new ArrayList<HashMap <String, Object>>();
					// The "icon" and "Dist" keys are never put into the items, so those row views
					// get no value from the adapter.
					ResultAdapter = new SimpleAdapter(PPGHighWayRoadCondition.this, mylist,
							R.layout.native_list_2, new String[] { "icon",
									"CityTown", "Name", "Dist" }, new int[] {
									R.id.image,
									R.id.CityTown, R.id.Name, R.id.Dist });
					// 清除列表內容
					mylist.clear();
					for (int i = 0, size = myCondition.size(); i < size; i++) {
						clsHighWayRoadCondition obj = myCondition.get(i);
						HashMap<String, Object> item = new HashMap<String, Object>(); // 增加name屬性
						// The event type goes to the Name view and the description goes to
						// CityTown.
						item.put("Name",obj.strType);
						item.put("CityTown", obj.strDesc);						
						mylist.add(item);
					}
					// getdata runs on a worker thread, so creating the ListView and replacing the
					// content view is posted to the UI thread.
					runOnUiThread(() -> {
					ListView lv = new ListView(this);
					lv.setAdapter(ResultAdapter);
					// 註冊選擇事件
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
							
						}

					});
					this.setContentView(lv);
					});
			}
			 
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after success or after a caught exception, releasing the client's connections
			// either way.
			httpClient.getConnectionManager().shutdown();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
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
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持螢幕開啟
		// Android does not allow network calls on the main thread, so the fetch runs on its own
		// thread.
		new Thread(this::getdata).start();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without native initialisation, all tracked activities are finished, the list is cleared
		// and the process kills itself.
		if (PapagoJNI.init == false) {
			for (Activity act : Papago.activities) {
				act.finish();
			}
			Papago.activities.clear();
			if (PapagoJNI.init == true) {
				PapagoJNI.jniExit();
			}
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
		}
		return;
	}
}

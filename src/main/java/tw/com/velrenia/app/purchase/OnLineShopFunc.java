/*
 * Fetches the shop's sale list and checks purchase authorization codes against the shop server,
 * and stores downloaded images in a local database. Both network methods build a ServerHttpClient
 * aimed at the shop host, set a User-Agent and a request path, branch on the HTTP status, and
 * close the client in a finally block on every exit. The list parsed from a 200 response is kept
 * in SaleData, so a later 410 response returns the list from an earlier call, or null if there was
 * none. The class is a Handler, so it must be created on a thread that has a Looper.
 */
package tw.com.velrenia.app.purchase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.cloud.api.Endpoints;
import com.pelnevan.PapagoJNI;
import com.ixretix.Papago;
import com.ixretix.auth.AuthState;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tw.com.velrenia.http.ServerHttpClient;
import tw.com.velrenia.gps.NmeaException;
import tw.com.velrenia.log.HelperUtil;

public class OnLineShopFunc extends Handler implements Observer {
	final String _LOG_TAG = "OnLineShopFunc";
	protected SaleItemListData SaleData = null;
	protected Context mCx = null;
	private DatabaseHelper m_dbHelper = null;
	
	public OnLineShopFunc(Context cx) {
		mCx = cx;

		m_dbHelper = new DatabaseHelper(mCx);
	}
	
    @Override
    public void handleMessage(Message msg) {
    	
        int what = msg.what;

	};
	
	public void SaveDatainClient(SaleItemListData listData){
		sendEmptyMessage(11);
	}
	
	public void SaveImagetoDB(Drawable d,String url){
		if(null != m_dbHelper){
			m_dbHelper.insertImage(d, url);
		}
	}
	
	/**
	 * Returns null when the client can't be set up, since those TLS and URL errors are logged
	 * rather than thrown. On a 410 response it posts the server's message to the activity's
	 * handler with what 3. Any status other than 200 or 410 throws NmeaException.
	 */
	public SaleItemListData fetchIAPDataInfo() throws IOException, NmeaException {
		ServerHttpClient sc = null;
		try {
			try {
				sc = new ServerHttpClient(mCx);
				sc.setHost(Endpoints.getShopHost(mCx));
			} catch (KeyManagementException e) {
				HelperUtil.logDebug(_LOG_TAG, "fetchIAPDataInfo() - e = " + e);
				return null;
			} catch (NoSuchAlgorithmException e) {
				HelperUtil.logDebug(_LOG_TAG, "fetchIAPDataInfo() - e = " + e);
				return null;
			} catch (MalformedURLException e) {
				HelperUtil.logDebug(_LOG_TAG, "fetchIAPDataInfo() - e = " + e);
				return null;
			}
			sc.setHeader("User-Agent", PapagoJNI.GetUserAgent(mCx, "OnLineShop"));

			// Store name depends on whether the app is registered or account-authorized
			String querystring = "";
			// Only these two registry types choose a store. Any other type leaves the query empty,
			// so the path ends in "store=".
			switch (AuthState.registryType) {
			case em_RegistryPioneer:
			case em_LocalRegistry:
				Papago.checkAuthCodeOnline();
				// The store is paid if either check passes. For example, a failed native code
				// check with the preference flag set still gives Android_M11_paid.
				boolean isPaid = PapagoJNI.Jni_CheckRegisterCode()
						|| Papago.prefs.getBoolean("isGOLiFEAccountAuth", false);
				querystring = isPaid ? "Android_M11_paid" : "Android_M11_trial";
			default:
				break;
			}
			sc.setPath("api/20130410/purchase/getAllSales?store=" + querystring);

			int responseCode = sc.getResponseCode();
			String desc = "fetchIAPDataInfo() - code = " + responseCode + ", headers = "
					+ sc.getHeaders().toString();

			switch (responseCode) {
			case 200:
				// A 200 response that parses to null becomes an empty list, so a successful call
				// never returns null.
				SaleData = (SaleItemListData) sc.parseObject();
				if (SaleData == null) {
					HelperUtil.logDebug(_LOG_TAG, desc + ", fetchIAPDataInfo = null");
					SaleData = new SaleItemListData();
				}
				break;

			case 410: {
				JSONTokener tokener;
				JSONObject json;
				// If the body isn't valid JSON, the JSONException is swallowed and the raw body is
				// sent as the message instead.
				String msg = sc.getResponseBody();

				try {
					tokener = new JSONTokener(msg);
					json = (JSONObject) tokener.nextValue();
					msg = (String) json.get("msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// This requires mCx to be a SaleItemDataActivity; any other Context fails the
				// cast.
				Message m = ((SaleItemDataActivity)mCx).m_handler.obtainMessage();
				m.what = 3;
				m.obj = msg;
				((SaleItemDataActivity)mCx).m_handler.sendMessage(m);
				// This returns early, but the finally block still closes the client.
				return SaleData;
			}

			default:
				desc = "[FATAL] " + desc;
				HelperUtil.logDebug(_LOG_TAG, desc);
				throw new NmeaException(desc);
			}
		} finally {
			if (sc != null) {
				sc.close();
			}
		}

		return SaleData;
	}

    /**
     * Returns the result of comparing now with the parsed end time. It is positive once the end
     * time has passed and zero when they are equal. It is -1 when the string doesn't match the
     * pattern, which is the same as a future end time.
     */
    public int checkEndTime(String dateString) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSZ", Locale.TAIWAN);
    	Date date = null;

        try {
         	date = sdf.parse(dateString);
        } catch (ParseException e) {
			e.printStackTrace();
        	return -1;
        }

        HelperUtil.logDebug(_LOG_TAG, "date="+ sdf.format(date));
        Date now = new Date();
        HelperUtil.logDebug(_LOG_TAG, "now =" +sdf.format(now));
        if(date != null)
        	return now.compareTo(date);
        else
        	return -1;
    }
	
	/**
	 * Returns true only on HTTP 200. Setup errors and every other status give false, while an
	 * IOException from the request propagates to the caller.
	 */
	public boolean CheckAuthCodeStatus(String authCode) throws IOException {
		ServerHttpClient sc = null;
		try {
			try {
				sc = new ServerHttpClient(mCx);
				sc.setHost(Endpoints.getShopHost(mCx));
			} catch (KeyManagementException e) {
				HelperUtil.logDebug(_LOG_TAG, "CheckAuthCodeStatus() - e = " + e);
				return false;
			} catch (NoSuchAlgorithmException e) {
				HelperUtil.logDebug(_LOG_TAG, "CheckAuthCodeStatus() - e = " + e);
				return false;
			} catch (MalformedURLException e) {
				HelperUtil.logDebug(_LOG_TAG, "CheckAuthCodeStatus() - e = " + e);
				return false;
			}
			sc.setHeader("User-Agent", PapagoJNI.GetUserAgent(mCx, "iPOI"));
			// The code is appended to the path exactly as given.
			sc.setPath("api/20130410/iap/checkAuthCode/"+authCode);

			int responseCode = sc.getResponseCode();
			String desc = "CheckAuthCodeStatus() - code = " + responseCode + ", headers = "
					+ sc.getHeaders().toString();

			switch (responseCode) {
			case 200:
				return true;

			default:
				desc = "[FATAL] " + desc;
				HelperUtil.logDebug(_LOG_TAG, desc);
				break;
			}
		} finally {
			if (sc != null) {
				sc.close();
			}
		}

		return false;
	}

	@Override
	public void update(Observable observable, Object data) {
	}
}

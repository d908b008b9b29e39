/*
 * Plays a camera's MJPEG stream and lists the cameras to choose from in two lists, which are
 * backed by the static lists in CCTV_List_Version2. A list click or onResume calls OpenURL, which
 * may rewrite the address, stores it in m_URL and m_Name, and starts a CCTV_OpenURL task. That
 * task connects a JpegFrameReader off the UI thread, hands it to the MjpegView on the UI thread,
 * and then messages JustDoIt, which reruns the task on m_URL 5 s later, so the picture reconnects
 * in a loop. onResume builds a fresh view and registers two network receivers, and onPause stops
 * the loop, releases the view and unregisters them.
 */
package tw.com.velrenia.nativeui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.MjpegView;
import com.pelnevan.JpegFrameReader;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

@SuppressLint("HandlerLeak")
public class CCTV_Streaming extends PPGBaseActivity {

    private ListView listViewL, listViewR;

    /**
     * False until a task attaches its first reader, which makes the task call setSource;
     * afterwards it calls changeSource. onResume, onPause and onConfigurationChanged reset it, so
     * the next task starts with setSource again.
     */
    boolean m_isPlayed = false;
    private MjpegView mv;
    private FrameLayout frameLayout;
    /**
     * Static, so the last opened address (after any rewrite in OpenURL) and its town name outlive
     * this instance, and onResume can reopen them when no new list was passed.
     */
    private static String m_URL = "";
    private static String m_Name = "";
    /**
     * Only set when CCTV_List_Version2.isPara is true; used as the prefix of the header text in
     * OpenURL.
     */
    private static String str_title = "";
    /**
     * Shared by both receivers and cleared in onResume, so the first disconnected broadcast after
     * a resume is silent and only later ones show a toast.
     */
    private static boolean isNetWorkChecked = false;
    /**
     * At most one task is tracked; each new start first cancels the one held here.
     */
    private CCTV_OpenURL open_cctv_url_task = null;
    /**
     * Message 0 schedules JustDoItAgain 5000 ms later while mv exists. Each CCTV_OpenURL run sends
     * message 0 at its end, so the stream is reopened about every 5 s until onPause removes the
     * callback and clears mv.
     */
    private final Handler JustDoIt = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mv != null) {
                        JustDoIt.postDelayed(JustDoItAgain, 5000);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Reopens m_URL rather than a captured address, so it always follows the camera most recently
     * chosen in OpenURL.
     */
    private final Runnable JustDoItAgain = new Runnable() {
        @Override
        public void run() {
            if (open_cctv_url_task != null) {
                open_cctv_url_task.cancel(true);
                open_cctv_url_task = null;
            }
            open_cctv_url_task = (CCTV_OpenURL) new CCTV_OpenURL().execute(m_URL);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this instance in the shared activity list kept by the app class.
        Papago.activities.add(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.cctv_streaming);
        listViewL = (ListView) findViewById(R.id.cctv_streaming_ListL);
        listViewR = (ListView) findViewById(R.id.cctv_streaming_ListR);
        // Each row click indexes the same static list the adapter was built from, so the position
        // maps straight to that row's URL and CityTown entries.
        Adapter_CCTVStreaming_ListView adapter_cctvstreaming_listview_version2_L = new Adapter_CCTVStreaming_ListView(this, CCTV_List_Version2.adapter_L, R.layout.cctv_streaming_list);
        listViewL.setAdapter(adapter_cctvstreaming_listview_version2_L);
        listViewL.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                OpenURL(CCTV_List_Version2.adapter_L.get(arg2).get("URL").toString(), CCTV_List_Version2.adapter_L.get(arg2).get("CityTown").toString());
            }
        });
        Adapter_CCTVStreaming_ListView adapter_cctvstreaming_listview_version2_R = new Adapter_CCTVStreaming_ListView(this, CCTV_List_Version2.adapter_R, R.layout.cctv_streaming_list);
        listViewR.setAdapter(adapter_cctvstreaming_listview_version2_R);
        listViewR.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                OpenURL(CCTV_List_Version2.adapter_R.get(arg2).get("URL").toString(), CCTV_List_Version2.adapter_R.get(arg2).get("CityTown").toString());
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        frameLayout = (FrameLayout) findViewById(R.id.cctv_view);
        // A new view is created on every resume because onPause stops the old one and sets mv to
        // null.
        mv = new MjpegView(this, this);
        // Display mode is passed as the number 4 to MjpegView.
        mv.setDisplayMode(4);
        //防止父視圖已經存在一個子視圖，會去掉子視圖的引用，否則重新填充視圖時會發生crash
        if (mv.getParent() != null) {
            ((ViewGroup) mv.getParent()).removeView(mv);
        }
        frameLayout.addView(mv);
        m_isPlayed = false;
        isNetWorkChecked = false;
        String strOpenUrl = "";
        String strCityTown = "";
        // When isPara is false, the last stream stored in the static fields is resumed. When it is
        // true, the flag is consumed, the title is read from the intent extras, and playback
        // starts with the first row of the left list, or of the right list if the left one is
        // empty.
        if (!CCTV_List_Version2.isPara) {
            strOpenUrl = m_URL;
            strCityTown = m_Name;
        } else {
            CCTV_List_Version2.isPara = false;
            str_title = this.getIntent().getExtras().getString("TitleName");

            if (CCTV_List_Version2.adapter_L.size() != 0) {
                strOpenUrl = CCTV_List_Version2.adapter_L.get(0).get("URL").toString();
                strCityTown = CCTV_List_Version2.adapter_L.get(0).get("CityTown").toString();
            } else {
                strOpenUrl = CCTV_List_Version2.adapter_R.get(0).get("URL").toString();
                strCityTown = CCTV_List_Version2.adapter_R.get(0).get("CityTown").toString();
            }
        }

        // The toast is the only feedback when offline; no stream task is started, so no refresh
        // loop begins.
        if (isConnected()) {
            OpenURL(strOpenUrl, strCityTown);
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.iMapDownloadErrorInternetNeeded), Toast.LENGTH_SHORT).show();
        }

        IntentFilter mWifiIntentFilter = new IntentFilter();
        mWifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        IntentFilter mMobileNetworkIntentFilter = new IntentFilter();
        mMobileNetworkIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        // isRegister is static and guards against registering the same receivers twice; onPause
        // clears it after unregistering.
        if (!isRegister) {
            registerReceiver(mWifiBroadcastReceiver, mWifiIntentFilter);
            registerReceiver(mMobileNetworkBroadcastReceiver, mMobileNetworkIntentFilter);
            isRegister = true;
        }


    }


    @Override
    public void onPause() {
        super.onPause();
        // The pending refresh is removed before the task is cancelled, and mv is set to null
        // afterwards. A task still running then skips the reader and the handler stops
        // rescheduling, because both check for mv being null.
        JustDoIt.removeCallbacks(JustDoItAgain);
        if (open_cctv_url_task != null) {
            open_cctv_url_task.cancel(true);
            open_cctv_url_task = null;
        }
        m_isPlayed = false;
        if (mv != null) {
            mv.stopPlayback();
            mv = null;
        }
        frameLayout.removeAllViews();
        if (isRegister) {
            unregisterReceiver(mWifiBroadcastReceiver);
            unregisterReceiver(mMobileNetworkBroadcastReceiver);
            isRegister = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is inflated again, and the existing stream view is moved into the new frame,
        // so playback is not restarted by a rotation.
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.cctv_streaming);
        listViewL = (ListView) findViewById(R.id.cctv_streaming_ListL);
        listViewR = (ListView) findViewById(R.id.cctv_streaming_ListR);
        frameLayout = (FrameLayout) findViewById(R.id.cctv_view);
        if (mv != null) {
            if (mv.getParent() != null) {
                ((ViewGroup) mv.getParent()).removeView(mv);
            }
            frameLayout.addView(mv);
        }
        // Cleared so that the next refresh attaches its reader with setSource on the moved view.
        m_isPlayed = false;
        Adapter_CCTVStreaming_ListView adapter_cctvstreaming_listview_version2_L = new Adapter_CCTVStreaming_ListView(this, CCTV_List_Version2.adapter_L, R.layout.cctv_streaming_list);
        listViewL.setAdapter(adapter_cctvstreaming_listview_version2_L);
        listViewL.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                OpenURL(CCTV_List_Version2.adapter_L.get(arg2).get("URL").toString(), CCTV_List_Version2.adapter_L.get(arg2).get("CityTown").toString());
            }
        });
        Adapter_CCTVStreaming_ListView adapter_cctvstreaming_listview_version2_R = new Adapter_CCTVStreaming_ListView(this, CCTV_List_Version2.adapter_R, R.layout.cctv_streaming_list);
        listViewR.setAdapter(adapter_cctvstreaming_listview_version2_R);
        listViewR.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                OpenURL(CCTV_List_Version2.adapter_R.get(arg2).get("URL").toString(), CCTV_List_Version2.adapter_R.get(arg2).get("CityTown").toString());
            }
        });
    }

    /**
     * Returns false when there is no active network, and otherwise returns whether that network is
     * connected.
     */
    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    private static boolean isRegister = false;
    /**
     * Listens for Wi-Fi state changes and reports only disconnection; connected broadcasts are
     * ignored.
     */
    private BroadcastReceiver mWifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                if (!info.isConnected()) {
                    if (isNetWorkChecked) {
                        Toast.makeText(CCTV_Streaming.this, getResources().getString(R.string.iMapDownloadErrorInternetNeeded), Toast.LENGTH_SHORT).show();
                    } else {
                        isNetWorkChecked = true;
                    }
                }
            }
        }
    };

    /**
     * Same handling as the Wi-Fi receiver, for general connectivity changes; both use the same
     * isNetWorkChecked flag.
     */
    private BroadcastReceiver mMobileNetworkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                if (!info.isConnected()) {
                    if (isNetWorkChecked) {
                        Toast.makeText(CCTV_Streaming.this, getResources().getString(R.string.iMapDownloadErrorInternetNeeded), Toast.LENGTH_SHORT).show();
                    } else {
                        isNetWorkChecked = true;
                    }
                }
            }
        }
    };

    /**
     * Rewrites one form of camera page address into a direct stream address, then, if online,
     * saves it as the current stream, restarts the task and updates the header. Only the text
     * between the first and second '=' is kept as the parameter list.
     */
    private void OpenURL(String strURL, String strCityTown) {
        String strURL2 = strURL;
        String[] s = strURL.split("=");
        // Only an address whose part before '=' matches this page prefix, ignoring case, is
        // rewritten; any other address is played as given.
        if (s[0].equalsIgnoreCase("http://cctvn01.freeway.gov.tw/fwVideo.php?params")) {
            String[] s1 = s[1].split(",");
            // If the first comma-separated parameter contains 'C', the whole parameter list is
            // passed on unchanged to a different stream endpoint.
            if (s1[0].contains("C")) {
                strURL2 = "http://cctvn10.freeway.gov.tw:8080/streamX/fStreamVideo?pm=" + s[1];
            } else {
                // swap the first two parameters, keep the rest in order
                strURL2 = s1[1] + "," + s1[0];
                // Appends the third and later parameters after the swapped pair; for example
                // "p1,p2,p3,p4" becomes "p2,p1,p3,p4".
                for (int i = 2; i < s1.length; i++) {
                    strURL2 = strURL2 + "," + s1[i];
                }
                // The host can be overridden with the system property cctv.stream.host; otherwise
                // the built-in default host is used.
                strURL2 = "http://" + System.getProperty("cctv.stream.host", "210.242.179.111") + ":8080/stream/GetStreamVideo?pm=" + strURL2;
            }
        }
        // When offline, m_URL and m_Name keep the previous stream, so the refresh loop goes on
        // reopening the old camera.
        if (isConnected()) {
            m_URL = strURL2;
            m_Name = strCityTown;
            if (open_cctv_url_task != null) {
                open_cctv_url_task.cancel(true);
                open_cctv_url_task = null;
            }
            open_cctv_url_task = (CCTV_OpenURL) new CCTV_OpenURL().execute(strURL2);
            TextView streaming_title = (TextView) findViewById(R.id.cctv_streaming_title);
            // The header reads the title, then " - ", then the town name, for example "Title -
            // Town".
            streaming_title.setText(str_title + " - " + strCityTown);
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.iMapDownloadErrorInternetNeeded), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does one connect-and-attach pass and always ends by scheduling the next pass through
     * JustDoIt, which gives the periodic reconnect.
     */
    class CCTV_OpenURL extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... param) {
            // Removes any refresh already queued, so that only this pass's closing message
            // schedules the next one and two loops do not run at once.
            JustDoIt.removeCallbacks(JustDoItAgain);
            if ((!isCancelled()) && (mv != null)) {
                if (param[0] != null) {
                    if (!m_isPlayed) {
                        m_isPlayed = true;
                        // connect runs here on the background thread because it opens a network
                        // stream. A null reader skips the view update but still schedules the next
                        // pass.
                        final JpegFrameReader temp = JpegFrameReader.connect(param[0]);
                        if (temp != null) {
                            // The view is changed only on the UI thread. Any exception from
                            // setSource is caught, printed and shown as a toast, so the app keeps
                            // running.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        mv.setSource(temp);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(CCTV_Streaming.this, e.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } else {
                        final JpegFrameReader temp = JpegFrameReader.connect(param[0]);
                        if (temp != null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        mv.changeSource(temp);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(CCTV_Streaming.this, e.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                }
            }
            // schedule the next refresh
            JustDoIt.sendEmptyMessage(0);
            // Runs whether the pass was cancelled or skipped; the handler then reschedules only
            // while mv is not null.
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }
    }

    /**
     * Connects and swaps the source on the calling thread, without going through the task or
     * touching m_isPlayed.
     */
    public void Reflash(String strURL) {
        mv.changeSource(JpegFrameReader.connect(strURL));
    }
}

/*
 * Lists the event categories, each with an icon and an event count, and opens the detail list for
 * a tapped category. onCreate creates the API once, with a handler. Each onResume requests events
 * around the current GPS point and shows a progress dialog while the list is still empty. When the
 * handler gets message 4 with arg1 == 1, it calls getData, which builds one row per category,
 * fills each count through getDateWithGroup, and attaches the adapter and click listener. A tap
 * passes the row position as the "type" extra, or shows a toast if that category has no events.
 */
package tw.com.velrenia.nativeui.ultima;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.model.Label;
import tw.com.velrenia.ultima.api.UltimaApi;

public class PPGUltima_EventList  extends PPGBaseActivity {
    /**
     * Row maps with the keys "icon", "typename" and "typecount". The adapter reads this same list.
     */
    ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();

    private Event_Type_Adapter ResultAdapter;

    /**
     * Static, so it is replaced whenever a new instance runs initUI.
     */
    public static ULTIMA_PAREQUEST_Handler mRequestHandler;

    private UltimaApi API = null;
    ArrayList<EventInfo> myEvent = null;
    ArrayList<EventInfo> myEventRoute = new ArrayList<EventInfo>();
    private ProgressDialog pDialog = null;
    /**
     * Set in onDestroy. The handler checks it so late replies do nothing once the screen is gone.
     */
    private boolean m_bDestroyed = false;

    private void initUI() {
        if (API == null) {
            mRequestHandler = new ULTIMA_PAREQUEST_Handler();
            API = new UltimaApi(mRequestHandler);
            // With auto refresh off, new data arrives only from the requests made in onResume.
            API.setAutoRefresh(false);// 不要自動更新
        }
        setContentView(R.layout.ultima_event_type_listview);
        // The adapter is built here but attached to the ListView only in getData, after data has
        // arrived.
        ResultAdapter = new Event_Type_Adapter(this, mylist, R.layout.ultima_event_type_list_item);
    }

    /**
     * Uses the same type*256 mapping as the detail screen, so the counts here match what that
     * screen loads. Every call records a breadcrumb, including the count calls in getData, which
     * log one breadcrumb per category. Types outside 0 to 7 load nothing and return an empty list.
     */
    private ArrayList<EventInfo> getDateWithGroup(int type) {
        ArrayList<EventInfo> event = new ArrayList<EventInfo>();
        Label l = new Label();
        l.first = "function";
        if (type == 0) {
            API.loadEvents(event, 0);
            l.second = "mainmenu_realtimeevent_all";
        } else if (type == 1) {
            API.loadEvents(event, 256);
            l.second = "mainmenu_realtimeevent_jam";
        }
        else if (type == 2) {
            API.loadEvents(event, 512);
            l.second = "mainmenu_realtimeevent_accident";
        }
        else if (type == 3) {
            API.loadEvents(event, 768);
            l.second = "mainmenu_realtimeevent_hazard";
        }
        else if (type == 4) {
            API.loadEvents(event, 1024);
            l.second = "mainmenu_realtimeevent_police";
        }
        else if (type == 5) {
            API.loadEvents(event, 1280);
            l.second = "mainmenu_realtimeevent_camera";
        }
        else if (type == 6) {
            API.loadEvents(event, 1536);
            l.second = "mainmenu_realtimeevent_restaurant";
        }
        else if (type == 7) {
            API.loadEvents(event, 1792);
            l.second = "mainmenu_realtimeevent_chat";
        }
        else {
            l.second = "mainmenu_realtimeevent_paevent_mapview";
        }
        PapagoJNI.Ultima_OOM_API.addBreadCrumb(l);
        return event;
    }

    private void getData() {
        mylist.clear();
        // Read in parallel with mTypeString by index. mTypePng needs at least as many entries, or
        // the loop throws ArrayIndexOutOfBoundsException.
        String[] mTypeString = getResources().getStringArray(R.array.ids_native_strarray_eventtype_string);

        String[] mTypePng = getResources().getStringArray(R.array.ids_native_strarray_eventtype_png);

        int size = mTypeString.length;

        for (int i = 0; i < size; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();

            // 圖示
            map.put("icon",
                    getResources().getIdentifier(mTypePng[i], "drawable", getPackageName()));
            // 類別

            map.put("typename", mTypeString[i]);

            // Row index i is used as the category type, so the array order must follow the codes 0
            // to 7. Any row past 7 gets a count of 0.
            myEvent = getDateWithGroup(i);
            map.put("typecount", myEvent.size());

            mylist.add(map);
        }

        // The adapter and click listener are attached again each time a successful reply rebuilds
        // the rows.
        ListView list = (ListView) findViewById(R.id.lv_event_list);
        list.setAdapter(ResultAdapter);
        list.setFocusable(true);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reloads the category at tap time, so the check uses current data rather than the
                // count shown. The position becomes the "type" extra, which the detail screen uses
                // both to load and to choose its sort.
                myEvent = getDateWithGroup(position);
                if (myEvent.size() > 0) {
                    // 取各種名子
                    String[] event_type_temp = getResources().getStringArray(
                            R.array.ids_native_strarray_eventtype_string);

                    Intent intent = new Intent();
                    intent.setClass(PPGUltima_EventList.this, PPGUltima_EventDetailList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("Title", event_type_temp[position]);
                    intent.putExtra("type", position);
                    PPGUltima_EventList.this.startActivity(intent);
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources()
                            .getString(R.string.ids_native_findresult_alert_nodata), Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stays (0,0) when PapagoJNI.init is false.
        javaSPoint pos = new javaSPoint(0, 0);
        if( PapagoJNI.init ) {
            pos = PapagoJNI.Jni_GetGpsNowFromPPG();
        }
        Point pnt = new Point();
        pnt.x = pos.Pntx;
        pnt.y = pos.Pnty;

        // The token and mode 4 are sent only when both gid and token are non-empty. Otherwise the
        // request sends a null token and mode 23.
        if (PapagoJNI.Ultima_gid.length() != 0
                && PapagoJNI.Ultima_token.length() != 0) {
            API.requestEvents(PapagoJNI.Ultima_token, 10000, pnt, 4);
        } else {
            API.requestEvents(null, 10000, pnt, 23);
        }
        // The dialog appears only before any rows exist. On later resumes the old rows stay
        // visible while the request runs. Because the dialog is cancelable, the user can dismiss
        // it before a reply arrives.
        if (mylist.size() <= 0) {
            pDialog = new ProgressDialog(this);
            pDialog.setTitle(getResources().getString(R.string.ids_onlineshop_getting_saledata));
            pDialog.setMessage(getResources().getString(R.string.ids_onlineshop_plz_waiting));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog here keeps it from staying attached to the destroyed activity's
        // window.
        m_bDestroyed = true;
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    // key down
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Built with the no-argument Handler constructor in onCreate, so it runs messages on the main
     * thread's Looper.
     */
    public final class ULTIMA_PAREQUEST_Handler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (m_bDestroyed) {
                return;
            }

            // Only message 4 is handled. arg1 == 1 rebuilds the rows, and any other value shows a
            // toast. Either way the dialog is closed.
            if (msg.what == 4) {
                if (msg.arg1 == 1) {
                    getData();
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources()
                            .getString(R.string.ids_native_findresult_alert_nodata), Toast.LENGTH_SHORT)
                            .show();
                }
                if (pDialog != null) {
                    pDialog.dismiss();
                    pDialog = null;
                }
            }
        }
    }

    /**
     * Cached in each row view's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView icon;// 圖示
        TextView TypeName;
        TextView TypeCount;
    }

    class Event_Type_Adapter extends BaseAdapter {
        private LayoutInflater mInflater;
        ArrayList<HashMap<String, Object>> m_mylist;
        HashMap<String, Object> m_map;
        private int iLayoutResource = 0;

        public Event_Type_Adapter(Context parent, ArrayList<HashMap<String, Object>> comments, int Layout) {
            iLayoutResource = Layout;
            m_mylist = comments;
            mInflater = LayoutInflater.from(parent);
        }

        @Override
        public int getCount() {
            return m_mylist.size();
        }

        @Override
        public Object getItem(int i) {
            return m_mylist.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Kept in a field but only used within this call.
            m_map = m_mylist.get(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(iLayoutResource, null);
                holder = new ViewHolder();
                // Finds child views only for keys present in the row. Rows from getData always
                // carry all three keys, so every holder field is set.
                for (String s : m_map.keySet()) {
                    // 名字
                    if (s.equalsIgnoreCase("typename")) {
                        holder.TypeName = (TextView) convertView
                                .findViewById(R.id.tv_event_type_name);
                    }
                    if (s.equalsIgnoreCase("typecount"))
                        holder.TypeCount = (TextView) convertView
                        .findViewById(R.id.tv_event_type_count);

                    if (s.equalsIgnoreCase("icon")) {
                        holder.icon = (ImageView) convertView
                                .findViewById(R.id.iv_event_type_icon);
                    }
                }
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            for (String s : m_map.keySet()) {
                // 圖示
                if (s.equalsIgnoreCase("icon"))
                    holder.icon.setImageResource(Integer.valueOf(m_map.get(s).toString()));
                // 名字
                if (s.equalsIgnoreCase("typename")) {
                    // Values are converted with toString. The icon value goes through
                    // Integer.valueOf because it is stored as an Object.
                    holder.TypeName.setText(m_map.get(s).toString());
                }

                if (s.equalsIgnoreCase("typecount")) {
                    holder.TypeCount.setText(m_map.get(s).toString());
                }
            }

            return convertView;
        }

    }

}

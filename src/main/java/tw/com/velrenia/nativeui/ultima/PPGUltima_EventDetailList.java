/*
 * Shows the events of one category as a list, sorted newest first or nearest first, and opens a
 * map for the tapped event. Each resume runs initUI again: it loads the category through the
 * native API, copies the events, and in route mode keeps only those on the current route. Then
 * getdata sorts m_EventList and rebuilds mylist, the row maps the adapter reads. Row i of mylist
 * always describes m_EventList element i, and the click handler depends on that. The "type" extra
 * chooses both the category and the sort mode.
 */
package tw.com.velrenia.nativeui.ultima;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.ultima.model.Label;
import tw.com.velrenia.ultima.data.EventInfo;

public class PPGUltima_EventDetailList extends PPGBaseActionBarActivity {

    /**
     * One map per row, in the same order as m_EventList after getdata. The adapter holds this same
     * list object, so getdata clears and refills it in place.
     */
    ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
    /**
     * The events now shown. initUI replaces this list on each resume, and in route mode it points
     * at myEventRoute.
     */
    private ArrayList<EventInfo> m_EventList = null;
    /**
     * A field that initUI reuses to collect route-filtered events, so it is cleared before each
     * fill.
     */
    ArrayList<EventInfo> myEventRoute = new ArrayList<EventInfo>();
    /**
     * The row tapped last. It lets the rebuilt list scroll back to that row after returning from
     * the map.
     */
    private int m_selectindex = 0;
    /**
     * A value of 7 sorts by createtime, newest first. Any other value sorts by distance, nearest
     * first.
     */
    int SortType = 0;

    private Adapter_EventList ResultAdapter;

    public void getdata() {
        // pnt_now lives inside this comparator instance and is fetched from GPS only while either
        // coordinate is 0. One sort therefore usually makes a single GPS call, but each comparison
        // still makes two distance calls.
        Comparator<EventInfo> comparator = new Comparator<EventInfo>() {

            javaSPoint pnt_now = new javaSPoint();

            // 排序
            public int compare(EventInfo eventOne, EventInfo eventTwo) {
                // Example: if eventOne was created before eventTwo, this returns 1, so the older
                // event sorts after the newer one and the list runs newest first.
                if (SortType == 7) {
                    if (eventOne.createtime.before(eventTwo.createtime)) {
                        return 1;
                    } else if (eventOne.createtime.after(eventTwo.createtime)) {
                        return -1;
                    }
                    return 0;
                } else {
                    int dis1 = 0;
                    int dis2 = 0;
                    // 有snap坐標時用snap點算距離排序，沒有的話用抓到的點算距離排序
                    if (pnt_now.Pntx == 0 || pnt_now.Pnty == 0)
                        pnt_now = PapagoJNI.Jni_GetGpsNowFromPPG();
                    // Snapped coordinates are used only when both are nonzero. Otherwise the raw
                    // lx/ly are used. Both are cast to int.
                    if (eventOne.snaplx != 0 && eventOne.snaply != 0) {
                        dis1 = PapagoJNI.Jni_GetDistance(pnt_now,
                                new javaSPoint((int) eventOne.snaplx, (int) eventOne.snaply));
                    } else {
                        dis1 = PapagoJNI.Jni_GetDistance(pnt_now, new javaSPoint((int) eventOne.lx, (int) eventOne.ly));
                    }

                    if (eventTwo.snaplx != 0 && eventTwo.snaply != 0) {
                        dis2 = PapagoJNI.Jni_GetDistance(pnt_now,
                                new javaSPoint((int) eventTwo.snaplx, (int) eventTwo.snaply));
                    } else {
                        dis2 = PapagoJNI.Jni_GetDistance(pnt_now, new javaSPoint((int) eventTwo.lx, (int) eventTwo.ly));
                    }

                    // Smaller distance sorts first. Ties return 0, and Collections.sort is stable,
                    // so tied events keep their load order.
                    if (dis1 > dis2) {
                        return 1;
                    } else if (dis1 < dis2) {
                        return -1;
                    }
                    return 0;

                }

            }
        };

        // Sorts in place and must finish before rows are built, because the click handler looks up
        // m_EventList by row position.
        Collections.sort(m_EventList, comparator);
        // 清空
        mylist.clear();

        Date nowDate;
        nowDate = new Date();
        for (int i = 0; i < m_EventList.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // 圖示
            map.put("Ultima_MyEvenets_ICON", getIconID(m_EventList.get(i).type, m_EventList.get(i).photo_url.length()));

            // 城市
            map.put("Ultima_MyEvenets_City", m_EventList.get(i).city);
            // 區域
            map.put("Ultima_MyEvenets_Town", m_EventList.get(i).town);
            // 路名
            map.put("Ultima_MyEvenets_Address", m_EventList.get(i).address);

            // 取各種名子
            String[] event_by_group_type_temp = getResources().getStringArray(
                    R.array.ids_native_eventtype_string_with_group);
            // This array and the group-name array are read in parallel: a match at index j takes
            // the group name at j. The match ignores case.
            String[] event_by_type_temp = getResources().getStringArray(R.array.ids_native_eventtype);

            for (int j = 0; j < event_by_type_temp.length; j++) {
                if (event_by_type_temp[j].toString().equalsIgnoreCase(m_EventList.get(i).type)) {
                    // If no type matches, the row has no "Ultima_MyEvenets_TYPE" key.
                    map.put("Ultima_MyEvenets_TYPE", event_by_group_type_temp[j].toString());// 大類別
                    break;
                }
            }

            // Uses the same snap-or-raw rule as the comparator, so the distance shown matches the
            // sort key. Each row makes its own GPS call.
            javaSPoint dispoint = new javaSPoint();
            // 有snap坐標時用snap點算距離，沒有的話用抓到的點算距離

            if (m_EventList.get(i).snaplx != 0 && m_EventList.get(i).snaply != 0) {
                dispoint.Pntx = (int) m_EventList.get(i).snaplx;
                dispoint.Pnty = (int) m_EventList.get(i).snaply;
            } else {
                dispoint.Pntx = (int) m_EventList.get(i).lx;
                dispoint.Pnty = (int) m_EventList.get(i).ly;
            }
            map.put("Ultima_MyEvenets_DIST", PapagoJNI.Jni_GetDistanceString(PapagoJNI.Jni_GetGpsNowFromPPG(),
                    dispoint));
            // 內容
            map.put("Ultima_MyEvenets_Message", m_EventList.get(i).message);

            // 由誰
            // 時間
            map.put("Ultima_MyEvenets_WHO_and_Time",
                    String.format(getResources().getString(R.string.ids_native_string_ultima_reportbywho),
                            m_EventList.get(i).reportername) + " " + PapagoJNI.mActivity.formatElapsedTime(nowDate, m_EventList.get(i).createtime));
            // cancel
            map.put("Layout_Ultima_MyEvenets_Cancel", false);
            // Rows on this screen always get the cancel layout flag false and empty cancel text.
            map.put("Ultima_MyEvenets_Cancel", "");
            // 人氣溫
            map.put("Ultima_MyEvenets_LIKE", m_EventList.get(i).getthankscount);

            // An empty commentscount is shown as "0".
            String commentscount = "0";
            if (m_EventList.get(i).commentscount.length() > 0)
                commentscount = m_EventList.get(i).commentscount;
            map.put("Ultima_MyEvenets_MessageCount", commentscount);

            mylist.add(map);
        }

    }

    /**
     * Finds EventType in ids_native_eventtype with a case-sensitive match, unlike getdata. It
     * takes the entry at the same index in ids_native_eventtype_to_png as a suffix and looks up
     * that drawable name. Example: a match at index 2 whose png entry is "x", with mode 0, gives
     * "ultima_icon_eventlist_x". An unknown type uses the "_all" name. getIdentifier returns 0
     * when no drawable has that name.
     */
    private int getIconID(String EventType, int mode) {
        int file_resID = 0;
        String uaEventTypeCV;
        boolean isFindType = false;
        String[] event_by_type_temp = getResources().getStringArray(R.array.ids_native_eventtype);

        String[] event_by_type_UaEventTypeCV_temp = getResources().getStringArray(R.array.ids_native_eventtype_to_png);

        uaEventTypeCV = "";
        for (int j = 0; j < event_by_type_temp.length; j++) {
            if (EventType.equals(event_by_type_temp[j])) {
                uaEventTypeCV = event_by_type_UaEventTypeCV_temp[j];
                isFindType = true;
                break;
            }
        }
        if (!isFindType) {
            // mode 0: resource, otherwise: file
            if (mode == 0) {
                file_resID = this.getResources().getIdentifier("ultima_icon_eventlist_all", "drawable",
                        this.getPackageName());
            }
            else {
                file_resID = this.getResources()
                        .getIdentifier("ultima_file_icon_eventlist_all", "drawable", this.getPackageName());
            }
        } else {
            // mode 0: resource, otherwise: file
            if (mode == 0) {
                // 下面就是從resource來的
                String res_name = "ultima_icon_eventlist_" + uaEventTypeCV;
                file_resID = this.getResources().getIdentifier(res_name, "drawable", this.getPackageName());
            } else {
                String file_name = "ultima_file_icon_eventlist_" + uaEventTypeCV;
                file_resID = this.getResources().getIdentifier(file_name, "drawable", this.getPackageName());
            }
        }
        return file_resID;
    }

    /**
     * Turns category 0 to 7 into the load code type*256. For example, 3 gives 768. Any other type
     * returns an empty list without loading.
     */
    private ArrayList<EventInfo> getDateWithGroup(int type) {
        ArrayList<EventInfo> event = new ArrayList<EventInfo>();
        if (type == 0)
            PapagoJNI.Ultima_OOM_API.loadEvents(event, 0);
        else if (type == 1)
            PapagoJNI.Ultima_OOM_API.loadEvents(event, 256);
        else if (type == 2)
            PapagoJNI.Ultima_OOM_API.loadEvents(event, 512);
        else if (type == 3)
            PapagoJNI.Ultima_OOM_API.loadEvents(event, 768);
        else if (type == 4)
            PapagoJNI.Ultima_OOM_API.loadEvents(event, 1024);
        else if (type == 5)
            PapagoJNI.Ultima_OOM_API.loadEvents(event, 1280);
        else if (type == 6)
            PapagoJNI.Ultima_OOM_API.loadEvents(event, 1536);
        else if (type == 7)
            PapagoJNI.Ultima_OOM_API.loadEvents(event, 1792);
        return event;
    }

    // 深層複製
    public ArrayList<EventInfo> cloneArrayList(ArrayList<EventInfo> source) {
        // Clones the source List by first creating a new ArrayList object and
        // then
        // by cloning each source element and adding them to the ArrayList.
        // Finally the new ArrayList is returned.
        ArrayList<EventInfo> clone = new ArrayList<EventInfo>(source.size());
        // The result is a new list of clones, so the sorting and filtering below do not reorder
        // the list that was loaded.
        for (EventInfo item : source)
            clone.add(item.clone());
        return clone;
    }

    private void initUI() {
        // getExtras() must not be null. The same "type" extra is read twice: once as the category
        // to load and once as SortType. So category 7 sorts by time and every other category sorts
        // by distance.
        m_EventList = cloneArrayList(getDateWithGroup(getIntent().getExtras().getInt("type")));
        SortType = getIntent().getExtras().getInt("type", 0);

        // Route mode keeps only non-chat events that have a distance on the current route.
        // distance stays -1 when there is no route or pathid is empty, not a number or not above 0,
        // and those events are dropped.
        if (getIntent().getExtras().getString("typeFlag") != null
                && getIntent().getExtras().getString("typeFlag").equalsIgnoreCase("RouteEventList")) {
            // m_EventList already holds a fresh copy at this point, so clearing this reused field
            // drops only the previous resume's results.
            myEventRoute.clear();
            for (int i = 0; i < m_EventList.size(); i++) {
                // In route mode, chat_message events are always left out.
                if (!m_EventList.get(i).type.equalsIgnoreCase("chat_message")) {
                    long distance = -1;
                    if (PapagoJNI.isRoute()) {
                        javaSPoint locCoord = new javaSPoint();
                        if (m_EventList.get(i).snaplx != 0 && m_EventList.get(i).snaply != 0) {
                            locCoord.Pntx = (int) m_EventList.get(i).snaplx;
                            locCoord.Pnty = (int) m_EventList.get(i).snaply;
                        } else {
                            locCoord.Pntx = (int) m_EventList.get(i).lx;
                            locCoord.Pnty = (int) m_EventList.get(i).ly;
                        }

                        // pathid must parse as a long. A non-numeric value leaves distance
                        // at -1.
                        try {
                            // The length check skips empty pathids before parsing. The route
                            // distance call is made only for a positive pathid. Any parse failure
                            // lands in the empty catch, and distance stays -1.
                            if (m_EventList.get(i).pathid.length() > 0
                                    && Long.valueOf(m_EventList.get(i).pathid) > 0) {
                                distance = PapagoJNI.Jni_GetDistanceOfPAEventInRoute(Long
                                        .valueOf(m_EventList.get(i).pathid) , locCoord, 1000000L);
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                    // Any result other than -1 keeps the event, including 0.
                    if(distance != -1){
                        myEventRoute.add(m_EventList.get(i));
                    }
                }
            }
            // From here on, m_EventList and myEventRoute are the same list object.
            m_EventList = myEventRoute;
        }
        // The layout, adapter and listener are rebuilt on every resume because initUI runs from
        // onResume.
        setContentView(R.layout.ultima_event_type_detail_listview);

        // The adapter is given mylist before getdata fills it. It reads whatever getdata puts
        // there.
        ResultAdapter = new Adapter_EventList(this, mylist, R.layout.ultima_paevents_template);

        getdata();

        ListView list = (ListView) findViewById(R.id.lv_event_detail_list);
        list.setAdapter(ResultAdapter);
        list.setFocusable(true);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 記log用
                Label l;
                l = new Label();
                l.first = "function";
                l.second = "mainmenu_realtimeevent_paevent_mapview";
                // A breadcrumb label is recorded on every tap, before the map opens.
                PapagoJNI.Ultima_OOM_API.addBreadCrumb(l);
                // 捲回來後要停在上次點的位置
                m_selectindex = position;
                // 選定點開map

                if (m_EventList.get(position).snaplx != 0 && m_EventList.get(position).snaply != 0) {
                    // Centers the map on the snapped point when both snapped coordinates are
                    // nonzero. Otherwise it uses the raw point.
                    PapagoJNI.Jni_UltimaEventBrowserMap(m_EventList.get(position).snaplx,
                            m_EventList.get(position).snaply);
                } else {
                    PapagoJNI.Jni_UltimaEventBrowserMap(m_EventList.get(position).lx, m_EventList.get(position).ly);
                }

                Intent intent = new Intent();
                intent.setClass(PPGUltima_EventDetailList.this, MapView_Event.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The cast needs EventInfo to implement Serializable, or it throws
                // ClassCastException.
                intent.putExtra("eventobj", (Serializable) m_EventList.get(position));
                PPGUltima_EventDetailList.this.startActivity(intent);
            }
        });

        // restore last select
        list.setSelection(m_selectindex);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the title is set here. The list is built in onResume through initUI.
        getSupportActionBar().setTitle(getIntent().getExtras().getString("Title"));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads, re-sorts and rebuilds the list every time the activity comes back to the front,
        // for example after the map view closes.
        initUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back always finishes this screen and consumes the key.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

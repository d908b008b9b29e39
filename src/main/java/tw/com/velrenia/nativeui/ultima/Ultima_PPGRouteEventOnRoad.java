/*
 * Shows the current route's result rows as expandable groups, each listing the reported road
 * events whose distance along the route falls inside that row's stretch. onResume starts one event
 * request through the API, which reports back to the static handler. When the handler gets message
 * 4 with arg1 equal to 1, it calls getData. getData filters and sorts the loaded events, buckets
 * them into route rows, sorts each bucket by distance and binds the adapter. The adapter reads the
 * same m_RouteResultDataList that getData refills. pDialog marks a request in flight, and
 * m_bDestroyed stops late messages once the activity is gone.
 */
package tw.com.velrenia.nativeui.ultima;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.PPGETCFeeActivity;
import tw.com.velrenia.nativeui.ppgclass.javaRouteResultData;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.ultima.api.UltimaApi;
import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.model.Label;

public class Ultima_PPGRouteEventOnRoad extends PPGBaseActivity {
    /**
     * Created once in initUI, together with the handler it reports to, and reused across later
     * initUI calls.
     */
    private UltimaApi API = null;
    private ArrayList<EventInfo> m_Ultima_PAEvent = null;
    /**
     * Besides showing progress, a non-null value means a request is in flight. onResume skips a
     * new request while it is set, and the handler clears it when the reply arrives.
     */
    private ProgressDialog pDialog = null; //Show loading
    /**
     * Set first thing in onDestroy so that any handler message still queued for this instance is
     * dropped instead of touching a finished activity.
     */
    private boolean m_bDestroyed = false;

    /**
     * The adapter holds this exact list instance, so getData clears and refills it in place.
     * Replacing it with a new list would leave the adapter showing stale rows.
     */
    private ArrayList<RouteEventOnRoadDataInfo> m_RouteResultDataList = null;
    private ExpandableAdapter m_ResultAdapter = null;

    /**
     * A route result row that also carries the events found on its stretch of the route; one
     * object becomes one group in the list.
     */
    class RouteEventOnRoadDataInfo extends javaRouteResultData{
        private ArrayList<EventOnRoad> EventList = new ArrayList<EventOnRoad>();
        public RouteEventOnRoadDataInfo(){
        }

        /**
         * Copies the listed route fields one by one from the native row. Any field not named here
         * keeps its default in the copy.
         */
        public void setObj(javaRouteResultData obj){
            this.nIconIndex = obj.nIconIndex ;
            this.wszName = obj.wszName ;
            this.wszCity = obj.wszCity ;
            this.wszTown = obj.wszTown ;
            this.wszCityTown = obj.wszCityTown ;
            this.wszDist = obj.wszDist ;
            this.nMode = obj.nMode ;
            this.nCityCode = obj.nCityCode ;
            this.nTownCode = obj.nTownCode ;
            this.nLayer = obj.nLayer ;
            this.pntPnt_X = obj.pntPnt_X ;
            this.pntPnt_Y = obj.pntPnt_Y ;
            this.nGISAngle = obj.nGISAngle ;
            this.nDistRoad = obj.nDistRoad ;
            this.nDistAggregated = obj.nDistAggregated ;
        }
        public ArrayList<EventOnRoad> getEventList() {
            return EventList;
        }

        public void setEventList(ArrayList<EventOnRoad> value) {
            EventList = value;
        }
    }

    /**
     * An event extended with display data: a looked-up type name, a formatted distance, the
     * numeric distance along the route used for sorting, and a drawable id, which stays -1 until
     * setIconId is called.
     */
    class EventOnRoad extends EventInfo {
        String strName = "";
        String strDist = "";
        int m_nDist = 0;
        int nIconId  = -1;

        public EventOnRoad(){}
        public String getName() {
            return strName;
        }

        public void setName(String strName) {
            this.strName = strName;
        }

        public void setDistNo(int m_nDist){
            this.m_nDist = m_nDist;
        }

        public int getDistNo(){
            return m_nDist;
        }

        public void setDist(String strDist){
            this.strDist = strDist;
        }

        public String getDist() {
            return strDist;
        }

        public int getIconId(){
            return nIconId;
        }
        public void setIconId(int nIconId){
            this.nIconId = nIconId;
        }
        /**
         * Copies only the event fields named here, so the display fields (name, distance, icon)
         * are left as they were.
         */
        public void setObj(EventInfo obj){
            this.paeventid = obj.paeventid;
            this.type = obj.type;
            this.lx = obj.lx;
            this.ly = obj.ly;
            this.snaplx = obj.snaplx;
            this.snaply = obj.snaply;
            this.photo_url = obj.photo_url;
            this.city = obj.city;
            this.town = obj.town;
            this.address = obj.address;
            this.pathid = obj.pathid;
            this.direction = obj.direction;
            this.heading = obj.heading;
            this.getthankscount = obj.getthankscount;
            this.message = obj.message;
            this.reporterid = obj.reporterid;
            this.reportername = obj.reportername;
            this.createtime = obj.createtime;
            this.commentscount = obj.commentscount;
        }

        /**
         * Returns this same object, not a separate copy.
         */
        public EventInfo getObject(){
            return this;
        }
    }

    /**
     * Safe to call again: the API, handler and lists are created only when still null. The layout
     * is set on every call, and the fee row is shown or hidden from the native fee value.
     */
    private void initUI() {
        if(API==null) {
            // The static handler is assigned before the API is built around it, so the API's
            // replies arrive at this instance's handler. onDestroy uses getOwner to recognise it.
            mRequestHandler = new ULTIMA_PAREQUEST_Handler();
            API = new UltimaApi(mRequestHandler);
            API.setDebugMode(false);
        }
        setContentView(R.layout.ultima_route_event_onroad);

        if (m_Ultima_PAEvent == null) {
            m_Ultima_PAEvent = new ArrayList<EventInfo>();
        }

        if (m_RouteResultDataList == null) {
            m_RouteResultDataList = new ArrayList<RouteEventOnRoadDataInfo>();
        }

        // Only a positive fee shows the divider and the fee row and wires its click. Zero or a
        // negative value hides both views.
        float ETCFee = PapagoJNI.Jni_GetETCFee();
        if(ETCFee>0)
        {
            TextView etcText = (TextView)findViewById(R.id.onroad_tv_getectcash);
            // The fee is inserted as String.valueOf of a float, so a fee of 35 appears as "35.0".
            etcText.setText(String.format(getString(R.string.ids_etc_money), String.valueOf(ETCFee)));

            LinearLayout divider = (LinearLayout)findViewById(R.id.divider_line);
            divider.setVisibility(View.VISIBLE);
            ((LinearLayout)findViewById(R.id.onroad_ll_getectcash)).setVisibility(View.VISIBLE);
            findViewById(R.id.onroad_ll_getectcash).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Label lb = new Label();
                            lb.first = "function";
                            lb.second = "mainmenu_realtimeevent_etcfee";
                            // Records the breadcrumb before opening the fee screen, so it is
                            // logged even if the launch does not complete.
                            PapagoJNI.Ultima_OOM_API.addBreadCrumb(lb); //UA

                            Intent intent = new Intent();
                            intent.setClass(Ultima_PPGRouteEventOnRoad.this, PPGETCFeeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    }
            );
        }
        else
        {
            LinearLayout divider = (LinearLayout)findViewById(R.id.divider_line);
            divider.setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.onroad_ll_getectcash)).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        initUI();
    }

    @Override
    public void onDestroy(){
        m_bDestroyed = true;
        // Another instance may have replaced the shared static handler since this one was created.
        // Checking the owner keeps this activity from clearing a newer instance's handler.
        // removeCallbacksAndMessages(null) drops every pending message.
        if(mRequestHandler != null && mRequestHandler.getOwner() == this) {
            mRequestHandler.removeCallbacksAndMessages(null);
            mRequestHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The current GPS position is truncated to whole numbers and sent as the query point of
        // the request.
        Point Pnt = new Point();

        javaSPoint pntCarPnt;
        pntCarPnt = PapagoJNI.Jni_GetGpsNowFromPPG();
        Pnt.x = (int)pntCarPnt.Pntx;
        Pnt.y = (int)pntCarPnt.Pnty;

        // A request is made only while no rows are loaded and none is in flight, so coming back to
        // a filled list does not fetch again. After a failed reply the list stays empty, and the
        // next resume tries again.
        if(m_RouteResultDataList.size()<=0 && pDialog == null)
        {
            // When both the gid and the token are non-empty, the token is sent with 1000 and 4.
            // Otherwise null is sent with 10000 and 23.
            if(PapagoJNI.Ultima_gid.length() != 0 && PapagoJNI.Ultima_token.length() != 0)
            {
                API.requestEvents(PapagoJNI.Ultima_token, 1000, Pnt, 4);
            }
            else
            {
                API.requestEvents(null, 10000, Pnt, 23);
            }

            pDialog = new ProgressDialog(this);
            pDialog.setTitle(getResources().getString(R.string.ids_onlineshop_getting_saledata));
            pDialog.setMessage(getResources().getString(R.string.ids_onlineshop_plz_waiting));
            pDialog.setIndeterminate(false);
            // The user can cancel the dialog, but the field stays non-null until the handler's
            // reply, so no second request starts meanwhile.
            pDialog.setCancelable(true);
            pDialog.show();
        }
    }

    /**
     * Fills a fresh list through the API's loadEvents with 0 as its second argument; the result is
     * never null, but it may be empty.
     */
    private ArrayList<EventInfo> getAllEventDate(){
        ArrayList<EventInfo> mapItems = new ArrayList<EventInfo>();

        API.loadEvents(mapItems, 0);

        return mapItems;
    }

    /**
     * Runs on the handler's success message. It exits early, finishing the activity, when the
     * native side is not initialised or its library cannot be linked; otherwise it loads the
     * native route rows before building the list.
     */
    public void getData(){
        try
        {
            // finish() does not return from this method, so each call is followed by return.
            if(PapagoJNI.init)
            {
                PapagoJNI.GetRouteResultdata();
            }
            else
            {
                finish();
                return;
            }
        }
        catch(UnsatisfiedLinkError unerror)
        {
            finish();
            return;
        }

        // Both lists are emptied first, so a repeated reply rebuilds the rows instead of adding
        // duplicates.
        m_Ultima_PAEvent.clear();
        m_RouteResultDataList.clear();

        // 不列入的事件類型
        String[] exceptions = { "restaurant_longqueue",
                "restaurant_vacant", "restaurant_intermission",
                "chat_message", "mapissue", "mapissue_poi",
                "mapissue_addr", "mapissue_routesuggest"};
        //所有事件
        ArrayList<EventInfo> eventAll = getAllEventDate();
        // An event is dropped when its type equals any entry in exceptions, ignoring case; every
        // other event is kept as a clone() result.
        if (eventAll.size() > 0) {
            for (int i = 0; i < eventAll.size(); i++) {
                EventInfo item = eventAll.get(i).clone();
                boolean bFountInrollbacks = false;
                for (int j = 0; j < exceptions.length; j++) {
                    if (item.type.equalsIgnoreCase(exceptions[j])) {
                        bFountInrollbacks = true;
                        break;
                    }
                }//for
                if (!bFountInrollbacks) {
                    m_Ultima_PAEvent.add(item);
                }
            }//for
        }

        //依距離排序
        if(m_Ultima_PAEvent.size()>0)
        {
            // Each event's position is its snapped point when both snapped coordinates are
            // non-zero, and its raw point otherwise. While routing, the sort key is the event's
            // distance along the route, found through its pathid. An event with an unusable pathid
            // keeps -1 and sorts first. When not routing, the key is the native angle test with
            // 60. Keys are sorted in ascending order.
            Comparator<EventInfo> modeCompare = new Comparator<EventInfo>() {
                @Override
                public int compare(EventInfo a, EventInfo b) {
                    javaSPoint pntA = new javaSPoint();
                    javaSPoint pntB = new javaSPoint();

                    if( (a.snaplx!=0) && (a.snaply!=0) )
                    {
                        pntA.Pntx = (int)a.snaplx;
                        pntA.Pnty = (int)a.snaply;
                    }
                    else
                    {
                        pntA.Pntx = (int)a.lx;
                        pntA.Pnty = (int)a.ly;
                    }

                    if( (b.snaplx!=0) && (b.snaply!=0) )
                    {
                        pntB.Pntx = (int)b.snaplx;
                        pntB.Pnty = (int)b.snaply;
                    }
                    else
                    {
                        pntB.Pntx = (int)b.lx;
                        pntB.Pnty = (int)b.ly;
                    }

                    long aDistanceOnPath = -1;
                    long bDistanceOnPath = -1;
                    long ndest = -1;

                    if(PapagoJNI.isRoute())//是否在導航
                    {
                        // pathid must be non-empty and parse to a positive number. A non-numeric
                        // pathid counts as unusable.
                        if(a.pathid.length()>0 && parsePathId(a.pathid) > 0)
                        {
                            aDistanceOnPath = PapagoJNI.Jni_GetDistanceOfPAEventInRoute(Long.valueOf(a.pathid), pntA, 999999);
                        }

                        if(b.pathid.length()>0 && parsePathId(b.pathid) > 0)
                        {
                            bDistanceOnPath = PapagoJNI.Jni_GetDistanceOfPAEventInRoute(Long.valueOf(b.pathid), pntB, 999999);
                        }
                    }
                    else
                    {
                        //計算車子方向與事件夾角
                        aDistanceOnPath = PapagoJNI.Jni_IsPointInAngle(pntA,60);
                        bDistanceOnPath = PapagoJNI.Jni_IsPointInAngle(pntB,60);
                    }

                    // The explicit comparisons give -1 or 1 without casting a long difference. In
                    // the equal branch the difference is 0, so that branch always returns 0.
                    if(aDistanceOnPath>bDistanceOnPath)
                    {
                        ndest = 1;
                    }
                    else if(aDistanceOnPath<bDistanceOnPath)
                    {
                        ndest = -1;
                    }
                    else
                    {
                        long nResult = aDistanceOnPath - bDistanceOnPath;
                        ndest = (int)nResult;
                    }
                    return  (int)ndest;
                }
            };

            Collections.sort(m_Ultima_PAEvent, modeCompare);
        }

        // Each native route row becomes one group. Every kept event is tested against it, so one
        // event can only match rows whose distance ranges contain its distance along the route.
        int nSize = PapagoJNI.RouteResultItems.size();
        long nDistAtPathID = -1;
        for(int i=0;i<nSize;i++){
            javaRouteResultData tempRouteResultDataRaw = PapagoJNI.RouteResultItems.get(i);
            RouteEventOnRoadDataInfo tempRouteResultData = new RouteEventOnRoadDataInfo();;
            tempRouteResultData.setObj(tempRouteResultDataRaw);

            for(int j=0; j<m_Ultima_PAEvent.size(); j++){
                EventInfo info = m_Ultima_PAEvent.get(j);
                javaSPoint tmpSpoint = new javaSPoint();
                if ((info.snaplx != 0) && (info.snaply != 0)) {
                    tmpSpoint.Pntx = (int) info.snaplx;
                    tmpSpoint.Pnty = (int) info.snaply;
                } else {
                    tmpSpoint.Pntx = (int) info.lx;
                    tmpSpoint.Pnty = (int) info.ly;
                }
                // Reset for every event so that a previous event's distance is not reused when
                // this one has no usable pathid.
                nDistAtPathID = -1;
                // The parsePathId check runs first, so Long.valueOf only sees strings that parse
                // to a positive long and cannot throw here.
                if(info.pathid.length()>0 && parsePathId(info.pathid) > 0)
                {
                    nDistAtPathID = PapagoJNI.Jni_GetDistanceOfPAEventInRoute(Long.valueOf(info.pathid), tmpSpoint, 999999);
                }
                // An event is kept when its distance d satisfies nDistAggregated - nDistRoad < d
                // <= nDistAggregated. Example: with nDistAggregated 5000 and nDistRoad 1200, the
                // range is 3801 to 5000. An event at 3800 is left to the previous row, and one at
                // 5000 belongs here.
                if( (nDistAtPathID>0) && (nDistAtPathID<=tempRouteResultDataRaw.nDistAggregated) && (nDistAtPathID>(tempRouteResultDataRaw.nDistAggregated-tempRouteResultDataRaw.nDistRoad)) )//nDistAggregated = DistTotal
                {
                    //轉換Type與string, Icon
                    String strName = "";
                    // The two arrays are read as parallel: index k of the type array gives the
                    // display name at k in the grouped array. The match ignores case, and when
                    // nothing matches the name stays "". Both arrays are loaded again for every
                    // matching event.
                    String[] eventlisttype = getResources().getStringArray(R.array.ids_native_eventtype_string_with_group);
                    String[] eventlisttypecompare = getResources().getStringArray(R.array.ids_native_eventtype);//要比較的
                    for(int k=0; k<eventlisttypecompare.length; k++)
                    {
                        if(eventlisttypecompare[k].toString().equalsIgnoreCase(info.type))
                        {
                            strName = String.valueOf(eventlisttype[k].toString());//找到名稱
                            break;
                        }
                    }

                    //顯示名稱
                    EventOnRoad data = new EventOnRoad();

                    data.setObj(info);

                    data.setName(strName);
                    // The long distance is cast to int, both for the sort key and for the native
                    // formatting call.
                    data.setDistNo((int)nDistAtPathID);
                    data.setDist(PapagoJNI.Jni_GetDistanceIntToString((int)nDistAtPathID));
                    data.setIconId(getIconID(info.type));

                    tempRouteResultData.getEventList().add(data);
                }
            }
            // Added even when no event matched, so every route row appears as a group, possibly
            // with no children.
            m_RouteResultDataList.add(tempRouteResultData);
        }

        if(m_RouteResultDataList.size()>0)
        {
            // Within each row, events are ordered by distance along the route, nearest first.
            Comparator<EventOnRoad> modeCompare = new Comparator<EventOnRoad>() {
                @Override
                public int compare(EventOnRoad a, EventOnRoad b) {
                    return (int)(a.m_nDist-b.m_nDist);
                }
            };

            for(int i=0; i<m_RouteResultDataList.size(); i++)
            {
                Collections.sort(m_RouteResultDataList.get(i).getEventList(), modeCompare);
            }
        }

        // Made once around the shared list; later calls only notify it of the refilled contents.
        if(m_ResultAdapter==null)
        {
            m_ResultAdapter = new ExpandableAdapter(this, m_RouteResultDataList);
        }
        m_ResultAdapter.notifyDataSetChanged();

        ExpandableListView eplv = (ExpandableListView)findViewById(R.id.eplv_routeonroadlist);
        // The adapter and both click listeners are set again on every getData call, replacing the
        // previous ones.
        eplv.setAdapter(m_ResultAdapter);

        // No expand arrow is drawn; getGroupView expands each group itself.
        eplv.setGroupIndicator(null);
        eplv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
            public boolean onGroupClick(ExpandableListView parent,View v,int groupPosition,long id){

                Label lb = new Label();
                lb.first = "function";
                lb.second = "mainmenu_realtimeevent_route_mapview";
                PapagoJNI.Ultima_OOM_API.addBreadCrumb(lb); //UA

                // Builds a GIS object from the clicked row's name, point and city/town, hands it
                // to the native side and opens the map view with it as "gisobj". Returning false
                // lets the list also run its default group click handling.
                Object obj = m_ResultAdapter.getGroup(groupPosition);
                final RouteEventOnRoadDataInfo item = (RouteEventOnRoadDataInfo) obj;
                javaSGisObjects gisObj = new javaSGisObjects();
                gisObj.wcsName = item.wszName;
                gisObj.pntPnt_X = item.pntPnt_X;
                gisObj.pntPnt_Y = item.pntPnt_Y;
                gisObj.wcsCity = item.wszCity;
                gisObj.wcsTown = item.wszTown;

                PapagoJNI.Jni_BrowserFindResult(gisObj);

                Intent intent = new Intent();
                intent.setClass(Ultima_PPGRouteEventOnRoad.this, MapView_Ultima.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("gisobj", gisObj);
                startActivity(intent);
                return false;
            }
        });
        eplv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListview, View view,
                                        int groupPosition, int childPosition, long id) {

                // The map is centred with the same rule as elsewhere: the snapped point when both
                // snapped coordinates are non-zero, otherwise the raw point.
                EventOnRoad item = (EventOnRoad)m_ResultAdapter.getChild(groupPosition, childPosition);

                if((item != null) && ((item.snaplx!=0) && (item.snaply!=0)))
                {
                    PapagoJNI.Jni_UltimaEventBrowserMap(item.snaplx,item.snaply);
                }
                else
                {
                    PapagoJNI.Jni_UltimaEventBrowserMap(item.lx,item.ly);
                }

                // The event screen receives a plain EventInfo with only the listed fields, so the
                // name, distance and icon of EventOnRoad are not passed on.
                EventInfo m_EventObj = new EventInfo();

                m_EventObj.paeventid = item.paeventid;
                m_EventObj.type = item.type;
                m_EventObj.lx = item.lx;
                m_EventObj.ly = item.ly;
                m_EventObj.snaplx = item.snaplx;
                m_EventObj.snaply = item.snaply;
                m_EventObj.photo_url = item.photo_url;
                m_EventObj.city = item.city;
                m_EventObj.town = item.town;
                m_EventObj.address = item.address;
                m_EventObj.pathid = item.pathid;
                m_EventObj.direction = item.direction;
                m_EventObj.heading = item.heading;
                m_EventObj.getthankscount = item.getthankscount;
                m_EventObj.message = item.message;
                m_EventObj.reporterid = item.reporterid;
                m_EventObj.reportername = item.reportername;
                m_EventObj.createtime = item.createtime;
                m_EventObj.commentscount = item.commentscount;

                //切換畫面
                Intent intent = new Intent();
                intent.setClass(Ultima_PPGRouteEventOnRoad.this, MapView_Event.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("eventobj", m_EventObj);
                startActivity(intent);
                return false;
            }
        });
    }

    /**
     * Groups are route rows and children are their events, both read directly from the list passed
     * in, so changes to that list show after notifyDataSetChanged.
     */
    class ExpandableAdapter extends BaseExpandableListAdapter{
        private Context context;
        private ArrayList<RouteEventOnRoadDataInfo> m_DataList;

        public ExpandableAdapter(Context contexts, ArrayList<RouteEventOnRoadDataInfo> mDataList){
            context = contexts;
            m_DataList = mDataList;
        }
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return m_DataList.get(groupPosition).getEventList().get(childPosition);
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are just positions; group ids are too.
            return childPosition;
        }

        // 取得子項目的畫面
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            EventOnRoad item = (EventOnRoad)getChild(groupPosition, childPosition);

            // A recycled row is reused and only its texts and image are reset; a new row is
            // inflated only when none is offered.
            if(convertView==null){
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView =  inflater.inflate(R.layout.ultima_route_event_list, null);
            }
            TextView textName = (TextView)convertView.findViewById(R.id.Name);
            if(textName!=null)
            {
                textName.setText(item.getName());
            }
            TextView textDist = (TextView)convertView.findViewById(R.id.Dist);
            if(textDist!=null)
            {
                textDist.setText(item.strDist);
            }
            ImageView imgView = (ImageView)convertView.findViewById(R.id.image);
            if(imgView!=null){
                // The id comes from getIconID, which returns 0 when no drawable name matches.
                imgView.setImageResource(item.nIconId);
            }

            return convertView;
        }
        // 子選單的選項數目
        @Override
        public int getChildrenCount(int groupPosition) {
            return m_DataList.get(groupPosition).getEventList().size();
        }
        // 取得主選單
        @Override
        public Object getGroup(int groupPosition) {
            return m_DataList.get(groupPosition);
        }
        // 主選單數量
        @Override
        public int getGroupCount() {
            return m_DataList.size();
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        // 取得主選單的畫面
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            ExpandableListView mExpandableListView = (ExpandableListView) parent;
            // Every group is expanded as it is drawn, so all events stay visible and a group
            // cannot stay collapsed.
            mExpandableListView.expandGroup(groupPosition);

            RouteEventOnRoadDataInfo item = (RouteEventOnRoadDataInfo)getGroup(groupPosition);
            if(convertView==null)
            {
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView =  inflater.inflate(R.layout.ultima_route_event_list_route, null);
            }
            TextView textName = (TextView)convertView.findViewById(R.id.Name);
            if(textName!=null)
            {
                textName.setText(item.wszName);
            }
            TextView textCityTown = (TextView)convertView.findViewById(R.id.CityTown);
            if(textCityTown!=null)
            {
                textCityTown.setText(item.wszCityTown);
            }
            TextView textDist = (TextView)convertView.findViewById(R.id.Dist);
            if(textDist!=null)
            {
                textDist.setText(item.wszDist);
            }
            ImageView imgView = (ImageView)convertView.findViewById(R.id.image);
            if(imgView!=null)
            {
                // The drawable name is "ntil" plus the icon index padded to two digits: index 7
                // gives "ntil07". The name is then looked up among drawables in this context's
                // package.
                String icon = String.format(Locale.getDefault(), "ntil%02d", item.nIconIndex);
                imgView.setImageResource(Papago.getAppContext().getResources().getIdentifier(icon,"drawable", context.getPackageName()));
            }
            return convertView;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Static, so it outlives any one instance. getOwner ties it to the activity that created it,
     * and only that activity clears it.
     */
    public static ULTIMA_PAREQUEST_Handler mRequestHandler;
    public final class ULTIMA_PAREQUEST_Handler extends Handler {
        private Ultima_PPGRouteEventOnRoad getOwner() {
            return Ultima_PPGRouteEventOnRoad.this;
        }

        public void handleMessage(Message msg) {
            // Once the activity is destroyed, every message is ignored, including the dialog
            // cleanup.
            if(m_bDestroyed) {
                return;
            }

            switch (msg.what) {
                // On what 4, arg1 equal to 1 rebuilds the list; any other arg1 shows a no-data
                // toast. The dialog is dismissed and cleared in both cases, which allows a later
                // request.
                case 4:

                    if(msg.arg1 == 1){
                        getData();
                    }
                    else{
                        Toast t = Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.ids_native_findresult_alert_nodata),
                                Toast.LENGTH_SHORT);
                        t.show();
                    }

                    if(pDialog!=null) {
                        pDialog.dismiss();
                        pDialog = null;
                    }

                    break;
            }
        }
    }

    /**
     * Returns -1 for text that is not a number, so callers' "greater than 0" checks reject it,
     * along with zero and negative ids.
     */
    private static long parsePathId(String pathid){
        try {
            return Long.parseLong(pathid);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /* 取得事件類型的icon */
    private int getIconID(String type){
        // Looks up the type with a case-sensitive match in the type array and takes the same index
        // from the png-name array as a suffix. For example, a type mapped to "abc" gives
        // "ultima_icon_eventlist_abc".
        int icon_id = 0;
        String path_string = "all";
        String[] eventlisttype = getResources().getStringArray(R.array.ids_native_eventtype);
        String[] eventlisttypepng = getResources().getStringArray(R.array.ids_native_eventtype_to_png);

        boolean found = false;
        for(int i=0 ; i< eventlisttype.length ; i++)
        {
            if(type.equals(eventlisttype[i]))
            {
                path_string = eventlisttypepng[i];
                found = true;
                break;
            }
        }

        // An unmatched type uses "all" without the prefix. getIdentifier returns 0 when no
        // drawable has the resulting name.
        if(!found)
            path_string = "all";
        else
            path_string = "ultima_icon_eventlist_" + path_string;


        icon_id = getResources().getIdentifier(path_string,"drawable", getPackageName());

        return icon_id;
    }
}

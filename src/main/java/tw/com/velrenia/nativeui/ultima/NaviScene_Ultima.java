/*
 * Extends the common navigation scene with a social road-report layer. It draws other users and
 * reported events as markers over the map and opens a detail card or popup when one is tapped. It
 * also walks the user through composing a report: a category, optional detail buttons, a
 * direction, a photo and a message. Reports and other requests go through UltimaApi, whose results
 * return to ULTIMA_PAREQUEST_Handler. The draft lives in UltimaReportNow, a saved draft in the
 * static UltimaReportLater, and view1 holds whichever report popup is current. initUI must run
 * before the drawing and popup methods, because they use m_pauser_event_layer, inflater and dsp.
 */
package tw.com.velrenia.nativeui.ultima;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.api.Endpoints;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.app.purchase.MyImageLoader;
import tw.com.velrenia.ipoi.ProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ipoiController;
import tw.com.velrenia.nativeui.Utility;
import tw.com.velrenia.nativeui.ppgclass.javaRouteResultData;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviStickyResult;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.nativeui.s1.NaviScene_S1;
import tw.com.velrenia.storage.FileUtil;
import tw.com.velrenia.storage.PathConstants;
import tw.com.velrenia.storage.StorageHelper;
import tw.com.velrenia.ultima.api.Facebook_Function;
import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.model.Label;
import tw.com.velrenia.ultima.model.UserInfo;
import tw.com.velrenia.log.HelperUtil;

/**
 * Several members override hooks of NaviScene_Common_Function, such as ShowPAUserView,
 * DO_UPDATE_TOUCHEVENT_INFO and CallUltimaFunction. The base class decides when they run; this
 * class supplies what they do.
 */
public class NaviScene_Ultima extends NaviScene_Common_Function {
    /**
     * Request code for picking a picture from the gallery; onActivityResult matches it to resize
     * the chosen image into the temp folder.
     */
    public static final int AlbumResp=7810;
    /**
     * Request code for the camera capture started by TakePhoto; onActivityResult matches it to
     * resize the captured file and delete the original.
     */
    public static final int CameraResp=7878;
    /**
     * Tag set on the event detail card added to m_toplayer. Back handling, dispatchTouchEvent and
     * DO_UPDATE_TOUCHEVENT_INFO find the card by this tag to remove it, so no other child of
     * m_toplayer may use it.
     */
    public final String strPAEVENTTAG="VIWE_UPDATE_EVENT";
    /**
     * Container for the event detail card; initUI looks it up from the base layout.
     */
    public LinearLayout m_toplayer=null;
    /**
     * Layer holding user and event markers. Each child is tagged with a user gid or an event
     * paeventid, so a later refresh finds and moves the existing view instead of adding a second
     * one.
     */
    public FrameLayout m_pauser_event_layer=null;
    /**
     * User icon width and height, taken from the first icon bitmap loaded; 0 means not known yet.
     * A user marker takes W by 2H pixels above its map point.
     */
    private int m_nPaUserSize_W=0;
    private int m_nPaUserSize_H=0;
    /**
     * Event icon sizes for plain icons and for speed badges, cached from the last drawable loaded.
     * ShowEventView declares locals with the speed-size names and reaches these fields through
     * this.
     */
    public int m_nPaEventSize_W=0;
    public int m_nPaEventSize_H=0;
    public int m_nPaEventSpeedSize_W=0;
    public int m_nPaEventSpeedSize_H=0;
    /**
     * Guard so that tapping the event photo opens at most one enlarged-photo dialog at a time;
     * reset on cancel, on error, and when a new card is built.
     */
    boolean Ultima_bShowImage=false;
    /**
     * Action to run once a route exists, checked by CallUltimaFunction: "PostFB" posts to Facebook
     * and "RouteEventList" opens the route event list. An empty value means nothing is pending. It
     * is set by dialog buttons or by the FromMapAction intent extra in onResume.
     */
    String eAfterRouteState="";
    /**
     * Text the user typed in dialog 1112, or received as POST_FB_MESSAGE, sent as the message of
     * the Facebook post.
     */
    String strUltimaPostFbMessage="";
    /**
     * Set to true when a destination is picked from dialog 1109 and in onResume when no
     * after-route action is pending.
     */
    boolean bFlagShowETC_Fee=false;
    /**
     * Static angle values exposed through getTrueAngle and getMagneticAngle.
     */
    private static int m_nMagneticAngle;
    private static int m_nTureAngle;
    //REQUEST
    private final int REQUEST_CAMERA_PERMISSION_RESULT = 1;
    /**
     * Report API client, created on the first UltimaAPI call together with mRequestHandler and
     * then reused.
     */
    public tw.com.velrenia.ultima.api.UltimaApi Ulitma_API=null;
    /**
     * Action code of the most recent UltimaAPI call.
     */
    int status=-1;
    //REPORT DATA SETTING
    public static final String Ulitma_REPORT_direction_right="right";
    public static final String Ulitma_REPORT_direction_left="left";
    public static final String Ulitma_REPORT_chat_message="chat_message";
    public static final String Ulitma_REPORT_none="";
    /**
     * Action codes accepted by UltimaAPI and DoUltimeProc. Each selects one API request; unknown
     * codes do nothing.
     */
    public static final int Ulitma_ACTION_ROAD_REPORT=3;
    public static final int Ulitma_ACTION_WELCOME=4;
    public static final int Ulitma_ACTION_REQUEST_RESTAURANT_LIST=5;
    public static final int Ulitma_ACTION_REQUEST_TOGETHER_FRIENDS=6;
    public static final int Ulitma_ACTION_ACTION_AN_EVENT_CANCEL=1;
    public static final int Ulitma_ACTION_ACTION_AN_EVENT_LIKE=2;
    public static final String Ulitma_ACTION_REPORT_StandBy="SaveReportData";
    /**
     * In each status array, element 0 is the category stored in Mode and later elements are
     * details picked by DETAIL_BUTTON_STATUS. For example, jam with status 2 gives "jam_heavy".
     * Hazard has eight entries, and indices 3 to 7 are the weather kinds chosen from a dialog.
     */
    public static final String[] Ulitma_REPORT_jam_Status={"jam","jam_moderate","jam_heavy","jam_standstill"};
    public static final String[] Ulitma_REPORT_accident_Status={"accident","accident_minor","accident_major"};
    public static final String[] Ulitma_REPORT_hazard_Status={"hazard","hazard_breakdown","hazard_drops","hazard_weather_fog","hazard_weather_rain","hazard_weather_gale","hazard_weather_hail","hazard_weather_snow"};
    public static final String[] Ulitma_REPORT_police_Status={"police","police_spot_check","police_hidden","police_visible"};
    public static final String[] Ulitma_REPORT_camera_Status={"camera","camera_speed","camera_redlight","camera_fake"};
    public static final String[] Ulitma_REPORT_restaurant_Status={"restaurant","restaurant_longqueue","restaurant_vacant","restaurant_intermission"};
    public static final String[] Ulitma_REPORT_mapissue_Status={"mapissue","mapissue_poi","mapissue_addr","mapissue_routesuggest"};
    /**
     * Receives the results of every UltimaApi request; it is created once, with the API client, in
     * UltimaAPI.
     */
    public static ULTIMA_PAREQUEST_Handler mRequestHandler;
    /**
     * Screen position of the first touch recorded in pan mode; -1 means nothing is recorded.
     * ShowPAUSERINFO_PopWindows resets it, and dispatchTouchEvent uses it to decide when a drag
     * should dismiss the user popup.
     */
    private int m_nPaUserDetail_X=-1;
    private int m_nPaUserDetail_Y=-1;
    //REPORT INFO
    class UltimaReportData
    {
        /**
         * Road-snap result copied from m_PPGNaviStickyResult by InitialReportData. It supplies the
         * fixed point, road text, city, town and path id sent with the report.
         */
        javaSNaviStickyResult Sticky_Info=new javaSNaviStickyResult();
        /**
         * Mode holds the category name, for example "jam"; Deteil holds the chosen detail name, or
         * is empty when no detail button is selected.
         */
        String Mode="";
        String Deteil="";
        String Direction=Ulitma_REPORT_direction_right;
        /**
         * File name chosen for a new photo; after onActivityResult resizes it, it holds the full
         * path of the resized copy. An empty value means the report has no photo.
         */
        String AddPhoto="";
        String Message="";
        /**
         * Position sent as the reporter's real location: GPS longitude and latitude, or the
         * engine's position in simulation.
         */
        Point Real_GPS=new Point();
        /**
         * 0 means no detail selected, 1 to 3 match the three detail buttons, and 3 to 7 are hazard
         * weather kinds. ShowPopDetailButton turns it into Deteil by indexing the category's
         * status array.
         */
        int DETAIL_BUTTON_STATUS=0;

    }
    /**
     * Draft being edited. It is null until onUltimaReport builds it and set back to null after a
     * report succeeds, so the report buttons, photo handling and dialogs 1110 and 1111 depend on
     * it being present.
     */
    public UltimaReportData UltimaReportNow=null;
    /**
     * Saved draft, static so it outlives this activity instance. onUltimaReportStandBy restores
     * it; ClosePopDetailWindow drops it when a restored draft was open.
     */
    static UltimaReportData UltimaReportLater=null;
    /**
     * True while a restored draft is on screen. In that state ClosePopDetailWindow discards
     * UltimaReportLater and hides the draft button, so sending or closing a restored draft uses it
     * up.
     */
    public boolean Ultima_IsStandByData=false;
    /**
     * False from the moment a report request is sent until handler case 3 answers; onUltimaReport
     * does nothing while it is false, so only one report is in flight.
     */
    public boolean Ultima_IsReportReady=true;
    public static String m_RouteTotalTime="";
    /**
     * Timer that positions the user info popup after its content has been measured.
     */
    private CountDownTimer timer;
    /**
     * User info popup opened from a user marker; null when none is showing.
     */
    private PopupWindow remindwindow=null;
    /**
     * Measured width and height of the user popup content, used to centre it horizontally; the
     * positioning timer stops once both are nonzero.
     */
    int m_nw=0;
    int m_nh=0;
    /**
     * Anchor for the user popup, set to the screen centre when it opens.
     */
    int m_RawX=0;
    int m_RawY=0;

    /**
     *
     * Dialog
     *
     */

    @Override
    protected void  removeUltimaDialog(int id)
    {
        // Removes the report-accepted dialog 1111 whatever id is passed, so the next
        // showDialog(1111) builds it again with the current report icon.
        removeDialog(1111);
    }
    @Override
    public void CallUltimaFunction()
    {
        // PostFB runs only when Facebook properties exist, route info is available and at least
        // one route result exists; otherwise the state stays "PostFB" for a later call.
        if(eAfterRouteState.equalsIgnoreCase("PostFB") && PapagoJNI.mActivity.getFacebookProperties()!=null
                && PapagoJNI.Jni_GetNaviMapRouteInfo()!=null && PapagoJNI.RouteResultItems.size()!=0)
        {
            JSONObject mJSONObject=null;
            try {
                // The last route result is the destination, and its name fills the caption of the
                // post.
                javaRouteResultData RR=PapagoJNI.RouteResultItems.get(PapagoJNI.RouteResultItems.size()-1);
                Intent i = new Intent();
                i.setClass(this, Facebook_Function.class);
                // Facebook_Function receives command 5483 with the post fields as a JSON string in
                // the "para" extra.
                i.putExtra("Command", 5483);
                mJSONObject = new JSONObject();
                mJSONObject.put("name", getString(R.string.ids_string_ultima_fb_goto_place));
                mJSONObject.put("caption",
                        String.format(getString(R.string.ids_string_ultima_fb_goto_dest ),RR.wszName)
                );
                mJSONObject.put("description",
                        String.format(getString(R.string.ids_string_ultima_fb_goto_lefttime),PapagoJNI.Jni_GetNaviMapRouteInfo().strArrivalHM));
                mJSONObject.put("message", strUltimaPostFbMessage);
                i.putExtra("para", mJSONObject.toString());
                startActivity(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }finally {
                // The finally block clears the state even when building the JSON fails, so one
                // request leads to at most one post.
                eAfterRouteState ="";
                strUltimaPostFbMessage="";
            }
        }
        // After a PostFB branch has run the state is empty, so this check cannot also match in the
        // same call.
        if(eAfterRouteState.equalsIgnoreCase("RouteEventList"))
        {
            eAfterRouteState ="";
            Intent mIntent = new Intent().setClass(NaviScene_Ultima.this,Ultima_PPGTabEventList.class).putExtra("TabStartPage","RouteEventList");
            // SINGLE_TOP reuses an event list already at the top instead of stacking a second one.
            mIntent.addFlags(  Intent.FLAG_ACTIVITY_SINGLE_TOP );
            startActivity(mIntent);
        }
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog asking what to do with the map object under the screen: use it as start, as
            // destination, as destination with a Facebook post, or as destination showing route
            // details.
            case 1109:
            {
                // Clears any earlier after-route action, so only the button pressed in this dialog
                // can set a new one.
                eAfterRouteState ="";
                // Turns the screen object into a POI record whose name, address, phone and GIS
                // point feed the buttons below.
                javaSMyPOIInfo inobjs= PapagoJNI.Jni_GetScreenObject().GisObjToMypoi();
                String message=String.format(getResources().getString(R.string.ids_native_routing_setas),inobjs.wszName);
                // An object with no name gets the default caption both in the message and in the
                // POI name, so a saved POI is not left without a name.
                if(inobjs.wszName.length()==0)
                {
                    message=String.format(getResources().getString(R.string.ids_native_routing_setas),
                            getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption));
                    inobjs.wszName=getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption);
                }
                LayoutInflater layoutinflater = LayoutInflater.from(this);
                View view = layoutinflater.inflate(R.layout.navi_to_dialog, null);
                ((CheckBox)view.findViewById(R.id.cbtvTogether)).setChecked(getSharedPreferences("com.ixretix.M11General_preferences",MODE_PRIVATE).getBoolean("bShareDest",false));
                ((CheckBox)view.findViewById(R.id.cbtvTogether)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Changing it records a breadcrumb, ends the current navi session if one
                        // exists, and then stores the new choice in preferences.
                        Label mUltimaLabel = new Label();
                        mUltimaLabel.first="preference";
                        mUltimaLabel.second=(!isChecked)?"sharedestination_off":"sharedestination_on";
                        PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
                        if(PapagoJNI.Ultima_navisession!=null)
                            PapagoJNI.Ultima_OOM_API.endNaviSession();
                        getSharedPreferences("com.ixretix.M11General_preferences",MODE_PRIVATE).edit().putBoolean("bShareDest", isChecked).commit();
                    }
                });
                // The checkbox is visible only when an Ultima user exists and their visible flag
                // is neither "0" nor empty; no user, or an IOException, hides it.
                try {
                    if(PapagoJNI.mActivity.getUltimaUser()!=null)
                    {
                        if(PapagoJNI.mActivity.getUltimaUser().visible.equalsIgnoreCase("0") || PapagoJNI.mActivity.getUltimaUser().visible.length()<=0)
                        {
                            ((CheckBox)view.findViewById(R.id.cbtvTogether)).setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            ((CheckBox)view.findViewById(R.id.cbtvTogether)).setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        ((CheckBox)view.findViewById(R.id.cbtvTogether)).setVisibility(View.INVISIBLE);
                    }
                }catch (IOException e){
                    ((CheckBox)view.findViewById(R.id.cbtvTogether)).setVisibility(View.INVISIBLE);
                    e.printStackTrace();
                }

                (view.findViewById(R.id.ultima_set_as_start_point)).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // Sets the object as start point and starts navigation; the point is not
                        // saved as a POI.
                        Label mUltimaLabel = new Label();
                        mUltimaLabel.first="function";
                        mUltimaLabel.second="navi_map_setstartpoint";
                        PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
                        PapagoJNI.Jni_SetMyPoiStartPoint(inobjs);
                        PapagoJNI.Jni_StartNavigation();
                        removeDialog(1109);
                    }
                });

                (view.findViewById(R.id.ultima_set_as_target_point)).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        Label mUltimaLabel = new Label();
                        mUltimaLabel.first="function";
                        mUltimaLabel.second="navi_map_setdestination";
                        PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
                        // A running together session is cancelled first, with a toast, before a
                        // new destination replaces it.
                        if(PapagoJNI.Ulitma_isTogether)
                        {
                            Toast.makeText(getBaseContext(), getString(R.string.ids_together_tv_cancel), Toast.LENGTH_SHORT).show();
                            PapagoJNI.Ultima_OOM_API.cancelTogether(PapagoJNI.Ultima_token);
                        }
                        bFlagShowETC_Fee=true;
                        // Routes to the object, then saves it as a POI unless one already exists
                        // at the same formatted coordinates.
                        PapagoJNI.Jni_MyPOINavigation(inobjs);
                        PapagoJNI.Jni_StartNavigation();
                        ProfilePoiGpsDataData poidata=new ProfilePoiGpsDataData();
                        poidata.name=inobjs.wszName;
                        poidata.address=inobjs.wszAddr;
                        poidata.tel=inobjs.wszTel;
                        // formatPoint turns the GIS coordinates into two strings, x and y, stored
                        // in the POI and compared by hasPOI.
                        String[] xy=HelperUtil.formatPoint(inobjs.pntGIS_X,inobjs.pntGIS_Y);
                        poidata.gpsDataData.x=xy[0];	 poidata.gpsDataData.y=xy[1];
                        if(!hasPOI(poidata.gpsDataData .x,poidata.gpsDataData .y))
                        {
                            // The POI goes through ipoiController.AddPOI with fixed arguments 0
                            // and 12.
                            ipoiController.AddPOI(poidata, 0, Integer.valueOf(12), NaviScene_Ultima.this);
                        }
                        removeDialog(1109);
                    }
                });
                (view.findViewById(R.id.ultima_set_as_post_point)).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        Label mUltimaLabel = new Label();
                        mUltimaLabel.first="function";
                        mUltimaLabel.second="navi_map_setdestination_fbpost";
                        PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
                        if(PapagoJNI.Ulitma_isTogether)
                        {
                            Toast.makeText(getBaseContext(), getString(R.string.ids_together_tv_cancel), Toast.LENGTH_SHORT).show();
                            PapagoJNI.Ultima_OOM_API.cancelTogether(PapagoJNI.Ultima_token);
                        }
                        // Moves on to dialog 1112, which asks for the post message before
                        // navigation starts.
                        removeDialog(1109);
                        showDialog(1112);
                    }
                });
                // Posting is offered only when Facebook properties exist; otherwise the button is
                // disabled.
                if(PapagoJNI.mActivity.getFacebookProperties()==null) 	(view.findViewById(R.id.ultima_set_as_post_point)).setEnabled(false);
                else 	 (view.findViewById(R.id.ultima_set_as_post_point)).setEnabled(true);
                (view.findViewById(R.id.ultima_set_as_route_info)).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        Label mUltimaLabel = new Label();
                        mUltimaLabel.first="function";
                        mUltimaLabel.second="navi_map_setdestination_routedetail";
                        PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
                        if(PapagoJNI.Ulitma_isTogether)
                        {
                            Toast.makeText(getBaseContext(), getString(R.string.ids_together_tv_cancel), Toast.LENGTH_SHORT).show();
                            PapagoJNI.Ultima_OOM_API.cancelTogether(PapagoJNI.Ultima_token);
                        }
                        // "RouteEventList" makes CallUltimaFunction open the event list for this
                        // route once routing has produced it.
                        eAfterRouteState ="RouteEventList";
                        PapagoJNI.Jni_MyPOINavigation(inobjs);
                        PapagoJNI.Jni_StartNavigation();
                        ProfilePoiGpsDataData poidata=new ProfilePoiGpsDataData();
                        poidata.name=inobjs.wszName;
                        poidata.address=inobjs.wszAddr;
                        poidata.tel=inobjs.wszTel;
                        String[] xy=HelperUtil.formatPoint(inobjs.pntGIS_X,inobjs.pntGIS_Y);
                        poidata.gpsDataData.x=xy[0];	 poidata.gpsDataData.y=xy[1];
                        if(!hasPOI(poidata.gpsDataData .x,poidata.gpsDataData .y))
                        {
                            ipoiController.AddPOI(poidata, 0, Integer.valueOf(12), NaviScene_Ultima.this);
                        }
                        removeDialog(1109);
                    }
                });
                DialogInterface.OnCancelListener cancellistener2 = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling discards the dialog so the next showDialog(1109) reflects the
                        // object under the screen at that time.
                        removeDialog(1109);
                    }
                };
                return new AlertDialog.Builder(NaviScene_Ultima.this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setOnCancelListener(cancellistener2)
                        .setView(view)
                        .create();
            }
            // Shown when sending a report fails: the user can keep it as a draft or send the same
            // UltimaReportNow again.
            case 1110:
                return new AlertDialog.Builder(NaviScene_Ultima.this)
                        .setIcon(getReportPicResourceID(UltimaReportNow))
                        .setTitle(R.string.ids_native_string_ultima_notice)
                        .setMessage(R.string.ids_ipoi_ConnectFailed)
                        .setPositiveButton(R.string.ids_native_string_ultima_saveandwait, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Copies the draft into UltimaReportLater and shows the draft
                                // button.
                                SaveToStandByData();
                                dialog.dismiss();
                                removeDialog(1110);
                            }
                        })
                        .setNegativeButton(R.string.ids_native_string_ultima_tryagain, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Re-sends the unchanged draft through the same road-report
                                // action.
                                UltimaAPI(Ulitma_ACTION_ROAD_REPORT);
                                dialog.dismiss();
                                removeDialog(1110);
                            }
                        }
                ).create();
            // Report-accepted notice; its icon comes from UltimaReportNow, which handler case 3
            // clears only after showDialog has built this dialog.
            case 1111:
                DialogInterface.OnCancelListener cancellistener11 = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        removeDialog(1111);
                    }
                };
                Message msg=new Message();
                msg=Message.obtain();
                msg.what =10001;
                // Each time this dialog is built it posts message 10001 to ProcessHandler, delayed
                // by 3000 ms.
                ProcessHandler.sendMessageDelayed(msg,3000);
                return new AlertDialog.Builder(NaviScene_Ultima.this)
                        .setIcon(getReportPicResourceID(UltimaReportNow))
                        .setTitle(R.string.ids_native_string_ultima_notice)
                        .setMessage(R.string.ids_native_string_ultima_reportok)
                        .setOnCancelListener(cancellistener11)
                        .create();
            // Asks for a message for the Facebook post about the object under the screen, with one
            // button to navigate without posting and one to navigate and post.
            case 1112:
                eAfterRouteState ="";
                javaSMyPOIInfo inobjs_message= PapagoJNI.Jni_GetScreenObject().GisObjToMypoi();
                String message_message=getString(R.string.ids_native_naviscene_msg1)+" "+inobjs_message.wszName;
                final EditText edt=new EditText(NaviScene_Ultima.this);
                edt.setHint(getString(R.string.ids_string_ultima_write_message_hint));
                DialogInterface.OnCancelListener cancellistener22 = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(1112);
                    }
                };
                return new AlertDialog.Builder(NaviScene_Ultima.this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(message_message)
                        .setOnCancelListener(cancellistener22)
                        .setPositiveButton(getString(R.string.ids_string_ultima_cancel_post_fb),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Routes to the object and saves it as a POI without setting an
                                // after-route action, so no post is made.
                                PapagoJNI.Jni_MyPOINavigation(inobjs_message);
                                PapagoJNI.Jni_StartNavigation();
                                ProfilePoiGpsDataData poidata=new ProfilePoiGpsDataData();
                                poidata.name=inobjs_message.wszName;
                                poidata.address=inobjs_message.wszAddr;
                                poidata.tel=inobjs_message.wszTel;
                                String[] xy=HelperUtil.formatPoint(inobjs_message.pntGIS_X,inobjs_message.pntGIS_Y);
                                poidata.gpsDataData.x=xy[0];	 poidata.gpsDataData.y=xy[1];
                                if(!hasPOI(poidata.gpsDataData .x,poidata.gpsDataData .y))
                                {
                                    ipoiController.AddPOI(poidata, 0, Integer.valueOf(12), NaviScene_Ultima.this);
                                }
                                dialog.dismiss();
                                removeDialog(1112);
                            }
                        }
                ).setNegativeButton(getString(R.string.ids_string_ultima_post_to_fb),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Stores the post request and its text; CallUltimaFunction sends the post
                        // later, once a route exists.
                        eAfterRouteState="PostFB";
                        strUltimaPostFbMessage=edt.getText().toString();
                        PapagoJNI.Jni_MyPOINavigation(inobjs_message);
                        PapagoJNI.Jni_StartNavigation();
                        ProfilePoiGpsDataData poidata=new ProfilePoiGpsDataData();
                        poidata.name=inobjs_message.wszName;
                        poidata.address=inobjs_message.wszAddr;
                        poidata.tel=inobjs_message.wszTel;
                        String[] xy=HelperUtil.formatPoint(inobjs_message.pntGIS_X,inobjs_message.pntGIS_Y);
                        poidata.gpsDataData.x=xy[0];	 poidata.gpsDataData.y=xy[1];
                        if(!hasPOI(poidata.gpsDataData .x,poidata.gpsDataData .y))
                        {
                            ipoiController.AddPOI(poidata, 0, Integer.valueOf(12), NaviScene_Ultima.this);
                        }
                        dialog.dismiss();
                        removeDialog(1112);
                    }
                }).setView(edt)
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }
    /**
     *
     * API
     *
     */
    public void UltimaAPI(int aStatus) {
        // Creates the handler and API client on first use, then runs the action; later calls reuse
        // both.
        status=aStatus;
        if(Ulitma_API==null){
            mRequestHandler=new ULTIMA_PAREQUEST_Handler();
            Ulitma_API=new tw.com.velrenia.ultima.api.UltimaApi(mRequestHandler);
            Ulitma_API.setDebugMode(false);
        }
        DoUltimeProc(status);
    }
    /**
     * Sends one API request chosen by action code. Results come back asynchronously to
     * mRequestHandler.
     */
    public void DoUltimeProc(int aStatus) {
        switch (aStatus)
        {
            case Ulitma_ACTION_ROAD_REPORT:
                // Marks a report as in flight, so onUltimaReport will not open a new one until
                // handler case 3 answers.
                Ultima_IsReportReady=false;
                String NowMode=UltimaReportNow.Mode;
                // The detail name is sent when one is set, otherwise the category. For example,
                // Mode "jam" with Deteil "jam_heavy" sends "jam_heavy".
                if(UltimaReportNow.Deteil!="")
                {
                    NowMode=UltimaReportNow.Deteil;
                }
                // The report carries the real GPS point, the snapped fixed point, road, direction,
                // city, town, path id, the current heading PapagoJNI.angle and the message.
                Ulitma_API.reportEvent(PapagoJNI.Ultima_token,UltimaReportNow.Real_GPS,new Point(UltimaReportNow.Sticky_Info.nPntfixGis_X,UltimaReportNow.Sticky_Info.nPntfixGis_Y),NowMode,
                        UltimaReportNow.Sticky_Info .strRoadinfo,UltimaReportNow.Direction ,UltimaReportNow.Sticky_Info .strCity,
                        UltimaReportNow.Sticky_Info .strTown,
                        String.valueOf(UltimaReportNow.Sticky_Info .nPathID),
                        PapagoJNI.angle,
                        UltimaReportNow.Message
                );
                break;
            case Ulitma_ACTION_WELCOME:
                Ulitma_API.requestWelcome(PapagoJNI.Ultima_token);
                break;
            case Ulitma_ACTION_REQUEST_RESTAURANT_LIST:
                // Requests restaurants near the draft's real GPS position; handler case 12 opens
                // the list.
                Ulitma_API.requestRestaurantList(PapagoJNI.Ultima_token,new Point(UltimaReportNow.Real_GPS.x,UltimaReportNow.Real_GPS.y),2);
                break;
            case Ulitma_ACTION_REQUEST_TOGETHER_FRIENDS:
                // Requests friends; handler case 15 filters them by together code and opens the
                // map.
                Ulitma_API.getMyFriends(PapagoJNI.Ultima_gid,PapagoJNI.Ultima_token);
                break;
            case Ulitma_ACTION_ACTION_AN_EVENT_CANCEL:
                // Cancel and thanks both act on UpdateEventID, which ShowEventUpdateView sets to
                // the card's event id.
                Ulitma_API.sendEventAction(PapagoJNI.Ultima_token,UpdateEventID,"cancel");
                break;
            case Ulitma_ACTION_ACTION_AN_EVENT_LIKE:
                Ulitma_API.sendEventAction(PapagoJNI.Ultima_token,UpdateEventID,"thanks");
                break;
            default:
                break;
        }
    }
    /**
     *
     * Handler
     *
     */
    public final class ULTIMA_PAREQUEST_Handler extends Handler
    {
        /**
         * Dispatches API results: msg.what picks the request kind, arg1 equal to 1 marks success
         * and obj carries the payload.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // Success gets the accepted dialog, then any photo upload against the new
                    // event id held in msg.obj, then the draft is dropped. Failure gets the retry
                    // dialog.
                    if(msg.arg1==1)
                    {
                        // The order matters: dialog 1111 and CheckUploadPhoto both read
                        // UltimaReportNow, so it is nulled only after them.
                        showDialog(1111);
                        CheckUploadPhoto((String)msg.obj);
                        UltimaReportNow=null;
                    }
                    else{
                        showDialog(1110);
                    }
                    // Ready again on success and on failure, so onUltimaReport can open a new
                    // report.
                    Ultima_IsReportReady=true;

                    break;
                case 6:
                    try {
                        if(msg.arg1==1)
                        {
                            // On success the text at data.msgstring is shown in a centred toast.
                            JSONObject jj=(JSONObject)msg.obj;
                            Toast toast= Toast.makeText(getBaseContext(),
                                    jj.getJSONObject("data").getString("msgstring"), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        // If the user's visible flag is not "0", a one-shot 5-second timer shows
                        // the visibility reminder; with interval equal to duration, only onFinish
                        // does anything.
                        if(!PapagoJNI.mActivity.getUltimaUser().visible.equalsIgnoreCase("0"))
                        {
                            CountDownTimer   mtimer=new CountDownTimer( 5* 1000, 5 * 1000) {
                                public void onTick(long millisUntilFinished) {

                                }
                                public void onFinish() {
                                    Toast toast= Toast.makeText(getBaseContext(),
                                            getResources().getString(R.string.ids_notification_visible), Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }; mtimer.start();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 12://HandlerConst::REQUEST_Ultima_GET_RESTAURANT_LIST
                    // The waiting dialog opened by the restaurant field is closed whatever the
                    // outcome.
                    if(progressDialog_WaitingConnection!=null)
                    {
                        progressDialog_WaitingConnection.dismiss();
                        progressDialog_WaitingConnection=null;
                    }
                    ArrayList<String> maplist=new ArrayList<String>();
                    maplist.clear();
                    // Names are read from the result array. On failure or a JSON error the list is
                    // empty, and the restaurant popup still opens with no entries.
                    if(msg.arg1==1)
                    {
                        try {
                            JSONArray json=((JSONObject)msg.obj).getJSONArray("result");
                            for(int i=0;i<json.length();i++)
                            {
                                maplist.add(json.getJSONObject(i).getString("name"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Ultima_RestaurantList((String[])maplist.toArray(new String[maplist.size()]));
                    break;
                case 15:
                    // Keeps only users whose session tag matches the current together code; with
                    // an empty code, no user is selected.
                    if(msg.arg1==1)
                    {
                        ArrayList<UserInfo> userlist=(ArrayList<UserInfo>)msg.obj;
                        ArrayList<UserInfo> selectuserInfos=new ArrayList<UserInfo>();
                        for(int ii=0;ii<userlist.size();ii++){
                            if(PapagoJNI.ULTIMA_togetherCode.length()>0)
                                if(userlist.get(ii).session.tag.equalsIgnoreCase(PapagoJNI.ULTIMA_togetherCode)) selectuserInfos.add(userlist.get(ii));
                        }

                        // Switches the engine to the browsing map and opens the together map with
                        // the selected users.
                        PapagoJNI.Jni_GoBrowserMap();
                        Intent fb=new Intent();
                        fb.setClass(NaviScene_Ultima.this,MapView_PAUser_TG.class);
                        fb.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                        fb.putExtra("userobj",selectuserInfos);
                        startActivity(fb);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     *
     * BUTTON EVENT FUNCTION
     *
     */

    int iReportTimerSec=0;
    /**
     * Drives the countdown on the draft button of the detail popup, one step per second.
     */
    Handler ReportTimer=new  Handler();
    /**
     * Each run adds one second. For runs 1 to 10 it shows images navi_btn_draft_10 down to
     * navi_btn_draft_01. On the 11th run, if the detail popup is open, it saves the draft as if
     * the draft button had been pressed. Either way it removes its pending callbacks, ending the
     * chain.
     */
    private final Runnable ReportTimerTask = new Runnable() {
        @Override
        public void run() {
            iReportTimerSec++;
            if(iReportTimerSec>10) {
                if(mPopupDetail!=null&& mPopupDetail.isShowing())
                {
                    onStandByButton(null);
                    iReportTimerSec=0;
                }
                ReportTimer.removeCallbacksAndMessages(null);
            }
            else{
                // The number is 11 minus the elapsed seconds with two digits: after 1 second it is
                // "navi_btn_draft_10", after 10 seconds "navi_btn_draft_01".
                String  resname=String.format("navi_btn_draft_%02d",11-iReportTimerSec);
                ((ImageView)view1.findViewById(R.id.Ultima_ReportStandByButton)).setImageBitmap(Utility.readBmp(NaviScene_Ultima.this,getResources().getIdentifier(resname, "drawable", getPackageName()), Bitmap.Config.ARGB_8888,1));
                ReportTimer.postDelayed(ReportTimerTask,1000);
            }
        }
    };
    //LAYOUT
    View view1;
    /**
     * Set in initUI and reused to inflate every report popup.
     */
    LayoutInflater inflater = null;
    /**
     * Screen metrics filled in initUI; popup sizes are fractions of them.
     */
    DisplayMetrics dsp;
    /**
     * Overlay inflated in initUI that holds the report button and the together indicator read by
     * handlerTogether and ChangeModeLayout.
     */
    View tmpView1=null;
    /**
     *
     *
     * UI & Action Function
     *
     */

    @Override
    public void initUI()
    {
        // The overlay is added on top of the base content so markers and buttons draw over the
        // map.
        super.initUI();
        inflater = LayoutInflater.from(this);
        tmpView1 = inflater.inflate(R.layout.showpauser_and_event, null);
        addContentView(tmpView1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        dsp = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(dsp);
        m_pauser_event_layer=(FrameLayout)findViewById(R.id.show_pauser_and_event);
        m_toplayer=(LinearLayout) findViewById(R.id.naviscene_toplayer);
        // Sends message 5004 to ProcessHandler; a single-finger touch-down sends the same message.
        ProcessHandler.sendEmptyMessage(5004);
    }

    @Override
    protected  void removeAllPAView()
    {
        // Clears every user and event marker; the next ShowPAUserView or ShowEventView call
        // rebuilds the ones in view.
        if(m_pauser_event_layer!=null)m_pauser_event_layer.removeAllViews();
    }
    /**
     * Back closes the innermost layer first: the event card, then the user popup, then any report
     * popup. Returning without calling super keeps the inherited back action from running while
     * something was closed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && m_toplayer!=null) {
            // The mode is set to navigation before any check, so it changes even when nothing gets
            // closed.
            m_emNameMode=NaviScene_S1.NameMode.em_NaviMode;
            View el;
            if( null != (el = m_toplayer.findViewWithTag(strPAEVENTTAG)))
            {

                m_toplayer.removeView(el);

                return false;
            }
            else if(remindwindow!=null && remindwindow.isShowing())
            {
                remindwindow.dismiss();
                remindwindow=null;
                return false;
            }
            else if(ClosePopDetailWindow(true)) return false;

        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void  updateRouteTotalTime(String aRouteTotalTime)
    {
        // Stored in a static field, so the value is shared by all instances of this scene.
        m_RouteTotalTime=aRouteTotalTime;
    }
    public void onConfigurationChanged(Configuration newConfig) {
        // Report popups are sized from the orientation when opened, so they are closed before the
        // configuration changes.
        ClosePopDetailWindow(true);
        super.onConfigurationChanged(newConfig);

    }
    @Override
    protected void ShowPAUserView() {

        // Skips the refresh when there is no location data or while a finger is down on the map
        // (m_bUltimaUpdateLock).
        if(m_Ultima_PALocation==null || m_bUltimaUpdateLock) return;

        // In car mode 2, a map scale of 3000 m or more in landscape, or 5000 m or more in
        // portrait, clears every marker. For example, landscape at 3000 m clears them and portrait
        // at 3000 m keeps them.
        if(PapagoJNI.Jni_GetNaviMapCarMode()==2)
        {
            PapagoJNI.Jni_GetScale();
            PapagoJNI.Jni_GetScaleLevel();
            int tmpMeter=PapagoJNI.Jni_GetScaleMeter();
            if(PapagoJNI.width>PapagoJNI.height)
            {
                if(tmpMeter>=3000)
                {
                    m_pauser_event_layer.removeAllViews();
                    return;
                }
            }
            else
            {
                if(tmpMeter>=5000)
                {
                    m_pauser_event_layer.removeAllViews();
                    return;
                }
            }
        }
        // The layer's visible rectangle on screen is the area where markers may appear.
        Rect paRect=new Rect();
        m_pauser_event_layer.getGlobalVisibleRect(paRect);

        ArrayList<UserInfo> tmpUserInfos=new ArrayList<UserInfo>();
        // Iterates over copy() results of each user, so the views below use these objects while
        // the click handler looks up the live list.
        for(int i=0;i<m_Ultima_PALocation.paUsers.size();i++)
            tmpUserInfos.add((UserInfo) m_Ultima_PALocation.paUsers.get(i).copy());
        for(int i=0;i<tmpUserInfos.size();i++){
            final UserInfo drawobj=tmpUserInfos.get(i);
            if(drawobj!=null)
            {
                javaSPoint mj=new javaSPoint();
                // Snapped coordinates are used only when both are nonzero; otherwise the raw
                // position is used.
                if(drawobj.snapLx!=0l && drawobj.snapLy!=0)
                {
                    mj.Pntx=(int)drawobj.snapLx;
                    mj.Pnty =(int)drawobj.snapLy;
                }
                else
                {
                    mj.Pntx=(int)drawobj.lx;
                    mj.Pnty =(int)drawobj.ly;
                }
                // Converts the map point into screen pixels.
                javaSPoint pts=PapagoJNI.Jni_GetSrnCoordinateByJava(mj);
                javaSPoint pt=pts;
                // Inside the layer, an existing marker is moved with its bottom centre on the
                // point. With W 40, H 30 and point (100, 200), it spans (80, 140) to (120, 200). A
                // marker whose left or top edge would not be above zero is hidden.
                if(inPtInRect(paRect, new Point(pt.Pntx,pt.Pnty)))
                {
                    View el;
                    if(null!= (el=m_pauser_event_layer.findViewWithTag(drawobj.gid)))
                    {
                        if((pt.Pntx- m_nPaUserSize_W/2)>0 && (pt.Pnty- m_nPaUserSize_H*2)>0)
                        {
                            el.layout(pt.Pntx- m_nPaUserSize_W/2,	pt.Pnty- m_nPaUserSize_H*2,
                                    pt.Pntx+ m_nPaUserSize_W/2,	pt.Pnty);
                            el.setVisibility(View.VISIBLE);
                        }
                        else {
                            el.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        try {
                            // The pressed icon uses the same resource name with "2" appended; a
                            // missing resource throws and ends this refresh.
                            final  Drawable dw=getResources().getDrawable(getResources().getIdentifier(drawobj.profileIconId, "drawable", getPackageName()));
                            final Drawable dwPressed =getResources().getDrawable(getResources().getIdentifier(drawobj.profileIconId+"2", "drawable", getPackageName()));
                            // The user marker size is fixed by the first icon loaded and kept for
                            // all later markers.
                            if(m_nPaUserSize_W==0)m_nPaUserSize_W=((BitmapDrawable)dw).getBitmap().getWidth();
                            if(m_nPaUserSize_H==0)m_nPaUserSize_H=((BitmapDrawable)dw).getBitmap().getHeight();
                            if((pt.Pntx- m_nPaUserSize_W/2)>0 && (pt.Pnty- m_nPaUserSize_H*2)>0)
                            {
                                LinearLayout.LayoutParams tmpLayoutParams = new LinearLayout.LayoutParams(
                                        m_nPaUserSize_W,
                                        m_nPaUserSize_H*2);
                                // New markers are placed by layout margins instead of layout(),
                                // with the same edges as above.
                                tmpLayoutParams.setMargins(pt.Pntx- m_nPaUserSize_W/2,	pt.Pnty- m_nPaUserSize_H*2,
                                        pt.Pntx+ m_nPaUserSize_W/2,	pt.Pnty);

                                View v= (View) LayoutInflater.from(this).inflate(R.layout.pauser_with_fb_icon, null);
                                final ImageView iv_fb=(ImageView)v.findViewById(R.id.ultima_pauser_fb_icon);
                                final ImageView iv=(ImageView)v.findViewById(R.id.ultima_pauser_icon);
                                v.setTag(drawobj.gid);
                                // New markers start hidden; the next refresh, which finds them by
                                // tag, lays them out and shows them.
                                v.setVisibility(View.INVISIBLE);
                                if(drawobj.fbId.length()!=0){
                                    try {
                                        // A cached picture named fbId plus ".jpg" in the
                                        // GoLifePhoto cache is shown at 100 by 100.
                                        if(FileUtil.findCachedFile(drawobj.fbId+".jpg", "GoLifePhoto",null, this)!=null){
                                            iv_fb.setVisibility(View.VISIBLE);
                                            iv_fb.setImageBitmap(Utility.readBmpResized(this, FileUtil.findCachedFile(drawobj.fbId+".jpg", "GoLifePhoto",null, this),100,100));
                                        }
                                        else
                                        {
                                            // download the Facebook picture into the photo cache
                                            Thread threadDown=new Thread(){
                                                @Override
                                                public void run() {
                                                    synchronized (this) {
                                                        try {
                                                            // getPhotoCacheFile throws for an id that would
                                                            // resolve outside the cache folder, and the catch
                                                            // below then skips the download.
                                                            File photoFile = getPhotoCacheFile(drawobj.fbId);
                                                            URL url= new URL(String.format("https://graph.facebook.com/%s/picture",drawobj.fbId));
                                                            URLConnection conn=url.openConnection();
                                                            InputStream   is = conn.getInputStream();
                                                            Bitmap bmp;
                                                            // Each stream is closed in finally, even when
                                                            // decoding or compressing throws.
                                                            try { bmp =BitmapFactory.decodeStream(is); } finally { is.close(); }
                                                            FileOutputStream fileOut = new FileOutputStream(photoFile);
                                                            try { bmp.compress(Bitmap.CompressFormat.JPEG, 90, fileOut); } finally { fileOut.close(); }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            };
                                            threadDown.start();
                                            iv_fb.setVisibility(View.INVISIBLE);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                {
                                    iv_fb.setVisibility(View.INVISIBLE);
                                }
                                iv.setImageDrawable(dw);
                                v.setLayoutParams(tmpLayoutParams);
                                // Swaps to the pressed icon while touched and forwards the touch
                                // to ShareBitmapView; returning false lets the click listener
                                // still fire.
                                v.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        switch (event.getAction())
                                        {
                                            case MotionEvent.ACTION_DOWN:
                                                iv.setImageDrawable(dwPressed);
                                                break;
                                            case MotionEvent.ACTION_UP:
                                                iv.setImageDrawable(dw);
                                                break;
                                        }
                                        ShareBitmapView.onTouchEvent(event);
                                        return false;
                                    }
                                });
                                // Finds the user in the live list by the view's gid tag, so the
                                // popup shows current data instead of the copy used for drawing.
                                v.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        boolean bFind=false;
                                        UserInfo searchingobj = null;
                                        for(int i=0;i<m_Ultima_PALocation.paUsers.size();i++)
                                        {

                                            searchingobj = m_Ultima_PALocation.paUsers.get(i);
                                            String tmpUserid=searchingobj.gid.toString();
                                            if(tmpUserid.equalsIgnoreCase(v.getTag().toString()))
                                            {
                                                bFind=true;
                                                break;
                                            }
                                        }

                                        if(bFind && searchingobj!=null)
                                        {
                                            // Event mode makes dispatchTouchEvent close the top
                                            // layer on the next touch outside the event card.
                                            m_emNameMode=NaviScene_S1.NameMode.em_EventMode;
                                            ChangeModeLayout();
                                            ShowPAUSERINFO_PopWindows(searchingobj);
                                        }

                                    }
                                });
                                m_pauser_event_layer.addView(v);
                            }
                        } catch (Exception e) {
                            // Any exception, such as a missing icon resource, ends the whole
                            // refresh, so users later in the list are not placed this time.
                            return;
                        }
                    }
                }
                else
                {
                    // Users outside the visible area lose their marker entirely; it is rebuilt
                    // when they come back into view.
                    View el;
                    if(null!= (el=m_pauser_event_layer.findViewWithTag(drawobj.gid)))
                    {
                        el.setVisibility(View.INVISIBLE);
                        m_pauser_event_layer.removeView(el);
                    }
                }
            }
        }
    }

    /**
     * Opens the info popup for one user: it moves the map to them, fills name, status, last update
     * and thanks count, and sets up close and navigate buttons.
     */
    private void  ShowPAUSERINFO_PopWindows(final UserInfo drawobj)
    {
        Label mUltimaLabel = new Label();
        mUltimaLabel.first="function";
        mUltimaLabel.second="navi_pauser";
        PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
        javaSPoint mj=new javaSPoint();
        if(drawobj.snapLx!=0l && drawobj.snapLy!=0)
        {
            mj.Pntx=(int)drawobj.snapLx;
            mj.Pnty =(int)drawobj.snapLy;
        }
        else
        {
            mj.Pntx=(int)drawobj.lx;
            mj.Pnty =(int)drawobj.ly;
        }
        javaSPoint pts=PapagoJNI.Jni_GetSrnCoordinateByJava(mj);
        Point pt=new Point(pts.Pntx,pts.Pnty);
        // Sends pre_setMouseMessage with codes 0, 2 and 1 at the marker's screen point, then sets
        // the map move target to the user's map point.
        PapagoJNI.pre_setMouseMessage(0, pt.x, pt.y);
        PapagoJNI.pre_setMouseMessage(2, pt.x, pt.y);
        PapagoJNI.pre_setMouseMessage(1, pt.x, pt.y);
        PapagoJNI.Jni_SetMapMoveTarget(mj);
        // The popup is anchored at the screen centre; the recorded touch point is cleared so
        // dispatchTouchEvent records a new one.
        m_RawX=PapagoJNI.width/2;
        m_RawY=PapagoJNI.height/2;
        m_nPaUserDetail_X=-1;
        m_nPaUserDetail_Y=-1;
        // Any earlier popup and its timer are removed, so at most one user popup exists.
        if(timer!=null)timer.cancel();
        if(remindwindow!=null){
            if(remindwindow.isShowing())remindwindow.dismiss();
            remindwindow=null;
        }
        // The popup opens only when the user's icon resource exists.
        if((getResources().getIdentifier(drawobj.profileIconId, "drawable", getPackageName()))>0)
        {

            // 加載popupwindow的佈局文件
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View v = inflater.inflate(R.layout.ultima_naviscene_pop_user_info, null);
            if(drawobj.fbId.length()!=0){
                try {
                    // A cached picture is shown; otherwise it is downloaded to the cache and
                    // appears the next time the popup opens.
                    if(FileUtil.findCachedFile(drawobj.fbId+".jpg", "GoLifePhoto",null, this)!=null){
                        ((ImageView)v.findViewById(R.id.iv_pop_user_img)).setImageBitmap(Utility.readBmpResized(this, FileUtil.findCachedFile(drawobj.fbId+".jpg", "GoLifePhoto",null, this),100,100));
                    }
                    else
                    {
                        // download the Facebook picture into the photo cache
                        Thread threadDown=new Thread(){
                            @Override
                            public void run() {
                                synchronized (this) {
                                    try {
                                        File photoFile = getPhotoCacheFile(drawobj.fbId);
                                        URL url= new URL(String.format("https://graph.facebook.com/%s/picture",drawobj.fbId));
                                        URLConnection conn=url.openConnection();
                                        InputStream   is = conn.getInputStream();
                                        Bitmap bmp;
                                        try { bmp =BitmapFactory.decodeStream(is); } finally { is.close(); }
                                        FileOutputStream fileOut = new FileOutputStream(photoFile);
                                        try { bmp.compress(Bitmap.CompressFormat.JPEG, 90, fileOut); } finally { fileOut.close(); }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        threadDown.start();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                try {
                    // Without a Facebook id, the profile photo from Endpoints.getProfilePhotoUrl
                    // is loaded into the picture view.
                    MyImageLoader mil=new MyImageLoader(this);
                    mil.DisplayImage(Endpoints.getProfilePhotoUrl(drawobj.gid,Papago.currentActivity), ((ImageView)v.findViewById(R.id.iv_pop_user_img)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ((TextView)v.findViewById(R.id.tv_pop_username)).setText(" "+drawobj.name);
            ((TextView)v.findViewById(R.id.tv_pop_user_mem)).setText(drawobj.motd);
            // Tapping the card shows the full status text in a long toast when it is not empty.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(drawobj.motd.length()>0) {
                        Toast.makeText(NaviScene_Ultima.this, drawobj.motd, Toast.LENGTH_LONG).show();
                    }
                }
            });
            ((TextView)v.findViewById(R.id.tv_pop_user_last_update)).setText(" "+getString(R.string.ids_string_ultima_logintime)+
                    PapagoJNI.mActivity.formatElapsedTime(new Date(),drawobj.lastUpdateTime));

            ((TextView)v.findViewById(R.id.tv_pop_user_get_thanks_count)).setText(" +"+String.valueOf(drawobj.thanksCount));


            ((ImageButton)v.findViewById(R.id.btn_pop_user_close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(remindwindow.isShowing())
                    {
                        remindwindow.dismiss();remindwindow=null;
                    }
                    // Closing also stops the positioning timer and returns to pan mode.
                    if(timer!=null)timer.cancel();
                    m_emNameMode=NaviScene_S1.NameMode.em_PanMode;ChangeModeLayout();
                }
            });
            ((Button)v.findViewById(R.id.btn_pop_user_navito)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Label mUltimaLabel = new Label();
                    mUltimaLabel.first="function";
                    mUltimaLabel.second="navi_pauser_setdestination";
                    PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ids_native_naviscene_msg1), Toast.LENGTH_SHORT).show();
                    javaSGisObjects destinationgis=new  javaSGisObjects();
                    // parseVersionNumbers turns the raw and snapped coordinate strings into two
                    // int pairs, used as the destination's point and fixed point.
                    int[] sGps=HelperUtil.parseVersionNumbers(String.valueOf(drawobj.lx),String.valueOf(drawobj.ly));
                    int[] sSGis=HelperUtil.parseVersionNumbers(String.valueOf(drawobj.snapLx),String.valueOf(drawobj.snapLy));
                    destinationgis.pntPnt_X=sGps[0];
                    destinationgis.pntPnt_Y=sGps[1];
                    destinationgis.pntFix_X=sSGis[0];
                    destinationgis.pntFix_Y=sSGis[1];
                    PapagoJNI.Jni_NaviMapToNavi(destinationgis);
                    // onNaviMoveBackClick removes an open event card if there is one; otherwise it
                    // dismisses this popup and returns.
                    onNaviMoveBackClick(null);
                    if (remindwindow!=null && remindwindow.isShowing()){
                        remindwindow.dismiss();remindwindow=null;}
                }
            });
            // The popup height is 28% of the screen height and its width wraps the content; for a
            // 1920-pixel-high screen that is 537 pixels.
            remindwindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT	,
                    (int) (dsp.heightPixels*0.28));
            remindwindow.setAnimationStyle(android.R.style.Animation);
            remindwindow.setOutsideTouchable(true);
            remindwindow.update();
            remindwindow.setTouchable(true);
            remindwindow.setFocusable(false);
            if (!remindwindow.isShowing()) {
                // The first placement uses the size measured for the previous popup, 0 the first
                // time; the timer corrects it.
                remindwindow.showAtLocation(m_pauser_event_layer, Gravity.NO_GRAVITY, m_RawX-m_nw/2, m_nh);
            }
            // Ticks every 100 ms for up to 10 s. Each tick reads the measured content size and
            // moves the popup, and the timer stops once both sizes are nonzero.
            timer = new CountDownTimer(10 * 1000, 100) {
                public void onTick(long millisUntilFinished) {
                    if(remindwindow!=null && remindwindow.isShowing()){
                        m_nw = remindwindow.getContentView().getMeasuredWidth();
                        m_nh = remindwindow.getContentView().getMeasuredHeight();
                        if (m_RawX >= 0&& m_RawY >= 0) {
                            View MapTemp=m_pauser_event_layer.findViewWithTag(drawobj.gid);
                            if(MapTemp!=null && drawobj.fbId.length()>0)
                            {
                                // On screens under 1280 pixels in both directions, x is the centre
                                // minus half the width, for example 360 − 200 = 160 at width 720.
                                // Otherwise it is 70% of the width minus half, for example 1344 −
                                // 200 = 1144 at width 1920.
                                if(PapagoJNI.width<1280 && PapagoJNI.height<1280)
                                    remindwindow.update(m_RawX-m_nw/2, m_nh-MapTemp.getHeight()/2, m_nw, m_nh);
                                else
                                    remindwindow.update((int)(PapagoJNI.width*0.7)-m_nw/2, m_nh-MapTemp.getHeight()/2, m_nw, m_nh);
                            }
                            else
                                if(PapagoJNI.width<1280 && PapagoJNI.height<1280)
                                    remindwindow.update(m_RawX-m_nw/2, m_nh, m_nw, m_nh);
                                else
                                    remindwindow.update((int)(PapagoJNI.width*0.7)-m_nw/2, m_nh, m_nw, m_nh);
                        } else {


                            // A negative anchor dismisses the popup.
                            if (remindwindow.isShowing()) {
                                remindwindow.dismiss();
                                remindwindow = null;
                            }
                        }
                    }
                    else
                    {
                        if((remindwindow!=null && remindwindow.isShowing())){
                            remindwindow.dismiss();remindwindow=null;}
                        if((m_emNameMode==NaviScene_S1.NameMode.em_NaviMode)){}
                    }
                    // Stopping here also prevents onFinish, so the popup stays until closed some
                    // other way.
                    if((m_nw!=0) && (m_nh!=0))
                        cancel();
                }

                // Runs only if no size was measured within 10 s: the popup is dismissed and pan
                // mode restored.
                public void onFinish() {
                    if((remindwindow!=null && remindwindow.isShowing())){
                        remindwindow.dismiss();remindwindow=null;m_emNameMode=NaviScene_S1.NameMode.em_PanMode;ChangeModeLayout();}

                }
            };timer.start();

        }
    }

    /**
     * Places one marker per reported event, like ShowPAUserView. Jam events whose message carries
     * a speed are drawn as text badges, and all others as icons.
     */
    protected void ShowEventView()
    {
        // Same skip conditions and scale thresholds as ShowPAUserView.
        if(m_Ultima_PALocation==null || m_bUltimaUpdateLock) return;

        if(PapagoJNI.Jni_GetNaviMapCarMode()==2)
        {
            PapagoJNI.Jni_GetScale();
            PapagoJNI.Jni_GetScaleLevel();
            int tmpMeter=PapagoJNI.Jni_GetScaleMeter();
            if(PapagoJNI.width>PapagoJNI.height)
            {
                if(tmpMeter>=3000)
                {
                    m_pauser_event_layer.removeAllViews();
                    return;
                }
            }
            else
            {
                if(tmpMeter>=5000)
                {
                    m_pauser_event_layer.removeAllViews();
                    return;
                }
            }
        }

        Rect paRect=new Rect();
        m_pauser_event_layer.getGlobalVisibleRect(paRect);
        ArrayList<EventInfo> tmpEventInfos=new ArrayList<EventInfo>();
        // The jam types and the badge backgrounds are parallel arrays; the index of the matched
        // type picks the background.
        String[] tmpAllLikeType={"jam","jam_moderate","jam_heavy","jam_standstill"};
        String[] tmpIconForDynamicSpeedString={"ultima_bg_jam_default_moderate","ultima_bg_jam_mild","ultima_bg_jam_default_moderate","ultima_bg_jam_serious"};
        for(int i=0;i<m_Ultima_PALocation.paEvents.size();i++)
            tmpEventInfos.add((EventInfo) m_Ultima_PALocation.paEvents.get(i).clone());

        // Without an active connection every marker is cleared and the list emptied, so no event
        // is drawn.
        if(!hasInternet()) {m_pauser_event_layer.removeAllViews();
            tmpEventInfos=new ArrayList<EventInfo>();
        }

        // icon size of the previously placed event, used when no size is known yet
        int lastSizeW=0;
        int lastSizeH=0;
        for(int i=0;i<tmpEventInfos.size();i++){


            EventInfo drawobj=tmpEventInfos.get(i);
            if(drawobj!=null)
            {
                int ispeedindex=0;
                boolean bIsSpecial=false;
                String DynamicSpeed="";
                // A jam event is special when its message contains the six-character marker. The
                // speed is the text between the end of that marker and "km/h": a message ending
                // "marker 35km/h" gives "35". ispeedindex keeps the matched index.
                for(ispeedindex=0;ispeedindex<tmpAllLikeType.length;ispeedindex++)
                {
                    if(drawobj.type.equalsIgnoreCase(tmpAllLikeType[ispeedindex]))
                    {
                        if(drawobj.message.indexOf("????: ")>=0)
                        {
                            bIsSpecial=true;
                            DynamicSpeed=drawobj.message.substring(drawobj.message.indexOf("????: ")+6,drawobj.message.indexOf("km/h"));
                            break;
                        }
                    }
                }
                javaSPoint mj=new javaSPoint();
                // Snapped coordinates are used only when both are nonzero.
                if(drawobj.snaplx!=0l && drawobj.snaply!=0)
                {
                    mj.Pntx=(int)drawobj.snaplx;
                    mj.Pnty =(int)drawobj.snaply;
                }
                else
                {
                    mj.Pntx=(int)drawobj.lx;
                    mj.Pnty =(int)drawobj.ly;
                }
                javaSPoint pts=PapagoJNI.Jni_GetSrnCoordinateByJava(mj);
                javaSPoint pt=pts;
                if(inPtInRect(paRect, new Point(pt.Pntx,pt.Pnty)))
                {
                    View el;
                    // Locals that shadow the size fields; they hold the size used for this event.
                    int m_nPaEventSpeedSize_W;
                    int m_nPaEventSpeedSize_H;
                    if(null!= (el=m_pauser_event_layer.findViewWithTag(drawobj.paeventid)))
                    {
                        if(bIsSpecial)
                        {
                            // An existing marker uses the cached badge or icon size, or the size
                            // of the previous event placed in this pass while none is cached.
                            m_nPaEventSpeedSize_W=(this.m_nPaEventSpeedSize_W>0)?this.m_nPaEventSpeedSize_W:lastSizeW;
                            m_nPaEventSpeedSize_H=(this.m_nPaEventSpeedSize_H>0)?this.m_nPaEventSpeedSize_H:lastSizeH;
                        }
                        else
                        {
                            m_nPaEventSpeedSize_W=(this.m_nPaEventSize_W>0)?this.m_nPaEventSize_W:lastSizeW;
                            m_nPaEventSpeedSize_H=(this.m_nPaEventSize_H>0)?this.m_nPaEventSize_H:lastSizeH;
                        }
                        // The marker sits with its bottom centre on the point and is H high. It is
                        // hidden when its left or top edge would not be above zero.
                        if((pt.Pntx- m_nPaEventSpeedSize_W/2)>0 && (pt.Pnty- m_nPaEventSpeedSize_H)>0)
                        {
                            el.layout(pt.Pntx- m_nPaEventSpeedSize_W/2,	pt.Pnty- m_nPaEventSpeedSize_H,
                                    pt.Pntx+ m_nPaEventSpeedSize_W/2,	pt.Pnty);
                            el.setVisibility(View.VISIBLE);
                        }
                        else {
                            el.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        try {
                            // Icons come from getMapIconID: the photo variant when the event has a
                            // photo_url, and the pressed variant for touch.
                            Drawable dw=getResources().getDrawable(getMapIconID(drawobj.type,drawobj.photo_url.length()!=0,false));
                            Drawable dwPressed =getResources().getDrawable(getMapIconID(drawobj.type,drawobj.photo_url.length()!=0,true));
                            if(bIsSpecial)
                            {
                                // A special event uses the badge background for its jam level, for
                                // both states. For example, "jam_heavy" at index 2 uses
                                // "ultima_bg_jam_default_moderate".
                                int resid=getResources().getIdentifier(tmpIconForDynamicSpeedString [ispeedindex], "drawable", getPackageName());
                                if(resid>0)
                                {
                                    dw=getResources().getDrawable(resid);
                                    dwPressed=dw;
                                }
                                if(PapagoJNI.drawable2Bitmap(dw)!=null)
                                {
                                    // The badge size is taken from the drawable's bitmap and
                                    // cached in the fields.
                                    if(this.m_nPaEventSpeedSize_W!=PapagoJNI.drawable2Bitmap(dw).getWidth())this.m_nPaEventSpeedSize_W=PapagoJNI.drawable2Bitmap(dw).getWidth();
                                    if(this.m_nPaEventSpeedSize_H!=PapagoJNI.drawable2Bitmap(dw).getHeight())this.m_nPaEventSpeedSize_H=PapagoJNI.drawable2Bitmap(dw).getHeight();
                                }
                                m_nPaEventSpeedSize_W=this.m_nPaEventSpeedSize_W;
                                m_nPaEventSpeedSize_H=this.m_nPaEventSpeedSize_H;

                            }
                            else{
                                // Plain icons are cast to BitmapDrawable to read their size; any
                                // other drawable type throws and ends the refresh.
                                if(m_nPaEventSize_W!=((BitmapDrawable)dw).getBitmap().getWidth())m_nPaEventSize_W=((BitmapDrawable)dw).getBitmap().getWidth();
                                if(m_nPaEventSize_H!=((BitmapDrawable)dw).getBitmap().getHeight())m_nPaEventSize_H=((BitmapDrawable)dw).getBitmap().getHeight();
                                m_nPaEventSpeedSize_W=m_nPaEventSize_W;
                                m_nPaEventSpeedSize_H=m_nPaEventSize_H;
                            }
                            if((pt.Pntx- m_nPaEventSpeedSize_W/2)>0 && (pt.Pnty- m_nPaEventSpeedSize_H)>0)
                            {
                                View v;
                                if(bIsSpecial)
                                {
                                    // A badge is a TextView showing the speed over "km/h" in white
                                    // on the level background.
                                    v=new TextView(this);
                                    LinearLayout.LayoutParams tmpLayoutParams = new LinearLayout.LayoutParams(
                                            m_nPaEventSpeedSize_W,
                                            m_nPaEventSpeedSize_H);
                                    tmpLayoutParams.setMargins(pt.Pntx- m_nPaEventSpeedSize_W/2,	pt.Pnty- m_nPaEventSpeedSize_H,
                                            pt.Pntx+ m_nPaEventSpeedSize_W/2,	pt.Pnty);
                                    ((TextView)v).setText(" "+DynamicSpeed+" \n km/h ");
                                    v.setTag(drawobj.paeventid);
                                    ((TextView)v).setBackgroundDrawable(dw);
                                    ((TextView)v).setTextColor(Color.WHITE);
                                    ((TextView)v).setTextSize(20);
                                    ((TextView)v).setGravity(Gravity.CENTER);
                                    v.setLayoutParams(tmpLayoutParams);
                                    v.setVisibility(View.INVISIBLE);
                                    m_pauser_event_layer.addView(v);
                                }
                                else
                                {
                                    // An icon is an ImageView with wrap-content size, placed by
                                    // left and top margins only.
                                    final ImageView iv=new ImageView(this);
                                    LinearLayout.LayoutParams tmpLayoutParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    tmpLayoutParams.setMargins(pt.Pntx- m_nPaEventSize_W/2,	pt.Pnty- m_nPaEventSize_H,
                                            0, 0);
                                    iv.setLayoutParams(tmpLayoutParams);
                                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    v=(View) iv;
                                    v.setTag(drawobj.paeventid);
                                    v.setVisibility(View.INVISIBLE);
                                    iv.setImageDrawable(dw);
                                    m_pauser_event_layer.addView(v);
                                }

                                // Final copies so the touch listener can use the chosen drawables.
                                final Drawable dwPressedFinal=dwPressed;
                                final Drawable dwFinal=dw;
                                v.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        switch (event.getAction())
                                        {
                                            case MotionEvent.ACTION_DOWN:

                                                // Only icons swap images on touch; badges keep their
                                                // background. The touch is then forwarded to
                                                // ShareBitmapView.
                                                if(v instanceof ImageView)
                                                {
                                                    ((ImageView)v).setImageDrawable(dwPressedFinal);

                                                }
                                                break;
                                            case MotionEvent.ACTION_UP:

                                                if(v instanceof ImageView)
                                                {
                                                    ((ImageView)v).setImageDrawable(dwFinal);
                                                }
                                                break;
                                        }
                                        ShareBitmapView.onTouchEvent(event);
                                        return false;
                                    }
                                });
                                v.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Finds the live event by the view's paeventid tag and
                                        // opens its detail card in event mode.
                                        boolean bFind=false;
                                        EventInfo searchingobj = null;
                                        for(int i=0;i<m_Ultima_PALocation.paEvents.size();i++)
                                        {

                                            searchingobj = m_Ultima_PALocation.paEvents.get(i);
                                            String tmpUserid=searchingobj.paeventid.toString();
                                            if(tmpUserid.equalsIgnoreCase(v.getTag().toString()))
                                            {
                                                bFind=true;
                                                break;
                                            }
                                        }

                                        if(bFind && searchingobj!=null)
                                        {
                                            m_emNameMode=NaviScene_S1.NameMode.em_EventMode;
                                            ChangeModeLayout();
                                            ShowEventUpdateView(searchingobj);
                                        }
                                    }
                                });

                            }
                        } catch (Exception e) {
                            // Any failure shows a toast with the event type and photo URL and ends
                            // the whole refresh.
                            Toast.makeText(this, "Error\n"+drawobj.type+"\n"+drawobj.photo_url, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // Remembers this event's size as the fallback for the next event in the pass;
                    // only events inside the visible area update it.
                    lastSizeH=m_nPaEventSpeedSize_H;
                    lastSizeW=m_nPaEventSpeedSize_W;
                }
                else
                {
                    // Events outside the visible area lose their marker.
                    View el;
                    if(null!= (el=m_pauser_event_layer.findViewWithTag(drawobj.paeventid)))
                    {
                        el.setVisibility(View.INVISIBLE);
                        m_pauser_event_layer.removeView(el);

                    }
                }
            }
        }
    }
    /**
     * Id of the event whose card is open, used by the cancel and thanks actions.
     */
    public String UpdateEventID;
    public String UpdateEventURL;
    public Button btnCancel;
    public ImageButton btnLike;
    public Button btnNaviToEvent;
    public String  m_EventMSG;
    /**
     * Builds the event detail card in m_toplayer: place, type, distance, message, reporter and
     * time, plus buttons for cancel, navigate, messages and thanks.
     */
    private void ShowEventUpdateView(final  EventInfo Event)
    {
        Label mUltimaLabel = new Label();
        mUltimaLabel.first="function";
        mUltimaLabel.second="navi_paevent";
        PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
        javaSPoint mj=new javaSPoint();
        if(Event.snaplx!=0l && Event.snaply!=0)
        {
            mj.Pntx=(int)Event.snaplx;
            mj.Pnty =(int)Event.snaply;
        }
        else
        {
            mj.Pntx=(int)Event.lx;
            mj.Pnty =(int)Event.ly;
        }
        javaSPoint pts=PapagoJNI.Jni_GetSrnCoordinateByJava(mj);
        Point pt=new Point(pts.Pntx,pts.Pnty);
        // Same mouse-message sequence and map move as for a user, aimed at the event point.
        PapagoJNI.pre_setMouseMessage(0, pt.x, pt.y);
        PapagoJNI.pre_setMouseMessage(2, pt.x, pt.y);
        PapagoJNI.pre_setMouseMessage(1, pt.x, pt.y);
        PapagoJNI.Jni_SetMapMoveTarget(mj);
        View el;
        // An earlier card is removed first, so only one card exists.
        if( null != (el = m_toplayer.findViewWithTag(strPAEVENTTAG)))m_toplayer.removeView(el);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v=inflater.inflate(R.layout.ultima_update_event, null);
        v.setTag(strPAEVENTTAG);
        v.setVisibility(View.VISIBLE);
        // Records the event id for the action buttons and resets the photo guard.
        UpdateEventID=Event.paeventid;Ultima_bShowImage=false;
        // With a photo, the thumbnail is loaded and tapping it opens the full photo in a
        // cancelable dialog.
        if(Event.photo_url .length()!=0)
        {
            UpdateEventURL=Event.photo_url;
            ImageView fb=(ImageView)v.findViewById(R.id.Ultima_MyEvenets_ICON);
            try {
                MyImageLoader mil=new MyImageLoader(this);
                mil.DisplayImage(UpdateEventURL, fb);
            } catch (Exception e) {
                e.printStackTrace();
            }
            fb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // While one photo dialog is open, further taps are ignored; cancelling the
                    // dialog or an exception releases the guard.
                    if(Ultima_bShowImage) return;
                    try {
                        Ultima_bShowImage=true;

                        LayoutInflater inflater = LayoutInflater.from(NaviScene_Ultima.this);
                        View view = inflater.inflate(R.layout.jcv_popwindows, null);
                        // The photo is loaded into the dialog by the image loader off the main
                        // thread; any exception lands in the catch and releases the guard.
                        new MyImageLoader(NaviScene_Ultima.this).DisplayImage(UpdateEventURL, (ImageView)view.findViewById(R.id.jcv_popwindows_testimg));



                        Builder mybuilder=new AlertDialog.Builder(NaviScene_Ultima.this);
                        mybuilder.setView(view);
                        mybuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Ultima_bShowImage=false;

                            }
                        });
                        mybuilder.setCancelable(true);
                        mybuilder.show();
                    } catch (Exception e) {
                        Ultima_bShowImage=false;
                        e.printStackTrace();
                    }

                }
            });
        }
        else
        {((ImageView)v.findViewById(R.id.Ultima_MyEvenets_ICON)).setImageResource(getIconID(Event.type));}
        ((TextView)v.findViewById(R.id.Ultima_MyEvenets_City)).setText(Event.city );
        ((TextView)v.findViewById(R.id.Ultima_MyEvenets_Town)).setText(Event.town);
        ((TextView)v.findViewById(R.id.Ultima_MyEvenets_Address)).setText(Event.address);
        // The two arrays are parallel: the index of the event type in ids_native_eventtype gives
        // its label in the grouped label array. An unknown type leaves the label unchanged.
        String[] temm= getResources().getStringArray(R.array.ids_native_eventtype_string_with_group);
        String[] temmreal=  getResources().getStringArray(R.array.ids_native_eventtype);
        for(int ii=0;ii<temmreal.length;ii++)
        {
            if(temmreal[ii].toString().equalsIgnoreCase(Event.type))
            {
                ((TextView)v.findViewById(R.id.Ultima_MyEvenets_TYPE)).setText(temm[ii].toString());
                break;
            }
        }
        {
            // Distance is measured from the current GPS position to the raw event position, not
            // the snapped one.
            javaSPoint mj2=new javaSPoint();
            mj2.Pntx=(int)Event.lx;
            mj2.Pnty =(int)Event.ly;
            String distance=PapagoJNI.Jni_GetDistanceString(PapagoJNI.Jni_GetGpsNowFromPPG(), mj2);
            ((TextView)v.findViewById(R.id.Ultima_MyEvenets_DIST)).setText(distance);
        }
        ((TextView)v.findViewById(R.id.Ultima_MyEvenets_Message)).setText(Event .message);
        // Kept in a field so the message click listener can show the full text.
        m_EventMSG=Event.message;
        ((TextView)v.findViewById(R.id.Ultima_MyEvenets_Message)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if( m_EventMSG.length()!=0)
                {
                    Toast toast = Toast.makeText(getBaseContext(), m_EventMSG, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        ((TextView)v.findViewById(R.id.Ultima_MyEvenets_WHO_and_Time)).setText(
                String.format(getResources().getString(R.string.ids_native_string_ultima_reportbywho),Event.reportername)
                        +" "+PapagoJNI.mActivity.formatElapsedTime(new Date(),Event.createtime)
        );
        // The cancel button label is the string resource named after the type. For type "jam" it
        // is "ids_string_ultima_paeventtype_jam_return"; with no such resource the button is
        // hidden.
        int resid=getResources().getIdentifier(String.format("ids_string_ultima_paeventtype_%s_return",Event.type ), "string", getPackageName());

        btnCancel=(Button)v.findViewById(R.id.Ultima_Btn_Cancel);
        if(resid!=0)
        {
            btnCancel.setText(getResources().getString(resid));

            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Label mUltimaLabel = new Label();
                    mUltimaLabel.first="function";
                    mUltimaLabel.second="navi_paevent_cancel";
                    PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
                    // Sends the cancel action for UpdateEventID, then disables the button and
                    // greys it out.
                    UltimaAPI(Ulitma_ACTION_ACTION_AN_EVENT_CANCEL);
                    btnCancel.setClickable(false);
                    btnCancel.setBackgroundResource(R.drawable.ultima_btn2);
                }
            });
        }
        else{
            btnCancel.setVisibility(View.INVISIBLE);
        }
        btnNaviToEvent=(Button)v.findViewById(R.id.Ultima_Btn_NaviToEvent);
        btnNaviToEvent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Label mUltimaLabel = new Label();
                mUltimaLabel.first="function";
                mUltimaLabel.second="navi_paevent_setdestination";
                PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ids_native_naviscene_msg1), Toast.LENGTH_SHORT).show();

                // Navigation goes to the object returned by Jni_GetScreenObject, not to the
                // event's own coordinates, and the card closes.
                PapagoJNI.Jni_NaviMapToNavi(PapagoJNI.Jni_GetScreenObject());
                PapagoJNI.Jni_StartNavigation();
                View el;
                if( null != (el = m_toplayer.findViewWithTag(strPAEVENTTAG)))m_toplayer.removeView(el);
                m_emNameMode=NaviScene_S1.NameMode.em_NaviMode;
                ChangeModeLayout();
            }
        });
        // An empty comment count is shown as "0".
        String  Commentcount=((Event.commentscount .length()>0)?Event.commentscount :"0");
        ((Button)v.findViewById(R.id.Ultima_Btn_Message)).setText(Commentcount +getString(R.string.ids_string_ultima_messages));
        ((Button)v.findViewById(R.id.Ultima_Btn_Message)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Label mUltimaLabel = new Label();
                mUltimaLabel.first="function";
                mUltimaLabel.second="navi_paevent_writemessage";
                PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
                Intent it=new Intent();
                it.setClass(NaviScene_Ultima.this, Ultima_PPGEventMessage.class);
                // The whole event is passed as an extra to the message screen.
                it.putExtra("eventobj", Event);
                startActivity(it);

            }
        });

        btnLike=(ImageButton)v.findViewById(R.id.Ultima_Btn_Like);
        btnLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Label mUltimaLabel = new Label();
                mUltimaLabel.first="function";
                mUltimaLabel.second="navi_paevent_givethank";
                PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
                // Sends thanks for UpdateEventID, then disables the button and shows the thanked
                // icon.
                UltimaAPI(Ulitma_ACTION_ACTION_AN_EVENT_LIKE);
                btnLike.setClickable(false);
                btnLike.setImageResource(R.drawable.ultima_btn_icon_event_like2);
            }
        });
        // For the user's own report, cancel and thanks are disabled and shown as used.
        if(Event .reporterid.equalsIgnoreCase(PapagoJNI.Ultima_gid))
        {
            btnCancel.setClickable(false);
            btnLike.setClickable(false);
            if(resid!=0)
                btnCancel.setBackgroundResource(R.drawable.ultima_btn2);
            btnLike.setImageResource(R.drawable.ultima_btn_icon_event_like2);
        }
        m_toplayer.addView(v);
        return ;
    }

    /**
     * Left and top edges count as inside, right and bottom do not. For Rect(0, 0, 100, 100), (99,
     * 50) is inside and (100, 50) is not.
     */
    public  boolean inPtInRect( Rect mR,Point mP) {
        return ( (mR.left<=mP.x)&&(mR.right>mP.x)&&
                (mR.top<=mP.y)&&(mR.bottom>mP.y));
    }
    /**
     * Maps an event type to a marker icon: the type's index in ids_native_eventtype picks a name
     * from ids_native_eventtype_to_png, and unknown types use "all".
     */
    public int getMapIconID(String type,boolean isWithImage,boolean isPressed) {
        String[] inspace = null;

        boolean bFind=false;
        inspace = getResources().getStringArray(R.array.ids_native_eventtype);
        String[] tmptocompare = getResources().getStringArray(R.array.ids_native_eventtype_to_png);
        String namedestination = "";
        for (int i = 0; i < inspace.length; i++) {
            if ( (!bFind) && type.equals(inspace[i])) {
                namedestination = tmptocompare[i];
                bFind=true;
                break;
            }
        }
        if(!bFind) namedestination="all";
        String pngname="";
        // The photo variant adds "file_" and the pressed variant appends "2". For example, a type
        // whose png name is "jam", with a photo and pressed, gives "map_file_jam2".
        if(isWithImage)pngname="map_file_"+namedestination;
        else 	 pngname="map_"+namedestination;
        if (isPressed)pngname+="2";
        // Returns 0 when no such drawable exists; getDrawable(0) then throws in ShowEventView.
        int  resid=getResources().getIdentifier(pngname, "drawable", getPackageName());
        return resid;

    }
    /**
     *
     * Report Function
     *
     */
    public static int getTrueAngle()
    {
        return m_nTureAngle;
    }
    public static int getMagneticAngle()
    {
        return m_nMagneticAngle;
    }
    /**
     * Uploads the draft's photo to the event just created, then clears AddPhoto whether or not an
     * upload was made.
     */
    public void CheckUploadPhoto(String PAEVENTID)
    {

        if(PAEVENTID!=null && UltimaReportNow.AddPhoto.length()!=0)
        {
            Ulitma_API.uploadEventPhoto(PapagoJNI.Ultima_token, PAEVENTID, UltimaReportNow.AddPhoto);
        }
        UltimaReportNow.AddPhoto="";
    }
    /**
     * Replaces the draft with a new empty one: category and detail empty, direction right, no
     * photo.
     */
    public void  ClearReportData()
    {
        if(UltimaReportNow!=null) {UltimaReportNow=null;}
        UltimaReportNow=new UltimaReportData();
    }

    /**
     * Starts a new draft from the current road-snap result. It returns false when none exists, and
     * onUltimaReport then reports that there is no GPS.
     */
    public boolean  InitialReportData()
    {
        ClearReportData();
        if(m_PPGNaviStickyResult!=null)
        {

            // The draft holds the same object as m_PPGNaviStickyResult, so the placeholder road
            // text set next is written into that object too.
            UltimaReportNow.Sticky_Info=m_PPGNaviStickyResult;
            if( UltimaReportNow.Sticky_Info .strRoadinfo .length()<=0)
            {
                UltimaReportNow.Sticky_Info .strRoadinfo =getString(R.string.ids_native_string_ultima_no_road_info);
            }
            UltimaReportNow.Real_GPS.x=PapagoJNI.longitude;
            UltimaReportNow.Real_GPS.y=PapagoJNI.latitude;
            // In simulation, the engine's current position replaces the device GPS position.
            if(PapagoJNI.Jni_IsSimulation())
            {
                javaSPoint mjava= PapagoJNI.Jni_GetGpsNowFromPPG();
                UltimaReportNow.Real_GPS.x=mjava.Pntx;
                UltimaReportNow.Real_GPS.y=mjava.Pnty;
            }
            return true;
        }
        else return false;
    }
    /**
     * Opens the category popup for a new report, unless a report is still in flight or there is no
     * GPS fix.
     */
    public void onUltimaReport(View v)
    {
        ClosePopDetailWindow(true);
        if(!Ultima_IsReportReady) return;
        else if(PapagoJNI.loc_status!=2)
        {
            AlertDialog dialog=Papago.buildAlertDialog(this, getString(R.string.ids_native_string_ultima_notice),getString(R.string.ids_native_string_ultima_sorrynogps));
            dialog.show();
            return;
        }
        else if(!InitialReportData())
        {
            AlertDialog dialog=Papago.buildAlertDialog(this, getString(R.string.ids_native_string_ultima_notice),getString(R.string.ids_native_string_ultima_sorrynogps));
            dialog.show();
            return;
        }
        view1 = inflater.inflate(R.layout.ultima_report_popwindow, null ,false);
///SCREEN SUIT
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)mPopupMain = new PopupWindow(view1,
                (int) ( dsp.widthPixels*0.9), (int) ( dsp.heightPixels*0.576),false);
        else
            mPopupMain = new PopupWindow(view1,
                    (int) ( dsp.widthPixels*0.5), (int) ( dsp.heightPixels*0.9),false);
        mPopupMain.setOutsideTouchable(false);
        mPopupMain.setAnimationStyle(R.style.PopupAnimation);
        mPopupMain.showAtLocation(getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    public void onClosePopWindow(View v) {
        ClosePopDetailWindow(false);
    }
    /**
     * Stops the countdown and closes the report popups; returns true if any was open. With
     * popupandima false, closing an open detail popup returns at once and leaves the category
     * popup.
     */
    public  boolean ClosePopDetailWindow(boolean popupandima)
    {
        ReportTimer.removeCallbacksAndMessages(null);
        boolean bFlagPOPED=false;
        // A restored draft being closed is discarded, and the draft button is hidden with an
        // animation.
        if(Ultima_IsStandByData){Ultima_IsStandByData=false;UltimaReportLater=null;
            ((ImageButton)findViewById(R.id.bt_navi_ultima_report_standby)).startAnimation(AnimationUtils.loadAnimation(this,R.anim.popup_hide));
            ((ImageButton)findViewById(R.id.bt_navi_ultima_report_standby)).setVisibility(View.INVISIBLE);
        };
        if(mPopupRestaurantName!=null){mPopupRestaurantName.dismiss();mPopupRestaurantName=null;bFlagPOPED=true;}
        if(mPopupDetail!=null){
            mPopupDetail.dismiss();mPopupDetail=null;
            if(!popupandima)return true;
            bFlagPOPED=true;
        }
        if(mPopupMain!=null){
            mPopupMain.dismiss();mPopupMain=null;
            bFlagPOPED=true;
        }
        return bFlagPOPED;
    }
    public void ClosePopMainWindow() {
        if(mPopupMain!=null){mPopupMain.dismiss();mPopupMain=null;};
    }
    /**
     * Category, detail and restaurant-list popups; null when not showing.
     */
    PopupWindow mPopupDetail=null,mPopupMain=null,mPopupRestaurantName=null;
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles gallery and camera results for the draft photo, and the friend list returned by
        // a Facebook activity.
        switch (requestCode) {
            case AlbumResp:

                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();

                    // Reads the file path of the picked image from the media store's DATA column.
                    String[] proj = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                    String strPhotoFullPath = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst() && cursor.getColumnIndex(proj[0]) >= 0)
                            strPhotoFullPath = cursor.getString(cursor.getColumnIndex(proj[0]));
                        cursor.close();
                    }

                    if (null == strPhotoFullPath) {
                        AlertDialog alertDialog = Papago.buildAlertDialog(this, null, getString(R.string.ids_ipoi_ImagePathNull));
                        alertDialog.show();
                        return;
                    }
                    // The image is scaled to fit 800 x 800 into mobile_temp_path as "resize_" plus
                    // the name. On failure the method returns before restarting the countdown.
                    if (!Utility.resizeBitmapFile(this, strPhotoFullPath, Papago.mobile_temp_path + "resize_" + UltimaReportNow.AddPhoto, 800, 800)) {
                        AlertDialog alertDialog = Papago.buildAlertDialog(this, null, getString(R.string.ids_ipoi_SelectPhothFailed));
                        alertDialog.show();
                        return;
                    }

                    // From here AddPhoto is the full path of the resized file. For a name of
                    // "123.jpg" it becomes mobile_temp_path + "resize_123.jpg".
                    UltimaReportNow.AddPhoto = Papago.mobile_temp_path + ("resize_" + UltimaReportNow.AddPhoto);
                } else {
                    // A cancelled pick clears any photo name, so the report goes without a photo.
                    if (UltimaReportNow != null)
                        UltimaReportNow.AddPhoto = "";
                }
                //START TIMER
                ReportTimer.removeCallbacksAndMessages(null);
                ReportTimer.postDelayed(ReportTimerTask,1000);
                break;
            case CameraResp:
                if (resultCode == RESULT_OK) {
                    // The camera wrote to mobile_temp_path under the name TakePhoto chose. The
                    // resized copy is written first, and only then is the original deleted.
                    if (!Utility.resizeBitmapFile(this, Papago.mobile_temp_path + UltimaReportNow.AddPhoto, Papago.mobile_temp_path + "resize_" + UltimaReportNow.AddPhoto, 800, 800)) {
                        Toast.makeText(this, getString(R.string.ids_ipoi_TakePhothFailed), Toast.LENGTH_LONG).show();
                        return;
                    }
                    FileUtil.deleteRecursively(new File(Papago.mobile_temp_path + UltimaReportNow.AddPhoto));
                    UltimaReportNow.AddPhoto = Papago.mobile_temp_path + ("resize_" + UltimaReportNow.AddPhoto);
                } else {
                    if (UltimaReportNow != null)
                        UltimaReportNow.AddPhoto = "";
                }
                //START TIMER
                ReportTimer.removeCallbacksAndMessages(null);
                ReportTimer.postDelayed(ReportTimerTask,1000);
                break;
            case 5482:
                // Only result code 5479 carries the friend list: it is kept in m_FBArrayList and
                // uploaded with the user's Facebook id.
                if (resultCode == 5479) {
                    try {
                        m_FBArrayList.clear();
                        JSONObject j = new JSONObject(data.getExtras().getString("obj"));
                        JSONObject j2 = new JSONObject();
                        j2.put("fbid", PapagoJNI.mActivity.getFacebookProperties().facebookID);
                        j2.put("fbfriends", j.getJSONArray("FriendList"));

                        for (int i = 0; i < j.getJSONArray("FriendList").length(); i++) {
                            m_FBArrayList.add((String) j.getJSONArray("FriendList").get(i));
                        }
                        PapagoJNI.Ultima_OOM_API.uploadFacebookFriends(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token, j2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                break;
            default:
                break;
        }
        // When the detail popup is open, the photo button shows whether the draft now has a photo.
        if(mPopupDetail!=null && mPopupDetail.isShowing())
            if(UltimaReportNow.AddPhoto .length()==0)
                ((ImageView)view1.findViewById(R.id.Ultima_ReportTakePicButton)).setImageResource(R.drawable.ultima_navi_report_no_photo_selector);
            else
                ((ImageView)view1.findViewById(R.id.Ultima_ReportTakePicButton)).setImageResource(R.drawable.ultima_navi_report_have_photo_selector);
    }
    public void TakePhoto()
    {
        // The camera is started only when the photo directory exists; the image itself goes to
        // mobile_temp_path.
        File mDIR=new File(Papago.photoDirectory);
        // The name is the current millisecond count plus ".jpg"; onActivityResult uses it to find
        // and resize the capture.
        UltimaReportNow.AddPhoto = String.valueOf(System.currentTimeMillis()) + ".jpg";
        // When the directory is missing, the name is still set but no camera starts, and the
        // countdown stopped by onTakePicButton stays stopped.
        if (mDIR.exists()) {
            Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Papago.mobile_temp_path, UltimaReportNow.AddPhoto)));
            startActivityForResult(mIntent, CameraResp);
        }
    }
    //CHECKUNGRANTED PERMISSION
    private int CheckandRequestUngrantedPermission() {

        int permissionCheck_CAMERA;
        HelperUtil.logDebug("PPGiPOIEdit","permissionCheck_CAMERA");
        permissionCheck_CAMERA = ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
        HelperUtil.logDebug("PPGiPOIEdit","permissionCheck_CAMERA:"+permissionCheck_CAMERA);
        if (permissionCheck_CAMERA != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},REQUEST_CAMERA_PERMISSION_RESULT);
            HelperUtil.logDebug("PPGiPOIEdit","permissionCheck_CAMERA -1");
            return -1;
        }
        HelperUtil.logDebug("PPGiPOIEdit","permissionCheck_CAMERA 0");
        return 0;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        HelperUtil.logDebug("startup","onRequestPermissionsResult:"+grantResults.length+" Code:"+requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers empty results
        if (grantResults.length == 0) return;
        // A grant starts the camera; a denial does nothing further.
        switch (grantResults[0]) {
            case PackageManager.PERMISSION_GRANTED:
                TakePhoto();
                break;
        }
    }
    /**
     * Switches the draft between right and left and updates the button; resetting the seconds
     * restarts the draft countdown from ten.
     */
    public void onDirectionButton(View v) {
        iReportTimerSec=0;
        if(UltimaReportNow.Direction.equalsIgnoreCase(Ulitma_REPORT_direction_right))//Change Direction
        {
            ((ImageView)view1.findViewById(R.id.Ultima_ReportDirectionButton)).setImageResource(R.drawable.ultima_navi_report_direction_left_selector);
            UltimaReportNow.Direction=Ulitma_REPORT_direction_left;
        }
        else
        {
            ((ImageView)view1.findViewById(R.id.Ultima_ReportDirectionButton)).setImageResource(R.drawable.ultima_navi_report_direction_right_selector);
            UltimaReportNow.Direction=Ulitma_REPORT_direction_right;
        }
    }
    /**
     * Sends the draft after checking that required text is present, then closes the report popups.
     */
    public void onReportButton(View v)
    {
        Label mUltimaLabel = new Label();
        mUltimaLabel.first="function";
        mUltimaLabel.second="eventpost";
        PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
        UltimaReportNow.Message=((EditText)view1.findViewById(R.id.Ultima_ReportDiscussEditText)).getText().toString();
        // When not logged in, the connecting dialog is shown and the report is still sent.
        if(PapagoJNI.mActivity.checkUltimaLogin()<=0)
            PapagoJNI.mActivity.showConnectingDialog();
        // An empty message blocks restaurant and map-issue reports, and chat reports without a
        // photo; other categories may be sent without text.
        if(UltimaReportNow.Message.length()<=0)
            if( UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_restaurant_Status[0]))
            {
                AlertDialog dialog=Papago.buildAlertDialog(this, getString(R.string.ids_native_string_ultima_notice),
                        getString(R.string.ids_native_string_ultima_input_restaurant_name1));
                dialog.show();
                return;
            }else if( UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_mapissue_Status[0]))
            {
                AlertDialog dialog=Papago.buildAlertDialog(this, getString(R.string.ids_native_string_ultima_notice),
                        getString(R.string.ids_native_string_ultima_reportinfo));
                dialog.show();
                return;
            }else if( UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_chat_message) && UltimaReportNow.AddPhoto.length()<=0)
            {
                AlertDialog dialog=Papago.buildAlertDialog(this, getString(R.string.ids_native_string_ultima_notice),
                        getString(R.string.ids_native_string_ultima_sayhi));
                dialog.show();
                return;
            }
        UltimaAPI(Ulitma_ACTION_ROAD_REPORT);
        // Closing also drops the saved draft when this report was restored from it.
        ClosePopDetailWindow(true);

    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Both values are reset on each resume and then filled from extras. The extras are removed
        // after reading, so a later resume does not repeat the action.
        eAfterRouteState ="";
        strUltimaPostFbMessage ="";
        if(getIntent().getExtras()!=null)
        {
            {
                if(getIntent().getStringExtra("FromMapAction")!=null)
                {
                    eAfterRouteState =getIntent().getStringExtra("FromMapAction");
                    getIntent().removeExtra("FromMapAction");
                }
                if(getIntent().getStringExtra("POST_FB_MESSAGE")!=null)
                {
                    strUltimaPostFbMessage =getIntent().getStringExtra("POST_FB_MESSAGE");
                    getIntent().removeExtra("POST_FB_MESSAGE");
                }
            }
        }
        // With no pending action, the ETC fee flag is set again.
        if ( eAfterRouteState .equalsIgnoreCase("")) bFlagShowETC_Fee =true;
    }

    //STAND BY FUNCTION
    public void onStandByButton(View v)
    {
        // Saves the draft with the current text. The countdown's 11th second calls this with a
        // null view.
        Label mUltimaLabel = new Label();
        mUltimaLabel.first="function";
        mUltimaLabel.second="eventpost_draft";
        PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
        UltimaReportNow.Message=((EditText)view1.findViewById(R.id.Ultima_ReportDiscussEditText)).getText().toString();
        SaveToStandByData();
    }
    /**
     * Copies the draft into the static saved draft. The road-snap result and the GPS point are
     * shared objects, not copies.
     */
    public void SaveToStandByData()
    {
        if(UltimaReportLater!=null)UltimaReportLater=null;
        UltimaReportLater=new UltimaReportData();
        UltimaReportLater .Sticky_Info =UltimaReportNow.Sticky_Info;
        UltimaReportLater.Mode=UltimaReportNow.Mode;
        UltimaReportLater.Deteil=UltimaReportNow.Deteil;
        UltimaReportLater.Direction =UltimaReportNow.Direction;
        UltimaReportLater.AddPhoto=UltimaReportNow.AddPhoto;
        UltimaReportLater.Message =UltimaReportNow.Message;
        UltimaReportLater.Real_GPS=UltimaReportNow.Real_GPS;
        UltimaReportLater.DETAIL_BUTTON_STATUS =UltimaReportNow.DETAIL_BUTTON_STATUS;
        ((ImageButton)findViewById(R.id.bt_navi_ultima_report_standby)) .setVisibility(View.VISIBLE);
        ((ImageButton)findViewById(R.id.bt_navi_ultima_report_standby)).startAnimation(AnimationUtils.loadAnimation(this,R.anim.popup_show));
        ((ImageButton)findViewById(R.id.bt_navi_ultima_report_standby )).setImageBitmap(Utility.readBmp(this, getReportPicResourceID(UltimaReportLater), Bitmap.Config.ARGB_8888, 1));
        // Cleared before closing, so ClosePopDetailWindow keeps the draft just saved instead of
        // discarding it as a used restored draft.
        Ultima_IsStandByData=false;
        ClosePopDetailWindow(true);
    }

    //TAKE PHOTO FUNCTION
    public void onTakePicButton(View v)
    {
        // The countdown stops while the user picks a source; it restarts on cancel or when the
        // photo result arrives.
        iReportTimerSec=0;
        ReportTimer.removeCallbacksAndMessages(null);
        File tmpDIR=new File("tmp");
        if(!tmpDIR.exists())tmpDIR.mkdir();
        ContextThemeWrapper themedContext = new ContextThemeWrapper( this, android.R.style.Theme_Light );
        String[] smartuseStrings = new String[] {
                getString(R.string.ids_string_ultima_use_camera),
                getString(R.string.ids_string_ultima_use_photo)
        };
        ArrayAdapter<String> smartuseadapter = new ArrayAdapter<String>(themedContext, android.R.layout.simple_list_item_1, smartuseStrings);
        Builder builder=new Builder(themedContext);
        builder.setTitle(R.string.ids_string_ultima_add_pic);
        builder.setSingleChoiceItems(smartuseadapter, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Item 0 uses the camera once permission is granted; item 1 sets a new
                        // photo name and opens the gallery picker.
                        switch (which) {
                            case 0:
                                if (CheckandRequestUngrantedPermission() == 0)
                                    TakePhoto();
                                break;
                            case 1:
                                UltimaReportNow.AddPhoto = String.valueOf(System.currentTimeMillis()) + ".jpg";
                                Intent it = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(it, AlbumResp);
                                break;
                        }
                    }
                } );
        builder.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ReportTimer.postDelayed(ReportTimerTask,1000);
            }
        });
        builder.create().show();
    }

    //STAND BY FUNCTION
    public void onUltimaReportStandBy(View v)
    {
        // Reopens the saved draft: the category popup closes, a new draft receives the saved
        // fields and the detail popup shows the saved text.
        if(mPopupMain!=null)
        {mPopupMain.dismiss();mPopupMain=null;}
        ClearReportData();

        UltimaReportNow .Sticky_Info =UltimaReportLater.Sticky_Info;
        UltimaReportNow .Mode =UltimaReportLater.Mode;
        UltimaReportNow .Deteil =UltimaReportLater.Deteil;
        UltimaReportNow .Direction =UltimaReportLater.Direction;
        UltimaReportNow .AddPhoto =UltimaReportLater.AddPhoto;
        UltimaReportNow .Message =UltimaReportLater.Message;
        UltimaReportNow .Real_GPS =UltimaReportLater.Real_GPS;
        UltimaReportNow .DETAIL_BUTTON_STATUS =UltimaReportLater.DETAIL_BUTTON_STATUS;
        // Marks the draft as restored, so sending or closing it discards the saved copy.
        Ultima_IsStandByData=true;
        ShowPopDetail(UltimaReportNow.Message);
    }
    /**
     *
     *DETAIL BUTTON CONTROL
     *
     */

    public void ShowPopDetail(String preset_description)
    { ReportTimer.removeCallbacksAndMessages(null);
        iReportTimerSec=0;
        if(mPopupDetail!=null){mPopupDetail.dismiss();mPopupDetail=null;}
        ClosePopMainWindow();
        /**
         *
         * WITHOUT CHAT REPORT DETAIL INFO
         *
         */
        if(UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_chat_message))
        {
            // Chat reports use a layout without detail buttons; the title is entry 26 of the event
            // type label array.
            view1 = inflater.inflate(R.layout.ultima_report_chat_popupwindow, null,false);
            String[] tmptocompare = getResources().getStringArray(R.array.ids_native_eventtype_string);
            ((TextView)view1.findViewById(R.id.Ultima_ReportTitleTextView)).setText(tmptocompare[26]);
        }
        else
        {

            view1 = inflater.inflate(R.layout.ultima_report_detail_popwindow, null ,false);
            // Other categories show three detail buttons, and the title comes from the selected
            // detail.
            ShowPopDetailButton();
        }
///SCREEN SUIT
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)mPopupDetail = new PopupWindow(view1,
                (int) ( dsp.widthPixels*0.9), (int) ( dsp.heightPixels*0.576),false);
        else
            mPopupDetail = new PopupWindow(view1,
                    (int) ( dsp.widthPixels*0.5), (int) ( dsp.heightPixels*0.9),false);
        ((TextView)view1.findViewById(R.id.Ultima_ReportAddressTextView)).setText(UltimaReportNow .Sticky_Info .strRoadinfo );
        if(preset_description!=null)
            ((EditText)view1.findViewById(R.id.Ultima_ReportDiscussEditText)) .setText(preset_description);
        // For restaurants, tapping the message box hides the keyboard, shows a waiting dialog and
        // requests the nearby restaurant list.
        if( UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_restaurant_Status[0]))
        {

            (((EditText)view1.findViewById(R.id.Ultima_ReportDiscussEditText)))
                    .setHint(R.string.ids_native_string_ultima_input_restaurant_name1);
            (((EditText)view1.findViewById(R.id.Ultima_ReportDiscussEditText))).setOnClickListener(new Button.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((((EditText)view1.findViewById(R.id.Ultima_ReportDiscussEditText))).getWindowToken(), 0);
                    if(progressDialog_WaitingConnection!=null)
                    {
                        progressDialog_WaitingConnection.dismiss();
                        progressDialog_WaitingConnection=null;
                    }
                    progressDialog_WaitingConnection=new ProgressDialog(NaviScene_Ultima.this);
                    progressDialog_WaitingConnection.setIcon(R.drawable.icon_logo);
                    progressDialog_WaitingConnection.setTitle(R.string.app_name);
                    progressDialog_WaitingConnection.setMessage(getResources().getString(R.string.ids_onlineshop_plz_waiting));
                    progressDialog_WaitingConnection.setCancelable(false);
                    progressDialog_WaitingConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog_WaitingConnection.show();
                    UltimaAPI(Ulitma_ACTION_REQUEST_RESTAURANT_LIST);
                }});
        }
        (((EditText)view1.findViewById(R.id.Ultima_ReportDiscussEditText))).addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Typing stops the countdown and resets the draft button image; the countdown
                // starts again only when the popup is reopened.
                iReportTimerSec=0;
                ReportTimer.removeCallbacksAndMessages(null);
                ((ImageView)view1.findViewById(R.id.Ultima_ReportStandByButton)).setImageResource(R.drawable.ultima_navi_report_draft_selector);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        // The direction and photo buttons show the draft's current state.
        if(UltimaReportNow.Direction.equalsIgnoreCase(Ulitma_REPORT_direction_right))
            ((ImageView)view1.findViewById(R.id.Ultima_ReportDirectionButton)).setImageResource(R.drawable.ultima_navi_report_direction_right_selector);
        else
            ((ImageView)view1.findViewById(R.id.Ultima_ReportDirectionButton)).setImageResource(R.drawable.ultima_navi_report_direction_left_selector);
        if((UltimaReportNow.AddPhoto .length()==0))
            ((ImageView)view1.findViewById(R.id.Ultima_ReportTakePicButton)).setImageResource(R.drawable.ultima_navi_report_no_photo_selector);
        else
            ((ImageView)view1.findViewById(R.id.Ultima_ReportTakePicButton)).setImageResource(R.drawable.ultima_navi_report_have_photo_selector);
        mPopupDetail.setOutsideTouchable(true);
        mPopupDetail.setFocusable(true);
        mPopupDetail.setAnimationStyle(R.style.PopupAnimation);
        mPopupDetail.showAtLocation(getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL, 0, 0);
        // The countdown starts one second after the popup opens.
        ReportTimer.postDelayed(ReportTimerTask,1000);
    }
    /**
     * Draws the three detail buttons for the draft's category and turns DETAIL_BUTTON_STATUS into
     * Deteil and a title.
     */
    public void ShowPopDetailButton()
    {
        iReportTimerSec=0;
        ImageButton[] setbtn={(ImageButton)view1.findViewById(R.id.Ultima_ReportDetailActionButton1),
                (ImageButton)view1.findViewById(R.id.Ultima_ReportDetailActionButton2),
                (ImageButton)view1.findViewById(R.id.Ultima_ReportDetailActionButton3)
        };
        // A hazard weather choice (status 3 or more) draws buttons 1 and 2 normal and button 3
        // pressed, whichever weather kind was chosen.
        if( UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_hazard_Status[0]) && UltimaReportNow .DETAIL_BUTTON_STATUS >=3){
            setbtn[0].setBackgroundDrawable (new BitmapDrawable(Utility.readBmp(this,getResources().getIdentifier("ultima_btn_"+UltimaReportNow.Mode.toLowerCase()+"_1", "drawable", getPackageName()), Config.ARGB_8888,1)));
            setbtn [1].setBackgroundDrawable (new BitmapDrawable(Utility.readBmp(this,getResources().getIdentifier("ultima_btn_"+UltimaReportNow.Mode.toLowerCase()+"_2", "drawable", getPackageName()), Config.ARGB_8888,1)));
            setbtn [2].setBackgroundDrawable (new BitmapDrawable(Utility.readBmp(this,getResources().getIdentifier("ultima_btn_"+UltimaReportNow.Mode.toLowerCase()+"_3_press", "drawable", getPackageName()), Config.ARGB_8888,1)));
        }
        else
        {
            for(int ii=1;ii<=3;ii++)
            {
                int resid=0;
                // Otherwise each button uses "ultima_btn_<mode>_<n>", with "_press" for the
                // selected one. For "police" with status 2, button 2 uses
                // "ultima_btn_police_2_press". A button with no image is hidden.
                if(UltimaReportNow .DETAIL_BUTTON_STATUS ==ii)resid=this.getResources().getIdentifier("ultima_btn_"+UltimaReportNow.Mode.toLowerCase()+"_"+String.valueOf(ii)+"_press", "drawable", getPackageName());
                else
                    resid=this.getResources().getIdentifier("ultima_btn_"+UltimaReportNow.Mode.toLowerCase()+"_"+String.valueOf(ii), "drawable", getPackageName());
                if(resid!=0) {
                    setbtn [ii-1].setBackgroundDrawable (new BitmapDrawable(Utility.readBmp(this, resid, Config.ARGB_8888,1)));
                    setbtn[ii-1].setVisibility(View.VISIBLE);
                }
                else
                {
                    setbtn[ii-1].setVisibility(View.INVISIBLE);
                }
            }
        }


        // Status 0 clears the detail; otherwise the detail is the element at that index in the
        // category's array. For "accident" with status 1 it is "accident_minor".
        if(UltimaReportNow .DETAIL_BUTTON_STATUS ==0){
            UltimaReportNow .Deteil ="";
        }
        else if(UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_jam_Status[0]))
            UltimaReportNow .Deteil =Ulitma_REPORT_jam_Status[UltimaReportNow .DETAIL_BUTTON_STATUS];
        else if(UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_accident_Status[0]))
            UltimaReportNow .Deteil =Ulitma_REPORT_accident_Status[UltimaReportNow .DETAIL_BUTTON_STATUS];
        else if(UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_hazard_Status[0]))
            UltimaReportNow .Deteil =Ulitma_REPORT_hazard_Status[UltimaReportNow .DETAIL_BUTTON_STATUS];
        else if(UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_police_Status[0]))
            UltimaReportNow .Deteil =Ulitma_REPORT_police_Status[UltimaReportNow .DETAIL_BUTTON_STATUS];
        else if(UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_restaurant_Status[0]))
            UltimaReportNow .Deteil =Ulitma_REPORT_restaurant_Status[UltimaReportNow .DETAIL_BUTTON_STATUS];
        else if(UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_mapissue_Status[0]))
            UltimaReportNow .Deteil =Ulitma_REPORT_mapissue_Status[UltimaReportNow .DETAIL_BUTTON_STATUS];
        else if(UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_camera_Status[0]))
            UltimaReportNow .Deteil =Ulitma_REPORT_camera_Status[UltimaReportNow .DETAIL_BUTTON_STATUS];
        String CompareToTtitle="";
        String[] temm= getResources().getStringArray(R.array.ids_native_eventtype_string);
        String[] temmreal=  getResources().getStringArray(R.array.ids_native_eventtype);
        // The title is the label of the category, replaced by the label of the detail when the
        // detail is found in the type array.
        if(UltimaReportNow.Mode.length()>0)
        {
            int ii;
            for(ii=0;ii<temmreal.length;ii++)
            {
                if(UltimaReportNow.Mode.equalsIgnoreCase(temmreal[ii])) break;
            }
            if(ii<temmreal.length) CompareToTtitle=temm[ii];
        }
        if(UltimaReportNow.Deteil.length()>0)
        {
            int ii;
            for(ii=0;ii<temmreal.length;ii++)
            {
                if(UltimaReportNow.Deteil.equalsIgnoreCase(temmreal[ii])) break;
            }
            if(ii<temmreal.length) CompareToTtitle=temm[ii];
        }
        ((TextView)view1.findViewById(R.id.Ultima_ReportTitleTextView)).setText(CompareToTtitle);
        System.gc();
    }
    public void onUltima_ReportDetailActionButton1(View v) {
        // Pressing the selected button deselects it. Restaurant reports cannot be deselected, so
        // status 1 stays 1.
        if(UltimaReportNow .DETAIL_BUTTON_STATUS ==0x1 && (!UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_restaurant_Status[0]) ))
            UltimaReportNow .DETAIL_BUTTON_STATUS =0x0;
        else
            UltimaReportNow .DETAIL_BUTTON_STATUS =0x1;

        ShowPopDetailButton();
    }
    public void onUltima_ReportDetailActionButton2(View v) {
        if(UltimaReportNow .DETAIL_BUTTON_STATUS ==0x2 && (!UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_restaurant_Status[0]) ))
            UltimaReportNow .DETAIL_BUTTON_STATUS =0x0;
        else
            UltimaReportNow .DETAIL_BUTTON_STATUS =0x2;

        ShowPopDetailButton();
    }
    public void onUltima_ReportDetailActionButton3(View v) {
        // Button 3 deselects when status is 3 or more, which covers every hazard weather kind.
        if(UltimaReportNow .DETAIL_BUTTON_STATUS >=0x3 && (!UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_restaurant_Status[0]) ))
            UltimaReportNow .DETAIL_BUTTON_STATUS =0x0;
        else
            UltimaReportNow .DETAIL_BUTTON_STATUS =0x3;
        // For hazards, a weather detail already chosen is cleared. Otherwise a list of weather
        // kinds opens, and picks 0 to 4 become status 3 to 7: pick 2 gives status 5,
        // "hazard_weather_gale".
        if(UltimaReportNow.Mode.equalsIgnoreCase(Ulitma_REPORT_hazard_Status[0]))
        {
            if  (UltimaReportNow.Deteil==Ulitma_REPORT_hazard_Status[3] ||
                    UltimaReportNow.Deteil==Ulitma_REPORT_hazard_Status[4] || UltimaReportNow.Deteil==Ulitma_REPORT_hazard_Status[5] ||
                    UltimaReportNow.Deteil==Ulitma_REPORT_hazard_Status[6] || UltimaReportNow.Deteil==Ulitma_REPORT_hazard_Status[7]
            )
            {
                UltimaReportNow .Deteil ="";
            }
            else
            {
                ContextThemeWrapper themedContext = new ContextThemeWrapper( this, android.R.style.Theme_Light );
                String[] mSelectDestinationStrings = getResources().getStringArray(R.array.ids_native_string_ultima_event_hazard_weather_array);
                ArrayAdapter<String> madapter = new ArrayAdapter<String>(themedContext, android.R.layout.simple_list_item_1, mSelectDestinationStrings);
                Builder builder=new Builder(themedContext);
                builder.setIcon(R.drawable.icon_logo);

                builder.setTitle(R.string.ids_native_string_ultima_select_weather);
                builder.setSingleChoiceItems(madapter, -1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The detail popup is closed and reopened through ShowPopDetail,
                                // so the buttons and title reflect the new status.
                                ClosePopDetailWindow(false);
                                dialog.dismiss();
                                switch(whichButton)
                                {
                                    case 0:
                                        UltimaReportNow.DETAIL_BUTTON_STATUS =3;
                                        break;
                                    case 1:
                                        UltimaReportNow.DETAIL_BUTTON_STATUS =4;
                                        break;
                                    case 2:
                                        UltimaReportNow.DETAIL_BUTTON_STATUS =5;
                                        break;
                                    case 3:
                                        UltimaReportNow.DETAIL_BUTTON_STATUS =6;
                                        break;
                                    case 4:
                                        UltimaReportNow.DETAIL_BUTTON_STATUS =7;
                                        break;
                                }
                                ShowPopDetail(UltimaReportNow.Message);
                            }
                        } );
                builder.setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UltimaReportNow .Deteil ="";
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }

        }
        // Redraws the buttons at once with the new status; a weather choice redraws them again
        // when the popup reopens.
        ShowPopDetailButton();
    }
    /**
     *
     * IMAGEBUTTON CLICK FUNCTION
     *
     */
    public void Ultima_onReport_jam(View v) {
        // Each category button sets Mode to element 0 of its array, clears the detail and opens
        // the detail popup.
        UltimaReportNow.Mode=Ulitma_REPORT_jam_Status[0];
        UltimaReportNow.DETAIL_BUTTON_STATUS=0;
        ShowPopDetail(null);
    }
    public void Ultima_onReport_accident(View v) {
        UltimaReportNow.Mode=Ulitma_REPORT_accident_Status[0];
        UltimaReportNow.DETAIL_BUTTON_STATUS=0;
        ShowPopDetail(null);

    }
    public void Ultima_onReport_camera(View v) {
        UltimaReportNow.Mode=Ulitma_REPORT_camera_Status[0];
        UltimaReportNow.DETAIL_BUTTON_STATUS=0;
        ShowPopDetail(null);

    }
    public void Ultima_onReport_chat(View v) {
        UltimaReportNow.Mode=Ulitma_REPORT_chat_message;
        UltimaReportNow.DETAIL_BUTTON_STATUS=0;
        ShowPopDetail(null);

    }
    public void Ultima_onReport_hazard(View v) {
        UltimaReportNow.Mode=Ulitma_REPORT_hazard_Status[0];
        UltimaReportNow.DETAIL_BUTTON_STATUS=0;
        ShowPopDetail(null);

    }
    public void Ultima_onReport_mapissue(View v) {
        UltimaReportNow.Mode=Ulitma_REPORT_mapissue_Status[0];
        UltimaReportNow.DETAIL_BUTTON_STATUS=0;
        ShowPopDetail(null);

    }
    public void Ultima_onReport_police(View v) {
        UltimaReportNow.Mode=Ulitma_REPORT_police_Status[0];
        UltimaReportNow.DETAIL_BUTTON_STATUS=0;
        ShowPopDetail(null);

    }
    public void Ultima_onReport_restaurant(View v) {
        UltimaReportNow.Mode=Ulitma_REPORT_restaurant_Status[0];
        // Restaurant reports start with detail 1 selected, so Deteil becomes
        // "restaurant_longqueue".
        UltimaReportNow.DETAIL_BUTTON_STATUS=1;
        ShowPopDetail(null);

    }
    /**
     * Picks the list icon for a draft: "ultima_icon_eventlist_" plus the detail, or the category
     * when no detail is set. All hazard weather details share "hazard_weather", so
     * "hazard_weather_rain" gives "ultima_icon_eventlist_hazard_weather".
     */
    public int getReportPicResourceID(UltimaReportData mUltimaReportData)
    {
        String mypic="";
        if(mUltimaReportData.Deteil=="")
            mypic=mUltimaReportData.Mode;
        else
        {
            mypic=mUltimaReportData.Deteil;
            if(mUltimaReportData.Deteil.equalsIgnoreCase(Ulitma_REPORT_hazard_Status[3]) ||
                    mUltimaReportData.Deteil.equalsIgnoreCase(Ulitma_REPORT_hazard_Status[4]) ||
                    mUltimaReportData.Deteil.equalsIgnoreCase(Ulitma_REPORT_hazard_Status[5]) ||
                    mUltimaReportData.Deteil.equalsIgnoreCase(Ulitma_REPORT_hazard_Status[6]) ||
                    mUltimaReportData.Deteil.equalsIgnoreCase(Ulitma_REPORT_hazard_Status[7])
            )
                mypic="hazard_weather";
        }

        String strType="ultima_icon_eventlist_"+mypic;
        return getResources().getIdentifier(strType, "drawable", getPackageName());

    }


    /**
     * Shows nearby restaurant names in a popup sized like the other report popups. A chosen or
     * typed name returns to the detail popup as its message.
     */
    public void Ultima_RestaurantList(String[] list)
    {
        ReportTimer.removeCallbacksAndMessages(null);
        // Closing the other popups first leaves the list as the only report popup.
        ClosePopDetailWindow(true);
        view1 = inflater.inflate(R.layout.ultima_report_restaurant_popwindow, null ,false);
        ListView lv=((ListView)view1.findViewById(R.id.Ultima_RestaurantListView));
        final ArrayList<String> arraylist = new ArrayList<String>(Arrays.asList(list));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.restaurant_item, arraylist);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView < ? > parent, View view,
                                    int position, long id) {
                ((EditText)view1.findViewById(R.id.Ultima_ReportRestaurantEditText)).setText((String) arraylist.get(position).toString());
            }
        });
        lv.setAdapter(adapter);
        ((EditText)view1.findViewById(R.id.Ultima_ReportRestaurantEditText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The confirm image is clickable only while the name field has text, and shows a
                // disabled image otherwise.
                if(s.length()<=0){
                    ((ImageView)view1.findViewById(R.id.Ultima_ReportRestaurantNameImageView)).setClickable(false);
                    ((ImageView) view1.findViewById(R.id.Ultima_ReportRestaurantNameImageView)).setImageBitmap(Utility.readBmp(NaviScene_Ultima.this, R.drawable.p_navi_define_pass_btn, Bitmap.Config.ARGB_8888, 1));
                }else {
                    ((ImageView)view1.findViewById(R.id.Ultima_ReportRestaurantNameImageView)).setClickable(true);
                    ((ImageView)view1.findViewById(R.id.Ultima_ReportRestaurantNameImageView)).setImageResource(R.drawable.ultima_navi_report_restaurant_sure_selector);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
///SCREEN SUIT
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)mPopupRestaurantName = new PopupWindow(view1,
                (int) ( dsp.widthPixels*0.9), (int) ( dsp.heightPixels*0.576),false);
        else
            mPopupRestaurantName = new PopupWindow(view1,
                    (int) ( dsp.widthPixels*0.5), (int) ( dsp.heightPixels*0.9),false);
        class MyClick2 implements View.OnClickListener  {
            public void onClick(View v) {
                // Confirming with a name reopens the detail popup with that name as its message
                // and closes the list.
                if(input.getText().length()>0){
                    ShowPopDetail(input.getText().toString());
                    if(mPopupRestaurantName!=null){mPopupRestaurantName.dismiss();mPopupRestaurantName=null;}
                }
            }
            EditText input;
            public MyClick2(EditText tmp){
                input=tmp;
            }
        };
        ((ImageView)view1.findViewById(R.id.Ultima_ReportRestaurantNameImageView)).setOnClickListener(new MyClick2(((EditText)view1.findViewById(R.id.Ultima_ReportRestaurantEditText))));
        mPopupRestaurantName.setOutsideTouchable(true);
        mPopupRestaurantName.setFocusable(true);
        mPopupRestaurantName.setAnimationStyle(R.style.PopupAnimation);
        mPopupRestaurantName.showAtLocation(getWindow().getDecorView(),
                Gravity.CENTER_HORIZONTAL, 0, 0);



    }

    /////////////////////////////////////////////NAVI EVENT

    @Override
    public void onNaviFuncNaviClick(View v) {
        Label mUltimaLabel = new Label();
        mUltimaLabel.first="function";
        mUltimaLabel.second="navi_map_setnavigation";
        PapagoJNI.Ultima_OOM_API.addBreadCrumb(mUltimaLabel);
        // Opens the navigate-to dialog for the object under the screen.
        showDialog(1109);
    }

    @Override
    public void onNaviBackClick(View v) {
        // Closes the innermost layer in the same order as onKeyDown, and falls back to the
        // inherited behaviour only when nothing was open.
        if(m_toplayer!=null)
        {
            View el;
            if( null != (el = m_toplayer.findViewWithTag(strPAEVENTTAG))){m_toplayer.removeView(el);return;}
            else if(remindwindow!=null && remindwindow.isShowing()){
                remindwindow.dismiss();
                remindwindow=null;
                return;
            }
            else if( ClosePopDetailWindow(true)){return;}
        }
        super.onNaviBackClick(v);
    }
    @Override
    public void onNaviMoveBackClick(View view) {
        // Same closing order as onNaviBackClick, falling back to the inherited move-back
        // behaviour.
        if(m_toplayer!=null)
        {
            View el;
            if( null != (el = m_toplayer.findViewWithTag(strPAEVENTTAG))){m_toplayer.removeView(el);return;}
            else if(remindwindow!=null && remindwindow.isShowing()){
                remindwindow.dismiss();
                remindwindow=null;
                return;
            }
            else if( ClosePopDetailWindow(true)){return;}
        }
        super.onNaviMoveBackClick(view);
    }
    @Override
    protected void onStop()
    {

        // The user popup is dismissed when the activity stops, so it does not remain on screen
        // after the activity is no longer visible.
        if(remindwindow!=null && remindwindow.isShowing()){
            remindwindow.dismiss();
            remindwindow=null;
        }
        super.onStop();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In event mode, a touch outside the event card clears the top layer and returns to pan
        // mode. Without a card the rectangle stays empty, so every touch counts as outside.
        if(m_emNameMode==NaviScene_S1.NameMode.em_EventMode)
        {
            Rect inArea=new Rect();
            View el3;
            if(null!=(  el3 = m_toplayer.findViewWithTag(strPAEVENTTAG))) el3.getGlobalVisibleRect(inArea);

            if(!inArea.contains((int)ev.getX(0),(int)ev.getY(0))	)
            {
                if(m_toplayer!=null) m_toplayer.removeAllViews();
                m_emNameMode=NaviScene_S1.NameMode.em_PanMode;
                ChangeModeLayout();
            }
        }
        else if(m_emNameMode==NaviScene_S1.NameMode.em_PanMode && (m_nPaUserDetail_X!=-1 && m_nPaUserDetail_Y!=-1))
        {
            // In pan mode, once a first touch is recorded, any drag dismisses the user popup.
            if(ev.getAction()==MotionEvent.ACTION_MOVE)
            {
                if(remindwindow!=null){
                    remindwindow.dismiss();remindwindow=null;}
            }
        }
        else if(m_emNameMode==NaviScene_S1.NameMode.em_PanMode)
        {
            // In pan mode with nothing recorded, the first touch position is stored.
            if(m_nPaUserDetail_X==-1 || m_nPaUserDetail_Y==-1)
            {

                m_nPaUserDetail_X=(int)ev.getX();
                m_nPaUserDetail_Y=(int)ev.getY();}
        }
        super.dispatchTouchEvent(ev);
        return true;
    }
    @Override
    protected void  DO_UPDATE_TOUCHEVENT_INFO(MotionEvent event)
    {
        // Any touch on the map closes an open event card and returns to pan mode.
        View el3;
        if(m_toplayer!=null&& null!=(  el3 = m_toplayer.findViewWithTag(strPAEVENTTAG)))
        {
            m_toplayer.removeView(el3);
            m_emNameMode=NaviScene_S1.NameMode.em_PanMode;
            ChangeModeLayout();
        }
        if(event.getPointerCount()==1)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // A single-finger press locks marker refreshes until release, and sends
                    // message 5004 to ProcessHandler.
                    m_bUltimaUpdateLock=true;
                    PapagoJNI.gglock="Lock By NaviScene_Ultima";
                    Message message= ProcessHandler.obtainMessage();
                    message.what=5004;
                    ProcessHandler.sendMessage(message);
                    break;
                case MotionEvent.ACTION_UP:
                    m_bUltimaUpdateLock=false;
                    PapagoJNI.gglock="Unlock By NaviScene_Ultima";
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging clears all markers; the next refresh after release draws them at
                    // their new screen points.
                    if(m_pauser_event_layer!=null)m_pauser_event_layer.removeAllViews();
                    break;
            }
        }
    }
    //TOGETHER START
    Handler handlerTogether = new Handler() {
        public void handleMessage(Message msg) {
            if(tmpView1!=null) {
                final View v2=tmpView1;
                int paCount = 0;
                if(m_Ultima_PALocation!=null) paCount=m_Ultima_PALocation.fbFriends.size();
                if((PapagoJNI.ULTIMA_togetherCount .length()==0 || PapagoJNI.ULTIMA_togetherCount .equalsIgnoreCase("0")) && paCount==0)
                {
                    ((FrameLayout)tmpView1.findViewById(R.id.fl_together)).setVisibility(View.INVISIBLE);
                }
                else {
                    ((FrameLayout)tmpView1.findViewById(R.id.fl_together)).setVisibility(View.VISIBLE);
                    if(PapagoJNI.ULTIMA_togetherCount .length()!=0 && !PapagoJNI.ULTIMA_togetherCount .equalsIgnoreCase("0")){
                        ((ImageView)tmpView1.findViewById(R.id.tv_navi_togethertype)).setImageBitmap(Utility.readBmp(NaviScene_Ultima.this, R.drawable.s1_icon_peer, Config.ALPHA_8,1));
                        ((TextView)tmpView1.findViewById(R.id.tv_navi_togethercount)).setText(PapagoJNI.ULTIMA_togetherCount );
                    }
                    else {
                        ((ImageView)tmpView1.findViewById(R.id.tv_navi_togethertype)).setImageBitmap(Utility.readBmp(NaviScene_Ultima.this, R.drawable.s1_icon_friend, Config.ALPHA_8,1));
                        ((TextView)tmpView1.findViewById(R.id.tv_navi_togethercount)).setText(String.valueOf(paCount));
                    }
                }
            }
            // Reposts itself on every run, so once started it keeps running at a 2 s interval
            // until onDestroy removes it.
            handlerTogether.sendEmptyMessageDelayed(0, 2000L);
        }
    };
    /**
     * Has the View-argument signature of a layout click handler and does nothing.
     */
    public void Empty(View v){

    }
    //TOGETHER END
    protected void ChangeModeLayout(){
        // In navigation mode the report button is shown, and so is the together indicator when
        // there is anything to count. Pan mode hides both; other modes leave them unchanged.
        super.ChangeModeLayout();
        if(tmpView1!=null)
            if(m_emNameMode==NaviScene_S1.NameMode.em_NaviMode)
            {
                ((Button)tmpView1.findViewById(R.id.bt_navi_ultima_report_now)).setVisibility(View.VISIBLE);
                int paCount = 0;
                if(m_Ultima_PALocation!=null) paCount=m_Ultima_PALocation.fbFriends.size();
                if((PapagoJNI.ULTIMA_togetherCount .length()!=0 && !PapagoJNI.ULTIMA_togetherCount .equalsIgnoreCase("0")) || paCount!=0) {
                    ((FrameLayout)tmpView1.findViewById(R.id.fl_together)).setVisibility(View.VISIBLE);
                }
            }
            else if (m_emNameMode==NaviScene_S1.NameMode.em_PanMode)
            {
                ((Button)tmpView1.findViewById(R.id.bt_navi_ultima_report_now)).setVisibility(View.INVISIBLE);
                ((FrameLayout)tmpView1.findViewById(R.id.fl_together)).setVisibility(View.INVISIBLE);
            }
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        // Starts the together indicator loop, first run after 5 s.
        handlerTogether.sendEmptyMessageDelayed(0, 5000L);
    }
    @Override
    public void onDestroy()
    {
        // Removes pending together messages so the self-reposting loop stops with the activity.
        handlerTogether.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * Builds the cache path of a Facebook picture. The canonical file must sit directly in the
     * GoLifePhoto folder: id "123" gives GoLifePhoto/123.jpg, while an id containing path
     * separators resolves elsewhere and throws.
     */
    private File getPhotoCacheFile(String fbId) throws Exception {
        String dir = StorageHelper.getStoragePath(1L, NaviScene_Ultima.this) + PathConstants.SEPARATOR + "GoLifePhoto";
        File base = new File(dir).getCanonicalFile();
        File target = new File(dir + PathConstants.SEPARATOR + fbId + ".jpg").getCanonicalFile();
        if (!base.equals(target.getParentFile())) {
            throw new IOException("Invalid photo name: " + fbId);
        }
        return target;
    }
    /**
     * True only when there is an active network that reports both connected and available.
     */
    private boolean hasInternet() {
        ConnectivityManager conManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = conManager.getActiveNetworkInfo();
        if (network != null && network.isConnected() && network.isAvailable())
            return true;

        return false;
    }

}

/*
 * Mirrors native location and event data into static Java buffers, and in navigation mode shows
 * and announces the nearest event ahead on the route. A 10 s runnable, guarded by
 * m_bUltimaUpdateLock, copies users, events, friends and the last notification from PapagoJNI into
 * m_Ultima_PALocation. Outside navi mode, or when there are no events, it takes pan-mode data
 * instead. A 5 s check runnable, started in initUI only when Papago.isCommonFunction() is true,
 * filters those events into m_al_Ahead_paEvents by type, history and route distance. It then sorts
 * them and starts a 15 s CountDownTimer that shows the first one and posts the check again when it
 * ends. Most of the overridden click handlers record a breadcrumb label before delegating to the
 * superclass.
 */
package tw.com.velrenia.nativeui.ultima;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.nativeui.s1.NaviScene_S1;
import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.model.PALocationInfo;
import tw.com.velrenia.ultima.model.Label;

/**
 * All buffers the runnables and timer share are static, so every instance of this scene reads and
 * writes the same lists.
 */
public class NaviScene_Common_Function extends NaviScene_S1 {

	/**
	 * Set while the update runnable copies data. The check runnable reschedules itself without
	 * reading events while this flag is true.
	 */
	static public boolean   	m_bUltimaUpdateLock = false;
	/**
	 * Candidates ahead, filled by the check runnable and sorted nearest first. Element 0 is what
	 * the countdown timer shows, and the list is cleared when the timer ends, is cancelled, or
	 * finds the event within 50 m.
	 */
	static public ArrayList<EventInfo> m_al_Ahead_paEvents = new ArrayList<EventInfo>();
	/**
	 * Events already displayed, matched by paeventid ignoring case. Nothing in this class clears
	 * it, so a shown event is neither picked nor spoken again.
	 */
	static public ArrayList<EventInfo> m_al_history_paEvents = new ArrayList<EventInfo>();
	/**
	 * Stays null until the first update run, and the check runnable waits while it is null.
	 */
	static public PALocationInfo m_Ultima_PALocation = null;
	/**
	 * Facebook ids a user's fbId must appear in; any user whose id is absent gets an empty fbId on
	 * each update.
	 */
	static public ArrayList<String> m_FBArrayList = new ArrayList<String>();
	/** Default threshold in meters for eventstatus */
	public int nM = 5000;	

	/** Default handler for location pa information. */
	private final Handler handler_UpdatePAEvent = new Handler();

	/** Periodically copies the pa location information into the local buffer. */
	private final Runnable runnable_UpdatePAEventTimer = new Runnable() {

		// Runs every 10 s on handler_UpdatePAEvent. The repost happens only inside the unlocked
		// branch, so a run that finds the flag set schedules no further run.
		@Override
		public void run() {
			if (m_bUltimaUpdateLock == false) {
				// UI 更新時候怕資料被修改所以加鎖
				m_bUltimaUpdateLock = true;
				// Stores a text marker of the current lock holder in PapagoJNI.gglock.
				PapagoJNI.gglock = "Lock By NaviScene_Common";
				// Every mode ordered after em_TouchMode sends message 5004 to ProcessHandler on
				// each cycle.
				if (m_emNameMode.ordinal() > NameMode.em_TouchMode.ordinal()
						&& ProcessHandler != null) {
					Message msg = ProcessHandler.obtainMessage();
					msg.what = 5004;
					ProcessHandler.sendMessage(msg);
				}
				// PALocation複製
				if (m_Ultima_PALocation == null) {
					m_Ultima_PALocation = new PALocationInfo();
				}

				// Each list is replaced only when the native list is non-empty, so an empty native
				// list leaves the previous copy in place. Elements go through copy() or clone().
				if(PapagoJNI.Ultima_PALocation.paUsers.size() > 0){
					m_Ultima_PALocation.paUsers.clear();
					for(int i = 0 ; i < PapagoJNI.Ultima_PALocation.paUsers.size() ; i++){
						m_Ultima_PALocation.paUsers.add(PapagoJNI.Ultima_PALocation.paUsers.get(i).copy());
					}
				}

				if(PapagoJNI.Ultima_PALocation.paEvents.size() > 0){
					m_Ultima_PALocation.paEvents.clear();
					for(int i = 0 ; i < PapagoJNI.Ultima_PALocation.paEvents.size() ; i++){
						m_Ultima_PALocation.paEvents.add(PapagoJNI.Ultima_PALocation.paEvents.get(i).clone());
					}
				}

				if(PapagoJNI.Ultima_PALocation.fbFriends.size() > 0){
					m_Ultima_PALocation.fbFriends.clear();
					for(int i = 0 ; i < PapagoJNI.Ultima_PALocation.fbFriends.size() ; i++){
						m_Ultima_PALocation.fbFriends.add(PapagoJNI.Ultima_PALocation.fbFriends.get(i).copy());
					}
				}

				// The notification is taken on every run, unlike the lists.
				m_Ultima_PALocation.lastNotification = PapagoJNI.Ultima_PALocation.lastNotification.copy();

				// outside navi mode, or without events, fall back to the pan mode data
				if (m_emNameMode != NameMode.em_NaviMode || m_Ultima_PALocation.paEvents.size() == 0) {
					if(PapagoJNI.Ultima_PANMODE_PALocation.paUsers.size() > 0){
						m_Ultima_PALocation.paUsers.clear();
						for(int i = 0 ; i < PapagoJNI.Ultima_PANMODE_PALocation.paUsers.size() ; i++){
							m_Ultima_PALocation.paUsers.add(PapagoJNI.Ultima_PANMODE_PALocation.paUsers.get(i).copy());
						}
					}
					if(PapagoJNI.Ultima_PANMODE_PALocation.paEvents.size() > 0){
						m_Ultima_PALocation.paEvents.clear();
						for(int i = 0 ; i < PapagoJNI.Ultima_PANMODE_PALocation.paEvents.size() ; i++){
							m_Ultima_PALocation.paEvents.add(PapagoJNI.Ultima_PANMODE_PALocation.paEvents.get(i).clone());
						}
					}
					m_Ultima_PALocation.lastNotification = PapagoJNI.Ultima_PANMODE_PALocation.lastNotification.copy();
				}

				// Hook run after the copy and before the fbId filtering. It has no body at this
				// level.
				removeAllPAView();

				// clear ids that are not in the FB list
				for(int i = 0 ; i < m_Ultima_PALocation.paUsers.size() ; i++){
					// The single fbId is wrapped as a one-element collection. For example, fbId
					// "x" with an empty m_FBArrayList is blanked to "".
					Collection<String> aa = Arrays.asList(m_Ultima_PALocation.paUsers.get(i).fbId);
					if(!isSubsetOf(aa,m_FBArrayList)){
						m_Ultima_PALocation.paUsers.get(i).fbId = "";
					}
				}

				// UI update timer
				handler_UpdatePAEvent.postDelayed(
						runnable_UpdatePAEventTimer, 10000);
				// Released only after the next run is queued, so the next copy starts 10 s later.
				m_bUltimaUpdateLock = false;
				PapagoJNI.gglock = "Unlock By NaviScene_Commo";
				System.gc();
			}
		}
	};

	@Override
	protected void initUI() {
		// The overlay is inflated at full size, the 10 s copy is queued, native updates are
		// enabled, and the event container starts hidden.
		super.initUI();
		addContentView(LayoutInflater.from(this).inflate(
				R.layout.ultima_naviscene_default_eventinfo, null), 
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// 加入PA UI更新timer
		handler_UpdatePAEvent.postDelayed(runnable_UpdatePAEventTimer, 10000);
		PapagoJNI.EnableUltimaLocationUpdate(true);
		findViewById(R.id.fl_navi_root_default_eventinfo).setVisibility(View.INVISIBLE);
		
	    if(Papago.isCommonFunction()){
			// 前車警報.
			handler_CheckEventOnTheRoad.removeCallbacksAndMessages(null);
			// Removing first keeps a single pending check. Its first run comes at 5 s, before the
			// first copy at 10 s, so it finds m_Ultima_PALocation null and reschedules.
			handler_CheckEventOnTheRoad.postDelayed(
					runnable_CheckEventOnTheRoad, 5000);
    	}
	}
	
    /**
     * Returns true when every element of subset is contained in superset, using equals through
     * contains. An empty subset gives true.
     */
    public boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String object : subset) {
            if (!superset.contains(object)) return false;
        }
        return true;
    }

	/**
	 * Finds eventtype in ids_native_eventtype and takes the same index from
	 * ids_native_eventtype_to_png, so the two arrays must stay aligned. A match at index 2 gives
	 * "ultima_icon_eventlist_" plus values[2]. No match gives "all". getIdentifier returns 0 when
	 * no such drawable exists.
	 */
	public int getIconID(String eventtype){
		int id = -1;
		String target_imagename = "";

		//find image name
		boolean is_find = false;
		String[] entries = this.getResources().getStringArray(R.array.ids_native_eventtype);
		String[] values = this.getResources().getStringArray(R.array.ids_native_eventtype_to_png);
		for(int i=0; i< entries.length; i++){
			if(eventtype.equals(entries[i])){
				is_find = true;
				target_imagename = values[i];
				break;
			}
		}	

		target_imagename = (!is_find)?"all":"ultima_icon_eventlist_" + target_imagename;
		id = this.getResources().getIdentifier(target_imagename, "drawable", this.getPackageName());
		return id;
	}

	/**
	 * Reassigned on each call of UpdatePAEventOnRoadTimer. uninit cancels the one last stored.
	 */
	private CountDownTimer m_EventOnRoadTimer = null;

	/**
	 * Builds and starts a 15 s timer ticking every 500 ms, about 30 ticks. The check runnable does
	 * not repost itself when it calls this, so the timer is what resumes the check, from onFinish
	 * or from the close-event branch.
	 */
	private void UpdatePAEventOnRoadTimer(){
		m_EventOnRoadTimer = new CountDownTimer(15000, 500) { 
			public void onTick(long millisUntilFinished) { 
				// Outside navi mode the ticks do nothing, but the countdown continues and onFinish
				// still hands control back.
				if(m_emNameMode != NameMode.em_NaviMode){
					return;
				}

				View v=null;
				// With a route, v ends as the route view and the holder is rebound to it unless
				// ramp mode is 1. Without a route, v is the ahead view. Both are hidden on every
				// tick and shown again below only if an event is displayed.
				if(PapagoJNI.isRoute()){
					v = findViewById(R.id.rl_navi_root_ahead_eventinfo);
					if (v != null) v.setVisibility(View.INVISIBLE);
					v = findViewById(R.id.rl_navi_root_route_eventinfo);
					if (v != null) v.setVisibility(View.INVISIBLE);

					if(PapagoJNI.Jni_GetRampMode() != 1){
						if (v != null){
							m_h_Navi_Normal.eventInfo.ivIcon = (android.widget.ImageView) v.findViewById(R.id.iv_navi_event_info_icon);
							m_h_Navi_Normal.eventInfo.tvType = (TextView) v.findViewById(R.id.tv_navi_event_info_type);
							m_h_Navi_Normal.eventInfo.tvDist = (TextView) v.findViewById(R.id.tv_navi_event_info_dist);
							v.setVisibility(View.INVISIBLE);
						}
					}
				}else{
					v = findViewById(R.id.rl_navi_root_route_eventinfo);
					if (v != null) v.setVisibility(View.INVISIBLE);
					v = findViewById(R.id.rl_navi_root_ahead_eventinfo);
					if (v != null) v.setVisibility(View.INVISIBLE);
				}

				// PA DEFAULT
				if(m_al_Ahead_paEvents.size() > 0){
					// Recorded on every tick while a candidate exists, roughly twice a second.
					Label label = new Label();
					label.first = "function";
					label.second = "navi_eventautoremind";
					PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);

					EventInfo paEvent = m_al_Ahead_paEvents.get(0);

					if(paEvent!=null){
						javaSPoint pos = new javaSPoint();
						// Snapped coordinates are used only when both are non-zero. If snaplx is
						// 0, for example, the raw lx and ly are used.
						if(paEvent.snaplx != 0 && paEvent.snaply != 0){
							pos.Pntx = (int) paEvent.snaplx;
							pos.Pnty = (int) paEvent.snaply;	
						}else{
							pos.Pntx = (int) paEvent.lx;
							pos.Pnty = (int) paEvent.ly;
						}

						long distance = -1;
						if(PapagoJNI.isRoute()){
							if(paEvent.pathid.length() > 0){
								try{
									// A non-numeric pathid throws here and leaves distance at -1.
									Long pathid = Long.valueOf(paEvent.pathid);
									distance = PapagoJNI.Jni_GetDistanceOfPAEventInRoute(pathid, pos,nM);
								}catch(NumberFormatException e){
								}
							}
						}

						// A distance of -1 (no route, empty or non-numeric pathid) also lands here, so
						// an event without a route distance ends the 15 s display at once and hands
						// control back to the 5 s check.
						if(distance <= 50){
							cancel();
							m_al_Ahead_paEvents.clear();
							handler_CheckEventOnTheRoad.removeCallbacksAndMessages(null);
							handler_CheckEventOnTheRoad.postDelayed(
									runnable_CheckEventOnTheRoad, 5000);									
							return;
						}

						String eventtype_show = "";
						// Display names come from the entry at the same index as the
						// case-insensitive type match. An unmatched type leaves the text empty.
						String[] entries = getResources().getStringArray(R.array.ids_native_eventtype_string_with_group);
						String[] values = getResources().getStringArray(R.array.ids_native_eventtype);
						for(int j=0; j < values.length; j++){
							if(values[j].toString().equalsIgnoreCase(paEvent.type)){
								eventtype_show = entries[j].toString();
								break;
							}
						}	
						// Writes into the widgets last bound by getNaviNormalHolder or by the
						// route branch above.
						m_h_Navi_Normal.eventInfo.ivIcon.setImageResource(getIconID(paEvent.type));
						m_h_Navi_Normal.eventInfo.tvType.setText(eventtype_show);
						m_h_Navi_Normal.eventInfo.tvDist.setText(PapagoJNI.Jni_GetDistanceIntToString((int) distance));

						if (v != null)
						{
							// Ramp mode 1 keeps the box hidden. Any other mode shows both the
							// outer container and v.
							int nRampMode = PapagoJNI.Jni_GetRampMode();
							//將有匝道時就消除eventinfo
							if (nRampMode == 1) {
								v.setVisibility(View.INVISIBLE);
							} else {
								findViewById(R.id.fl_navi_root_default_eventinfo).setVisibility(View.VISIBLE);
								v.setVisibility(View.VISIBLE);
							}
						}

						// The first tick showing a given id adds it to history and may queue
						// speech. Later ticks find it and stay silent.
						boolean isfind = false;
						for(int j=0; j < NaviScene_Common_Function.m_al_history_paEvents.size(); j++){
							if(m_al_history_paEvents.get(j).paeventid.equalsIgnoreCase(paEvent.paeventid)){
								isfind = true;
								break;
							}
						}

						if(isfind==false){
							m_al_history_paEvents.add(paEvent);
							// Speech is queued only when options exist and nPlaySound is non-zero.
							// It is formatted from the native distance string and the voice label
							// at the matching index.
							if(m_PPGOption != null){
								if(m_PPGOption.nPlaySound != 0){
									String eventtype_voice = "";
									String[] entriesvoice = getResources().getStringArray(R.array.ids_native_eventtype_string_voice);
									for(int j=0; j < values.length; j++){
										if(values[j].toString().equalsIgnoreCase(paEvent.type)){
											eventtype_voice = entriesvoice[j].toString();
											break;
										}
									}
									PapagoJNI.InsertTTStoList(String.format(getResources().getString(R.string.ids_native_string_event_alert_voice), PapagoJNI.Jni_PlaySoundGetDistance((int) distance), eventtype_voice));
								}
							}									
						}
					}
				}else{
					// With no candidates, the last view chosen above is kept hidden.
					if(v!=null){
						if(v.getVisibility() == View.VISIBLE)
							v.setVisibility(View.INVISIBLE);
					}
				}
			}
			// After 15 s, hides both boxes, drops all candidates and schedules the check 5 s
			// later.
			public void onFinish() { 
				View v=null;
				v = findViewById(R.id.rl_navi_root_ahead_eventinfo);
				if (v != null) v.setVisibility(View.INVISIBLE);
				v = findViewById(R.id.rl_navi_root_route_eventinfo);
				if (v != null) v.setVisibility(View.INVISIBLE);

				// 前車警報.
				m_al_Ahead_paEvents.clear();
				handler_CheckEventOnTheRoad.removeCallbacksAndMessages(null);
				handler_CheckEventOnTheRoad.postDelayed(
						runnable_CheckEventOnTheRoad, 5000);
			} 
		}.start();
	}

	/**
	 * 廣告前車提醒
	 */	
	private final Handler handler_CheckEventOnTheRoad = new Handler();

	private final Runnable runnable_CheckEventOnTheRoad = new Runnable() {
		// Types skipped entirely by the check, matched in full and ignoring case.
		private String[] check_eventlist ={"restaurant_longqueue","restaurant_vacant","restaurant_intermission","chat_message","mapissue","mapissue_poi","mapissue_addr","mapissue_routesuggest"};

		@Override
		public void run() {

			// Every early exit reposts itself after 5 s, so the check keeps polling until uninit.
			if(m_Ultima_PALocation == null || m_bUltimaUpdateLock){
				handler_CheckEventOnTheRoad.removeCallbacksAndMessages(null);
				handler_CheckEventOnTheRoad.postDelayed(
						runnable_CheckEventOnTheRoad, 5000);								
				return;
			}

			if(m_emNameMode != NameMode.em_NaviMode){
				handler_CheckEventOnTheRoad.removeCallbacksAndMessages(null);
				handler_CheckEventOnTheRoad.postDelayed(
						runnable_CheckEventOnTheRoad, 5000);											
				return;
			}

			// 前車警報
			boolean isAddAheadPA = false;
			for(int i=0; i < (int)m_Ultima_PALocation.paEvents.size() ; i++){
				// Each event is cloned, so the candidate and history lists hold clones, not the
				// buffer's elements.
				EventInfo paEvent = m_Ultima_PALocation.paEvents.get(i).clone();

				//過濾activitize list
				boolean is_find_activity = false;
				for(int j = 0;j < check_eventlist.length ;j++){
					if(paEvent.type.equalsIgnoreCase(check_eventlist[j])){
						is_find_activity = true;
						break;
					}
				}	

				if(is_find_activity){
					continue;
				}

				// 判斷是否為歷史事件
				boolean isfind = false;
				for(int j=0; j < NaviScene_Common_Function.m_al_history_paEvents.size(); j++){
					if(m_al_history_paEvents.get(j).paeventid.equalsIgnoreCase(paEvent.paeventid)){
						isfind = true;
						break;
					}
				}

				if(isfind)
					continue;

				javaSPoint pos = new javaSPoint();
				if(paEvent.snaplx != 0 && paEvent.snaply != 0){
					pos.Pntx = (int) paEvent.snaplx;
					pos.Pnty = (int) paEvent.snaply;	
				}else{
					pos.Pntx = (int) paEvent.lx;
					pos.Pnty = (int) paEvent.ly;
				}

				// Distance stays -1 without a route, with an empty pathid, or when pathid fails to
				// parse, and such events are skipped. So no event becomes a candidate unless a
				// route exists.
				long distance = -1;
				if(PapagoJNI.isRoute()){
					if(paEvent.pathid.length() > 0){
						// nM is chosen by substring of type and by road class, with class 2 or
						// lower getting the larger radius. "jam" is tested first, so a type
						// containing both "jam" and "police" takes the jam values. With no sticky
						// result, or a type matching none of these, nM keeps its previous value.
						// Example: "police_spot_check" on class 3 gets 500, then is overridden to
						// 1000.
						if (m_PPGNaviStickyResult != null && m_PPGNaviStickyResult.gisObj != null)
						{
							byte byLayerClassCode = m_PPGNaviStickyResult.gisObj.byLayerClassCode;
							if(paEvent.type.indexOf("jam") != - 1){									
								if(byLayerClassCode<=2){
									nM = 5000;
								}else{
									nM = 1000;
								}
							}else if(paEvent.type.indexOf("accident") != -1){
								if(byLayerClassCode<=2){
									nM = 2000;
								}else{
									nM = 1000;
								}								
							}else if(paEvent.type.indexOf("hazard") != -1){
								if(byLayerClassCode<=2){
									nM = 1500;
								}else{
									nM = 700;
								}								
							}else if(paEvent.type.indexOf("police") != -1){
								if(byLayerClassCode<=2){
									nM = 700;
								}else{
									nM = 500;
								}	
								if(paEvent.type.equalsIgnoreCase("police_spot_check")){
									nM = 1000;
								}
							}else if(paEvent.type.indexOf("camera") != -1){									
								if(byLayerClassCode<=2){
									nM = 500;
								}else{
									nM = 300;
								}
							}
						}

						try{
							Long pathid = Long.valueOf(paEvent.pathid);
							distance = PapagoJNI.Jni_GetDistanceOfPAEventInRoute(pathid, pos,nM);
						}catch(NumberFormatException e){
						}
					}
				}
	
				// Accepted range is 50 < d < nM. With nM 2000, d 1200 is added, while d 40 and d
				// 2500 are skipped.
				if(distance == -1){
					continue;
				}else if(distance <= 50){
					// 如果距離<=50不加入前車廣告
					continue;
				}else if(distance < nM){
					boolean isExistPAEvent = false;
					// Duplicate ids already waiting are not added twice.
					for(int j=0;j < m_al_Ahead_paEvents.size() ;j++){
						EventInfo paEvent_tmp = m_al_Ahead_paEvents.get(j);
						if(paEvent_tmp.paeventid.equalsIgnoreCase(paEvent.paeventid)){
							isExistPAEvent = true;
							break;
						}
					}
					if(!isExistPAEvent){
						m_al_Ahead_paEvents.add(paEvent);
						isAddAheadPA = true;
					}
				}
			}

			// Sorting and the timer happen only when this pass added something new. If old
			// candidates remain but nothing is new, the check just reposts.
			if(isAddAheadPA){
				// compare command
				Comparator<EventInfo> comp = new Comparator<EventInfo>() {
					@Override
					public int compare(final EventInfo t1,
							final EventInfo t2) {
						long d1 = Long.MIN_VALUE;
						long d2 = Long.MIN_VALUE;

						javaSPoint point1 = new javaSPoint();
						javaSPoint point2 = new javaSPoint();

						if(t1.snaplx != 0 && t1.snaply != 0){
							point1.Pntx = (int) t1.snaplx;
							point1.Pnty = (int) t1.snaply;	
						}else{
							point1.Pntx = (int) t1.lx;
							point1.Pnty = (int) t1.ly;
						}

						if(t2.snaplx != 0 && t2.snaply != 0){
							point2.Pntx = (int) t2.snaplx;
							point2.Pnty = (int) t2.snaply;	
						}else{
							point2.Pntx = (int) t2.lx;
							point2.Pnty = (int) t2.ly;
						}

						if(PapagoJNI.isRoute()){
							Long pathid_1 = Long.valueOf(t1.pathid);
							Long pathid_2 = Long.valueOf(t2.pathid);
							d1 = PapagoJNI.Jni_GetDistanceOfPAEventInRoute(pathid_1, point1,nM);
							d2 = PapagoJNI.Jni_GetDistanceOfPAEventInRoute(pathid_2, point2,nM);
						}else{
							d1 = PapagoJNI.Jni_IsPointInAngle(point1, 60);
							d2 = PapagoJNI.Jni_IsPointInAngle(point2, 60);
						}

						if(d1 > d2)
							return 1;
						else if(d1<d2)
							return -1;
						else	
							return (int) (d1-d2);
					}
				};

				// Sorting
				Collections.sort(m_al_Ahead_paEvents, comp);

				// Both boxes are hidden before the timer starts. The check is not reposted here,
				// because the timer resumes it.
				View v=null;
				v = findViewById(R.id.rl_navi_root_route_eventinfo);
				if (v != null) v.setVisibility(View.INVISIBLE);
				v = findViewById(R.id.rl_navi_root_ahead_eventinfo);
				if (v != null) v.setVisibility(View.INVISIBLE);
				UpdatePAEventOnRoadTimer();
			}else{
				handler_CheckEventOnTheRoad.removeCallbacksAndMessages(null);
				handler_CheckEventOnTheRoad.postDelayed(
						runnable_CheckEventOnTheRoad, 5000);								
			}
		}
	};

	@Override
	public void uninit(){
		// Stops both handlers and the timer. Candidates are cleared only when a timer existed.
		// History and m_Ultima_PALocation, being static, are kept.
		super.uninit();
		handler_UpdatePAEvent.removeCallbacks(runnable_UpdatePAEventTimer);
		handler_CheckEventOnTheRoad.removeCallbacksAndMessages(null);
		if (m_EventOnRoadTimer != null) {
			m_EventOnRoadTimer.cancel();
			m_EventOnRoadTimer = null;
			m_al_Ahead_paEvents.clear();
		}
		PapagoJNI.EnableUltimaLocationUpdate(false);
	}

	@Override
	public void getNaviNormalHolder(){
		super.getNaviNormalHolder();
		// Only after native init: binds the holder's icon, type and distance to the route box when
		// a route exists, otherwise to the ahead box, and leaves both hidden.
		if(PapagoJNI.init){
			findViewById(R.id.fl_navi_root_default_eventinfo);
			
			View v=null;	
			if(PapagoJNI.isRoute()){
				v = findViewById(R.id.rl_navi_root_ahead_eventinfo);
				if(v != null) v.setVisibility(View.INVISIBLE);
				v = findViewById(R.id.rl_navi_root_route_eventinfo);
				if (v != null){
					m_h_Navi_Normal.eventInfo.ivIcon = (android.widget.ImageView) v.findViewById(R.id.iv_navi_event_info_icon);
					m_h_Navi_Normal.eventInfo.tvType = (TextView) v.findViewById(R.id.tv_navi_event_info_type);
					m_h_Navi_Normal.eventInfo.tvDist = (TextView) v.findViewById(R.id.tv_navi_event_info_dist);
					v.setVisibility(View.INVISIBLE);
				}
			}else{
				v = findViewById(R.id.rl_navi_root_route_eventinfo);
				if (v != null) v.setVisibility(View.INVISIBLE);
				v = findViewById(R.id.rl_navi_root_ahead_eventinfo);
				if (v != null){
					m_h_Navi_Normal.eventInfo.ivIcon = (android.widget.ImageView) v.findViewById(R.id.iv_navi_event_info_icon);
					m_h_Navi_Normal.eventInfo.tvType = (TextView) v.findViewById(R.id.tv_navi_event_info_type);
					m_h_Navi_Normal.eventInfo.tvDist = (TextView) v.findViewById(R.id.tv_navi_event_info_dist);
					v.setVisibility(View.INVISIBLE);
				}
			}
		}	
	}
	
	protected void removeAllPAView(){
		
	}
	
	/** onNaviFuncAddfavClick ultima api */
	@Override
	public void onNaviFuncAddfavClick(View view) {
	    // Every click override records a label with first "function" before calling the
	    // superclass, so the label is added even when super changes the scene.
	    Label label = new Label();
	    label.first = "function";
	    label.second = "navi_map_addmypoi";
	    PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
		super.onNaviFuncAddfavClick(view);
	};
	
	/** addBreadCrumbFor2D() ultima api, heading up or north up */
	@Override
	protected void addBreadCrumbFor2D(boolean followHeading) {
	    Label label = new Label();
	    label.first = "function";
		// Heading-up gives "navi_map_2d", and north-up gives "navi_map_2dnorth". This override
		// only records and does not call super.
		label.second = followHeading?"navi_map_2d":"navi_map_2dnorth";
	    PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
	}
	
	/** addBreadCrumbFor3D() ultima api */
	@Override
	protected void addBreadCrumbFor3D() {
	    Label label = new Label();
	    label.first = "function";
	    // Records only, with no call to super.
	    label.second = "navi_map_3d";
	    PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
	}
	
	/** public void onRotateLeftClick(View view) ultima api */
	@Override
	public void onRotateLeftClick(View view) {
	    Label label = new Label();
	    label.first = "function";
	    // Left and right rotation share one label, so they cannot be told apart in breadcrumbs.
	    label.second = "navi_map_rotate";
	    PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
		super.onRotateLeftClick(view);
	};
	
	/** public void onRotateRightClick(View view) ultima api */
	@Override
	public void onRotateRightClick(View view) {
	    Label label = new Label();
	    label.first = "function";
	    label.second = "navi_map_rotate";
	    PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
		super.onRotateRightClick(view);
	};
	
	/** onZoomInClick ultima api */
	@Override
	public void onZoomInClick(View view) {
		Label label = new Label();
	    label.first = "function";
	    // Zoom in and zoom out share "navi_map_zoom".
	    label.second = "navi_map_zoom";
	    PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
		super.onZoomInClick(view);
	};
	
	/** onZoomOutClick ultima api */
	@Override
	public void onZoomOutClick(View view) {
		Label label = new Label();
	    label.first = "function";
	    label.second = "navi_map_zoom";
	    PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
		super.onZoomOutClick(view);
	};
	
	/** onNaviBackClick ultima api/ onNaviMoveBackClick */
	@Override
	public void onNaviBackClick(View view) {
	    Label label = new Label();
	    label.first = "function";
	    // Back and move-back both record "navi_map_backtonavi".
	    label.second = "navi_map_backtonavi";
	    PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
		super.onNaviBackClick(view);
	};
	
	@Override
	public void onNaviMoveBackClick(View view) {
	    Label label = new Label();
	    label.first = "function";
	    label.second = "navi_map_backtonavi";
	    PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
		super.onNaviMoveBackClick(view);
	};
	
	/**ultima api*/
	@Override 
	protected void addBreadCrumbForRouteResultList(){
	    Label label = new Label();
	    label.first = "function";
	    // Records only, with no call to super.
	    label.second = "routedetail";
	    PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
	};
	
	/**public void onRoadSwitchClick(View view) ultima api */
	@Override 
	public void onRoadSwitchClick(View v){
		Label label = new Label();
	    label.first = "function";
	    // The label goes in before super switches the road.
	    label.second = "navi_map_switchroad";
	    PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
		super.onRoadSwitchClick(v);
	};
	
	/**ultima api*/
	@Override
	protected void BackMainMenu(){
		Label label = new Label();
	    label.first = "function";
	    // Recorded before the superclass returns to the main menu.
	    label.second = "mainmenu";
	    PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
		super.BackMainMenu();
	};
}

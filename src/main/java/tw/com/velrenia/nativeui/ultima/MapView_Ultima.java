/*
 * Extends the base map screen so that each map action first logs a breadcrumb label through the
 * native Ultima API, and replaces the navigation click with a route choice dialog. When
 * m_SendResult is set, saving a POI or choosing it for navigation reports the search hit to the
 * server on a new thread, with the action name handed over through m_SendType. The route dialog
 * offers start point, destination, route details or a post step; the post step removes the route
 * dialog and opens DIALOG_POST_FB instead. Each path that navigates sets up native navigation,
 * opens the navigation scene and finishes this activity.
 */
package tw.com.velrenia.nativeui.ultima;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.cloud.api.Endpoints;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.IOException;
import java.net.URLEncoder;

import tw.com.velrenia.http.ServerHttpClient;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;
import tw.com.velrenia.nativeui.s1.MapView_S1;
import tw.com.velrenia.ultima.model.Label;

public class MapView_Ultima extends MapView_S1
{
	/**
	 * Id of the route choice dialog built in onCreateDialog; every exit removes it, so the next
	 * showDialog rebuilds it with the current POI.
	 */
	private  static final int DIALOG_ROUTE_SET_AS = 4102;
	
	private static final int DIALOG_POST_FB = 4103;
    /**
     * Action name for the next upload; it is set on the UI thread just before the upload thread
     * starts, and Runnable_SendToServer reads it when it runs.
     */
    private String m_SendType = "";
	@Override
	public void onMapViewBackClick(View v) 
	{
		// Breadcrumb labels pair a category, here function, with an action name; the label is
		// logged before the base class handles the click.
		Label label = new  Label();
		label.first = "function";
		label.second = "map_currentposition";
		PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);	
		super.onMapViewBackClick(v);
	}
	@Override
	public void onMapViewAddpoiClick(View v) 
	{
		Label label = new  Label();
		label.first = "function";
		label.second = "map_addmypoi";
		PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);			
		// Only when m_SendResult is set does saving the POI count as a search hit, with action
		// mylike.
		if(m_SendResult)
		{
			UploadFindResultToServer("mylike");										
		}			
		super.onMapViewAddpoiClick(v);
	}
	
	@Override
	protected void  addBreadCrumbForZoom()
	{
		Label label = new  Label();
		label.first = "function";
		label.second = "map_zoom";
		PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);			
	}
	@Override
	public void onMapviewCallClick(View v) 
	{
		Label label = new  Label();
		label.first = "function";
		label.second = "map_dial";
		PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);			
		super.onMapviewCallClick(v);
	}
	
	@Override
	public void onMapViewNaviClick(View v) 
	{
		Label label = new  Label();
		label.first = "function";
		label.second = "map_setnavigation";
		PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);			
		
		// Unlike the other handlers, this one does not call the base navigation click; the route
		// choice dialog takes its place.
		this.showDialog(DIALOG_ROUTE_SET_AS);
	}
	/**
	 * One shared runnable, run on a fresh thread for each upload, so the network call stays off
	 * the UI thread.
	 */
	private Runnable Runnable_SendToServer = new Runnable() {
		public void run() {
			SendToServer(m_SendType);
						
		}
		};
	// Reports which search hit was used and for what action
	private void SendToServer(String API_Name)
	{
		try  
		{			
			// Host comes from Endpoints; the timeout value is passed unchanged to
			// ServerHttpClient.
			ServerHttpClient http = new ServerHttpClient(getBaseContext());
			http.setHost(Endpoints.getApiHost(getBaseContext()));
			http.setTimeout(120  );
	        http.setHeader("User-Agent","PAPAGOULTIMA");		
			// Keyword and hit index come from the intent extras that opened this screen, and
			// hitnumber defaults to 0. For keyword coffee shop, hitnumber 3 and action navi, the
			// path ends query=coffee+shop&resultindex=3&action=navi. A missing extras bundle
			// throws, and that failure, like any other, is only printed below.
			String url = String.format("v20130719/ultra/searchhit?appid=%s&token=%s&query=%s&resultindex=%d&action=%s", PapagoJNI.appauth,PapagoJNI.Ultima_token,URLEncoder.encode(getIntent().getExtras().getString("keyword")),getIntent().getExtras().getInt("hitnumber", 0),API_Name );									
			http.setPath(url);
			http.execute();
		}
		catch (Exception e) {
			e.printStackTrace();
		}					
	}
	private void UploadFindResultToServer(String API_Name)
	{
	
		// Set before the thread starts, so the runnable picks up this action.
		m_SendType = API_Name;
		(new Thread(Runnable_SendToServer)).start();
			
		
	}	
	@Override
	protected Dialog onCreateDialog(int id) 
	{

		javaSMyPOIInfo myPoiObj;
		String navTo = null;
		switch (id) 
		{
			
		case DIALOG_ROUTE_SET_AS:
		{
			// A push pin on the map takes the place of m_MypoiObj.
			myPoiObj = m_MypoiObj;
			if(m_bIsPushPin)
			{
				myPoiObj  = PapagoJNI.Jni_MapBrowserGetPushPin();
			}
			navTo = String.format(getResources().getString(R.string.ids_native_routing_setas), myPoiObj.wszName);
			// An empty name is replaced by the default caption in both the message and the POI
			// object itself, so navigation and recents later carry that caption too.
			if(myPoiObj.wszName.length() == 0)
			{
				navTo = String.format(getResources().getString(R.string.ids_native_routing_setas), getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption));
				myPoiObj.wszName = getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption);
			}
			LayoutInflater factory = LayoutInflater.from(MapView_Ultima.this);

			// The checkbox starts from the stored bShareDest preference, which is false if unset.
			View textEntryView = factory.inflate(R.layout.navi_to_dialog, null);
			((CheckBox)textEntryView.findViewById(R.id.cbtvTogether)).setChecked(
		    		getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE).getBoolean("bShareDest", false));
			((CheckBox)textEntryView.findViewById(R.id.cbtvTogether)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					Label label = new  Label();
					label.first = "preference";
					label.second = arg1 ? "sharedestination_on":"sharedestination_off";
					PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);		
					// Toggling sharing ends any running navigation session before the new value is
					// committed.
					if(PapagoJNI.Ultima_navisession != null)
					{
						PapagoJNI.Ultima_OOM_API.endNaviSession();
					}
					getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE).edit().putBoolean("bShareDest", arg1).commit();
				}
			});
			try{
				// The share checkbox is visible only for a logged-in user whose visible flag is
				// neither empty nor 0 (case ignored); no user, or an IOException, hides it.
				if(PapagoJNI.mActivity.getUltimaUser() != null)
		        {
		            if(PapagoJNI.mActivity.getUltimaUser().visible.equalsIgnoreCase("0") || 
		               PapagoJNI.mActivity.getUltimaUser().visible.length() <= 0)
		            {
		            	((CheckBox)textEntryView.findViewById(R.id.cbtvTogether)).setVisibility(View.INVISIBLE);
		            }
		            else
		            {
		            	((CheckBox)textEntryView.findViewById(R.id.cbtvTogether)).setVisibility(View.VISIBLE);
		            }
		        }
		        else
		        {
		        	((CheckBox)textEntryView.findViewById(R.id.cbtvTogether)).setVisibility(View.INVISIBLE);
		        }	
			}
			catch(IOException ex)
			{
				((CheckBox)textEntryView.findViewById(R.id.cbtvTogether)).setVisibility(View.INVISIBLE);
				ex.printStackTrace();
			}			            
			// Final copy, so the button listeners below use the POI chosen when the dialog was
			// built.
			final javaSMyPOIInfo inobjs = myPoiObj;
			((Button)textEntryView.findViewById(R.id.ultima_set_as_start_point)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Label label = new  Label();
					label.first = "function";
					label.second = "map_setstartpoint";
					PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);							
					if(m_SendResult)
					{
						UploadFindResultToServer("navi");										
					}
					// Sets the POI as the start point rather than the destination, then starts
					// navigation; no together session is cancelled on this path.
					PapagoJNI.Jni_SetMyPoiStartPoint(inobjs);
					PapagoJNI.Jni_StartNavigation();
					Intent intent = new Intent();
			        // CLEAR_TOP with SINGLE_TOP reuses a running navigation scene and drops any
			        // activities above it.
			        intent.setClass(MapView_Ultima.this, Papago.getNaviSceneClass());
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        startActivity(intent);
					// Removing the dialog makes the next showDialog rebuild it; finish then closes
					// this map view.
					removeDialog(DIALOG_ROUTE_SET_AS);
					finish();
				}
			});
			
			((Button)textEntryView.findViewById(R.id.ultima_set_as_target_point)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Label label = new  Label();
					label.first = "function";
					label.second = "map_setdestination";
					PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);							
					// An active together session is cancelled, with a toast, before a new
					// destination is set.
					if(PapagoJNI.Ulitma_isTogether)
					{
						Toast.makeText(getBaseContext(), getString(R.string.ids_together_tv_cancel), Toast.LENGTH_SHORT).show();	
						PapagoJNI.Ultima_OOM_API.cancelTogether(PapagoJNI.Ultima_token);
					}
					if(m_SendResult)
					{
						UploadFindResultToServer("navi");										
					}					
					// Sets the destination and starts navigation before the POI is added to
					// recents and the scene opens.
					PapagoJNI.Jni_MyPOINavigation(inobjs);
					PapagoJNI.Jni_StartNavigation();
					javaSRecentInfo recentInfo = new javaSRecentInfo();
					recentInfo.addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_mapview, inobjs);
					
					Intent intent = new Intent();
			        intent.setClass(MapView_Ultima.this, Papago.getNaviSceneClass());
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        startActivity(intent);
					removeDialog(DIALOG_ROUTE_SET_AS);
					finish();
				}
			});	
			

			((Button)textEntryView.findViewById(R.id.ultima_set_as_post_point)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Label label = new  Label();
					label.first = "function";
					label.second = "map_setdestination_fbpost";
					PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);			
					if(PapagoJNI.Ulitma_isTogether)
					{
						Toast.makeText(getBaseContext(), getString(R.string.ids_together_tv_cancel), Toast.LENGTH_SHORT).show();	
						PapagoJNI.Ultima_OOM_API.cancelTogether(PapagoJNI.Ultima_token);
					}
					// Swaps this dialog for the post dialog; on this path, navigation starts only
					// from that dialog's buttons.
					removeDialog(DIALOG_ROUTE_SET_AS);
					showDialog(DIALOG_POST_FB);					
				}
			});	
			// The post button is enabled only when getFacebookProperties returns non-null.
			if(PapagoJNI.mActivity.getFacebookProperties() == null)
			{
				((Button)textEntryView.findViewById(R.id.ultima_set_as_post_point)).setEnabled(false);	
			}
			else
			{
				((Button)textEntryView.findViewById(R.id.ultima_set_as_post_point)).setEnabled(true);	
			}
			((Button)textEntryView.findViewById(R.id.ultima_set_as_route_info)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Label label = new  Label();
					label.first = "function";
					label.second = "map_setdestination_routedetail";
					PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);							
					if(PapagoJNI.Ulitma_isTogether)
					{
						Toast.makeText(getBaseContext(), getString(R.string.ids_together_tv_cancel), Toast.LENGTH_SHORT).show();	
						PapagoJNI.Ultima_OOM_API.cancelTogether(PapagoJNI.Ultima_token);
					}
					if(m_SendResult)
					{
						UploadFindResultToServer("navi");										
					}					
					javaSRecentInfo recentInfo = new javaSRecentInfo();
					recentInfo.addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_mapview, inobjs);
					Intent intent = new Intent();
			        intent.setClass(MapView_Ultima.this, Papago.getNaviSceneClass());
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        // Tells the navigation scene to open its route event list; here the activity
			        // starts before the native navigation calls, the reverse of the destination
			        // button's order.
			        intent.putExtra("FromMapAction", "RouteEventList");
			        startActivity(intent);
			        
			        PapagoJNI.Jni_MyPOINavigation(inobjs);
					PapagoJNI.Jni_StartNavigation();
					removeDialog(DIALOG_ROUTE_SET_AS);
					finish();
				}
			});	
			// Back or an outside tap removes the dialog, so a later show builds a fresh one.
			DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() { 		            
	            public void onCancel(DialogInterface dialog) 
	            {
	            	removeDialog(DIALOG_ROUTE_SET_AS);
	            	return;
	            }   
	        };
			return new AlertDialog.Builder(MapView_Ultima.this)
		        .setIcon(R.drawable.icon_logo)
				   .setTitle(R.string.app_name)
				   .setMessage(navTo)
				   .setOnCancelListener(cancel)
				   .setView(textEntryView)
				   .create();
		}		
		// Uses the push pin when one is on the map, as the route dialog does, else m_MypoiObj; an
		// unnamed POI gets the default caption.
		case DIALOG_POST_FB:
		{
			myPoiObj = m_MypoiObj;
			if(m_bIsPushPin)
			{
				myPoiObj  = PapagoJNI.Jni_MapBrowserGetPushPin();
			}
			if(myPoiObj.wszName.length() == 0)
			{
				myPoiObj.wszName = getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption);
			}
			// The message is a fixed prefix, a space and the POI name.
			navTo = getString(R.string.ids_native_naviscene_msg1) + " " + myPoiObj.wszName;
			final javaSMyPOIInfo inobjs0 = myPoiObj;
			// Holds the optional post text; only the negative button reads it.
			final EditText edt = new EditText(MapView_Ultima.this);
			edt.setHint(getString(R.string.ids_string_ultima_write_message_hint));
			
			DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() { 		            
	            public void onCancel(DialogInterface dialog) 
	            {
	            	removeDialog(DIALOG_POST_FB);
	            	return;
	            }   
	        };
			return new AlertDialog.Builder(MapView_Ultima.this)
			    .setIcon(R.drawable.icon_logo)
				   .setTitle(R.string.app_name)
				   .setMessage(navTo)
				   .setOnCancelListener(cancel)
				   .setPositiveButton(getString(R.string.ids_string_ultima_cancel_post_fb), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) 
			            {
			            	if(m_SendResult)
							{
								UploadFindResultToServer("navi");										
							}
			            	javaSRecentInfo recentInfo = new javaSRecentInfo();
			    			recentInfo.addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_mapview, inobjs0);
			            	Intent intent = new Intent();
					        intent.setClass(MapView_Ultima.this, Papago.getNaviSceneClass());
					        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					        startActivity(intent);
			            	PapagoJNI.Jni_MyPOINavigation(inobjs0);
							PapagoJNI.Jni_StartNavigation();
			                // Dismisses, then removes the dialog so it is rebuilt next time, then
			                // closes this view.
			                dialog.dismiss();
			                removeDialog(DIALOG_POST_FB);
			                finish();
			                return;
			            }
				   })
					.setNegativeButton(getString(R.string.ids_string_ultima_post_to_fb), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) 
			            {
			            	if(m_SendResult)
							{
								UploadFindResultToServer("navi");										
							}
			            	javaSRecentInfo recentInfo = new javaSRecentInfo();
			    			recentInfo.addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_mapview, inobjs0);
			            	Intent intent = new Intent();
					        intent.setClass(MapView_Ultima.this, Papago.getNaviSceneClass());
					        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					        // The negative button marks the scene's entry as PostFB and passes the
					        // typed text, possibly empty, under POST_FB_MESSAGE.
					        intent.putExtra("FromMapAction", "PostFB");
					        intent.putExtra("POST_FB_MESSAGE", edt.getText().toString());
					        startActivity(intent);
					        PapagoJNI.Jni_MyPOINavigation(inobjs0);
							PapagoJNI.Jni_StartNavigation();
					       	dialog.dismiss();
					       	removeDialog(DIALOG_POST_FB);
					       	finish();
			                return;
			            }
					}).setView(edt)
				   .create();
		}	
		}
		// Ids other than the two handled above yield no dialog.
		return null;
	}
}

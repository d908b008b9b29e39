/*
 * Lists notification messages and opens the event for a tapped one. onCreate sets up a
 * SimpleAdapter over list, creates the handler and UltimaApi, and requests notifications.
 * ULTIMA_PAREQUEST_Handler fills list from the JSON reply, or starts Ultima_PPGEventMessage for an
 * event reply. showProgressDialog wraps each request, and the handler closes the dialog when the
 * reply arrives.
 */
package tw.com.velrenia.nativeui.ultima;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.api.UltimaApi;
import tw.com.velrenia.ultima.model.Label;

public class Ultima_NotifcationList extends ListActivity {
	/**
	 * Each row map carries the shown "msgstring" and the "paeventid" used when the row is tapped.
	 * Only msgstring is bound to a view.
	 */
	ArrayList<HashMap<String, String>> list=new ArrayList<HashMap<String, String>>();
	UltimaApi API = null;
	ProgressDialog pdWaitSync = null;
	private ULTIMA_PAREQUEST_Handler mOwnHandler = null;
	private SimpleAdapter adapter;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		Label paramLabel = new Label();
		paramLabel.first = "function";
		paramLabel.second = "mainmenu_mygolife_notification";	
		PapagoJNI.Ultima_OOM_API.addBreadCrumb(paramLabel);
	    
	    adapter = new SimpleAdapter(this, list,
	            android.R.layout.simple_list_item_1, new String[] {"msgstring"}, new int[] {android.R.id.text1,
	            android.R.id.text2});
	    setListAdapter(adapter);
	    
	    if(API==null){
	    	// Kept in mOwnHandler so that the dialog's cancel listener can key the pending
	    	// request by this screen's handler.
	    	mOwnHandler = new ULTIMA_PAREQUEST_Handler();
	    	mRequestHandler = mOwnHandler;
			API = new UltimaApi(mOwnHandler);
			API.setShowProgress(false);
	    }
	    showProgressDialog(true, getString(R.string.ids_native_wait_loading));			
	    API.getNotifications(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token);
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity's window.
		if (pdWaitSync != null)
		{
			pdWaitSync.dismiss();
			pdWaitSync = null;
		}
		// The static handler is cleared only while it still points to this instance's handler, so
		// a newer screen that replaced it keeps its own.
		if (mRequestHandler == mOwnHandler)
			mRequestHandler = null;
		super.onDestroy();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		showProgressDialog(true, getString(R.string.ids_native_wait_loading));		
		// Requests the tapped row's paeventid; the reply arrives in the handler as what 13.
		API.getPaEvent(list.get(position).get("paeventid"), PapagoJNI.Ultima_token);		
	}
		
	public final class ULTIMA_PAREQUEST_Handler extends Handler
	{
		@Override public void handleMessage(Message msg)
		{					
			switch (msg.what)
			{
			case 10: // notification list
				{
					// The list is cleared before arg1 is checked, so a failed reply leaves an
					// empty list. A JSONException keeps any rows parsed before it.
					list.clear();
					if(msg.arg1==1){
						try {
							JSONArray JSONArray = ((JSONObject) msg.obj).getJSONObject("data").getJSONArray("notifications");
							for(int x=0;x<JSONArray.length();x++){
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("msgstring", ((JSONObject) JSONArray.get(x)).getString("msgstring"));

								map.put("paeventid", ((JSONObject) JSONArray.get(x)).getString("paeventid"));
								list.add(map);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}					    			    
					}
					adapter.notifyDataSetChanged();
					showProgressDialog(false, "");
				}
				break;
			case 13: // single event
				{					
					if(msg.arg1==1){						
						// On success, the reply's EventInfo is passed whole to the event screen;
						// on failure, a short centred toast appears instead.
						EventInfo paramModel = (EventInfo)msg.obj;
				        Intent intent = new Intent();
				        intent.setClass(Ultima_NotifcationList.this, Ultima_PPGEventMessage.class);
				        intent.putExtra("eventobj", paramModel);
				        startActivity(intent); 
					}
					else{
						Toast toast = Toast.makeText(getBaseContext(),
								getResources().getString(R.string.ids_getpaevent_failed), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();						
					}
					showProgressDialog(false, "");
				}
				break;
			}		
		}
	}
	
	public static ULTIMA_PAREQUEST_Handler mRequestHandler;
	
	/**
	 * Posts to the UI thread, so it can be called from any thread. It always dismisses the current
	 * dialog first, so at most one is shown, and bShow false only closes it.
	 */
	void showProgressDialog(final boolean bShow, final String szMessage)
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				if (pdWaitSync != null)
				{
					pdWaitSync.dismiss();
					pdWaitSync = null;
				}
				
				if (bShow)
				{
					pdWaitSync = new ProgressDialog(Ultima_NotifcationList.this); 
					pdWaitSync.setIcon(R.drawable.icon_logo);
					pdWaitSync.setTitle(R.string.app_name);
					pdWaitSync.setMessage(szMessage);
					pdWaitSync.setCancelable(true);
					pdWaitSync.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling passes the same handler key to removeHandler, and the
							// dialog closes without waiting for the reply.
							PapagoJNI.UCR.removeHandler(mOwnHandler.toString());
						}
					});
					pdWaitSync.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
					pdWaitSync.show();
				}
			}
		});
	}
}

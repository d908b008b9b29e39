/*
 * Lists the signed-in user's own event reports, newest first, and opens one on the map when it is
 * tapped. onCreate shows a connecting spinner and asks UltimaApi for the events. The reply arrives
 * in ULTIMA_PAREQUEST_Handler as message 2, which stores the events, builds rows through getdata
 * and then requests user info. The user info reply, message 1, writes the thanks count into the
 * title, removes the spinner and binds the list. Rows live in the static mylist, which the adapter
 * holds and getdata refills in place.
 */
package tw.com.velrenia.nativeui.ultima;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import tw.com.velrenia.ultima.model.UserInfo;
import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.api.UltimaApi;

public class MyReports extends PPGBaseActionBarActivity
{
	/**
	 * Created in onCreate with mRequestHandler, so API replies are delivered to that handler.
	 */
	private UltimaApi			API									= null;
	private Adapter_EventList	ResultAdapter;
	private ProgressDialog		pdWaitSync							= null;
	/**
	 * Events from the last successful reply, sorted newest first by getdata; a row position in the
	 * list indexes straight into this list.
	 */
	private ArrayList<EventInfo>	myEvent;
	/**
	 * Static, so rows outlive an instance until they are cleared; the adapter keeps this same
	 * object, which is why getdata clears and refills it instead of assigning a new list.
	 */
	public static ArrayList<HashMap<String, Object>>	mylist				= new ArrayList<HashMap<String, Object>>();

	// For RequestHandler
	public static ULTIMA_PAREQUEST_Handler mRequestHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ultima_events);

		getSupportActionBar().setTitle(R.string.Ultima_My_Events);

		ResultAdapter = new Adapter_EventList(this, mylist, R.layout.ultima_paevents_template);
		ResultAdapter.SetKeyWordDisPlay(false);

		if (API == null)
		{
			mRequestHandler = new ULTIMA_PAREQUEST_Handler();
			API = new UltimaApi(mRequestHandler);
			API.setShowProgress(false);
		}
		// Stays up until the user info reply in case 1 dismisses it, or onDestroy does.
		showProgressDialog(true,
				getString(R.string.alert_dialog_connecting));
		API.getMyEvents(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token);
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public void onDestroy()
	{
		// Dismissed here so the dialog does not outlive the activity's window.
		if (pdWaitSync != null)
		{
			pdWaitSync.dismiss();
			pdWaitSync = null;
		}
		super.onDestroy();
	}

	public void getdata()
	{

		// Orders by createtime descending: if event1 was created after event2 it returns -1, so
		// event1 sorts first; equal times give 0.
		Comparator<EventInfo> describe = new Comparator<EventInfo>()
		{
			@Override
			public int compare(EventInfo event1, EventInfo event2)
			{
				if (event1.createtime.after(event2.createtime))
				{
					return -1;
				} else if (event2.createtime.after(event1.createtime))
				{
					return 1;
				} else
				{
					return 0;
				}
			}
		};

		Collections.sort(myEvent, describe);

		mylist.clear();
		int flistsize = myEvent.size();
		// Taken once before the loop so every row's elapsed time is measured from the same
		// instant.
		Date currenttime = new Date();
		for (int i = 0; i < flistsize; i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The photo_url length acts as a flag: a non-empty URL selects the photo variant of
			// the icon.
			map.put("Ultima_MyEvenets_ICON",
					getIconID(myEvent.get(i).type, myEvent.get(i).photo_url.length()));
			map.put("Ultima_MyEvenets_City", myEvent.get(i).city);
			map.put("Ultima_MyEvenets_Town", myEvent.get(i).town);
			map.put("Ultima_MyEvenets_Address", myEvent.get(i).address);

			// Get Event Type
			String[] array = getResources().getStringArray(
					R.array.ids_native_eventtype_string_with_group);
			String[] array2 = getResources().getStringArray(
					R.array.ids_native_eventtype);
			// The two type arrays are parallel: the index of the case-insensitive match in
			// ids_native_eventtype picks the display text from the _with_group array; with no
			// match the row gets no TYPE entry.
			for (int z = 0; z < array2.length; z++)
			{
				if (array2[z].toString().equalsIgnoreCase(myEvent.get(i).type))
				{
					map.put("Ultima_MyEvenets_TYPE", array[z].toString());
					break;
				}
			}

			// Get distance between current position and event position
			javaSPoint tpoint = new javaSPoint();
			// Snapped coordinates are used only when both are non-zero; otherwise the raw lx/ly
			// position is measured. Values are truncated to int for javaSPoint.
			if (myEvent.get(i).snaplx != 0 && myEvent.get(i).snaply != 0)
			{
				tpoint.Pntx = (int) myEvent.get(i).snaplx;
				tpoint.Pnty = (int) myEvent.get(i).snaply;
			} else
			{
				tpoint.Pntx = (int) myEvent.get(i).lx;
				tpoint.Pnty = (int) myEvent.get(i).ly;
			}

			map.put("Ultima_MyEvenets_DIST",
					PapagoJNI.Jni_GetDistanceString(PapagoJNI.Jni_GetGpsNowFromPPG(), tpoint));

			map.put("Ultima_MyEvenets_Message", myEvent.get(i).message);
			// The reporter name fills the format string, followed by a space and the time elapsed
			// from createtime to currenttime.
			map.put("Ultima_MyEvenets_WHO_and_Time",
					String.format(getResources().getString(R.string.ids_native_string_ultima_reportbywho),
							myEvent.get(i).reportername) + " "
							+ PapagoJNI.mActivity.formatElapsedTime(currenttime, myEvent.get(i).createtime));
			// Rows on this screen never show the cancel control.
			map.put("Layout_Ultima_MyEvenets_Cancel", false);
			map.put("Ultima_MyEvenets_Cancel", "");
			map.put("Ultima_MyEvenets_LIKE", myEvent.get(i).getthankscount);
			mylist.add(map);
		}
	}

	/**
	 * Resolves a drawable id from the event type and photo flag. A type found at index z of
	 * ids_native_eventtype takes entry z of the _to_png array as its suffix, so suffix s with a
	 * photo gives ultima_file_icon_eventlist_s; an unknown type falls back to the _all names.
	 * getIdentifier returns 0 when no drawable has the built name.
	 */
	private int getIconID(String _type, int hasphoto)
	{
		int _id = 0;
		String _icon = new String("");
		String[] array = getResources().getStringArray(R.array.ids_native_eventtype);
		String[] array2 = getResources().getStringArray(R.array.ids_native_eventtype_to_png);

		boolean isfound = false;
		for (int z = 0; z < array.length; z++)
		{

			if (_type.equals(array[z]))
			{
				isfound = true;
				_icon = array2[z];
				break;
			}
		}
		if (isfound == false)
		{
			if (hasphoto == 0)
			{
				_icon = "ultima_icon_eventlist_all";
			} else
			{
				_icon = "ultima_file_icon_eventlist_all";
			}

		} else
		{
			if (hasphoto == 0)
			{
				_icon = "ultima_icon_eventlist_" + _icon;
			} else
			{
				_icon = "ultima_file_icon_eventlist_" + _icon;
			}
		}

		_id = this.getResources().getIdentifier(_icon, "drawable", this.getPackageName());

		return _id;
	}

	/**
	 * Show or dismiss progress dialog. (Thread-safe) (Shared by other threads)
	 * 
	 * @param trueOrFalse
	 *            Show if true and dismiss if false.
	 */
	private void showProgressDialog(final boolean trueOrFalse, final String message)
	{
		// Work is posted to the UI thread so handler or worker code can call this; any open dialog
		// is dismissed first, so only one is held at a time.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// dismiss first
				if (pdWaitSync != null)
				{
					pdWaitSync.dismiss();
					pdWaitSync = null;
				}
				// show progress dialog
				if (trueOrFalse == true)
				{
					pdWaitSync = new ProgressDialog(MyReports.this);
					pdWaitSync.setIcon(R.drawable.icon_logo);
					pdWaitSync.setTitle(R.string.app_name);
					pdWaitSync.setMessage(message);
					// Not cancelable, so the spinner stays until code dismisses it.
					pdWaitSync.setCancelable(false);
					pdWaitSync.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdWaitSync.show();
				}
			}
		});
	}

	/**
	 * Receives UltimaApi replies: what 1 is the user info result and what 2 the event list. For
	 * arg1, 1 means success, 2 a connection error and any other value an unknown error; obj is
	 * read as the payload only on success.
	 */
	public final class ULTIMA_PAREQUEST_Handler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					if (msg.arg1 == 1)
					{
						((TextView) MyReports.this.findViewById(R.id.Ultima_MYEvents_Title))
								.setText(String.format(getResources()
										.getString(R.string.ids_native_string_ultima_MyGetThanksCount),
										((UserInfo) msg.obj).thanksCount));
					} else if (msg.arg1 == 2)
					{
						Toast.makeText(getBaseContext(), "Get PAUser Failed...(E_ULTIMA_RESULT_CONNECTION_ERROR)",
								Toast.LENGTH_SHORT).show();
					} else
					{
						Toast.makeText(getBaseContext(), "Get PAUser Failed...(E_ULTIMA_RESULT_UNKNOWN)",
								Toast.LENGTH_SHORT).show();
					}
					// Runs on every outcome of the user info reply, so the list is bound and the
					// spinner removed even when that request failed.
					showProgressDialog(false, "");
					ListView X = (ListView) findViewById(R.id.Ultima_MYEvents_List);
					X.setAdapter(ResultAdapter);
					X.setDividerHeight(15);
					X.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
												long id)
						{
							// Position indexes myEvent because getdata added rows to mylist in the
							// same sorted order.
							if (myEvent.get(position).snaplx != 0 && myEvent.get(position).snaply != 0)
							{
								// Target coordinates go to the native side before MapView_Event
								// starts, preferring snapped ones just as getdata does.
								PapagoJNI.Jni_CoordinateFinishtoBrowserMap((long)myEvent.get(position).snaplx, (long)myEvent.get(position).snaply);
							} else
							{
								PapagoJNI.Jni_CoordinateFinishtoBrowserMap((long)myEvent.get(position).lx, (long)myEvent.get(position).ly);
							}
							
							Intent mapactivity = new Intent();
							mapactivity.setClass(MyReports.this, MapView_Event.class);
							// SINGLE_TOP reuses a MapView_Event already at the top of the stack
							// instead of stacking another.
							mapactivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// EventInfo must implement Serializable, or this cast throws
							// ClassCastException.
							mapactivity.putExtra("eventobj", (Serializable) myEvent.get(position));
							MyReports.this.startActivity(mapactivity);
						}
					});
					break;

				case 2:
					if (msg.arg1 == 1)
					{
						// Unchecked cast: the success payload is treated as the event list.
						myEvent = (ArrayList<EventInfo>) msg.obj;
						getdata();
					} else if (msg.arg1 == 2)
					{
						Toast.makeText(getBaseContext(), "Get Event Failed...(E_ULTIMA_RESULT_CONNECTION_ERROR)",
								Toast.LENGTH_SHORT).show();
					} else
					{
						Toast.makeText(getBaseContext(), "Get Event Failed...(E_ULTIMA_RESULT_UNKNOWN)",
								Toast.LENGTH_SHORT).show();
					}

					// Without events, rows left from an earlier visit must not be shown.
					if (myEvent == null)
					{
						mylist.clear();
					}

					// Requested whatever the event outcome; its reply is what binds the list.
					API.getUserInfo(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token);
					break;
			}
		}
	}
}

/*
 * Shows one reported event's details and its comment thread, and lets the signed-in user post
 * comments and delete their own. onCreate builds an API object whose replies arrive at
 * ULTIMA_PAREQUEST_Handler, fills the header from the intent's EventInfo in initUI, and requests
 * the comments. Reply 7 parses the JSON into arrayListMessage, and getdata copies it into the
 * static MessageList behind the list adapter. Replies 8 and 9 (post and delete) fetch the comments
 * again and adjust commentscount in the first matching shared recent-events list. The back key
 * returns the loaded comment count to the caller.
 */
package tw.com.velrenia.nativeui.ultima;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.api.UltimaApi;
import tw.com.velrenia.ultima.model.UserInfo;

public class Ultima_PPGEventMessage extends PPGBaseActionBarActivity {

	/**
	 * The event on screen, read from the intent extra "eventobj" in both onCreate and initUI; its
	 * paeventid is the key matched against the shared event lists after a post or delete.
	 */
	private EventInfo m_drawobj = null;

	/**
	 * A single holder for the header views, filled once in initUI; the photo threads and the
	 * message handler write to the views through it.
	 */
	ViewHolder holder = new ViewHolder();

	/**
	 * UpdateEventID is the event id sent with every getComments and postComment call;
	 * UpdateEventURL is set only when the event has a photo and is used by both photo downloads.
	 */
	private String UpdateEventID, UpdateEventURL;
	/**
	 * Stops more than one tap-triggered photo popup at a time: it is set on tap and cleared when
	 * the download fails, the dialog is cancelled, or building the dialog throws.
	 */
	boolean Ultima_bShowImage = false;

	/**
	 * Caches the header views so initUI and getdata do not need to look them up again.
	 */
	private class ViewHolder {
		private ImageView Ultima_MyEvenets_ICON;
		private TextView Ultima_MyEvenets_City;
		private TextView Ultima_MyEvenets_Town;
		private TextView Ultima_MyEvenets_Address;
		private TextView Ultima_MyEvenets_TYPE;
		private TextView Ultima_MyEvenets_DIST;
		private TextView Ultima_MyEvenets_Message;
		private TextView Ultima_MyEvenets_WHO_and_Time;
		private TextView Ultima_MyEvenets_LIKE;
		private TextView Ultima_MyEvenets_MessageCount;
	}

	/**
	 * Created once in onCreate with mRequestHandler; the handler treats a reply's arg1 of 1 as
	 * success and reads the comments JSON from obj.
	 */
	UltimaApi API = null;

	/**
	 * At most one spinner exists at a time, because showProgressDialog dismisses the current one
	 * before it makes another.
	 */
	ProgressDialog pdWaitSync = null;

	/**
	 * Row maps behind the list adapter, rebuilt by getdata; it is static, so its contents outlive
	 * this activity, and its size is the count returned on back.
	 */
	public static ArrayList<HashMap<String, Object>> MessageList = new ArrayList<HashMap<String, Object>>();

	Adapter_MessageList ResultAdapter;

	/**
	 * Parsed comments in the same order as MessageList, so a list position indexes straight into
	 * this list for the ownership check and for delete.
	 */
	ArrayList<MessageText> arrayListMessage = new ArrayList<MessageText>();

	ListView lv1 = null;

	/**
	 * Static so the progress dialog's cancel listener can reach it; its toString is the key passed
	 * to removeHandler.
	 */
	public static ULTIMA_PAREQUEST_Handler mRequestHandler;

	/**
	 * Created in onCreate on the main thread, so its messages are handled there and it can touch
	 * views directly.
	 */
	public final class ULTIMA_PAREQUEST_Handler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 7: // comment list received
				// Cleared before the success check, so a failed fetch leaves an empty list and
				// getdata then shows a count of 0.
				arrayListMessage.clear();
				if (message.arg1 == 1) {
					try {
						// Expected shape: data.comments is an array, and each entry has content,
						// postTime, id and posterProfile, with gid and goose.fullname inside
						// posterProfile. A JSONException ends parsing at the bad entry but keeps
						// the entries already added.
						JSONArray ja = ((JSONObject) message.obj)
								.getJSONObject("data").getJSONArray("comments");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject posterProfile = ((JSONObject) ja.get(i))
									.getJSONObject("posterProfile");
							JSONObject goose = posterProfile
									.getJSONObject("goose");

							arrayListMessage.add(new MessageText(posterProfile
									.getString("gid"), goose
									.getString("fullname"), ((JSONObject) ja
									.get(i)).getString("content"),
									((JSONObject) ja.get(i))
											.getString("postTime"),
									((JSONObject) ja.get(i))
											.getString("id")));

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs on success and failure alike, so the list and header count are always
				// refreshed and the spinner is always closed.
				getdata();

				showProgressDialog(false, "");
				break;

			case 8: // comment posted
				// On success the input is cleared and the comments are fetched again; the spinner
				// shown here replaces the one from onPostMessage and is closed by the reply to
				// that fetch.
				if (message.arg1 == 1) {

					((EditText) findViewById(R.id.Ultima_MessageText))
							.setText("");

					showProgressDialog(true, getString(R.string.ids_native_wait_loading));
					API.getComments(UpdateEventID,
							PapagoJNI.Ultima_token, 0, 60);

					
					Toast.makeText(Ultima_PPGEventMessage.this,
							getString(R.string.ids_string_ultima_message_send_ok), Toast.LENGTH_LONG).show();

					// Set on the first match, so the count is changed in only one list, searched
					// in this order: jam, accident, hazard, police, camera, restaurant, chat.
					// commentscount is a string, so it is parsed, incremented and stored back, for
					// example "4" becomes "5".
					boolean bFinish = false;

					for (int i = 0; i < PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList
							.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList
													.get(i).commentscount) + 1);
							bFinish = true;
							break;
						}
					}

					// Each later list is searched only while no earlier list has matched, because
					// of the !bFinish guard.
					for (int i = 0; !bFinish
							&& i < PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList
									.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList
													.get(i).commentscount) + 1);
							bFinish = true;
							break;
						}
					}

					for (int i = 0; !bFinish
							&& i < PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList
									.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList
													.get(i).commentscount) + 1);
							bFinish = true;
							break;
						}
					}

					for (int i = 0; !bFinish
							&& i < PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList
									.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList
													.get(i).commentscount) + 1);
							bFinish = true;
							break;
						}
					}

					for (int i = 0; !bFinish
							&& i < PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList
									.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList
													.get(i).commentscount) + 1);
							bFinish = true;
							break;
						}
					}

					for (int i = 0; !bFinish
							&& i < PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList
									.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList
													.get(i).commentscount) + 1);
							bFinish = true;
							break;
						}
					}

					for (int i = 0; !bFinish
							&& i < PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList
									.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList
													.get(i).commentscount) + 1);
							bFinish = true;
							break;
						}
					}

				} else {
					// Any failed post shows the not-logged-in message, whatever the cause.
					Toast.makeText(Ultima_PPGEventMessage.this,
							getString(R.string.ids_string_ultima_nologin), Toast.LENGTH_LONG).show();
					
				}

				break;

			case 9: // comment deleted
				// After a delete the comments are fetched again without a spinner, and the same
				// ordered search lowers the matching count by one, for example "5" becomes "4".
				if (message.arg1 == 1) {

					API.getComments(UpdateEventID,
							PapagoJNI.Ultima_token, 0, 60);
					

					boolean bFinish = false;

					for (int i = 0; i < PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList
							.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList
													.get(i).commentscount) - 1);
							bFinish = true;
							break;
						}
					}

					for (int i = 0; !bFinish
							&& i < PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList
									.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList
													.get(i).commentscount) - 1);
							bFinish = true;
							break;
						}
					}

					for (int i = 0; !bFinish
							&& i < PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList
									.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList
													.get(i).commentscount) - 1);
							bFinish = true;
							break;
						}
					}

					for (int i = 0; !bFinish
							&& i < PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList
									.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList
													.get(i).commentscount) - 1);
							bFinish = true;
							break;
						}
					}

					for (int i = 0; !bFinish
							&& i < PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList
									.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList
													.get(i).commentscount) - 1);
							bFinish = true;
							break;
						}
					}

					for (int i = 0; !bFinish
							&& i < PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList
									.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList
													.get(i).commentscount) - 1);
							bFinish = true;
							break;
						}
					}

					for (int i = 0; !bFinish
							&& i < PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList
									.size(); i++) {

						if (m_drawobj.paeventid
								.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList
										.get(i).paeventid)) {

							PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList.get(i).commentscount = String
									.valueOf(Integer
											.valueOf(PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList
													.get(i).commentscount) - 1);
							bFinish = true;
							break;
						}
					}

				} else {
					Toast.makeText(Ultima_PPGEventMessage.this,
							getString(R.string.ids_string_ultima_nologin), Toast.LENGTH_LONG).show();
					
				}

				break;

			}

		}
	}

	/**
	 * Binds the header views and fills them from the intent's event. It sets UpdateEventID, which
	 * the first getComments call in onCreate needs, so it must run before that call.
	 */
	void initUI(EventInfo drawobj) {

		holder.Ultima_MyEvenets_ICON = (ImageView) this
				.findViewById(R.id.Ultima_MyEvenets_ICON);
		holder.Ultima_MyEvenets_City = (TextView) this
				.findViewById(R.id.Ultima_MyEvenets_City);
		holder.Ultima_MyEvenets_Town = (TextView) this
				.findViewById(R.id.Ultima_MyEvenets_Town);
		holder.Ultima_MyEvenets_Address = (TextView) this
				.findViewById(R.id.Ultima_MyEvenets_Address);
		holder.Ultima_MyEvenets_TYPE = (TextView) this
				.findViewById(R.id.Ultima_MyEvenets_TYPE);
		holder.Ultima_MyEvenets_DIST = (TextView) this
				.findViewById(R.id.Ultima_MyEvenets_DIST);
		holder.Ultima_MyEvenets_Message = (TextView) this
				.findViewById(R.id.Ultima_MyEvenets_Message);
		holder.Ultima_MyEvenets_WHO_and_Time = (TextView) this
				.findViewById(R.id.Ultima_MyEvenets_WHO_and_Time);
		holder.Ultima_MyEvenets_LIKE = (TextView) this
				.findViewById(R.id.Ultima_MyEvenets_LIKE);
		holder.Ultima_MyEvenets_MessageCount = (TextView) this
				.findViewById(R.id.Ultima_MyEvenets_MessageCount);

		m_drawobj = (EventInfo) getIntent().getSerializableExtra("eventobj");
		UpdateEventID = m_drawobj.paeventid;

		// Reset each time the header is built, so a flag left set earlier cannot block the first
		// tap.
		Ultima_bShowImage = false;

		// An event with a photo loads it in the background as the icon and opens a larger popup on
		// tap; an event without a photo gets its type icon.
		if (m_drawobj.photo_url.length() != 0) {
			UpdateEventURL = m_drawobj.photo_url;

			new Thread(new Runnable() {
				public void run() {
					try {
						// The download runs on a worker thread because Android forbids network
						// access on the main thread, and the bitmap is passed back with
						// runOnUiThread. If it fails, the error is only logged and the icon keeps
						// its layout default.
						final Bitmap photo = downloadBitmap(UpdateEventURL);
						runOnUiThread(new Runnable() {
							public void run() {
								holder.Ultima_MyEvenets_ICON.setImageBitmap(photo);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

			holder.Ultima_MyEvenets_ICON
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A tap is ignored while a popup is loading or shown.
							if (Ultima_bShowImage)
								return;
							Ultima_bShowImage = true;
							new Thread(new Runnable() {
								public void run() {
									final Bitmap photo;
									try {
										// Each tap downloads the image again instead of reusing
										// the thumbnail bitmap.
										photo = downloadBitmap(UpdateEventURL);
									} catch (Exception e) {
										e.printStackTrace();
										// The flag is cleared on the UI thread so the next tap can
										// try again.
										runOnUiThread(new Runnable() {
											public void run() {
												Ultima_bShowImage = false;
											}
										});
										return;
									}
									runOnUiThread(new Runnable() {
										public void run() {
											try {
												LayoutInflater inflater = LayoutInflater
														.from(Ultima_PPGEventMessage.this);
												View imgEntryView = inflater.inflate(
														R.layout.jcv_popwindows, null);

												final ImageView imageview = (ImageView) imgEntryView
														.findViewById(R.id.jcv_popwindows_testimg);
												imageview.setImageBitmap(photo);

												final AlertDialog.Builder dialog = new AlertDialog.Builder(
														Ultima_PPGEventMessage.this);
												dialog.setView(imgEntryView); // 自定义dialog
												dialog.setCancelable(true);
												// Only cancel, by back or an outside touch, clears
												// the flag; the popup has no buttons.
												dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

													@Override
													public void onCancel(DialogInterface dialog) {
														Ultima_bShowImage = false;
													}
												});

												dialog.show();
											} catch (Exception e) {
												Ultima_bShowImage = false;
												e.printStackTrace();
											}
										}
									});
								}
							}).start();
						}

					});

		} else {
			// Falls back to the type icon from getIconID.
			holder.Ultima_MyEvenets_ICON.setImageResource(getIconID(m_drawobj.type));
		}

		holder.Ultima_MyEvenets_City.setText(m_drawobj.city);
		holder.Ultima_MyEvenets_Town.setText(m_drawobj.town);
		holder.Ultima_MyEvenets_Address.setText(m_drawobj.address);
		holder.Ultima_MyEvenets_LIKE.setText(m_drawobj.getthankscount);
		holder.Ultima_MyEvenets_MessageCount.setText(m_drawobj.commentscount);

		// The two arrays are parallel: the index whose entry in ids_native_eventtype matches the
		// type, ignoring case, selects the label from the grouped array. With no match, the type
		// text keeps its layout default.
		String[] strEventTypeString = getResources().getStringArray(
				R.array.ids_native_eventtype_string_with_group);
		String[] strEventTypeStringinlist = getResources().getStringArray(
				R.array.ids_native_eventtype);
		for (int i = 0; i < strEventTypeStringinlist.length; i++) {
			if (strEventTypeStringinlist[i].toString().equalsIgnoreCase(
					m_drawobj.type)) {
				holder.Ultima_MyEvenets_TYPE
						.setText(strEventTypeString[i].toString());
				break;
			}

		}
 
		// The event's coordinates are cut to int and put in a point, and the distance text is
		// computed from the current GPS position to that point.
		javaSPoint w3sum = new javaSPoint();
		w3sum.Pntx = (int) m_drawobj.lx;
		w3sum.Pnty = (int) m_drawobj.ly;
		String strDis = PapagoJNI.Jni_GetDistanceString(PapagoJNI.Jni_GetGpsNowFromPPG(), w3sum);

		holder.Ultima_MyEvenets_DIST.setText(strDis);
		holder.Ultima_MyEvenets_Message.setText(m_drawobj.message);

		// Tapping the message shows its full text in a centered short toast; an empty message
		// shows nothing.
		holder.Ultima_MyEvenets_Message
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (m_drawobj.message.length() != 0) {
							Toast toast = Toast.makeText(getBaseContext(), m_drawobj.message,
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}
				});

		// The report line is the formatted reporter string, then a space, then the time elapsed
		// from createtime to now.
		holder.Ultima_MyEvenets_WHO_and_Time.setText(String
				.format(getResources().getString(
						R.string.ids_native_string_ultima_reportbywho),
						m_drawobj.reportername)
				+ " "
				+ PapagoJNI.mActivity.formatElapsedTime(new Date(),
						m_drawobj.createtime));
	}

	/**
	 * Opens the URL and decodes the stream into a bitmap; BitmapFactory returns null for data it
	 * cannot decode, and that null reaches the ImageView. The finally block closes the stream and
	 * disconnects HTTP connections even when an exception is thrown.
	 */
	private Bitmap downloadBitmap(String strUrl) throws IOException {
		URLConnection conn = new URL(strUrl).openConnection();
		InputStream is = null;
		try {
			is = conn.getInputStream();
			return BitmapFactory.decodeStream(is);
		} finally {
			if (is != null)
				is.close();
			if (conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).disconnect();
		}
	}

	/**
	 * Uses parallel arrays to turn an event type into a drawable id, matching case-sensitively,
	 * unlike the type-label lookup in initUI. If the type matches index i and the png array holds
	 * "x" there, the name is "ultima_icon_eventlist_x"; with no match it is
	 * "ultima_icon_eventlist_all". getIdentifier returns 0 when no drawable has that name.
	 */
	private int getIconID(String str){//圖示
    	String[] ary,ary2;
    	int i;
    	boolean found = false;
    	String strResult = "";
		
		ary = getResources().getStringArray(R.array.ids_native_eventtype);
		ary2 = getResources().getStringArray(R.array.ids_native_eventtype_to_png);

    	
    	for (i=0; i < ary.length; i++){
		   	  if (str.equals(ary[i])) {
		   		found = true;
		   		strResult = ary2[i];
		   		break; 
		   	  }
		}
          
        if (!found) strResult = "ultima_icon_eventlist_" + "all";
        else strResult = "ultima_icon_eventlist_" + strResult;
   
      int iconID = getResources().getIdentifier(strResult, "drawable", this.getPackageName());
      return iconID;
    }
	
	/**
	 * Runs on the UI thread so it can be called from any thread. It always dismisses the current
	 * spinner; with bShow false nothing else happens, and with bShow true a new cancelable spinner
	 * with szMsg is shown.
	 */
	void showProgressDialog(final boolean bShow, final String szMsg) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (pdWaitSync != null) {
					pdWaitSync.dismiss();
					pdWaitSync = null;
				}
				if (bShow) {
					pdWaitSync = new ProgressDialog(Ultima_PPGEventMessage.this);
					pdWaitSync.setIcon(R.drawable.icon_logo);
					pdWaitSync.setTitle(R.string.app_name);
					pdWaitSync.setMessage(szMsg);
					pdWaitSync.setCancelable(true);
					pdWaitSync.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							// Cancelling the spinner calls removeHandler with this handler's
							// toString as the key, while the spinner itself is already dismissed.
							PapagoJNI.UCR.removeHandler(Ultima_PPGEventMessage.mRequestHandler.toString());
						}
					});
					
					pdWaitSync.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
					pdWaitSync.show();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle icicle) {

		// The layout must be set before initUI looks up views, and the handler must exist before
		// UltimaApi is built with it.
		super.onCreate(icicle);

		setContentView(R.layout.ultima_event_message);
		getSupportActionBar().setTitle(R.string.ids_string_ultima_message);

		// Always null on a new instance, so every new activity gets a fresh handler and API
		// object.
		if (API == null) {
			mRequestHandler = new ULTIMA_PAREQUEST_Handler();
			API = new UltimaApi(mRequestHandler);
			API.setDebugMode(false);
		}

		m_drawobj = (EventInfo) getIntent().getSerializableExtra("eventobj");

		initUI(m_drawobj);

		// The adapter and list are set up before getComments is called, so the reply's getdata can
		// notify an adapter that already exists.
		ResultAdapter = new Adapter_MessageList(this, MessageList,
				R.layout.message_item);

		lv1 = (ListView) findViewById(R.id.Ultima_MessageListView);
		lv1.setAdapter(ResultAdapter);

		// Registering lets the list open a context menu; onCreateContextMenu checks ownership
		// again, because a long press opens it without the check below.
		registerForContextMenu(lv1);

		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				try {

					// only the poster's own comments offer the delete menu
					if (arrayListMessage
							.get(position).GID.equalsIgnoreCase(PapagoJNI.mActivity
									.getUltimaUser().gid)) {
						// getUltimaUser can throw IOException; in that case no menu is shown.
						v.showContextMenu();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		// The first fetch; its reply, message 7, fills the list and closes this spinner.
		showProgressDialog(true, getString(R.string.ids_native_wait_loading));
		API.getComments(UpdateEventID,
				PapagoJNI.Ultima_token, 0, 60);

		((Button) findViewById(R.id.Ultima_btn_postMessage)).setEnabled(false);

		((EditText) findViewById(R.id.Ultima_MessageText))
				.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// The post button is enabled only while the box has text, so onPostMessage
						// never sends an empty comment from the button.
						if (s.length() <= 0) { // 计算字数

							((Button) findViewById(R.id.Ultima_btn_postMessage))
									.setEnabled(false);
						}

						else {

							((Button) findViewById(R.id.Ultima_btn_postMessage))
									.setEnabled(true);
						}
					}

				});

		((EditText) findViewById(R.id.Ultima_MessageText)).clearFocus();
	}

	/**
	 * Turns each parsed comment into a row map with keys GID, Reporter, Message and LeftTime.
	 * postTime is parsed with the UTC formatter and shown as elapsed time; if parsing fails, the
	 * raw string is shown. The header count is then set to the number of loaded comments,
	 * replacing the event's commentscount.
	 */
	private void getdata() {

		MessageList.clear();
		for (int i = 0; i < arrayListMessage.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("GID", arrayListMessage.get(i).GID);
			map.put("Reporter", arrayListMessage.get(i).Reporter);
			map.put("Message", arrayListMessage.get(i).Message);
			String strTime = "";
			try {
				strTime = PapagoJNI.mActivity.formatElapsedTime(new Date(),
						PapagoJNI.sdf_timezone_utc
								.parse(arrayListMessage.get(i).LeftTime));
			} catch (ParseException e) {
				strTime = arrayListMessage.get(i).LeftTime;
				e.printStackTrace();
			}

			map.put("LeftTime", strTime);

			MessageList.add(map);

		}
		holder.Ultima_MyEvenets_MessageCount.setText(String.valueOf(MessageList
				.size()));
		ResultAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the restricted-user alert when the account token is null, empty, or equal (ignoring
	 * case) to the restricted-membership marker. Otherwise it posts the box text under
	 * Ultima_token, and the result arrives as message 8.
	 */
	public void onPostMessage(View v) {

		String token = PapagoJNI.mActivity.getUserToken();
		if (token == null || token.length() <= 0
				|| token.equalsIgnoreCase("com.goyourlife.account.membership.restricted")) {
			Papago.buildAlertDialog(this, null,
					getString(R.string.ids_string_ultima_RestrictedUserIPOI))
					.show();
		} else {

			API.postComment(UpdateEventID,
					PapagoJNI.Ultima_token,
					((EditText) findViewById(R.id.Ultima_MessageText)).getText()
							.toString());
			// The spinner is shown after the request is sent; the success path of message 8
			// replaces it.
			showProgressDialog(true, getString(R.string.ids_native_wait_loading));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The position indexes arrayListMessage, which has the same order as the adapter rows.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;

		try {
			UserInfo me = PapagoJNI.mActivity.getUltimaUser();
			// Without a known user or a matching gid, the method returns before adding items, so
			// no menu appears for other people's comments.
			if (me == null || !arrayListMessage.get(position).GID.equalsIgnoreCase(me.gid))
				return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		menu.setHeaderTitle(R.string.app_name);
		menu.setHeaderIcon(R.drawable.icon_logo);

		// The only item; onContextItemSelected does not check the item id and deletes for any
		// selection.
		menu.add(0, 0, 0,
				getString(R.string.ids_string_ultima_delete_reply));

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;

		// Uses the event id with the selected comment's id; the result arrives as message 9, which
		// fetches the list again.
		API.deleteComment(m_drawobj.paeventid,
				arrayListMessage.get(position).CommentID,
				PapagoJNI.Ultima_token);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// The loaded comment count goes into the intent's extras under "MessageCount" and
			// returns with result code 789654, which the caller has to match to read it.
			Bundle mBundle = new Bundle();
			mBundle.putInt("MessageCount", MessageList.size());
			getIntent().putExtras(mBundle);

			Ultima_PPGEventMessage.this.setResult(789654, // 結果代碼
					getIntent()); // 把資料傳回去
			finish();
			break;
		}
		// The back key event is still passed to the base class after finish().
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One parsed comment: GID is the poster's gid, Reporter holds goose.fullname, LeftTime holds
	 * the raw postTime string, and CommentID is the id sent when deleting.
	 */
	private class MessageText {
		String GID = null;
		String Reporter = null;
		String Message = null;
		String LeftTime = null;
		String CommentID = null;

		MessageText(String gid, String userid, String msg, String time,
				String commentid) {
			GID = gid;
			Reporter = userid;
			Message = msg;
			LeftTime = time;
			CommentID = commentid;
		}
	}

}

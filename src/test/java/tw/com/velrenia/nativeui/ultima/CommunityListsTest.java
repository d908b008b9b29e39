/*
 * Checks the community list screens under Robolectric against the community server fixture. Each
 * test starts from Community.start, mostly signs ANN in with Community.signIn, builds one
 * activity, and polls with Community.await until the screen's adapter holds the expected number of
 * rows, because the screens fill their lists from background requests. Rows are read and clicked
 * through the adapter rather than through the laid-out list, and the intent a click starts is read
 * back with shadowOf. The event helper turns a server record into the EventInfo the screens pass
 * around under "eventobj", and CommunityMapTest reuses it.
 */
package tw.com.velrenia.nativeui.ultima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretix.M11General.R;
import com.pelnevan.PapagoJNI;

import services.CommunityServer;
import tw.com.velrenia.nativeui.ppgclass.javaRouteResultData;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.model.UserInfo;

/**
 * The community's list screens against the community API's replacement: own reports, the nearby
 * reports by group, a group's reports, comments, notifications, friends, mileage and the account
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityListsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Community.start resets the server's data, the account provider and the engine's
		// community session, so each test begins with nobody signed in; the fix below is set
		// afterwards because start leaves the position as it was.
		Community.start(app);
		// the GPS fix: at Ann's place in Taipei
		PapagoJNI.longitude = 121517000;
		// Positions are in millionths of a degree: 121517000 is 121.517° E and 25047000 is 25.047°
		// N, the same scale CommunityMapTest reads back from the server as (int) (degrees * 1E6).
		PapagoJNI.latitude = 25047000;
	}

	@After
	public void tearDown() throws Exception {
		// Lets any request a screen left running finish and its posted callbacks run, so its
		// answer does not land on the next test's freshly reset server.
		Community.drain();
		// Puts back the fix status that the route test raises to 2.
		PapagoJNI.loc_status = 0;
	}

	private static String text(View row, int id) {
		// A missing id gives a NullPointerException and a view that is not a TextView gives a
		// ClassCastException, and either one fails the test.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		// Passing null as the recycled view makes the adapter build a new row on every call, so
		// two reads never share a view and no layout pass is needed.
		return list.getAdapter().getView(position, null, list);
	}

	private static void click(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// performItemClick hands the list's item-click listener the same view, position and id
		// that a tap would, even though the list was never laid out.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	/** The report as the lists hand it on ("eventobj"), from the server's own record. */
	static EventInfo event(String id) throws Exception {
		// getString and getLong throw JSONException when the record lacks a key, so a fixture
		// record missing a field fails here rather than inside a screen.
		JSONObject e = CommunityServer.event(id);
		EventInfo event = new EventInfo();
		event.paeventid = id;
		event.type = e.getString("type");
		event.photo_url = e.getString("photo_url");
		event.city = e.getString("city");
		event.town = e.getString("town");
		event.address = e.getString("address");
		event.pathid = e.getString("pathid");
		event.direction = e.getString("direction");
		event.heading = e.getString("heading");
		event.getthankscount = e.getString("getthankscount");
		event.message = e.getString("message");
		event.reporterid = e.getString("reporterid");
		event.reportername = e.getString("reportername");
		// The comment count is taken from the server's comment list, not from the record, so it
		// matches what the comment screen lists; report 501 has two comments, giving "2".
		event.commentscount = String.valueOf(CommunityServer.comments(id).size());
		event.lx = e.getLong("lx");
		event.ly = e.getLong("ly");
		event.snaplx = e.getLong("snaplx");
		event.snaply = e.getLong("snaply");
		// Parsed with PapagoJNI.sdf_timezone_utc; text that this formatter cannot read throws
		// ParseException.
		event.createtime = PapagoJNI.sdf_timezone_utc.parse(e.getString("createtime"));
		return event;
	}

	@Test
	public void myReportsListsOwnReportsNewestFirstWithThanksAndOpenOnTheMap() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		MyReports screen = Robolectric.buildActivity(MyReports.class).setup().get();
		final ListView list = screen.findViewById(R.id.Ultima_MYEvents_List);
		// The adapter is set only once the request's answer arrives, so the condition checks for
		// null before counting; ANN owns two reports in the fixture.
		Community.await("own reports", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Thanks received: 4", text(screen.getWindow().getDecorView(), R.id.Ultima_MYEvents_Title));
		// The rows come newest first, so row 0 holds the later report and row 1 the older one,
		// report 504.
		assertEquals("Chongqing N. Rd.", text(row(list, 0), R.id.Ultima_MyEvenets_Address));
		assertEquals("Keelung Rd.", text(row(list, 1), R.id.Ultima_MyEvenets_Address));
		assertEquals("5", text(row(list, 1), R.id.Ultima_MyEvenets_LIKE));

		click(list, 1);
		// getNextStartedActivity removes the intent it returns, so each start can be checked only
		// once.
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(MapView_Event.class.getName(), started.getComponent().getClassName());
		assertEquals("504", ((EventInfo) started.getSerializableExtra("eventobj")).paeventid);
	}

	@Test
	public void eventListCountsTheNearbyReportsByGroupAndOpensAGroup() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		PPGUltima_EventList screen = Robolectric.buildActivity(PPGUltima_EventList.class).setup().get();
		final ListView list = screen.findViewById(R.id.lv_event_list);
		// One row for each report group; row 0's count of 6 matches the six reports the
		// detail-list test gets back for type 0.
		Community.await("the groups", () -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
		// The group names come from the app's string array, so the check follows the resources
		// rather than fixed text.
		String[] names = app.getResources().getStringArray(R.array.ids_native_strarray_eventtype_string);
		assertEquals(names[0], text(row(list, 0), R.id.tv_event_type_name));
		assertEquals("6", text(row(list, 0), R.id.tv_event_type_count));
		assertEquals("1", text(row(list, 1), R.id.tv_event_type_count));
		assertEquals("0", text(row(list, 6), R.id.tv_event_type_count));
		assertEquals("1", text(row(list, 7), R.id.tv_event_type_count));

		// The empty group is clicked first, while no activity has been started yet, so a null
		// result can only mean that click opened nothing.
		click(list, 6);
		assertNull("an empty group opens nothing", shadowOf(screen).getNextStartedActivity());
		click(list, 0);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(PPGUltima_EventDetailList.class.getName(), started.getComponent().getClassName());
		assertEquals(names[0], started.getStringExtra("Title"));
		// The detail list gets the group's position as "type" and its name as "Title"; -1 as the
		// default shows the extra was really set.
		assertEquals(0, started.getIntExtra("type", -1));
	}

	@Test
	public void eventDetailListShowsAGroupsReportsAndOpensOneOnTheMap() throws Exception {
		// the list that the event list's request left
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		// The detail list reads PapagoJNI.Ultima_RecentlyPAEvents_Info, which this request fills
		// when its answer comes back, so the drain must finish before the screen is built.
		PapagoJNI.Ultima_OOM_API.requestEvents(Community.ANN_TOKEN, 100, new android.graphics.Point(121517000, 25047000), 4);
		Community.drain();
		assertEquals(6, PapagoJNI.Ultima_RecentlyPAEvents_Info.totalCount);

		Intent intent = new Intent(app, PPGUltima_EventDetailList.class).putExtra("Title", "All").putExtra("type", 0);
		PPGUltima_EventDetailList screen = Robolectric.buildActivity(PPGUltima_EventDetailList.class, intent).setup().get();
		// settle lets the screen's start-up work finish before its adapter is read.
		com.ixretix.TestDevice.settle();
		ListView list = screen.findViewById(R.id.lv_event_detail_list);
		assertEquals(6, list.getAdapter().getCount());
		// A set is used because the rows' order is not checked; the test needs only both addresses
		// present and row 0's report handed on when clicked.
		java.util.Set<String> addresses = new java.util.HashSet<String>();
		for (int i = 0; i < 6; i++)
			addresses.add(text(row(list, i), R.id.Ultima_MyEvenets_Address));
		assertTrue(addresses.contains("Ketagalan Blvd.") && addresses.contains("Taiwan Blvd."));
		String first = text(row(list, 0), R.id.Ultima_MyEvenets_Address);
		click(list, 0);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(MapView_Event.class.getName(), started.getComponent().getClassName());
		assertEquals(first, ((EventInfo) started.getSerializableExtra("eventobj")).address);
	}

	@Test
	public void aReportOnThePlannedRouteIsListedUnderItsStep() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		// from the station north on 中山北路一段, past the jam reported there (501)
		javaSMyPOIInfo north = new javaSMyPOIInfo();
		north.wszName = "中山北路一段";
		north.pntGIS_X = 121519500;
		north.pntGIS_Y = 25056000;
		PapagoJNI.Jni_MyPOINavigation(north);
		PapagoJNI.Jni_StartNavigation();
		// The route is planned in the background, so the test waits until PapagoJNI.isRoute
		// reports one before moving the car.
		Community.await("the route", () -> PapagoJNI.isRoute());
		// the car has turned into 中山北路一段 and is 50 m short of the jam
		PapagoJNI.longitude = 121519500;
		PapagoJNI.latitude = 25048500;
		PapagoJNI.loc_status = 2;
		// A second of looper time lets the work posted for the new position run before the route
		// page is built.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// the report tabs' route page, which the navigation screen opens once its route is planned
		Ultima_PPGRouteEventOnRoad screen = Robolectric.buildActivity(Ultima_PPGRouteEventOnRoad.class).setup().get();
		final ExpandableListView steps = screen.findViewById(R.id.eplv_routeonroadlist);
		// The page sets its adapter later than its creation, so the adapter is awaited rather than
		// read at once.
		Community.await("the route's reports", () -> steps.getExpandableListAdapter() != null);
		ExpandableListAdapter list = steps.getExpandableListAdapter();
		// Groups are the route's steps (javaRouteResultData) and children the reports on each step
		// (EventInfo): step 0 carries none, and step 1 is the named road with report 501 as its
		// only child.
		assertEquals(3, list.getGroupCount());
		assertEquals(0, list.getChildrenCount(0));
		assertEquals("中山北路一段", ((javaRouteResultData) list.getGroup(1)).wszName);
		assertEquals(1, list.getChildrenCount(1));
		assertEquals("501", ((EventInfo) list.getChild(1, 0)).paeventid);
	}

	@Test
	public void commentsAreListedPostedAndDeletedAndAnEmptyCommentCannotBeSent() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		Intent intent = new Intent(app, Ultima_PPGEventMessage.class).putExtra("eventobj", event("501"));
		Ultima_PPGEventMessage screen = Robolectric.buildActivity(Ultima_PPGEventMessage.class, intent).setup().get();
		final ListView list = screen.findViewById(R.id.Ultima_MessageListView);
		// Report 501 has two comments in the fixture; the screen's header shows the passed
		// report's address and comment count.
		Community.await("the comments", () -> list.getAdapter().getCount() == 2);
		assertEquals("Zhongxiao W. Rd.", text(screen.getWindow().getDecorView(), R.id.Ultima_MyEvenets_Address));
		assertEquals("2", text(screen.getWindow().getDecorView(), R.id.Ultima_MyEvenets_MessageCount));
		assertEquals("Cathy Wu", text(row(list, 0), R.id.tv1));
		assertEquals("Still slow at 5 pm", text(row(list, 0), R.id.tv2));
		assertEquals("Took the side road instead", text(row(list, 1), R.id.tv2));

		// an empty comment: the send button stays off
		Button send = screen.findViewById(R.id.Ultima_btn_postMessage);
		EditText field = screen.findViewById(R.id.Ultima_MessageText);
		// The send button follows the field's text: off while it is empty, on as soon as it holds
		// something.
		assertFalse(send.isEnabled());
		field.setText("Cleared by now");
		assertTrue(send.isEnabled());
		send.performClick();
		// Posting clears the field and appends the new comment as the last row; the server's list
		// grows from two to three, with the new comment last.
		Community.await("the posted comment", () -> list.getAdapter().getCount() == 3);
		assertEquals("", field.getText().toString());
		assertEquals("Cleared by now", text(row(list, 2), R.id.tv2));
		assertEquals(3, CommunityServer.comments("501").size());
		assertEquals("Cleared by now", CommunityServer.comments("501").get(2).getString("content"));

		// Ann deletes her own earlier comment through the row's menu
		final AdapterView.AdapterContextMenuInfo second = new AdapterView.AdapterContextMenuInfo(row(list, 1), 1, 1);
		// onContextItemSelected reads the row from the item's menu info, so this item returns the
		// info for position 1 (id 1), ANN's earlier comment; item id 0 is the one the screen
		// treats as delete.
		RoboMenuItem delete = new RoboMenuItem(0) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return second;
			}
		};
		screen.onContextItemSelected(delete);
		Community.await("the deletion", () -> list.getAdapter().getCount() == 2);
		assertEquals(2, CommunityServer.comments("501").size());
		// With row 1 removed, the comment posted above moves up from row 2 to row 1.
		assertEquals("Cleared by now", text(row(list, 1), R.id.tv2));
	}

	@Test
	public void aRestrictedMembershipCannotComment() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		// Set after signIn so it replaces the token signIn gave the provider;
		// PapagoJNI.Ultima_token keeps ANN_TOKEN, so only what the account app reports changes.
		Community.AccountProvider.token = "com.goyourlife.account.membership.restricted";
		Intent intent = new Intent(app, Ultima_PPGEventMessage.class).putExtra("eventobj", event("502"));
		Ultima_PPGEventMessage screen = Robolectric.buildActivity(Ultima_PPGEventMessage.class, intent).setup().get();
		final ListView list = screen.findViewById(R.id.Ultima_MessageListView);
		Community.await("the comments", () -> list.getAdapter().getCount() == 1);
		((EditText) screen.findViewById(R.id.Ultima_MessageText)).setText("Is it gone?");
		screen.findViewById(R.id.Ultima_btn_postMessage).performClick();
		// The refusal comes as an alert: after draining, the server still holds report 502's
		// single comment.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(app.getString(R.string.ids_string_ultima_RestrictedUserIPOI),
				shadowOf(alert).getMessage().toString());
		Community.drain();
		assertEquals(1, CommunityServer.comments("502").size());
	}

	@Test
	public void notificationsListNewestFirstAndOpenTheReportsComments() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		Ultima_NotifcationList screen = Robolectric.buildActivity(Ultima_NotifcationList.class).setup().get();
		final ListView list = screen.getListView();
		// Rows come newest first, so the older notification, about a thanks, is row 1.
		Community.await("the notifications", () -> list.getAdapter().getCount() == 2);
		assertEquals("Cathy Wu commented on a report you follow", text(row(list, 0), android.R.id.text1));
		assertEquals("Ben Chou thanked you for your report", text(row(list, 1), android.R.id.text1));

		click(list, 1);
		// The comment screen starts some time after the click, once the report has been fetched,
		// so the test waits for the start instead of reading it at once.
		Community.await("the report", () -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Ultima_PPGEventMessage.class.getName(), started.getComponent().getClassName());
		EventInfo event = (EventInfo) started.getSerializableExtra("eventobj");
		assertEquals("504", event.paeventid);
		assertEquals("Keelung Rd.", event.address);
	}

	@Test
	public void notificationsOfSomeoneNotSignedInStayEmpty() throws Exception {
		// No signIn here, so the account provider answers every query with an empty cursor.
		Ultima_NotifcationList screen = Robolectric.buildActivity(Ultima_NotifcationList.class).setup().get();
		Community.drain();
		assertEquals(0, screen.getListView().getAdapter().getCount());
		// The assertion carries a message only when a dialog is left showing, so it fails in
		// exactly that case.
		assertNull(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? "a dialog left open" : null);
	}

	@Test
	public void friendsOnlineShowWhereTheyGoAndOpenOnTheMap() throws Exception {
		// The friends screen needs the Facebook link, which signIn's true argument puts in the
		// provider; friendsNeedALinkedFacebookAccount shows the screen without it.
		Community.signIn(Community.ANN, Community.ANN_TOKEN, true);
		Ultima_FriendList screen = Robolectric.buildActivity(Ultima_FriendList.class).setup().get();
		final ListView list = screen.findViewById(R.id.lv_friends_list);
		Community.await("the friends", () -> list.getAdapter().getCount() == 2);
		// most mileage first; Dan is offline
		assertEquals("Ben Chou", text(row(list, 0), R.id.tv_friend_name));
		assertEquals(String.format(app.getString(R.string.ids_string_golife_gototarget), "Taipei Zoo"),
				text(row(list, 0), R.id.tv_friend_target));
		// Only a friend sharing a destination shows a target and an arrival time; the second row's
		// arrival-time text stays empty.
		assertEquals(String.format(app.getString(R.string.ids_string_golife_arrival_time), "25"),
				text(row(list, 0), R.id.tv_friend_lefttime));
		assertEquals("Cathy Wu", text(row(list, 1), R.id.tv_friend_name));
		assertEquals("", text(row(list, 1), R.id.tv_friend_lefttime));

		click(list, 1);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(MapView_User.class.getName(), started.getComponent().getClassName());
		// The click hands the friend to MapView_User under "userobj", the shape the friend helper
		// in CommunityMapTest rebuilds.
		assertEquals(Community.CATHY, ((UserInfo) started.getSerializableExtra("userobj")).gid);
	}

	@Test
	public void friendsNeedALinkedFacebookAccount() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		Ultima_FriendList screen = Robolectric.buildActivity(Ultima_FriendList.class).setup().get();
		Community.drain();
		// Without the link the friends list view is never put in the layout, yet the screen still
		// shows its content.
		assertNull(screen.findViewById(R.id.lv_friends_list));
		assertNotNull(screen.findViewById(android.R.id.content));
	}

	@Test
	public void mileageRanksTheFriends() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, true);
		Ultima_MileageList screen = Robolectric.buildActivity(Ultima_MileageList.class).setup().get();
		final ListView list = screen.findViewById(R.id.lv_AllFriendsMileage);
		// Unlike the friends list, the ranking includes the offline friend, giving three rows
		// ordered by mileage, with the rank in its own column.
		Community.await("the ranking", () -> list.getAdapter().getCount() == 3);
		assertEquals("1", text(row(list, 0), R.id.tv_mileage_order));
		assertEquals("Ben Chou", text(row(list, 0), R.id.tv_mileage_name));
		// The mileage is shown with the 公里 (kilometre) suffix.
		assertEquals("980公里", text(row(list, 0), R.id.tv_mileage_mileage));
		assertEquals("Dan Huang", text(row(list, 1), R.id.tv_mileage_name));
		assertEquals("Cathy Wu", text(row(list, 2), R.id.tv_mileage_name));
		assertEquals("3", text(row(list, 2), R.id.tv_mileage_order));
	}

	@Test
	public void accountSettingsShowAndChangeTheProfile() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, true);
		ActivityController<PPGUltima_Setting> controller = Robolectric.buildActivity(PPGUltima_Setting.class).setup();
		PPGUltima_Setting screen = controller.get();
		// PPGUltima_Setting.MyPauserInfoOnLine is static and set once the profile request answers;
		// the condition also waits for the message preference's summary to be filled.
		Community.await("the profile", () -> PPGUltima_Setting.MyPauserInfoOnLine != null
				&& Community.CATHY != null && screen.findPreference("ultima_setting_user_motd").getSummary() != null);
		assertEquals("Driving to work", screen.findPreference("ultima_setting_user_motd").getSummary().toString());
		// The share-location summary comes from the Facebook variant of the option array; ANN's
		// stored setting picks entry 1.
		assertEquals(app.getResources().getStringArray(R.array.ultima_share_location_option_fb)[1],
				screen.findPreference("ultima_setting_share_list_location").getSummary().toString());

		// a new message of the day reaches the server and comes back
		android.preference.Preference motd = screen.findPreference("ultima_setting_user_motd");
		// A true return means the preference accepts the value; the request it sends is drained
		// before the server and the summary are checked.
		assertTrue(screen.onPreferenceChange(motd, "Stuck near the station"));
		Community.drain();
		assertEquals("Stuck near the station", CommunityServer.user(Community.ANN).getString("motd"));
		assertEquals("Stuck near the station", screen.findPreference("ultima_setting_user_motd").getSummary().toString());
		// hiding oneself
		assertTrue(screen.onPreferenceChange(screen.findPreference("ultima_setting_share_list_location"), "0"));
		Community.drain();
		assertEquals("0", CommunityServer.user(Community.ANN).getString("visible"));

		// These two preference clicks open MyReports and the mileage ranking; each start is
		// consumed by getNextStartedActivity as it is checked.
		screen.onPreferenceClick(screen.findPreference("ultima_setting_My_Events"));
		assertEquals(MyReports.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onPreferenceClick(screen.findPreference("ultima_setting_My_Mileage"));
		assertEquals(Ultima_MileageList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theIntroPagesTurnWithTapsAndEndAfterTheLast() throws Exception {
		Ultima_FlipActivity screen = Robolectric.buildActivity(Ultima_FlipActivity.class,
				new Intent(app, Ultima_FlipActivity.class).putExtra("fromWho", 3)).setup().get();
		android.widget.ViewFlipper pages = screen.findViewById(R.id.viewflipper);
		assertEquals(5, pages.getChildCount());
		// With fromWho 3 the flipper opens on child 1 of its five pages.
		assertEquals(1, pages.getDisplayedChild());
		int width = app.getResources().getDisplayMetrics().widthPixels;
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state: x = width −
		// 10 lands on the right edge and x = 10 on the left, the two sides onSingleTapUp uses to
		// go forward or back.
		android.view.MotionEvent right = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, width - 10, 100, 0);
		android.view.MotionEvent left = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 100, 0);
		screen.onSingleTapUp(right);
		assertEquals(2, pages.getDisplayedChild());
		screen.onSingleTapUp(left);
		assertEquals(1, pages.getDisplayedChild());
		// Three right taps from child 1 reach child 4, the last page; the screen stays open until
		// one more right tap finishes it.
		for (int i = 0; i < 3; i++)
			screen.onSingleTapUp(right);
		assertEquals(4, pages.getDisplayedChild());
		assertFalse(screen.isFinishing());
		screen.onSingleTapUp(right);
		assertTrue(screen.isFinishing());
	}
}

/*
 * Exercises the community features that sit on a map: the report and friend cards, the markers and
 * report flow of the navigation screen, the timed location upload and KPI beacon, the report tabs
 * and the Facebook sign-in from the settings. Tests share the Community helpers and
 * CommunityListsTest.event, build activities with Robolectric, and move time with ShadowLooper so
 * the screens' timers fire. Where the map views would post after native drawing, the tests post
 * the same messages to the screens' private ProcessHandler by reflection. tearDown stops the
 * upload and beacon timers before draining, then puts back openNavigation's registration and the
 * fix status.
 */
package tw.com.velrenia.nativeui.ultima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.TestDevice;
import com.pelnevan.PapagoJNI;

import services.CommunityKpi;
import services.CommunityServer;
import standin.ShadowPapagoJNI;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviStickyResult;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.nativeui.s1.NaviScene_S1;
import tw.com.velrenia.nativeui.s1.PPGSetting_S1;
import tw.com.velrenia.ultima.api.Facebook_Function;
import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.model.UserInfo;

/**
 * The community over the map: a report's card, a friend's card and "together", the road report
 * from the navigation screen with its photo, the location upload loop, the KPI beacon, the report
 * tabs and the Facebook login from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityMapTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Community.start(app);
		// the GPS fix: at Ann's place in Taipei
		PapagoJNI.longitude = 121517000;
		PapagoJNI.latitude = 25047000;
		TestDevice.signedWithSpeechCredential(app);
	}

	@After
	public void tearDown() throws Exception {
		// Both timers are switched off before the drain, since a running loop could keep sending
		// requests and hold the queues busy.
		PapagoJNI.EnableUltimaLocationUpdate(false);
		PapagoJNI.EnableUpdateEagoKPI(false);
		Community.drain();
		// Undoes the registration that openNavigation turns on.
		ShadowPapagoJNI.setRegistered(false);
		PapagoJNI.loc_status = 0;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static EventInfo event(String id) throws Exception {
		// Reused so both classes give the screens report records built the same way.
		return CommunityListsTest.event(id);
	}

	@Test
	public void aReportsCardThanksCancelsOpensCommentsAndNavigates() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		// browsed at from the list: the map is centred on the report
		EventInfo jam = event("501");
		PapagoJNI.Jni_UltimaEventBrowserMap(jam.snaplx, jam.snaply);
		MapView_Event screen = Robolectric.buildActivity(MapView_Event.class,
				new Intent(app, MapView_Event.class).putExtra("eventobj", jam)).setup().get();
		assertEquals("Zhongxiao W. Rd.", text(screen, R.id.Ultima_MyEvenets_Address));
		// the map view's redraws place the report's icon, its bottom middle on the report's point
		Field field = MapView_Event.class.getDeclaredField("ProcessHandler");
		// ProcessHandler is private to MapView_Event, so it is reached by reflection; each message
		// is followed by a second of looper time so the posted drawing runs.
		field.setAccessible(true);
		for (int draw = 0; draw < 2; draw++) {
			((Handler) field.get(screen)).sendEmptyMessage(3016);
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		}
		View marker = screen.findViewById(R.id.ll_rootlayout).findViewWithTag("501");
		View icon = marker.findViewById(R.id.iv_pop_event_img);
		// The icon is 32 × 32, so the checks below put the marker's left 16 px and its top 32 px
		// before the report's screen point: left + 32 / 2 = x and top + 32 = y.
		assertEquals(32, icon.getWidth());
		assertEquals(32, icon.getHeight());
		// The snapped point, cast to int, is turned into screen pixels by the engine; this is the
		// point the marker is anchored on.
		javaSPoint point = PapagoJNI.Jni_GetSrnCoordinateByJava(new javaSPoint((int) jam.snaplx, (int) jam.snaply));
		assertEquals(point.Pntx, marker.getLeft() + icon.getWidth() / 2);
		assertEquals(point.Pnty, marker.getTop() + icon.getHeight());
		assertEquals("Slow traffic near the station", text(screen, R.id.Ultima_MyEvenets_Message));
		// The comments button shows the count followed by the "messages" string, here the
		// fixture's two comments.
		assertEquals("2" + app.getString(R.string.ids_string_ultima_messages), text(screen, R.id.Ultima_Btn_Message));

		// thanks, once: the report's count and its reporter's
		screen.findViewById(R.id.Ultima_Btn_Like).performClick();
		// The button turns off as soon as it is tapped, before the answer arrives; the server then
		// raises the report's count to "4" and its reporter's (BEN's) total to 3.
		assertFalse(screen.findViewById(R.id.Ultima_Btn_Like).isEnabled());
		Community.drain();
		assertEquals("4", CommunityServer.event("501").getString("getthankscount"));
		assertEquals(3, CommunityServer.user(Community.BEN).getInt("thankscount"));
		// "it is over": with Cathy's earlier word... Ann's is the first
		screen.findViewById(R.id.Ultima_Btn_Cancel).performClick();
		Community.drain();
		assertEquals(Community.ANN, CommunityServer.event("501").getJSONArray("cancelledby").getString(0));

		// the comments, and the count they come back with
		screen.findViewById(R.id.Ultima_Btn_Message).performClick();
		// The comments screen is started for a result, so it is read with
		// getNextStartedActivityForResult; receiveResult then returns a MessageCount of 3 as if
		// three comments now existed.
		Intent comments = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Ultima_PPGEventMessage.class.getName(), comments.getComponent().getClassName());
		assertEquals("501", ((EventInfo) comments.getSerializableExtra("eventobj")).paeventid);
		shadowOf(screen).receiveResult(comments, 789654, new Intent().putExtra("MessageCount", 3));
		// the card is shown anew below the map
		android.widget.LinearLayout root = screen.findViewById(R.id.ll_rootlayout);
		// The rebuilt card is appended as the root layout's last child, so the new count is read
		// from that child; findViewById on the screen would return the first match in the tree.
		View card = root.getChildAt(root.getChildCount() - 1);
		assertEquals("3" + app.getString(R.string.ids_string_ultima_messages),
				((TextView) card.findViewById(R.id.Ultima_Btn_Message)).getText().toString());

		screen.findViewById(R.id.Ultima_Btn_NaviToEvent).performClick();
		// Navigating to the report starts NaviScene_Ultima and finishes the card screen.
		assertEquals(NaviScene_Ultima.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());

		// a jam report that gives a speed without its unit is still drawn
		EventInfo noUnit = event("501");
		noUnit.message = "報告內容 : 時速 : 30";
		MapView_Event other = Robolectric.buildActivity(MapView_Event.class,
				new Intent(app, MapView_Event.class).putExtra("eventobj", noUnit)).setup().get();
		((Handler) field.get(other)).sendEmptyMessage(3016);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertNotNull(other.findViewById(R.id.ll_rootlayout).findViewWithTag("501"));
	}

	@Test
	public void onesOwnReportCannotBeThankedOrCancelled() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		MapView_Event screen = Robolectric.buildActivity(MapView_Event.class,
				new Intent(app, MapView_Event.class).putExtra("eventobj", event("504"))).setup().get();
		assertEquals("Keelung Rd.", text(screen, R.id.Ultima_MyEvenets_Address));
		// ANN is report 504's reporter, so the card makes both buttons non-clickable.
		assertFalse(screen.findViewById(R.id.Ultima_Btn_Like).isClickable());
		assertFalse(screen.findViewById(R.id.Ultima_Btn_Cancel).isClickable());
		// performClick still calls a listener on a non-clickable view, so the server's unchanged
		// "5" shows that the screen itself declines to thank one's own report.
		screen.findViewById(R.id.Ultima_Btn_Like).performClick();
		Community.drain();
		assertEquals("5", CommunityServer.event("504").getString("getthankscount"));
	}

	/** A friend as the friends list hands them on ("userobj"). */
	private static UserInfo friend(String gid) throws Exception {
		// Mirrors CommunityListsTest.event for users; a record missing a key throws JSONException
		// and fails the test.
		JSONObject u = CommunityServer.user(gid);
		UserInfo user = new UserInfo();
		user.gid = gid;
		user.name = u.getString("name");
		user.profileIconId = u.getString("profile_icon_id");
		user.motd = u.getString("motd");
		user.visible = u.getString("visible");
		user.lx = u.getLong("lx");
		user.ly = u.getLong("ly");
		user.snapLx = u.getLong("snaplx");
		user.snapLy = u.getLong("snaply");
		user.mileage = u.getString("mileage");
		user.fbId = u.getString("fbid");
		user.lastUpdateTime = PapagoJNI.sdf_timezone_utc.parse(u.getString("lastupdatetime"));
		user.createTime = PapagoJNI.sdf_timezone_utc.parse(u.getString("createtime"));
		JSONObject status = u.optJSONObject("naviStatus");
		// Only a user whose naviStatus holds shareDest gets a shared destination: its name, lx and
		// ly go to details.first, second and third, and its eta to tag; BEN has one (Taipei Zoo,
		// eta 25), CATHY none.
		if (status != null && status.optJSONObject("shareDest") != null) {
			JSONObject share = status.getJSONObject("shareDest");
			user.session.profile.details.first = share.getJSONObject("destination").getString("name");
			user.session.profile.details.second = share.getJSONObject("destination").getString("lx");
			user.session.profile.details.third = share.getJSONObject("destination").getString("ly");
			user.session.profile.tag = share.getString("eta");
		}
		return user;
	}

	@Test
	public void aFriendsCardJoinsTheirTripTogether() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, true);
		MapView_User screen = Robolectric.buildActivity(MapView_User.class,
				new Intent(app, MapView_User.class).putExtra("userobj", friend(Community.BEN))).setup().get();
		assertEquals("Ben Chou", text(screen, R.id.ultima_update_user_tv_name));
		assertEquals(String.format(app.getString(R.string.ids_string_golife_gototarget), "Taipei Zoo"),
				text(screen, R.id.ultima_update_user_tv_desctop));
		Button together = screen.findViewById(R.id.ultima_update_user_btn_left);
		// With a shared destination the left button reads "together".
		assertEquals(app.getString(R.string.ids_together_btn_together), together.getText().toString());
		together.performClick();
		Community.drain();
		// Joining puts both users in the same group on the server, sets the engine's together flag
		// and the bShareDest preference, and opens the navigation screen.
		assertTrue(PapagoJNI.Ulitma_isTogether);
		String group = CommunityServer.user(Community.ANN).getString("togetherGroup");
		assertEquals(group, CommunityServer.user(Community.BEN).getString("togetherGroup"));
		assertTrue(app.getSharedPreferences("com.ixretix.M11General_preferences", 0).getBoolean("bShareDest", false));
		assertEquals(NaviScene_Ultima.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// a destination whose second coordinate is blank: the click ends there, and no navigation starts
		UserInfo blank = friend(Community.BEN);
		// details.third is the ly the friend helper copied from the destination.
		blank.session.profile.details.third = "";
		MapView_User other = Robolectric.buildActivity(MapView_User.class,
				new Intent(app, MapView_User.class).putExtra("userobj", blank)).setup().get();
		other.findViewById(R.id.ultima_update_user_btn_left).performClick();
		assertNull(shadowOf(other).getNextStartedActivity());
		Community.drain();

		// and leaving the group again, as the navigation screen's choices do
		PapagoJNI.Ultima_OOM_API.cancelTogether(PapagoJNI.Ultima_token);
		Community.drain();
		assertFalse(PapagoJNI.Ulitma_isTogether);
		assertFalse(CommunityServer.user(Community.ANN).has("togetherGroup"));
	}

	@Test
	public void aFriendWithoutADestinationCanBeDrivenTo() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, true);
		MapView_User screen = Robolectric.buildActivity(MapView_User.class,
				new Intent(app, MapView_User.class).putExtra("userobj", friend(Community.CATHY))).setup().get();
		assertEquals("Cathy Wu", text(screen, R.id.ultima_update_user_tv_name));
		Button go = screen.findViewById(R.id.ultima_update_user_btn_left);
		// Without a shared destination the left button offers navigation to this user and starts
		// NaviScene_Ultima straight away.
		assertEquals(app.getString(R.string.ids_string_ultima_navi_to_this), go.getText().toString());
		go.performClick();
		assertEquals(NaviScene_Ultima.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** The road under the car, as the navigation map view reports it to its screen on each draw. */
	/** The engine's road under the car, as the map view hands it to the screen after a draw. */
	private static javaSNaviStickyResult roadUnderCar(NaviScene_Ultima screen) throws Exception {
		// The result is returned too, so the photo-report test can compare the saved address with
		// strRoadinfo.
		javaSNaviStickyResult road = PapagoJNI.Jni_NaviGetStickyResult();
		// ProcessHandler is declared on NaviScene_S1, a base class of NaviScene_Ultima, and
		// getDeclaredField finds only a class's own fields, so the lookup names the base class.
		Field field = NaviScene_S1.class.getDeclaredField("ProcessHandler");
		field.setAccessible(true);
		((Handler) field.get(screen)).obtainMessage(3012, road).sendToTarget();
		ShadowLooper.idleMainLooper();
		return road;
	}

	private NaviScene_Ultima openNavigation() throws Exception {
		// Set before the screen is built, so the navigation screen starts as registered; tearDown
		// clears it.
		ShadowPapagoJNI.setRegistered(true);
		NaviScene_Ultima screen = Robolectric.buildActivity(NaviScene_Ultima.class).setup().get();
		// settle lets the screen's start-up work finish before the test drives it.
		TestDevice.settle();
		return screen;
	}

	/**
	 * The navigation map view redraws: after drawing the engine's frame (which needs native
	 * graphics) it has the screen place its overlays, reports first, then users (5002, 5001).
	 */
	private static void redraw(NaviScene_Ultima screen) throws Exception {
		Field field = NaviScene_S1.class.getDeclaredField("ProcessHandler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(screen);
		// Both messages are queued first and then run in that order by one idle of the main
		// looper.
		handler.sendEmptyMessage(5002);
		handler.sendEmptyMessage(5001);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theNavigationMapShowsTheUsersAndReportsAroundWithTheirCards() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		// the settings show users and reports on the map unless switched off
		Robolectric.buildActivity(PPGSetting_S1.class).setup();
		// a report in Taichung browsed to from its list, then navigation: the map follows the car
		PapagoJNI.Jni_UltimaEventBrowserMap(120690000, 24140000);
		NaviScene_Ultima screen = openNavigation();
		PapagoJNI.Jni_StartNavigation();
		// updateLocation sends one upload at once instead of waiting for the timer; the drain
		// waits for its answer to be stored.
		PapagoJNI.Ultima_OOM_API.updateLocation();
		Community.drain();
		// the screen takes the upload's answer every 10 s, and places it on the next redraws
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
		redraw(screen);
		redraw(screen);
		// Markers are tagged with the user's gid or the report's id, so findViewWithTag finds each
		// one in m_pauser_event_layer.
		View ben = screen.m_pauser_event_layer.findViewWithTag(Community.BEN);
		View cathy = screen.m_pauser_event_layer.findViewWithTag(Community.CATHY);
		assertNotNull("Ben's marker", ben);
		assertNotNull("Cathy's marker", cathy);
		assertNull("Eve hides herself", screen.m_pauser_event_layer.findViewWithTag("1005"));
		assertNotNull("the parade's marker", screen.m_pauser_event_layer.findViewWithTag("505"));
		assertNull("Taichung is off the screen", screen.m_pauser_event_layer.findViewWithTag("506"));
		assertNull("so is Keelung Rd.", screen.m_pauser_event_layer.findViewWithTag("504"));

		// Ben's card
		ben.performClick();
		// remindwindow is the private popup that holds a user's card; its content view is read
		// directly.
		Field field = NaviScene_Ultima.class.getDeclaredField("remindwindow");
		field.setAccessible(true);
		View card = ((android.widget.PopupWindow) field.get(screen)).getContentView();
		// The card puts a leading space before the name and the thanks count, and a plus sign
		// before the count.
		assertEquals(" Ben Chou", ((TextView) card.findViewById(R.id.tv_pop_username)).getText().toString());
		assertEquals("Heading south", ((TextView) card.findViewById(R.id.tv_pop_user_mem)).getText().toString());
		assertEquals(" +2", ((TextView) card.findViewById(R.id.tv_pop_user_get_thanks_count)).getText().toString());
		card.findViewById(R.id.btn_pop_user_close).performClick();

		// the jam report's card, and thanks from it
		redraw(screen);
		// Clicking the report's marker fills the screen's own report card, whose thanks button
		// reaches the server as MapView_Event's does, taking the count to "4".
		screen.m_pauser_event_layer.findViewWithTag("501").performClick();
		assertEquals("Zhongxiao W. Rd.", text(screen, R.id.Ultima_MyEvenets_Address));
		screen.findViewById(R.id.Ultima_Btn_Like).performClick();
		Community.drain();
		assertEquals("4", CommunityServer.event("501").getString("getthankscount"));
	}

	@Test
	public void aRoadReportNeedsAGpsFix() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		NaviScene_Ultima screen = openNavigation();
		PapagoJNI.loc_status = 0;
		// With loc_status 0 the report button only shows the no-GPS alert; mPopupMain, the type
		// menu, stays null.
		screen.onUltimaReport(null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(app.getString(R.string.ids_native_string_ultima_sorrynogps), shadowOf(alert).getMessage().toString());
		assertNull(screen.mPopupMain);
	}

	@Test
	public void aRoadReportWithAPhotoReachesTheServer() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		NaviScene_Ultima screen = openNavigation();
		PapagoJNI.loc_status = 2;
		// The road under the car is posted to the screen before reporting; its strRoadinfo is what
		// the report should carry as its address.
		javaSNaviStickyResult road = roadUnderCar(screen);
		new File(Papago.photoDirectory).mkdirs();

		// the type menu (it takes the GPS fix), then the jam's details: heavy
		PapagoJNI.longitude = 121517000;
		PapagoJNI.latitude = 25047000;
		// Each step opens the popup the next one acts in: the type menu (mPopupMain) before the
		// jam button, and the jam's detail popup (mPopupDetail) before the heavy button.
		screen.onUltimaReport(null);
		assertNotNull(screen.mPopupMain);
		screen.Ultima_onReport_jam(null);
		assertNotNull(screen.mPopupDetail);
		screen.onUltima_ReportDetailActionButton2(null);

		// a photo from the camera; a first shot that the camera left unreadable is refused
		screen.onTakePicButton(null);
		assertEquals(app.getString(R.string.ids_string_ultima_use_camera),
				ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
		// Item 0 of the picture-source list is the camera; clicking it starts ACTION_IMAGE_CAPTURE
		// for a result, with the file to write named in EXTRA_OUTPUT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A one-byte file cannot be decoded once Robolectric's bitmap decoder rejects invalid
		// data, so the first result ends in the failed-photo toast.
		java.nio.file.Files.write(shot.toPath(), new byte[] { 0 });
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device's decoder
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.ids_ipoi_TakePhothFailed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// A real 64 × 48 JPEG is then written to the same file and the same result is delivered
		// again, and the screen accepts it.
		BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(picture, "jpg", shot);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

		((EditText) screen.view1.findViewById(R.id.Ultima_ReportDiscussEditText)).setText("Queue to the ramp");
		// Ids are compared before and after the send, so the single new id is the report just
		// made.
		List<String> before = CommunityServer.eventIds();
		screen.onReportButton(null);
		Community.drain();
		List<String> added = new ArrayList<String>(CommunityServer.eventIds());
		added.removeAll(before);
		assertEquals(1, added.size());
		JSONObject report = CommunityServer.event(added.get(0));
		assertEquals("jam_heavy", report.getString("type"));
		assertEquals(road.strRoadinfo, report.getString("address"));
		assertEquals("Queue to the ramp", report.getString("message"));
		// lx is the fix set above, in millionths of a degree (121517000), and the photo is stored
		// under the new report's id.
		assertEquals("121517000", report.getString("lx"));
		assertEquals(Community.ANN, report.getString("reporterid"));
		assertNotNull("the photo", CommunityServer.photo(added.get(0)));
		assertTrue(report.getString("photo_url").endsWith("/paevents/" + added.get(0) + "/photo"));
	}

	@Test
	public void theNavigationScreenUploadsTheGpsFixAndBringsTheUsersAndReportsAround() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		openNavigation();
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(121.5185);
		// A fix at 121.5185° E, 25.0475° N is fed to the LocationManager; twenty seconds of looper
		// time let the navigation screen's upload timer fire.
		fix.setLatitude(25.0475);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
		Community.await("the upload", () -> PapagoJNI.Ultima_PALocation.paUsers.size() > 0);
		Community.drain();

		// the server took the position
		assertEquals(String.valueOf((int) (121.5185 * 1E6)), CommunityServer.user(Community.ANN).getString("lx"));
		// Ben and Cathy are around and online; Eve hides herself
		List<String> around = new ArrayList<String>();
		for (UserInfo user : PapagoJNI.Ultima_PALocation.paUsers)
			around.add(user.gid);
		assertEquals(2, around.size());
		assertTrue(around.contains(Community.BEN) && around.contains(Community.CATHY));
		// every open report within the 250 km asked for
		assertEquals(6, PapagoJNI.Ultima_PALocation.paEvents.size());
		assertEquals("505", PapagoJNI.Ultima_PALocation.paEvents.get(0).paeventid);
		assertEquals(2, PapagoJNI.Ultima_PALocation.fbFriends.size());
		assertEquals("Cathy Wu commented on a report you follow", PapagoJNI.Ultima_PALocation.lastNotification.msgString);
		// ULTIMA_togetherCount is kept as text; it is "0" because nobody has joined a group.
		assertEquals("0", PapagoJNI.ULTIMA_togetherCount);
		// the next upload is due again in 20 s
		ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
		Community.drain();
		// After the second timed upload, Ultima_track holds nothing.
		assertEquals(0, PapagoJNI.Ultima_track.length());
	}

	@Test
	public void withoutSignInTheLoopOnlyAsksForTheReportsAround() throws Exception {
		// No signIn, so the upload carries no session; the answer still fills paEvents with the
		// six open reports, but with no users.
		PapagoJNI.Ultima_OOM_API.updateLocation();
		Community.await("the public answer", () -> PapagoJNI.Ultima_PALocation.paEvents.size() > 0);
		assertEquals(0, PapagoJNI.Ultima_PALocation.paUsers.size());
		assertEquals(6, PapagoJNI.Ultima_PALocation.paEvents.size());
	}

	@Test
	public void theKpiBeaconReachesTheRoadEventService() throws Exception {
		// CommunityKpi is not reset by Community.start, so beacons from earlier tests may remain;
		// the test counts them first and waits for one more.
		int before = CommunityKpi.beacons().size();
		PapagoJNI.strIMEI = "356938035643809";
		PapagoJNI.EnableUpdateEagoKPI(true);
		// Thirty seconds of looper time let the beacon timer fire; the beacon's sending is then
		// awaited.
		ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
		Community.await("the beacon", () -> CommunityKpi.beacons().size() > before);
		// The newest beacon is the last in the list; it carries the device type and the IMEI set
		// above.
		JSONObject beacon = CommunityKpi.beacons().get(CommunityKpi.beacons().size() - 1);
		assertEquals("Android", beacon.getString("Device"));
		assertEquals("356938035643809", beacon.getString("DeviceID"));
	}

	@Test
	public void theReportTabsOpenOnTheAskedTab() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		Ultima_PPGTabEventList screen = Robolectric.buildActivity(Ultima_PPGTabEventList.class,
				new Intent(app, Ultima_PPGTabEventList.class).putExtra("TabStartPage", "MyReports")).setup().get();
		TabHost tabs = screen.getTabHost();
		// TabStartPage chooses the tab by its tag; the tabs at positions 0 and 1 are
		// RouteEventList and EventList.
		assertEquals("MyReports", tabs.getCurrentTabTag());
		tabs.setCurrentTab(0);
		assertEquals("RouteEventList", tabs.getCurrentTabTag());
		tabs.setCurrentTab(1);
		assertEquals("EventList", tabs.getCurrentTabTag());
		// Lets any request the tabs' pages started finish within this test.
		Community.drain();
	}

	@Test
	public void theFacebookLoginFromTheSettingsEndsCancelled() throws Exception {
		ShadowPapagoJNI.setRegistered(true);
		PPGSetting_S1 settings = Robolectric.buildActivity(PPGSetting_S1.class,
				new Intent(app, PPGSetting_S1.class).putExtra("WhichUser", 1)).setup().get();
		// the account chooser: Facebook, then keep the iPOIs or not
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// With WhichUser 1 the settings open the account chooser as the screen starts.
		assertTrue(chooser.isShowing());
		View chooserView = shadowOf(chooser).getView();
		chooserView.findViewById(R.id.btn_whichuser_fb).performClick();
		AlertDialog drop = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ids_string_ask_drop_ipoi), shadowOf(drop).getMessage().toString());
		// Answering with the negative button and then idling the looper lets the settings start
		// the login screen.
		drop.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Facebook_Function.class.getName(), login.intent.getComponent().getClassName());
		// The login screen is started for a result, with 5481 as both its request code and its
		// Command extra.
		assertEquals(5481, login.requestCode);
		assertEquals(5481, login.intent.getIntExtra("Command", 0));

		// the login stand-in signs nobody in: the login screen ends cancelled
		Facebook_Function facebook = Robolectric.buildActivity(Facebook_Function.class, login.intent).setup().get();
		// Built from the same intent, the login screen finishes without signing anyone in; its
		// result code 5485 and its obj text are handed back to the settings.
		ShadowLooper.idleMainLooper();
		assertTrue(facebook.isFinishing());
		assertEquals(5485, shadowOf(facebook).getResultCode());
		assertEquals("onActivityResult get result code : 0 (User Not Allow)",
				shadowOf(facebook).getResultIntent().getStringExtra("obj"));
		shadowOf(settings).receiveResult(login.intent, 5485, shadowOf(facebook).getResultIntent());
		// The settings stay open, no Facebook properties are stored, and Ultima_gid keeps the
		// empty value Community.start set.
		assertFalse(settings.isFinishing());
		assertNull(((Papago) PapagoJNI.mActivity).getFacebookProperties());
		assertEquals("", PapagoJNI.Ultima_gid);
	}

	@Test
	public void theDestinationDialogSharesTheDestinationAndLeavesTheGroup() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		NaviScene_Ultima screen = openNavigation();
		// joinTogether with BEN's gid and ANN's token puts ANN in a group, which makes the dialog
		// show the share box.
		PapagoJNI.Ultima_OOM_API.joinTogether(Community.BEN, Community.ANN_TOKEN);
		Community.drain();
		assertTrue(PapagoJNI.Ulitma_isTogether);
		screen.onNaviFuncNaviClick(null);
		View choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		android.widget.CheckBox share = choices.findViewById(R.id.cbtvTogether);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.setChecked(true);
		// Checking the box writes bShareDest at once, before the dialog is confirmed.
		assertTrue(app.getSharedPreferences("com.ixretix.M11General_preferences", 0).getBoolean("bShareDest", false));
		// Setting the point as the target takes ANN out of the group on the server and clears the
		// engine's flag.
		choices.findViewById(R.id.ultima_set_as_target_point).performClick();
		Community.drain();
		assertFalse(PapagoJNI.Ulitma_isTogether);
		assertFalse(CommunityServer.user(Community.ANN).has("togetherGroup"));
	}

	@Test
	public void theMapBrowserReportsTheSearchHitUsedAndNavigates() throws Exception {
		Community.signIn(Community.ANN, Community.ANN_TOKEN, false);
		tw.com.velrenia.nativeui.ppgclass.javaSGisObjects zoo = new tw.com.velrenia.nativeui.ppgclass.javaSGisObjects();
		zoo.wcsName = "Taipei Zoo";
		zoo.wcsCity = "Taipei City";
		zoo.wcsTown = "Wenshan";
		zoo.pntPnt_X = zoo.pntFix_X = 121580000;
		zoo.pntPnt_Y = zoo.pntFix_Y = 24998000;
		// The keyword and hit number travel with the point and come back in the logged search hit.
		Intent intent = new Intent(app, MapView_Ultima.class).putExtra("gisobj", zoo).putExtra("GoLife", true)
				.putExtra("keyword", "zoo").putExtra("hitnumber", 2);
		MapView_Ultima screen = Robolectric.buildActivity(MapView_Ultima.class, intent).setup().get();
		// The navigate button shows the routing dialog, titled with the point's name.
		screen.onMapViewNaviClick(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(app.getString(R.string.ids_native_routing_setas), "Taipei Zoo"),
				shadowOf(dialog).getMessage().toString());
		View choices = shadowOf(dialog).getView();
		// Ann shows herself, so she may share where she goes; she has no Facebook link to post with
		assertEquals(View.VISIBLE, choices.findViewById(R.id.cbtvTogether).getVisibility());
		assertFalse(choices.findViewById(R.id.ultima_set_as_post_point).isEnabled());
		choices.findViewById(R.id.ultima_set_as_target_point).performClick();
		// The search hit is sent in the background, so it is awaited; resultindex is the hit
		// number as text, "2".
		Community.await("the search hit", () -> CommunityServer.searchHits().size() == 1);
		JSONObject hit = CommunityServer.searchHits().get(0);
		assertEquals("zoo", hit.getString("query"));
		assertEquals("2", hit.getString("resultindex"));
		assertEquals("navi", hit.getString("action"));
		assertEquals(Community.ANN, hit.getString("gid"));
		// Navigation opens whichever scene class Papago.getNaviSceneClass returns.
		assertEquals(Papago.getNaviSceneClass().getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}

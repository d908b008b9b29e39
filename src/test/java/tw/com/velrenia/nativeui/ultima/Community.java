package tw.com.velrenia.nativeui.ultima;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.ixretix.Papago;
import com.ixretix.TestDevice;
import com.pelnevan.PapagoJNI;

import services.CommunityServer;
import services.ServiceHost;
import tw.com.velrenia.ultima.model.PALocationInfo;
import tw.com.velrenia.ultima.model.RecentPAEventsInfo;

/**
 * The community screens' test device: the engine, the community API's replacement started anew,
 * and the account app (content provider com.goyourlife.account) that signs a community user in.
 */
final class Community {
	/** The users of stubs/services/data/community/users.json. */
	static final String ANN = "1001", ANN_TOKEN = "tok-ann-5f2c", BEN = "1002", CATHY = "1003";

	private Community() {
	}

	/** Engine and services up, the server's data as in its files, nobody signed in. */
	static Papago start(Application app) throws Exception {
		Papago papago = TestDevice.startEngine(app);
		// what the engine host's start opened (the registration pages) is not the community's
		org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();
		ServiceHost.start();
		// no beacon timer left running by an earlier class's navigation screen
		PapagoJNI.EnableUpdateEagoKPI(false);
		drain();
		CommunityServer.reset();
		AccountProvider.user = null;
		AccountProvider.token = null;
		AccountProvider.facebook = null;
		Robolectric.setupContentProvider(AccountProvider.class, "com.goyourlife.account");
		PapagoJNI.Ultima_gid = "";
		PapagoJNI.Ultima_token = "";
		PapagoJNI.Ultima_navisession = null;
		PapagoJNI.Ultima_PALocation = new PALocationInfo();
		PapagoJNI.Ultima_RecentlyPAEvents_Info = new RecentPAEventsInfo();
		return papago;
	}

	/**
	 * Signs the user in as the account app does: its provider gives the user's community record,
	 * the sign-in token and (facebook) the linked Facebook account, and the engine host keeps the
	 * community session (PapagoJNI.Ultima_gid and Ultima_token).
	 */
	static void signIn(String gid, String token, boolean facebook) throws Exception {
		JSONObject user = CommunityServer.user(gid);
		StringBuilder yaml = new StringBuilder();
		for (String key : new String[] { "createtime", "fbid", "getthankscount", "gid", "lastupdatetime", "lx", "ly",
				"mileage", "motd", "name" })
			yaml.append(key).append(": '").append(user.optString(key).replace("'", "''")).append("'\n");
		yaml.append("naviStatus: ''\n");
		for (String key : new String[] { "profile_icon_id", "snaplx", "snaply", "speed", "thankscount", "visible" })
			yaml.append(key).append(": '").append(user.optString(key).replace("'", "''")).append("'\n");
		AccountProvider.user = yaml.toString();
		AccountProvider.token = token;
		AccountProvider.facebook = facebook
				? "gid: '" + gid + "'\nfacebookID: '" + user.optString("fbid") + "'\nfacebookAccessToken: 'fb-token-" + gid + "'\n"
				: null;
		PapagoJNI.Ultima_gid = gid;
		PapagoJNI.Ultima_token = token;
	}

	/** Lets the main looper and the community API's workers run until the condition holds. */
	static void await(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Waits until the community API's request and location queues are idle, then runs what they posted. */
	static void drain() throws Exception {
		await("the community requests", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !busy("requestBusy") && !busy("locationBusy");
			}
		});
		ShadowLooper.idleMainLooper();
	}

	private static boolean busy(String name) {
		try {
			Field field = PapagoJNI.UCR.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.getBoolean(PapagoJNI.UCR);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The account app's provider: one text value a key, as the app reads them (the community
	 * user's record and the Facebook link as YAML, the sign-in token as text); the program's
	 * saveUltimaUser writes the record back.
	 */
	public static class AccountProvider extends ContentProvider {
		static String user, token, facebook;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			String value = path.equals("/me/features/ultima/properties") ? user
					: path.equals("/me/token") ? token
					: path.equals("/me/account/facebook/properties") ? facebook : null;
			MatrixCursor cursor = new MatrixCursor(new String[] { "value" });
			if (value != null)
				cursor.addRow(new Object[] { value });
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			if (!uri.getPath().equals("/me/features/ultima/properties"))
				return 0;
			user = values.getAsString("com.goyourlife.account.features.ultima.properties");
			return 1;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}
}

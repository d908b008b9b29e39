/*
 * Exercises the map update flow under Robolectric. It covers the settings screen's automatic
 * check, the main menu's offer dialog, resumed and failing downloads, and unpacking into the map
 * folder. It also covers the first-start download when map folders are missing, the engine's
 * traffic-file download, and the zip extractor's progress reports. Each test starts the service
 * host and the engine in start() and records the engine's map version in `installed`. Because
 * checks and downloads finish later, the tests drive dialogs through tap and poll outcomes with
 * waitFor. The test that points services.data at its own folder restores the old value in finally,
 * so later tests see the usual server data.
 */
package tw.com.velrenia.nativeui.s1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretix.IMapPreferenceActivity;
import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.TestDevice;
import com.ixretix.VersionManager;
import com.pelnevan.PapagoJNI;
import com.pelnevan.download.FileDownloader;
import com.pelnevan.objs.VersionData;

import services.ServiceHost;
import tw.com.velrenia.log.ZipExtractor;
import tw.com.velrenia.nativeui.PPGFindResultList;
import tw.com.velrenia.nativeui.PPGTMCList_Combo;
import tw.com.velrenia.storage.FileUtil;

/** Map updates through the map update server's replacement, and the traffic (TMC) file. */
@RunWith(RobolectricTestRunner.class)
public class MapUpdateTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The map version the engine reports before a test changes anything; failure paths assert that
	 * the stored version still equals it.
	 */
	private String installed;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void start() throws Exception {
		ServiceHost.start();
		TestDevice.startEngine(app);
		installed = PapagoJNI.Jni_GetPPGOption().strMapVersion;
		// a new process starts with downloads allowed
		FileDownloader.shouldContinue = true;
	}

	/**
	 * Clicks one of the dialog's buttons, then runs TestDevice.settle so that whatever the click
	 * queued has happened before the caller's next assertion.
	 */
	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		TestDevice.settle();
	}

	/**
	 * Polls the condition up to 200 times with a 50 ms sleep and a settle between tries, about 10
	 * seconds in all, and stops as soon as it holds. The final assertTrue calls it once more, so a
	 * condition still false after the last round fails the test instead of returning quietly.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			TestDevice.settle();
		}
		assertTrue(done.call());
	}

	/** The row of that preference on the settings screen. */
	private static int row(IMapPreferenceActivity settings, int key) {
		// Walks the settings list's adapter and returns the first position whose item is a
		// Preference with the key string of that resource id. Non-preference items are skipped by
		// the instanceof check, and a key absent from the list throws AssertionError rather than
		// returning -1.
		ListAdapter rows = settings.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Preference
					&& settings.getString(key).equals(((Preference) rows.getItem(i)).getKey()))
				return i;
		throw new AssertionError("no row " + settings.getString(key));
	}

	private static String summary(IMapPreferenceActivity settings) {
		ListView list = settings.getListView();
		int i = row(settings, R.string.prefIMapUpdateCurrVerKey);
		// Builds the row's view from the adapter, as the list would, and reads the standard
		// summary TextView inside it.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.summary)).getText().toString();
	}

	@Test
	public void theAutoCheckOffersTheNewestMapAndTheUpdateResumesAndInstallsIt() throws Exception {
		IMapPreferenceActivity settings = Robolectric.buildActivity(IMapPreferenceActivity.class).setup().get();
		// Before any update, the current-version row's summary equals the version the engine
		// reported in start().
		assertEquals(installed, summary(settings));
		ListView list = settings.getListView();
		int check = row(settings, R.string.prefIMapUpdateAutoCheckKey);
		// Clicking the auto-check row sets it; the next line shows that the choice lands in the
		// "version" preferences file under isCheckBoxChecked.
		list.performItemClick(list.getAdapter().getView(check, null, list), check, check);
		assertTrue(app.getSharedPreferences("version", 0).getBoolean("isCheckBoxChecked", false));

		// With auto-check on, starting the main menu leads to the offer dialog that offer() waits
		// for.
		Robolectric.buildActivity(MainMenu_S1.class).setup();
		AlertDialog offer = offer();

		// an earlier download stopped part-way: the first third of the package is on the device
		File root = app.getExternalFilesDir(null);
		// A third of the package is written under the package's own file name, so the update meets
		// a partial file; for example, a 300-byte package leaves 100 bytes on the device.
		byte[] pack = mapPackage();
		try (FileOutputStream partial = new FileOutputStream(new File(root, "M11_TW_2024Q3.zip"))) {
			partial.write(pack, 0, pack.length / 3);
		}
		tap(offer, AlertDialog.BUTTON_POSITIVE);
		VersionManager stored = new VersionManager(app);
		// Success means two things: VersionManager holds the new version, and the downloaded zip
		// has been removed after unpacking.
		waitFor(() -> "2024Q3v1.000".equals(stored.getMapVersion()) && !new File(root, "M11_TW_2024Q3.zip").exists());
		File maps = new File(root, "NaviFolder/M11General/Maps");
		assertTrue(new String(Files.readAllBytes(new File(maps, "version.json").toPath()), "UTF-8").contains("2024Q3v1.000"));
		assertTrue(new File(maps, "places.json").isFile());
		// No tmp folder is left in the files root once the update is done.
		assertFalse(new File(root, "tmp").exists());
		assertEquals(app.getString(R.string.toastIMapUpdateCompleteSuccess), ShadowToast.getTextOfLatestToast());
		// the installed map is the newest now: neither it nor an older one is offered; an answer
		// that is no version record gives none
		assertFalse(stored.isMapNeedUpdate("M11_TW_2024Q3v1.000") || stored.isMapNeedUpdate("M11_TW_2024Q2v1.000"));
		assertNull(VersionData.fromJson("not json"));

		// the next start runs on the new map
		Robolectric.buildActivity(Papago.class).setup();
		TestDevice.settle();
		// A settings screen built after the restart shows the new version in its summary.
		assertEquals("2024Q3v1.000", summary(Robolectric.buildActivity(IMapPreferenceActivity.class).setup().get()));
	}

	/** The newest map package, as the map server gives it. */
	private static byte[] mapPackage() throws Exception {
		// Reads the whole package over HTTP into memory; the tests use these bytes to place
		// partial, damaged or oversized files on the device.
		try (InputStream in = new URL("http://mapupdate.example/maps/M11_TW_2024Q3.zip").openStream()) {
			return in.readAllBytes();
		}
	}

	/** The main menu's offer of the newest map, once its version check, made off the UI thread, is in. */
	private static AlertDialog offer() throws Exception {
		// Matches the latest alert dialog by its exact message, so another dialog that happens to
		// be latest keeps the wait going.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "檢查到新版地圖，要更新嗎？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aDamagedPackageOrAFailedDownloadEndsTheUpdateWithAMessage() throws Exception {
		// Turns auto-check on directly in the preferences file instead of through the settings
		// screen.
		app.getSharedPreferences("version", 0).edit().putBoolean("isCheckBoxChecked", true).commit();
		byte[] pack = mapPackage();
		File kept = new File(app.getExternalFilesDir(null), "M11_TW_2024Q3.zip");
		// a whole package on the device whose places file is damaged: it is unpacked, not fetched
		byte[] damaged = pack.clone();
		// Decodes the zip bytes as ISO-8859-1, which maps each byte to one char, so the string
		// index of the places.json name equals its byte offset. The fill then zeroes 200 bytes
		// starting 100 past the end of the name; a name ending at offset 5000 zeroes bytes 5100 to
		// 5299.
		int at = new String(pack, "ISO-8859-1").indexOf("places.json") + "places.json".length() + 100;
		java.util.Arrays.fill(damaged, at, at + 200, (byte) 0);
		Files.write(kept.toPath(), damaged);
		MainMenu_S1 menu = Robolectric.buildActivity(MainMenu_S1.class).setup().get();
		AlertDialog first = offer();
		tap(first, AlertDialog.BUTTON_POSITIVE);
		// the progress dialog (115) is let go
		waitFor(() -> "下載失敗".equals(ShadowToast.getTextOfLatestToast()) && shadowOf(menu).getDialogById(115) == null);

		// a file longer than the package: the server refuses to resume it
		Files.write(kept.toPath(), java.util.Arrays.copyOf(pack, pack.length + 10));
		// Counts the toasts so far, so the wait below accepts only a failure toast shown after
		// this point, not the one from the first attempt.
		int toasts = ShadowToast.shownToastCount();
		// Clears ischecked in the version preferences before the main menu starts again; the test
		// expects a second offer after this.
		app.getSharedPreferences("version", 0).edit().putBoolean("ischecked", false).commit();
		MainMenu_S1 again = Robolectric.buildActivity(MainMenu_S1.class).setup().get();
		// Waits until a dialog other than the first offer is latest, so offer() below cannot
		// return the already answered one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		tap(offer(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.shownToastCount() > toasts && "下載失敗".equals(ShadowToast.getTextOfLatestToast())
				&& shadowOf(again).getDialogById(115) == null);
		// Neither failure changes the stored map version.
		assertEquals(installed, new VersionManager(app).getMapVersion());
	}

	/** Starts the program on a device where that folder is gone; the download dialog it shows. */
	private AlertDialog startWithoutMap(String gone) throws Exception {
		// Deletes the given folder under the external files root, then starts Papago, accepts the
		// no-map dialog that follows, and returns the next dialog. That dialog's message is
		// checked to be the download-over-network warning.
		FileUtil.deleteRecursively(new File(app.getExternalFilesDir(null), gone));
		Robolectric.buildActivity(Papago.class).setup();
		// the dialog opens once the version check has its answer
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.alert_DIALOG_MSG_NONAVI_DOWNLOADMAP)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog noMap = ShadowAlertDialog.getLatestAlertDialog();
		tap(noMap, AlertDialog.BUTTON_POSITIVE);
		AlertDialog overMobile = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_dialog_downmapfile_usingnerwork), shadowOf(overMobile).getMessage().toString());
		return overMobile;
	}

	@Test
	public void aFirstStartWithoutAMapDownloadsAndUnpacksTheMapFolder() throws Exception {
		// Accepting the network warning brings up the no-Wi-Fi dialog, which is accepted in turn.
		tap(startWithoutMap("NaviFolder"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog noWifi = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_DIALOG_MSG_NOWIFI_DOWNLOADMAP), shadowOf(noWifi).getMessage().toString());
		tap(noWifi, AlertDialog.BUTTON_POSITIVE);
		File root = app.getExternalFilesDir(null);
		File maps = new File(root, "NaviFolder/M11General/Maps");
		waitFor(() -> app.getString(R.string.toastIMapUpdateCompleteSuccess).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new String(Files.readAllBytes(new File(maps, "version.json").toPath()), "UTF-8").contains("2024Q3v1.000"));
		// Besides Maps, the package also creates the Organic folder under M11General.
		assertTrue(new File(root, "NaviFolder/M11General/Organic").isDirectory());
		// the installed package's version is kept
		waitFor(() -> "2024Q3v1.000".equals(new VersionManager(app).getMapVersion()));

		// the next start finds the map folder and runs on it: a phone search finds its places
		Robolectric.buildActivity(Papago.class).setup();
		TestDevice.settle();
		// The engine started by the new Papago run reports the downloaded version.
		assertEquals("2024Q3v1.000", PapagoJNI.Jni_GetPPGOption().strMapVersion);
		MainMenu_S1 menu = Robolectric.buildActivity(MainMenu_S1.class).setup().get();
		// This main menu button opens a dialog with a username_edit field for the number; the
		// first name in the result list must come from the new map's places.
		menu.findViewById(R.id.bt_mainmenu_10).performClick();
		AlertDialog phone = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) phone.findViewById(R.id.username_edit)).setText("0223815226");
		tap(phone, AlertDialog.BUTTON_POSITIVE);
		// The search's started intent is taken from the menu and the activity is built from it,
		// since Robolectric records started activities but does not launch them.
		PPGFindResultList found = Robolectric.buildActivity(PPGFindResultList.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ListView list = found.findViewById(R.id.just_list);
		assertEquals("臺北車站", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.Name)).getText().toString());
	}

	@Test
	public void aMapFolderThatLostItsMapsGetsThemAndKeepsTheSavedPlaces() throws Exception {
		File root = app.getExternalFilesDir(null);
		// A one-byte file under Save with known content; only the Maps folder is deleted below,
		// and this byte must survive the download.
		File saved = new File(root, "NaviFolder/M11General/Save/PPGPOIX7_MyPOI.DAT");
		saved.getParentFile().mkdirs();
		Files.write(saved.toPath(), new byte[] { 7 });
		tap(startWithoutMap("NaviFolder/M11General/Maps"), AlertDialog.BUTTON_POSITIVE);
		// Accepts the no-Wi-Fi dialog that follows the network warning.
		tap(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> app.getString(R.string.toastIMapUpdateCompleteSuccess).equals(ShadowToast.getTextOfLatestToast()));
		File maps = new File(root, "NaviFolder/M11General/Maps");
		assertTrue(new String(Files.readAllBytes(new File(maps, "version.json").toPath()), "UTF-8").contains("2024Q3v1.000"));
		assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void aPackageTheServerDoesNotHoldEndsTheUpdateWithAMessage() throws Exception {
		// the server is given the version records but not yet the package that the newest names
		File given = tmp.newFolder("data");
		// The temporary data folder holds only mapupdate/versions.json, copied from the service
		// host's data, so the server can name the new package but has no file to send.
		new File(given, "mapupdate").mkdirs();
		Files.copy(new File(ServiceHost.data("mapupdate"), "versions.json").toPath(), new File(given, "mapupdate/versions.json").toPath());
		// Keeps the previous services.data value so that finally can restore it, or clear it if it
		// was unset.
		String data = System.getProperty("services.data");
		System.setProperty("services.data", given.getPath());
		try {
			app.getSharedPreferences("version", 0).edit().putBoolean("isCheckBoxChecked", true).commit();
			Robolectric.buildActivity(MainMenu_S1.class).setup();
			tap(offer(), AlertDialog.BUTTON_POSITIVE);
			waitFor(() -> "伺服器取得檔案錯誤，請稍後再試".equals(ShadowToast.getTextOfLatestToast()));
			// the downloader reports the server's refusal as a failure and keeps no file
			String[] outcome = { null };
			// Calls the downloader directly for the same missing package, to check the listener's
			// outcome and that no file is written into the target folder.
			FileDownloader.getInstance().download("http://mapupdate.example/maps/M11_TW_2024Q3.zip", tmp.getRoot().getPath(),
					new FileDownloader.DownloadListener() {
						public void onSuccess() { outcome[0] = "success"; }
						public void onProgress(int progress) {}
						public void onFailure() { outcome[0] = "failure"; }
					});
			waitFor(() -> outcome[0] != null);
			assertEquals("failure", outcome[0]);
			assertFalse(new File(tmp.getRoot(), "M11_TW_2024Q3.zip").exists());
		} finally {
			if (data == null)
				System.clearProperty("services.data");
			else
				System.setProperty("services.data", data);
		}
		// After the failure, the latest dialog is not a progress dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(installed, new VersionManager(app).getMapVersion());
		assertFalse(new File(app.getExternalFilesDir(null), "M11_TW_2024Q3.zip").exists());
	}

	@Test
	public void theTrafficFileIsFetchedForTheEngineAndRefreshedFromTheTrafficList() throws Exception {
		// The expected content is the traffic file as held in the service host's mapupdate data.
		byte[] current = Files.readAllBytes(new File(ServiceHost.data("mapupdate"), "tmc/PRS_MTMC8A.bin").toPath());
		File tmc = new File(PapagoJNI.getTMCPath());
		// the map folder's Save folder, where the engine keeps its files
		tmc.getParentFile().mkdirs();

		// the engine asks for the traffic file (an upcall from the engine, not public)
		Method upcall = PapagoJNI.class.getDeclaredMethod("StartDownloadTMCFile", String.class, String.class);
		// The upcall is not public, so reflection opens it; invoke takes a null target because the
		// method is static.
		upcall.setAccessible(true);
		// Resets the dialog record so that the check below shows the upcall's download opened no
		// dialog.
		ShadowDialog.reset();
		// The URL is passed as given, yet the written file must match the service host's copy byte
		// for byte.
		upcall.invoke(null, "http://files.vendor.example/PRS_MTMC8A.bin", tmc.getPath());
		assertArrayEquals(current, Files.readAllBytes(tmc.toPath()));
		assertEquals(null, ShadowDialog.getLatestDialog());

		// the traffic list asks before its first download, and its menu downloads the file anew
		tmc.delete();
		// With the traffic file deleted, opening the traffic list shows the initial-download
		// question first.
		PPGTMCList_Combo list = Robolectric.buildActivity(PPGTMCList_Combo.class).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ids_string_tmc_initial_list), shadowOf(ask).getMessage().toString());
		tap(ask, AlertDialog.BUTTON_POSITIVE);
		// Waits for the file to exist and for the latest dialog to be hidden before comparing the
		// content.
		waitFor(() -> tmc.isFile() && !ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(current, Files.readAllBytes(tmc.toPath()));

		// Overwrites the file with one byte, so the wait below can tell from the length that the
		// refresh has written the whole file.
		Files.write(tmc.toPath(), new byte[] { 0 });
		// Menu item 1 of the traffic list downloads the file again.
		shadowOf(list).clickMenuItem(1);
		waitFor(() -> tmc.length() == current.length && !ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(current, Files.readAllBytes(tmc.toPath()));
	}

	@Test
	public void unpackingAPackageReportsAtEachIntervalAndAtTheEnd() throws Exception {
		// Builds an archive with a folder entry, a 20000-byte file and a 10-byte file in a
		// subfolder that has no entry of its own.
		File zip = tmp.newFile("map.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("NaviFolder/"));
			out.putNextEntry(new ZipEntry("NaviFolder/roads.dat"));
			out.write(new byte[20000]);
			// a file whose folder has no entry of its own
			out.putNextEntry(new ZipEntry("NaviFolder/maps/names.dat"));
			out.write(new byte[10]);
		}
		File out = tmp.newFolder("out");
		ZipExtractor unzip = new ZipExtractor(zip.getPath(), out.getPath());
		// The three reports expected below are two interval reports within the 20010 bytes
		// written, at 8192 and 16384, plus one at the end.
		unzip.setNotifyInterval(8192);
		int[] notified = { 0 };
		// The extractor is observed through addObserver; each notification increments the counter.
		unzip.addObserver((o, arg) -> notified[0]++);
		// extract() returns "NaviFolder/", the name of the first entry in this archive.
		assertEquals("NaviFolder/", unzip.extract());
		assertEquals(3, notified[0]);
		assertEquals(10, new File(out, "NaviFolder/maps/names.dat").length());

		// an archive with no folder entries: its first file is written too
		File flat = tmp.newFile("flat.zip");
		try (ZipOutputStream zipped = new ZipOutputStream(new FileOutputStream(flat))) {
			zipped.putNextEntry(new ZipEntry("readme.txt"));
			zipped.write(new byte[5]);
			zipped.putNextEntry(new ZipEntry("roads.dat"));
			zipped.write(new byte[7]);
		}
		File flatOut = tmp.newFolder("flat");
		// The return value is not used here; both files, the first entry included, must be written
		// with their sizes.
		new ZipExtractor(flat.getPath(), flatOut.getPath()).extract();
		assertEquals(5, new File(flatOut, "readme.txt").length());
		assertEquals(7, new File(flatOut, "roads.dat").length());
	}
}

package tw.com.velrenia.app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.TestDevice;
import com.ixretix.auth.AuthState;
import com.pelnevan.PapagoJNI;

import services.ServiceHost;
import services.ShopServer;
import standin.ShadowPapagoJNI;
import tw.com.velrenia.nativeui.multibuy.MultiBuyRegisterPage2;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;

/** The shop through its screens, against the shop's replacement, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	private static final String PAYMENT = "https://shop.vendor.example/purchase/paymentConfirm?saleItem=";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("com.ixretix.M11General_preferences", 0);
	private Papago papago;
	private NetworkInfo network;

	@Before
	public void start() throws Exception {
		ServiceHost.start();
		papago = TestDevice.startEngine(app);
		// a fresh process: no sale items in memory and no screen started but the start's
		PapagoJNI.MySaleItems.clear();
		while (shadowOf(app).getNextStartedActivity() != null)
			;
	}

	@After
	public void restore() {
		ShadowPapagoJNI.setRegistered(false);
		ShopServer.reset();
		AuthState.registryType = AuthState.RegistryType.em_LocalRegistry;
	}

	private static void waitFor(String what, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			TestDevice.settle();
		}
		assertTrue(what, done.getAsBoolean());
	}

	private void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null)
			network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	/** Opens the shop's sale list and waits until the fetch has finished and the rows are laid. */
	private SaleItemDataActivity openShop() throws Exception {
		SaleItemDataActivity shop = Robolectric.buildActivity(SaleItemDataActivity.class).setup().get();
		ListView list = shop.findViewById(R.id.sale_item_lv);
		waitFor("the sale list is shown", () -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		return shop;
	}

	private static ListView list(Activity shop) {
		return shop.findViewById(R.id.sale_item_lv);
	}

	private static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	private static boolean shows(ImageView view, int width, int height) {
		Drawable d = view.getDrawable();
		return d != null && d.getIntrinsicWidth() == width && d.getIntrinsicHeight() == height;
	}

	@Test
	public void saleListShowsTheStoresCurrentSalesKeepsThemOfflineAndRefreshes() throws Exception {
		ListView list = list(openShop());
		// the trial store's sales on sale now, soonest ending first; the ended and the coming ones are not listed
		assertEquals(List.of("Map update, one year", "Full licence"), rows(list, R.id.SaleData_Title));
		assertEquals(List.of("NT$ 490.0", "NT$ 1290.0"), rows(list, R.id.SaleData_Price));
		assertEquals("Unlimited navigation on this device", rows(list, R.id.SaleData_Summary).get(1));
		// the rows as the list shows them at each look (a new layout may bind new row views)
		waitFor("the sale pictures are shown",
				() -> shows(list.getChildAt(0).findViewById(R.id.SaleData_image), 40, 40)
						&& shows(list.getChildAt(1).findViewById(R.id.SaleData_image), 48, 32));

		// offline, the list comes from the copy the shop kept
		online(false);
		assertEquals(List.of("Map update, one year", "Full licence"), rows(list(openShop()), R.id.SaleData_Title));

		// online again: once registered, the refresh menu fetches the paid store's sales
		online(true);
		SaleItemDataActivity shop = openShop();
		ListView again = list(shop);
		assertEquals(List.of("Map update, one year", "Full licence"), rows(again, R.id.SaleData_Title));
		ShadowPapagoJNI.setRegistered(true);
		shadowOf(shop).clickMenuItem(1);
		waitFor("the refreshed list is shown", () -> {
			shadowOf(again).populateItems();
			return rows(again, R.id.SaleData_Title).contains("Voice pack");
		});
		assertEquals(List.of("Map update, one year", "Voice pack"), rows(again, R.id.SaleData_Title));
		assertEquals(List.of("NT$ 490.0", "NT$ 150.0"), rows(again, R.id.SaleData_Price));
	}

	@Test
	public void productPageShowsPicturesPriceAndDescriptionAndBuyOpensThePaymentPage() throws Exception {
		SaleItemDataActivity shop = openShop();
		shadowOf(list(shop)).performItemClick(1);
		Intent product = shadowOf(shop).getNextStartedActivity();
		assertEquals(ProductItemDataActivity.class.getName(), product.getComponent().getClassName());
		ActivityController<ProductItemDataActivity> controller = Robolectric.buildActivity(ProductItemDataActivity.class, product);
		ProductItemDataActivity page = controller.setup().get();
		assertEquals("Full licence", page.getActionBar().getTitle().toString());
		assertEquals("NT$ 1290.0", ((TextView) page.findViewById(R.id.tv_saleDetail_price)).getText().toString());
		assertEquals("Unlimited navigation on this device", ((TextView) page.findViewById(R.id.tv_saleDetail_summary)).getText().toString());
		assertTrue(((TextView) page.findViewById(R.id.tv_saleDetail_Description)).getText().toString()
				.startsWith("Full licence\nTurns the trial into the full edition"));
		waitFor("the sale's picture and the product's two pictures are shown",
				() -> shows(page.findViewById(R.id.im_saleDetail_image), 48, 32)
						&& shows(page.findViewById(R.id.im_saleDetail_pic1), 64, 40)
						&& shows(page.findViewById(R.id.im_saleDetail_pic2), 72, 40));
		assertNull(((ImageView) page.findViewById(R.id.im_saleDetail_pic3)).getDrawable());

		Button buy = buyButton(page.findViewById(android.R.id.content));
		buy.performClick();
		Intent payment = shadowOf(page).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), payment.getComponent().getClassName());
		assertEquals(PAYMENT + "1", payment.getStringExtra("url"));

		// with no connection, buying only says so
		online(false);
		ShadowToast.reset();
		buy.performClick();
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals(app.getString(R.string.ids_network_status_not_connection), ShadowToast.getTextOfLatestToast());
	}

	private static Button buyButton(View view) {
		if (view instanceof Button)
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = buyButton(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void paymentPageLoadsOnlyLinksThatAnswerAndAsksBeforeLeaving() throws Exception {
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra("url", PAYMENT + "1")).setup().get();
		WebView view = web.findViewById(R.id.webview);
		assertEquals(PAYMENT + "1", shadowOf(view).getLastLoadedUrl());

		// a tapped link is probed first: the payment page of a sale on now loads ...
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PAYMENT + "2"));
		waitFor("the probed page is loaded", () -> (PAYMENT + "2").equals(shadowOf(view).getLastLoadedUrl()));
		// ... that of an ended sale answers 404 and is not loaded
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PAYMENT + "3"));
		Thread.sleep(500);
		TestDevice.settle();
		assertEquals(PAYMENT + "2", shadowOf(view).getLastLoadedUrl());

		// back asks first: staying keeps the page, leaving closes it
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ids_onlineshop_web_exit), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestDevice.settle();
		assertFalse(web.isFinishing());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestDevice.settle();
		assertTrue(web.isFinishing());
	}

	@Test
	public void badgeIsSetOnlyWhenTheSaleListChanged() throws Exception {
		openShop();
		assertFalse(prefs.getBoolean("bUpdateSale", true));

		// the engine's home upcall checks the sales: the same list clears a stale badge
		prefs.edit().putBoolean("bUpdateSale", true).commit();
		papago.postHomeMessage();
		waitFor("the unchanged list clears the badge", () -> !prefs.getBoolean("bUpdateSale", true));

		// registered, the device sees the paid store, whose list differs from the kept one
		ShadowPapagoJNI.setRegistered(true);
		papago.postHomeMessage();
		waitFor("the changed list sets the badge", () -> prefs.getBoolean("bUpdateSale", false));

		// opening the shop takes the badge away
		openShop();
		assertFalse(prefs.getBoolean("bUpdateSale", true));
	}

	@Test
	public void accountChecksFindNoAuthorisedAccount() throws Exception {
		prefs.edit().putBoolean("isGOLiFEAccountAuth", true).commit();
		MultiBuyRegisterPage2 page = Robolectric.buildActivity(MultiBuyRegisterPage2.class).setup().get();
		// the shop knows no purchase for the account (404): the stale authorisation is cleared
		waitFor("the 404 clears the authorisation", () -> !prefs.getBoolean("isGOLiFEAccountAuth", true));
		TestDevice.settle();
		assertNull(shadowOf(page).getNextStartedActivity());
		assertFalse(page.isFinishing());
		// registering the device is refused, and an auth code is not authorised either
		assertFalse(Papago.registerDevice());
		assertFalse(prefs.getBoolean("isGOLiFEAccountAuth", true));
		assertTrue(ShopServer.devices("user@mail.example").isEmpty());
		assertFalse(new OnLineShopFunc(page).CheckAuthCodeStatus("A1B2C3D4E5F6G7"));

		// only a test makes the account paid: then the page registers this device and goes on
		ShopServer.setPaid("user@mail.example", true);
		ShadowToast.reset();
		MultiBuyRegisterPage2 paid = Robolectric.buildActivity(MultiBuyRegisterPage2.class).setup().get();
		waitFor("the paid account goes on to the main menu", () -> paid.isFinishing());
		assertEquals(MainMenu_S1.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
		waitFor("thanks are shown", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.ids_native_msg_thanksforregistry), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("isGOLiFEAccountAuth", false));
		assertEquals(1, ShopServer.devices("user@mail.example").size());
	}

	@Test
	public void aStoreTheShopNoLongerHasShowsTheShopsMessage() throws Exception {
		// online authorisation names no store: the shop answers 410 with its message
		AuthState.registryType = AuthState.RegistryType.em_OnLineAuth;
		ListView list = list(openShop());
		waitFor("the shop's message is shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("This store is closed. Please update the app to see the current sales.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, list.getAdapter().getCount());
	}
}

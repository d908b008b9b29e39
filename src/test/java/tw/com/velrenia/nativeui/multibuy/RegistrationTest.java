/*
 * Drives the multi-buy registration screen against a local registration service that refuses every
 * request, and checks the toast each attempt ends with. Before each test the service host and the
 * engine are started. The register helper fills the email and code fields, taps the button and
 * waits for a toast. The tests compare that toast with string resources and with the service's
 * record of refused requests.
 */
package tw.com.velrenia.nativeui.multibuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.widget.EditText;

import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.TestDevice;

import services.RegistrationServer;
import services.ServiceHost;

/** Registration through the licence server's replacement, which refuses every request. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		ServiceHost.start();
		TestDevice.startEngine(app);
	}

	private String register(String email, String code) throws Exception {
		MultiBuyRegisterPage page = Robolectric.buildActivity(MultiBuyRegisterPage.class).setup().get();
		((EditText) page.findViewById(R.id.mb_regist_mail_ed)).setText(email);
		((EditText) page.findViewById(R.id.mb_regist_code_ed)).setText(code);
		// Clears earlier toasts so the loop below waits for this attempt's toast rather than
		// returning a leftover one.
		ShadowToast.reset();
		page.BTN_Click_MBRP_REGISTER(null);
		// Polls at most 100 times at 50 ms each, about 5 s, settling the device on each pass; if
		// no toast appears, the helper returns null.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			TestDevice.settle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theServerRefusesAWellFormedCode() throws Exception {
		// The refused list is static and shared across tests, so it is emptied here; the count of
		// one below then counts only this attempt.
		RegistrationServer.refused.clear();
		assertEquals(app.getString(R.string.ids_native_reg_strErrorRegCodeFormat), register("driver@mail.example", "A1B2C3D4E5F6G7"));
		assertEquals(1, RegistrationServer.refused.size());
		assertTrue(RegistrationServer.refused.get(0).contains("driver@mail.example"));
		assertTrue(RegistrationServer.refused.get(0).contains("A1B2C3D4E5F6G7"));
		assertEquals(1, Papago.NeedRegister);
	}

	@Test
	public void aCodeOfTheWrongLengthOrABadEmailIsRefusedOnTheDevice() throws Exception {
		assertEquals(app.getString(R.string.ids_native_reg_strErrorRegCodeFormat), register("driver@mail.example", "A1B2C3"));
		assertEquals(app.getString(R.string.ids_native_reg_strErrorEmailFormat), register("not-an-email", "A1B2C3D4E5F6G7"));
	}
}

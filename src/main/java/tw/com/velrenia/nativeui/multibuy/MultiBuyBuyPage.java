package tw.com.velrenia.nativeui.multibuy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cloud.api.Endpoints;
import com.ixretix.M11General.R;

import tw.com.velrenia.nativeui.PPGBaseActivity;

/**
 * Asks the user to confirm buying the edition; Buy opens the shop's payment page in the browser,
 * Back returns to the page that opened this one.
 */
public class MultiBuyBuyPage extends PPGBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_buy_buypage);
	}

	public void BTN_Click_MBBP_BUY(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.getPurchaseUrl(this))));
	}
}

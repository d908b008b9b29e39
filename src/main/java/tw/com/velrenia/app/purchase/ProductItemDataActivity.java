/*
 * Shows the detail screen for one sale item, chosen by its index in a shared list. It loads the
 * main image and up to five product pictures in background tasks and fills in the title, summary,
 * price and HTML description. The layout is inflated and filled in onResume and again on
 * configuration changes, so each return to the screen re-runs every image download. The buy button
 * opens the item's payment confirmation URL in a web view when a connection exists, and shows a
 * toast otherwise.
 */
package tw.com.velrenia.app.purchase;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;

public class ProductItemDataActivity extends PPGBaseActionBarActivity {
	private ProgressDialog pDialog;
	private SaleItemData itemObj=null;
	public MyImageLoader MyimageLoader;
	
	/**
	 * The content view must already be set, because every view here is found by id, and itemObj
	 * must be non-null.
	 */
	void getdata(){
		new DownloadImageTask(this, ((ImageView)findViewById(R.id.im_saleDetail_image)))
		.execute(new String[]{
				itemObj.image
		});
		// Caps the picture slots at five. For example, seven images fill pic1 to pic5, and three
		// images fill pic1 to pic3.
		int madata=(itemObj.product.images.length>5) ? 5:itemObj.product.images.length;
		for(int i=0;i < madata;i++){
			if(itemObj.product.images[i].length()>0){
				String mstr="im_saleDetail_pic"+(i+1);
				// Resolves the ids im_saleDetail_pic1 to pic5 by name at runtime, so the layout
				// must define them. An unknown name gives 0, and findViewById then returns null.
				int id=this.getResources().getIdentifier(mstr, "id", this.getPackageName());
				new DownloadImageTask(this, ((ImageView)findViewById(id))).execute(new String[]{
						itemObj.product.images[i]
				});
			}
		}

		getSupportActionBar().setTitle(itemObj.title);
	    ((TextView)findViewById(R.id.tv_saleDetail_summary)).setText(itemObj.summary);
	    ((TextView)findViewById(R.id.tv_saleDetail_summary)).setSelected(true);
	    ((TextView)findViewById(R.id.tv_saleDetail_price)).setText(getResources().getString(R.string.ids_onlineshop_nts)+" "+String.valueOf(itemObj.price));
	    ((TextView)findViewById(R.id.tv_saleDetail_Description)).setText(Html.fromHtml(itemObj.product.description));
	}
	
	private String strTAG = "ProductItemDataActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must supply the index; otherwise it defaults to -1.
		int cnt=this.getIntent().getIntExtra("cnt", -1);
		itemObj = PapagoJNI.MySaleItems.get(cnt);
		
		MyimageLoader = new MyImageLoader(this);		
	}
    
	@Override
    public void onResume() {
        super.onResume();
        // The layout is set here rather than in onCreate, so the views are rebuilt and refilled on
        // every resume.
        setContentView(R.layout.saledetail_layout);
        getdata();
	}
	
	@Override
    public void onPause() {
        super.onPause();
	}
	
	@Override
    public void onStop() {
        super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	    	finish();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	public void onSaleDetail_buyClick(View v) {		
	    if(PapagoJNI.checkConnection(this)){
			Intent intent = new Intent();
	        intent.setClass(this, WebViewActivity.class);
	        // Reuses the web view activity if it is already on top of the stack instead of
	        // stacking a second copy.
	        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP );
	        intent.putExtra("url",itemObj.paymentConfirmUrl);
	        startActivity(intent);
	    }else{
	    	Toast.makeText(this, R.string.ids_network_status_not_connection, Toast.LENGTH_LONG).show();
        	HelperUtil.logDebug(strTAG, "checkConnection - no connection found" );	
	    }
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This only runs for changes the manifest declares as handled. Re-inflating lets
        // configuration-specific layouts apply, and getdata must then refill the new views.
        setContentView(R.layout.saledetail_layout);
        getdata();
    }
}

/*
 * Shows a web page given as the "url" intent extra and checks a clicked link before loading it. A
 * page load starts from onResume, and a progress dialog is driven by handler messages: 0 shows it,
 * 1 dismisses it (sent when a page finishes or reaches 100 percent), and 2 hides it. A clicked
 * link is not followed directly; loadURL probes it on a background thread and loads it only when
 * the server answers 200. Back asks for confirmation before finishing.
 */
package tw.com.velrenia.app.purchase;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixretix.M11General.R;

import java.net.HttpURLConnection;
import java.net.URL;

import tw.com.velrenia.nativeui.PPGBaseActivity;

public class WebViewActivity extends PPGBaseActivity {
	
	WebView webview;
	ProgressDialog progressdialog;
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        init();
	}
    
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so returning to the activity reloads the intent's URL.
		loadurl( webview, getIntent().getStringExtra("url")); ;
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
	public void onDestroy() {
		super.onDestroy();
		// Clearing queued messages and nulling handler keeps late page callbacks, which check for
		// null, from touching the dismissed dialog.
		if(handler!=null)
		{
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if(progressdialog!=null)
		{
			progressdialog.dismiss();
			progressdialog = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ConfirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void init(){
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings() .setBuiltInZoomControls(true);
		webview.getSettings() .setSupportZoom(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.setWebViewClient( new WebViewClient()
		{
	         public boolean shouldOverrideUrlLoading(WebView view,String url)
	         {
	        		// Returning true stops the WebView from navigating on its own; the page
	        		// changes only when the loadURL probe gets status 200.
	        		new loadURL().execute(url);
	                // using web view is current connecting network not handle url
	                 if( mConnection )
	                	 view.loadUrl(url);
	                 return true;
	         }
	         
	         public void onPageFinished(WebView view, String url)
	 		{
	        	 if( handler != null )
	        		 handler.sendEmptyMessage(1);
	 		}
		});
		
		webview.setWebChromeClient(new WebChromeClient(){
	        @Override
	        public void onProgressChanged(WebView view, int newProgress) {
	        	// Progress reaching 100 also dismisses the dialog, as a second path besides
	        	// onPageFinished.
	        	if( newProgress == 100 && handler != null )
	        		 handler.sendEmptyMessage(1);
	        	super.onProgressChanged(view, newProgress);
	        }
		});
		
		// Created here but shown only through handler message 0 or loadURL's onPreExecute.
		progressdialog = new ProgressDialog(this);
		progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressdialog.setMessage(getResources().getString(R.string.ids_onlineshop_web_loading));
	}
    
    public void ConfirmExit(){
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(getResources().getString(R.string.ids_onlineshop_web_exit_title));
		ad.setMessage(getResources().getString(R.string.ids_onlineshop_web_exit));
		
		// Only the positive button finishes the activity; the negative one just closes the dialog.
		ad.setPositiveButton(R.string.ids_onlineshop_web_exit_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				WebViewActivity.this.finish();
			}
		});
		
		ad.setNegativeButton(R.string.ids_onlineshop_web_exit_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
        ad.show();	
    }
    
    private class loadURL extends AsyncTask<String, String, String>{
    	
    	Exception mConnectionException;
    	int mStatusCode = 0;
    	
    	protected void onPreExecute()
    	{
    		progressdialog.show();
    	}
    	
    	protected void onPostExecute(String url)
    	{
    		// For status 200 the dialog stays until the page finishes. Any other status, including
    		// 0 after a failure, only closes the dialog: a 404, for example, leaves the current
    		// page in place.
    		if(mStatusCode == 200)
    			webview.loadUrl(url);
    		else if(progressdialog != null)
    			progressdialog.dismiss();
    	}
    	
    	@Override
        protected String doInBackground(String... urls) {
        	
        	try
        	{
	    		ConnectivityManager connectManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    		NetworkInfo info = connectManager.getActiveNetworkInfo();
	    		// When no network is active, getActiveNetworkInfo returns null, and the resulting
	    		// exception is caught below, leaving mStatusCode at 0.
	    		if( info.isConnectedOrConnecting() )
	    		{
	    			HttpURLConnection conn = (HttpURLConnection)new URL(urls[0]).openConnection();
	    			try
	    			{
	    				// The connect timeout is 5000 ms, only the response code is read, and the
	    				// finally block always disconnects.
	    				conn.setConnectTimeout(5000);
	    				conn.connect();
	    				int iRet = conn.getResponseCode();
	    				mStatusCode = iRet;
	    			} finally {
	    				conn.disconnect();
	    			}
	    		}
        	} catch(Exception e){
        		e.printStackTrace();
        		mConnectionException = e;        		
        	}
        	
            // The URL is returned unchanged, whatever happened, for onPostExecute to load.
            return urls[0];
      
        }
 
        protected void onProgressUpdate(Integer... progress) {
        }
        
    }
    
    private boolean mConnection = false;
    public void loadurl(final WebView view, final String url)
	{
		view.loadUrl(url );
		// handler was created on the main thread along with the activity, so message 0 from this
		// thread shows the dialog on the main thread.
		Thread thread = new Thread(){
			public void run()
			{
				 handler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}
    
    Handler handler = new Handler(){
		
		public void handleMessage(android.os.Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{   
				case 0:
					progressdialog.show();
					break;
				case 1:
					progressdialog.dismiss();
					break;
				case 2:
					progressdialog.hide();
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
}

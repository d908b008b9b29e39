/*
 * Shows the disclaimer text and, when opened at start-up, makes the user tick a checkbox before
 * the accept button is enabled. Accepting stores two flags in the shared preferences and then
 * either just closes this screen or starts Papago with the action and data this screen was
 * launched with. The "from" extra decides which controls are visible, is read again by the back
 * key and the click listener, and so controls how leaving the screen behaves.
 */
package tw.com.velrenia.nativeui.s1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixretix.M11General.R;
import com.ixretix.Papago;

public class PPGDisclaimerActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_disclaimer);
        
        StringBuffer Message = new StringBuffer();
        Message.append(getResources().getString(R.string.ids_native_string_disclaimer_msg));
        ((TextView)findViewById(R.id.about_txt)).setText(Message);

        // A missing "from" extra reads as 0, so a plain launch counts as coming from start; any
        // other value hides both the accept button and the checkbox.
        int nFrom = getIntent().getIntExtra("from", 0);
		boolean isFromStart = nFrom == 0? true : false ;
		((Button)findViewById(R.id.RegistryBtn)).setVisibility(isFromStart ? View.VISIBLE : View.INVISIBLE);
		
		((Button)findViewById(R.id.RegistryBtn)).setText(getString(R.string.alert_dialog_ok));
		((Button)findViewById(R.id.RegistryBtn)).setOnClickListener(new AcceptClickListener());
		((Button)findViewById(R.id.RegistryBtn)).setEnabled(false);
		
		((CheckBox)findViewById(R.id.checkbox_reg)).setVisibility(isFromStart ? View.VISIBLE : View.INVISIBLE);
		((CheckBox)findViewById(R.id.checkbox_reg)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The accept button is enabled only while the checkbox is ticked
				((Button)findViewById(R.id.RegistryBtn)).setEnabled(isChecked);
			}
		});
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
            	// On the start-up path Back ends the whole process with System.exit, so the app
            	// cannot be used without accepting; for other callers only this screen closes.
            	finish();
            	int nFrom = getIntent().getExtras().getInt("from");
        		boolean isFromStart = nFrom == 0? true : false ;
				
	        	if(isFromStart)
	        		System.exit(0);
	            
	        	break;
        }
		return false;
	}
	
	class AcceptClickListener implements View.OnClickListener {
    	@Override
		public void onClick(View v) {
	    	// Each flag uses its own editor and commit, which writes synchronously, so both are
	    	// stored before the next activity is started.
	    	getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("bIsDisclaimerAccept_s1dot001dot009", true).commit();

	    	getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("bIntroduction_s1dot001dot009", true).commit();
			
			Intent intent = new Intent();
			intent.setClass(PPGDisclaimerActivity.this, Papago.class);
			Intent rx = getIntent();
			intent.setAction(rx.getAction());
			intent.setData(rx.getData());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The default 7788 applies only when the extra is absent and never equals 183, so a
			// missing extra takes the else branch and starts Papago.
			if( (getIntent().getIntExtra("from", 7788) == 183))
			{
				finish();
			}
			else
			{
				startActivity(intent);
				finish();
			}
			
		}
	}
}

/*
 * Shows the user how many iPOI entries are stored and offers a button that clears them. onCreate
 * binds the layout's widgets, hides the text field and image it does not use, fetches the POI list
 * through ipoiController, and fills the visible count field from a string template. The only later
 * interaction is the clear button, which passes this activity to ipoiController.ClearIPOIData.
 */
package tw.com.velrenia.nativeui.ipoi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.util.ArrayList;

import tw.com.velrenia.ipoi.LocalProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ipoiController;
import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;

public class PPGiPOICountData extends PPGBaseActionBarActivity {
	ImageView story_image1 = null;
	EditText edtContent = null;
	EditText edtCount = null;
	Button btnClear = null;
	ArrayList<LocalProfilePoiGpsDataData> events = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_count_data);
		story_image1 = (ImageView) findViewById(R.id.fun_checkin_story);
		edtContent = (EditText) findViewById(R.id.fun_checkin_edt1);
		edtCount = (EditText) findViewById(R.id.fun_checkin_edt2);
		btnClear = (Button) findViewById(R.id.fun_checkin_button);
		edtContent.setVisibility(View.GONE);
		story_image1.setVisibility(View.GONE);
		edtCount.setVisibility(View.VISIBLE);
		getSupportActionBar().setTitle(R.string.ids_ipoi_title);
		//取得所有POI1資料
		events = ipoiController.GetAllPoiList(false,true,147,this);
		// A null list from the controller counts as zero entries.
		int iCount=0;
		if(events != null){
			iCount=events.size();
		}
		String strName="";
		// Uses a fixed greeting name when the profile's full name is null or empty.
		if(PapagoJNI.mActivity.getProfileSummary().goose.fullname==null||PapagoJNI.mActivity.getProfileSummary().goose.fullname.length()==0){
			strName="親愛的使用者";
		}else{
			strName=PapagoJNI.mActivity.getProfileSummary().goose.fullname;
		}
		// The template's SSS token becomes the name and DDD becomes the count, so with 12 entries
		// and no profile name the fallback name and 12 are inserted into the localized sentence.
		edtCount.setText(getString(R.string.ids_ipoi_iPOICount).replace("SSS", strName).replace("DDD", String.valueOf(iCount)));
		btnClear.setVisibility(View.VISIBLE);
		btnClear.setText(" "+getString(R.string.ids_ipoi_ClearAllData)+" ");
		//清除回應
		btnClear.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ipoiController.ClearIPOIData(PPGiPOICountData.this);
			}
		});
	}
}

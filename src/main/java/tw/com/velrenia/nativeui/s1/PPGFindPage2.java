/*
 * Lets the user narrow a keyword one candidate at a time and then run the search. Three events
 * clear PapagoJNI.QPinCandidateResult, ask the native layer for candidates using searchType and
 * cityTownId, and rebuild the grid through refreshCandidates: each edit of the 12-character
 * keyword box, each tapped candidate, and each close of the city dialog. The find button turns the
 * keyword into a result list screen. cityTownId and cityTownAllLabel are static, and the native
 * candidate, city and result lists are global state that each search step empties before
 * refilling.
 */
package tw.com.velrenia.nativeui.s1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.nativeui.Adapter_CityView;
import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.PPGFindResultList;
import tw.com.velrenia.nativeui.PPGFindResultList.EFX5ResultType;
import tw.com.velrenia.nativeui.Utility;
import tw.com.velrenia.nativeui.ppgclass.javaQPinResultData;

public class PPGFindPage2 extends PPGBaseActivity
{
	/**
	 * Refilled from the default display in onCreate and onResume. Width below height counts as
	 * portrait when choosing bitmaps.
	 */
	DisplayMetrics metrics = new DisplayMetrics();
	private SimpleAdapter adapter;
	/**
	 * Backing list of the candidate grid's SimpleAdapter. Each map holds one candidate key under
	 * "ItemText", which the adapter binds to qp_Candidate_words.
	 */
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	/**
	 * Static, so the value outlives this activity. It starts from the "nCityTown" extra (-1 when
	 * absent) and is passed to every candidate and result query in this class.
	 */
	public static int cityTownId = -1;
	/**
	 * Text shown on the qk_ct city button by onResume and after the city dialog closes. It is
	 * loaded from resources in onCreate.
	 */
	public static String cityTownAllLabel="";  
	
	/**
	 * Comes from the "nType" extra and is forwarded to every native query. 0 selects the address
	 * hint images and the kwroad_only result type, and 1 selects the POI result type.
	 */
	int searchType = 0;
	javaQPinResultData qpinResult = null;
	/**
	 * Defaults to 1. A value of 0 means the screen starts from qpinResult's keyword, and the
	 * on-screen back button then only finishes instead of reopening PPGQPScene.
	 */
	int inputType = 0;
	
	/**
	 * Null-checked before clearing, and called before each candidate query so the query starts
	 * from an empty list.
	 */
	public void clearCandidates()
	{
		if (PapagoJNI.QPinCandidateResult != null)
		{
			PapagoJNI.QPinCandidateResult.clear();
		}
	}
	
	/**
	 * Reads whatever the last native query left in QPinCandidateResult and shows the notifyqp2
	 * hint only when that list is empty. It then rebuilds items from each candidate's strKey.
	 * During onCreate the adapter is still null, so items is filled without a notify and the
	 * adapter picks it up when created.
	 */
	public void refreshCandidates()
	{
		int nCandi = PapagoJNI.QPinCandidateResult.size();
		if (nCandi > 0)
		{
			((ImageView) findViewById(R.id.notifyqp2)).setVisibility(View.INVISIBLE);
		}
		else
		{
			((ImageView) findViewById(R.id.notifyqp2)).setVisibility(View.VISIBLE);
		}
		
		
		items.clear();
		nCandi = PapagoJNI.QPinCandidateResult.size();
		// Puts the cursor after the last character so further typing appends to the keyword.
		String strResult = ((EditText)findViewById(R.id.qk_result)).getText().toString();
		((EditText)findViewById(R.id.qk_result)).setSelection(strResult.length());
		
		for (int i = 0; i < nCandi; i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemText", PapagoJNI.QPinCandidateResult.get(i).strKey);
			items.add(map);
		}
		
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		
		
		System.gc();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Registers in the shared Papago.activities list. onDestroy removes the entry again,
		// including when onCreate finishes early below.
		Papago.activities.add(this);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		setContentView(R.layout.qplayout_page2);
		
		// Portrait and landscape use different search bar backgrounds, decoded as RGB_565.
		if (metrics.widthPixels < metrics.heightPixels)
		{
			((LinearLayout) findViewById(R.id.qp_result_layout2)).setBackgroundDrawable(new BitmapDrawable(
					Utility.readBmp(PPGFindPage2.this, R.drawable.searching_bar_mockup_p, Bitmap.Config.RGB_565, 1)));
		}
		else
		{
			((LinearLayout) findViewById(R.id.qp_result_layout2)).setBackgroundDrawable(new BitmapDrawable(
					Utility.readBmp(PPGFindPage2.this, R.drawable.searching_bar_mockup_l, Bitmap.Config.RGB_565, 1)));
		}
		
		findViewById(R.id.find_backtoqp).setOnClickListener(new BackClickListener());
		findViewById(R.id.find_result_find).setOnClickListener(new FindClickListener());
		findViewById(R.id.qk_ct).setOnClickListener(new CityClickListener());
		findViewById(R.id.qk_ct2).setOnClickListener(new CityClickListener());
		
		cityTownId = (int) getIntent().getIntExtra("nCityTown", -1);
		
		PapagoJNI.CityItems.clear();
		for (int i = 0; i < PapagoJNI.CityItems.size(); i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("tv1", PapagoJNI.CityItems.get(i).strCityName);
			items.add(map);
		}
		PapagoJNI.CityItems.clear();
		PapagoJNI.TownItems.clear();
		cityTownAllLabel = getResources().getString(R.string.ids_native_citytown_range_all); 
				
		try
		{
			// Without an initialised native layer, or when the native method cannot be linked, the
			// activity closes before any listener or adapter is set up.
			if (PapagoJNI.init)
			{
				PapagoJNI.Jni_GetCityList();
			}
			else
			{
				finish();
				return;
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			finish();
			return;
		}
		
		((EditText) findViewById(R.id.qk_result)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		
		((EditText) findViewById(R.id.qk_result)).addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			// Fires on every change, including the programmatic setText calls below and in
			// onItemClick. The keyword is trimmed before the candidate query and stored as the
			// current search keyword.
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String strKeyIn = ((EditText) findViewById(R.id.qk_result)).getText().toString().trim();

				clearCandidates();

				PapagoJNI.Jni_QPinFindCandidate(searchType, strKeyIn, cityTownId);
				PapagoJNI.SetSearchKeyWord(strKeyIn);
				
				refreshCandidates();
			}
		});
		
		inputType = (int) getIntent().getIntExtra("InputType", 1);
		if(inputType == 0)
		{
			// Only read when inputType is 0, so qpinResult stays null otherwise.
			qpinResult = (javaQPinResultData) getIntent().getSerializableExtra("qpinobj");
		}
		searchType = (int) getIntent().getIntExtra("nType", 0);
		
		if (PapagoJNI.QPinCandidateResult != null)
		{
			PapagoJNI.QPinCandidateResult.clear();
		}
		// The first query runs with the untrimmed result. The following setText fires the
		// TextWatcher, which clears and queries again with the trimmed text and fills items before
		// the adapter exists.
		if(inputType == 0)
		{
			PapagoJNI.Jni_QPinFindCandidate(searchType, qpinResult.strResult, cityTownId);
			((EditText) findViewById(R.id.qk_result)).setText(qpinResult.strResult);
			PapagoJNI.SetSearchKeyWord(qpinResult.strResult);
		}
		

		// Created after the prefill, so the first grid binding already holds any candidates found
		// there. items is shared by reference with refreshCandidates.
		adapter = new SimpleAdapter(PPGFindPage2.this, items, R.layout.qp_list, new String[] { "ItemText" },
				new int[] { R.id.qp_Candidate_words });
		((GridView) findViewById(R.id.qp_list)).setAdapter(adapter);
		
		((GridView) findViewById(R.id.qp_list)).setScrollbarFadingEnabled(false);
		
		((GridView) findViewById(R.id.qp_list)).setOnTouchListener(new OnTouchListener()
		{

			// Hides the soft keyboard on any touch of the grid. Returning false lets the grid
			// still scroll and deliver item clicks.
			public boolean onTouch(View v, MotionEvent event)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(findViewById(R.id.qk_result).getWindowToken(), 0);
				
				return false;
			}
		});
		
		((GridView) findViewById(R.id.qp_list)).setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Appends the tapped candidate's key to the current text, e.g. "AB" plus key "C"
				// gives "ABC". The row index matches QPinCandidateResult because items was built
				// from it in order. setText fires the TextWatcher, and the query is then repeated
				// here with the untrimmed keyword.
				String keyWord = ((EditText) findViewById(R.id.qk_result)).getText().toString()
						+ PapagoJNI.QPinCandidateResult.get(arg2).strKey;
				((EditText) findViewById(R.id.qk_result)).setText(keyWord);
				
				clearCandidates();
				PapagoJNI.Jni_QPinFindCandidate(searchType, keyWord, cityTownId);
				PapagoJNI.SetSearchKeyWord(keyWord);
				refreshCandidates();
				
				// When the extended keyword yields no further candidates, the search runs at once
				// as if the find button were pressed.
				if(PapagoJNI.QPinCandidateResult.size() == 0)
				{
					findViewById(R.id.find_result_find).performClick();
				}
			}
		});
		
		
		((EditText) findViewById(R.id.qk_result)).clearFocus();
	}
	
	/**
	 * Resets the city label and reloads the hint image each time the screen resumes. Address or
	 * place art is chosen by searchType, and portrait or landscape by the current metrics.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		((TextView) findViewById(R.id.qk_ct)).setText(cityTownAllLabel);
		
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		if (searchType == 0) 
		{
			if (metrics.widthPixels < metrics.heightPixels)
			{
				((ImageView) findViewById(R.id.notifyqp2)).setImageBitmap(Utility
						.readBmp(PPGFindPage2.this, R.drawable.qp_address_2_p, Bitmap.Config.ALPHA_8, 1));
			}
			else
			{
				((ImageView) findViewById(R.id.notifyqp2)).setImageBitmap(Utility
						.readBmp(PPGFindPage2.this, R.drawable.qp_address_2_l, Bitmap.Config.ALPHA_8, 1));
			}
		} 
		else
		{
			if (metrics.widthPixels < metrics.heightPixels)
			{
				((ImageView) findViewById(R.id.notifyqp2)).setImageBitmap(Utility
						.readBmp(PPGFindPage2.this, R.drawable.qp_place_2_p, Bitmap.Config.ALPHA_8, 1));
			}
			else
			{
				((ImageView) findViewById(R.id.notifyqp2)).setImageBitmap(Utility
						.readBmp(PPGFindPage2.this, R.drawable.qp_place_2_l, Bitmap.Config.ALPHA_8, 1));
			}
		} 
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{		
		super.onDestroy();
		
		Papago.activities.remove(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		// The back key only finishes. It skips the PPGQPScene relaunch that the on-screen back
		// button performs when inputType is not 0.
		case KeyEvent.KEYCODE_BACK:
		{
			finish();
			return (true);
		}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Clears earlier results and runs the native keyword-to-result query with the trimmed text,
	 * then opens PPGFindResultList with the matching type. Any searchType other than 0 or 1 keeps
	 * FX5Result_kwroad_only.
	 */
	class FindClickListener implements OnClickListener
	{
		public void onClick(View v)
		{
			if (PapagoJNI.FindResultItems != null)
			{
				PapagoJNI.FindResultItems.clear();
			}
			String keyWord = ((EditText) findViewById(R.id.qk_result)).getText().toString().trim();
			PapagoJNI.Jni_QPinFindtoResult(searchType, keyWord, cityTownId);
			PapagoJNI.SetSearchKeyWord(keyWord);
			EFX5ResultType ft = EFX5ResultType.FX5Result_kwroad_only;
			if(searchType == 0)
			{
				ft = EFX5ResultType.FX5Result_kwroad_only;
			}
			else if(searchType == 1)
			{
				ft = EFX5ResultType.FX5Result_kwpoi;
			}
			

			Intent i = new Intent();
			i.setClass(PPGFindPage2.this, PPGFindResultList.class);
			i.putExtra("nFindType", ft);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PPGFindPage2.this.startActivity(i);
		}
	}
	
	/**
	 * Refills the native city list and shows it beneath an "all" entry in a cancelable dialog.
	 * Whichever way the dialog closes, the candidate query reruns with the current cityTownId and
	 * the city label is reset.
	 */
	class CityClickListener implements OnClickListener
	{
		public void onClick(View v)
		{
			View myView = LayoutInflater.from(PPGFindPage2.this).inflate(R.layout.listview, null);
			ListView myLV = (ListView) myView.findViewById(R.id.ListView01);
			
			PapagoJNI.CityItems.clear();
			PapagoJNI.TownItems.clear();
			PapagoJNI.Jni_GetCityList();
			
			// A local list, separate from the items field. Row 0 is the all-cities entry, so city
			// i in CityItems sits at row i+1.
			ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
			
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			map1.put("tv1", getResources().getString(R.string.ids_native_citytown_range_all));
			items.add(map1);
			
			for (int i = 0; i < PapagoJNI.CityItems.size(); i++)
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("tv1", PapagoJNI.CityItems.get(i).strCityName);
				items.add(map);
			}
			
			final AlertDialog dialog = new AlertDialog.Builder(PPGFindPage2.this).create();
			
			myLV.setAdapter(new Adapter_CityView(PPGFindPage2.this, items, dialog));
			
			dialog.setTitle(R.string.ids_native_city_message);
			dialog.setIcon(R.drawable.icon_logo_notification);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setView(myLV);
			dialog.setButton(getResources().getString(R.string.alert_dialog_cancel),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					});
			dialog.setOnDismissListener(new OnDismissListener()
			{
				public void onDismiss(DialogInterface d)
				{

					// Uses the untrimmed text, unlike onTextChanged.
					String strKeyIn = ((EditText) findViewById(R.id.qk_result)).getText().toString();
					clearCandidates();
					PapagoJNI.Jni_QPinFindCandidate(searchType, strKeyIn, cityTownId);
					PapagoJNI.SetSearchKeyWord(strKeyIn);

					((TextView) findViewById(R.id.qk_ct)).setText(PPGFindPage2.cityTownAllLabel);
					
					refreshCandidates();
				}
			});
			dialog.show();
		}
	}

	/**
	 * With inputType 0 it only finishes. Otherwise it starts PPGQPScene with the same search type
	 * before finishing.
	 */
	class BackClickListener implements OnClickListener
	{
		public void onClick(View v)
		{
			if (inputType == 0)
			{
				finish();
			}
			else 
			{
				Intent i = new Intent();
				i.setClass(PPGFindPage2.this, PPGQPScene.class);
				i.putExtra("nType", searchType);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PPGFindPage2.this.startActivity(i);
				finish();
			}
		}
	}
}

/*
 * Lists the detail entries of one book and narrows them by keyword, city and type. The native
 * layer fills PapagoJNI.TBookDetailItems, and fillDetailRows copies those entries into the static
 * detailRows list that the list adapter shows. Each filter change clears the native list, queries
 * again with the current keyword, cityIndex and typeIndex, refills the rows and then notifies the
 * adapter. The book comes from the "bookobj" intent extra, and tapping a row fetches that entry's
 * content object and opens PPGTBooKBookDataContent with it.
 */
package tw.com.velrenia.nativeui.s1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.nativeui.Adapter_ListView;
import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;
import tw.com.velrenia.nativeui.ppgclass.javaSTBookInfo;
import tw.com.velrenia.nativeui.ppgclass.javaTBookContenData;
import tw.com.velrenia.nativeui.ppgclass.javaTBookDetail;

public class PPGTBooKBookData extends PPGBaseActionBarActivity {
	private Adapter_ListView 		listAdapter=null;
	/**
	 * The value 255 means no city filter; it is also what choosing the trailing "all cities" entry
	 * sets.
	 */
	private int cityIndex=255;
	/**
	 * The value 255 means no type filter, matching the trailing "all types" dialog entry.
	 */
	private int typeIndex=255;
	private String keyword="";
	private javaSTBookInfo bookInfo=null;
	/**
	 * The adapter keeps this same list object, so it is cleared and refilled in place and never
	 * replaced; a new list would leave the adapter showing stale rows.
	 */
	public static ArrayList<HashMap<String,Object>>	detailRows = new ArrayList<HashMap<String,Object>>();
	private EditText searchInput=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		Window window=getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onResume() {
		super.onResume();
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
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Rebuilds the rows in the same order as TBookDetailItems, so a list position also indexes the
	 * native entry; the keys Name, CityTown and Dist are what the row layout binds.
	 */
	public void fillDetailRows() {
		detailRows.clear();
		int len=PapagoJNI.TBookDetailItems.size();
		for (int i=0;i<len;i++) {
			final javaTBookDetail item=PapagoJNI.TBookDetailItems.get(i);
			final HashMap<String,Object> tmpRow=new HashMap<String,Object>();
			tmpRow.put("Name",item.strName);
			tmpRow.put("CityTown",item.strCity);
			tmpRow.put("Dist",item.strDist);
			detailRows.add(tmpRow);
		}
	}
	/**
	 * The keyword is stored before querying so that later city or type changes keep applying it;
	 * the query uses the current city and type indexes too.
	 */
	public void filterByKeyword(String inkeyword) {
		keyword=inkeyword;
		// The native call appends to this list, so it is cleared first to avoid mixing old and new
		// results.
		PapagoJNI.TBookDetailItems.clear();
		PapagoJNI.Jni_GetFilterTBookDetail(bookInfo.strFilePath, keyword, cityIndex, typeIndex);
		fillDetailRows();
		listAdapter.notifyDataSetChanged();
	}
	private void initViews() {
		setContentView(R.layout.s1_tbook_bookdata_list);
		// No query runs here; the rows come from whatever TBookDetailItems already holds, which
		// the book list screen fills with an unfiltered query before starting this activity.
		fillDetailRows();
		listAdapter=new Adapter_ListView(this,detailRows,R.layout.s1_list_subitem_name_city_dist);
		final ListView list_view=(ListView)findViewById(R.id.lv_TBook_ResultList);
		list_view.setAdapter(listAdapter);
		list_view.setFocusable(true);
		list_view.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position is passed straight to native, which works only because the rows
				// follow the order of TBookDetailItems.
				PapagoJNI.TBookContentData.clear();
				javaTBookContenData contentData=PapagoJNI.Jni_GetTBookDetailContentDataObj(arg2);
				
                Intent intent = new Intent();
                intent.setClass(PPGTBooKBookData.this, PPGTBooKBookDataContent.class);
                intent.putExtra("contentObj", contentData);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
			}
		});
		searchInput=(EditText)findViewById(R.id.et_TBook_SearchInput);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs a full native query on every text change, using the whole current text as
				// the keyword.
				filterByKeyword(s.toString());				
			}
		});
		// Read after the views are set up; the title is set only when the extra is present.
		bookInfo=(javaSTBookInfo)getIntent().getSerializableExtra("bookobj");
		if (bookInfo!=null) {
			getSupportActionBar().setTitle(bookInfo.strTitle);
		}
	}

	/**
	 * Both ids are positive so they pass the id > 0 check in onOptionsItemSelected; items with ids
	 * not above zero do nothing and still return true.
	 */
	private final static int	TBOOK_SELECT_CITY 	= 0x01;
	private final static int	TBOOK_SELECT_CLASS 	= 0x02;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
    	SubMenu submneuZoom=menu.addSubMenu("");
    	submneuZoom.setIcon(R.drawable.option);
    	submneuZoom.add(0, TBOOK_SELECT_CITY, 0, R.string.ids_native_string_tbook_select_city)
    	.setIcon(R.drawable.icon_option_citycounty);
    	submneuZoom.add(0, TBOOK_SELECT_CLASS, 0, R.string.ids_native_string_tbook_select_type)
    	.setIcon(R.drawable.icon_option_pois_classify);
    	submneuZoom.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	KEYSUBMENU=submneuZoom;
    	KEYMAINMENU=menu;
    	return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		if (id>0) {
			switch (id) {
			case TBOOK_SELECT_CITY:
				// Opens the city dialog that onCreateDialog builds under id 6001.
				PPGTBooKBookData.this.showDialog(6001);
				break;
			case TBOOK_SELECT_CLASS:
				PPGTBooKBookData.this.showDialog(6002);
				break;
			default:
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Each dialog is removed after use, so the next showDialog calls this again and fetches
	    // the list from native anew; the returned dialog is already shown.
	    switch (id) {
	    case 6001:
	    	// DEFINE LISTS DATASOURCES
	    	PapagoJNI.CityItems.clear();
	    	PapagoJNI.Jni_GetTBookCityList();
			// DEFINE CANCEL LISTENER
			OnCancelListener cancelListener=new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					PPGTBooKBookData.this.removeDialog(6001);
				}
			};
			// MAIN DIALOG FUCTION
			final ArrayAdapter<String> cityList = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item);
			for (int index = 0; index < PapagoJNI.CityItems.size(); index++) {
				cityList.add(PapagoJNI.CityItems.get(index).strCityName);
			}
			// The "all" entry is appended last, at index CityItems.size(); for example, with 5
			// cities the indexes 0 to 4 are cities and index 5 becomes 255.
			cityList.add(getResources().getString(R.string.ids_native_string_tbook_allcity));
			AlertDialog.Builder citybuilder = new AlertDialog.Builder(this);
			citybuilder.setOnCancelListener(cancelListener);
			citybuilder.setTitle(R.string.ids_native_string_tbook_select_city);
			citybuilder.setIcon(R.drawable.icon_logo);
			citybuilder.setCancelable(true);
			citybuilder.setNegativeButton(R.string.alert_dialog_cancel,new OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					PPGTBooKBookData.this.removeDialog(6001);					
				}});
			citybuilder.setAdapter(cityList, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog position is used directly as the native city index, except for
					// the trailing "all" entry.
					cityIndex=which;
					if (which==PapagoJNI.CityItems.size()) {
						cityIndex=255;
					}
					PapagoJNI.TBookDetailItems.clear();
					PapagoJNI.Jni_GetFilterTBookDetail(bookInfo.strFilePath, keyword, cityIndex, typeIndex);
					fillDetailRows();
					listAdapter.notifyDataSetChanged();
					// Removing the dialog instead of only dismissing it makes the next open
					// rebuild its list.
					PPGTBooKBookData.this.removeDialog(6001);
				}
			});
			return citybuilder.show();
	    case 6002:
	    	PapagoJNI.TBookDatasTypes.clear();
	    	PapagoJNI.Jni_GetTBookTypeList();
			DialogInterface.OnCancelListener clscancelListener=new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					PPGTBooKBookData.this.removeDialog(6002);
				}
			};
			// MAIN DIALOG FUCTION
			final ArrayAdapter<String> typeList = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item);
			for (int index = 0; index < PapagoJNI.TBookDatasTypes.size(); index++) {
				typeList.add(PapagoJNI.TBookDatasTypes.get(index).strTypeName);
			}
			// As with cities, "all types" sits at index TBookDatasTypes.size() and maps to 255.
			typeList.add(getResources().getString(R.string.ids_native_string_tbook_alltype));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setOnCancelListener(clscancelListener);
			builder.setTitle(R.string.ids_native_string_tbook_select_type);
			builder.setIcon(R.drawable.icon_logo);
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.alert_dialog_cancel,new OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					PPGTBooKBookData.this.removeDialog(6002);					
				}});
			builder.setAdapter(typeList, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The position becomes the native type index; the city index and keyword stay
					// as they are, so the filters combine.
					typeIndex=which;
					if (which==PapagoJNI.TBookDatasTypes.size()) {
						typeIndex=255;
					}
					PapagoJNI.TBookDetailItems.clear();
					PapagoJNI.Jni_GetFilterTBookDetail(bookInfo.strFilePath, keyword, cityIndex, typeIndex);
					fillDetailRows();
					listAdapter.notifyDataSetChanged();
					PPGTBooKBookData.this.removeDialog(6002);
				}
			});
			return builder.show();
	    }
	    // Any other id gets no dialog.
	    return null;
	}	
}

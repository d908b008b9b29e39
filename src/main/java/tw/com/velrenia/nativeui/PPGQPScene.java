/*
 * Runs an on-screen code keyboard whose keys feed a native matching engine in PapagoJNI, and shows
 * the engine's candidate words in a grid. Lifting a finger on an allowed key appends the key's
 * label to the typed text and passes its code to the engine. A handler message then rebuilds the
 * grid from PapagoJNI.QPinResult and repaints the keys, enabling only those whose code appears in
 * the engine's stats string. Pressing or sliding over a key shows an enlarged preview in a popup.
 * Picking a candidate expands a group, resets input when it names a city or town, or opens
 * PPGFindPage2; the result key opens PPGFindPage2 and closes this screen.
 */
package tw.com.velrenia.nativeui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.ppgclass.javaQPinResultData;
import tw.com.velrenia.nativeui.ppgclass.javaSCityInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSTownInfo;

/**
 * Keeps the typed labels, the parallel code string and the last matched city or town between
 * touches. The native engine keeps its own input state, so every change to m_type_in is mirrored
 * by an add-input or backspace call.
 */
public class PPGQPScene extends PPGBaseActivity {
	private SimpleAdapter listItemAdapter;
	/**
	 * Parallel arrays loaded from resources in onCreate: m_qp_key holds the label shown for each
	 * key and m_strQPinCode its code for the engine. Both are indexed by key number minus one, so
	 * key 1 uses element 0 and key 34 uses element 33.
	 */
	private String[] m_qp_key, m_strQPinCode;
	/**
	 * Text typed so far and codes typed so far; both start empty, get a key's entries appended on
	 * commit and lose their last character on delete.
	 */
	private String m_type_in = "", m_strQpinCode_in = "";
	/**
	 * Filled in init from the default display; width below height is treated as portrait
	 * throughout, which picks the pro image set, otherwise the land set.
	 */
	DisplayMetrics dm = new DisplayMetrics();
	int m_nType = 0;
	/**
	 * Index of a city or town picked from the candidates, or -1 when none; cleared with its name
	 * in onResume and passed to PPGFindPage2.
	 */
	private int m_nCityTownCode = -1;
	private String m_CityTownStr = "";
	/**
	 * Backing list of the grid adapter; it is cleared and refilled in place so the adapter created
	 * in init keeps seeing the same list.
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

	/**
	 * Holds the views looked up from qplayout; Key_01 to Key_34 correspond to the key numbers 1 to
	 * 34 used by the hit tests and image setters.
	 */
	private class BaseHolder
	{
		ImageView Key_01 ,
		Key_02 ,
		Key_03 ,
		Key_04 ,
		Key_05 ,
		Key_06 ,
		Key_07 ,
		Key_08 ,
		Key_09 ,
		Key_10 ,
		Key_11 ,
		Key_12 ,
		Key_13 ,
		Key_14 ,
		Key_15 ,
		Key_16 ,
		Key_17 ,
		Key_18 ,
		Key_19 ,
		Key_20 ,
		Key_21 ,
		Key_22 ,
		Key_23 ,
		Key_24 ,
		Key_25 ,
		Key_26 ,
		Key_27 ,
		Key_28 ,
		Key_29 ,
		Key_30 ,
		Key_31 ,
		Key_32 ,
		Key_33 ,
		Key_34 ,
		Key_DEL ,
		Key_RESULT;

		GridView QP_List;
		LinearLayout Result_bg;
		TextView QP_Result;
	}

	/**
	 * Replaced with a fresh holder each time init runs, including after a configuration change.
	 */
	BaseHolder m_BaseHolder;
	/**
	 * Preview popup shown while a key is pressed; null when none is on screen, which tells
	 * popupKeyInWindows whether to create it or move it.
	 */
	private PopupWindow mPopUpKeyIn = null;
	/**
	 * Number of the key currently previewed, -1 when none; it stops a MOVE over the same key from
	 * redrawing the popup and is reset on ACTION_UP.
	 */
	private int mHitKey = -1;
	/**
	 * Popup width and height in pixels, computed in init from the display size.
	 */
	private int popwin_x = 0;
	private int popwin_y = 0;
	/**
	 * Popup content, inflated once and reused by every later popup.
	 */
	private View mViewKeyIn;

	/**
	 * Copies each result's text from the engine's QPinResult list into listItem under the key
	 * ItemText, which the adapter binds to the candidate text view. It then notifies the adapter
	 * and repaints the keyboard, since the set of allowed keys may have changed with the new
	 * input.
	 */
	private void updateData() {
		Comparator<javaQPinResultData> c = new Comparator<javaQPinResultData>() {
			@Override
			public int compare(javaQPinResultData object1, javaQPinResultData object2) {
				return object1.strResult.compareToIgnoreCase(object2.strResult);
			}

		};
		int ssize = PapagoJNI.QPinResult.size();
		// An empty result list leaves the grid empty after this clear.
		listItem.clear();
		for (int i = 0; i < ssize; i++) {
			javaQPinResultData data = PapagoJNI.QPinResult.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemText", data.strResult);
			listItem.add(map);
		}

		listItemAdapter.notifyDataSetChanged();
		// updatekeyboard also sends message 3 or 4, so the hint image follows whether any text is
		// typed.
		updatekeyboard();
		System.gc();
	}

	/**
	 * Null-checks the shared result list before clearing it; called before each engine call that
	 * refills the list.
	 */
	private void clearItemList() {
		if (PapagoJNI.QPinResult != null)
			PapagoJNI.QPinResult.clear();
	}

	/**
	 * Keys 1 to 34 map to ids qp_kb_01 to qp_kb_34. The result key, result bar and result text are
	 * looked up here too, but the grid is looked up in init.
	 */
	private void matchHolderWithKeyBoard() {
		m_BaseHolder.Key_01 = (ImageView) findViewById(R.id.qp_kb_01);
		m_BaseHolder.Key_02 = (ImageView) findViewById(R.id.qp_kb_02);
		m_BaseHolder.Key_03 = (ImageView) findViewById(R.id.qp_kb_03);
		m_BaseHolder.Key_04 = (ImageView) findViewById(R.id.qp_kb_04);
		m_BaseHolder.Key_05 = (ImageView) findViewById(R.id.qp_kb_05);
		m_BaseHolder.Key_06 = (ImageView) findViewById(R.id.qp_kb_06);
		m_BaseHolder.Key_07 = (ImageView) findViewById(R.id.qp_kb_07);
		m_BaseHolder.Key_08 = (ImageView) findViewById(R.id.qp_kb_08);
		m_BaseHolder.Key_09 = (ImageView) findViewById(R.id.qp_kb_09);
		m_BaseHolder.Key_10 = (ImageView) findViewById(R.id.qp_kb_10);
		m_BaseHolder.Key_11 = (ImageView) findViewById(R.id.qp_kb_11);
		m_BaseHolder.Key_12 = (ImageView) findViewById(R.id.qp_kb_12);
		m_BaseHolder.Key_13 = (ImageView) findViewById(R.id.qp_kb_13);
		m_BaseHolder.Key_14 = (ImageView) findViewById(R.id.qp_kb_14);
		m_BaseHolder.Key_15 = (ImageView) findViewById(R.id.qp_kb_15);
		m_BaseHolder.Key_16 = (ImageView) findViewById(R.id.qp_kb_16);
		m_BaseHolder.Key_17 = (ImageView) findViewById(R.id.qp_kb_17);
		m_BaseHolder.Key_18 = (ImageView) findViewById(R.id.qp_kb_18);
		m_BaseHolder.Key_19 = (ImageView) findViewById(R.id.qp_kb_19);
		m_BaseHolder.Key_20 = (ImageView) findViewById(R.id.qp_kb_20);
		m_BaseHolder.Key_21 = (ImageView) findViewById(R.id.qp_kb_21);
		m_BaseHolder.Key_22 = (ImageView) findViewById(R.id.qp_kb_22);
		m_BaseHolder.Key_23 = (ImageView) findViewById(R.id.qp_kb_23);
		m_BaseHolder.Key_24 = (ImageView) findViewById(R.id.qp_kb_24);
		m_BaseHolder.Key_25 = (ImageView) findViewById(R.id.qp_kb_25);
		m_BaseHolder.Key_26 = (ImageView) findViewById(R.id.qp_kb_26);
		m_BaseHolder.Key_27 = (ImageView) findViewById(R.id.qp_kb_27);
		m_BaseHolder.Key_28 = (ImageView) findViewById(R.id.qp_kb_28);
		m_BaseHolder.Key_29 = (ImageView) findViewById(R.id.qp_kb_29);
		m_BaseHolder.Key_30 = (ImageView) findViewById(R.id.qp_kb_30);
		m_BaseHolder.Key_31 = (ImageView) findViewById(R.id.qp_kb_31);
		m_BaseHolder.Key_32 = (ImageView) findViewById(R.id.qp_kb_32);
		m_BaseHolder.Key_33 = (ImageView) findViewById(R.id.qp_kb_33);
		m_BaseHolder.Key_34 = (ImageView) findViewById(R.id.qp_kb_34);
		m_BaseHolder.Key_DEL = (ImageView) findViewById(R.id.qp_kb_del);
		m_BaseHolder.Key_RESULT = (ImageView) findViewById(R.id.qk_switchkb);
		m_BaseHolder.Result_bg = (LinearLayout) findViewById(R.id.qp_result_layout);
		m_BaseHolder.QP_Result = (TextView) findViewById(R.id.qk_result);
	}

	/**
	 * Builds the screen: sizes the popup, inflates the layout, binds a new holder, paints the keys
	 * and attaches a new candidate adapter. Runs from onCreate and again from
	 * onConfigurationChanged, each time replacing the previous views and adapter.
	 */
	public void init()
	{
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Popup size scales with the display. Portrait 720x1280 gives 720*192/1280 = 108 and
		// 1280*124/768 = 206; landscape 1280x720 gives 1280*115/768 = 191 and 720*180/1280 = 101,
		// all by integer division before doubling below.
		if (dm.widthPixels < dm.heightPixels)
		{
			popwin_x = dm.widthPixels*192/1280;
			popwin_y = dm.heightPixels*124/768;
		}
		else
		{
			popwin_x = dm.widthPixels*115/768;
			popwin_y = dm.heightPixels*180/1280;
		}
		// Doubling comes after the division, so portrait 720x1280 ends with a 216 by 412 popup.
		popwin_x = popwin_x*2;
		popwin_y = popwin_y*2;

		// The layout must be set before matchHolderWithKeyBoard, since findViewById searches this
		// content view.
		setContentView(R.layout.qplayout);

		m_BaseHolder = new BaseHolder();
		matchHolderWithKeyBoard();
		// Needs m_strQPinCode and an open engine table, which onCreate sets up before calling
		// init.
		updatekeyboard();

		// The adapter maps each listItem entry's ItemText value to the qp_Candidate_words view of
		// a qp_list cell.
		listItemAdapter = new SimpleAdapter(this, listItem, R.layout.qp_list,
				new String[] { "ItemText" }, new int[] {R.id.qp_Candidate_words });
		m_BaseHolder.QP_List = (GridView) findViewById(R.id.qp_list);
		m_BaseHolder.QP_List.setAdapter(listItemAdapter);
		// A grid position equals the index in PapagoJNI.QPinResult because updateData copies that
		// list in order.
		m_BaseHolder.QP_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,  final int position,long id)
			{
				javaQPinResultData data = PapagoJNI.QPinResult.get(position);
				// A result containing "..." after its first character is a group: the engine is
				// asked for that group's entries by position and the grid is rebuilt. A result
				// starting with "..." or lacking it is treated as a word.
				if (data.strResult.indexOf("...") > 0)
				{
					clearItemList();
					PapagoJNI.Jni_GetQPinHeadResult(position);
					updateData();
				}
				else
				{
					int CityID = -1;
					boolean FindCityTown = false; 
					// Look the picked word up among the city names, then among each city's towns
					PapagoJNI.CityItems.clear();
					// Fills CityItems. Each city name is compared ignoring case; for a city that
					// does not match, its towns are loaded by list index into TownItems and
					// compared the same way, stopping at the first match. A city match stores
					// cityData.index, a town match stores nIdx.
					PapagoJNI.Jni_GetCityList();
					for (int i = 0; i < PapagoJNI.CityItems.size(); i++)
					{
						javaSCityInfo cityData = PapagoJNI.CityItems.get(i);
						if (data.strResult.equalsIgnoreCase(cityData.strCityName))
						{
							FindCityTown = true;
							m_nCityTownCode = cityData.index;
							m_CityTownStr = cityData.strCityName;
							break;
						}
						// The loop index is the city's position in CityItems, which is what
						// Jni_GetTownList takes.
						CityID = i;
						PapagoJNI.Jni_GetTownList(CityID);
						for (int j = 0; j < PapagoJNI.TownItems.size(); j++)
						{
							javaSTownInfo townData = PapagoJNI.TownItems.get(j);
							if (data.strResult.equalsIgnoreCase(townData.strTownName))
							{
								FindCityTown = true;
								m_nCityTownCode = townData.nIdx;
								m_CityTownStr = townData.strTownName;
								break;
							}
						}
						 
						 
						// Emptied after each city so the next city's towns are not read together
						// with these.
						PapagoJNI.TownItems.clear();
						if (FindCityTown)
							break;
					}

					// No city or town matched: open PPGFindPage2 for this word, passing any city
					// or town matched earlier during this visit.
					if (!FindCityTown)
					{
						Intent intent = new Intent();
						intent.setClass(PPGQPScene.this, PPGFindPage2.class);
						// Brings an existing PPGFindPage2 instance forward rather than stacking a
						// new one.
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra("nType", m_nType);
						// InputType 0 marks a launch from a picked candidate with the result
						// object attached; the result key uses 1 and sends no object.
						intent.putExtra("InputType", 0);
						intent.putExtra("qpinobj", data);
						intent.putExtra("nCityTown", m_nCityTownCode);
						intent.putExtra("CityTownStr", m_CityTownStr);
						startActivity(intent);
					}
					else
					{
						// Matched a city or town: the toast shows the hint string and the word.
						// The typed text, codes, engine input and table are then reset so the next
						// part can be typed, while m_nCityTownCode keeps the match.
						Toast toast = Toast.makeText(PPGQPScene.this,  getResources().getString(R.string.ids_qp_serchhint)+" "+data.strResult, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, -20);
						toast.show();
						m_type_in = "";
						m_strQpinCode_in = "";
						m_BaseHolder.QP_Result.setText("");
						clearItemList();
						// Reset, then reopen with the same m_nType, which is the table onCreate
						// opened.
						PapagoJNI.Jni_QPinReset();
						PapagoJNI.Jni_QpinOpenTable(m_nType);
						updateData();
					}
				}
			}
		});
	}

	/**
	 * Registers the activity in Papago.activities (removed in onDestroy), keeps the screen on
	 * while shown and opens the engine table for the nType extra, default 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Papago.activities.add(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		m_nType = getIntent().getIntExtra("nType", 0);
		PapagoJNI.Jni_QpinOpenTable(m_nType);
		// Both arrays must be loaded before init, because painting the keys indexes m_strQPinCode
		// by key number minus one.
		m_qp_key = getResources().getStringArray(R.array.ids_qp_key);
		m_strQPinCode = getResources().getStringArray(R.array.ids_qp_code);
		clearItemList();
		init();
		// Shows the hint image at start; updatekeyboard in init has already sent 3 or 4, and this
		// adds one more 3.
		handler.sendEmptyMessage(3);
	}

	/**
	 * Paints one key: keys names the drawable and val is the key number. The engine's stats string
	 * is scanned one character at a time against the key's code, ignoring case. A match uses the
	 * normal image; otherwise the same name with _2 appended is used, so key 5 in portrait shows
	 * qp_key_pro_05_2. An empty stats string gives every key its _2 image.
	 */
	private void KeyboardSetImage(ImageView img, String keys, int val)
	{
		boolean bHit = false;
		final String m_keyslist = PapagoJNI.Jni_QPinGetStatsAry();
		String m_key1 = m_strQPinCode[val - 1];

		int m_kerlen = m_keyslist.length();
		int i = 0;
		while (i < m_kerlen)
		{
			if (m_keyslist.substring(i,i+1).equalsIgnoreCase(m_key1))
			{
				img.setImageBitmap(Utility.readBmp(this, this.getResources().getIdentifier(keys, "drawable", this.getPackageName()), Bitmap.Config.RGB_565, 1));
				bHit = true;
				break;
			}
			i++;
		}

		if (!bHit)
		{
			keys = keys + "_2";
			img.setImageBitmap(Utility.readBmp(this, this.getResources().getIdentifier(keys, "drawable", this.getPackageName()), Bitmap.Config.RGB_565, 2));
		}
	}

	/**
	 * Repaints the delete key, result bar background and all 34 keys from the image set for the
	 * current orientation. With no text typed, the delete key uses its _2 image and message 3
	 * shows the hint; otherwise message 4 hides the hint.
	 */
	private void updatekeyboard() 
	{
		if (dm.widthPixels < dm.heightPixels)
		{
			if(m_type_in.length()>0)
			{
				m_BaseHolder.Key_DEL.setImageBitmap(Utility.readBmp(this, R.drawable.qp_key_pro_del, Bitmap.Config.RGB_565, 1));
				handler.sendEmptyMessage(4);
			}
			else{
				m_BaseHolder.Key_DEL.setImageBitmap(Utility.readBmp(this, R.drawable.qp_key_pro_del_2, Bitmap.Config.RGB_565, 2));
				handler.sendEmptyMessage(3);
			}
			m_BaseHolder.Result_bg.setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(this, R.drawable.qp_searching_bar_mockup_p, Bitmap.Config.RGB_565, 1)));
			KeyboardSetImage(m_BaseHolder.Key_01, "qp_key_pro_01",1);
			KeyboardSetImage(m_BaseHolder.Key_02, "qp_key_pro_02",2);
			KeyboardSetImage(m_BaseHolder.Key_03, "qp_key_pro_03",3);
			KeyboardSetImage(m_BaseHolder.Key_04, "qp_key_pro_04",4);
			KeyboardSetImage(m_BaseHolder.Key_05, "qp_key_pro_05",5);
			KeyboardSetImage(m_BaseHolder.Key_06, "qp_key_pro_06",6);
			KeyboardSetImage(m_BaseHolder.Key_07, "qp_key_pro_07",7);
			KeyboardSetImage(m_BaseHolder.Key_08, "qp_key_pro_08",8);
			KeyboardSetImage(m_BaseHolder.Key_09, "qp_key_pro_09",9);
			KeyboardSetImage(m_BaseHolder.Key_10, "qp_key_pro_10",10);
			KeyboardSetImage(m_BaseHolder.Key_11, "qp_key_pro_11",11);
			KeyboardSetImage(m_BaseHolder.Key_12, "qp_key_pro_12",12);
			KeyboardSetImage(m_BaseHolder.Key_13, "qp_key_pro_13",13);
			KeyboardSetImage(m_BaseHolder.Key_14, "qp_key_pro_14",14);
			KeyboardSetImage(m_BaseHolder.Key_15, "qp_key_pro_15",15);
			KeyboardSetImage(m_BaseHolder.Key_16, "qp_key_pro_16",16);
			KeyboardSetImage(m_BaseHolder.Key_17, "qp_key_pro_17",17);
			KeyboardSetImage(m_BaseHolder.Key_18, "qp_key_pro_18",18);
			KeyboardSetImage(m_BaseHolder.Key_19, "qp_key_pro_19",19);
			KeyboardSetImage(m_BaseHolder.Key_20, "qp_key_pro_20",20);
			KeyboardSetImage(m_BaseHolder.Key_21, "qp_key_pro_21",21);
			KeyboardSetImage(m_BaseHolder.Key_22, "qp_key_pro_22",22);
			KeyboardSetImage(m_BaseHolder.Key_23, "qp_key_pro_23",23);
			KeyboardSetImage(m_BaseHolder.Key_24, "qp_key_pro_24",24);
			KeyboardSetImage(m_BaseHolder.Key_25, "qp_key_pro_25",25);
			KeyboardSetImage(m_BaseHolder.Key_26, "qp_key_pro_26",26);
			KeyboardSetImage(m_BaseHolder.Key_27, "qp_key_pro_27",27);
			KeyboardSetImage(m_BaseHolder.Key_28, "qp_key_pro_28",28);
			KeyboardSetImage(m_BaseHolder.Key_29, "qp_key_pro_29",29);
			KeyboardSetImage(m_BaseHolder.Key_30, "qp_key_pro_30",30);
			KeyboardSetImage(m_BaseHolder.Key_31, "qp_key_pro_31",31);
			KeyboardSetImage(m_BaseHolder.Key_32, "qp_key_pro_32",32);
			KeyboardSetImage(m_BaseHolder.Key_33, "qp_key_pro_33",33);
			KeyboardSetImage(m_BaseHolder.Key_34, "qp_key_pro_34",34);
		}
		else
		{
			if(m_type_in.length()>0){
				m_BaseHolder.Key_DEL.setImageBitmap(Utility.readBmp(this, R.drawable.qp_key_land_del, Bitmap.Config.RGB_565, 1));
				handler.sendEmptyMessage(4);
			}
			else{
				m_BaseHolder.Key_DEL.setImageBitmap(Utility.readBmp(this, R.drawable.qp_key_land_del_2, Bitmap.Config.RGB_565, 2));
				handler.sendEmptyMessage(3);
			}
			m_BaseHolder.Result_bg.setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(this, R.drawable.qp_searching_bar_mockup_l, Bitmap.Config.RGB_565, 1)));
			KeyboardSetImage(m_BaseHolder.Key_01, "qp_key_land_01",1);
			KeyboardSetImage(m_BaseHolder.Key_02, "qp_key_land_02",2);
			KeyboardSetImage(m_BaseHolder.Key_03, "qp_key_land_03",3);
			KeyboardSetImage(m_BaseHolder.Key_04, "qp_key_land_04",4);
			KeyboardSetImage(m_BaseHolder.Key_05, "qp_key_land_05",5);
			KeyboardSetImage(m_BaseHolder.Key_06, "qp_key_land_06",6);
			KeyboardSetImage(m_BaseHolder.Key_07, "qp_key_land_07",7);
			KeyboardSetImage(m_BaseHolder.Key_08, "qp_key_land_08",8);
			KeyboardSetImage(m_BaseHolder.Key_09, "qp_key_land_09",9);
			KeyboardSetImage(m_BaseHolder.Key_10, "qp_key_land_10",10);
			KeyboardSetImage(m_BaseHolder.Key_11, "qp_key_land_11",11);
			KeyboardSetImage(m_BaseHolder.Key_12, "qp_key_land_12",12);
			KeyboardSetImage(m_BaseHolder.Key_13, "qp_key_land_13",13);
			KeyboardSetImage(m_BaseHolder.Key_14, "qp_key_land_14",14);
			KeyboardSetImage(m_BaseHolder.Key_15, "qp_key_land_15",15);
			KeyboardSetImage(m_BaseHolder.Key_16, "qp_key_land_16",16);
			KeyboardSetImage(m_BaseHolder.Key_17, "qp_key_land_17",17);
			KeyboardSetImage(m_BaseHolder.Key_18, "qp_key_land_18",18);
			KeyboardSetImage(m_BaseHolder.Key_19, "qp_key_land_19",19);
			KeyboardSetImage(m_BaseHolder.Key_20, "qp_key_land_20",20);
			KeyboardSetImage(m_BaseHolder.Key_21, "qp_key_land_21",21);
			KeyboardSetImage(m_BaseHolder.Key_22, "qp_key_land_22",22);
			KeyboardSetImage(m_BaseHolder.Key_23, "qp_key_land_23",23);
			KeyboardSetImage(m_BaseHolder.Key_24, "qp_key_land_24",24);
			KeyboardSetImage(m_BaseHolder.Key_25, "qp_key_land_25",25);
			KeyboardSetImage(m_BaseHolder.Key_26, "qp_key_land_26",26);
			KeyboardSetImage(m_BaseHolder.Key_27, "qp_key_land_27",27);
			KeyboardSetImage(m_BaseHolder.Key_28, "qp_key_land_28",28);
			KeyboardSetImage(m_BaseHolder.Key_29, "qp_key_land_29",29);
			KeyboardSetImage(m_BaseHolder.Key_30, "qp_key_land_30",30);
			KeyboardSetImage(m_BaseHolder.Key_31, "qp_key_land_31",31);
			KeyboardSetImage(m_BaseHolder.Key_32, "qp_key_land_32",32);
			KeyboardSetImage(m_BaseHolder.Key_33, "qp_key_land_33",33);
			KeyboardSetImage(m_BaseHolder.Key_34, "qp_key_land_34",34);
		}
	}

	/**
	 * Clears any city or town match when returning to this screen, then repaints the keys from the
	 * engine's current stats.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		m_nCityTownCode = -1;
		m_CityTownStr = "";
		updatekeyboard();
	}

	@Override
	public void onPause()
	{
		// Dismisses the preview so it does not stay over another window; a new one is built on the
		// next press.
		if(mPopUpKeyIn!=null){
			mPopUpKeyIn.dismiss();
			mPopUpKeyIn = null;
		}
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Builds an ongoing notification whose tap reopens this activity in single-top mode. It
	 * cancels every notification shown through the stored manager and posts this one under id 919;
	 * Papago.notificationManager is assigned as a side effect.
	 */
	private void NotificationStillRunning()
	{
		Resources res = getResources();
		CharSequence tickerText = "PAPAGO! still running ...";
		long when = System.currentTimeMillis();
		Papago.notificationManager = (NotificationManager) 
		getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.icon_logo_notification, tickerText, when);

		Intent intent = new Intent(this, PPGQPScene.class);
		intent.setAction("tw.com.velrenia.papago.action.FROM_NOTIFICATION");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with an equal intent maps to the same PendingIntent on later calls;
		// FLAG_IMMUTABLE keeps the wrapped intent fixed.
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder n_builder = new Notification.Builder(this);
		n_builder.setContentTitle(res.getString(R.string.app_name)+" still running...")
		.setContentIntent(pendIntent).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.icon_logo_notification);
		notification = n_builder.getNotification();

		// The no-clear flag keeps the notification through a clear-all from the shade.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		if (Papago.notificationManager != null)
			Papago.notificationManager.cancelAll();
		Papago.notificationManager.notify(919, notification);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Papago.activities.remove(this);
		// dm is nulled here, so nothing may read the metrics after this point.
		dm = null;
	}

	/**
	 * Back closes the screen directly and consumes the key; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		  case KeyEvent.KEYCODE_BACK:
		   finish();
		   return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Commits a key on release. If (x,y) is inside the key's on-screen rectangle and the key's
	 * code is in the engine's stats string, its label and code are appended, the engine gets the
	 * code and searches, and message 0 refreshes the grid. Returns true whenever the point is
	 * inside the key, even when the key is not allowed, so TouchFunc stops testing other keys.
	 */
	private boolean isRectHit(ImageView img, int val,int x, int y)
	{
		Rect r = new Rect();
		img.getGlobalVisibleRect(r);
		if(r.contains(x, y))
		{
			String m_key1 = m_strQPinCode[val - 1];
			final String m_keyslist = PapagoJNI.Jni_QPinGetStatsAry();

			int m_kerlen = m_keyslist.length();
			int i = 0;
			while (i < m_kerlen)
			{
				if (m_keyslist.substring(i,i+1).equalsIgnoreCase(m_key1))
				{
					m_type_in += m_qp_key[val-1];
					m_BaseHolder.QP_Result.setText(m_type_in);	
					
					m_strQpinCode_in += m_strQPinCode[val-1];	
					clearItemList();
					PapagoJNI.Jni_QPinAddInput(m_strQPinCode[val-1]);
					PapagoJNI.Jni_QPinFindResult();
					// With more than 6 head matches, the result list is cleared and refilled by
					// Jni_GetQPinHeadResultall; 6 or fewer keeps the search results.
					int MatchNumber = PapagoJNI.Jni_GetQPinHeadCount();
					if(MatchNumber > 6){
						clearItemList();
						PapagoJNI.Jni_GetQPinHeadResultall();
					}

					// The grid refresh goes through the handler and a posted runnable rather than
					// running inside the touch callback.
					handler.sendEmptyMessage(0);
					break;
				}
				i++;
			}
			return true;
		}
		return false;
	}

	/**
	 * Press-and-slide counterpart of isRectHit. For an allowed key under the finger it shows that
	 * key's preview drawable, named with a two-digit key number and _3, so key 7 in portrait uses
	 * qp_key_pro_07_3. Nothing is typed here; it returns true for any point inside the key.
	 */
	private boolean isRectHit2(ImageView img, int val,int x, int y)
	{
		Rect r = new Rect();
		img.getGlobalVisibleRect(r);
		if(r.contains(x, y))
		{
			String m_key1 = m_strQPinCode[val-1];
			String m_keyslist = PapagoJNI.Jni_QPinGetStatsAry();

			int m_kerlen = m_keyslist.length();
			int i = 0;
			while (i < m_kerlen)
			{
				if (m_keyslist.substring(i,i+1).equalsIgnoreCase(m_key1))
				{
					// Skips redrawing while the finger stays on the key already previewed.
					if(mHitKey != val)
					{
						mHitKey = val;
						if (dm.widthPixels < dm.heightPixels)
						{
							if(val <10)
								popupKeyInWindows(img, String.format("qp_key_pro_0%d_3", val));
							else
								popupKeyInWindows(img, String.format("qp_key_pro_%d_3", val));
						}
						else{
							if(val <10)
								popupKeyInWindows(img, String.format("qp_key_land_0%d_3", val));
							else
								popupKeyInWindows(img, String.format("qp_key_land_%d_3", val));
						}
					}
					return true;
				}
				i++;
			}
			return true;
		}
		return false;
	}

	/**
	 * Shared by the activity and the preview popup. DOWN and MOVE only preview; UP dismisses the
	 * preview, then tests keys 1 to 34, the result key and, if text is typed, the delete key.
	 * Returns false once a key handles the event, otherwise defers to the base onTouchEvent.
	 */
	private boolean TouchFunc(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		{
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			// Keys are tested in number order, and the first rectangle containing the point ends
			// the scan.
			if(isRectHit2(m_BaseHolder.Key_01,1,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_02,2,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_03,3,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_04,4,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_05,5,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_06,6,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_07,7,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_08,8,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_09,9,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_10,10,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_11,11,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_12,12,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_13,13,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_14,14,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_15,15,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_16,16,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_17,17,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_18,18,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_19,19,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_20,20,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_21,21,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_22,22,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_23,23,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_24,24,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_25,25,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_26,26,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_27,27,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_28,28,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_29,29,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_30,30,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_31,31,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_32,32,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_33,33,x,y))return false;
			if(isRectHit2(m_BaseHolder.Key_34,34,x,y))return false;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP)
		{
			// Dismissal is posted by message 1 with a 10 ms delay; mHitKey is cleared so the next
			// press previews again, even on the same key.
			handler.sendEmptyMessage(1);
			mHitKey = -1;
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			if(isRectHit(m_BaseHolder.Key_01,1,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_02,2,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_03,3,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_04,4,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_05,5,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_06,6,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_07,7,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_08,8,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_09,9,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_10,10,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_11,11,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_12,12,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_13,13,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_14,14,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_15,15,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_16,16,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_17,17,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_18,18,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_19,19,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_20,20,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_21,21,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_22,22,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_23,23,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_24,24,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_25,25,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_26,26,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_27,27,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_28,28,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_29,29,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_30,30,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_31,31,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_32,32,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_33,33,x,y))return false;
			if(isRectHit(m_BaseHolder.Key_34,34,x,y))return false;

			// Result key: clears its image, opens PPGFindPage2 with InputType 1 and the current
			// city or town match, then finishes this screen.
			Rect r1 = new Rect();
			m_BaseHolder.Key_RESULT.getGlobalVisibleRect(r1);
			if( r1.contains(x, y))
			{
				m_BaseHolder.Key_RESULT.setImageResource(android.R.color.transparent);
				Intent intent = new Intent();
				intent.setClass(this,PPGFindPage2.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("nType", m_nType);
				intent.putExtra("InputType", 1);
				intent.putExtra("nCityTown", m_nCityTownCode);
				intent.putExtra("CityTownStr", m_CityTownStr );
				startActivity(intent);
				this.finish();
				return false;
			}
			// Delete key: remove the last typed character
			if(m_type_in.length()>0)
			{
				// Reuses r1 for the delete key's rectangle; the length check above keeps substring
				// from running on empty text.
				m_BaseHolder.Key_DEL.getGlobalVisibleRect(r1);
				if( r1.contains(x, y))
				{
					m_type_in = m_type_in.substring(0, m_type_in.length()-1);
					m_BaseHolder.QP_Result.setText(m_type_in);

					// Both texts lose one character and the engine gets a backspace, then searches
					// again and applies the same more-than-6 rule as a key commit.
					m_strQpinCode_in = m_strQpinCode_in.substring(0, m_strQpinCode_in.length()-1);
					clearItemList();
					PapagoJNI.Jni_QPinBackSpace();
					PapagoJNI.Jni_QPinFindResult();

					int MatchNumber = PapagoJNI.Jni_GetQPinHeadCount();
					if(MatchNumber > 6){
						clearItemList();
						PapagoJNI.Jni_GetQPinHeadResultall();
					}

					handler.sendEmptyMessage(0);
					return false;
				}
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return TouchFunc(event);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so its messages run there.
	 * Message 0 posts the updateData runnable, 1 posts popup dismissal after 10 ms, 3 shows the
	 * hint image and 4 hides it.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
				case 0:
					handler.postDelayed(updateData, 0);
					break;
				case 1:
					handler.postDelayed(DismissPopWin, 10);
					break;			
				// m_nType 0 shows the address hint image and any other type shows the place image,
				// in the variant for the current orientation.
				case 3:
					if (m_nType == 0)
					{
						if (dm.widthPixels < dm.heightPixels)
							((ImageView) findViewById(R.id.notifyqp1)).setImageBitmap(Utility.readBmp
									(PPGQPScene.this, R.drawable.qp_address_p, Bitmap.Config.ALPHA_8, 1));
						else
							((ImageView) findViewById(R.id.notifyqp1)).setImageBitmap(Utility.readBmp
									(PPGQPScene.this, R.drawable.qp_address_l, Bitmap.Config.ALPHA_8, 1));
					}
					else
					{
						if (dm.widthPixels < dm.heightPixels)
							((ImageView) findViewById(R.id.notifyqp1)).setImageBitmap(Utility.readBmp
									(PPGQPScene.this, R.drawable.qp_place_p, Bitmap.Config.ALPHA_8, 1));
						else
							((ImageView) findViewById(R.id.notifyqp1)).setImageBitmap(Utility.readBmp
									(PPGQPScene.this, R.drawable.qp_place_l, Bitmap.Config.ALPHA_8, 1));
					}
					((ImageView) findViewById(R.id.notifyqp1)).setVisibility(View.VISIBLE);
					break;
				case 4:
					((ImageView) findViewById(R.id.notifyqp1)).setVisibility(View.INVISIBLE);
					break;
			}
		}
	};
	
	/**
	 * Runs updateData and removes any copies of itself still queued, so several pending refreshes
	 * collapse into one.
	 */
	private final Runnable updateData = new Runnable()
	{
		@Override
		public void run()
		{
			updateData();
			handler.removeCallbacks(updateData);
		}
	};
	
	/**
	 * Dismisses the preview if one is shown and drops any other queued dismissals.
	 */
	private final Runnable DismissPopWin = new Runnable()
	{
		@Override
		public void run()
		{
			if(mPopUpKeyIn !=null)
			{
				mPopUpKeyIn.dismiss();
				mPopUpKeyIn = null;
			}
			handler.removeCallbacks(DismissPopWin);
		}
	};
	
	/**
	 * Set as the popup's touch interceptor, so touches landing on the preview still reach
	 * TouchFunc and key tracking continues beneath it.
	 */
	class OnPopUpKeyInTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			return TouchFunc(event);
		}
	}
	
	/**
	 * Shows the preview for a key. If one is already open it only redraws and moves it; otherwise
	 * it loads the drawable named by keys into the reused content view and opens a popup of
	 * popwin_x by popwin_y. Errors are logged and the preview is skipped.
	 */
	void popupKeyInWindows(ImageView img, String keys)
	{
		try
		{
			if(mPopUpKeyIn !=null)
			{	
				popupKeyInMoveWindows(img, keys);
				return;
			}
			Rect r = new Rect();
			img.getGlobalVisibleRect(r);
			if(mViewKeyIn==null)
			{
				LayoutInflater lay = LayoutInflater.from(this);
				mViewKeyIn = lay.inflate(R.layout.just_image, null);
			}

			ImageView _mImageView = (ImageView)mViewKeyIn.findViewById(R.id.just_image);
			_mImageView.setImageBitmap(Utility.readBmp(this, this.getResources().getIdentifier(keys, "drawable", this.getPackageName()),
					Bitmap.Config.RGB_565, 1));
				
			mPopUpKeyIn = new PopupWindow(mViewKeyIn, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopUpKeyIn.setIgnoreCheekPress();
			mPopUpKeyIn.setWidth(popwin_x);
			mPopUpKeyIn.setHeight(popwin_y);
			mPopUpKeyIn.setBackgroundDrawable(new BitmapDrawable());
			// Centred over the key and just above it: for a key spanning x 100 to 200 and a
			// 216-wide popup, x = (200+100-216)/2 = 42, putting the popup's centre at 150 like the
			// key's; y is the key's top minus the popup height.
			mPopUpKeyIn.showAtLocation(m_BaseHolder.Result_bg, Gravity.TOP | Gravity.LEFT, (r.right+r.left-popwin_x)/2, r.top-popwin_y);
			mPopUpKeyIn.setTouchInterceptor(new OnPopUpKeyInTouchListener());
		}
		catch(Exception e)
		{
			HelperUtil.logError("Papago","popupKeyInWindows "+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Requires an open popup and an inflated mViewKeyIn. It swaps the image and moves the popup
	 * above the new key, and the two -1 values keep its size.
	 */
	void popupKeyInMoveWindows(ImageView img, String keys)
	{
		Rect r = new Rect();
		img.getGlobalVisibleRect(r);
		ImageView _mImageView = (ImageView)mViewKeyIn.findViewById(R.id.just_image);
		_mImageView.setImageResource(this.getResources().getIdentifier(keys, "drawable", this.getPackageName()));
		mPopUpKeyIn.update( (r.right+r.left-popwin_x)/2, r.top-popwin_y, -1, -1);
	}
	
	/**
	 * Rebuilds the layout for the new orientation, which recomputes the popup size and image set.
	 * It then restores the typed text and refreshes the grid from the engine's current results,
	 * which are not cleared here.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) 
	{
		super.onConfigurationChanged(config);
		init();
		m_BaseHolder.QP_Result.setText(m_type_in);	
		updateData();
	}
}

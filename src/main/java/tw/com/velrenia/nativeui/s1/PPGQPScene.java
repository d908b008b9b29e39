/*
 * Activity that builds a search query from 34 custom on-screen key images, passes each key code to
 * the JNI bridge class, and lists the bridge's sorted matches in a grid. Touches reach handleTouch
 * from the activity and from the key-preview popup. On down or move it shows an enlarged preview
 * above the key under the finger, and on up it commits a key, a backspace or a switch to
 * PPGFindPage2. After each input change a handler message re-sorts the bridge's static result
 * list, copies it into the adapter's maps and redraws every key as enabled or disabled. Picking a
 * result resets the input when it equals a city or town name, and otherwise opens PPGFindPage2
 * with that result.
 */
package tw.com.velrenia.nativeui.s1;

import android.content.Intent;
import android.content.res.Configuration;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.Utility;
import tw.com.velrenia.nativeui.ppgclass.javaQPinResultData;
import tw.com.velrenia.nativeui.ppgclass.javaSCityInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSTownInfo;

/**
 * Key order is 1-based throughout: a key's index selects keyNames[index-1] and keyCodes[index-1],
 * and the same number appears in the drawable names, so the resource arrays and the qp_kb_NN ids
 * must stay aligned.
 */
public class PPGQPScene extends PPGBaseActivity {

    /**
     * Inflated once on the first preview and reused by every later popup, including popups created
     * after onPause discards the previous one.
     */
    private View keyPreviewView;
    /**
     * Grows in step with inputText: each accepted key appends its code here and its display name
     * there, and backspace removes one character from each.
     */
    private String inputCodes = "";
    private String inputText = "";
    private String[] keyNames;
    private String[] keyCodes;
    /**
     * Filled in initLayout; comparing widthPixels with heightPixels is the only orientation test
     * used for layouts, images and hints.
     */
    DisplayMetrics displayMetrics = new DisplayMetrics(); // 螢幕資訊
    KeyViews keys;
    /**
     * Backs the result grid. Each entry holds one "ItemText" value, and entry i always mirrors
     * element i of the sorted native result list, which onItemClick relies on.
     */
    private ArrayList<HashMap<String, Object>> resultItems = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter resultAdapter;
    /**
     * Read from the "nType" intent extra (default 0). It is passed to the native table open, to
     * PPGFindPage2 and to the hint-image choice.
     */
    int nType = 0; // 搜尋類型 0:地址搜尋 1:地標搜尋
    /**
     * Stay -1 until a grid pick matches a city or town. Later picks that match neither send the
     * most recently stored values to PPGFindPage2.
     */
    private int cityIndex = -1;
    private int townIndex = -1;
    private PopupWindow popupWindow = null;
    /**
     * Index of the key whose preview is showing. It keeps a finger moving inside one key from
     * reloading the same preview image, and ACTION_UP resets it to -1.
     */
    private int lastKeyIndex = -1;
    /**
     * Derived from the screen size in initLayout and used both for the popup's size and to place
     * it centred above a key.
     */
    private int popupWidth = 0;
    private int popupHeight = 0;

    /**
     輸入選項
     */
    private class KeyViews
    {
        /**
         * Filled by bindKeyViews from qp_kb_01 to qp_kb_34, so keyN is the view for index N in
         * every per-key call.
         */
        ImageView key1;
        ImageView key2;
        ImageView key3;
        ImageView key4;
        ImageView key5;
        ImageView key6;
        ImageView key7;
        ImageView key8;
        ImageView key9;
        ImageView key10;
        ImageView key11;
        ImageView key12;
        ImageView key13;
        ImageView key14;
        ImageView key15;
        ImageView key16;
        ImageView key17;
        ImageView key18;
        ImageView key19;
        ImageView key20;
        ImageView key21;
        ImageView key22;
        ImageView key23;
        ImageView key24;
        ImageView key25;
        ImageView key26;
        ImageView key27;
        ImageView key28;
        ImageView key29;
        ImageView key30;
        ImageView key31;
        ImageView key32;
        ImageView key33;
        ImageView key34;

        ImageView deleteKey;
        ImageView switchKeyboardKey;

        TextView resultText;
        LinearLayout resultLayout;
        /**
         * Not set by bindKeyViews. initLayout looks it up after creating the adapter.
         */
        GridView resultGrid;
    };

    /**
     清除搜尋結果
     */
    private void clearResults()
    {
        // The result list is a static field shared with the native side and may not exist yet, so
        // it is only cleared when present.
        if( PapagoJNI.QPinResult != null )
        {
            PapagoJNI.QPinResult.clear();
        }
    }
    /**
     尋找關聯字
     */
    private void updateResults()
    {
        // Sorts case-insensitively by result text, so "b" and "B" compare equal and keep their
        // relative order, because Collections.sort is stable.
        Comparator comp = new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return compareResults((javaQPinResultData) o1, (javaQPinResultData) o2);
            }
            public int compareResults(javaQPinResultData p1, javaQPinResultData p2)
            {
                return p1.strResult.compareToIgnoreCase( p2.strResult);
            }
        };
        // The shared list is sorted in place, so the native list and the grid hold the same order
        // and a grid position can be used directly as a list index.
        Collections.sort(PapagoJNI.QPinResult, comp); // 排序

        int nCount = PapagoJNI.QPinResult.size();
        // The maps are rebuilt from scratch on each call, so the grid always reflects the list's
        // current size, including zero after a reset.
        resultItems.clear();
        for (int i = 0; i < nCount; i++)
        {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // "ItemText" must match the from-key given to the SimpleAdapter in initLayout, or the
            // cells show nothing.
            map.put("ItemText", PapagoJNI.QPinResult.get(i).strResult);
            resultItems.add(map);
        }
        resultAdapter.notifyDataSetChanged();
        // Key images depend on the native status string, which changes with each input, so they
        // are redrawn together with the results.
        refreshKeyImages();
        System.gc();// 主動清
    }
    /**
     綁定物件
     */
    private void bindKeyViews()
    {
        // Must run after setContentView, because findViewById returns views only from the current
        // content layout.
        keys.key1 = (ImageView) findViewById(R.id.qp_kb_01);
        keys.key2 = (ImageView) findViewById(R.id.qp_kb_02);
        keys.key3 = (ImageView) findViewById(R.id.qp_kb_03);
        keys.key4 = (ImageView) findViewById(R.id.qp_kb_04);
        keys.key5 = (ImageView) findViewById(R.id.qp_kb_05);
        keys.key6 = (ImageView) findViewById(R.id.qp_kb_06);
        keys.key7 = (ImageView) findViewById(R.id.qp_kb_07);
        keys.key8 = (ImageView) findViewById(R.id.qp_kb_08);
        keys.key9 = (ImageView) findViewById(R.id.qp_kb_09);
        keys.key10 = (ImageView) findViewById(R.id.qp_kb_10);
        keys.key11 = (ImageView) findViewById(R.id.qp_kb_11);
        keys.key12 = (ImageView) findViewById(R.id.qp_kb_12);
        keys.key13 = (ImageView) findViewById(R.id.qp_kb_13);
        keys.key14 = (ImageView) findViewById(R.id.qp_kb_14);
        keys.key15 = (ImageView) findViewById(R.id.qp_kb_15);
        keys.key16 = (ImageView) findViewById(R.id.qp_kb_16);
        keys.key17 = (ImageView) findViewById(R.id.qp_kb_17);
        keys.key18 = (ImageView) findViewById(R.id.qp_kb_18);
        keys.key19 = (ImageView) findViewById(R.id.qp_kb_19);
        keys.key20 = (ImageView) findViewById(R.id.qp_kb_20);
        keys.key21 = (ImageView) findViewById(R.id.qp_kb_21);
        keys.key22 = (ImageView) findViewById(R.id.qp_kb_22);
        keys.key23 = (ImageView) findViewById(R.id.qp_kb_23);
        keys.key24 = (ImageView) findViewById(R.id.qp_kb_24);
        keys.key25 = (ImageView) findViewById(R.id.qp_kb_25);
        keys.key26 = (ImageView) findViewById(R.id.qp_kb_26);
        keys.key27 = (ImageView) findViewById(R.id.qp_kb_27);
        keys.key28 = (ImageView) findViewById(R.id.qp_kb_28);
        keys.key29 = (ImageView) findViewById(R.id.qp_kb_29);
        keys.key30 = (ImageView) findViewById(R.id.qp_kb_30);
        keys.key31 = (ImageView) findViewById(R.id.qp_kb_31);
        keys.key32 = (ImageView) findViewById(R.id.qp_kb_32);
        keys.key33 = (ImageView) findViewById(R.id.qp_kb_33);
        keys.key34 = (ImageView) findViewById(R.id.qp_kb_34);

        keys.deleteKey = (ImageView) findViewById(R.id.qp_kb_del);
        keys.switchKeyboardKey = (ImageView)findViewById(R.id.qk_switchkb);
        keys.resultLayout = (LinearLayout)findViewById(R.id.qp_result_layout);
        keys.resultText = (TextView)findViewById(R.id.qk_result);
    }
    /**
     * 初始化輸入面版 檔案位置 (res/layout/qplayout)
     */
    public void initLayout()
    {
        // Reads the screen size before the layout is set, so the popup size and later orientation
        // checks match the current rotation.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if(displayMetrics.widthPixels < displayMetrics.heightPixels )
        {
            // Portrait example on 720x1280: 720*192/1280 = 108 and 1280*124/768 = 206 after
            // integer truncation, doubled below to 216x412.
            popupWidth  = displayMetrics.widthPixels  * 192 / 1280;
            popupHeight = displayMetrics.heightPixels * 124 / 768;
        }
        else
        {
            // Landscape example on 1280x720: 1280*115/768 = 191 and 720*180/1280 = 101 after
            // truncation, doubled below to 382x202.
            popupWidth  = displayMetrics.widthPixels  * 115 / 768;
            popupHeight = displayMetrics.heightPixels * 180 / 1280;
        }
        popupWidth  *= 2;
        popupHeight *= 2;

        // Replacing the content view drops the earlier views. A new KeyViews is created and
        // rebound just below, which is why initLayout can run again on a configuration change.
        setContentView(R.layout.qplayout);

        keys = new KeyViews();
        bindKeyViews();
        // Runs before the adapter is created. It reads only displayMetrics, inputText, the bound
        // key views and the native status string.
        refreshKeyImages();

        // Init Result List
        resultAdapter = new SimpleAdapter(this, resultItems, R.layout.qp_list, new String[]{"ItemText"}, new int[]{R.id.qp_Candidate_words});
        keys.resultGrid=(GridView)findViewById(R.id.qp_list);
        keys.resultGrid.setAdapter(resultAdapter);
        keys.resultGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the sorted native list directly. This holds only while
                // updateResults keeps resultItems in the same order and size.
                javaQPinResultData qpObj = PapagoJNI.QPinResult.get(position);
                boolean IsCityName = false;
                boolean IsTownName = false;
                // Emptied before Jni_GetCityList so the scan below sees only the cities from this
                // fetch.
                PapagoJNI.CityItems.clear();
                PapagoJNI.Jni_GetCityList();// 取得縣市清單
                // For each city, compare the picked text with the city name first, then fetch that
                // city's towns and compare each town name, ignoring case. A city match stores the
                // city's own index field, while a town match stores the loop position as the city
                // index together with the town's nIdx.
                for (int nCityIdx = 0; nCityIdx < PapagoJNI.CityItems.size(); nCityIdx++)
                {
                    /** 比對縣市 */
                    javaSCityInfo scityInfo = PapagoJNI.CityItems.get(nCityIdx);
                    if (qpObj.strResult.equalsIgnoreCase(scityInfo.strCityName))
                    {
                        cityIndex = scityInfo.index; // (縣市)索引
                        townIndex = -1;
                        IsCityName = true;
                        break;
                    }
                    // Town lists are fetched per city with the loop position, so a pick that
                    // matches nothing costs one town fetch for every city.
                    PapagoJNI.Jni_GetTownList(nCityIdx);// 取得鄉鎮清單
                    for (int nTown = 0; nTown < PapagoJNI.TownItems.size(); nTown++)
                    {
                        /** 比對鄉鎮*/
                        javaSTownInfo sTownInfo = PapagoJNI.TownItems.get(nTown);
                        if ( qpObj.strResult.equalsIgnoreCase(sTownInfo.strTownName) )
                        {
                            cityIndex = nCityIdx; // (縣市)索引
                            townIndex = sTownInfo.nIdx;
                            IsTownName = true;
                            break;
                        }
                    }
                    // Cleared after each city so the next iteration's fetch does not mix with this
                    // city's towns.
                    PapagoJNI.TownItems.clear();// 清空鄉鎮清單
                    if (IsTownName)
                        break;
                }

                // A city or town name is treated as a place filter rather than a final result. The
                // remembered indexes are kept, the typed input and native state are reset and the
                // table is reopened, so the user can type again within that area.
                if(IsTownName || IsCityName) // 顯示提示訊息並重設拼音選單
                {
                    Toast toast = Toast.makeText(PPGQPScene.this, getResources().getString(R.string.ids_qp_serchhint)+" "+qpObj.strResult, Toast.LENGTH_LONG);
                    toast.setGravity( Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,  0, -20);
                    toast.show();
                    inputText = "";
                    inputCodes = "";
                    keys.resultText.setText("");
                    clearResults();
                    PapagoJNI.Jni_QPinReset();
                    PapagoJNI.Jni_QpinOpenTable( nType );
                    // Rebuilds the grid and key images from whatever list the reset left. That is
                    // an empty list unless the reopen call fills it.
                    updateResults();
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setClass(PPGQPScene.this,PPGFindPage2.class);
                    // REORDER_TO_FRONT brings an existing PPGFindPage2 forward instead of stacking
                    // a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("nType", nType);
                    // InputType 0 marks a search started from a list pick. The keyboard-switch
                    // path sends 1.
                    intent.putExtra("InputType", 0);// 列表搜尋
                    intent.putExtra("qpinobj", qpObj);
                    intent.putExtra("nCity",cityIndex);
                    intent.putExtra("nTown",townIndex);
                    startActivity(intent);
                }
            }
        });
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers in the app-wide activities list; onDestroy removes it again.
        Papago.activities.add(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        // 搜尋類型 0:地址搜尋 1:地標搜尋
        nType = intent.getIntExtra("nType", 0);
        // The native table for the search type is opened before any status string is read, because
        // initLayout's refreshKeyImages queries it for every key.
        PapagoJNI.Jni_QpinOpenTable(nType);

        keyNames = getResources().getStringArray(R.array.ids_qp_key);
        keyCodes = getResources().getStringArray(R.array.ids_qp_code);
        
        clearResults();
        initLayout();

        // Message 3 shows the hint image for the current type and orientation. refreshKeyImages
        // has already sent 3 or 4 during initLayout.
        handler.sendEmptyMessage(3); // 顯示輸入法圖示提示

    }

    /**
     設定圖片
     */
    private void setKeyImage(ImageView newKey, String keyImageName, int index)
    {
        // Fetched again for each key, so one refresh makes 34 native calls.
        String keysAry = PapagoJNI.Jni_QPinGetStatsAry();
        String keyCodeName = keyCodes[index-1];
        boolean enabled = false;

        // A key is enabled when any single character of the status string equals its code,
        // ignoring case. For example, the status "XYZ" enables a key with code "y". A code longer
        // than one character never matches.
        for (int i = 0; i < keysAry.length(); ++ i)
        {
            String key = keysAry.substring(i,i+1);
            if (key.equalsIgnoreCase(keyCodeName))
            {
                enabled = true;
                break;
            }
        }

        // Enabled keys use the plain drawable name, and disabled keys use the same name with "_2"
        // appended. getIdentifier returns 0 when a name has no drawable.
        if (enabled)
            newKey.setImageBitmap(Utility.readBmp(this,getResources().getIdentifier(keyImageName, "drawable", getPackageName()),
                    Bitmap.Config.RGB_565,
                    1));
        else
            newKey.setImageBitmap(Utility.readBmp(this, getResources().getIdentifier(keyImageName + "_2", "drawable", getPackageName()), Bitmap.Config.RGB_565,2));

    }


    /**
     重新整理圖片
     */
    private void refreshKeyImages()
    {
        // Orientation decides both the drawable prefix (pro or land) and the delete-key and
        // background images. Each branch also sends the hint message (4 when there is input, 3
        // when empty), so the hint is visible only while nothing is typed.
        if(displayMetrics.widthPixels < displayMetrics.heightPixels )
        {
            // PortRail
            if (inputText.length() > 0)
            {
                keys.deleteKey.setImageBitmap(Utility.readBmp(this, R.drawable.qp_key_pro_del, Bitmap.Config.RGB_565, 1));
                handler.sendEmptyMessage(4); //隱藏輸入法圖示提示
            } else
            {
                keys.deleteKey.setImageBitmap(Utility.readBmp(this, R.drawable.qp_key_pro_del_2, Bitmap.Config.RGB_565, 2));
                handler.sendEmptyMessage(3); //顯示輸入法圖示提示
            }
            keys.resultLayout.setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(this,R.drawable.qp_searching_bar_mockup_p,
                    Bitmap.Config.RGB_565, 1)));

            setKeyImage(keys.key1, "qp_key_pro_01", 1);
            setKeyImage(keys.key2, "qp_key_pro_02", 2);
            setKeyImage(keys.key3, "qp_key_pro_03", 3);
            setKeyImage(keys.key4, "qp_key_pro_04", 4);
            setKeyImage(keys.key5, "qp_key_pro_05", 5);
            setKeyImage(keys.key6, "qp_key_pro_06", 6);
            setKeyImage(keys.key7, "qp_key_pro_07", 7);
            setKeyImage(keys.key8, "qp_key_pro_08", 8);
            setKeyImage(keys.key9, "qp_key_pro_09", 9);
            setKeyImage(keys.key10, "qp_key_pro_10",10);
            setKeyImage(keys.key11, "qp_key_pro_11",11);
            setKeyImage(keys.key12, "qp_key_pro_12",12);
            setKeyImage(keys.key13, "qp_key_pro_13",13);
            setKeyImage(keys.key14, "qp_key_pro_14",14);
            setKeyImage(keys.key15, "qp_key_pro_15",15);
            setKeyImage(keys.key16, "qp_key_pro_16",16);
            setKeyImage(keys.key17, "qp_key_pro_17",17);
            setKeyImage(keys.key18, "qp_key_pro_18",18);
            setKeyImage(keys.key19, "qp_key_pro_19",19);
            setKeyImage(keys.key20, "qp_key_pro_20",20);
            setKeyImage(keys.key21, "qp_key_pro_21",21);
            setKeyImage(keys.key22, "qp_key_pro_22",22);
            setKeyImage(keys.key23, "qp_key_pro_23",23);
            setKeyImage(keys.key24, "qp_key_pro_24",24);
            setKeyImage(keys.key25, "qp_key_pro_25",25);
            setKeyImage(keys.key26, "qp_key_pro_26",26);
            setKeyImage(keys.key27, "qp_key_pro_27",27);
            setKeyImage(keys.key28, "qp_key_pro_28",28);
            setKeyImage(keys.key29, "qp_key_pro_29",29);
            setKeyImage(keys.key30, "qp_key_pro_30",30);
            setKeyImage(keys.key31, "qp_key_pro_31",31);
            setKeyImage(keys.key32, "qp_key_pro_32",32);
            setKeyImage(keys.key33, "qp_key_pro_33",33);
            setKeyImage(keys.key34, "qp_key_pro_34",34);
        }
        else
        {
            // LandScape
            if (inputText.length() > 0)
            {
                keys.deleteKey.setImageBitmap(Utility.readBmp(this, R.drawable.qp_key_land_del, Bitmap.Config.RGB_565, 1));
                handler.sendEmptyMessage(4);//隱藏輸入法圖示提示
            } else
            {
                keys.deleteKey.setImageBitmap(Utility.readBmp(this, R.drawable.qp_key_land_del_2, Bitmap.Config.RGB_565, 2));
                handler.sendEmptyMessage(3); //顯示輸入法圖示提示
            }
            keys.resultLayout.setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(this,R.drawable.qp_searching_bar_mockup_l,
                    Bitmap.Config.RGB_565, 1)));
            setKeyImage(keys.key1, "qp_key_land_01", 1);
            setKeyImage(keys.key2, "qp_key_land_02", 2);
            setKeyImage(keys.key3, "qp_key_land_03", 3);
            setKeyImage(keys.key4, "qp_key_land_04", 4);
            setKeyImage(keys.key5, "qp_key_land_05", 5);
            setKeyImage(keys.key6, "qp_key_land_06", 6);
            setKeyImage(keys.key7, "qp_key_land_07", 7);
            setKeyImage(keys.key8, "qp_key_land_08", 8);
            setKeyImage(keys.key9, "qp_key_land_09", 9);
            setKeyImage(keys.key10, "qp_key_land_10", 10);
            setKeyImage(keys.key11, "qp_key_land_11", 11);
            setKeyImage(keys.key12, "qp_key_land_12", 12);
            setKeyImage(keys.key13, "qp_key_land_13", 13);
            setKeyImage(keys.key14, "qp_key_land_14", 14);
            setKeyImage(keys.key15, "qp_key_land_15", 15);
            setKeyImage(keys.key16, "qp_key_land_16", 16);
            setKeyImage(keys.key17, "qp_key_land_17", 17);
            setKeyImage(keys.key18, "qp_key_land_18", 18);
            setKeyImage(keys.key19, "qp_key_land_19", 19);
            setKeyImage(keys.key20, "qp_key_land_20", 20);
            setKeyImage(keys.key21, "qp_key_land_21", 21);
            setKeyImage(keys.key22, "qp_key_land_22", 22);
            setKeyImage(keys.key23, "qp_key_land_23", 23);
            setKeyImage(keys.key24, "qp_key_land_24", 24);
            setKeyImage(keys.key25, "qp_key_land_25", 25);
            setKeyImage(keys.key26, "qp_key_land_26", 26);
            setKeyImage(keys.key27, "qp_key_land_27", 27);
            setKeyImage(keys.key28, "qp_key_land_28", 28);
            setKeyImage(keys.key29, "qp_key_land_29", 29);
            setKeyImage(keys.key30, "qp_key_land_30", 30);
            setKeyImage(keys.key31, "qp_key_land_31", 31);
            setKeyImage(keys.key32, "qp_key_land_32", 32);
            setKeyImage(keys.key33, "qp_key_land_33", 33);
            setKeyImage(keys.key34, "qp_key_land_34", 34);

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws the keys on return from another activity, because the native status may have
        // changed while this one was hidden.
        refreshKeyImages();
    }

    @Override
    public void onPause()
    {
        // The popup is dismissed and dropped here so the next hover builds a new one instead of
        // updating a window that may no longer be shown.
        if (popupWindow != null)
        {
            popupWindow.dismiss();
            popupWindow = null;
        }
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
        // Pairs with the registration in onCreate.
        Papago.activities.remove(this);
        displayMetrics = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        // Back closes this screen directly and consumes the event. Other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        } else
        {
            return super.onKeyDown(keyCode, msg);
        }
    }

    /**
     Hnadle Key Press Event
     */
    private boolean handleKeyPress(ImageView key,int index,int rawX,int rawY)
    {
        // Uses the key's on-screen rectangle, so it can be tested against raw screen coordinates
        // from either the activity or the popup.
        Rect keyRect = new Rect();
        key.getGlobalVisibleRect(keyRect);
        boolean contain = keyRect.contains(rawX, rawY);
        // Returns true for any touch inside the key, even a disabled one, so handleTouch stops
        // scanning at the first key hit. It returns false only when the point is outside this key.
        if(contain)
        {
            String thiskey = keyCodes[index - 1];
            String keysAry = PapagoJNI.Jni_QPinGetStatsAry();
            for (int i = 0; i < keysAry.length(); ++i)
            {
                String key1 = keysAry.substring(i, i + 1);
                if (key1.equalsIgnoreCase(thiskey))
                {
                    // The display name and code are appended separately. Backspace later trims one
                    // character from each, so it assumes both are one character long.
                    inputText += keyNames[index - 1];
                    keys.resultText.setText(inputText);
                    inputCodes += keyCodes[index-1];
                    // The old results are cleared before the native search. The grid is redrawn
                    // only later, when message 0 runs refreshRunnable, which calls updateResults.
                    clearResults();
                    PapagoJNI.Jni_QPinAddInput(keyCodes[index-1]);
                    PapagoJNI.Jni_QPinFindResult();
                    handler.sendEmptyMessage(0); // Redraw Keys & Result List
                    return true;
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     Handle Key Hover, that Display the Key PopupWindows
     */
    private boolean handleKeyHover(ImageView key,int index,int rawX,int rawY)
    {
        // Same hit test and enabled check as handleKeyPress. Disabled keys still return true,
        // which stops the scan without showing a preview.
        Rect keyRect = new Rect();
        key.getGlobalVisibleRect(keyRect);
        boolean contain = keyRect.contains(rawX, rawY);
        if(contain)
        {
            String thiskey = keyCodes[index - 1];
            String keysAry = PapagoJNI.Jni_QPinGetStatsAry();
            for (int i = 0; i < keysAry.length(); ++i)
            {
                String key1 = keysAry.substring(i, i + 1);
                if (key1.equalsIgnoreCase(thiskey))
                {
                    // Skips the popup work while the finger stays on the same key during
                    // ACTION_MOVE.
                    if(lastKeyIndex != index)
                    {
                        lastKeyIndex = index;
                        if(displayMetrics.widthPixels < displayMetrics.heightPixels)
                        {
                            // Pads single digits with a zero to match the drawable names. For
                            // example, index 7 gives "qp_key_pro_07_3" and index 12 gives
                            // "qp_key_pro_12_3".
                            if (index < 10)
                                showKeyPopup(key,String.format("qp_key_pro_0%d_3",index));
                            else
                                showKeyPopup(key,String.format("qp_key_pro_%d_3",index));
                        } else
                        {
                            if (index < 10)
                                showKeyPopup(key,String.format("qp_key_land_0%d_3", index));
                            else
                                showKeyPopup(key,String.format("qp_key_land_%d_3",index));
                        }

                    }
                    return true;
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     觸碰事件
     */
    private boolean handleTouch(MotionEvent event)
    {
        // Keys are tested in order 1 to 34, and the first one containing the point ends the scan.
        // Every handled path returns false, and only touches that miss every target fall through
        // to the default handling.
        if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
        {
                // Key Hover
                if(handleKeyHover(keys.key1,1,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key2,2,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key3,3,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key4,4,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key5,5,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key6,6,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key7,7,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key8,8,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key9,9,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key10,10,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key11,11,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key12,12,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key13,13,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key14,14,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key15,15,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key16,16,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key17,17,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key18,18,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key19,19,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key20,20,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key21,21,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key22,22,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key23,23,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key24,24,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key25,25,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key26,26,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key27,27,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key28, 28, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key29,29,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key30, 30, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key31, 31, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key32, 32, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key33,33,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyHover(keys.key34, 34, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
        }
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
            // Remove Key Popup
                handler.sendEmptyMessage(1);
            lastKeyIndex = -1;
                // Key Press
                if(handleKeyPress(keys.key1, 1, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key2,2,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key3, 3, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key4, 4, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key5, 5, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key6, 6, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key7, 7, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key8, 8, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key9, 9, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key10, 10, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key11, 11, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key12, 12, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key13, 13, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key14, 14, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key15, 15, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key16, 16, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key17, 17, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key18, 18, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key19,19,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key20, 20, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key21, 21, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key22, 22, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key23, 23, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key24, 24, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key25, 25, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key26, 26, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key27,27,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key28, 28, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key29,29,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key30, 30, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key31, 31, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key32,32,(int)event.getRawX(),(int)event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key33, 33, (int) event.getRawX(), (int) event.getRawY()))
                    return false;
                if(handleKeyPress(keys.key34, 34, (int) event.getRawX(), (int) event.getRawY()))
                    return false;

                // Frame Switch
                Rect keyRect = new Rect();
                keys.switchKeyboardKey.getGlobalVisibleRect(keyRect);
                boolean contain = keyRect.contains((int) event.getRawX(), (int) event.getRawY());
                if (contain)
                {
                    // The switch key's image is cleared before the activity changes.
                    keys.switchKeyboardKey.setImageResource(android.R.color.transparent);
                    Intent intent = new Intent();
                    intent.setClass(PPGQPScene.this, PPGFindPage2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("nType", nType);
                    intent.putExtra("InputType", 1);
                    startActivity(intent);
                    finish();
                    return false;
                }
                // The delete key is active only when there is text, so an empty input never
                // reaches the substring calls below, which would fail on a zero length.
                if (inputText.length() > 0)
                {
                    keys.deleteKey.getGlobalVisibleRect(keyRect);
                    contain = keyRect.contains((int) event.getRawX(), (int) event.getRawY());

                    if (contain)
                    {
                        inputText = inputText.substring(0, inputText.length() - 1);
                        keys.resultText.setText(inputText);
                        // Trims the code string in step with the text, then asks the native side
                        // to drop its last input and search again, with the same delayed redraw as
                        // a key press.
                        inputCodes = inputCodes.substring(0, inputCodes.length() - 1);
                        clearResults();
                        PapagoJNI.Jni_QPinBackSpace();
                        PapagoJNI.Jni_QPinFindResult();
                        handler.sendEmptyMessage(0); // Redraw Keys & Result List
                        return false;
                    }
                }
        }
        // Only touches outside every key and active target reach the default activity handling.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // All activity touches go through the shared handler, which the popup's interceptor also
        // uses.
        return handleTouch(event);
    }

    /**
     Create Key Popup
     */
    void showKeyPopup(ImageView keyView,String keyImageName)
    {
        // When a preview already exists it is moved and its image replaced. Otherwise a new popup
        // is built around the reusable preview view. Any exception is logged and swallowed, so a
        // failed preview does not break touch handling.
        try
        {
            if (popupWindow != null)
            {
                updateKeyPopup(keyView, keyImageName);
            } else
            {
                Rect keyRect = new Rect();
                keyView.getGlobalVisibleRect(keyRect);

                if (keyPreviewView == null)
                {
                    LayoutInflater vi = LayoutInflater.from(this);
                    keyPreviewView = vi.inflate(R.layout.just_image, null);
                }

                ((ImageView) keyPreviewView.findViewById(R.id.just_image)).setImageBitmap(Utility.readBmp(this, getResources().getIdentifier(keyImageName, "drawable", getPackageName()), Bitmap.Config.RGB_565, 1));

                // The size given here is replaced at once by the computed popupWidth and
                // popupHeight.
                popupWindow = new PopupWindow(keyPreviewView, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                popupWindow.setIgnoreCheekPress();
                popupWindow.setWidth(popupWidth);
                popupWindow.setHeight(popupHeight);
                // An empty BitmapDrawable gives the popup a background without drawing anything.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                // Positions relative to the screen: x centres the popup over the key, and y puts
                // its bottom edge on the key's top. For example, a key spanning x 100 to 200 with
                // popupWidth 216 gives x = (300-216)/2 = 42.
                popupWindow.showAtLocation(keys.resultLayout, Gravity.LEFT | Gravity.TOP, (keyRect.right + keyRect.left - popupWidth) / 2, keyRect.top - popupHeight);
                // Touches that land on the popup are routed through handleTouch too, so sliding
                // onto or releasing over the preview still hovers or presses the key underneath,
                // using raw coordinates.
                popupWindow.setTouchInterceptor(new KeyTouchListener());

            }
        } catch (Exception e)
        {
            HelperUtil.logError("Papago", "popupKeyInWindows " +e.toString());
            e.printStackTrace();
        }
    }

    /**
     Update Key Popup
     */
    void updateKeyPopup(ImageView keyView,String keyImageName)
    {
        // Reads the new key's rectangle so the popup can move to it with the same centring formula
        // used in showKeyPopup.
        Rect rect = new Rect();
        keyView.getGlobalVisibleRect(rect);
        ((ImageView) keyPreviewView.findViewById(R.id.just_image)).setImageResource(getResources().getIdentifier(keyImageName, "drawable", getPackageName()));
        // Passing -1 for width and height keeps the popup's current size and moves only its
        // position.
        popupWindow.update((rect.right + rect.left - popupWidth) / 2, rect.top - popupHeight, -1, -1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Rebuilds the layout for the new orientation, which also recomputes the popup size. It
        // then restores the typed text and re-sorts the results into the new grid.
        super.onConfigurationChanged(newConfig);
        // Init Layout
        initLayout();
        keys.resultText.setText(inputText);
        // Refresh Result
        updateResults();
    }

    /**
     * Lets the preview popup forward its touches into the same key logic as the activity.
     */
    class KeyTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            return handleTouch(event);
        }
    };

    /**
     Popup Window Handler
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Messages are 0 for a result and key refresh, 1 to dismiss the preview, 3 to show the
            // hint and 4 to hide it. Any other value is ignored.
            switch (msg.what)
            {
                case 0: {

                    // Posting, even with no delay, runs updateResults on a later pass of the main
                    // loop, after the current touch handling returns.
                    handler.postDelayed(refreshRunnable, 0);
                    break;
                }
                case 1: {
                    // The 10 ms delay lets the release be handled before the preview goes away.
                    handler.postDelayed(dismissRunnable, 10);
                    break;
                }
                case 3: // 顯示下鍵
                    {
                    // The hint image depends on the search type (0 or not) and on orientation, and
                    // it is decoded with an alpha-only bitmap config.
                    if(nType == 0)
                        {
                        if(displayMetrics.widthPixels < displayMetrics.heightPixels)
                            {
                            ((ImageView) findViewById(R.id.notifyqp1)).setImageBitmap(Utility.readBmp(PPGQPScene.this, R.drawable.qp_address_p, Bitmap.Config.ALPHA_8, 1));
                        }
                            else
                            {
                            ((ImageView) findViewById(R.id.notifyqp1)).setImageBitmap(Utility.readBmp(PPGQPScene.this, R.drawable.qp_address_l, Bitmap.Config.ALPHA_8, 1));
                        }
                    }
                        else
                        {
                        if(displayMetrics.widthPixels < displayMetrics.heightPixels)
                            {
                            ((ImageView) findViewById(R.id.notifyqp1)).setImageBitmap(Utility.readBmp(PPGQPScene.this, R.drawable.qp_place_p, Bitmap.Config.ALPHA_8, 1));
                        }
                            else
                            {
                            ((ImageView) findViewById(R.id.notifyqp1)).setImageBitmap(Utility.readBmp(PPGQPScene.this, R.drawable.qp_place_l, Bitmap.Config.ALPHA_8, 1));
                        }
                    }
                    ((ImageView) findViewById(R.id.notifyqp1)).setVisibility(ImageView.VISIBLE);
                    break;
                }
                case 4: // 停止下鍵提示
                    ((ImageView) findViewById(R.id.notifyqp1)).setVisibility(ImageView.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Refreshes the grid and key images after a key press or backspace has changed the native
     * results.
     */
    private final Runnable refreshRunnable = new Runnable()
    {
        public void run()
        {
            // Refresh Result
            updateResults();
            // Drops any copy of this runnable still queued, so several presses posted before a run
            // lead to one refresh.
            handler.removeCallbacks(refreshRunnable);// 拿掉
        }
    };
    /**
     * Closes and forgets the preview so the next hover creates a new one through showKeyPopup.
     */
    private final Runnable dismissRunnable = new Runnable()
    {
        public void run()
        {
            if (popupWindow != null)
            {
                popupWindow.dismiss();
                popupWindow = null;
            }
            // Drops any other queued dismiss, so several releases result in a single dismissal.
            handler.removeCallbacks(dismissRunnable);// 拿掉
        }
    };
}

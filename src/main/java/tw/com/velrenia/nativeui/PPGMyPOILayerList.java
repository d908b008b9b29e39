/*
 * Lists the point-of-interest categories in PapagoJNI.MyPOILayerItems, each with its icon and
 * name, and returns the chosen layer as the "poilayer" extra to the screen that started it.
 * onCreate builds the adapter and loads the list, and onResume loads it again, so getdata runs
 * twice on first launch. Tapping a row or pressing back finishes with RESULT_OK.
 */
package tw.com.velrenia.nativeui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.nativeui.ppgclass.javaSMyPOILayer;

public class PPGMyPOILayerList extends PPGBaseActivity {

    SimpleAdapter ResultAdapter;
    /**
     * Rows for the adapter; each map holds a drawable id under "icon" and a name under
     * "ItemTitle".
     */
    ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
    /**
     * Layer returned on back: the incoming layer, or the last tapped position.
     */
    int m_nSelectIndex;

    /**
     * Binds the "icon" and "ItemTitle" keys of each row in mylist to the img and title views of
     * the vlist row layout.
     */
    public SimpleAdapter initAdapter() {
        return new SimpleAdapter(
                this,
                mylist,
                R.layout.vlist,
                new String[]{"icon", "ItemTitle"},
                new int[]{R.id.img, R.id.title}
        );


    }


    /**
     * Rebuilds mylist from the shared layer items and then creates a new ListView on each call,
     * which replaces the screen content.
     */
    public void getdata() {
        mylist.clear();

        int nSize = PapagoJNI.MyPOILayerItems.size();
        for (int i = 0; i < nSize; i++) {
            javaSMyPOILayer data = PapagoJNI.MyPOILayerItems.get(i);

            HashMap<String, Object> map = new HashMap<String, Object>();
            String resource_name = String.format("mypoiicon_%04d", data.nIconIndex);
            map.put("icon", Papago.getAppContext().getResources().getIdentifier(resource_name, "drawable", Papago.getAppContext().getPackageName()));
            map.put("ItemTitle", data.wszName);
            mylist.add(map);
        }
        ListView mylistView = new ListView(this);
        mylistView.setAdapter(ResultAdapter);
        registerForContextMenu(mylistView);

    mylistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int model2,
                                long arg3) {
            // list position 6 maps to layer 63
            int nLayer = model2;
            // Other positions are returned unchanged, e.g. position 2 gives layer 2, while
            // position 6 gives 63.
            if (model2 == 6) {
                nLayer = 63;
            }
            getIntent().putExtra("poilayer", nLayer);
            PPGMyPOILayerList.this.setResult(RESULT_OK, getIntent());
            m_nSelectIndex = model2;
            PPGMyPOILayerList.this.finish();
        }
    });

        setContentView(mylistView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Back also finishes with RESULT_OK, so the editor always gets a "poilayer" value
                // to compare.
                getIntent().putExtra("poilayer", m_nSelectIndex);
                PPGMyPOILayerList.this.setResult(RESULT_OK, getIntent());
                PPGMyPOILayerList.this.finish();
                break;
            default:
                bret = super.onKeyDown(keyCode, event);
                break;
        }
        return bret;
    }

    @Override
    public void onResume() {
        super.onResume();
        getdata();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Papago.activities.remove(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Papago.activities.add(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ResultAdapter = initAdapter();
        // Read as a byte extra, defaulting to 0.
        m_nSelectIndex = getIntent().getByteExtra("layer", (byte)0);
        getdata();

    }
}

/*
 * Lets the user pick one iPOI category layer and returns the choice to the caller. onCreate
 * creates the adapter over the shared items list, reads the incoming "layer" extra and builds the
 * list, and onResume builds it again. A tap returns the tapped position and a back press returns
 * the earlier selection, both under the "poilayer" extra with RESULT_OK.
 */
package tw.com.velrenia.nativeui.ipoi;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ixretix.M11General.R;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.ipoi.ipoiDBInfo;
import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;

public class PPGiPOILayerList extends PPGBaseActionBarActivity {
    /**
     * Position of the chosen layer; it starts as the caller's "layer" extra and is sent back on a
     * back press.
     */
    int selectedLayer;

    /**
     * Row data behind the adapter; showLayerList clears and refills this same list, so the adapter
     * must keep referring to it.
     */
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    SimpleAdapter adapter;

    public SimpleAdapter createAdapter() {
        // Each row maps the icon resource id to the img view and the category name to the title
        // view.
        return new SimpleAdapter(this, items, R.layout.vlist, new String[]{"icon",
                "ItemTitle"}, new int[]{com.ixretix.M11General.R.id.img, com.ixretix.M11General.R.id.title});
    }

    public void showLayerList() {
        items.clear();
        // Every category except the last array entry gets a row, so row position i equals index i
        // in CategoryStr.
        for (int i = 0; i < ipoiDBInfo.CategoryStr.length - 1; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(
                    "icon",
                    getResources().getIdentifier(String.format("ipoi_%04d", i), "drawable",
                            getPackageName()));
            map.put("ItemTitle", ipoiDBInfo.CategoryStr[i]);
            items.add(map);
        }

        ListView listView = new ListView(this);
        listView.setDivider(getResources().getDrawable(R.drawable.dividercolor1));
        listView.setDividerHeight(2);
        listView.setBackgroundColor(Color.parseColor("#ff312e2a"));// 312e2a
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reuses the launching intent as the result, so its extras travel back along with
                // poilayer.
                getIntent().putExtra("poilayer", position);
                setResult(Activity.RESULT_OK, getIntent());
                selectedLayer = position;
                finish();
            }
        });
        setContentView(listView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns the earlier selection instead of cancelling, so the caller always sees
            // RESULT_OK.
            getIntent().putExtra("poilayer", selectedLayer);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        showLayerList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter has to exist before showLayerList attaches it to the new ListView.
        adapter = createAdapter();

        selectedLayer = 0;
        selectedLayer = getIntent().getIntExtra("layer", 0);
        showLayerList();

        getSupportActionBar().setTitle(R.string.ids_native_layerclass);
    }
}

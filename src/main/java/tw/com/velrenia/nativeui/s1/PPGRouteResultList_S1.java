/*
 * Lists the points of a calculated route and shows the ETC fee for it. getdata sets the layout and
 * requests the route result data from PapagoJNI. It finishes the activity if the native side is
 * not initialized or the native method cannot be linked. Otherwise it builds one list row per item
 * in PapagoJNI.RouteResultItems, and tapping a row shows that point on the map. GoToNaviScene and
 * GoToSetting override hooks of BasePPGRouteResultList and open the navigation scene or the route
 * options of the settings screen.
 */
package tw.com.velrenia.nativeui.s1;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import tw.com.velrenia.nativeui.Adapter_ListView;
import tw.com.velrenia.nativeui.BasePPGRouteResultList;
import tw.com.velrenia.nativeui.PPGETCFeeActivity;
import tw.com.velrenia.nativeui.ppgclass.javaRouteResultData;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;

public class PPGRouteResultList_S1 extends BasePPGRouteResultList {

    @Override
    public void GoToNaviScene() {
        // The navigation scene is opened with CLEAR_TOP and SINGLE_TOP, and this list is then
        // finished.
        Intent intent = new Intent();
        intent.setClass(PPGRouteResultList_S1.this, Papago.getNaviSceneClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void GoToSetting() {
        Intent intent = new Intent();
        intent.setClass(PPGRouteResultList_S1.this,Papago.getSettingClass());
        // The extra nOpenRouteOpt = 1 is passed to the settings screen.
        intent.putExtra("nOpenRouteOpt", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

    }

    @Override
    public void getdata(){
                setContentView(R.layout.routereault_list);

        // If the init flag is false, or the native call throws UnsatisfiedLinkError, the activity
        // finishes and returns before any view below is set up.
        try {
            if (com.pelnevan.PapagoJNI.init)
                PapagoJNI.GetRouteResultdata();
            else {
                finish();
                return;
            }
        } catch (UnsatisfiedLinkError e) {
            finish();
            return;
        }

        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
            Adapter_ListView adapter = new Adapter_ListView(this,
                    items, R.layout.native_list_route);

            int nCnt = PapagoJNI.RouteResultItems.size();

            for (int i = 0; i < nCnt; i++) {

                javaRouteResultData obj = PapagoJNI.RouteResultItems.get(i);
                HashMap<String, Object> map = new HashMap<String, Object>();

                // Icon names come from the index. For example, nIconIndex 3 gives "ntil03".
                // getIdentifier returns 0 if there is no such drawable.
                String szIconIndex = String.format(Locale.getDefault(), "ntil%02d",
			 obj.nIconIndex);
                String strImgDefault = "drawable";
                map.put("icon", Papago.getAppContext().getResources().getIdentifier(szIconIndex, strImgDefault, Papago.getAppContext().getPackageName()));
                // An empty name becomes the routing-target label on the last row and stays empty
                // on the others. With 5 rows, an empty name at i = 4 shows the target label.
                map.put("Name", obj.wszName.length() == 0?(i==nCnt-1?getString(R.string.ids_native_routing_target):""):obj.wszName);
                map.put("CityTown", obj.wszCityTown);
                map.put("Dist", obj.wszDist);

                items.add(map);

            }
            ListView listView = (ListView) findViewById(R.id.listView_RouteResult);
            listView.setAdapter(adapter);

            // click item in list
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    // position indexes RouteResultItems directly, because the rows were built from
                    // that list one per item in the same order.
                    javaRouteResultData obj = PapagoJNI.RouteResultItems.get(position);

                    // Copies name, coordinates, city and town into a new GIS object. The object
                    // goes to Jni_BrowserFindResult and is also sent to the map view as the extra
                    // "gisobj".
                    javaSGisObjects tmpGisObj = new javaSGisObjects();
                    tmpGisObj.wcsName = obj.wszName;
                    tmpGisObj.pntPnt_X = obj.pntPnt_X;
                    tmpGisObj.pntPnt_Y = obj.pntPnt_Y;
                    tmpGisObj.wcsCity = obj.wszCity;
                    tmpGisObj.wcsTown = obj.wszTown;
                    PapagoJNI.Jni_BrowserFindResult(tmpGisObj);

                    Intent intentviewmap = new Intent();
                    intentviewmap.setClass(PPGRouteResultList_S1.this, Papago.getMapViewClass());
                    intentviewmap.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    intentviewmap.putExtra("gisobj", tmpGisObj);

                    startActivity(intentviewmap);

                }
            });

        // A fee above 0 shows the formatted fee row and its divider, and tapping the row opens
        // PPGETCFeeActivity. Otherwise both are hidden with GONE.
        float dFee = PapagoJNI.Jni_GetETCFee();
        if (dFee > 0) {
            TextView tvETCFee=(TextView) findViewById(R.id.tvETC_Fee);
            tvETCFee.setText(String.format(getString(R.string.ids_etc_money), String.valueOf(dFee)));

            ((LinearLayout) findViewById(R.id.onroad_ll_getectcash)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.divider_line)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.onroad_ll_getectcash)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(PPGRouteResultList_S1.this, PPGETCFeeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                }
            });
        } else {
            ((LinearLayout) findViewById(R.id.onroad_ll_getectcash)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.divider_line)).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The switch has no cases of its own, so every item is handled by the base class.
        switch (id) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }


}

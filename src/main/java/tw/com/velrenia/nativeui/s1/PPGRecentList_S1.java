/*
 * Shows the places visited recently as a list and lets the user navigate to one, show it on the
 * map, delete it or delete them all. On create and on resume, PapagoJNI.GetRecentData is called
 * and reloadRecentItems sorts the shared PapagoJNI.RecentDataItems list. It then rebuilds
 * recentItems as icon, name, distance and select maps, which RecentListAdapter draws. Row
 * positions match positions in RecentDataItems, and the context menu handlers index that list by
 * row position. Every delete calls the native side first, then fetches, reloads and notifies the
 * adapter, in that order.
 */
package tw.com.velrenia.nativeui.s1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;

/**
 * 近期前往
 */
public class PPGRecentList_S1 extends PPGBaseActionBarActivity {
    /**
     * Static, so it is shared by every instance. The adapter holds this same list object, so
     * reloadRecentItems clears and refills it in place; replacing it would leave the adapter
     * showing the old list.
     */
    public static ArrayList<HashMap<String, Object>> recentItems = new ArrayList<HashMap<String, Object>>();
    private RecentListAdapter adapter;
    Context context = null;
    /**
     * Selects the sort in reloadRecentItems: 0 sorts by nRecIndex descending, 1 by nDist ascending
     * and 2 by nCount descending.
     */
    int sortMode = 1;
    /**
     * Read by the row click listener and by getView; options items 2 and 3 switch it and redraw
     * the rows so checkboxes appear or disappear.
     */
    boolean deleteMode = false;

    /**
     * Sorts PapagoJNI.RecentDataItems in place, then rebuilds recentItems with one map per item in
     * the sorted order. Call it after PapagoJNI.GetRecentData so that it works on current data,
     * and call adapter.notifyDataSetChanged afterwards.
     */
    public void reloadRecentItems() {
        // Because sortMode is reset to 1 here, the switch below always takes the distance case.
        sortMode = 1;
        recentItems.clear();

        switch (sortMode) {
            case 0:
                // The comparator works by subtraction. With indices 7 and 3, compare returns 3 - 7
                // = -4, so the item with index 7 sorts first.
                Comparator<javaSRecentInfo> indexDesc = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByIndexDesc((javaSRecentInfo) o1, (javaSRecentInfo) o2);
                    }

                    public int compareByIndexDesc(javaSRecentInfo o1, javaSRecentInfo o2) {
                        return o2.nRecIndex - o1.nRecIndex;
                    }
                };
                Collections.sort(PapagoJNI.RecentDataItems, indexDesc);
                break;
            case 1:
                Comparator<javaSRecentInfo> distCmp = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByDistance((javaSRecentInfo) o1, (javaSRecentInfo) o2);
                    }

                    public int compareByDistance(javaSRecentInfo o1, javaSRecentInfo o2) {
                        // Ascending order: for distances 120 and 450 it returns -330, so the
                        // nearer place comes first.
                        return o1.nDist - o2.nDist;
                    }
                };
                Collections.sort(PapagoJNI.RecentDataItems, distCmp);
                break;
            case 2:
                Comparator<javaSRecentInfo> countDesc = new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByCountDesc((javaSRecentInfo) o1, (javaSRecentInfo) o2);
                    }

                    public int compareByCountDesc(javaSRecentInfo o1, javaSRecentInfo o2) {
                        // Descending order: counts 2 and 9 give 9 - 2 = 7, so the item used 9
                        // times comes first.
                        return o2.nCount - o1.nCount;
                    }
                };
                Collections.sort(PapagoJNI.RecentDataItems, countDesc);
                break;
            default:
                break;
        }
        // Builds the rows in the sorted order, one map per item, so a row position is also the
        // index into RecentDataItems.
        int nCnt = PapagoJNI.RecentDataItems.size();
        for (int i = 0; i < nCnt; i++) {
            javaSRecentInfo obj = PapagoJNI.RecentDataItems.get(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            // The drawable name comes from the type. For example, nType 5 gives "recenttype_0005".
            // getIdentifier returns 0 if no drawable has that name.
            String szIconIndex = String.format("recenttype_%04d", obj.nType);
            map.put("icon", getResources().getIdentifier(szIconIndex, "drawable", Papago.getAppContext().getPackageName()));
            map.put("Name", obj.strName);
            map.put("Dist", obj.strDist);
            // getView checks only that the "select" key is present, to set up the checkbox. The
            // checked state itself is kept in adapter.checkedStates, not in this value.
            map.put("select", false);
            recentItems.add(map);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity. The key event is still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass(PPGRecentList_S1.this, MainMenu_S1.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this activity from Papago.activities once it is destroyed.
        Papago.activities.remove(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup Data
        PapagoJNI.GetRecentData();
        // Runs after GetRecentData so that the first build of recentItems sorts and copies the
        // fetched data.
        reloadRecentItems();

        // The adapter gets the static recentItems list and sets up a false checked state for each
        // row that exists now.
        adapter = new RecentListAdapter(this, recentItems, R.layout.native_list_checkbox_1);
        adapter.setSelectable(false);

        ListView listView = new ListView(this);
        ((ListView) listView).setAdapter(adapter);
        // Registering the list lets both a long press and the showContextMenu call below reach
        // onCreateContextMenu.
        this.registerForContextMenu(listView);

        ((ListView) listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                // In delete mode a tap toggles the row's checkbox and stores the new state under
                // the row position.
                if (PPGRecentList_S1.this.deleteMode) {
                    RecentItemHolder holder = (RecentItemHolder) v.getTag();

                    holder.checkBox.toggle();
                    adapter.checkedStates.put(position, holder.checkBox.isChecked());

                } else {
                    // Outside delete mode, a tap opens the same context menu as a long press.
                    v.showContextMenu();
                }

            }
        });

        setContentView(listView);

        getSupportActionBar().setTitle(R.string.ids_native_navi_qf_recent);
    }

    @Override
    public void onResume() {
        super.onResume();
        PapagoJNI.GetRecentData();
        // Fetches and rebuilds again on return, because another screen may have changed the recent
        // data while this one was hidden.
        reloadRecentItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds the delete-all confirmation dialog for id 7101. Both buttons call removeDialog, so
     * the dialog is built again on the next showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 7101:
                String szAlertText = getResources().getString(R.string.ids_native_string_recent_msg_deleteall);

                dialog = new AlertDialog.Builder(PPGRecentList_S1.this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(szAlertText)
                        .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Deletes all on the native side, fetches the now-changed data,
                                // rebuilds the rows and redraws the list, in that order.
                                PapagoJNI.Jni_DeleteAllRecent();
                                PapagoJNI.GetRecentData();
                                reloadRecentItems();
                                adapter
                                        .notifyDataSetChanged();
                                removeDialog(7101);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.dismiss();
                                removeDialog(7101);
                   /* User clicked Cancel */
                            }
                        }).create();
                return dialog;
            default:
                break;
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // The submenu has an empty title and is shown as the option icon. Its single item, id 1,
        // opens the delete-all dialog.
        SubMenu optMenu = menu.addSubMenu("");

        optMenu.setIcon(R.drawable.option);
        optMenu.add(0, 1, 0, R.string.ids_native_navi_qf_recent_delall).setIcon(R.drawable.icon_option_selection);
        optMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        KEYSUBMENU = optMenu;
        KEYMAINMENU = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int nItemID = item.getItemId();
        // Ids 2 and 3 switch delete mode on and off and redraw the rows. Any other positive id
        // returns false, and ids of 0 or less fall through and return true.
        if (nItemID > 0) {
            switch (nItemID) {
                case 1:
                    showDialog(7101);

                    break;
                case 2:
                    deleteMode = true;
                    adapter.notifyDataSetChanged();
                    break;
                case 3:
                    deleteMode = false;
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    return false;
            }
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // info.position indexes RecentDataItems directly, which relies on the rows being built in
        // the same order as that list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        menu.setHeaderTitle(PapagoJNI.RecentDataItems.get(info.position).strName);
        menu.setHeaderIcon(R.drawable.icon_logo);

        String[] menuItems = getResources().getStringArray(R.array.ids_native_strarray_recent_selectaction);

        for (int i = 0; i < menuItems.length; i++) {
            // Each item id equals its index in the string array; onContextItemSelected switches on
            // ids 0, 1 and 2.
            menu.add(0, i, i, menuItems[i]);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        javaSRecentInfo recentObj = PapagoJNI.RecentDataItems.get(info.position);
        Log.i("PapagoJNI", "recentObj.strName: " + recentObj.strName);
        String[] menuItems = getResources().getStringArray(R.array.ids_native_strarray_mypoi_selectaction);

        int menuItemIndex = item.getItemId();

        // Id 0 starts navigation, 1 shows the place on the map and 2 deletes it.
        switch (menuItemIndex) {
            case 0:
                // Raises the Java-side use count before navigating; the count sort (sortMode 2)
                // orders by this field.
                recentObj.nCount++;
                PapagoJNI.Jni_MyPOINavigation(recentObj
                        .RecentToMyPOIObj(recentObj));
                PapagoJNI.Jni_StartNavigation();

                Intent intent = new Intent();
                intent.setClass(PPGRecentList_S1.this, Papago.getNaviSceneClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                break;
            case 1:
                recentObj.nCount++;
                javaSGisObjects tmpGisObj = recentObj
                        .RecentToGisObj(recentObj);

                PapagoJNI.Jni_BrowserFindResult(tmpGisObj);

                Intent intentviewmap = new Intent();
                intentviewmap.setClass(PPGRecentList_S1.this, Papago.getMapViewClass());
                intentviewmap.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                intentviewmap.putExtra("gisobj", tmpGisObj);

                startActivity(intentviewmap);

                break;

            case 2:
                // Deletes on the native side by position and name, then fetches and rebuilds so
                // that rows and positions line up again.
                PapagoJNI.Jni_DeleteRecentData(info.position, recentObj.strName);

                PapagoJNI.GetRecentData();
                reloadRecentItems();
                adapter.notifyDataSetChanged();

                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Caches the views of one row so that a recycled row needs no new findViewById lookups.
     */
    private class RecentItemHolder {
        TextView nameView;
        TextView distView;
        ImageView iconView;
        CheckBox checkBox;
    }

    class RecentListAdapter extends BaseAdapter {
        HashMap<String, Object> currentItem;
        ArrayList<HashMap<String, Object>> items;
        private LayoutInflater inflater;
        private int layoutId = 0;
        boolean selectable = false;
        /**
         * Row position to checked state. It is filled with false for each row present when the
         * adapter is built.
         */
        public HashMap<Integer, Boolean> checkedStates;

        public RecentListAdapter(Context context, ArrayList<HashMap<String, Object>> data, int layoutItemId) {
            layoutId = layoutItemId;
            items = data;
            inflater = LayoutInflater.from(context);
            checkedStates = new HashMap<Integer, Boolean>();
            for (int i = 0; i < items.size(); i++) {
                checkedStates.put(i, false);
            }
        }

        public void setSelectable(boolean canSelect) {
            selectable = canSelect;
        }

        @Override
        public int getCount() {
            return (items.size());
        }

        @Override
        public Object getItem(int param) {
            return (items.get(param));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View listView, ViewGroup parent) {
            RecentItemHolder holder;
            View itemView = listView;
            currentItem = items.get(position);

            // A new row is inflated and its views are found only for the keys its map contains. A
            // recycled row gets its holder back from the tag.
            if (itemView == null) {
                itemView = inflater.inflate(layoutId, null);

                holder = new RecentItemHolder();

                for (String key : currentItem.keySet()) {
                    if (key.equalsIgnoreCase("Name")) {
                        TextView textView = (TextView) itemView
                                .findViewById(R.id.Name);
                        holder.nameView = textView;
                    }
                    if (key.equalsIgnoreCase("Dist")) {
                        TextView textView = (TextView) itemView
                                .findViewById(R.id.Dist);
                        holder.distView = textView;
                    }

                    if (key.equalsIgnoreCase("icon")) {
                        ImageView imageView = (ImageView) itemView
                                .findViewById(R.id.image);

                        holder.iconView = imageView;
                    }

                    if (key.equalsIgnoreCase("select")) {
                        CheckBox checkBox = (CheckBox) itemView
                                .findViewById(R.id.cb_del);
                        holder.checkBox = checkBox;
                    }
                }

                itemView.setTag(holder);
            } else {
                holder = (RecentItemHolder) itemView.getTag();
            }

            // Set values
            for (String key : currentItem.keySet()) {
                if (key.equalsIgnoreCase("Name")) {
                    holder.nameView.setText(currentItem.get(key).toString());
                    holder.nameView.setSelected(true);
                }
                if (key.equalsIgnoreCase("Dist")) {
                    if (currentItem.get(key).toString()
                            .equalsIgnoreCase("0m")) {
                        holder.distView.setText("");

                    } else {
                        holder.distView.setText((String) currentItem.get(key)
                                .toString());
                    }
                }

                if (key.equalsIgnoreCase("icon")) {
                    // The stored value is the Integer resource id that reloadRecentItems put
                    // there. It goes through toString and back to an Integer before use.
                    holder.iconView.setImageResource((Integer) Integer
                            .valueOf(currentItem.get(key).toString()));
                }

                if (key.equalsIgnoreCase("select")) {
                    // In delete mode the checkbox is shown with the state saved for this position;
                    // otherwise it is hidden with GONE, so it takes up no space.
                    if (PPGRecentList_S1.this.deleteMode) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setChecked(checkedStates.get(position));
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                }
            }

            return itemView;
        }
    }
}

/*
 * Binds a list of key-to-value maps to rows of one layout, one map per row. getView inflates a row
 * when no recycled view is given, caches the widgets it finds in a ViewHolder kept as the view's
 * tag, then walks the row map's keys and writes each value whose key matches a known name into its
 * widget. Keys are matched ignoring case, and keys matching no name are skipped. m_map holds the
 * map of the row being bound and is overwritten by every getView call.
 */
package tw.com.velrenia.nativeui.ultima;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixretix.M11General.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Adapter_EventList extends BaseAdapter {
    /**
     * Rows read straight from this list with no copy, so getCount, getItem and getView all see
     * later changes made to it.
     */
    ArrayList<HashMap<String, Object>> m_mylist = null;
    /**
     * Map of the row bound by the latest getView call; only getView reads it.
     */
    HashMap<String, Object> m_map = null;
    private LayoutInflater mInflater = null;
    /**
     * Layout resource inflated for every new row.
     */
    private int iLayoutResource = 0;
    boolean m_bdisplay = false;

    public void SetKeyWordDisPlay(boolean flag) {
        m_bdisplay = flag;
    }

    /**
     * Keeps the given list and layout id and takes the inflater from the context; the list must
     * not be null, since getCount calls size on it.
     */
    public Adapter_EventList(Context context,
                             ArrayList<HashMap<String, Object>> list, int resLayout) {
        iLayoutResource = resLayout;
        m_mylist = list;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * return list item count
     */
    public int getCount() {
        return m_mylist.size();
    }

    /**
     * return list item by 'position'
     */
    public Object getItem(int position) {
        return m_mylist.get(position);
    }

    /**
     * return list item 'id' by 'position'
     */
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when rows before it are added or
        // removed.
        return position;
    }

    /**
     * Caches looked-up child views so that a recycled row skips findViewById. A field stays null
     * when the row that created the view had no key for it, except TYPE, which getView looks up
     * when a later row needs it.
     */
    private class ViewHolder {
        ImageView Ultima_MyEvenets_ICON;
        TextView Ultima_MyEvenets_City;
        TextView Ultima_MyEvenets_Town;
        TextView Ultima_MyEvenets_Address;
        TextView Ultima_MyEvenets_TYPE;
        TextView Ultima_MyEvenets_DIST;
        TextView Ultima_MyEvenets_Message;
        TextView Ultima_MyEvenets_WHO_and_Time;
        TextView Ultima_MyEvenets_LIKE;
        TextView Ultima_MyEvenets_MessageCount;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        m_map = m_mylist.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(iLayoutResource, null);

            holder = new ViewHolder();

            // Only widgets whose key is in this first row are looked up here. A recycled view
            // keeps this holder; the TYPE widget, whose key some rows lack, is looked up when a
            // later row first needs it.
            Iterator<String> iter = m_map.keySet().iterator();
            while (iter.hasNext()) {
                String keystr = iter.next();
                // Matching ignores case, so a key written as "ultima_myevenets_city" fills the
                // City widget too.
                if (keystr.equalsIgnoreCase("Ultima_MyEvenets_ICON"))
                    holder.Ultima_MyEvenets_ICON = (ImageView) convertView.findViewById(R.id.Ultima_MyEvenets_ICON);
                if (keystr.equalsIgnoreCase("Ultima_MyEvenets_City"))
                    holder.Ultima_MyEvenets_City = (TextView) convertView.findViewById(R.id.Ultima_MyEvenets_City);
                if (keystr.equalsIgnoreCase("Ultima_MyEvenets_Town"))
                    holder.Ultima_MyEvenets_Town = (TextView) convertView.findViewById(R.id.Ultima_MyEvenets_Town);
                if (keystr.equalsIgnoreCase("Ultima_MyEvenets_Address"))
                    holder.Ultima_MyEvenets_Address = (TextView) convertView.findViewById(R.id.Ultima_MyEvenets_Address);
                if (keystr.equalsIgnoreCase("Ultima_MyEvenets_TYPE"))
                    holder.Ultima_MyEvenets_TYPE = (TextView) convertView.findViewById(R.id.Ultima_MyEvenets_TYPE);
                if (keystr.equalsIgnoreCase("Ultima_MyEvenets_DIST"))
                    holder.Ultima_MyEvenets_DIST = (TextView) convertView.findViewById(R.id.Ultima_MyEvenets_DIST);
                if (keystr.equalsIgnoreCase("Ultima_MyEvenets_Message"))
                    holder.Ultima_MyEvenets_Message = (TextView) convertView.findViewById(R.id.Ultima_MyEvenets_Message);
                if (keystr.equalsIgnoreCase("Ultima_MyEvenets_WHO_and_Time"))
                    holder.Ultima_MyEvenets_WHO_and_Time = (TextView) convertView.findViewById(R.id.Ultima_MyEvenets_WHO_and_Time);
                if (keystr.equalsIgnoreCase("Ultima_MyEvenets_LIKE"))
                    holder.Ultima_MyEvenets_LIKE = (TextView) convertView.findViewById(R.id.Ultima_MyEvenets_LIKE);
                if (keystr.equalsIgnoreCase("Ultima_MyEvenets_MessageCount"))
                    holder.Ultima_MyEvenets_MessageCount = (TextView) convertView.findViewById(R.id.Ultima_MyEvenets_MessageCount);
            }


            // Storing the holder as the tag lets a recycled view skip the lookups in the branch
            // above.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Except for TYPE, a value is written only through a widget cached when the view was
        // created. A row that reuses a view is therefore expected to carry the keys of the row
        // that created it.
        Iterator<String> iter = m_map.keySet().iterator();
        while (iter.hasNext()) {
            String keystr = iter.next();
            if (keystr.equalsIgnoreCase("Ultima_MyEvenets_ICON"))
                holder.Ultima_MyEvenets_ICON.setImageResource(Integer.valueOf(m_map.get(keystr).toString()));
            if (keystr.equalsIgnoreCase("Ultima_MyEvenets_City"))
                holder.Ultima_MyEvenets_City.setText(m_map.get(keystr).toString());
            if (keystr.equalsIgnoreCase("Ultima_MyEvenets_Town"))
                holder.Ultima_MyEvenets_Town.setText(m_map.get(keystr).toString());
            if (keystr.equalsIgnoreCase("Ultima_MyEvenets_Address"))
                holder.Ultima_MyEvenets_Address.setText(m_map.get(keystr).toString());
            if (keystr.equalsIgnoreCase("Ultima_MyEvenets_TYPE")) {
                // TYPE is looked up here when absent, so a view made by a row without TYPE still
                // shows it for later rows.
                if (holder.Ultima_MyEvenets_TYPE == null) holder.Ultima_MyEvenets_TYPE = (TextView) convertView.findViewById(R.id.Ultima_MyEvenets_TYPE);
                holder.Ultima_MyEvenets_TYPE.setText(m_map.get(keystr).toString());
            }
            if (keystr.equalsIgnoreCase("Ultima_MyEvenets_DIST"))
                holder.Ultima_MyEvenets_DIST.setText(m_map.get(keystr).toString());
            if (keystr.equalsIgnoreCase("Ultima_MyEvenets_Message"))
                holder.Ultima_MyEvenets_Message.setText(m_map.get(keystr).toString());
            if (keystr.equalsIgnoreCase("Ultima_MyEvenets_WHO_and_Time"))
                holder.Ultima_MyEvenets_WHO_and_Time.setText(m_map.get(keystr).toString());
            if (keystr.equalsIgnoreCase("Ultima_MyEvenets_LIKE"))
                holder.Ultima_MyEvenets_LIKE.setText(m_map.get(keystr).toString());
            if (keystr.equalsIgnoreCase("Ultima_MyEvenets_MessageCount"))
                holder.Ultima_MyEvenets_MessageCount.setText(m_map.get(keystr).toString());
        }
        // The same view object that was passed in is returned when one was given, now holding this
        // row's values.
        return convertView;
    }
}

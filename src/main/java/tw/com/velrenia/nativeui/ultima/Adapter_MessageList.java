/*
 * Binds message maps to list rows: a "GID" key loads a profile photo into the image widget, and
 * "Reporter", "Message" and "LeftTime" fill three text widgets. It uses the same holder-as-tag
 * recycling as the event list, but every bind looks up a missing widget on demand, so rows need
 * not share keys. Keys are matched ignoring case; others are skipped.
 */
package tw.com.velrenia.nativeui.ultima;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.api.Endpoints;
import com.ixretix.M11General.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import tw.com.velrenia.app.purchase.MyImageLoader;

public class Adapter_MessageList extends BaseAdapter {
    ArrayList<HashMap<String, Object>> m_mylist = null;
    HashMap<String, Object> m_map = null;
    private LayoutInflater mInflater = null;
    private int iLayoutResource = 0;

    /**
     * Context kept for the inflater, the image loader and building the photo URL.
     */
    Context mContext = null;


    public Adapter_MessageList(Context context,
                               ArrayList<HashMap<String, Object>> list, int resLayout) {
        iLayoutResource = resLayout;
        m_mylist = list;
        mContext = context;

        mInflater = LayoutInflater.from(mContext);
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
        return position;
    }

    private class ViewHolder {
        ImageView Photo;
        TextView Reporter;
        TextView Message;
        TextView LeftTime;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Map of the row being bound; overwritten by each call.
        m_map = m_mylist.get(position);
        ViewHolder holder;
        if (convertView == null) {

            convertView = mInflater.inflate(iLayoutResource, null);
            holder = new ViewHolder();
            // As in the event list, only widgets for keys in the row that created the view are
            // looked up here; the rest are looked up when a later row first needs them.
            Iterator<String> iter = m_map.keySet().iterator();
            while (iter.hasNext()) {
                String keystr = iter.next();
                // A GID key means this row shows a photo, and iv1 is the image widget that
                // receives it.
                if (keystr.equalsIgnoreCase("GID")) {
                    holder.Photo = (ImageView) convertView.findViewById(R.id.iv1);
                }
                if (keystr.equalsIgnoreCase("Reporter")) {
                    holder.Reporter = (TextView) convertView.findViewById(R.id.tv1);
                }
                if (keystr.equalsIgnoreCase("Message")) {
                    holder.Message = (TextView) convertView.findViewById(R.id.tv2);
                }
                if (keystr.equalsIgnoreCase("LeftTime")) {
                    holder.LeftTime = (TextView) convertView.findViewById(R.id.tv3);
                }
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Iterator<String> iter = m_map.keySet().iterator();
        while (iter.hasNext()) {
            String keystr = iter.next();
            if (keystr.equalsIgnoreCase("GID")) {
                // Any exception from building the URL or starting the load is printed and skipped,
                // so the text fields of the row are still bound.
                try {
                    if (holder.Photo == null) holder.Photo = (ImageView) convertView.findViewById(R.id.iv1);
                    // A fresh loader is made for every photo bind, using the adapter's context.
                    MyImageLoader loader = new MyImageLoader(mContext);
                    // The URL is built from the GID value's string form and the context, and the
                    // image goes into the row's iv1 widget.
                    loader.DisplayImage(Endpoints.getProfilePhotoUrl(m_map.get(keystr).toString(), mContext), holder.Photo);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (keystr.equalsIgnoreCase("Reporter")) {
                // Looked up on first need, since the row that created this view may have lacked a
                // Reporter key.
                if (holder.Reporter == null) holder.Reporter = (TextView) convertView.findViewById(R.id.tv1);
                holder.Reporter.setText(m_map.get(keystr).toString());
            }
            if (keystr.equalsIgnoreCase("Message")) {
                if (holder.Message == null) holder.Message = (TextView) convertView.findViewById(R.id.tv2);
                holder.Message.setText(m_map.get(keystr).toString());
            }
            if (keystr.equalsIgnoreCase("LeftTime")) {
                if (holder.LeftTime == null) holder.LeftTime = (TextView) convertView.findViewById(R.id.tv3);
                holder.LeftTime.setText(m_map.get(keystr).toString());
            }
        }
        return convertView;
    }
}

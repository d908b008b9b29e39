/*
 * Binds each HashMap in a list to one row of the given layout, filling Title, Info and RightInfo
 * text views and an Icon image view from entries whose keys match those names ignoring case.
 * getView inflates a row only when none is recycled, tags it with a ViewHolder of found views,
 * then clears and refills those views from the row's map.
 */
package tw.com.velrenia.nativeui;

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

public class ListViewAdapterSample extends BaseAdapter {

    int MyLayoutResource=0;
    LayoutInflater MyInflater;
    ArrayList<HashMap<String, Object>> MyList;
    /**
     * Map of the row being bound; each getView call overwrites it.
     */
    HashMap<String, Object> MyHashMap;

    public ListViewAdapterSample(Context context, ArrayList< HashMap<String, Object> > list,int ResLayout ) {
        this.MyLayoutResource=ResLayout;
        this.MyList=list;
        this.MyInflater=LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return MyList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, the same value getItemId gives, not the row's map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Caches a row's views so a recycled view skips repeated lookups; a field stays null until
     * some row carries its key.
     */
    private class ViewHolder {
        TextView Title;
        TextView Info;
        TextView RightInfo;
        ImageView  Icon;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        MyHashMap = MyList.get(position);

        // Holder fields are looked up for keys in the row that inflated the view; a recycled
        // view looks up any field it still lacks when a later row has that key.
        if(convertView==null){
            convertView =MyInflater.inflate(MyLayoutResource, null);
            holder =  new ViewHolder();
            // Keys match ignoring case, so "title" and "TITLE" both fill the Title view.
            for (String hashKey : MyHashMap.keySet()){
                if(hashKey.equalsIgnoreCase("Title"))
                    holder.Title=(TextView)convertView.findViewById(R.id.Title);
                if(hashKey.equalsIgnoreCase("Info"))
                    holder.Info=(TextView)convertView.findViewById(R.id.Info);
                if(hashKey.equalsIgnoreCase("RightInfo"))
                    holder.RightInfo=(TextView)convertView.findViewById(R.id.RightInfo);
                if(hashKey.equalsIgnoreCase("Icon"))
                    holder.Icon=(ImageView)convertView.findViewById(R.id.Icon);
            }
            convertView.setTag(holder);
        }
        else
            holder=(ViewHolder) convertView.getTag();

        // A recycled view is cleared first, so a key this row lacks shows nothing of the last row.
        if (holder.Title != null)
            holder.Title.setText("");
        if (holder.Info != null)
            holder.Info.setText("");
        if (holder.RightInfo != null)
            holder.RightInfo.setText("");
        if (holder.Icon != null)
            holder.Icon.setImageDrawable(null);

        // HashMap iteration order is not fixed, so when two keys differ only in case, whichever
        // comes last sets the view.
        for (String hashKey : MyHashMap.keySet()) {

            if (hashKey.equalsIgnoreCase("Title")){
                if (holder.Title == null)
                    holder.Title=(TextView)convertView.findViewById(R.id.Title);
                // A null value for a matched key throws NullPointerException at toString.
                holder.Title.setText(MyHashMap.get(hashKey).toString());
                holder.Title.setSelected(true);//滾動用
            }
            if (hashKey.equalsIgnoreCase("Info")) {
                if (holder.Info == null)
                    holder.Info=(TextView)convertView.findViewById(R.id.Info);
                holder.Info.setText(MyHashMap.get(hashKey).toString());
                // The value "-1@@", in any case, hides Info after its text is set; every other
                // value makes it visible again, undoing a hide left by a recycled row.
                if(MyHashMap.get(hashKey).toString().equalsIgnoreCase("-1@@"))
                    holder.Info.setVisibility(View.GONE);
                else
                    holder.Info.setVisibility(View.VISIBLE);
            }
            if (hashKey.equalsIgnoreCase("RightInfo")) {
                if (holder.RightInfo == null)
                    holder.RightInfo=(TextView)convertView.findViewById(R.id.RightInfo);
                holder.RightInfo.setText(MyHashMap.get(hashKey).toString());
            }
            // The icon value must be the decimal text of a drawable resource id: an empty value
            // keeps the cleared image, and non-numeric text makes Integer.valueOf throw
            // NumberFormatException.
            if(hashKey.equalsIgnoreCase("Icon")&&!MyHashMap.get(hashKey).toString().isEmpty()) {
                if (holder.Icon == null)
                    holder.Icon=(ImageView)convertView.findViewById(R.id.Icon);
                holder.Icon.setImageResource( Integer.valueOf(MyHashMap.get(hashKey).toString()) );
            }
        }

        return convertView;
    }

}

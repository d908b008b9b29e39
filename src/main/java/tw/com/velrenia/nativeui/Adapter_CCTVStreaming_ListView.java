/*
 * Adapts a list of per-row key/value maps to rows inflated from a caller-chosen layout, showing
 * the "CityTown" value in one text view and the "Name" value in another. When a row is first
 * inflated, getView looks up only the views whose keys are in that row's map and stores them in a
 * ViewHolder tag. Recycled rows reuse the tag, and a second pass over the keys writes the text.
 */
package tw.com.velrenia.nativeui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixretix.M11General.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Adapter_CCTVStreaming_ListView extends BaseAdapter
{
	private LayoutInflater mInflater;

	/**
	 * Rows are held by reference, not copied, so the caller's later edits to this list are what
	 * later getView calls read.
	 */
	ArrayList<HashMap<String, Object>> m_mylist = null;
	/**
	 * Scratch field reset to the current row on each getView call, so it only ever holds the last
	 * row bound.
	 */
	HashMap<String, Object> m_map;
    private int iLayoutResource = 0; 

	public Adapter_CCTVStreaming_ListView(Context context,
			ArrayList<HashMap<String, Object>> m_mylist, int iLayoutRes) {
		iLayoutResource = iLayoutRes;
		this.m_mylist = m_mylist;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return m_mylist.size();
	}

	public Object getItem(int position) {
		return m_mylist.get(position);
	}

	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		m_map = m_mylist.get(position);

		if (convertView == null) {
			convertView = mInflater.inflate(iLayoutResource, null);
			holder = new ViewHolder();
			// Key names are matched without regard to case. Holder views are looked up only for
			// keys present in the row that first inflates this view.
			Iterator it = m_map.keySet().iterator();		
			while (it.hasNext()) {
				String stn = (String) it.next();
				if (stn.equalsIgnoreCase("CityTown"))
				{
					holder.cctv_camera_name = (TextView) convertView.findViewById(R.id.cctv_camera_name);					
				}	
				if (stn.equalsIgnoreCase("Name"))
				{
					holder.cctv_camera_dest = (TextView) convertView.findViewById(R.id.cctv_camera_dest);					
				}									
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Iterator it = m_map.keySet().iterator();		
		while (it.hasNext()) {
			String stn = (String) it.next();
			if (stn.equalsIgnoreCase("CityTown"))
			{
				holder.cctv_camera_name.setText(m_map.get(stn).toString());				
				// Marking the view selected is what lets a marquee ellipsize, if the layout sets
				// one, start scrolling.
				holder.cctv_camera_name.setSelected(true);
			}
			if (stn.equalsIgnoreCase("Name"))
			{
				holder.cctv_camera_dest.setText(m_map.get(stn).toString());
			}			
		}	


		return convertView;
	}

	private class ViewHolder {
		TextView cctv_camera_name;
		TextView cctv_camera_dest;	
	}
}

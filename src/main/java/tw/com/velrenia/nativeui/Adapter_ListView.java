/*
 * Binds search-result rows (name, city/town, distance and icon resource) from per-row maps into a
 * caller-chosen layout. When keyword display is on, the name goes through getHTMLString, which
 * colors the characters matching PapagoJNI's current search keyword; Html.fromHtml then renders
 * that markup. Views are found once per inflated row and kept in a ViewHolder tag for recycling.
 */
package tw.com.velrenia.nativeui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Adapter_ListView extends BaseAdapter
{
	private LayoutInflater mInflater;

	ArrayList<HashMap<String, Object>> m_mylist = null;
	HashMap<String, Object> m_map;
    private int iLayoutResource = 0; 

    /**
     * Set by SetKeyWordDisPlay; it affects only rows bound after the change.
     */
    boolean m_bdisplay=false;
	public Adapter_ListView(Context context,
			ArrayList<HashMap<String, Object>> m_mylist, int iLayoutRes)
	{
		iLayoutResource = iLayoutRes;
		this.m_mylist = m_mylist;
		mInflater = LayoutInflater.from(context);
	}
	
	public void SetKeyWordDisPlay(boolean bdisplay)
	{
		m_bdisplay=bdisplay;
	}	

	public int getCount()
	{
		return m_mylist.size();
	}

	public Object getItem(int position)
	{
		return m_mylist.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		m_map = m_mylist.get(position);
		
		 

		if (convertView == null)
		{
			convertView = mInflater.inflate(iLayoutResource, null);
			holder = new ViewHolder();
			// Holder views are looked up only for keys present in the row that first inflates this
			// view.
			Iterator it = m_map.keySet().iterator();		
			while (it.hasNext()) {
				String stn = (String) it.next();
				if (stn.equalsIgnoreCase("Name"))
				{
					holder.Name = (TextView) convertView.findViewById(R.id.Name);					
				}	
				if (stn.equalsIgnoreCase("CityTown"))
				{
					holder.CityTown = (TextView) convertView
							.findViewById(R.id.CityTown);
					
				}
				if (stn.equalsIgnoreCase("Dist"))
				{
					holder.Dist = (TextView) convertView.findViewById(R.id.Dist);
				}
				if (stn.equalsIgnoreCase("icon"))
				{
					holder.icon = (ImageView) convertView.findViewById(R.id.image);
				}
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Iterator it = m_map.keySet().iterator();		
		while (it.hasNext()) {
			String stn = (String) it.next();
			
			if (stn.equalsIgnoreCase("Name"))
			{
				if (m_bdisplay)
				{
					String strhtml=getHTMLString(m_map.get(stn).toString());
					holder.Name.setText(Html.fromHtml(strhtml));
				}
				else
				{
					holder.Name.setText(m_map.get(stn).toString());
				}
					
				holder.Name.setSelected(true);
			}	
			if (stn.equalsIgnoreCase("CityTown"))
			{
				holder.CityTown.setText(m_map.get(stn).toString());
			}
			
			if (stn.equalsIgnoreCase("Dist"))
			{
				// A distance of exactly "0m", in any case, is shown as blank.
				if (m_map.get(stn).toString().equalsIgnoreCase("0m"))
					holder.Dist.setText("");
				else
					holder.Dist.setText(m_map.get(stn).toString());
			}
			if (stn.equalsIgnoreCase("icon"))
			{
				// The "icon" value is the text form of a drawable resource id, parsed back to an
				// int.
				holder.icon.setImageResource(Integer.valueOf(m_map.get(stn).toString()));
			}
		}

		return convertView;
	}
	
	
	/**
	 * Walks the text once, matching keyword characters in order and without regard to case. For
	 * each keyword character it emits text characters in white until one equals it; that character
	 * is emitted in #FF9900 and the scan moves past it. Example: keyword "tp" on "Taipei" gives T
	 * colored, a and i white, p colored, then "ei" in white. Every character is HTML-escaped
	 * before wrapping, and empty text gives "".
	 */
	private String getHTMLString(String text)
	{
		int i1;
		String htmlstr="";
		
		String keyword=PapagoJNI.GetSearchKeyWord();
		
		if (text.length()>0)
		{
			String str="";
			
			int CityIndex=0;
			for (i1 = 0; i1 < keyword.length(); i1++)
			{
				// Once the text runs out, any remaining keyword characters add nothing.
				while (CityIndex < text.length())
				{
					String keychar = keyword.substring(i1, i1 + 1);
					String charter = text.substring(CityIndex, CityIndex + 1);
					if (keychar.equalsIgnoreCase(charter))
					{
						str= str+ "<font color=#FF9900>"+TextUtils.htmlEncode(charter)+"</font>" ;
						// The increment comes before the break because the break skips the shared
						// increment below.
						CityIndex++;		
						break;
					}
					else
					{
						str= str+ "<font color=#ffffff>"+TextUtils.htmlEncode(charter)+"</font>";
					}	
					
					CityIndex++;		
				}							
			}	
			
			// Text after the last matched character is appended as a single white run.
			if (CityIndex<text.length())
			{
				str= str+ "<font color=#ffffff>"+TextUtils.htmlEncode(text.substring(CityIndex,text.length()))+"</font>";
			}
			
			htmlstr=str;
		}	
		
		return htmlstr;
	}

	private class ViewHolder {
		TextView Name;
		TextView CityTown;
		TextView Dist;
		ImageView icon;
	}
}

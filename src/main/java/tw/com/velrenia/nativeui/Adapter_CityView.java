/*
 * Shows a city picker inside a caller-supplied dialog, where row 0 is an "all" entry and each
 * later row maps to PapagoJNI.CityItems at position minus one. Tapping a city name writes the
 * chosen code and label into PPGFindPage2's static fields and dismisses the outer dialog. Tapping
 * the folder icon instead records the city, asks native code for its towns and opens a second
 * dialog listing them. Picking a town overwrites the selection with that town and closes both
 * dialogs.
 */
package tw.com.velrenia.nativeui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.nativeui.ppgclass.javaSCityInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSTownInfo;

public class Adapter_CityView extends BaseAdapter
{
	private LayoutInflater mInflater;

	ArrayList<HashMap<String, Object>> m_mylist = null;
	HashMap<String, Object> m_map;

	/**
	 * The outer dialog hosting this list; both final-choice paths dismiss it once a city or town
	 * is picked.
	 */
	AlertDialog OutsideDialog = null;
	Context ct = null;
	
	public Adapter_CityView(Context context,
			ArrayList<HashMap<String, Object>> m_mylist,AlertDialog outside)
	{
		this.m_mylist = m_mylist;
		mInflater = LayoutInflater.from(context);
		this.ct=context;
		this.OutsideDialog = outside;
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

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		m_map = m_mylist.get(position);
	
		// The view is inflated on the first key pass and reused for later passes; only the "tv1"
		// key sets the city name text.
		for (String stn : m_map.keySet())
		{
			 
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item, null);

				holder = new ViewHolder();
				
				holder.CityName = (TextView) convertView.findViewById(R.id.tv1);
				holder.FolderIcon = (ImageView) convertView.findViewById(R.id.tv2);
				
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (stn.equalsIgnoreCase("tv1"))
			{
				holder.CityName.setText(m_map.get(stn).toString());
			}	
		}
		
		// Row 0 gets no folder icon, so it cannot open a town list. It is given a transparent
		// image so that a recycled row which showed the icon is cleared.
		if (position>0)
		{
			holder.FolderIcon.setImageBitmap(Utility.readBmp(ct, R.drawable.icon_option_classify,Bitmap.Config.ALPHA_8,1));
		}
		else
			holder.FolderIcon.setImageResource(android.R.color.transparent);
		
		holder.CityName.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				if (position==0)
				{
					// Row 0 selects the whole city/town range, recorded as code -1 with the
					// matching "all" label.
					PPGFindPage2.m_nCityTownCode=-1;
					PPGFindPage2.m_CityTownStr=Adapter_CityView.this.ct.getResources().getString(R.string.ids_native_citytown_range_all);
				}
				else
				{
					// Example: position 3 reads CityItems.get(2), since row 0 is the extra "all"
					// entry. When CityItems is empty, only the code is set, to the raw position,
					// and the label keeps its previous value.
					if (PapagoJNI.CityItems.size()>0)
					{
						javaSCityInfo city=PapagoJNI.CityItems.get(position-1);
						PPGFindPage2.m_nCityTownCode = city.index;
						PPGFindPage2.m_CityTownStr=city.strCityName;
					}
					else
						PPGFindPage2.m_nCityTownCode = position;
					
				}	
				
				OutsideDialog.dismiss();

			}
		});
		
		holder.FolderIcon.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				if (position==0)
				{
					// Row 0 has no towns to list.
					return;
				}
				
				if (PapagoJNI.CityItems.size()>0)
				{
					javaSCityInfo city=PapagoJNI.CityItems.get(position-1);
					PPGFindPage2.m_nCityTownCode = city.index;
					PPGFindPage2.m_CityTownStr=city.strCityName;
				}
				else
					PPGFindPage2.m_nCityTownCode = position;
								
				
				// TownItems is cleared before the native call so the list built below holds only
				// entries present after Jni_GetTownList. That call gets the same
				// position-minus-one index used for CityItems.
				PapagoJNI.TownItems.clear();
				PapagoJNI.Jni_GetTownList(position-1);
					
				LayoutInflater inflater = LayoutInflater.from(Adapter_CityView.this.ct);
				View DialogView = inflater.inflate(R.layout.listview, null);
				ListView ListView01 = (ListView) DialogView.findViewById(R.id.ListView01);

				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				// Each town becomes a one-key map under "town", which is the key that
				// SimpleAdapter maps to R.id.towntext.
				for (int i = 0; i < PapagoJNI.TownItems.size(); i++)
				{
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("town", PapagoJNI.TownItems.get(i).strTownName);
					list.add(item);
				}

				// Created before the item listener and declared final so that the anonymous
				// listener can dismiss it.
				final AlertDialog TowndDialog = new AlertDialog.Builder(Adapter_CityView.this.ct).create();
				
				ListView01.setAdapter(new SimpleAdapter(Adapter_CityView.this.ct, list,
						R.layout.item_town, new String[] {"town" }, new int[] {R.id.towntext }));
				ListView01.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					// Here position is the town row index, shadowing the city position. It indexes
					// TownItems directly with no offset, because the town list has no "all" row.
					public void onItemClick(AdapterView<?> list, View row, int position, long id)
					{
						if (PapagoJNI.TownItems.size()>0)
						{
							javaSTownInfo town=PapagoJNI.TownItems.get(position);
							PPGFindPage2.m_nCityTownCode = town.nIdx;
							PPGFindPage2.m_CityTownStr=town.strTownName;
						}
						else
							PPGFindPage2.m_nCityTownCode = position;
						
						// Closing both dialogs ends the whole pick. The cancel button below closes
						// only the town dialog, leaving the city list open.
						TowndDialog.dismiss();
						OutsideDialog.dismiss();


					}
				});
				
				TowndDialog.setTitle(R.string.ids_native_town_message);
				TowndDialog.setIcon(R.drawable.icon_logo);
				TowndDialog.setCancelable(true);
				TowndDialog.setCanceledOnTouchOutside(true);			
				TowndDialog.setView(ListView01);
				TowndDialog.setButton(Adapter_CityView.this.ct.getResources().getString(R.string.alert_dialog_cancel), new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						TowndDialog.dismiss();
					}
				});

				TowndDialog.show();

			}
			
		});

		return convertView;
	}
	

	private class ViewHolder
	{
		TextView CityName;
		ImageView FolderIcon;
	}
}

/*
 * Lists selectable profile icons inside a caller-supplied dialog, with each row's "icon_word"
 * label and "icon_pic" drawable name read from a per-row map. Tapping the label or the image takes
 * the id at the same position in the ids_native_string_ultima_select_icon_pic_array string array.
 * That id is stored in the current user via PapagoJNI.mActivity and sent with the user's visible
 * and motd fields to updateUserInfo, after which the dialog is dismissed. Position is the only
 * link, so row n must correspond to entry n of that array. The label path also records a
 * breadcrumb first.
 */
package tw.com.velrenia.nativeui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.ultima.model.Label;
import tw.com.velrenia.ultima.model.UserInfo;

public class Adapter_SelectIconView extends BaseAdapter
{
	private LayoutInflater mInflater;

	ArrayList<HashMap<String, Object>> m_mylist = null;
	HashMap<String, Object> m_map;

	AlertDialog OutsideDialog = null;
	Context ct = null;

	public Adapter_SelectIconView(Context context,
			ArrayList<HashMap<String, Object>> m_mylist, AlertDialog outside)
	{
		this.m_mylist = m_mylist;
		mInflater = LayoutInflater.from(context);
		this.ct = context;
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

		// The view is inflated on the first key pass; each key then fills only its own view.
		for (String stn : m_map.keySet())
		{

			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.paicon_item, null);

				holder = new ViewHolder();

				holder.CityName = (TextView) convertView.findViewById(R.id.tv1);
				holder.FolderIcon = (ImageView) convertView
						.findViewById(R.id.tv2);

				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (stn.equalsIgnoreCase("icon_word"))
			{
				holder.CityName.setText(m_map.get(stn).toString());
			}
			if (stn.equalsIgnoreCase("icon_pic"))
			{
				// "icon_pic" holds a drawable name, resolved to a resource id by getIdentifier
				// against this app's package before decoding as ARGB_4444.
				holder.FolderIcon.setImageBitmap(Utility.readBmp(this.ct,
						this.ct.getResources().getIdentifier(
								m_map.get(stn).toString(), "drawable",
								this.ct.getPackageName()),
						Bitmap.Config.ARGB_4444, 1));
			}
		}

		holder.CityName.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				try
				{
					// keeps the IOException handler valid for the calls below
					if (false)
					{
						throw (IOException) null;
					}
					// A breadcrumb label pair recorded before the update; only the label click
					// does this.
					Label lable = new Label();
					lable.first = "preference";
					lable.second = "mainmenu_mygolife_account_";
					PapagoJNI.Ultima_OOM_API.addBreadCrumb(lable);

					String[] items = Adapter_SelectIconView.this.ct.getResources().getStringArray(R.array.ids_native_string_ultima_select_icon_pic_array);
					UserInfo info = PapagoJNI.mActivity.getUltimaUser();
					// The stored id comes from the string array by position, not from the row map.
					info.profileIconId = items[position];
					
					// The local save happens before the remote call, so an exception from
					// updateUserInfo leaves the local change in place.
					PapagoJNI.mActivity.saveUltimaUser(info);
					PapagoJNI.Ultima_OOM_API.updateUserInfo(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token,info.profileIconId, info.visible, info.motd);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				// Dismissed after the try, so the dialog closes even when an IOException is
				// caught.
				Adapter_SelectIconView.this.OutsideDialog.dismiss();
			}
		});

		holder.FolderIcon.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				try
				{
					// keeps the IOException handler valid for the calls below
					if (false)
					{
						throw (IOException) null;
					}
					String[] items = Adapter_SelectIconView.this.ct.getResources().getStringArray(R.array.ids_native_string_ultima_select_icon_pic_array);
					UserInfo info = PapagoJNI.mActivity.getUltimaUser();
					info.profileIconId = items[position];
					PapagoJNI.mActivity.saveUltimaUser(info);
					PapagoJNI.Ultima_OOM_API.updateUserInfo(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token,info.profileIconId, info.visible, info.motd);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				Adapter_SelectIconView.this.OutsideDialog.dismiss();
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

/*
 * Lists the POI layer categories held in the shared static PapagoJNI.NewLayerResult and routes a
 * tap either to a deeper layer screen or to a result list. Each row shows an icon resolved by name
 * from the item's icon index, its title, and an arrow for items flagged bSubLayer. For a layer
 * with no children, the "nfrom" mode picks the result type; the native side is asked for that
 * layer's POIs, the result data is loaded, and the matching list screen is opened. Back closes the
 * screen and, in mode 1, restarts navigation.
 */
package tw.com.velrenia.nativeui.s1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;
import tw.com.velrenia.nativeui.PPGFindResultList;
import tw.com.velrenia.nativeui.PPGFindResultList.EFX5ResultType;
import tw.com.velrenia.nativeui.PPGMapNearByResultList;
import tw.com.velrenia.nativeui.PPGNaviNearByResultList;
import tw.com.velrenia.nativeui.ppgclass.javaNewPOILayer;

public class PPGFindClassLayer_S1 extends PPGBaseActionBarActivity {
	int lastClickedPosition ;
	/**
	 * Read from the "nfrom" extra with a default of 0; it selects the result type and target
	 * screen and is passed on to the sub-layer screen.
	 */
	int mode = 0;
 	Context context = null;
	/**
	 * Each row is a map with the keys icon, ItemTitle and next, in the same order as
	 * NewLayerResult, so a row position is also an index into NewLayerResult.
	 */
	ArrayList<HashMap<String,Object>> layerItems = new ArrayList<HashMap<String,Object>>();
	private LayerAdapter adapter;
 	/**
 	 * Binds only icon and ItemTitle to the image and Name views and has no mapping for the next
 	 * arrow.
 	 */
 	public SimpleAdapter createAdapter() {
		SimpleAdapter m_adapt = new SimpleAdapter(this, layerItems, R.layout.s1_layer_list,
			    new String[] {"icon","ItemTitle"}, new int[] { R.id.image, R.id.Name});
		return m_adapt;
	}
 	private void setupLayerList()
	{  	
		Intent intent = getIntent();
		mode = intent.getIntExtra("nfrom",0);
		int sum = 0;
		
		// The adapter keeps this same list reference, not a copy, so the rows added by the loop
		// below are the ones it shows.
		adapter = new LayerAdapter(this, layerItems , R.layout.s1_layer_list);	
		
		javaNewPOILayer item = null;
		sum = PapagoJNI.NewLayerResult.size();
		for(int i = 0 ; i < sum ; i++)
		{
			item = PapagoJNI.NewLayerResult.get(i);
			HashMap<String, Object> mapItems = new HashMap<String, Object>();
	    	// For example, nIconIndex 7 gives "poilayer_0007"; getIdentifier returns 0 when no
	    	// drawable has that name.
	    	String p_icon =  String.format("poilayer_%04d",item.nIconIndex);
	    	int id = Papago.getAppContext().getResources().getIdentifier(
	    	    		p_icon, "drawable",Papago.getAppContext().getPackageName());
			    
		    mapItems.put("icon", id);
			mapItems.put("ItemTitle", item.strName);
			// Stored as 1 or 0; getView shows the arrow only when this value's text is "1".
			mapItems.put("next", item.bSubLayer ? 1 : 0);
 
			layerItems.add(mapItems);
			
		}
		ListView listv = new ListView(this);
		listv.setAdapter(adapter);
		listv.setFocusable(true);
 		listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 			 @Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				// Earlier find results are cleared before any sub-layer or result screen is
				// opened.
				if(PapagoJNI.FindResultItems != null)
					PapagoJNI.FindResultItems.clear();
					
				javaNewPOILayer item = PapagoJNI.NewLayerResult.get(position);
				
				// Layers with a positive count open the sub-layer screen with only SINGLE_TOP set,
				// passing the tapped position as the index into NewLayerResult.
				if(item.nCnt > 0)
				{
					Intent intent = new Intent();
					intent.setClass(context, PPGFindSubClassLayer_S1.class);
					intent.putExtra("layer", position);
					intent.putExtra("nfrom", mode);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
				else
				{ 
					// Each branch asks the native side for this layer's POIs under one result
					// type, loads that type's data, and gives the same type to the list screen as
					// nFindType.
					Intent intent = new Intent();

					if(mode == 0)//from nearbysearch
					{	
						PapagoJNI.Jni_GetPath_FindPOILayerResult(EFX5ResultType.FX5Result_nearby.ordinal(), item.nPOILayer);
						PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_nearby);
						intent.setClass(context, PPGFindResultList.class);
						intent.putExtra("nFindType", EFX5ResultType.FX5Result_nearby);
					}
					else if(mode == 1 )
					{
						PapagoJNI.Jni_GetPath_FindPOILayerResult(EFX5ResultType.FX5Result_nypoi.ordinal(), item.nPOILayer);
						PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_nypoi);
						intent.setClass(context, PPGNaviNearByResultList.class);
						intent.putExtra("nFindType", EFX5ResultType.FX5Result_nypoi);
					}
					else if(mode == 2)
					{
						PapagoJNI.Jni_GetPath_FindPOILayerResult(EFX5ResultType.FX5Result_nypoi.ordinal(), item.nPOILayer);
						PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_nypoi);
						intent.setClass(context, PPGMapNearByResultList.class);
						intent.putExtra("nFindType", EFX5ResultType.FX5Result_nypoi);
					}
					else if(mode == EFX5ResultType.FX5Result_kwroad.ordinal())
					{
						PapagoJNI.Jni_GetPath_FindPOILayerResult(mode, item.nPOILayer);
						PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_kwroad);
						intent.setClass(context, PPGFindResultList.class);
						intent.putExtra("nFindType", EFX5ResultType.FX5Result_kwroad);
					}
					else if(mode == EFX5ResultType.FX5Result_kwpoi.ordinal())
					{
						PapagoJNI.Jni_GetPath_FindPOILayerResult(mode, item.nPOILayer);
						PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_kwpoi);
						intent.putExtra("nFindType", EFX5ResultType.FX5Result_kwpoi);
						intent.setClass(context, PPGFindResultList.class);
					}else if(mode == EFX5ResultType.FX5Result_kwpoi_phone.ordinal())
					{
						PapagoJNI.Jni_GetPath_FindPOILayerResult(mode, item.nPOILayer);
						PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_kwpoi_phone);
						intent.putExtra("nFindType", EFX5ResultType.FX5Result_kwpoi_phone);
						intent.setClass(context, PPGFindResultList.class);
					}
					else if(mode == EFX5ResultType.FX5Travel_book.ordinal())
					{
						PapagoJNI.Jni_GetPath_FindPOILayerResult(mode, item.nPOILayer);
						PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Travel_book);
						intent.putExtra("nFindType", EFX5ResultType.FX5Travel_book);
						intent.setClass(context, PPGFindResultList.class);
					}
					else if(mode == EFX5ResultType.FX5Result_nearby.ordinal())
					{
						PapagoJNI.Jni_GetPath_FindPOILayerResult(mode, item.nPOILayer);
						PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_nearby);
						intent.putExtra("nFindType", EFX5ResultType.FX5Result_nearby);
						intent.setClass(context, PPGFindResultList.class);
					}
					else
					{
						// An unmatched mode skips the layer query and only loads the nearby result
						// data.
						PapagoJNI.GetFindResultdata(EFX5ResultType.FX5Result_nearby);
						intent.putExtra("nFindType", EFX5ResultType.FX5Result_nearby);
						intent.setClass(context, PPGFindResultList.class);
					}
					// With CLEAR_TOP and SINGLE_TOP, a result screen already in the task has the
					// activities above it removed and receives this intent instead of a new
					// instance being created.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					 	
				}
				lastClickedPosition  = position;
			} 
		});  
		// The ListView is built in code and becomes the whole content view.
		setContentView(listv);
	}
 	@Override public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		this.context = this;
		setupLayerList();
		getSupportActionBar().setTitle(R.string.ids_native_layerclass);
    }

	@Override
	public void onResume()
	{
        super.onResume();
	}
	@Override
	public void onDestroy()
	{
        super.onDestroy();
	}
	
	private class ViewHolder {
		public TextView title;
		public ImageView icon;
		public ImageView nextIcon;
	}
	/**
	 * Builds rows from the map list and reuses inflated views through a ViewHolder stored in each
	 * view's tag.
	 */
	class LayerAdapter extends BaseAdapter {
		private int layoutRes = 0;
		private LayoutInflater inflater;
		ArrayList<HashMap<String,Object>> items;
		HashMap<String, Object> currentItem;
		public LayerAdapter(Context context, ArrayList<HashMap<String,Object>> items, int layoutRes) {
			this.layoutRes = layoutRes;
			this.items = items;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}	 
		@Override
		public long getItemId(int position) {
			return position;
		}
	   
		/**
		 * A new view only looks up the child views whose keys the current item has; setupLayerList
		 * gives every item all three keys, so each holder gets all three views.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;			
			currentItem = items.get(position);
			ViewHolder holder;
			view = convertView;
			if (view == null) {
				view = inflater.inflate(layoutRes, null);
				holder = new ViewHolder();
				for (String key : currentItem.keySet())
				{ 			 
					if (key.equalsIgnoreCase("ItemTitle"))
						holder.title = (TextView)view.findViewById(R.id.Name);
					if (key.equalsIgnoreCase("icon"))
						holder.icon = (ImageView)view.findViewById(R.id.image);
		  			if (key.equalsIgnoreCase("next"))
						holder.nextIcon = (ImageView)view.findViewById(R.id.iv_next);
				}
				view.setTag(holder);
		        
			}
			else {
				holder = (ViewHolder)view.getTag();
			}
			 
			for (String key : currentItem.keySet()) {				
					if (key.equalsIgnoreCase("icon"))
					{
						// The icon is stored as an Integer resource id and is parsed back from its
						// text before being set.
						holder.icon.setImageResource(Integer.valueOf(currentItem.get(key).toString()).intValue());
					}
					if (key.equalsIgnoreCase("ItemTitle")){						
						holder.title.setText(currentItem.get(key).toString());
					}
					if (key.equalsIgnoreCase("next"))
					{
						if( currentItem.get(key).toString().equalsIgnoreCase("1")) 
						{
							holder.nextIcon.setVisibility(View.VISIBLE);
							holder.nextIcon.setImageResource(R.drawable.s1_next);
						}
						else
						{
							// Hiding the arrow explicitly matters because a recycled row may still
							// show it from an earlier item; INVISIBLE keeps its space in the row.
							holder.nextIcon.setVisibility(View.INVISIBLE);
						}
					}
			}
	        return view;
		}
	}
	

	
 	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
 	{
	    // Returning true stops the default Back handling, because this method has already finished
	    // the activity.
	    if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	finish();
	    	if(mode  == 1)
	    	{
	    		PapagoJNI.Jni_StartNavigation();
	    	}
			return(true);
	    }
	    return super.onKeyDown(keyCode, event);
	}
}

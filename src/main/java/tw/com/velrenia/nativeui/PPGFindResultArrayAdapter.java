/*
 * Binds javaSGisObjects to list rows. Each row gets an icon looked up by name from the item's
 * layer index, the display name, and the city and town; items with nFindType 0 also get a distance
 * text. The row layout id passed to the constructor is used for every row.
 */
package tw.com.velrenia.nativeui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;

public class PPGFindResultArrayAdapter extends ArrayAdapter<javaSGisObjects> {

    private ArrayList<javaSGisObjects> items;
    public int listId;
    private LayoutInflater inflater;

    public PPGFindResultArrayAdapter(Context context, int listId, ArrayList<javaSGisObjects> items) {
            super(context, listId, items);
            this.items = items;
            this.listId = listId;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call; convertView is not reused.
            View view = inflater.inflate(listId, parent, false);
            javaSGisObjects item = items.get(position);
            
            ImageView iv = (ImageView) view.findViewById(R.id.image);			
			// The index is zero-padded to four digits: layer 7 gives poi_0007, or rdcis_0007 when
			// nFindType is 1.
			String sDrawable = String.format("poi_%04d", item.nLayerIndex);
			
			if(item.nFindType == 1)
			{
				sDrawable = String.format("rdcis_%04d", item.nLayerIndex);
			}
			
			// getIdentifier returns 0 when no drawable has that name.
			int id  = Papago.getAppContext().getResources().getIdentifier(sDrawable , "drawable", Papago.getAppContext().getPackageName()); 
	        iv.setImageResource(id);
            
            TextView tvName = (TextView) view.findViewById(com.ixretix.M11General.R.id.Name);
            tvName.setText(item.wcsDisplayName);
            TextView tvCityTown = (TextView) view.findViewById(com.ixretix.M11General.R.id.CityTown);
            tvCityTown.setText(item.wcsCity + "  " + item.wcsTown );
            
            // Rows of any other find type leave the distance view as the layout defines it.
            if(item.nFindType == 0)
            {            	
            	TextView tvDist = (TextView) view.findViewById(com.ixretix.M11General.R.id.Dist);
                tvDist.setText(item.wcsDist);
            }
            
            return view;
    }

}

/*
 * Shows the forecast entries of one zone, taken from the clsPPGWeather passed in the weatherobj
 * extra by PPGWeatherWeek. It makes one row per FCDATE entry, labelled by its period code, with
 * that entry's synopsis and temperature. The ListView is built in code with no layout file. The
 * activity registers in Papago.activities and ends the process on resume when PapagoJNI.init is
 * false, like its sibling screens.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.HashMap;

public class PPGWeatherWeekDetail extends Activity {
	clsPPGWeather objs;
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) { 
        	finish();
        	return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onDestroy(){
            super.onDestroy();
            Papago.activities.remove(this);
    }	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Papago.activities.add(this);
		//Prevent screen off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// getSerializableExtra returns the object stored under weatherobj by PPGWeatherWeek.
		objs=(clsPPGWeather)this.getIntent().getSerializableExtra("weatherobj");
		
		ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
		
		SimpleAdapter sadapter;
		sadapter = new SimpleAdapter(this, mylist, R.layout.native_list_2, 
   				 new String[] { "icon","CityTown","Name","Dist"} , 
   				 new int[] { R.id.image,R.id.CityTown, R.id.Name,R.id.Dist});

		mylist.clear();
		String strshow;
		// The loop stops at the first null slot, so an array of length 7 holding 4 entries gives 4
		// rows.
		int nsize=objs.FCDATE.length;
		//get rawdata
		for(int i=0;i<nsize;i++)
		{
			clsFCDate datetmp=objs.FCDATE[i];
			
			if(datetmp==null)
				break;
			
            HashMap<String, Object> item = new HashMap<String, Object>();
            
            strshow="";
            // Codes a to d pick the resources ending in _today, _afternoon, _night and
            // _tomrrow_moring, and 1 to 7 pick _monday through _sunday. Matching ignores case, so
            // "A" works like "a"; any other code gives an empty label.
            if(datetmp.FCDDate.equalsIgnoreCase("a"))
            	strshow=Papago.getAppContext().getResources().getString(R.string.ids_native_weather_week_today);
            else if(datetmp.FCDDate.equalsIgnoreCase("b"))
            	strshow=Papago.getAppContext().getResources().getString(R.string.ids_native_weather_week_afternoon);
            else if(datetmp.FCDDate.equalsIgnoreCase("c"))
            	strshow=Papago.getAppContext().getResources().getString(R.string.ids_native_weather_week_night);
            else if(datetmp.FCDDate.equalsIgnoreCase("d"))
            	strshow=Papago.getAppContext().getResources().getString(R.string.ids_native_weather_week_tomrrow_moring);
            else if(datetmp.FCDDate.equalsIgnoreCase("1"))
            	strshow=Papago.getAppContext().getResources().getString(R.string.ids_native_weather_week_monday);
            else if(datetmp.FCDDate.equalsIgnoreCase("2"))
            	strshow=Papago.getAppContext().getResources().getString(R.string.ids_native_weather_week_tuesday);
            else if(datetmp.FCDDate.equalsIgnoreCase("3"))
            	strshow=Papago.getAppContext().getResources().getString(R.string.ids_native_weather_week_wednesday);
            else if(datetmp.FCDDate.equalsIgnoreCase("4"))
            	strshow=Papago.getAppContext().getResources().getString(R.string.ids_native_weather_week_thursday);
            else if(datetmp.FCDDate.equalsIgnoreCase("5"))
            	strshow=Papago.getAppContext().getResources().getString(R.string.ids_native_weather_week_friday);
            else if(datetmp.FCDDate.equalsIgnoreCase("6"))
            	strshow=Papago.getAppContext().getResources().getString(R.string.ids_native_weather_week_saturday);
            else if(datetmp.FCDDate.equalsIgnoreCase("7"))
            	strshow=Papago.getAppContext().getResources().getString(R.string.ids_native_weather_week_sunday);
            
            item.put("Name", strshow); 
            // No icon key is set, so each row's image view stays empty.
            item.put("CityTown",datetmp.strSYNOPTIC); 
            item.put("Dist",datetmp.strTEMPERATURE); 
            mylist.add(item);
		}
        
		// Since the data arrives with the intent, the list is built synchronously in onCreate,
		// with no worker thread.
		ListView listView=new ListView(this);
        listView.setAdapter(sadapter); 
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) 
            { 
            	
                
            } 
        });
        
        setContentView(listView);       				
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the native layer is not initialised, every registered activity is finished, the list
		// is cleared and the process is killed.
		if(!PapagoJNI.init) {
    		for (Activity item : Papago.activities){
    			item.finish();
    		}
    		Papago.activities.clear();
    		if (PapagoJNI.init) {
    			PapagoJNI.jniExit();	
    		}

    		android.os.Process.killProcess(android.os.Process.myPid());
    	}		
	}
}

/*
 * Shows the saved points of interest held by the native layer as a list, sorted by a persisted
 * sort type, and lets the user open, edit, delete or tag each one as home or office. Every refresh
 * follows the same order: PapagoJNI.GetMyPoidata reloads PapagoJNI.MyPOIDataItems, getdata sorts
 * that list in place and rebuilds the static mylist rows, and notifyDataSetChanged redraws the
 * list. Because rows are built from the sorted list one for one, a row position is used directly
 * as an index into MyPOIDataItems. When the activity is started with a Target extra of Home or
 * Office, the next row tap assigns that role instead of opening the menu.
 */
package tw.com.velrenia.nativeui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;

public class PPGMyPOIList extends PPGBaseActionBarActivity
{
    /**
     * Row data shared with the adapter, one map per POI with keys icon, Name and Dist, in the same
     * order as PapagoJNI.MyPOIDataItems.
     */
    public static ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
    Adapter_ListView ResultAdapter;
    /**
     * Pending role from the launching intent; it is compared case-insensitively with Home and
     * Office and reset to empty once a POI has been assigned.
     */
    private static String strTarget = "";
    /**
     * Native option block read in onCreate; its nMyPOISortType picks the sort in getdata and is
     * written back by onOptionsItemSelected.
     */
    private static javaSOption OptionObjs = null;
    /**
     * Context menu ids for the home and office actions, kept well above the 0-based ids of the
     * ordinary actions so both kinds can share one switch.
     */
    private static final int m_nOrderTagId_Home = 9001;
    private static final int m_nOrderTagId_Office = 9002;   
    private static final int m_nOrderTagId_NoHome = 9003;
    private static final int m_nOrderTagId_NoOffice = 9004;
    
    public SimpleAdapter initAdapter()
    {
    	SimpleAdapter m_adapter = new SimpleAdapter(this, mylist,
    		        R.layout.native_list_1,
    		        new String[] { "icon","Name","Dist"}, 
    		        new int[] {R.id.image,R.id.Name,R.id.Dist});
    	return m_adapter;
    }
	
	/**
	 * Reloads the native POI data and redraws the list, the same three steps repeated inline
	 * elsewhere in this class.
	 */
	public void updateList()
    {
    	PapagoJNI.GetMyPoidata();
    	getdata();
    	ResultAdapter.notifyDataSetChanged();
    }
	
	/**
	 * Sorts MyPOIDataItems in place by the stored sort type, then rebuilds mylist from it in that
	 * order; any type other than 0 to 3 leaves the native order unchanged.
	 */
	public void getdata()
	{
    	mylist.clear();
		switch ( OptionObjs.nMyPOISortType )
		{
		// Type 0 puts the highest record index first.
		case 0:
			{
				Comparator<javaSMyPOIInfo> value = new Comparator<javaSMyPOIInfo>() {
            	@Override
            		public int compare(javaSMyPOIInfo poisearch1, javaSMyPOIInfo poisearch2) {            		
            		return (int)(poisearch2.nRecIndex - poisearch1.nRecIndex);
            	}};
            	Collections.sort(PapagoJNI.MyPOIDataItems, value);
			}
			break;
		// Type 1 puts the nearest first: for distances 120 and 45, 120 - 45 = 75 is positive, so
		// the POI at 45 sorts ahead.
		case 1:
			{
				Comparator<javaSMyPOIInfo> value = new Comparator<javaSMyPOIInfo>() {
            	@Override
            		public int compare(javaSMyPOIInfo poisearch1, javaSMyPOIInfo poisearch2) {            		
            		return (int)(poisearch1.nDist - poisearch2.nDist);
            	}};
            	Collections.sort(PapagoJNI.MyPOIDataItems, value);
			}
			break;
		// Type 2 puts the most used first.
		case 2:
			{
				Comparator<javaSMyPOIInfo> value = new Comparator<javaSMyPOIInfo>() {
            	@Override
            		public int compare(javaSMyPOIInfo poisearch1, javaSMyPOIInfo poisearch2) {            		
            		return (int)(poisearch2.nUseCount - poisearch1.nUseCount);
            	}};
            	Collections.sort(PapagoJNI.MyPOIDataItems, value);
			}
			break;
		// Type 3 groups by layer in ascending order, so plain POIs on layer 0 come before home on
		// 4 and office on 5.
		case 3:
			{
				Comparator<javaSMyPOIInfo> value = new Comparator<javaSMyPOIInfo>() {
            	@Override
            		public int compare(javaSMyPOIInfo poisearch1, javaSMyPOIInfo poisearch2) {            		
            		return (int)(poisearch1.nLayerIndex - poisearch2.nLayerIndex);
            	}};
            	Collections.sort(PapagoJNI.MyPOIDataItems, value);
			}
			break;
		}
		
		int nSize = PapagoJNI.MyPOIDataItems.size();
        for (int i = 0; i < nSize; i++)
        {
        	javaSMyPOIInfo nativePOISearchInfo = PapagoJNI.MyPOIDataItems.get(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            String strIdx;
            // Builds the drawable name from the icon index padded to four digits, so index 7 gives
            // mypoiicon_0007; a name with no matching drawable resolves to id 0.
            strIdx = String.format("mypoiicon_%04d", nativePOISearchInfo.nIconIndex);
            int ResID = Papago.getAppContext().getResources().getIdentifier(strIdx, "drawable", Papago.getAppContext().getPackageName());
            map.put("icon", ResID);
            map.put("Name", nativePOISearchInfo.wszName); //Name
		    map.put("Dist", nativePOISearchInfo.wszDist); //Dist
            mylist.add(map);
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes this activity before the key is passed on to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
		    {
				Intent intent = new Intent();
	    		intent.setClass(this, MainMenu_S1.class);    			
	    		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		finish();
		    }
			
		}
		
		return super.onKeyDown(keyCode, event);	
	}
	
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	    Papago.activities.remove(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	try
    	{
    		// Without an initialised native layer, or when the native library cannot be linked,
    		// the activity closes at once and is never added to Papago.activities.
    		if ( PapagoJNI.init )
    			OptionObjs = PapagoJNI.Jni_GetPPGOption();
    		else
    		{
    			finish();
    			return;
    		}
    	}
    	catch(java.lang.UnsatisfiedLinkError e)
    	{
    		finish();
    		return;
    	}
	    
	    Papago.activities.add(this);
    	
        getWindow().addFlags(
        		android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
    	strTarget = "";
    	// Target is read only when extras exist; otherwise strTarget stays empty and taps open the
    	// normal context menu.
    	if(getIntent().getExtras()!=null){
	    	Bundle bData = getIntent().getExtras();
	    	strTarget = bData.getString("Target");
	    	strTarget = getIntent().getExtras().getString("Target").toString();
    	}
    	ResultAdapter = new Adapter_ListView(this, mylist,
		        R.layout.native_list_1);
    	ResultAdapter.SetKeyWordDisPlay( false );
    	// The native data is loaded before getdata so the first list shows current rows.
    	PapagoJNI.GetMyPoidata();
    	
    	getdata();
    	
    	ListView MyListView = new ListView(this);
    	MyListView.setAdapter(ResultAdapter);
    	
    	// Registering the list for context menus is what lets the row-tap listener below open the
    	// per-POI menu.
    	registerForContextMenu(MyListView);
 
        // A tap on a row opens its context menu
        MyListView.setOnItemClickListener(
        		new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						view.showContextMenu();
					}
	    		});
        setContentView(MyListView);
		getSupportActionBar().setTitle(R.string.ids_native_navi_qf_mypoi);  
    }
	
	@Override
	public void onResume()
    {
		super.onResume();
		// Reloads on every resume, so changes made in the edit or map screens show up on return.
		PapagoJNI.GetMyPoidata();
        getdata();
		ResultAdapter.notifyDataSetChanged();
    }
	@Override
	public void onPause()
	{
	    super.onPause();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The row position doubles as the index into MyPOIDataItems because getdata keeps both
        // lists in the same order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	javaSMyPOIInfo pMyPoiInfo = PapagoJNI.MyPOIDataItems.get( info.position );
    	// In Home or Office target mode the tap marks the POI, saves and updates it natively,
    	// refreshes the list and shows a toast; no menu items are added in this branch.
    	if ( strTarget.equalsIgnoreCase( "Home" ) )
        {
    		pMyPoiInfo.nIsHome = 1;
    		// Layer 4 marks home and layer 5 marks office, which is what the layer sort groups on.
    		pMyPoiInfo.nLayerIndex = 4;
		    PapagoJNI.Jni_SaveMyPOI( pMyPoiInfo );
		    PapagoJNI.Jni_UpdateMyPOI( pMyPoiInfo.nRecIndex, pMyPoiInfo );
    		PapagoJNI.GetMyPoidata();
    		getdata();
    		ResultAdapter.notifyDataSetChanged();
    		String strText = pMyPoiInfo.wszName + " " + getResources().getStringArray(R.array.ids_native_strarray_mypoi_selectaction_home_office)[ 0 ].toString();
		    Toast.makeText(this, strText, Toast.LENGTH_LONG).show();
    		strTarget = "";
        }
    	else if ( strTarget.equalsIgnoreCase( "Office" ) )
        {
    		pMyPoiInfo.nIsOffice = 1;
    		pMyPoiInfo.nLayerIndex = 5;
		    PapagoJNI.Jni_SaveMyPOI( pMyPoiInfo );
		    PapagoJNI.Jni_UpdateMyPOI( pMyPoiInfo.nRecIndex, pMyPoiInfo );
    		PapagoJNI.GetMyPoidata();
    		getdata();
    		ResultAdapter.notifyDataSetChanged();
    		String strText = pMyPoiInfo.wszName + " " + getResources().getStringArray(R.array.ids_native_strarray_mypoi_selectaction_home_office)[ 1 ].toString();
		    Toast.makeText(this, strText, Toast.LENGTH_LONG).show();
    		strTarget = "";
        }
    	else
    	{
	        menu.setHeaderTitle( pMyPoiInfo.wszName );
	        menu.setHeaderIcon( R.drawable.icon_logo );
	        
	        String[] astrSelectAction = this.getResources().getStringArray(R.array.ids_native_strarray_mypoi_selectaction);
	        // Ordinary actions get ids 0, 1, 2 and so on from the string array, matching the cases
	        // handled in onContextItemSelected.
	        int nMenuItemID = 0;
	        for (int i = 0; i < astrSelectAction.length; i++)
	        	menu.add(0, i, nMenuItemID++, astrSelectAction[i]);
	        
	        String[] astrSelectHomeOffice = this.getResources().getStringArray(R.array.ids_native_strarray_mypoi_selectaction_home_office);
	        // Set-as-home is offered only when the native layer reports no home yet, and
	        // set-as-office only when no office is set.
	        if ( PapagoJNI.Jni_IsHome() == 0 )
	        	menu.add(0,m_nOrderTagId_Home,nMenuItemID,astrSelectHomeOffice[0]);
	        if ( PapagoJNI.Jni_IsOffice() == 0 )
	        {
	        	menu.add(0,m_nOrderTagId_Office,nMenuItemID,astrSelectHomeOffice[1]);
	        }
	        // The clear options appear only for a POI that already holds that role.
	        if ( pMyPoiInfo.nIsHome == 1 )
	        {
	        	menu.add(0,m_nOrderTagId_NoHome,nMenuItemID,astrSelectHomeOffice[2]);
	        }
	        if ( pMyPoiInfo.nIsOffice == 1 )
	        {
	        	menu.add(0,m_nOrderTagId_NoOffice,nMenuItemID,astrSelectHomeOffice[3]);
	        }
    	}
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	// The menu info carries the position of the row that opened the menu, resolved again
    	// against the current list.
    	javaSMyPOIInfo pMyPoiInfo = PapagoJNI.MyPOIDataItems.get( (int)info.position );
		int itemId = item.getItemId();
		getResources().getStringArray(R.array.ids_native_strarray_mypoi_selectaction);
		switch (itemId)
		{
			// Show on map
			case 0:
			{
				// Opening on the map counts as a use, so the count is raised and saved before the
				// map screen starts with the POI as an extra.
				pMyPoiInfo.nUseCount++;
				PapagoJNI.Jni_SaveMyPOI( pMyPoiInfo );
				PapagoJNI.Jni_MyPOIBrowserMap(pMyPoiInfo.nRecIndex, pMyPoiInfo);
				
				Intent intent = new Intent();
				intent.setClass(this, Papago.getMapViewClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("mypoiobj", pMyPoiInfo);
				startActivity(intent);
			}
			break;
			case 1: // Edit
			{				
				Intent intent = new Intent();
				intent.setClass(this, PPGMyPOIEdit.class);
				intent.putExtra("mypoiobj", pMyPoiInfo);						
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Request code 10; the edit screen's reply is read in onActivityResult.
				startActivityForResult(intent, 10);
			}
			break;
			case 2: // Delete it
			{
				// Deletes by record index, then reloads so the removed row disappears.
				PapagoJNI.Jni_MyPOIDelete( pMyPoiInfo.nRecIndex );
				PapagoJNI.GetMyPoidata();
				getdata();
			    ResultAdapter.notifyDataSetChanged();
			}
			break;
			
			default: 
			{
				// Home and office ids fall through to this inner switch because they are outside 0
				// to 2.
				switch(itemId)
				{
					case m_nOrderTagId_Home:
						pMyPoiInfo.nIsHome = 1;
						pMyPoiInfo.nLayerIndex = 4;
				    	PapagoJNI.Jni_SaveMyPOI( pMyPoiInfo );
				    	PapagoJNI.Jni_UpdateMyPOI( pMyPoiInfo.nRecIndex, pMyPoiInfo );
				    	PapagoJNI.GetMyPoidata();
				    	getdata();
					    ResultAdapter.notifyDataSetChanged();
					    break;
					    
					case m_nOrderTagId_Office:
						pMyPoiInfo.nIsOffice = 1;
						pMyPoiInfo.nLayerIndex = 5;
				    	PapagoJNI.Jni_SaveMyPOI( pMyPoiInfo );
				    	PapagoJNI.Jni_UpdateMyPOI( pMyPoiInfo.nRecIndex, pMyPoiInfo );
				    	PapagoJNI.GetMyPoidata();
				    	getdata();
					    ResultAdapter.notifyDataSetChanged();
			       		break;
			       		
					case m_nOrderTagId_NoHome:
						pMyPoiInfo.nIsHome = 0;
						// Clearing home keeps layer 5 if the POI is still the office and otherwise
						// returns it to layer 0; clearing office below mirrors this with layer 4.
						if ( pMyPoiInfo.nIsOffice == 1 )
							pMyPoiInfo.nLayerIndex = 5;
						else
						{
							pMyPoiInfo.nLayerIndex = 0;
						}
				    	PapagoJNI.Jni_SaveMyPOI( pMyPoiInfo );
				    	PapagoJNI.Jni_UpdateMyPOI( pMyPoiInfo.nRecIndex, pMyPoiInfo );
				    	PapagoJNI.GetMyPoidata();
				    	getdata();
					    ResultAdapter.notifyDataSetChanged();
					    break;
					    
					case m_nOrderTagId_NoOffice:
						pMyPoiInfo.nIsOffice = 0;
						if ( pMyPoiInfo.nIsHome == 1 )
							pMyPoiInfo.nLayerIndex = 4;
						else
						{
							pMyPoiInfo.nLayerIndex = 0;
						}
				    	PapagoJNI.Jni_SaveMyPOI( pMyPoiInfo );
				    	PapagoJNI.Jni_UpdateMyPOI( pMyPoiInfo.nRecIndex, pMyPoiInfo );
				    	PapagoJNI.GetMyPoidata();
				    	getdata();
					    ResultAdapter.notifyDataSetChanged();
					    break;
				}
			}
		}
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		menu.clear();
		
    	SubMenu menu_pre = menu.addSubMenu("");
		menu_pre.setIcon( R.drawable.option );
		
		// Submenu ids 1 to 4 map to sort types 0, 2, 1 and 3 in onOptionsItemSelected; all share
		// order 0, so they keep the order they are added in.
		int nOrterTagId = 1;
		int nOrderTag = 0;
		
		
		menu_pre.add(0, nOrterTagId++, nOrderTag,R.string.ids_native_mypoi_sortrec).setIcon(R.drawable.icon_option_time);	
		menu_pre.add(0, nOrterTagId++, nOrderTag,R.string.ids_native_mypoi_sortcnt).setIcon(R.drawable.icon_option_analysis);	
		menu_pre.add(0, nOrterTagId++, nOrderTag,R.string.ids_native_mypoi_sortdist).setIcon(R.drawable.icon_option_distance);		
		menu_pre.add(0, nOrterTagId++, nOrderTag,R.string.ids_native_mypoi_sortlayer).setIcon(R.drawable.icon_option_classify);			


		menu_pre.getItem().setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    	// The submenu and menu are kept in fields inherited from the base activity.
    	KEYSUBMENU = menu_pre;     
    	KEYMAINMENU = menu;
		
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
    {
		
		boolean bRet = true;
		final int itemId = item.getItemId();
    	// Ids of zero or below skip all handling and still return true; ids above 4 return false.
    	if (itemId > 0 ) 
    	{
    		switch ( itemId )
    		{
	    		case 1:
	            {
					Comparator<javaSMyPOIInfo> value = new Comparator<javaSMyPOIInfo>() {
	                	@Override
	                		public int compare(javaSMyPOIInfo poisearch1, javaSMyPOIInfo poisearch2) {            		
	                		// The sort here is followed by getdata, which sorts again by the newly
	                		// stored type, so the shown order is the one getdata uses for that
	                		// type.
	                		return (int)(poisearch1.nRecIndex - poisearch2.nRecIndex);
	                	}};
	            	Collections.sort(PapagoJNI.MyPOIDataItems, value);
	            	OptionObjs.nMyPOISortType = 0;
            	}
	    		break;
	    		case 2:
	            {
					Comparator<javaSMyPOIInfo> value = new Comparator<javaSMyPOIInfo>() {
	                	@Override
	                		public int compare(javaSMyPOIInfo poisearch1, javaSMyPOIInfo poisearch2) {            		
	                		return (int)(poisearch2.nUseCount - poisearch1.nUseCount);
	                	}};
	            	Collections.sort(PapagoJNI.MyPOIDataItems, value);
	            	OptionObjs.nMyPOISortType = 2;
	   	    	}	    	
	    		break;
	    		case 3:
	            {
					Comparator<javaSMyPOIInfo> value = new Comparator<javaSMyPOIInfo>() {
	                	@Override
	                		public int compare(javaSMyPOIInfo poisearch1, javaSMyPOIInfo poisearch2) {            		
	                		return (int)(poisearch1.nDist - poisearch2.nDist);
	                	}};
	            	Collections.sort(PapagoJNI.MyPOIDataItems, value);
	            	OptionObjs.nMyPOISortType = 1;
            	}
	    		break;
	    		case 4:
	            {
					Comparator<javaSMyPOIInfo> value = new Comparator<javaSMyPOIInfo>() {
	                	@Override
	                		public int compare(javaSMyPOIInfo poisearch1, javaSMyPOIInfo poisearch2) {            		
	                		return (int)(poisearch1.nLayerIndex - poisearch2.nLayerIndex);
	                	}};
	            	Collections.sort(PapagoJNI.MyPOIDataItems, value);
	            	OptionObjs.nMyPOISortType = 3;
            	}
	    		break;
	    		default:
	    		return false;
	    	}   		    	
	    	getdata();
	    	ResultAdapter.notifyDataSetChanged();
	    	item.setChecked(true);
	    	// The new sort type is written back to the native options so it is used again the next
	    	// time the list opens.
	    	PapagoJNI.Jni_SetPPGOption(OptionObjs);
    	}
    	 
		return bRet;
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult( requestCode, resultCode, data );
        	// A true isChange extra from the edit screen means the POI changed, so the data is
        	// reloaded and the list redrawn.
        	boolean bRet = data.getExtras().getBoolean( "isChange" );
        	if ( bRet )
    		{
        		PapagoJNI.GetMyPoidata();
        		getdata();
    	    	ResultAdapter.notifyDataSetChanged();
    		}
    }
}

/*
 * Lists the books reported by the native layer, each row showing a title and an icon bitmap.
 * loadBooks queries native, builds one row map per book and installs a ListView whose BookAdapter
 * renders rows by their keys. Tapping a book loads its unfiltered detail list into
 * PapagoJNI.TBookDetailItems. It then opens PPGTBooKBookData with the book as "bookobj".
 */
package tw.com.velrenia.nativeui.s1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;
import tw.com.velrenia.nativeui.ppgclass.javaSTBookInfo;

public class PPGTBookBookList extends PPGBaseActionBarActivity {
	private BookAdapter bookAdapter;
	ArrayList<HashMap<String,Object>>	 bookRows=new ArrayList<HashMap<String,Object>>();
	
	private void loadBooks() {
		PapagoJNI.TBookInfoItems.clear();
		PapagoJNI.Jni_GetTBookList();
		// The adapter keeps a reference to bookRows, so rows added after this line still appear.
		bookAdapter=new BookAdapter(this,bookRows,R.layout.vlist);
		for (int i=0;i<PapagoJNI.TBookInfoItems.size();i++) {
			final javaSTBookInfo item=PapagoJNI.TBookInfoItems.get(i);
			final HashMap<String, Object>tmpRow=new HashMap<String,Object>();
			// The icon path is the book file path with a trailing ".htb" replaced, for example
			// "/x/a.htb" becomes "/x/a.bmp"; paths without that ending are kept unchanged.
			tmpRow.put("icon",item.strFilePath.replaceAll("\\.htb$", ".bmp"));
			tmpRow.put("name", item.strTitle);
			bookRows.add(tmpRow);
		}
		ListView listView=new ListView(this);
		listView.setAdapter(bookAdapter);
		listView.setFocusable(true);
		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position indexes TBookInfoItems directly, which holds because bookRows was
				// built in the same order.
				final javaSTBookInfo bookInfo=PapagoJNI.TBookInfoItems.get(arg2);
				PapagoJNI.TBookDetailItems.clear();
				// A value of 255 for both city and type asks for the whole book; the detail screen
				// reads this list without querying first.
				PapagoJNI.Jni_GetTBookDetail(bookInfo.strFilePath, 255, 255);
				Intent intent = new Intent();
				intent.setClass(PPGTBookBookList.this, PPGTBooKBookData.class);
				intent.putExtra("bookobj", bookInfo);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}});
		setContentView(listView);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadBooks();
		getSupportActionBar().setTitle(R.string.ids_native_string_tbook_title);
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Caches the row's views in the view tag so that recycled rows skip findViewById.
	 */
	private class ItemHolder{
		TextView title;
		ImageView icon;
	}
	class BookAdapter extends BaseAdapter {
		HashMap<String,Object> currentRow;
		boolean		selectionFlag=false;
		private 		LayoutInflater		inflater;
		private int layoutRes=0;
		public HashMap<Integer,Boolean> checkedStates;
		ArrayList<HashMap<String,Object>>	rows;
		public BookAdapter(Context context,ArrayList<HashMap<String,Object>> datas,int layoutResID){
			layoutRes=layoutResID;
			rows=datas;
			inflater=LayoutInflater.from(context);
			checkedStates=new HashMap<Integer,Boolean>();
			for (int i = 0; i < rows.size(); i++) {
				checkedStates.put(i, false);
			}
		}
		@Override
		public int		getCount(){
			return rows.size(); 
		}
		@Override
		public Object		getItem(int arg0){
			return rows.get(arg0); 
		}
		@Override
		public long		getItemId(int arg0){
			return arg0; 
		}
		@Override
		public View		getView(int position,View convertView,ViewGroup parent){
			ItemHolder itemHolder=null;
			// Rows are read from the shared list on every call, so the adapter reflects changes to
			// bookRows.
			currentRow=rows.get(position);
	        if (convertView==null){
                convertView=inflater.inflate(layoutRes,null);
                itemHolder=new ItemHolder();
                // Only views whose keys exist in the row are looked up; the match ignores case, so
                // the row key "name" also matches "Name".
                Iterator iterator=currentRow.keySet().iterator();
	            while (iterator.hasNext()){
	               String key=(String)iterator.next();
    	           if (key.equalsIgnoreCase("Name")){
          	    	    itemHolder.title=(TextView)convertView.findViewById(R.id.title);
    	           }
                   if (key.equalsIgnoreCase("icon")){
             	       itemHolder.icon=(ImageView)convertView.findViewById(R.id.img);
            	   }
               }
               convertView.setTag(itemHolder);
            } else{
                itemHolder=(ItemHolder)convertView.getTag();
            }
            for(Iterator iterator=currentRow.keySet().iterator();iterator.hasNext();){
  	               String key=(String)iterator.next();
                   if (key.equalsIgnoreCase("Name")){
                	   itemHolder.title.setText(currentRow.get(key).toString());
                	   itemHolder.title.setSelected(true);
                   }
                   if (key.equalsIgnoreCase("icon")){
                	   // decodeFile returns null when the file is missing or unreadable; the null
                	   // branch clears the icon so a recycled row does not keep the previous
                	   // book's image.
                	   Bitmap bmp=BitmapFactory.decodeFile(currentRow.get(key).toString());
                	   if (bmp!=null) {
                		   // The icon is drawn at double size without filtering, for example 32x32
                		   // becomes 64x64.
                		   itemHolder.icon.setImageBitmap(Bitmap.createScaledBitmap(bmp, bmp.getWidth()*2, bmp.getHeight()*2, false));
                	   } else {
                		   itemHolder.icon.setImageBitmap(null);
                	   }
                   }
            }
            return convertView;
		}
	}
	
}

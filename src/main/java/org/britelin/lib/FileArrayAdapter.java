/*
 * Binds Option items to list rows: a name line, a smaller data line, an icon and, in the checkbox
 * layout, a checkbox whose state is written back to Option.selected. Rows with id 1 decode a local
 * image from iconPath. Other rows show a placeholder, then a cached remote image or one fetched by
 * DownloadImageTask under the sanitised iconPath key. While TalkBack runs, each row also gets a
 * combined spoken description. The last bound row and icon view are kept in fields for setTextSize
 * and getIconImageView. setImageCache must be called before rows with an id other than 1 and an
 * iconPath are bound.
 */
package org.britelin.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.britelin.epubreader.R;

public class FileArrayAdapter extends ArrayAdapter<Option>
{
	/**
	 * Message code ThumbnailHelper sends once its scaled bitmap is ready.
	 */
	private static final int WHAT_IMAGE_READY = 1;
	
	public float size = 15;
	protected Context c;
	protected int id;
	public List<Option>items;

	/**
	 * The view most recently returned by getView; setTextSize restyles only this row and needs
	 * getView to have run at least once.
	 */
	protected View v = null;

	protected int colorT1 = 0;
	protected int colorT2 = 0;
	protected boolean setColors = false;
	public boolean notBolds = false;
	public int selectedItem = -1;
	public ImageView imgV;
	
	public DiskLruImageCache mImageCache = null;
	
	public void setImageCache(DiskLruImageCache mImageCache)
	{
		this.mImageCache  = mImageCache;
	}
	
	public FileArrayAdapter(Context context, int textViewResourceId, List<Option> objects) {
		super(context, textViewResourceId, objects);

		    c = context;
			id = textViewResourceId;
			items = objects;
			size = Utils.getAppTextFontSize(context);
	}

	public FileArrayAdapter(Context context, int textViewResourceId, List<Option> objects, boolean setColor, int color1, int color2) {
		this(context, textViewResourceId, objects);
		this.setColors = setColor;
		this.colorT1 = color1;
		this.colorT2 = color2;
	}
	
	public FileArrayAdapter(Context context, int textViewResourceId, List<Option> objects, boolean setColor, boolean notBold, int color1, int color2) {
		this(context, textViewResourceId, objects);
		this.notBolds  = notBold;
		this.setColors = setColor;
		this.colorT1 = color1;
		this.colorT2 = color2;
	}
	
	@Override
	public Option getItem(int i)
	{
		 return items.get(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	  v = convertView;
	 
	  // Font size is re-read for every row, which also replaces any size set through setTextSize.
	  size = Utils.getAppTextFontSize(this.c);
	  
	  if (v == null) {
	      LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      v = vi.inflate(id, null);
	  }
	  
	  String cd = null;
	   
	  final Option o = items.get(position);
	  if (o != null) 
	  {
		 TextView t1 = (TextView) v.findViewById(R.id.TextView01);
	     TextView t2 = (TextView) v.findViewById(R.id.TextView02);
	     TextView t3 = (TextView) v.findViewById(R.id.TextView03);

	     imgV = (ImageView) v.findViewById(R.id.thumbnailIcon);
	     
	     if (imgV != null)
	     {
	    	 imgV.setContentDescription("");
	    	 // A recycled view no longer takes the icon that an earlier row's download brings.
	    	 imgV.setTag(null);
	    	 
	    	 // Rows with id 1 decode their image on the calling thread; decodeFile yields null for
	    	 // a missing or unreadable file, which leaves the cover drawable.
	    	 if (o.id == 1)
	    	 {
	    		 boolean imageSet = false;
	    		 
	    		 if (o.iconPath != null)
	    		 {
	    			 try
	    			 {
		    	    	 // bitmap factory
		    			 Bitmap bitmap = BitmapFactory.decodeFile(o.iconPath);
		    				
		    	     	 imgV.setImageBitmap(bitmap);
		    	     	 
		    	     	 imageSet = bitmap != null;
	    			 }
	    			 catch (Exception e)
	    			 {
	    			 }
	    		 }
	    		 
	    		 if (!imageSet)
	    		 {
	    			 imgV.setImageDrawable(c.getResources().getDrawable(R.drawable.cover));	    		 
	    		 }
	    	 }
	    	 else
	    	 {
	    		 // Lets put the default
	    		 imgV.setImageDrawable(c.getResources().getDrawable(R.drawable.author));
	    		 
	    		 if (o.iconPath != null)
	    		 {
	    			 // When iconPath is set, iconResId (if any) is shown as a placeholder until the
	    			 // remote bitmap arrives.
	    			 if (o.iconResId != -1)
	    				 imgV.setImageDrawable(c.getResources().getDrawable(o.iconResId));
	    			 
	    		
	    			 String key = o.iconPath;
	    			 
    					// Same underscore key that DownloadImageTask uses when caching, so a
    					// fetched image is found here on the next bind.
    					key = key.replaceAll("[^a-zA-Z0-9.]" , "_");    					
	    			 
	    			 Log.d("DevTag" , "keyF " + key);
    				 
	    			 Bitmap cached = mImageCache.getBitmap(key);
	    			 
	    			 if (cached == null)
	    			 {
		    			 // The task is bound to this ImageView until the view is bound to another row.
		    			 DownloadImageTask mDownloadImageTask = new DownloadImageTask(imgV , mImageCache ,null);
		    			 mDownloadImageTask.execute(o.iconPath);
	    			 }
	    			 else
	    			 {
	    				 imgV.setImageBitmap(cached);
	    			 }
	    		}
	    		 else if (o.iconResId != -1)
	    		 {
	    				 imgV.setImageDrawable(c.getResources().getDrawable(o.iconResId));    			 
	    		 }
	    		 
	    		 // Only rows with an id other than 1 hide the third line; rows with id 1 leave it
	    		 // as the recycled view had it.
	    		 if (t3 != null)
	    		 {
	    			 t3.setVisibility(View.GONE);
	    		 }
	    	 }
	     }
	     	     	     	     
	     if(t1!=null)
	     {
		     if (o.name != null)
		     {
		         t1.setText(o.name);
		      	 // cd is started only while TalkBack runs on Ice Cream Sandwich or newer;
		      	 // otherwise the row gets no combined description here.
		      	 if (Utils.talkbackServiceRunning)
		      	 {
		      		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		      		 {
		      			 cd = o.name; 
		      		 }
		      	 }
		     }
		     else
		     {
		    	 t1.setText("");		    	 
		     }
		     
		     if (o.accessibleText1 != null)
		     {
		    	 t1.setContentDescription(o.accessibleText1);
		     }
		     
		     t1.setTextSize(size);
		     
		     if(setColors)
		     {
		    	 t1.setTextColor(colorT1);
		     }
		     
		     if (o.tabbed)
		     {
		    	 t1.setPadding(20, 0, 0, 0);
		     }
		     else
		     {
		    	 t1.setPadding(0, 0, 0, 0);
		     }
		     
		     if (notBolds)
		     {
		    	 t1.setTypeface(Typeface.DEFAULT);
		     }
	     }
	     
	     if(t2!=null)
	     {
		     if (o.data != null)
		     {
		         t2.setText(o.data);
			     if(cd!=null)
			     {
			    	 	// Data is appended only when a name already started cd.
			    	 	cd += ", " + o.data;
			     }
		     }
		     else
		     {
		    	 t2.setText("");		    	 
		     }
		     
		     if (o.accessibleText2 != null)
		     {
		    	 t2.setContentDescription(o.accessibleText2);
		     }
		     
		     // The second line is 80 percent of the first, e.g. 15 becomes 12.
		     t2.setTextSize((float)(size * 0.8));
		     
		     if(setColors)
		     {
		    	 t2.setTextColor(colorT2);
		     }
		     
		     if (o.tabbed)
		     {
		    	 t2.setPadding(20, 0, 0, 0);
		     }
		     else
		     {
		    	 t2.setPadding(0, 0, 0, 0);
		     }
	     }

	     if(cd!=null)
	     {
	    	 int len = items.size();
	    	 // e.g. position 2 of 5 with name "Moby Dick" and data "Melville" yields "Moby Dick,
	    	 // Melville, Item 3 of 5".
	    	 cd += ", Item " + (position + 1) + " of" + " " + len;
	    	 
	    	 v.setContentDescription(cd);
	     }
	  }
	  
	  // The listener is replaced before setChecked, so a recycled checkbox never writes into the
	  // Option of the row it showed before.
	  if (id == R.layout.fileview_checkbox)
	  {
		   if (o != null)
		   {
			    CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox1);

		        // Your code to react to the checkbox being clicked
			    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			    {
		          @Override
		          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		          {
			          o.selected = buttonView.isChecked();
		          }
			    });
			    			    
			    checkBox.setChecked(items.get(position).selected);
		   }
	  }

	  return v;
	}
	
	public ImageView getIconImageView()
	{
		return imgV;			
	}
	
	public void setTextSize(float sz)
	{
		// Sizes below 20 are raised to 20, e.g. 12 becomes 20 and 24 stays 24.
		size = Math.max(20.0F, sz);
		
		TextView t1 = (TextView) v.findViewById(R.id.TextView01);
        TextView t2 = (TextView) v.findViewById(R.id.TextView02);

        if(t1!=null)
        {
        	 t1.setTextSize(size);
        }
        
        if(t2!=null)
        {
       	 t2.setTextSize((float)(size * 0.8));
        }
	     
	    notifyDataSetChanged();
	}
	
	  /**
	   * Decodes iconPath on its own thread, scales it to 36 by 48 pixels without filtering, then
	   * signals handler with WHAT_IMAGE_READY. handler must be assigned before start, since the
	   * constructor leaves it null. Any failure is only logged, and then no message is sent.
	   */
	  public class ThumbnailHelper extends Thread
	  {
		  Bitmap bitmap = null;
		  String iconPath = null;
		  Handler handler;
		  
		  public ThumbnailHelper(String path)
		  {
			  iconPath = path;
		  }
		  
		  @Override
		  public void run()
		  {
			  try
			  {
				  Bitmap orig = BitmapFactory.decodeFile(iconPath);
				  bitmap = Bitmap.createScaledBitmap(orig, 36, 48, false);
			      handler.sendEmptyMessage(WHAT_IMAGE_READY);		  
			  }
			  catch (Exception e)
			  {
				  Log.w(e);
			  }
		  }
	  }
	
}

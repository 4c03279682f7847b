/*
 * Supplies the cells of a home screen icon grid, each an inflated layout holding one drawable and
 * one label. Three parallel lists, indexed by the same position, give the icon, the label and a
 * spoken description. The count comes from the icon list, so the other two lists need at least as
 * many entries. On Android 4.0 and later the description is prefixed with the cell's grid row and
 * column, worked out from the column count set through setGridColumnsCount.
 */
package org.britelin.epubreader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.britelin.lib.Log;
import org.britelin.lib.Utils;

public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	public List<String> iconDescriptions = null;
	public List<String> iconLabels = null;
	public int gridNumOfColumns = 2;
	public List<Drawable> icons = null;
	public float textSize = 16;
    public View v=null;
	
	public ImageAdapter(Context c, List<Drawable> iconDrawables,
			List<String> iconlabels, List<String> iconDesc) {
		mContext = c;
		// The field is initialised to null, so this test always passes in the constructor and the
		// three lists passed in are stored as given.
		if(iconLabels==null) {
			iconLabels = iconlabels;
			iconDescriptions = iconDesc;
			icons = iconDrawables;
		}
			textSize = Utils.getAppTextFontSize(c);
	}

	public void setGridColumnsCount(int gridColumns) {
		gridNumOfColumns = gridColumns;
	}

	public int getCount() {
		return icons.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.home_screen_icons, null);
				// Keeps the most recently inflated cell so setTextSize can resize its label at
				// once.
				v=convertView;
			}
			
			ImageView img = (ImageView) convertView
					.findViewById(R.id.home_screen_icon_image);
			TextView text = (TextView) convertView
					.findViewById(R.id.home_screen_icon_title);
			text.setTextSize(textSize);
			img.setImageDrawable(icons.get(position));
			String s = "";
			// The row and column prefix is only added on Android 4.0 and later; older versions
			// hear the plain description.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			     s=getItemDesrcriptionGridView(position);                                                     
			img.setContentDescription(s+(iconDescriptions.get(position)));		
			text.setText(iconLabels.get(position));
		} catch (Exception e) {
			Log.w(e);
		}
		return convertView;
	}

	public String getItemDesrcriptionGridView(int position) {
		// Positions run row by row from zero; with 2 columns, position 3 gives row 3/2+1 = 2 and
		// column 3%2+1 = 2.
		int row = position / gridNumOfColumns + 1;
		int col = position % gridNumOfColumns + 1;
		String gridDesc = mContext.getString(R.string.grid_item) + " "
				+ mContext.getString(R.string.grid_row) + " " + row
				+ mContext.getString(R.string.grid_column) + " " + col;
		return gridDesc;
	}

	/** change text size of the grid labels */
	public void setTextSize(float sz) {
		// Sizes under 15 are raised to 15, so setTextSize(12) gives 15; notifyDataSetChanged then
		// redraws every cell using the new textSize.
		textSize = Math.max(15, sz);		// min size is 15
		TextView t1=(TextView) v.findViewById(R.id.home_screen_icon_title);
		if(t1!=null) t1.setTextSize(textSize);
		notifyDataSetChanged();
	}

}

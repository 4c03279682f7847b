package org.britelin.lib;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.britelin.epubreader.EpubReader;
import org.britelin.epubreader.FileManagerService;
import org.britelin.epubreader.IDTagDBStorage;
import org.britelin.epubreader.R;
import org.britelin.epubreader.epub.BookMetaData;

/**
 * Shows Option items as grid cells; o.id picks how the icon is drawn (FILE, FLAG, VOICE, STORE),
 * and any other id falls back to the author drawable.
 */
public class GridViewArrayAdapter extends ArrayAdapter<Option>{

	/**
	 * Message code ThumbnailHelper sends to its handler once the scaled thumbnail is ready.
	 */
	private static final int WHAT_IMAGE_READY = 1;

	protected Context c;
	protected int id;
	public List<Option>items;

	public static final int BOOK_WIDTH_DEFAULT = 180;  // default icon width for book cover in grid view
	public static final int BOOK_WIDTH_HDPI = 90;      // Width of image in HDPI screen
	public static final int BOOK_WIDTH_MDPI = 60;      // Width of image in MDPI screen
	public static final int BOOK_WIDTH_LDPI = 30;      // Width of image in LDPI screen

	public static final float BOOK_IMAGE_X_OFFSET_PERCENT = 0.10f;  // The percent of x-axis we have to skip for bitmap image
	public static final float BOOK_IMAGE_X_SCALE_PERCENT = 0.88f;   // The percent of x-axis we can use to draw bitmap image on canvas
	public static final float BOOK_IMAGE_Y_OFFSET_PERCENT = 0.01667f;  // The percent of y-axis we have to skip for bitmap image
	public static final float BOOK_IMAGE_Y_SCALE_PERCENT = 0.91f;   // The percent of y-axis we can use to draw bitmap image on canvas

	// To infer right canvas text size. 
	public static int canvasTextSize = 14;  // default canvas text size in pixels

	/**
	 * -1 means no column count is set; the cell content description is then left alone and
	 * getItemDesrcriptionGridView returns "".
	 */
	private int gridNumOfColumns = -1;
	public float size=15;
	/**
	 * Last view built by getView; setTextSize reads its TextViews, so it must run only after a
	 * first getView.
	 */
	public View v = null;
	protected int colorT1 = 0;
	protected int colorT2 = 0;
	protected boolean setColors = false;
	public boolean notBolds = false;
	public ImageView imgV;

	public static final int AUTHOR=0;
	public static final int FILE=1;
	public static final int FLAG=2;
	public static final int VOICE=3;
	public static final int STORE=4;
	public static final int PREVIOUS_LEVEL=5;
	// icon width and height
	public int gridHeight = 120; // Height of image
	public int gridWidth = 90; // Width of image
	public int selectedItem = -1;

	@Override
	public Option getItem(int i)
	 {
		 return items.get(i);
	 }

	public DiskLruImageCache mImageCache = null;

	/**
	 * Chooses the metadata reader in getBookMetaData: FILE (or an .epub file) uses Utils.getBookInfo,
	 * a type with DAISY in it (4, 16) uses Utils.getDaisyBookInfo, and anything else yields an empty
	 * BookMetaData.
	 */
	public int filterType = FILE;  // We are refering gridView for displaying books

	public GridViewArrayAdapter(Context context, List<Option> objects) {
		super(context, R.layout.book_grid_item, objects);

		this.c = context;        
		this.id = R.layout.book_grid_item;
		this.items = objects;        
		this.size = Utils.getAppTextFontSize(c);
		// canvasTextSize is static, so each new adapter overwrites the value every adapter draws
		// with.
		canvasTextSize = Utils.inferScreenDpiToSetCanvasTextSize(c);
	}

	/**
	 * Sets the book type we have to filer before displaying in GridView
	 * @param type PDF, EPUB, DAISY or RNIB
	 */
	public void setFilterType(int type) {
		this.filterType = type;
	}

	public void setNumberOfColumns(int columns) {
		gridNumOfColumns = columns;
	}

	public void setImageCache(DiskLruImageCache imageCache) {
		this.mImageCache = imageCache;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		v=convertView;
		if (v == null)
		{
			LayoutInflater vi;
			vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}

		final Option o = items.get(position);
		if (o != null) {
			TextView t1 = (TextView) v.findViewById(R.id.book_grid_item_book_title);
			TextView t2 = (TextView) v.findViewById(R.id.book_grid_item_book_author);
			imgV = (ImageView) v.findViewById(R.id.book_grid_item_thumbnailIcon);
			if(imgV!=null) {
				// Cleared on every bind so a recycled cell does not keep an earlier item's
				// description.
				imgV.setContentDescription("");
				imgV.setTag(null);	// frees the view from an earlier item's cover download
				switch(o.id) { 
				case FILE: {
									// Get bitmap from the book icon GIF image
									// decode book GIF image
									boolean defaultCover = true;
									if (o.iconPath!=null) {
										try {
											Bitmap bitmap = BitmapFactory.decodeFile(o.iconPath);
											imgV.setImageBitmap(bitmap);
											defaultCover = bitmap == null;
										} catch(Exception e) {}
									}	

									if (defaultCover) {
										// Set it to default book cover images
										imgV.setImageDrawable(c.getResources().getDrawable(R.drawable.cover));
									}
							   }
							   break;
				case FLAG: imgV.setImageDrawable(c.getResources().getDrawable(o.iconResId));
						   imgV.setAdjustViewBounds(true);
						   break;
				case VOICE: imgV.setImageResource(o.iconResId); break;
				case STORE: {
								// The yellow background with the name drawn on it goes in first,
								// so the cell shows something while the cover is fetched or if
								// none exists. copy(..., true) gives the mutable bitmap that
								// drawing needs.
								Bitmap yellowBackground = BitmapFactory.decodeResource(c.getResources(), R.drawable.book_yellow_trans).copy(Bitmap.Config.ARGB_8888, true);
								imgV.setImageBitmap(Utils.drawOnBitmap(yellowBackground, o.name, canvasTextSize));
                                if (o.iconPath!=null) {
                            	    // download image from server or SDCard cache memory
                            	    String key = o.iconPath.replaceAll("[^a-zA-Z0-9.]", "_");    // Replace all non-alphanumeric with _ : for storing in SDCard
                                	// mImageCache must be set through setImageCache before STORE
                                	// items with an iconPath are bound.
                                	Bitmap cached = mImageCache.getBitmap(key);
                                	if (cached == null) { // It is not there in SDCard : So, download it
									    // On a cache miss, DownloadImageTask gets the URL, the
									    // target view, the cache and its own mutable white
									    // background.
									    Bitmap whiteBackground = BitmapFactory.decodeResource(c.getResources(), R.drawable.book_white120).copy(Bitmap.Config.ARGB_8888, true);
	                                    (new DownloadImageTask(imgV, mImageCache, whiteBackground)).execute(o.iconPath);
                                	} else { // It is in SDCard we got bitmap and apply on imageView
                                		imgV.setImageBitmap(cached);
                                	}
                                } else if (o.iconResId!=-1){
                                		imgV.setImageDrawable(c.getResources().getDrawable(o.iconResId));
                                }	

                               } break;
                default: imgV.setImageResource(R.drawable.author);
                    }
                } 			
             // The cell is announced as its name plus grid row and column, only once a column
             // count is known.
             if (gridNumOfColumns!=-1)
                v.setContentDescription(o.name+" "+getItemDesrcriptionGridView(position));

			if (t1 != null){
				if(o.name!=null)
					t1.setText(o.name);
				else
					t1.setText("");
				if(o.accessibleText1!=null)
					t1.setContentDescription(o.accessibleText1);

				t1.setTextSize(size);
				if(setColors){
					t1.setTextColor(colorT1);
				}
				if(o.tabbed)
					t1.setPadding(20, 0, 0, 0);
				else
					t1.setPadding(0, 0, 0, 0);

				if(notBolds)
					t1.setTypeface(Typeface.DEFAULT);
			}
			if(t2!=null){
				if(o.data!=null){
					t2.setText(o.data);
				}else{
					t2.setText("");
				}
				if(o.accessibleText2!=null)
					t2.setContentDescription(o.accessibleText2);

				// Author text is 80% of the title size, e.g. 20 gives 16.
				t2.setTextSize(((float)(size*0.8)));
				if(setColors)
					t2.setTextColor(colorT2);
				if(o.tabbed)
					t2.setPadding(20, 0, 0, 0);
				else
					t2.setPadding(0, 0, 0, 0);
				// The author line is always hidden in the grid, even after its text is set.
				t2.setVisibility(View.GONE);
			}
		}
		return v;
	}

	public ImageView getIconImageView() {
		return imgV;
	}

	public void setTextSize(float sz){
		// Sizes below 20 are raised to 20: 14 becomes 20, 24 stays 24.
		size = Math.max(20, sz);
		TextView t1 = (TextView) v.findViewById(R.id.book_grid_item_book_title);
		TextView t2 = (TextView) v.findViewById(R.id.book_grid_item_book_author);
		if(t1!=null)
			t1.setTextSize(size);
		if(t2!=null)
			t2.setTextSize(((float)(size*0.8)));
		// Rebinds every cell so cells other than v pick up the new size.
		notifyDataSetChanged();
	}

	/**
	 * Dialog with title, author, metadata and cover of one book, plus read and delete buttons.
	 */
	public void showBookInfoDialog(final Option o) {
		AlertDialog.Builder builder=new AlertDialog.Builder(c);
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.book_info_screen, null);        
		TextView title=(TextView)layout.findViewById(R.id.book_info_screen_title);
		TextView author=(TextView)layout.findViewById(R.id.book_info_screen_author);
		TextView pubDate = (TextView)layout.findViewById(R.id.book_info_screen_pub_date);
		TextView publisher=(TextView)layout.findViewById(R.id.book_info_screen_publisher);
		TextView description=(TextView)layout.findViewById(R.id.book_info_screen_description);
		TextView subject=(TextView)layout.findViewById(R.id.book_info_screen_subject);
		TextView source=(TextView)layout.findViewById(R.id.book_info_screen_book_source);
		TextView rights=(TextView)layout.findViewById(R.id.book_info_screen_book_rights);
		Button delete_book = (Button) layout.findViewById(R.id.book_info_screen_delete_book_button);
		final Button read_book = (Button) layout.findViewById(R.id.book_info_screen_read_book_button);
		if(title!=null){
			if(o.name!=null)
				title.setText(o.name);
			else
				title.setText("");
			if(o.accessibleText1!=null)
				title.setContentDescription(o.accessibleText1);

			title.setTextSize(size);
			if(setColors){
				title.setTextColor(colorT1);
			}
			if(o.tabbed)
				title.setPadding(20, 0, 0, 0);
			else
				title.setPadding(0, 0, 0, 0);

			if(notBolds)
				title.setTypeface(Typeface.DEFAULT);
		}
		if(author!=null){
			if(o.data!=null){
				author.setText(o.data);
			}else{
				author.setText("");
			}
			if(o.accessibleText2!=null)
				author.setContentDescription(o.accessibleText2);

			author.setTextSize(((float)(size*0.8)));
			if(setColors)
				author.setTextColor(colorT2);
			if(o.tabbed)
				author.setPadding(20, 0, 0, 0);
			else
				author.setPadding(0, 0, 0, 0);
		}

		// text3 must not be null. The bookfile label and its space are stripped, and the result is
		// written back into the item; that path is used for metadata, reading and deleting.
		o.text3 = o.text3.replace(c.getString(R.string.bookfile)+" ", ""); 
		// The reader is chosen by the adapter's filterType, not by the fileType argument.
		final BookMetaData bookMetaData = getBookMetaData(filterType, o.text3);

		// Publish Date of the book
		if(pubDate!=null){
			if (bookMetaData.date!=null) {
				pubDate.setText(c.getString(R.string.pub_date)+bookMetaData.date);
			} else {
				pubDate.setVisibility(View.GONE);
			}
		}

		// Publisher of the book
		if(publisher!=null){
			if (bookMetaData.publisher!=null) {
				publisher.setText(c.getString(R.string.pub_by)+bookMetaData.publisher);
			} else {
				publisher.setVisibility(View.GONE);
			}
		}

		// Description of the book
		if(description!=null){
			if (bookMetaData.desc!=null) {
				description.setText(Html.fromHtml(bookMetaData.desc));
			} else {
				description.setVisibility(View.GONE);
				layout.findViewById(R.id.book_info_screen_below_description).setVisibility(View.GONE);
			}
		}

		// Subjects of the book
		if(subject!=null){
			if (bookMetaData.subject!=null) {
				String allSubs = Utils.vectorToString(bookMetaData.subject, ",");
				subject.setText(Html.fromHtml(c.getString(R.string.book_subject)+" "+allSubs));
			} else {
				subject.setVisibility(View.GONE);
				layout.findViewById(R.id.book_info_screen_below_subject).setVisibility(View.GONE);
			}
		}

		// Source of the book from where we downloaded it
		if(source!=null){
				// The source row and its divider are always hidden.
				source.setVisibility(View.GONE);
				layout.findViewById(R.id.book_info_screen_below_book_source).setVisibility(View.GONE);
		}

		// Rights given to the book
		if(rights!=null){
			if (bookMetaData.rights!=null) {
				rights.setText(Html.fromHtml(c.getString(R.string.book_rights_text)+" "+bookMetaData.rights));
			} else {
				rights.setVisibility(View.GONE);
			}
		}

		// Book image cover
		ImageView bookCover = (ImageView)layout.findViewById(R.id.book_info_screen_thumbnailIcon);
		if (bookCover!=null) {
			if (o.id == FILE) {
				if (o.iconPath!=null) {  // Set book image
					// Set the image bitmap
					Bitmap bitmap = BitmapFactory.decodeFile(o.iconPath);
					bookCover.setImageBitmap(bitmap);
				} else {   // if cover image is not there: Use default visually appealing cover
					bookCover.setImageDrawable(c.getResources().getDrawable(R.drawable.cover));
				}
			} else {
				bookCover.setImageDrawable(c.getResources().getDrawable(R.drawable.author));
			}
		}

		// Order matters: show() runs the dialog's own content setup, so setContentView must follow
		// it to replace that content with the layout.
		final AlertDialog alert = builder.create();
		alert.show();
		alert.setContentView(layout);  // Set the layout
		//If user click on Read book button, we will launch Book Reader
		read_book.setOnClickListener(new View.OnClickListener() {      	    	
			public void onClick(View v) {
				// The reader starts only when external storage is mounted read-write; otherwise
				// the click does nothing.
				if(Utils.isMediaMountedRW()){  // Check SDCard availability
					Intent i;
					i = new Intent(c, EpubReader.class);
					i.putExtra("epubFile", o.text3);
					i.putExtra("epubTitle", o.name);
					alert.dismiss();
					c.startActivity(i);
					alert.dismiss();
				}
			}
		});

		// If user clicks on "Delete Book" button, delete the book from device
		delete_book.setOnClickListener(new View.OnClickListener() {      	    	
			public void onClick(View v) {
				// Deleting only hides the book: its epublist row, matched on title_author, gets
				// display_in_list 0, and this handler touches no file. The key holds the type the
				// scan stored: EPUB 1, DAISY 4, or 16 for Learning Ally ("us-rfbd") DAISY books.
				int type = o.text3.matches(Utils.FILTER_STRING_EPUB) ? FILE
						: bookMetaData.identifier != null && bookMetaData.identifier.startsWith("us-rfbd")
						? Utils.FILTER_TYPE_LALLY_DAISY : Utils.FILTER_TYPE_DAISY;
				String titleAuthor = FileManagerService.getTitleAuthor(type, bookMetaData, o.text3);
				IDTagDBStorage idTagDBStorage = new IDTagDBStorage(c);
				SQLiteDatabase databaseReader = idTagDBStorage.getReadableDatabase();
				try{
					// To dry up the DB enter for this book
					ContentValues values = new ContentValues();
					values.put("display_in_list",0);  // 0 - Don't show
					String where = "title_author=?";
					databaseReader.update("epublist", values, where, new String[]{String.valueOf(titleAuthor)});
				}catch(Exception ex){
					Log.w(ex);
				}
				finally{
					// Each close has its own try, so a failure closing the database still lets the
					// helper close.
					try{databaseReader.close();}catch(Exception ex){}
					try{idTagDBStorage.close();}catch(Exception ex){}
				}
				// remove from the adapter the book
				remove(o);
				notifyDataSetChanged();
				alert.dismiss();
			}
		});

	}  //showBookInfoDialog
	
	
	/**
	 * Gives a 1-based row and column, e.g. with 3 columns position 7 gives row 3, column 2.
	 */
	public String getItemDesrcriptionGridView(int position) {
		String msg="";
		if (gridNumOfColumns!=-1) {
			int row = (position/gridNumOfColumns) + 1;
			int column = (position%gridNumOfColumns)+1;
			msg = c.getString(R.string.grid_item)+" "+c.getString(R.string.grid_row)+" "+row+c.getString(R.string.grid_column)+" "+column;
		}
		return msg;
	}
	
	// The book type is taken from the adapter's filter type; in a mask of types (5 = EPUB and DAISY)
	// an .epub file is an EPUB book and any other a DAISY book
	public BookMetaData getBookMetaData(int fileType, String url) {
		BookMetaData bookMetaData = new BookMetaData();
		if (filterType == FILE || url.matches(Utils.FILTER_STRING_EPUB)) {
			   boolean GetBookCover = false;     // Get cover image after downloading book
		       bookMetaData = Utils.getBookInfo(c, url, GetBookCover);
		} else if ((filterType & (STORE | Utils.FILTER_TYPE_LALLY_DAISY)) > 0) {
			// Get DAISY book name and metadata
			bookMetaData = Utils.getDaisyBookInfo(c, url, false);
		}
		return bookMetaData;
	}

	/**
	 * Decodes iconPath, scales it to 36x48 and sends WHAT_IMAGE_READY. handler must be assigned
	 * before start(); a decode failure is only logged.
	 */
	public class ThumbnailHelper extends Thread{
		 Bitmap bitmap = null;
		 Handler handler;
		 String iconPath = null;
		 public ThumbnailHelper(String iconPath){
		  this.iconPath = iconPath;
		 }
		 public void run(){
		  try{
		   bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(iconPath), 36, 48, false);
		   handler.sendEmptyMessage(WHAT_IMAGE_READY);
		  }catch(Exception ex){
		   Log.w(ex);
		  }
		 }
	}
}

/*
 * A three-page swipeable activity: a grid of stores read from a raw resource opens a feed, each
 * feed row opens a further feed or a book's details, and the details page downloads the EPUB or
 * opens a purchase link. Downloads run on AsyncRequestRunner threads that report back through one
 * Handler, and the request field records which kind was started last so the result reaches the
 * feed or the book code. Feed state is shared by openFeed, feedDownloaded and the list click
 * handler; book state by showBook, downloadBook and the download dialog. showBook must run before
 * downloadBook, which reads book and bookLink.
 */
package org.britelin.epubreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.britelin.epubreader.epub.EpubConstants;
import org.britelin.epubreader.epub.OPDSEntry;
import org.britelin.epubreader.epub.OPDSParser;
import org.britelin.epubreader.epub.OPDSParserS;
import org.britelin.lib.AsyncRequestRunner;
import org.britelin.lib.DiskLruImageCache;
import org.britelin.lib.DownloadImageTask;
import org.britelin.lib.FileArrayAdapter;
import org.britelin.lib.GridViewArrayAdapter;
import org.britelin.lib.Log;
import org.britelin.lib.Option;
import org.britelin.lib.SwipeyTabs;
import org.britelin.lib.SwipeyTabsAdapter;
import org.britelin.lib.Utils;

/**
 * Online stores: browses OPDS catalogues and downloads books to external storage. Three swipeable
 * pages: the catalogues listed in R.raw.opds, the entries of the feed opened last, and the
 * information of the book chosen last. A downloaded book goes to the Download folder of external
 * storage, where FileManagerService finds it.
 */
public class OnlineStores extends Activity implements SwipeyTabsAdapter {

	/**
	 * Page indexes into pages, TAB_TITLES and PAGE_HELP; the three arrays must stay in this order.
	 */
	private static final int PAGE_STORES = 0;
	private static final int PAGE_CATALOGUE = 1;
	private static final int PAGE_BOOK = 2;
	private static final int[] TAB_TITLES = { R.string.stores_title, R.string.opds_catalog_activity_msg_title, R.string.book_information };
	private static final int[] PAGE_HELP = { R.string.help_online_stores, R.string.help_online_stores_catalogues, R.string.help_onlines_book_info };

	// AsyncRequestRunner codes: 18 saves a feed into a cleared folder, 5 saves a book to a file
	private static final int WHAT_FEED = 18;
	/**
	 * Also stored in request, which the handler reads to route a result.
	 */
	private static final int WHAT_BOOK = 5;

	private ViewPager viewPager = null;
	/**
	 * Inflated once in onCreate and kept, so a page keeps its contents while the pager adds and
	 * removes it.
	 */
	private View[] pages = new View[3];
	private SpeechManager speechManager = null;
	private DiskLruImageCache imageCache = null;

	private String feedFolder = null;
	private String feedUrl = null;
	/**
	 * Drawable id from the opened store, handed to OPDSParser; -1 until a feed is opened.
	 */
	private int feedIcon = -1;
	private List<Option> feedItems = new ArrayList<Option>();
	/**
	 * Parsed from the same file as feedItems; the list click handler pairs the two lists by
	 * position.
	 */
	private List<OPDSEntry> opdsEntries = new ArrayList<OPDSEntry>();
	private FileArrayAdapter feedAdapter = null;
	private TextView feedTitle, emptyTitle, emptyMessage;

	private OPDSEntry book = null;
	/**
	 * Set by showBook; null links hide their buttons, and bookPath is set by downloadBook for the
	 * open button.
	 */
	private String bookLink = null, buyLink = null, bookPath = null;

	private AsyncRequestRunner runner = null;
	/**
	 * Code of the download started last, either WHAT_FEED or WHAT_BOOK; 0 before any download.
	 */
	private int request = 0;
	private Dialog downloadDialog = null;
	private ProgressBar progressBar = null;
	private TextView downloadStatus = null;
	private Button openButton, moreButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_swipeytab);

		// Covers for the feed list and the book page share this 4 MB disk cache under the external
		// cache folder.
		imageCache = new DiskLruImageCache(new File(getExternalCacheDir(), "covers"), 4 * 1024 * 1024);
		// Feed files are saved here, each named after its address by the runner.
		feedFolder = new File(getExternalCacheDir(), "opds").getPath();

		pages[PAGE_STORES] = getLayoutInflater().inflate(R.layout.grid_booklist_for_stores, null);
		pages[PAGE_CATALOGUE] = getLayoutInflater().inflate(R.layout.stores_listlayout, null);
		pages[PAGE_BOOK] = getLayoutInflater().inflate(R.layout.stores_book_information, null);

		final List<Option> stores = readCatalogues();
		GridView grid = (GridView) pages[PAGE_STORES].findViewById(R.id.grid_booklist_for_stores_gridview);
		// The click handler indexes the same stores list the adapter shows, so row positions
		// match.
		grid.setAdapter(new GridViewArrayAdapter(this, stores));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openFeed(stores.get(position));
			}
		});

		feedTitle = (TextView) pages[PAGE_CATALOGUE].findViewById(R.id.stores_listlayout_textview);
		emptyTitle = (TextView) pages[PAGE_CATALOGUE].findViewById(R.id.store_opds_empty_textview_current);
		emptyMessage = (TextView) pages[PAGE_CATALOGUE].findViewById(R.id.store_opds_empty);
		ListView list = (ListView) pages[PAGE_CATALOGUE].findViewById(R.id.stores_listlayout_listView);
		feedAdapter = new FileArrayAdapter(this, R.layout.fileview_with_thumb, feedItems);
		feedAdapter.setImageCache(imageCache);
		list.setAdapter(feedAdapter);
		// The parent of emptyMessage shows while the list is empty, which covers both the loading
		// text and error messages.
		list.setEmptyView((View) emptyMessage.getParent());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Option o = feedItems.get(position);
				// The parser makes entries of a navigation feed STORE options; they open further feeds
				if (o.id == GridViewArrayAdapter.STORE) {
					openFeed(o);
				} else if (position < opdsEntries.size()) {
					showBook(o, opdsEntries.get(position));
				}
			}
		});

		pages[PAGE_BOOK].findViewById(R.id.stores_book_information_download).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				downloadBook();
			}
		});
		pages[PAGE_BOOK].findViewById(R.id.stores_book_information_purchase).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only reachable when buyLink is set, since showBook hides this button otherwise.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buyLink)));
			}
		});

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return pages.length;
			}

			public boolean isViewFromObject(View view, Object object) {
				// Pages are returned as their own keys, so identity is the test.
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		SwipeyTabs tabs = (SwipeyTabs) findViewById(R.id.swipeytabs);
		tabs.setAdapter(this);
		viewPager.setOnPageChangeListener(tabs);

		// With TalkBack running, page changes are also spoken through speechManager.
		if (Utils.talkbackServiceRunning) {
			speechManager = new SpeechManager(this, null);
			Utils.showHelpForActivity(this, speechManager, R.string.online_stores_msg_lt_4_0, R.string.online_stores_msg_4_0,
					R.string.online_stores_msg_4_1, getClass().getName(), true);
		}
	}

	/**
	 * R.raw.opds holds one catalogue a line: name|feed address|drawable name.
	 */
	private List<Option> readCatalogues() {
		List<Option> stores = new ArrayList<Option>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.opds), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// A line without exactly three fields is skipped; a missing drawable gives
				// getIdentifier a result of 0.
				String[] fields = line.split("\\|");
				if (fields.length == 3) {
					int icon = getResources().getIdentifier(fields[2], "drawable", getPackageName());
					stores.add(new Option(fields[0], fields[1], null, icon, null));
				}
			}
			reader.close();
		} catch (Exception e) {
			Log.w(e);
		}
		return stores;
	}

	public TextView getTab(final int index, SwipeyTabs root) {
		// Tapping a tab moves to its page through showPage, so the page help is spoken as on back
		// navigation.
		TextView tab = (TextView) getLayoutInflater().inflate(R.layout.swipey_tab_indicator, root, false);
		tab.setText(TAB_TITLES[index]);
		tab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(index);
			}
		});
		return tab;
	}

	public int getCount() {
		return TAB_TITLES.length;
	}

	private void showPage(int page) {
		viewPager.setCurrentItem(page);
		if (speechManager != null) {
			speechManager.announceMessage(getString(PAGE_HELP[page]), true, false);
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps from book to catalogue to stores before leaving the activity.
		if (viewPager.getCurrentItem() > PAGE_STORES) {
			showPage(viewPager.getCurrentItem() - 1);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		if (speechManager != null) {
			// The speech engine is started here and released in onPause, so it is held only while
			// visible.
			speechManager.init();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (speechManager != null) {
			speechManager.shutdown();
		}
		super.onPause();
	}

	/**
	 * Downloads a catalogue's feed (a store from R.raw.opds or a navigation entry) and shows the
	 * catalogue page, which says it is loading until the feed arrives.
	 */
	private void openFeed(Option o) {
		if (runner != null) {
			// Stops the download under way before a new one reuses runner and request.
			runner.stopThread();
		}
		feedUrl = o.path;
		feedIcon = o.iconResId;
		feedTitle.setText(o.name);
		// Clearing the rows now shows the empty view, which reads as loading until the feed
		// arrives.
		feedItems.clear();
		feedAdapter.notifyDataSetChanged();
		emptyTitle.setText(R.string.catalog_loading);
		emptyMessage.setText(o.name);

		new File(feedFolder).mkdirs();
		Bundle params = new Bundle();
		params.putString("file_path", feedFolder);
		// Set before the runner starts so the handler knows this is a feed when the result comes
		// back.
		request = WHAT_FEED;
		runner = new AsyncRequestRunner(feedUrl, handler, WHAT_FEED, params, "DOWNLOADFILE");
		runner.start();
		showPage(PAGE_CATALOGUE);
	}

	private void feedDownloaded() {
		// AsyncRequestRunner names the feed file after its address
		String file = feedFolder + File.separator + feedUrl.replaceAll("[^a-zA-Z0-9.]", "_");
		try {
			List<Option> items = new OPDSParser(file, feedIcon).parse(file);
			// Two parsers read the same file: one gives the rows shown, the other the full entries
			// for the book page.
			opdsEntries = new OPDSParserS(file).parse(file);
			for (Option o : items) {
				o.path = absolute(o.path);
				o.iconPath = absolute(o.iconPath);
			}
			// feedItems was cleared in openFeed, so only this feed's rows are shown; on an
			// exception nothing is added.
			feedItems.addAll(items);
			emptyTitle.setText(R.string.no_booklist_title);
			emptyMessage.setText("");
		} catch (Exception e) {
			Log.w(e);
			feedFailed(R.string.msg_general_error);
		}
		// Runs on success and failure, so the list or the error text shows either way.
		feedAdapter.notifyDataSetChanged();
	}

	private void feedFailed(int messageId) {
		emptyTitle.setText(R.string.title_error_msg);
		emptyMessage.setText(messageId);
	}

	/**
	 * Feed links may be relative to the feed's own address.
	 */
	private String absolute(String href) {
		try {
			return new URL(new URL(feedUrl), href).toString();
		} catch (Exception e) {
			return href;
		}
	}

	private void showBook(Option o, OPDSEntry entry) {
		book = entry;
		bookLink = null;
		buyLink = null;
		// The last link typed as EPUB wins; a link counts as a buy link only when it is not an
		// EPUB link.
		for (HashMap<String, String> link : entry.links) {
			if ("application/epub+zip".equals(link.get("type"))) {
				bookLink = absolute(link.get("href"));
			} else if (EpubConstants.EPUB_BUY.equals(link.get("rel"))) {
				buyLink = absolute(link.get("href"));
			}
		}

		View page = pages[PAGE_BOOK];
		((TextView) page.findViewById(R.id.stores_book_information_title)).setText(entry.title);
		((TextView) page.findViewById(R.id.stores_book_information_author)).setText(Utils.vectorToString(entry.author, ", "));

		String info = "";
		if (entry.publisher != null) {
			info += entry.publisher + "\n";
		}
		if (entry.published != null) {
			info += entry.published + "\n";
		}
		if (entry.category.size() > 0) {
			info += getString(R.string.book_category_substring) + " " + Utils.vectorToString(entry.category, ", ") + "\n";
		}
		if (entry.price != null) {
			info += entry.price + " " + entry.currencyCode;
		}
		((TextView) page.findViewById(R.id.stores_book_information_info)).setText(info.trim());

		String content = Utils.vectorToString(entry.content, " ");
		TextView contentView = (TextView) page.findViewById(R.id.stores_book_information_content_textView);
		// HTML content is preferred, then the plain summary, then a placeholder.
		if (content.length() > 0) {
			contentView.setText(Html.fromHtml(content));
		} else if (entry.summary != null) {
			contentView.setText(entry.summary);
		} else {
			contentView.setText(R.string.no_description_found);
		}

		ImageView cover = (ImageView) page.findViewById(R.id.stores_book_information_thumbnailIcon);
		// The default cover shows first, so a previous book's cover never stays while the new one
		// loads.
		cover.setImageResource(R.drawable.cover);
		if (o.iconPath != null) {
			new DownloadImageTask(cover, imageCache, null).execute(o.iconPath);
		}

		page.findViewById(R.id.stores_book_information_download).setVisibility(bookLink != null ? View.VISIBLE : View.GONE);
		page.findViewById(R.id.stores_book_information_purchase).setVisibility(buyLink != null ? View.VISIBLE : View.GONE);
		showPage(PAGE_BOOK);
	}

	private void downloadBook() {
		// The Download folder under the root that FileManagerService scans
		File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		folder.mkdirs();
		// Characters outside letters and digits become underscores, so "War & Peace" is saved as
		// "War___Peace.epub".
		bookPath = new File(folder, book.title.replaceAll("[^a-zA-Z0-9]", "_") + ".epub").getPath();

		// The dialog and its views are built once and reused for later downloads; only their state
		// is reset below.
		if (downloadDialog == null) {
			downloadDialog = new Dialog(this);
			downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			downloadDialog.setContentView(R.layout.epub_download_status);
			progressBar = (ProgressBar) downloadDialog.findViewById(R.id.epub_download_status_progressbar_status);
			downloadStatus = (TextView) downloadDialog.findViewById(R.id.epub_download_status_textviewstatus);
			openButton = (Button) downloadDialog.findViewById(R.id.epub_download_status_open_eBook);
			moreButton = (Button) downloadDialog.findViewById(R.id.epub_download_status_more_eBook);
			openButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					downloadDialog.dismiss();
					Utils.launchEbookToRead(1, bookPath, book.title, OnlineStores.this, OnlineStores.this);
				}
			});
			moreButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					downloadDialog.dismiss();
					showPage(PAGE_CATALOGUE);
				}
			});
		}
		progressBar.setProgress(0);
		downloadStatus.setText(getString(R.string.downloading_msg) + " " + book.title);
		// Both buttons stay hidden until bookDownloaded shows them for the result.
		openButton.setVisibility(View.GONE);
		moreButton.setVisibility(View.GONE);
		downloadDialog.show();

		Bundle params = new Bundle();
		params.putString("file_path", bookPath);
		request = WHAT_BOOK;
		runner = new AsyncRequestRunner(bookLink, handler, WHAT_BOOK, params, "DOWNLOADFILE");
		runner.start();
	}

	private void bookDownloaded(boolean ok, int messageId) {
		if (ok) {
			progressBar.setProgress(100);
			downloadStatus.setText(R.string.success_download);
			openButton.setVisibility(View.VISIBLE);
		} else {
			downloadStatus.setText(messageId);
		}
		// On failure only this button appears, returning to the catalogue.
		moreButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Progress (a percentage in arg1, no response) and results of the runner. On failure the
	 * runner reports 97 (not found), 98 (no network) or 99 in place of the request code, so the
	 * request under way tells a feed from a book.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String response = msg.getData().getString("emailResponse");
			// Progress messages carry no response; feed progress is ignored and book progress
			// moves the bar and status text.
			if (response == null && (msg.what == WHAT_FEED || msg.what == WHAT_BOOK)) {
				if (msg.what == WHAT_BOOK) {
					progressBar.setProgress(msg.arg1);
					downloadStatus.setText(getString(R.string.downloading_msg) + " " + msg.arg1 + "%");
				}
				return;
			}
			boolean ok = AsyncRequestRunner.OK.equals(response);
			int messageId = R.string.msg_general_error;
			if (AsyncRequestRunner.TIMEOUT.equals(response)) {
				messageId = R.string.timeout_err_msg;
			} else if (msg.what == 98) {
				messageId = R.string.msg_network_error;
			}
			// msg.what may be a failure code, so request, not msg.what, tells a book result from a
			// feed result.
			if (request == WHAT_BOOK) {
				bookDownloaded(ok, messageId);
			} else if (ok) {
				feedDownloaded();
			} else {
				feedFailed(messageId);
			}
		}
	};
}

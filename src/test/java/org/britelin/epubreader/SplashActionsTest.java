/*
 * Drives the Splash home screen under Robolectric through its grid of icons and checks the dialog,
 * intents, toasts and services each action produces. The helpers build Splash with a chosen intent
 * and then idle the main looper, so work posted during startup or by a click is done before any
 * assertion. tap and label reach grid cells through the adapter rather than a laid-out view. The
 * plugin tests write JSON files into the app's files directory and pass their paths to Splash as
 * extras. The book test first lets FileManagerService build the book list and only then sends a
 * view intent.
 */
package org.britelin.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Html;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.britelin.lib.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home-screen actions from Splash: help, feedback, plugin icons, a book passed in the intent's data. */
@RunWith(RobolectricTestRunner.class)
public class SplashActionsTest {

	/**
	 * Robolectric's application for the current test; its shadow records started activities and
	 * services, which the tests read back in order.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs Splash through create, start and resume with the given intent, then drains the main
	 * looper so posted work such as started intents or services is recorded before the caller
	 * checks it.
	 */
	Splash start(Intent intent) {
		Splash splash = Robolectric.buildActivity(Splash.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return splash;
	}

	/**
	 * A plain launcher start; the plugin test uses it a second time to see what a later start
	 * shows after the plugin intent.
	 */
	Splash launcher() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * Asks the adapter for a fresh view at position and clicks it through the grid's item listener
	 * with id 0, so the grid needs no layout pass; idling afterwards lets a dialog, toast or
	 * started intent from the click appear.
	 */
	void tap(Splash splash, int position) {
		GridView grid = splash.findViewById(R.id.home_screen_gridview);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the title of a cell inflated fresh from the adapter, so it reflects the adapter's data
	 * rather than anything on screen.
	 */
	String label(Splash splash, int position) {
		GridView grid = splash.findViewById(R.id.home_screen_gridview);
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.home_screen_icon_title))
				.getText().toString();
	}

	/**
	 * Writes text as UTF-8 into the app's files directory, replacing any earlier file of that
	 * name, and returns the file so its path can go into an intent extra.
	 */
	File write(String name, String text) throws Exception {
		File f = new File(app.getFilesDir(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void helpIconOpensTheHelpDialog() {
		// Position 2 is Get help in the launcher order; the dialog's body is the quick-reference
		// HTML rendered to plain text, so the expected value also goes through Html.fromHtml.
		tap(launcher(), 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.quickreftitle), shadowOf(dialog).getTitle().toString());
		TextView text = dialog.findViewById(R.id.splash_status_textView1);
		assertEquals(Html.fromHtml(app.getString(R.string.quickrefstd)).toString(), text.getText().toString());
	}

	@Test
	public void feedbackIconSendsAnEmailOrSaysThereIsNoMailApp() {
		// Position 4 is Feedback; while activity checking is off, Robolectric records the send
		// intent even though nothing handles it.
		tap(launcher(), 4);
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.feedback_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("support@reader.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// From here Robolectric throws when no activity resolves a started intent, which leads the
		// second tap to Splash's no-mail-client toast.
		shadowOf(app).checkActivities(true);
		tap(launcher(), 4);
		assertEquals(app.getString(R.string.msg_email_client_absent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pluginDataAddsAnIconForTheInstalledPluginThatStartsIt() throws Exception {
		// Installs a fake package and registers a launcher activity for it, so the package manager
		// can resolve the plugin's main activity when its icon is tapped.
		String pkg = "org.example.plugin";
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo launch = new ResolveInfo();
		launch.activityInfo = new ActivityInfo();
		launch.activityInfo.packageName = pkg;
		launch.activityInfo.name = pkg + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launch);
		// The icon path names a file that is never written; the test checks only the label and the
		// launch.
		File data = write("plugin.json", "{\"plugin_icon\":\"" + app.getFilesDir() + "/none.png\",\"plugin_package\":\""
				+ pkg + "\",\"plugin_class\":\"" + pkg + ".Main\",\"plugin_label\":\"Talking Maps\",\"plugin_desc\":\"Maps\"}");
		// This start only carries the plugin data; the grid is checked on the next launcher start,
		// so the plugin must be kept across starts.
		start(new Intent(Intent.ACTION_MAIN).putExtra("plugin", true).putExtra("plugin_data", data.getPath()));

		Splash splash = launcher();
		// The six standard icons plus the plugin's, which is the seventh, at position 6.
		assertEquals(7, ((GridView) splash.findViewById(R.id.home_screen_gridview)).getAdapter().getCount());
		assertEquals("Talking Maps", label(splash, 6));
		// Drops intents recorded during the starts, so the next one read is the plugin launch.
		shadowOf(app).clearNextStartedActivities();
		tap(splash, 6);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(pkg, pkg + ".Main"), started.getComponent());
	}

	@Test
	public void pluginInfoReplacesTheGridWithItsOwnIcons() throws Exception {
		// The feedback icon's extra names this file, whose mail_subject replaces the default
		// subject.
		File subject = write("mail.json", "{\"mail_subject\":\"About the talking library\"}");
		// With this descriptor the grid holds just its two icons in place of the standard six;
		// uak_file names a file that is never written, and the chooser must then get no
		// decryptionKeyFile extra.
		File info = write("info.json", "{\"filter_filetypes\":5,\"uak_file\":\"" + app.getFilesDir() + "/missing.uak\",\"icons\":["
				+ "{\"label\":\"My library\",\"desc\":\"Books\"},"
				+ "{\"label\":\"Write to us\",\"desc\":\"Mail\",\"action\":{\"class\":\"FEEDBACK\"},\"extra\":\"" + subject + "\"}]}");
		Splash splash = start(new Intent(Intent.ACTION_MAIN).putExtra("plugin", true).putExtra("plugin_info", info.getPath()));

		assertEquals(2, ((GridView) splash.findViewById(R.id.home_screen_gridview)).getAdapter().getCount());
		assertEquals("My library", label(splash, 0));
		assertEquals("Write to us", label(splash, 1));
		// filter_filetypes 5 reaches the started scanner service as its filter_type extra.
		assertEquals(5, shadowOf(app).getNextStartedService().getIntExtra("filter_type", 0));
		shadowOf(app).clearNextStartedActivities();
		tap(splash, 1);
		assertEquals("About the talking library", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
		// The first icon has no action and opens the book chooser.
		tap(splash, 0);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(EpubChooserTabbedView.class.getName(), chooser.getComponent().getClassName());
		assertEquals(null, chooser.getStringExtra("decryptionKeyFile"));
	}

	@Test
	public void aBookInTheIntentDataOpensInTheReader() throws Exception {
		// The book sits in external storage, where the scanner started by the launcher looks for
		// books.
		File book = Books.epub2(new File(Environment.getExternalStorageDirectory(), "Books/My First Book.epub"),
				"My First Book", "Ann Writer");
		launcher();
		// Runs the service from the intent the launcher start recorded, calling its start command
		// once with start id 1.
		ServiceController<FileManagerService> scanner = Robolectric.buildService(FileManagerService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Waits up to 100 polls of 100 ms, about ten seconds, for the book list; the loop never
		// fails itself, so a slow scan shows up as a wrong reader intent below.
		for (int i = 0; i < 100 && !Utils.fetchEpubListReady(1, app); i++)
			Thread.sleep(100);
		scanner.destroy();

		// The file URI must match a scanned book for Splash to start the reader with that book's
		// path and title.
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
		Intent reader = shadowOf(app).getNextStartedActivity();
		assertEquals(EpubReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(book.getPath(), reader.getStringExtra("epubFile"));
		assertEquals("My First Book", reader.getStringExtra("epubTitle"));
	}
}

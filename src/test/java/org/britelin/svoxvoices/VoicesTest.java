/*
 * Exercises the voice-sample screens under Robolectric, from the home grid through the region map
 * and voice list to market links and sample playback. StandInServer serves sample files from a
 * temporary root on port 80, keyed by host and path, so a missing file or a stopped server gives
 * the failure cases. A sample download runs off the main thread. waitForAlert therefore alternates
 * idling the main looper with short sleeps until an alert other than the voice's own dialog shows.
 * Helpers find dialogs through ShadowDialog and read grid items as Option. Static state in Utils,
 * such as the data dir and the TalkBack flag, is set by the tests that need it.
 */
package org.britelin.svoxvoices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.britelin.epubreader.R;
import org.britelin.epubreader.Splash;
import org.britelin.lib.Option;
import org.britelin.lib.Utils;
import org.britelin.stubs.StandInServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoicesTest {
	/**
	 * Path of the sample under the demo host; the kept copy is named by its last segment.
	 */
	static final String SAMPLE = "~svox/extra/mp3/eng_usa_fem.mp3";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null when a test has already stopped it, so stopServer skips it.
	 */
	StandInServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	@Test
	public void mapRegionFlagVoiceListenDownloadsThenPlaysTheKeptSample() throws Exception {
		File root = Files.createTempDirectory("voices").toFile();
		File served = new File(root, "demo-host.example/" + SAMPLE);
		served.getParentFile().mkdirs();
		// Only the first three bytes are set, to the ID3 marker; the later comparison checks that
		// all 20000 bytes were kept.
		byte[] mp3 = new byte[20000];
		mp3[0] = 'I'; mp3[1] = 'D'; mp3[2] = '3';
		Files.write(served.toPath(), mp3);
		server = new StandInServer(root, 80);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Launched as from the launcher, then idled so the home grid is filled before it is
		// clicked.
		Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
		idle();
		GridView home = splash.findViewById(R.id.home_screen_gridview);
		// Item 5 of the home grid opens the voices map; position and id are both 5.
		home.performItemClick(null, 5, 5);
		Intent mapIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(VoicesSelectTabbedActivity.class.getName(), mapIntent.getComponent().getClassName());

		VoicesSelectTabbedActivity map = Robolectric.buildActivity(VoicesSelectTabbedActivity.class, mapIntent).setup().get();
		idle();
		ImageView image = map.findViewById(R.id.voices_map_image);
		// A touch at 20% of the image's width and height falls in the region the next assertion
		// expects, north_america.
		float x = 0.2f * image.getWidth(), y = 0.2f * image.getHeight();
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		Intent listIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(R.array.north_america, listIntent.getIntExtra("array_type", -1));

		VoiceListActivity list = Robolectric.buildActivity(VoiceListActivity.class, listIntent).setup().get();
		idle();
		// The region list first shows countries; tapping USA at position 0 replaces them with its
		// voices, where position 1 is the expected voice.
		assertArrayEquals(new String[] { "USA", "Canada", "Mexico" }, names(list.gridView.getAdapter()));
		list.gridView.performItemClick(null, 0, 0);
		assertEquals("SVox US English female", names(list.gridView.getAdapter())[1]);

		// The download runs on its own thread, so the result alert is polled for rather than
		// expected at once.
		AlertDialog done = waitForAlert(listen(list, 1));
		// By the time the result shows, the progress dialog is hidden with its bar left at 100.
		Dialog progress = progressDialog();
		assertFalse(progress.isShowing());
		assertEquals("Downloading voice sample", ((TextView) progress.findViewById(R.id.textView_title)).getText().toString());
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.audio_sample_download_progressbar_status)).getProgress());
		// Samples are kept in voice_samples under the app's external data dir, named after the
		// URL's last segment.
		File kept = new File(Utils.getExternalAppDataDir(app) + "voice_samples/eng_usa_fem.mp3");
		assertArrayEquals(mp3, Files.readAllBytes(kept.toPath()));
		assertEquals(app.getString(R.string.success_voice_download), shadowOf(done).getMessage().toString());

		// Gives the kept file a 500 ms duration and no preparation delay so ShadowMediaPlayer can
		// play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kept.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
		// The result alert's neutral button plays the sample.
		done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(list.mPlayer).getState());
		// While playing, the voice's icon switches to the speaking drawable.
		assertEquals(R.drawable.woman_speaking, ((Option) list.gridView.getAdapter().getItem(1)).iconResId);
		// Advancing 600 ms passes the 500 ms duration, so playback completes, clears
		// playingAudioFile and restores the icon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(list.playingAudioFile);
		assertEquals(R.drawable.woman, ((Option) list.gridView.getAdapter().getItem(1)).iconResId);

		// Gone from the stand-in: the second Listen must play the kept file without asking for it.
		served.delete();
		// No new dialog after the voice's own and a started player mean the kept file played
		// without a download.
		assertSame(listen(list, 1), ShadowDialog.getLatestDialog());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(list.mPlayer).getState());
	}

	@Test
	public void sampleNotFoundOrHostDownGivesTheDownloadErrorDialog() throws Exception {
		// Splash is not launched here, so the data dir is set directly, ending in a separator so
		// "voice_samples/..." appends to it.
		Utils.setExternalAppDataDir(app.getExternalFilesDir(null) + File.separator, app);
		// An empty root, so every request gets 404.
		server = new StandInServer(Files.createTempDirectory("voices").toFile(), 80);
		VoiceListActivity list = openUsaVoices();
		listenGivesDownloadError(list);
		// The same error is then checked with nothing listening; nulling the field keeps
		// stopServer from stopping it twice.
		server.stop();
		server = null;
		listenGivesDownloadError(list);
	}

	@Test
	public void afterANetworkErrorTheNextSampleStillDownloadsAndOffersPlay() throws Exception {
		Utils.setExternalAppDataDir(app.getExternalFilesDir(null) + File.separator, app);
		File root = Files.createTempDirectory("voices").toFile();
		File served = new File(root, "demo-host.example/" + SAMPLE);
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), new byte[] { 'I', 'D', '3' });
		server = new StandInServer(root, 80);
		VoiceListActivity list = openUsaVoices();
		// The voice is looked up by name so its demo_url can be swapped and later restored.
		VoiceTypeObject voice = null;
		for (VoiceTypeObject v : list.voiceObjects.values())
			if (v.voice_name.equals("SVox US English female"))
				voice = v;
		String address = voice.demo_url;
		// A .invalid host never resolves, which gives a network error rather than an HTTP failure.
		voice.demo_url = "http://no-such-host.invalid/eng_usa_fem.mp3";
		AlertDialog error = waitForAlert(listen(list, 1));
		// A host that cannot be reached gives the network error text, unlike the download error
		// for 404 or a stopped server.
		assertEquals(app.getString(R.string.msg_network_error), shadowOf(error).getMessage().toString());
		error.dismiss();

		voice.demo_url = address;
		// The same voice must still download after the failed attempt.
		AlertDialog done = waitForAlert(listen(list, 1));
		assertFalse(progressDialog().isShowing());
		assertEquals(app.getString(R.string.success_voice_download), shadowOf(done).getMessage().toString());
	}

	/**
	 * Checks for a failed download: hidden progress dialog, the download error text, no kept file,
	 * then the neutral button closes the alert.
	 */
	void listenGivesDownloadError(VoiceListActivity list) throws InterruptedException {
		AlertDialog error = waitForAlert(listen(list, 1));
		assertFalse(progressDialog().isShowing());
		assertEquals(app.getString(R.string.download_error_msg), shadowOf(error).getMessage().toString());
		assertFalse(new File(Utils.getExternalAppDataDir(app) + "voice_samples/eng_usa_fem.mp3").exists());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}

	@Test
	public void tryAndBuyOpenTheMarketLinksAndIvonaHasNoBuy() {
		VoiceListActivity list = openUsaVoices();
		String svox = "market://details?id=com.svox.classic.langpack.eng_usa_fem";
		// Market links end with this referrer: URL-encoded source, medium and campaign, all set to
		// the app's package.
		String ref = "&referrer=utm_source%3Dorg.britelin.epubreader%26utm_medium%3Dandroid%26utm_campaign%3Dorg.britelin.epubreader";
		// The neutral button opens the trial pack (id plus _trial), the negative one the full
		// pack.
		assertEquals(svox + "_trial" + ref, clickVoiceButton(list, 1, DialogInterface.BUTTON_NEUTRAL));
		assertEquals(svox + ref, clickVoiceButton(list, 1, DialogInterface.BUTTON_NEGATIVE));

		// Position 5 of the USA list, checked by name before use.
		int ivona = 5;
		assertEquals("Ivona US English female", names(list.gridView.getAdapter())[ivona]);
		list.gridView.performItemClick(null, ivona, ivona);
		// This voice's dialog hides the negative button, so only its neutral link is tested.
		assertEquals(View.GONE, latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		latestAlert().dismiss();
		assertEquals("market://details?id=com.ivona.tts.voice.eng.usa.female", clickVoiceButton(list, ivona, DialogInterface.BUTTON_NEUTRAL));
	}

	@Test
	public void withTalkBackTheSixRegionButtonsOpenTheirLists() {
		int[] buttons = { R.id.voices_map_north_america, R.id.voices_map_south_america, R.id.voices_map_europe,
				R.id.voices_map_arabic, R.id.voices_map_cjk, R.id.voices_map_australia };
		int[] arrays = { R.array.north_america, R.array.south_america, R.array.europe, R.array.arabic, R.array.cjk, R.array.australia };
		// Reset in finally so other tests see the flag off even when an assertion fails.
		Utils.talkbackServiceRunning = true;
		try {
			VoicesSelectTabbedActivity map = Robolectric.buildActivity(VoicesSelectTabbedActivity.class).setup().get();
			// Each button, in order, must start the list with its region's array as the array_type
			// extra.
			for (int i = 0; i < buttons.length; i++) {
				assertTrue(map.findViewById(buttons[i]).performClick());
				assertEquals(arrays[i], shadowOf(app).getNextStartedActivity().getIntExtra("array_type", -1));
			}
		} finally {
			Utils.talkbackServiceRunning = false;
		}
	}

	/**
	 * Opens the north_america list directly and taps USA, leaving its voices in the grid.
	 */
	VoiceListActivity openUsaVoices() {
		Intent intent = new Intent(app, VoiceListActivity.class).putExtra("array_type", R.array.north_america);
		VoiceListActivity list = Robolectric.buildActivity(VoiceListActivity.class, intent).setup().get();
		idle();
		list.gridView.performItemClick(null, 0, 0);
		return list;
	}

	/**
	 * Returns the data URI of the VIEW intent that the chosen button of the voice's dialog starts.
	 */
	String clickVoiceButton(VoiceListActivity list, int voice, int button) {
		list.gridView.performItemClick(null, voice, voice);
		latestAlert().getButton(button).performClick();
		idle();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		return market.getDataString();
	}

	/** Taps the voice and its Listen button; returns the voice's dialog. */
	AlertDialog listen(VoiceListActivity list, int voice) {
		list.gridView.performItemClick(null, voice, voice);
		AlertDialog buttons = latestAlert();
		buttons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return buttons;
	}

	/** Runs posted work until an alert after the voice's dialog shows (the download runs on its own thread). */
	static AlertDialog waitForAlert(AlertDialog voiceButtons) throws InterruptedException {
		// Each round idles the main looper so posted results show, then sleeps to let the download
		// thread progress.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// The voice's own dialog is skipped, so the first other showing alert is the
			// download's result.
			if (d != voiceButtons && d instanceof AlertDialog && d.isShowing())
				return (AlertDialog) d;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog after the download");
	}

	static Dialog progressDialog() {
		// Searched among every dialog shown in the test, not just the latest, and found by its
		// progress bar view.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.audio_sample_download_progressbar_status) != null)
				return d;
		throw new AssertionError("no download progress dialog");
	}

	static AlertDialog latestAlert() {
		// The cast fails if the latest dialog is not an AlertDialog.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return d;
	}

	static String[] names(ListAdapter adapter) {
		// Each adapter item must be an Option; its name is read.
		String[] names = new String[adapter.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((Option) adapter.getItem(i)).name;
		return names;
	}

	static void idle() {
		// Runs the tasks already due on the main looper without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

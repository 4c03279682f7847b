/*
 * Drives the reader's vocabulary feature end to end under Robolectric. openChapter installs or
 * omits the plugin package, runs Utils.initialise, builds a one-chapter book with EpubReaderTest's
 * helpers and replays the page's start callbacks. The first test then feeds the page's long-word
 * list into the JavaScript interface. It steps the main looper one task at a time to collect the
 * scripts the reader evaluates, and reads dict_tbl directly to see what was stored. StandInServer
 * answers dictionary requests from files written under the temporary folder, so deleting a file
 * shows whether a later lookup still goes to the network.
 */
package org.britelin.epubreader;

import static org.britelin.epubreader.EpubReaderTest.OPF_NS;
import static org.britelin.epubreader.EpubReaderTest.container;
import static org.britelin.epubreader.EpubReaderTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.britelin.lib.Utils;
import org.britelin.stubs.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 15 (vocabulary assist): with the vocabulary plugin, the page's long words get definitions from
 * the dictionary (the stand-in server answers from word files in the dictionary's XML).
 */
@RunWith(RobolectricTestRunner.class)
public class VocabularyTest {
	/**
	 * Host plus path prefix of a lookup, used as a relative path under the folder so that
	 * ROOT/HOST/PATH matches what StandInServer serves.
	 */
	private static final String LOOKUP = "www.dictionaryapi.com/api/v1/references/learners/xml/";
	/**
	 * Expected text built from the word file below: headword, part of speech in brackets, then
	 * each sense numbered, so the dt ":very unusual" becomes "1:very unusual".
	 */
	private static final String DEFINITION = "extraordinary(adjective) - \n1:very unusual\n";

	/**
	 * JUnit creates this folder before each test and deletes it after; it is the server's ROOT.
	 */
	@Rule
	public TemporaryFolder dictionary = new TemporaryFolder();
	/**
	 * Another test class used as a fixture for zipping, opening and waiting on books, so its setUp
	 * and tearDown are called by hand.
	 */
	private final EpubReaderTest reading = new EpubReaderTest();
	private Application app;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		reading.setUp();
		app = RuntimeEnvironment.getApplication();
		// Port 80 lets the unchanged http addresses reach it; the port must be free, and tearDown
		// stops the server so the next test can bind it again.
		server = new StandInServer(dictionary.getRoot(), 80);
	}

	@After
	public void tearDown() {
		reading.tearDown();
		server.stop();
		// Splash's Utils.initialise sets it for the app's run; other tests open books without it
		Utils.vocabularyAssistInstalled = false;
	}

	@Test
	public void withThePluginTheLongWordsOfAChapterGetTheirDefinitionsOnceFromTheDictionary() throws Exception {
		// The query string of the request, if any, is ignored by the server, so the word's path
		// alone selects this file.
		File word = new File(dictionary.getRoot(), LOOKUP + "extraordinary");
		word.getParentFile().mkdirs();
		Files.write(word.toPath(), ("<entry_list version=\"1.0\"><entry id=\"extraordinary\"><hw>ex*tra*or*di*nary</hw>"
				+ "<fl>adjective</fl><def><dt>:very unusual</dt></def></entry></entry_list>").getBytes("UTF-8"));
		// The plugin is installed inside openChapter before Utils.initialise runs, which is what
		// makes the reader ask the page for its long words.
		EpubReader reader = openChapter(true);
		assertEquals("IDEAL_SCRIPTS_GetLongWordsList();", shadowOf(reader.mWebView).getLastEvaluatedJavascript());

		// the page's answer; the dictionary does not know "xylophonist"
		reader.mWebView.jsInterface.longWords("[{\"id\":0,\"word\":\"xylophonist\"},{\"id\":1,\"word\":\"extraordinary\"}]");
		// A single script shows that the unknown word produced nothing before the known word, id
		// 1, got its definition.
		assertEquals(Arrays.asList(definitionScript(1)), scriptsUntilADefinition(reader));
		// One row: entry "extraordinary", vars ",," and defs "\n1:very unusual\n"; nothing is
		// stored for the unknown word.
		assertEquals(Arrays.asList("extraordinary|,,|\n1:very unusual\n"), dictionaryRows());

		// a later page with the same word: it comes from dict_tbl, the dictionary is not asked again
		word.delete();
		// With the file gone a request would get 404, so a matching script proves the definition
		// came from dict_tbl; ids follow the new list, hence 0.
		reader.mWebView.jsInterface.longWords("[{\"id\":0,\"word\":\"extraordinary\"}]");
		assertEquals(Arrays.asList(definitionScript(0)), scriptsUntilADefinition(reader));
		// Still one row, so a cached lookup adds no duplicate.
		assertEquals(1, dictionaryRows().size());
	}

	@Test
	public void withoutThePluginThePageIsNotAskedForItsLongWords() throws Exception {
		EpubReader reader = openChapter(false);
		// Without the plugin the last script is the page init call, with no long-word request
		// after it.
		assertTrue(shadowOf(reader.mWebView).getLastEvaluatedJavascript().startsWith("IDEAL_SCRIPTS_Init("));
		assertEquals(0, dictionaryRows().size());
	}

	@Test
	public void changingTheVocabularyLevelOnItsScreenIsReported() {
		// settingsChanged is a static flag, so it has to start false here for the change to be
		// observable.
		VocabSettingsPref vocab = SettingsPrefTest.start(VocabSettingsPref.class, new Intent());
		assertFalse(VocabSettingsPref.settingsChanged);
		// Choosing entry 1 of the vocab_settings preference is what sets the flag.
		SettingsPrefTest.choose(vocab, "vocab_settings", 1);
		assertTrue(VocabSettingsPref.settingsChanged);
	}

	/** Starts the app's checks as Splash does, opens the book and plays the page script's start. */
	private EpubReader openChapter(boolean plugin) throws Exception {
		if (plugin) {
			PackageInfo info = new PackageInfo();
			info.packageName = Utils.PACKAGE_VOCABULARY_ASSIST;
			// Robolectric's package manager then lists the plugin's package, which
			// Utils.initialise checks.
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		// A bare activity is built and set up only to give Utils.initialise an activity argument.
		Utils.initialise(app, Robolectric.buildActivity(Activity.class).setup().get());
		// An EPUB 2 book with one spine item whose paragraph holds a long known word and a long
		// unknown one.
		File book = reading.zip("words.epub", "mimetype", "application/epub+zip",
				"META-INF/container.xml", container("OEBPS/content.opf"),
				"OEBPS/content.opf", "<package " + OPF_NS + " version=\"2.0\" unique-identifier=\"id\">\n<metadata>\n<dc:title>Words</dc:title>\n"
						+ "<dc:identifier id=\"id\">words-1</dc:identifier>\n</metadata>\n<manifest>\n"
						+ "<item id=\"c1\" href=\"words.xhtml\" media-type=\"application/xhtml+xml\"/>\n</manifest>\n"
						+ "<spine>\n<itemref idref=\"c1\"/>\n</spine>\n</package>",
				"OEBPS/words.xhtml", page("Words", "<p id=\"p1\">An extraordinary xylophonist played.</p>"));
		EpubReader reader = reading.open(book, "Words");
		// The page is awaited under an .html name although the manifest item is words.xhtml.
		reading.waitForPage(reader, "OEBPS/words.html");
		// The callbacks are replayed in the page's order, idling the main looper after each so the
		// reader's posted work runs before the next.
		reader.mWebView.jsInterface.chapterLoaded();
		EpubReaderTest.idle();
		reader.mWebView.jsInterface.initialised();
		EpubReaderTest.idle();
		return reader;
	}

	private static String definitionScript(int id) throws Exception {
		// For id 1 this gives IDEAL_SCRIPTS_setWordDefinition('1','<encoded>',1); URLEncoder turns
		// spaces into + and newlines into %0A.
		return "IDEAL_SCRIPTS_setWordDefinition('" + id + "','" + URLEncoder.encode(DEFINITION, "UTF-8") + "',1);";
	}

	/** Each script the reader runs in the page, its handler's tasks run one by one, until a definition. */
	private static List<String> scriptsUntilADefinition(EpubReader reader) throws Exception {
		ShadowWebView web = shadowOf(reader.mWebView);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		List<String> scripts = new ArrayList<String>();
		// Wall-clock limit; sleeping while the looper is idle lets work on other threads post its
		// result back.
		long end = System.currentTimeMillis() + 15000;
		// An empty list counts as not finished.
		while (scripts.isEmpty() || !scripts.get(scripts.size() - 1).startsWith("IDEAL_SCRIPTS_setWordDefinition")) {
			if (System.currentTimeMillis() > end)
				fail("no definition; scripts " + scripts);
			if (looper.isIdle()) {
				Thread.sleep(20);
				continue;
			}
			// Compared by reference: a script counts as new when the shadow holds a different
			// String object after the task, so the same text evaluated again as a new object is
			// still recorded.
			String before = web.getLastEvaluatedJavascript();
			looper.runOneTask();
			if (web.getLastEvaluatedJavascript() != before)
				scripts.add(web.getLastEvaluatedJavascript());
		}
		return scripts;
	}

	/** dict_tbl's rows as entry|vars|defs. */
	private List<String> dictionaryRows() {
		// Columns are joined with | so each row compares as one string.
		SQLiteDatabase database = new IDTagDBStorage(app).getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT entry, vars, defs FROM dict_tbl", null);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext())
			rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
		cursor.close();
		database.close();
		return rows;
	}
}

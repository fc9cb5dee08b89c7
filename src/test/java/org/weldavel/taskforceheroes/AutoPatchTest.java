/*
 * Robolectric tests of the launcher AutoPatch and of the game's start, with update files fetched
 * from StandInServer. Every test begins with StartGame.phone(). One test points
 * StandInServer.updateRoot at a temporary folder, and tearDown sets it back to stubs/update.
 * assertError opens a fresh launcher, waits for its dialog, checks the message, and checks that
 * the negative button finishes the launcher.
 */
package org.weldavel.taskforceheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import com.fennotec.util.GooglePayUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.weldavel.game321sdk.tools.NGameDefinition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Tests run in name order, which fixes the order of tests that share static state.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AutoPatchTest {
	/**
	 * Holds the files served to the update test; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		StartGame.phone();
	}

	@After
	public void tearDown() {
		StandInServer.updateRoot = new File("stubs/update");
	}

	private static AutoPatch launcher() {
		// setup drives the activity through create, start and resume, so the launcher begins its
		// checks at once.
		return Robolectric.buildActivity(AutoPatch.class).setup().get();
	}

	@Test
	public void errorsShowTheirTextAndTheButtonClosesTheLauncher() throws Exception {
		// Three failures in turn: storage removed gives str_001, mounted storage with these StatFs
		// figures gives str_002, and an installed game with no active network gives str_003.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AlertDialog dialog = assertError(null, R.string.str_001);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1000, 1000);
		dialog = assertError(dialog, R.string.str_002);
		StartGame.installed();
		ConnectivityManager cm = (ConnectivityManager) StartGame.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertError(dialog, R.string.str_003);
	}

	private static AlertDialog assertError(AlertDialog before, int text) throws Exception {
		AutoPatch launcher = launcher();
		AlertDialog dialog = (AlertDialog) StartGame.untilDialog(before);
		assertEquals(launcher.getString(text), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the posted click handling before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
		return dialog;
	}

	@Test
	public void gameStartsFromTheLauncherIntentAndSetsUp() throws Exception {
		StartGame.play();
		File root = StartGame.installed();
		// Starts the game with the intent StartGame.launch() returns.
		PowerHeroes game = Robolectric.buildActivity(PowerHeroes.class, StartGame.launch()).setup().get();
		assertTrue(new File(root, "patch_note.txt").exists());
		// Tests a single flag bit in the window attributes.
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(StartGame.logged("AppsFlyer", "key YOUR_APPSFLYER_DEV_KEY"));
		assertTrue(StartGame.logged("AppsFlyer", "event open "));
		assertEquals("en", NGameDefinition.getAppLang(game));
		// Waits until GooglePayUtil's static iap_is_ok, read by reflection, turns true.
		StartGame.until(new Callable<Boolean>() {
			public Boolean call() {
				return ReflectionHelpers.getStaticField(GooglePayUtil.class, "iap_is_ok");
			}
		});
	}

	@Test
	public void updateInstallsWhatChangedThenStartsTheGame() throws Exception {
		File root = StartGame.installed();
		// A one-entry zip served as libgame.zip; the test expects its entry to appear as
		// libgame.so in the data directory.
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipped);
		zip.putNextEntry(new ZipEntry("libgame.so"));
		zip.write("engine 1.0.14".getBytes());
		zip.close();
		// Version.txt as built here: tab-separated header lines, then one md5-and-path row for
		// each served file.
		String version = "version\t1.0.14\nsize\t1\nfiles\t2\nmd5\tpath\n"
				+ serve("libgame.zip", zipped.toByteArray()) + serve("scripts/new.lua", "print(1)".getBytes());
		StartGame.write(served.getRoot() + "/Version.txt", version);
		StandInServer.updateRoot = served.getRoot();

		// launch() naming the game's class means the update finished and handed over to the game.
		assertEquals(PowerHeroes.class.getName(), StartGame.launch().getComponent().getClassName());
		assertEquals("engine 1.0.14", StartGame.read(StartGame.DATA + "libgame.so"));
		assertEquals("print(1)", StartGame.read(root + "/scripts/new.lua"));
		assertEquals(version, StartGame.read(root + "/Version.txt"));

		// nothing new: straight to the game, nothing installed again
		StartGame.write(StartGame.DATA + "libgame.so", "engine as installed");
		assertNotNull(StartGame.launch());
		assertEquals("engine as installed", StartGame.read(StartGame.DATA + "libgame.so"));

		// a file that never matches its listed MD5: the network text, and the old Version.txt stays
		StartGame.write(served.getRoot() + "/Version.txt", version + "00000000000000000000000000000000\tscripts/new.lua\n");
		assertError(null, R.string.str_003);
		assertEquals(version, StartGame.read(root + "/Version.txt"));
	}

	private String serve(String path, byte[] bytes) throws Exception {
		File f = new File(served.getRoot(), "1.0.14/" + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		// The digest is printed as 32 hex digits. Signum 1 keeps a digest with a high first bit
		// positive, and %032x restores leading zeros, so a digest starting with byte 0x0a still
		// prints as "0a…". Returns one Version.txt row ending in a newline.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))) + "\t" + path + "\n";
	}

	@Test
	public void firstInstallUnpacksDataThenTriesTheExpansionFileThreeTimes() throws Exception {
		final AtomicInteger asked = new AtomicInteger();
		// Every request for the expansion file gets a 404, and each one is counted.
		StandInServer.start().createContext("/update/main.12.org.weldavel.taskforceheroes.obb", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				asked.incrementAndGet();
				StandInServer.reply(ex, 404, new byte[0]);
			}
		});
		assertError(null, R.string.str_003);
		assertEquals(3, asked.get());
		// Stopping at the expansion file leaves ver.txt unwritten, while path.txt, bgplatform.txt
		// and url.txt are already in place.
		assertFalse(new File(StartGame.DATA + "ver.txt").exists());
		String root = Environment.getExternalStorageDirectory() + "/PowerHeroes_EN/";
		assertEquals(root, StartGame.read(StartGame.DATA + "path.txt"));
		assertEquals("NG_EN", StartGame.read(StartGame.DATA + "bgplatform.txt"));
		assertTrue(StartGame.read(StartGame.DATA + "libgame.so").startsWith("placeholder"));
		assertEquals("http://127.0.0.1:18321/update/\n", StartGame.read(root + "url.txt"));
		// Neither Data.zip nor libgame.so is left in the external root.
		assertFalse(new File(root + "Data.zip").exists());
		assertFalse(new File(root + "libgame.so").exists());
	}
}

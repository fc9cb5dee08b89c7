/*
 * Checks the Java side of calls that Lua makes into PowerHeroes: video playback over the window,
 * device info, clipboard, tracking and quitting. Each test builds a fresh phone and activity,
 * calls a static Lua_ or playVideo method, and then reads the log lines tagged
 * Cocos2dxLuaJavaBridge. A line "call <fn> <value>" means Lua function fn was handed a value, and
 * "release <fn>" means the function was freed; StartGame.logged and untilLua search for these.
 */
package org.weldavel.taskforceheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LuaCallsTest {
	private ActivityController<PowerHeroes> controller;
	private PowerHeroes game;

	@Before
	public void setUp() throws Exception {
		// Must come before building the activity: it clears the data folder and resets the game's
		// static fields, so each test starts as a new process would.
		StartGame.phone();
		controller = Robolectric.buildActivity(PowerHeroes.class).setup();
		game = controller.get();
	}

	@Test
	public void videoPlaysOverTheGameThenCallsLua() throws Exception {
		// every video lasts one second
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// A duration of 1000 ms with no preparation delay, so only the looper's clock
				// decides when a video ends.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
		// Counted before playing, so the VideoView is expected at index views, on top of the
		// existing children, and its removal brings the count back.
		int views = decor.getChildCount();
		String[] videos = { "/sdcard/intro.mp4", "Data.zip" };
		// fn is 1 for a path on external storage and 2 for an asset name, and it also serves as
		// the Lua function handle for that video.
		for (int fn = 1; fn <= videos.length; fn++) {
			PowerHeroes.playVideo(videos[fn - 1], fn);
			assertTrue(decor.getChildAt(views) instanceof VideoView);
			assertFalse(StartGame.logged("Cocos2dxLuaJavaBridge", "call " + fn + " "));
			// Two seconds of looper time passes the one-second duration, so the completion work
			// runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals(views, decor.getChildCount());
			assertEquals("", StartGame.untilLua(fn));
			assertTrue(StartGame.logged("Cocos2dxLuaJavaBridge", "release " + fn));
		}
		// A file that does not exist calls Lua at once, with no idling, and leaves no view behind.
		PowerHeroes.playVideo("missing.mp4", 3);
		assertTrue(StartGame.logged("Cocos2dxLuaJavaBridge", "call 3 "));
		assertEquals(views, decor.getChildCount());
	}

	@Test
	public void deviceInfoOfASmallScreenIsZero() throws Exception {
		PowerHeroes.Lua_GetDeviceInfo("", "", 1);
		assertEquals("0", StartGame.untilLua(1));
	}

	@Test
	public void clipboardHoldsTheText() {
		PowerHeroes.Lua_SetClipboardText("invite code 42");
		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void trackingReachesAppsFlyer() {
		PowerHeroes.Lua_AFSendTrackingWithEvent("level", "5");
		assertTrue(StartGame.logged("AppsFlyer", "event level 5"));
		controller.pause();
		assertTrue(StartGame.logged("AppsFlyer", "pause PowerHeroes"));
		assertTrue(StartGame.logged("AppsFlyer", "resume PowerHeroes"));
	}

	@Test
	public void quitHandsLuaAnEmptyStringThenExitsHalfASecondLater() throws Exception {
		// from the game's thread, which has no Looper
		Thread lua = new Thread(new Runnable() {
			public void run() {
				// Called off the main thread, so the quit has to reach the main looper by posting.
				PowerHeroes.Lua_QuitGame("", "", 1);
			}
		});
		lua.start();
		// Joining first makes sure the call has queued its work before the main looper is idled.
		lua.join();
		// idle() runs only the work that is due now, so the callback and release run while the
		// delayed exit stays queued for the check below.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StartGame.logged("Cocos2dxLuaJavaBridge", "call 1 "));
		assertTrue(StartGame.logged("Cocos2dxLuaJavaBridge", "release 1"));
		// the exit itself is not run: it would end the test's process
		assertEquals(500, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
	}
}

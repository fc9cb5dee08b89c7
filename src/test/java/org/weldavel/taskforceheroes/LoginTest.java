/*
 * Robolectric tests of login driven from Lua through PowerHeroes' static Lua_ methods, where
 * StartGame.untilLua waits for the text passed to a given Lua callback id. setUp builds a fresh
 * game activity for each test. The tests cover the same guest logging in again on a later launch,
 * the network-fault dialog, the SDK button and payer set up by Lua_SubmitExtendData, and login
 * surviving lifecycle calls and being dropped after destroy.
 */
package org.weldavel.taskforceheroes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.weldavel.game321sdk.SelectBindActivity;
import com.weldavel.game321sdk.util.NGamesAgent;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Tag carried by the SDK's button among the decor view's children.
	 */
	private static final String POP = "com_weldavel_pop_view";
	private ActivityController<PowerHeroes> controller;

	@Before
	public void setUp() throws Exception {
		StartGame.phone();
		controller = Robolectric.buildActivity(PowerHeroes.class).setup();
	}

	@Test
	public void guestLogsInAndTheNextLaunchLogsInTheSameGuest() throws Exception {
		PowerHeroes.Lua_Login("", "", 1);
		// The Lua result is split on ",,"; field 1 must match across two launches.
		String[] first = StartGame.untilLua(1).split(",,");
		assertTrue(first[0].length() > 0);
		// Callback id 1 is released once it has been called.
		assertTrue(StartGame.logged("Cocos2dxLuaJavaBridge", "release 1"));
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(PowerHeroes.class).setup();
		PowerHeroes.Lua_Login("", "", 2);
		assertEquals(first[1], StartGame.untilLua(2).split(",,")[1]);
	}

	@Test
	public void loginWithoutTheServerShowsTheNetworkFaultAndLuaWaits() throws Exception {
		StandInServer.stop();
		try {
			PowerHeroes.Lua_Login("", "", 1);
			AlertDialog dialog = (AlertDialog) StartGame.untilDialog(ShadowDialog.getLatestDialog());
			assertEquals(controller.get().getString(R.string.com_weldavel_net_work_fault), shadowOf(dialog).getMessage());
			// No bridge log at all: Lua is never called while the server is down.
			assertTrue(ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").isEmpty());
		} finally {
			StandInServer.start();
		}
	}

	@Test
	public void submitExtendDataPutsOneSdkButtonOverTheGameAndKeepsThePayer() throws Exception {
		PowerHeroes game = controller.get();
		PowerHeroes.Lua_Login("", "", 1);
		String id = StartGame.untilLua(1).split(",,")[1];
		// Submitting twice checks that the button is added only once.
		PowerHeroes.Lua_SubmitExtendData("hero", "s1", "", "");
		PowerHeroes.Lua_SubmitExtendData("hero", "s1", "", "");
		ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
		int buttons = 0;
		for (int i = 0; i < decor.getChildCount(); i++) {
			buttons += POP.equals(decor.getChildAt(i).getTag()) ? 1 : 0;
		}
		assertEquals(1, buttons);
		// Payer row: the guest id, "1" for a guest, server s1, role hero.
		assertArrayEquals(new String[] { id, "1", "s1", "hero" },
				(String[]) ReflectionHelpers.getStaticField(NGamesAgent.class, "sRechargeUserInfo"));
		decor.findViewWithTag(POP).performClick();
		assertEquals(SelectBindActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();
		// Destroying the game removes the button.
		assertNull(decor.findViewWithTag(POP));
	}

	@Test
	public void lifecycleKeepsLoginWorkingAndDestroyDropsALoginUnderWay() throws Exception {
		// The lifecycle pass-throughs run first, to show login still works after them.
		controller.pause().stop().restart().resume();
		controller.configurationChange(new Configuration());
		controller.saveInstanceState(new Bundle());
		PowerHeroes.Lua_Login("", "", 1);
		StartGame.untilLua(1);
		PowerHeroes.Lua_Login("", "", 2);
		// Login 2 is under way, and its wait dialog is showing, when destroy clears the callback.
		final Dialog progress = ShadowDialog.getLatestDialog();
		controller.pause().stop().destroy();
		StartGame.until(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
		StartGame.settle();
		// The wait closes when the reply arrives, but Lua callback 2 is never called or released.
		assertFalse(StartGame.logged("Cocos2dxLuaJavaBridge", "release 2"));
	}
}

/*
 * Checks the three kinds of Lua_Share: "0" shares a link and "2" invites, and both hand Lua a
 * result and release its function. "1" shares a photo, which needs the Facebook app installed and
 * the file present under the app's files folder. Failures show a toast but neither call nor
 * release the Lua function. A photo chosen elsewhere comes back through onActivityResult to the
 * function stored in mnLuaShareCallbackFunction.
 */
package org.weldavel.taskforceheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.weldavel.game321sdk.util.NGamesAgent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private PowerHeroes game;

	@Before
	public void setUp() throws Exception {
		StartGame.phone();
		game = Robolectric.buildActivity(PowerHeroes.class).setup().get();
	}

	@Test
	public void linkShareAndInvitationHandLuaTheirResult() throws Exception {
		PowerHeroes.Lua_Share("0", "Task Force", "Join me", "http://game.example/", "http://game.example/icon.png", 1);
		assertEquals("share", StartGame.untilLua(1));
		assertTrue(StartGame.logged("Cocos2dxLuaJavaBridge", "release 1"));
		StartGame.untilToast("分享成功！");
		PowerHeroes.Lua_Share("2", "http://game.example/app", "http://game.example/preview.png", "", "", 2);
		assertEquals("invite", StartGame.untilLua(2));
	}

	@Test
	public void photoShareNeedsTheFacebookAppAndTheFile() throws Exception {
		PowerHeroes.Lua_Share("1", "shot.png", "", "", "", 3);
		// With no com.facebook.katana package installed, the share stops at the str_015 toast.
		StartGame.untilToast(game.getString(R.string.str_015));

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(game.getPackageManager()).installPackage(facebook);
		// The app is now installed, but the file is missing.
		PowerHeroes.Lua_Share("1", "missing.png", "", "", "", 4);
		StartGame.untilToast("分享失败！");

		// The name Lua passes is looked up under the app's files folder in DATA.
		File shot = new File(StartGame.DATA + "files/shot.png");
		shot.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(shot);
		// A real 4×4 PNG, so the file can be decoded as an image.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		PowerHeroes.Lua_Share("1", "shot.png", "", "", "", 5);
		assertEquals("share", StartGame.untilLua(5));
		// Failed shares 3 and 4 never freed their Lua functions.
		assertFalse(StartGame.logged("Cocos2dxLuaJavaBridge", "release 3"));
		assertFalse(StartGame.logged("Cocos2dxLuaJavaBridge", "release 4"));

		// a photo picked for sharing comes back as an activity result
		PowerHeroes.mnLuaShareCallbackFunction = 6;
		game.onActivityResult(NGamesAgent.REQUESTCODE_SHARE_PHOTOS, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
		assertEquals("share", StartGame.untilLua(6));
	}
}

package org.weldavel.taskforceheroes;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.fennotec.util.FailOrderCheck;
import com.fennotec.util.GooglePayUtil;
import com.weldavel.game321sdk.util.NGamesAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The start: Robolectric stands for the phone. It starts the stand-in servers, gives the device
 * what a phone has, puts in place what a finished first install leaves (the first install needs
 * the store's expansion file), runs the launcher until it starts the game, then starts the game
 * from that intent. Not part of the default test run: mvn test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	static final String DATA = "/data/data/org.weldavel.taskforceheroes/";

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		phone();
		play();
		installed();
		Intent game = launch();
		System.out.println("launcher started " + game.getComponent().getClassName());
		Robolectric.buildActivity(PowerHeroes.class, game).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Storage mounted with room to spare, a connected network, the stand-in servers; no game data yet. */
	static void phone() throws Exception {
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		delete(new File(DATA));
		// a new process: the game's statics start empty
		for (String field : new String[] { "plist", "userlist", "orderlist" }) {
			ReflectionHelpers.setStaticField(GooglePayUtil.class, field, null);
		}
		ReflectionHelpers.setStaticField(GooglePayUtil.class, "iap_is_ok", false);
		ReflectionHelpers.setStaticField(FailOrderCheck.class, "mThis", null);
		ReflectionHelpers.setStaticField(NGamesAgent.class, "sRechargeUserInfo", null);
	}

	/** Google Play's billing service, with nothing paid. */
	static PlayBillingStandIn play() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "BillingService";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(bind, info);
		PlayBillingStandIn billing = new PlayBillingStandIn(app());
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), billing);
		return billing;
	}

	/** What a finished first install leaves: the data folder with url.txt, the engine library, the launcher's records. */
	static File installed() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "PowerHeroes_EN");
		root.mkdirs();
		new File(DATA).mkdirs();
		ZipInputStream zip = new ZipInputStream(app().getAssets().open("Data.zip"));
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			Files.copy(zip, new File(e.getName().equals("url.txt") ? root.getPath() : DATA, e.getName()).toPath());
		}
		write(DATA + "ver.txt", AutoPatch.mVerNo);
		write(DATA + "path.txt", root.getPath() + "/");
		write(DATA + "bgplatform.txt", "NG_EN");
		return root;
	}

	/** Starts the launcher, printing its texts, and runs it until it starts the game; returns that intent. */
	static Intent launch() throws Exception {
		// its work is held back until the texts can be watched
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable work) {
				held.add(work);
			}
		});
		final AutoPatch launcher = Robolectric.buildActivity(AutoPatch.class).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(null);
		((TextView) launcher.findViewById(R.id.textViewInfo)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable text) {
				System.out.println("launcher: " + text);
			}
		});
		for (Runnable work : held) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(work);
		}
		until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(launcher).peekNextStartedActivity() != null;
			}
		});
		Intent game = shadowOf(launcher).getNextStartedActivity();
		assertNull("the game is started once", shadowOf(launcher).peekNextStartedActivity());
		return game;
	}

	/** Lets the main thread run until done, as the phone's would; 30 s at most. */
	static void until(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1);
		}
	}

	static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(msg)) {
				return true;
			}
		}
		return false;
	}

	/** Waits until Lua function fn is called, and returns what it was handed. */
	static String untilLua(final int fn) throws Exception {
		final String[] value = new String[1];
		until(new Callable<Boolean>() {
			public Boolean call() {
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
					if (item.msg.startsWith("call " + fn + " ")) {
						value[0] = item.msg.substring(("call " + fn + " ").length());
						return true;
					}
				}
				return false;
			}
		});
		return value[0];
	}

	static void untilToast(final String text) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Lets the app run for a while (about 300 ms), for what must not happen. */
	static void settle() throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(3);
		}
	}

	/** Waits for a dialog other than the one shown before. */
	static Dialog untilDialog(final Dialog before) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	static void write(String path, String text) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}

/*
 * Robolectric tests of the SDK's bind screens, SelectBindActivity, AccountBindingActivity and
 * RegisterActivity, run against StandInServer on 127.0.0.1. setUp registers a login callback that
 * records every UserInfo the SDK hands the game, so tests can check the message type (2 for bind,
 * 4 for register and bind), the user type and the id. Helpers type into a screen's account fields,
 * poll its hint text, and register an account straight over HTTP. Any test that stops the server
 * starts it again in finally, so later tests still reach it.
 */
package org.weldavel.taskforceheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.weldavel.game321sdk.AccountBindingActivity;
import com.weldavel.game321sdk.RegisterActivity;
import com.weldavel.game321sdk.SelectBindActivity;
import com.weldavel.game321sdk.tools.DBTools;
import com.weldavel.game321sdk.util.NGamesAgent;
import com.weldavel.game321sdk.util.UserInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BindScreensTest {
	/**
	 * Every UserInfo handed to the game, in arrival order; assertions read the newest one.
	 */
	private final List<UserInfo> logins = new CopyOnWriteArrayList<UserInfo>();

	@Before
	public void setUp() throws Exception {
		StartGame.phone();
		// A null activity is allowed because create keeps only the callback.
		NGamesAgent.create(null, new NGamesAgent.NGamesAgentCallBack() {
			public void onLogin(UserInfo userInfo) {
				logins.add(userInfo);
			}
		});
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setClass aims the given intent, with its extras, at the screen.
		return Robolectric.buildActivity(screen, intent.setClass(StartGame.app(), screen)).setup().get();
	}

	private static String started(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/** Types into the screen's account fields and taps its confirm button. */
	private static void send(Activity screen, String name, String password) {
		((TextView) screen.findViewById(R.id.input_account_edt)).setText(name);
		((TextView) screen.findViewById(R.id.input_password_edt)).setText(password);
		// right_button is each screen's confirm button.
		screen.findViewById(R.id.right_button).performClick();
	}

	private static void untilHint(final Activity screen, final String text) throws Exception {
		StartGame.until(new Callable<Boolean>() {
			public Boolean call() {
				// Passes once hint_tv shows exactly the expected text.
				return text.equals(((TextView) screen.findViewById(R.id.hint_tv)).getText().toString());
			}
		});
	}

	private static void registered(String name) throws Exception {
		// Registers the account with password "secret" by a direct POST, so the bind tests have an
		// existing account to use.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.PORT + "/sdk/register").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("username=" + name + "&password=secret").getBytes());
		assertEquals(200, c.getResponseCode());
	}

	/** The bind-success dialog shows, the guest is marked bound, the game heard message type type. */
	private void assertBound(Activity screen, int type) throws Exception {
		AlertDialog done = (AlertDialog) StartGame.untilDialog(ShadowDialog.getLatestDialog());
		assertEquals(screen.getString(R.string.com_weldavel_bind_success), shadowOf(done).getMessage());
		// A bind status of "1" marks the guest as bound.
		assertEquals("1", DBTools.getGuestBindStatus(screen));
		assertEquals(type, logins.get(logins.size() - 1).getMessageType());
	}

	/** The next login logs in the account kept by the last one. */
	private void assertKeptForNextLogin(Activity screen) throws Exception {
		// before is the index the next login will take; index before - 1 holds the bind or
		// register that toLogin should repeat.
		final int before = logins.size();
		NGamesAgent.toLogin(screen);
		StartGame.until(new Callable<Boolean>() {
			public Boolean call() {
				return logins.size() > before;
			}
		});
		// Message type 1 means a plain login, and the same id shows the kept account was used
		// rather than the guest.
		assertEquals(1, logins.get(before).getMessageType());
		assertEquals(logins.get(before - 1).getId(), logins.get(before).getId());
	}

	@Test
	public void selectBindOffersThreeWaysButNotToABoundGuest() throws Exception {
		SelectBindActivity select = open(SelectBindActivity.class, new Intent());
		select.findViewById(R.id.bind_game321_btn).performClick();
		assertEquals(AccountBindingActivity.class.getName(), started(select));
		select.findViewById(R.id.register_btn).performClick();
		// The register button passes registerType 1.
		assertEquals(1, shadowOf(select).getNextStartedActivity().getIntExtra("registerType", 0));
		assertEquals(View.VISIBLE, select.findViewById(R.id.bind_facebook_btn).getVisibility());

		// The guest record is created first, then marked bound.
		DBTools.getGuestId(select);
		DBTools.updateGuestBindStatus(select, "1");
		// With needCheckBind set, a bound guest sees none of the three buttons and gets the
		// already-bound hint.
		select = open(SelectBindActivity.class, new Intent().putExtra("needCheckBind", true));
		for (int id : new int[] { R.id.bind_game321_btn, R.id.register_btn, R.id.bind_facebook_btn }) {
			assertEquals(View.GONE, select.findViewById(id).getVisibility());
		}
		untilHint(select, select.getString(R.string.com_weldavel_already_bound));
	}

	@Test
	public void accountBindingChecksInputThenBindsTheGuest() throws Exception {
		String name = "p" + UUID.randomUUID();
		registered(name);
		AccountBindingActivity screen = open(AccountBindingActivity.class, new Intent());
		// Input is checked in order: an empty name shows the account hint, a missing password
		// shows the password hint without any dialog, a wrong password shows the server's text,
		// and the right one binds with message type 2.
		send(screen, "", "");
		untilHint(screen, screen.getString(R.string.com_weldavel_hint_input_account));
		send(screen, name, "");
		untilHint(screen, screen.getString(R.string.com_weldavel_hint_input_password));
		assertNull(ShadowDialog.getLatestDialog());
		send(screen, name, "wrong");
		untilHint(screen, "Wrong password.");
		send(screen, name, "secret");
		assertBound(screen, 2);
		assertKeptForNextLogin(screen);
		// With the server stopped, the fault appears in hint_tv rather than as a dialog.
		StandInServer.stop();
		try {
			send(screen, name, "secret");
			untilHint(screen, screen.getString(R.string.com_weldavel_net_work_fault));
		} finally {
			StandInServer.start();
		}
	}

	@Test
	public void accountBindingLeadsToRegisterResetPageAndBack() throws Exception {
		AccountBindingActivity screen = open(AccountBindingActivity.class, new Intent());
		// The left button opens registration with registerType 1 and intent_from 2, and closes the
		// binding screen.
		screen.findViewById(R.id.left_button).performClick();
		Intent register = shadowOf(screen).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		assertEquals(1, register.getIntExtra("registerType", 0));
		assertEquals(2, register.getIntExtra("intent_from", 0));
		assertTrue(screen.isFinishing());

		// Each pair is the language set and the code in the forgot-password page; fr leads to en,
		// zh_cn to zh, and zh_tw to tw.
		String[][] pages = { { "en", "en" }, { "fr", "en" }, { "th", "th" }, { "zh_cn", "zh" }, { "zh_tw", "tw" } };
		for (String[] page : pages) {
			NGamesAgent.setConfigLang(screen, page[0]);
			screen.findViewById(R.id.forgot_password).performClick();
			assertEquals("http://www.gameportal.example/" + page[1] + "/forget", shadowOf(screen).getNextStartedActivity().getDataString());
		}

		screen = open(AccountBindingActivity.class, new Intent());
		// Both the title back button and system back return to SelectBindActivity, the first with
		// needCheckBind set.
		screen.findViewById(R.id.title_back).performClick();
		assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("needCheckBind", false));
		screen = open(AccountBindingActivity.class, new Intent());
		screen.onBackPressed();
		assertEquals(SelectBindActivity.class.getName(), started(screen));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void registerBindsTheGuestOrShowsWhatIsWrong() throws Exception {
		String taken = "p" + UUID.randomUUID();
		registered(taken);
		// registerType 1: a taken name shows the server's text, and a fresh name registers and
		// binds with message type 4.
		RegisterActivity screen = open(RegisterActivity.class, new Intent().putExtra("registerType", 1));
		send(screen, "", "secret");
		untilHint(screen, screen.getString(R.string.com_weldavel_hint_input_account));
		send(screen, "new", "");
		untilHint(screen, screen.getString(R.string.com_weldavel_hint_input_password));
		send(screen, taken, "secret");
		untilHint(screen, "This account name is taken.");
		send(screen, "p" + UUID.randomUUID(), "secret");
		assertBound(screen, 4);
		assertKeptForNextLogin(screen);
	}

	@Test
	public void facebookBindsTheGuestWithTheLoginToken() throws Exception {
		SelectBindActivity select = open(SelectBindActivity.class, new Intent());
		// The Facebook button binds with the login token, and the game hears message type 2 with
		// user type "2".
		select.findViewById(R.id.bind_facebook_btn).performClick();
		assertBound(select, 2);
		assertEquals("2", logins.get(0).getUserType());
		assertKeptForNextLogin(select);

		TextView hint = (TextView) select.findViewById(R.id.hint_tv);
		// A null token is expected to show the server's missing-field text in the given hint view;
		// with the server down and no hint view, the fault is expected to show as a dialog.
		AccountBindingActivity.bindFaceBookAccount(select, 2, null, hint);
		untilHint(select, "Missing field.");
		StandInServer.stop();
		try {
			AccountBindingActivity.bindFaceBookAccount(select, 2, "token", null);
			AlertDialog fault = (AlertDialog) StartGame.untilDialog(ShadowDialog.getLatestDialog());
			assertEquals(select.getString(R.string.com_weldavel_net_work_fault), shadowOf(fault).getMessage());
		} finally {
			StandInServer.start();
		}
	}
}

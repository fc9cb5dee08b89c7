/*
 * Drives PowerHeroes' Google Play purchase path against PlayBillingStandIn and a local HTTP server
 * that plays the game server's purchase check. keysAndCheck runs once: it makes an RSA pair and
 * the server, which records each posted form in posted and answers with the current reply number.
 * Each test starts a phone, may let the store sign with the private key, and makes GooglePayUtil
 * verify with the public key. buy() carries Lua_DoPay through the store's screen back to
 * onActivityResult. Tests then wait for toasts, posted forms, what the store still owns, or the
 * saved failOrders.json.
 */
package org.weldavel.taskforceheroes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayBillingStandIn;
import com.fennotec.util.FailOrderCheck;
import com.fennotec.util.GooglePayUtil;
import com.fennotec.util.Order;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * Generated once per class, so every test signs and verifies with the same pair unless it
	 * swaps the public key.
	 */
	private static KeyPair keys;
	/** The game server's purchase check, answering what the test sets. */
	private static String checkUrl;
	/**
	 * The handler runs on the HTTP server's own thread while the test reads, so the list must
	 * allow concurrent access.
	 */
	private static final List<Map<String, String>> posted = new CopyOnWriteArrayList<Map<String, String>>();
	/**
	 * The server writes this number as the body of its reply; 0 leads to the credit toast, 5 leads
	 * to a warning, and 9 makes the game keep the order.
	 */
	private static int reply;

	private PlayBillingStandIn billing;
	private ActivityController<PowerHeroes> controller;
	private PowerHeroes game;

	@BeforeClass
	public static void keysAndCheck() throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Port 0 lets the system pick a free port, which is read back to build checkUrl.
		HttpServer check = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		check.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				posted.add(StandInServer.form(ex));
				StandInServer.reply(ex, 200, String.valueOf(reply).getBytes());
			}
		});
		check.start();
		checkUrl = "http://127.0.0.1:" + check.getAddress().getPort() + "/check";
	}

	@Before
	public void setUp() throws Exception {
		StartGame.phone();
		// posted and reply are static and outlive each test, so they are reset here.
		posted.clear();
		reply = 0;
	}

	/** The game on a phone with Google Play; it checks purchases with the key the store signs with when paid. */
	private void startGame(boolean paid) throws Exception {
		billing = StartGame.play();
		if (paid) {
			// Without a key the purchase screen cancels with response code 1, which is the unpaid
			// case.
			billing.sellWith(keys.getPrivate());
		}
		controller = Robolectric.buildActivity(PowerHeroes.class).setup();
		game = controller.get();
		checkWith(keys.getPublic());
	}

	private static void checkWith(PublicKey key) {
		// The key is passed as Base64 of its encoded form, without line breaks; idling lets any
		// work this call posted run before the test goes on.
		GooglePayUtil.initGooglePay(Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lua buys gp_001; the store's screen answers and its result reaches the game, as Android hands it over. */
	private void buy() throws Exception {
		// Sku, price and uid are joined by commas; the asserts below find gp_001, 4.99 and u1 in
		// what reaches the check and the tracking. checkUrl is the address the game posts to, and
		// 7 is the Lua function.
		PowerHeroes.Lua_DoPay("gp_001,4.99,u1", checkUrl, 7);
		ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
		// Sending the recorded request fires the store's PendingIntent, which the app's shadow
		// records as a started activity.
		request.send();
		Activity store = Robolectric.buildActivity(PlayBillingStandIn.PurchaseScreen.class,
				shadowOf(StartGame.app()).getNextStartedActivity()).create().get();
		game.onActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
	}

	/** The player bought sku earlier and the game never consumed it. */
	private static void heldPurchase(String sku) {
		// create() runs onCreate, which sells through the current billing object, so a key must
		// already be set; the uid u2 in the payload lets tests tell this purchase from Lua's u1.
		Robolectric.buildActivity(PlayBillingStandIn.PurchaseScreen.class, new Intent().putExtra("sku", sku)
				.putExtra("payload", "{\"uid\":\"u2\",\"server_id\":\"s1\",\"price\":\"0.99\"}")).create();
	}

	private int owned() {
		// Counts the skus the store still holds; a consumed purchase drops out.
		return billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
	}

	@Test
	public void unpaidPurchaseEndsNotBought() throws Exception {
		startGame(false);
		buy();
		StartGame.settle();
		assertTrue(posted.isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paidPurchaseIsConsumedCheckedAndCredited() throws Exception {
		startGame(true);
		buy();
		StartGame.untilToast(game.getString(R.string.str_013));
		Map<String, String> form = posted.get(0);
		assertEquals("gp_001", new JSONObject(form.get("content")).getString("productId"));
		assertEquals("u1", form.get("uid"));
		assertEquals("", form.get("region"));
		assertEquals("1", form.get("flag"));
		assertTrue(form.get("sign").length() > 0);
		// The purchase was consumed in the store, not just checked.
		assertEquals(0, owned());
		assertTrue(StartGame.logged("AppsFlyer", "event purchase 4.99"));
	}

	@Test
	public void checkRepliesOneToEightWarnAndNineKeepsTheOrderUntilPause() throws Exception {
		startGame(true);
		reply = 5;
		buy();
		// With reply 5 the warning toast is str_014 followed by "0)".
		StartGame.untilToast(game.getString(R.string.str_014) + "0)");
		reply = 9;
		buy();
		StartGame.until(new Callable<Boolean>() {
			public Boolean call() {
				return FailOrderCheck.GetInstance().isHave();
			}
		});
		// Pausing is what writes the kept orders to failOrders.json.
		controller.pause();
		JSONObject order = new JSONArray(StartGame.read(new File(game.getFilesDir(), "PowerHeroes_EN/failOrders.json").getPath()))
				.getJSONObject(0);
		assertEquals(GooglePayUtil.ERR_ORDER_SERVER_ERR, order.getString("orderState"));
		// The second buy's form is at index 1, and the kept order carries that form's orderId.
		assertEquals(new JSONObject(posted.get(1).get("content")).getString("orderId"), order.getString("order_id"));
		assertEquals("4.99", order.getString("price"));
	}

	@Test
	public void withoutGooglePlayPayingShowsTheNotice() throws Exception {
		// play() is never called, so no billing service resolves for the game.
		game = Robolectric.buildActivity(PowerHeroes.class).setup().get();
		PowerHeroes.Lua_DoPay("gp_001,4.99,u1", checkUrl, 7);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.str_009), shadowOf(dialog).getTitle());
		assertEquals(game.getString(R.string.str_012), shadowOf(dialog).getMessage());
	}

	@Test
	public void purchaseWhoseSignatureFailsIsNotConsumed() throws Exception {
		startGame(true);
		// A fresh pair's public key cannot verify the store's signature, so the item stays owned
		// and nothing is posted.
		checkWith(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
		buy();
		StartGame.settle();
		assertEquals(1, owned());
		assertTrue(posted.isEmpty());
	}

	@Test
	public void alreadyOwnedProductIsConsumedAndChecked() throws Exception {
		startGame(true);
		// Held before paying, so getBuyIntent answers 7; the game then consumes and checks the
		// held item, which is why the form carries u2.
		heldPurchase("gp_001");
		PowerHeroes.Lua_DoPay("gp_001,4.99,u1", checkUrl, 7);
		StartGame.untilToast(game.getString(R.string.str_013));
		assertEquals("u2", posted.get(0).get("uid"));
		assertEquals(0, owned());
	}

	@Test
	public void afterLoginHeldPurchasesAreConsumedAndChecked() throws Exception {
		startGame(true);
		PowerHeroes.Lua_Login("", "", 1);
		StartGame.untilLua(1);
		heldPurchase("gp_002");
		// as an earlier Lua_DoPay of this session left it
		game.SDK_CallBackURL = checkUrl;
		// With "zod" as the third value nothing is consumed within settle; the same call with ""
		// below clears the held purchase.
		PowerHeroes.Lua_SubmitExtendData("hero", "s1", "zod", "");
		StartGame.settle();
		assertEquals(1, owned());
		PowerHeroes.Lua_SubmitExtendData("hero", "s1", "", "");
		StartGame.untilToast(game.getString(R.string.str_013));
		assertEquals("u2", posted.get(0).get("uid"));
		assertEquals(0, owned());
	}

	@Test
	public void afterLoginSavedOrdersArePostedAgainAndDroppedWhenCredited() throws Exception {
		startGame(false);
		PowerHeroes.Lua_Login("", "", 1);
		StartGame.untilLua(1);
		Order order = new Order();
		order.setOrderId("GPA.saved-1");
		order.setOrderState(GooglePayUtil.ERR_ORDER_SERVER_ERR);
		order.setUid("u3");
		order.setRegion("s1");
		order.setContent("{\"orderId\":\"GPA.saved-1\"}");
		order.setSignature("signature");
		order.setPrice("1.99");
		String saved = new File(game.getFilesDir(), "PowerHeroes_EN/failOrders.json").getPath();
		// The saved file holds a JSON array containing this one order.
		StartGame.write(saved, "[" + order + "]");
		// the stand-in's check, as an earlier Lua_DoPay of this session left it
		game.SDK_CallBackURL = "http://127.0.0.1:" + StandInServer.PORT + "/pay";
		PowerHeroes.Lua_SubmitExtendData("hero", "s1", "", "");
		StartGame.untilToast(game.getString(R.string.str_013));
		controller.pause();
		// After the credit, the next pause saves an empty list.
		assertEquals("[]", StartGame.read(saved));
	}
}

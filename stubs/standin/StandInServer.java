/*
 * Stand-in for the three servers the game talks to (none of them is part of this repository), on
 * 127.0.0.1:18321, the address that url.txt in Data.zip and the string com_weldavel_server_url name:
 *   /update/  the update server: the files under updateRoot (stubs/update)
 *   /sdk/     the account SDK's server: guestLogin, game321Login, register, facebookLogin; accounts
 *             are kept in memory, and a login, registration or Facebook login given a guestId binds
 *             that guest to the account
 *   /pay      the game's purchase check: answers 0 when it credits the order, 1 for a missing field,
 *             2 for an order already credited
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StandInServer {
	public static final int PORT = 18321;
	public static File updateRoot = new File("stubs/update");
	private static HttpServer sServer;

	// by name, by Facebook token and by guest id; each account is {id, name, password, token}
	private final Map<String, String[]> mByName = new HashMap<String, String[]>();
	private final Map<String, String[]> mByFacebook = new HashMap<String, String[]>();
	private final Map<String, String[]> mByGuest = new HashMap<String, String[]>();
	private final Set<String> mCredited = new HashSet<String>();
	private int mAccounts = 0;

	/** Starts the server once; the same one is returned after. */
	public static synchronized HttpServer start() throws IOException {
		if (sServer == null) {
			final StandInServer s = new StandInServer();
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			sServer.setExecutor(Executors.newCachedThreadPool());
			sServer.createContext("/update/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					File f = new File(updateRoot, ex.getRequestURI().getPath().substring("/update/".length()));
					if (f.isFile()) {
						reply(ex, 200, Files.readAllBytes(f.toPath()));
					} else {
						reply(ex, 404, "not found".getBytes("UTF-8"));
					}
				}
			});
			sServer.createContext("/sdk/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					String action = ex.getRequestURI().getPath().substring("/sdk/".length());
					reply(ex, 200, s.account(action, form(ex)).toString().getBytes("UTF-8"));
				}
			});
			sServer.createContext("/pay", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					reply(ex, 200, String.valueOf(s.pay(form(ex))).getBytes("UTF-8"));
				}
			});
			sServer.start();
		}
		return sServer;
	}

	/** Stops the server, so it cannot be reached until started again (with no accounts). */
	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	synchronized JSONObject account(String action, Map<String, String> f) {
		try {
			String[] account;
			String guestId = f.get("guestId");
			if ("guestLogin".equals(action) && guestId != null) {
				account = mByGuest.get(guestId);
				if (account == null) {
					account = newAccount("guest" + (mAccounts + 1), "");
					mByGuest.put(guestId, account);
				}
				return answer(0, "ok", account);
			} else if ("game321Login".equals(action) && f.get("username") != null && f.get("password") != null) {
				account = mByName.get(f.get("username"));
				if (account == null) {
					return answer(1001, "This account does not exist.", null);
				}
				if (!account[2].equals(f.get("password"))) {
					return answer(1002, "Wrong password.", null);
				}
			} else if ("register".equals(action) && f.get("username") != null && f.get("password") != null) {
				if (mByName.containsKey(f.get("username"))) {
					return answer(1003, "This account name is taken.", null);
				}
				account = newAccount(f.get("username"), f.get("password"));
				mByName.put(account[1], account);
			} else if ("facebookLogin".equals(action) && f.get("token") != null) {
				account = mByFacebook.get(f.get("token"));
				if (account == null) {
					account = newAccount("fb" + (mAccounts + 1), "");
					mByFacebook.put(f.get("token"), account);
				}
			} else {
				return answer(1000, "Missing field.", null);
			}
			if (guestId != null) {
				mByGuest.put(guestId, account);
			}
			return answer(0, "ok", account);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String[] newAccount(String name, String password) {
		mAccounts++;
		return new String[] { String.valueOf(100000 + mAccounts), name, password, UUID.randomUUID().toString() };
	}

	private static JSONObject answer(int code, String msg, String[] account) throws Exception {
		JSONObject json = new JSONObject().put("code", code).put("msg", msg);
		if (account != null) {
			json.put("data", new JSONObject().put("id", account[0]).put("name", account[1])
					.put("token", account[3]).put("email", JSONObject.NULL));
		}
		return json;
	}

	synchronized int pay(Map<String, String> f) {
		for (String field : new String[] { "content", "uid", "region", "sign" }) {
			if (f.get(field) == null || f.get(field).isEmpty()) {
				return 1;
			}
		}
		try {
			return mCredited.add(new JSONObject(f.get("content")).getString("orderId")) ? 0 : 2;
		} catch (Exception e) {
			return 1;
		}
	}

	public static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return f;
	}

	public static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}

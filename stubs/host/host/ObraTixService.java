/*
 * Stand-in for the ObraTix account, order and collect service, which cannot be had here (a sign-in
 * and billing service is not rebuilt). It runs on this machine over HTTP and answers the SDK's
 * signed GET requests from what it is sent: accounts in memory, activation codes from a list given
 * at start, tokens that expire after the lifetime given at start, zones, orders, and the collect
 * events. Billing is not rebuilt either: every order is unpaid unless the caller's own markPaid says
 * otherwise.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

public class ObraTixService {
	static class Account {
		int mid;
		String name;
		String password;
	}

	static class Session {
		Account account;
		long expires; // epoch seconds
	}

	private final HttpServer server;
	private final String appId;
	private final String appKey;
	private final long lifetimeSeconds;
	private final Set<String> codes;
	private final Set<String> usedCodes = new HashSet<String>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Session> tokens = new HashMap<String, Session>();
	private final Map<String, Account> partnerKeys = new HashMap<String, Account>();
	private final Set<String> paidOrders = new HashSet<String>();
	private int nextMid = 10001;
	/** Zone and role last told for each user id. */
	public final Map<Integer, Map<String, String>> zones = new HashMap<Integer, Map<String, String>>();
	/** Orders by trade number, with the fields they were created with. */
	public final Map<String, Map<String, String>> orders = new HashMap<String, Map<String, String>>();
	/** The collect events, in the order they came. */
	public final List<Map<String, String>> collected = new ArrayList<Map<String, String>>();

	public ObraTixService(int port, String appId, String appKey, long lifetimeSeconds, String... activationCodes) throws Exception {
		this.appId = appId;
		this.appKey = appKey;
		this.lifetimeSeconds = lifetimeSeconds;
		this.codes = new HashSet<String>(Arrays.asList(activationCodes));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addAccount(String name, String password) {
		Account account = new Account();
		account.mid = nextMid++;
		account.name = name;
		account.password = password;
		accounts.put(name, account);
	}

	/** The access key the partner app hands over once the user authorised the game. */
	public synchronized String partnerAccessKey(String name) {
		String key = UUID.randomUUID().toString();
		partnerKeys.put(key, accounts.get(name));
		return key;
	}

	/** Billing's answer for an order; only the caller's own call makes it paid. */
	public synchronized void markPaid(String outTradeNo) {
		paidOrders.add(outTradeNo);
	}

	private void handle(HttpExchange exchange) {
		try {
			Map<String, String> params = new TreeMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			JSONObject answer;
			synchronized (this) {
				answer = answer(exchange.getRequestURI().getPath(), params);
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private JSONObject answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("/collect")) {
			collected.add(p);
			return code(0);
		}
		if (!appId.equals(p.get("appkey"))) {
			return code(-1);
		}
		if (!sign(p).equals(p.get("sign"))) {
			return code(-3);
		}
		Session session = tokens.get(p.get("access_key"));
		boolean valid = session != null && session.expires * 1000L > System.currentTimeMillis();
		Account account = accounts.get(p.get("username"));
		switch (path) {
		case "/api/login":
			if (account == null) {
				return code(500003);
			}
			return account.password.equals(p.get("pwd")) ? auth(account) : code(500002);
		case "/api/register":
			if (account != null) {
				return code(500008);
			}
			addAccount(p.get("username"), p.get("pwd"));
			return auth(accounts.get(p.get("username")));
		case "/api/activate":
			if (!valid) {
				return code(-2);
			}
			if (usedCodes.contains(p.get("code"))) {
				return code(500011);
			}
			if (!codes.remove(p.get("code"))) {
				return code(500010);
			}
			usedCodes.add(p.get("code"));
			return auth(session.account);
		case "/api/authorize":
			Account partner = partnerKeys.remove(p.get("access_key"));
			return partner == null ? code(-2) : auth(partner);
		case "/api/refresh":
			Session old = tokens.remove(p.get("refresh_token"));
			return old == null ? code(-2) : auth(old.account);
		case "/api/zone":
			if (!valid || !String.valueOf(session.account.mid).equals(p.get("uid"))) {
				return code(-2);
			}
			zones.put(session.account.mid, p);
			return code(0);
		case "/api/pay/create":
			if (!valid) {
				return code(-2);
			}
			String tradeNo = "BS" + (orders.size() + 1);
			orders.put(tradeNo, p);
			return code(0).put("trade_no", tradeNo);
		case "/api/pay/query":
			if (!valid) {
				return code(-2);
			}
			Map<String, String> order = orders.get(p.get("trade_no"));
			if (order == null) {
				return code(-404);
			}
			return code(0).put("paid", paidOrders.contains(order.get("out_trade_no")));
		default:
			return code(-404);
		}
	}

	private static JSONObject code(int code) throws Exception {
		return new JSONObject().put("code", code);
	}

	private JSONObject auth(Account account) throws Exception {
		Session session = new Session();
		session.account = account;
		session.expires = System.currentTimeMillis() / 1000L + lifetimeSeconds;
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, session);
		return code(0).put("mid", String.valueOf(account.mid)).put("uname", account.name)
				.put("access_key", token).put("expires", String.valueOf(session.expires))
				.put("face", "").put("big_face", "");
	}

	/** MD5 over the sorted, escaped query without the sign, followed by the app key. */
	private String sign(Map<String, String> params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getKey().equals("sign")) {
				continue;
			}
			String value = URLEncoder.encode(param.getValue(), "UTF-8").replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~").replace("!", "%21").replace("(", "%28").replace(")", "%29").replace("'", "%27");
			query.append(query.length() > 0 ? "&" : "").append(param.getKey().toLowerCase()).append('=').append(value);
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(query.toString().getBytes(StandardCharsets.UTF_8));
		md5.update(appKey.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			hex.append(String.format("%02x", b & 255));
		}
		return hex.toString();
	}
}

/*
 * Stand-in for the app's back end, which can't be had: the server behind app.example,
 * app-host.example and update.example, port 20000 (stubs/hosts points those names at this
 * machine). Tests start it in their own process; `stubs/start` runs it through main().
 * Its data (accounts, the latest release, the pay account) is stubs/backend-data.properties;
 * the files below stubs/files are served by GET at /xsimple/<path>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class BackendServer {

	public static final int PORT = 20000;

	/** The stand-in's data, read from its file at each start. */
	public static Properties data;

	/** userId -> time of the user's first registration */
	private static Map<String, String> regTimes;
	/** device totken -> userId logged in on it */
	private static Map<String, String> devices;

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		data = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream("stubs/backend-data.properties"), StandardCharsets.UTF_8)) {
			data.load(in);
		}
		regTimes = new ConcurrentHashMap<>();
		devices = new ConcurrentHashMap<>();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/xsimple/api/login", handler(BackendServer::login));
		server.createContext("/xsimple/api/v1/phone/info", handler(BackendServer::phoneInfo));
		server.createContext("/xsimple/api/v1/pay/order", handler(BackendServer::payOrder));
		server.createContext("/xsimple/", BackendServer::file);
		server.createContext("/xsimple/vcard/discern", new VCardHandler());
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("back-end stand-in on port " + PORT);
	}

	interface Api {
		JSONObject answer(Map<String, String> form, HttpExchange ex) throws Exception;
	}

	/** Reads the posted form, answers the api's JSON. */
	private static HttpHandler handler(Api api) {
		return ex -> {
			try {
				Map<String, String> form = new HashMap<>();
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String pair : body.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
				byte[] out = api.answer(form, ex).toString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		};
	}

	private static JSONObject refuse(String msg) throws Exception {
		return new JSONObject().put("status", "false").put("msg", msg);
	}

	private static JSONObject success() throws Exception {
		return new JSONObject().put("status", "success");
	}

	private static JSONObject login(Map<String, String> form, HttpExchange ex) throws Exception {
		String user = form.getOrDefault("user", "");
		if (user.isEmpty()) {
			return refuse("用户名不能为空");
		}
		String password = data.getProperty("account." + user);
		if (password == null || !password.equals(form.get("password"))) {
			return refuse("用户名或密码错误");
		}
		ex.getResponseHeaders().add("Set-Cookie", "XSESSIONID=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/xsimple");
		return success().put("user", user);
	}

	private static JSONObject phoneInfo(Map<String, String> form, HttpExchange ex) throws Exception {
		JSONObject parm = new JSONObject(form.getOrDefault("jsonparm", "{}"));
		String xtype = parm.optString("xtype");
		if ("checkVersion".equals(xtype)) {
			String latest = data.getProperty("latest.version");
			JSONObject answer = success().put("version", latest);
			if (compareVersion(latest, parm.optString("version")) > 0) {
				answer.put("vf", data.getProperty("latest.vf")).put("newUrl", data.getProperty("latest.apk"));
			}
			return answer;
		} else if ("mdmRegisterInfo".equals(xtype)) {
			String userId = parm.optString("userId");
			regTimes.putIfAbsent(userId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			devices.put(parm.optString("totken"), userId);
			return success().put("regTime", regTimes.get(userId));
		} else if ("logOut".equals(xtype)) {
			devices.remove(parm.optString("totken"));
			return success();
		}
		return refuse("未知的请求类型: " + xtype);
	}

	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(number(x, i), number(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A WeChat pay order: prepared from the order posted, signed with the merchant's key. */
	private static JSONObject payOrder(Map<String, String> form, HttpExchange ex) throws Exception {
		String orderNo = form.getOrDefault("orderNo", "");
		String totalFee = form.getOrDefault("total_fee", "");
		if (orderNo.isEmpty() || totalFee.isEmpty()) {
			return refuse("订单号或金额为空");
		}
		String appid = data.getProperty("pay.appid");
		String partnerid = data.getProperty("pay.partnerid");
		String prepayid = "wx" + md5(partnerid + "|" + orderNo + "|" + totalFee).substring(0, 28);
		String noncestr = UUID.randomUUID().toString().replace("-", "");
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String sign = md5("appid=" + appid + "&noncestr=" + noncestr + "&package=Sign=WXPay&partnerid=" + partnerid
				+ "&prepayid=" + prepayid + "&timestamp=" + timestamp + "&key=" + data.getProperty("pay.key")).toUpperCase();
		return success().put("appid", appid).put("partnerid", partnerid).put("prepayid", prepayid)
				.put("package", "Sign=WXPay").put("noncestr", noncestr).put("timestamp", timestamp).put("sign", sign);
	}

	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** GET /xsimple/<path>: the bytes of stubs/files/<path>. */
	private static void file(HttpExchange ex) throws IOException {
		File base = new File("stubs/files").getCanonicalFile();
		File f = new File(base, ex.getRequestURI().getPath().substring("/xsimple/".length())).getCanonicalFile();
		if (!"GET".equals(ex.getRequestMethod()) || !f.isFile() || !f.toPath().startsWith(base.toPath())) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, f.length());
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(f.toPath(), out);
			}
		}
		ex.close();
	}
}

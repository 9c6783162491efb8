/*
 * Stand-in for the app's server: the REST API under /bratmholterserver, the page server (daily and
 * monthly history, instructions, disclaimer) and the diagnostic-report endpoint, on 127.0.0.1 with
 * all state in memory. Every reply is worked out from that state; tests seed and read it through
 * the public methods and play the SMS through lastCode.
 */
package com.renmenia.android.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FakeServer {
	public static final String API = "/bratmholterserver";
	/** SamplingMode value the pages read as the feet mode (parts 2/3); any other value is the chest (0/1). */
	public static final String PELMATIC = "1";
	private static final int PAGE = 10;
	private static final double FEVER = 37.3;
	private static final long CODE_TTL = 10 * 60 * 1000;

	private final Gson gson = new Gson();
	private final Random random = new Random();
	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	private final Map<String, String> sessions = new HashMap<>(); // sid -> username
	private final Map<String, String[]> codes = new HashMap<>(); // purpose/phone -> {code, issued}
	private final Map<String, String> lastCodes = new HashMap<>();
	private final Map<String, String> cards = new HashMap<>(); // card -> check code, null once used
	private final Map<String, List<String>> menses = new HashMap<>();
	private final Map<String, Map<String, JsonObject>> rows = new HashMap<>();
	private final Map<String, Map<String, JsonObject>> hardware = new HashMap<>();
	private final List<JsonObject> messages = new ArrayList<>();
	private final List<JsonObject> help = new ArrayList<>();
	private final List<JsonObject> feedbacks = new ArrayList<>();
	private final List<Map<String, String>> reports = new ArrayList<>();
	private final Map<String, String> pushIds = new HashMap<>();
	private final Map<String, Fw> firmware = new HashMap<>();
	private final Map<String, String[]> tokens = new LinkedHashMap<>(); // token -> {hw, fw, done}
	private final String instructions = "<p>将左右两个体温计佩戴在胸部或足部，登录后在设备页扫描并绑定；"
			+ "温度页显示实时曲线，历史页查看每日和每月的记录。</p>";
	private final String disclaimer = "<p>本应用的测量结果仅供参考，不能代替医生的诊断。</p>";
	private String latestVersion = "", minVersion = "", updateURL = "", serverDownMsg;
	private long clockSkew;
	private HttpServer http;
	private String meth, path;
	private String[] g;

	private static class Fw {
		String version, desc;
		boolean forced;
		final Map<String, byte[]> img = new LinkedHashMap<>();
	}

	/** Starts on the loopback port the build names (else a free one), sets the properties MyConstants reads, returns the origin. */
	public String start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("renmenia.port", 0)), 0);
		http.createContext("/", this::serve);
		http.start();
		String o = origin();
		System.setProperty("renmenia.base_url", o + API);
		System.setProperty("renmenia.php_url", o + "/");
		System.setProperty("renmenia.online_domain", o);
		return o;
	}

	public String origin() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Object r;
			synchronized (this) {
				meth = ex.getRequestMethod();
				path = ex.getRequestURI().getPath();
				r = route(query(ex.getRequestURI().getRawQuery()),
						new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
						ex.getRequestHeaders().getFirst("Host"));
			}
			if (r == null) {
				status = 404;
				out = new byte[0];
			} else if (r instanceof byte[]) {
				type = "application/octet-stream";
				out = (byte[]) r;
			} else {
				if (r instanceof String) type = "text/html; charset=utf-8";
				out = (r instanceof String ? (String) r : gson.toJson((JsonElement) r)).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0) ex.getResponseBody().write(out);
		ex.close();
	}

	private boolean on(String method, String re) {
		Matcher m = Pattern.compile(re).matcher(path);
		if (!meth.equals(method) || !m.matches()) return false;
		g = new String[m.groupCount() + 1];
		for (int i = 0; i <= m.groupCount(); i++) g[i] = m.group(i);
		return true;
	}

	private Object route(Map<String, String> q, String body, String host) throws Exception {
		if (on("POST", "/interface/common/logFeedBack\\.php")) {
			Map<String, String> r = query(body);
			r.put("time", String.valueOf(System.currentTimeMillis()));
			reports.add(r);
			return ok(null);
		}
		if (on("GET", "/html5/new_test/index\\.php")) return dayPage(q);
		if (on("GET", "/html5/new_month_test/index\\.php")) return monthPage(q);
		if (on("GET", "/html5/new/help\\.html")) return html("使用说明", instructions);
		if (on("GET", "/demo/disclaimer\\.php")) return html("免责条款", disclaimer);
		if (!path.startsWith(API)) return null;
		path = path.substring(API.length());
		if (on("GET", "/?")) return urlSet("http://" + host);
		if (on("GET", "/updateinfo")) {
			JsonObject v = new JsonObject();
			v.addProperty("latestVersion", latestVersion);
			v.addProperty("forceUpdate", compare(q.get("version"), minVersion) < 0);
			v.addProperty("updateURL", updateURL);
			return ok(v);
		}
		if (on("POST", "/users/([^/]+)/login")) return login(g[1], q);
		if (on("GET", "/servertime")) return ok(System.currentTimeMillis() + clockSkew);
		if (on("DELETE", "/users/login/([^/]+)")) {
			sessions.values().removeIf(g[1]::equals);
			pushIds.remove(g[1]);
			return ok(null);
		}
		if (on("POST", "/v2/users/([^/]+)/pushid/([^/]+)")) {
			if (!owns(q, g[1])) return denied();
			pushIds.put(g[1], g[2]);
			return ok(null);
		}
		if (on("GET", "/firmwareupdateinfo")) return checkFirmware(q.get("hardware"), q.get("firmware"));
		if (on("GET", "/firmwarefile/([^/]+)")) {
			String[] t = tokens.get(q.get("updatetoken"));
			Fw f = t == null ? null : firmware.get(t[0]);
			boolean valid = f != null && t[0].equals(q.get("hardware")) && t[1].equals(q.get("firmware")) && t[1].equals(f.version);
			return valid ? f.img.get(q.get("part") + "_" + q.get("v")) : null;
		}
		if (on("POST", "/firmwareupdateinfo/([^/]+)")) {
			String[] t = tokens.get(g[1]);
			if (t == null) return err(404, "升级令牌无效");
			t[2] = "done";
			return ok(null);
		}
		if (on("POST", "/hardwareinfo/([^/]+)")) {
			if (!owns(q, g[1])) return denied();
			JsonObject h = JsonParser.parseString(body).getAsJsonObject();
			h.addProperty("updated", System.currentTimeMillis());
			hardware.computeIfAbsent(g[1], k -> new LinkedHashMap<>()).put(str(h, "mac"), h);
			return ok(null);
		}
		if (on("POST", "/v2/temperaturedatas/([^/]+)")) return upload(g[1], q, body);
		if (on("GET", "/users/helplists")) return sessions.containsKey(q.get("sid")) ? ok(page(help, q)) : denied();
		if (on("GET", "/users/([^/]+)/(registration|forgettingpwd)/verifycode")) return sendCode(g[1], g[2]);
		if (on("POST", "/users")) return register(q, JsonParser.parseString(body).getAsJsonObject());
		if (on("PUT", "/users/([^/]+)")) return updateUser(g[1], q.get("pwd"), JsonParser.parseString(body).getAsJsonObject());
		if (on("POST", "/users/([^/]+)/menses")) {
			if (!owns(q, g[1])) return denied();
			menses.computeIfAbsent(g[1], k -> new ArrayList<>()).add(q.get("date"));
			users.get(g[1]).addProperty("lastMensesDate", Long.parseLong(q.get("date")));
			return ok(null);
		}
		if (on("GET", "/users/([^/]+)/verifycodevalidity/([^/]+)"))
			return codeOk(g[1], q.get("util"), g[2]) ? ok(null) : err(1004, "验证码错误或已过期");
		if (on("PUT", "/users/([^/]+)/resetingnewpwd/([^/]+)")) {
			if (!codeOk(g[1], "forgettingpwd", g[2])) return err(1004, "验证码错误或已过期");
			users.get(g[1]).addProperty("encryptedPassword", q.get("pwd"));
			codes.remove("forgettingpwd/" + g[1]);
			sessions.values().removeIf(g[1]::equals);
			return ok(null);
		}
		if (on("POST", "/users/([^/]+)/feedbacks")) {
			if (!owns(q, g[1])) return denied();
			JsonObject f = JsonParser.parseString(body).getAsJsonObject();
			if (str(f, "feedback").trim().isEmpty()) return err(1006, "反馈内容不能为空");
			f.addProperty("username", g[1]);
			f.addProperty("time", System.currentTimeMillis());
			feedbacks.add(f);
			return ok(null);
		}
		if (on("GET", "/messages/([^/]+)")) {
			if (!owns(q, g[1])) return denied();
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject m : messages)
				if (g[1].equals(str(m, "cellphone")) && !m.get("deleted").getAsBoolean() && str(m, "msgType").equals(q.get("msgtype"))) l.add(m);
			l.sort(Comparator.comparingLong((JsonObject m) -> m.get("createDatetime").getAsLong())
					.thenComparingInt(m -> m.get("mid").getAsInt()).reversed());
			return ok(page(l, q));
		}
		if (on("PUT", "/messages/(\\d+)/read")) {
			JsonObject m = message(g[1]);
			if (m == null) return err(404, "消息不存在");
			if (!owns(q, str(m, "cellphone"))) return denied();
			m.addProperty("hasRead", true);
			return ok(null);
		}
		if (on("DELETE", "/messages/(\\d+)")) {
			JsonObject m = message(g[1]);
			if (m == null) return err(404, "消息不存在");
			m.addProperty("deleted", true);
			return ok(new JsonArray());
		}
		if (on("GET", "/messages/([^/]+)/datetime/([^/]+)")) {
			boolean foot = "foot".equals(q.get("measurepart"));
			return ok(report(g[1], day(g[2]), foot ? "2" : "0", foot ? "3" : "1"));
		}
		return null;
	}

	private JsonObject urlSet(String o) {
		JsonObject u = new JsonObject();
		for (String k : new String[] { "userBaseURL", "temperatureDataBaseURL", "messageBaseURL", "hardwareBaseURL" })
			u.addProperty(k, o + API);
		u.addProperty("isServerDown", serverDownMsg != null);
		u.addProperty("serverDownMsg", serverDownMsg == null ? "" : serverDownMsg);
		u.addProperty("showTemperatureURL", o + "/html5/new_test/index.php");
		u.addProperty("showHelpPageURL", o + "/html5/new/help.html");
		return u;
	}

	private JsonObject login(String account, Map<String, String> q) {
		JsonObject u = users.get(account);
		if (u == null) return err(1002, "该手机号未注册");
		String ts = q.get("timestamp");
		if (ts == null || !md5(str(u, "encryptedPassword") + ts).equalsIgnoreCase(q.get("token"))) return err(1003, "密码错误");
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, account);
		JsonObject r = u.deepCopy();
		r.addProperty("sessionid", sid);
		return ok(r);
	}

	private JsonObject sendCode(String phone, String purpose) {
		boolean reg = purpose.equals("registration");
		if (reg == users.containsKey(phone)) return err(reg ? 1001 : 1002, reg ? "该手机号已注册" : "该手机号未注册");
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(purpose + "/" + phone, new String[] { code, String.valueOf(System.currentTimeMillis()) });
		lastCodes.put(phone, code);
		return ok(null);
	}

	private boolean codeOk(String phone, String purpose, String code) {
		String[] c = codes.get(purpose + "/" + phone);
		return c != null && c[0].equals(code) && System.currentTimeMillis() - Long.parseLong(c[1]) < CODE_TTL;
	}

	private JsonObject register(Map<String, String> q, JsonObject u) {
		String phone = str(u, "username"), card = str(u, "userMemberCard"), check = q.get("checksum");
		if (users.containsKey(phone)) return err(1001, "该手机号已注册");
		if (!codeOk(phone, "registration", q.get("verifycode"))) return err(1004, "验证码错误或已过期");
		boolean cardOk = cards.isEmpty() ? !card.isEmpty() && check != null && !check.isEmpty() : check != null && check.equals(cards.get(card));
		if (!cardOk) return err(1005, "会员卡号或校验码错误");
		if (!cards.isEmpty()) cards.put(card, null);
		codes.remove("registration/" + phone);
		u.addProperty("userid", users.size() + 1);
		u.remove("sessionid");
		users.put(phone, u);
		return ok(null);
	}

	private JsonObject updateUser(String name, String pwd, JsonObject b) {
		JsonObject u = users.get(name);
		if (u == null) return err(1002, "该手机号未注册");
		if (!str(u, "encryptedPassword").equals(pwd)) return err(1003, "密码错误");
		for (Map.Entry<String, JsonElement> e : b.entrySet())
			if (!e.getKey().matches("userid|username|sessionid") && !(e.getKey().equals("encryptedPassword") && str(b, e.getKey()).isEmpty()))
				u.add(e.getKey(), e.getValue());
		return ok(null);
	}

	private JsonObject checkFirmware(String hw, String fw) {
		Fw f = firmware.get(hw);
		boolean newer = f != null && !f.version.equals(fw);
		JsonObject c = new JsonObject();
		c.addProperty("forced", newer && f.forced);
		c.addProperty("latestFirmware", newer ? f.version : fw == null ? "" : fw);
		c.addProperty("desc", newer ? f.desc : "");
		if (newer) {
			String t = UUID.randomUUID().toString().replace("-", "");
			tokens.put(t, new String[] { hw, f.version, null });
			c.addProperty("updateToken", t);
			for (Map.Entry<String, byte[]> e : f.img.entrySet()) c.addProperty(e.getKey() + "_md5", md5(e.getValue()));
		}
		return ok(c);
	}

	private JsonObject upload(String user, Map<String, String> q, String body) {
		if (!owns(q, user)) return denied();
		JsonArray acks = new JsonArray();
		TreeSet<Long> days = new TreeSet<>();
		for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
			JsonObject r = e.getAsJsonObject();
			if (!r.has("measureTime") || !r.has("devicePart") || !r.has("temperature")) continue;
			store(user, r);
			days.add(dayOf(r.get("measureTime").getAsLong()));
			JsonObject a = new JsonObject();
			a.add("measureTime", r.get("measureTime"));
			a.add("devicePart", r.get("devicePart"));
			acks.add(a);
		}
		for (long d : days) analyse(user, d);
		return ok(acks);
	}

	private void store(String user, JsonObject r) {
		rows.computeIfAbsent(user, k -> new LinkedHashMap<>()).putIfAbsent(str(r, "devicePart") + "@" + r.get("measureTime").getAsLong(), r);
	}

	/** Writes or refreshes the day's analysis message (msgtype 0) from the stored readings. */
	private void analyse(String user, long day) {
		JsonObject m = null;
		for (JsonObject x : messages)
			if (user.equals(str(x, "cellphone")) && x.get("msgType").getAsInt() == 0 && x.get("dateOfAnalyzedData").getAsLong() == day) m = x;
		if (m == null) m = newMessage(user, 0, day);
		m.addProperty("title", String.format("%tF 体温分析", day));
		m.addProperty("content", "胸部：" + str(report(user, day, "0", "1"), "msg") + "\n足部：" + str(report(user, day, "2", "3"), "msg"));
		m.addProperty("hasRead", false);
	}

	private JsonObject newMessage(String user, int type, long day) {
		long now = System.currentTimeMillis();
		JsonObject m = new JsonObject();
		m.addProperty("mid", messages.size() + 1);
		m.addProperty("cellphone", user);
		m.addProperty("msgType", type);
		m.addProperty("dateOfAnalyzedData", day);
		m.addProperty("createDatetime", now);
		m.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
		m.addProperty("hasRead", false);
		m.addProperty("deleted", false);
		messages.add(m);
		return m;
	}

	private JsonObject message(String mid) {
		int i = Integer.parseInt(mid) - 1;
		return i >= 0 && i < messages.size() ? messages.get(i) : null;
	}

	private JsonObject report(String user, long day, String left, String right) {
		StringBuilder sb = new StringBuilder();
		double max = -1;
		for (String p : new String[] { left, right }) {
			double[] s = stats(list(user, p, day, next(day)));
			if (s[0] == 0) continue;
			sb.append(sb.length() > 0 ? "；" : "").append(side(p)).append(' ').append(line(s));
			max = Math.max(max, s[2]);
		}
		JsonObject o = new JsonObject();
		o.addProperty("hasData", max >= 0);
		o.addProperty("msg", max < 0 ? "当日无数据" : sb + (max >= FEVER ? "，有发热" : "，体温正常"));
		o.addProperty("color", max < 0 ? 0x999999 : max >= FEVER ? 0xE53935 : 0x2E7D32);
		return o;
	}

	private String dayPage(Map<String, String> q) throws Exception {
		String user = byId(q.get("userID"));
		String[] d = q.getOrDefault("serverDayTime", "").replaceAll("[\\[\\]\\s]", "").split(",");
		long from = day(d[0]), to = next(day(d[d.length - 1]));
		StringBuilder h = new StringBuilder();
		for (String p : PELMATIC.equals(q.get("SamplingMode")) ? new String[] { "2", "3" } : new String[] { "0", "1" }) {
			List<JsonObject> l = list(user, p, from, to);
			h.append("<h3>").append(side(p)).append("</h3>");
			if (l.isEmpty()) {
				h.append("<p>无数据</p>");
				continue;
			}
			h.append("<p>").append(line(stats(l))).append("</p><svg viewBox='0 0 300 100' width='100%'><polyline fill='none' stroke='red' points='");
			for (JsonObject r : l)
				h.append(String.format(Locale.ROOT, "%.1f,%.1f ", (r.get("measureTime").getAsLong() - from) * 300.0 / (to - from), 100 - (r.get("temperature").getAsDouble() - 34) * 20));
			h.append("'/></svg>");
		}
		return html((d.length > 1 && !d[0].equals(d[1]) ? String.format("%tF 至 %tF", from, to - 1) : String.format("%tF", from)) + " 体温曲线", h);
	}

	private String monthPage(Map<String, String> q) {
		String user = byId(q.get("userid")), p = "right".equals(q.get("part")) ? "1" : "0";
		int n = Math.max(1, Integer.parseInt(q.getOrDefault("monthcount", "1")));
		long now = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dayOf(now));
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, 1 - n);
		StringBuilder h = new StringBuilder("<table width='100%'><tr><th>日期</th><th>条数</th><th>最高</th><th>平均</th></tr>");
		for (long d = c.getTimeInMillis(); d <= now; d = next(d)) {
			double[] s = stats(list(user, p, d, next(d)));
			if (s[0] > 0) h.append(String.format("<tr><td>%tF</td><td>%d</td><td>%.2f</td><td>%.2f</td></tr>", d, (int) s[0], s[2], s[3] / s[0]));
		}
		return html(side(p) + " 近" + n + "个月体温", h.append("</table>"));
	}

	private static String html(String title, CharSequence body) {
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
				+ title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
	}

	private List<JsonObject> list(String user, String part, long from, long to) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject r : rows.getOrDefault(user, new HashMap<>()).values()) {
			long t = r.get("measureTime").getAsLong();
			if (part.equals(str(r, "devicePart")) && t >= from && t < to) l.add(r);
		}
		l.sort(Comparator.comparingLong(r -> r.get("measureTime").getAsLong()));
		return l;
	}

	/** {count, min, max, sum} of the rows' temperatures. */
	private static double[] stats(List<JsonObject> l) {
		double[] s = { 0, Double.MAX_VALUE, -Double.MAX_VALUE, 0 };
		for (JsonObject r : l) {
			double t = r.get("temperature").getAsDouble();
			s[0]++;
			s[1] = Math.min(s[1], t);
			s[2] = Math.max(s[2], t);
			s[3] += t;
		}
		return s;
	}

	private static String line(double[] s) {
		return String.format("%d条 最高%.2f℃ 最低%.2f℃ 平均%.2f℃", (int) s[0], s[2], s[1], s[3] / s[0]);
	}

	private static String side(String part) {
		return "0".equals(part) || "2".equals(part) ? "左侧" : "右侧";
	}

	private String byId(String id) {
		for (JsonObject u : users.values()) if (str(u, "userid").equals(id)) return str(u, "username");
		return "";
	}

	private List<JsonObject> page(List<JsonObject> l, Map<String, String> q) {
		int from = Integer.parseInt(q.getOrDefault("page", "0")) * PAGE;
		return from >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + PAGE)));
	}

	private boolean owns(Map<String, String> q, String user) {
		return user.equals(sessions.get(q.get("sid")));
	}

	private JsonObject denied() {
		return err(401, "登录已失效，请重新登录");
	}

	private JsonObject ok(Object result) {
		JsonObject o = err(0, "");
		if (result != null) o.add("result", gson.toJsonTree(result));
		return o;
	}

	private static JsonObject err(int code, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("errorCodeForDeveloper", code);
		o.addProperty("errorMsgForUser", msg);
		o.addProperty("errorMsgForDeveloper", msg);
		return o;
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8).trim(), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static long day(String yyyyMMdd) throws Exception {
		return new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd.replace("-", "")).getTime();
	}

	private static long dayOf(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static long next(long day) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/** Dotted numeric compare, a leading "V" and other non-digits ignored, missing parts = 0. */
	private static int compare(String a, String b) {
		String[] x = (a == null ? "" : a).replaceAll("[^0-9.]", "").split("\\."), y = (b == null ? "" : b).replaceAll("[^0-9.]", "").split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0);
			if (c != 0) return c;
		}
		return 0;
	}

	private static String md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String md5(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- seeding and reading state, for tests ----

	/** The code last "sent by SMS" to this phone, for either purpose. */
	public synchronized String lastCode(String phone) {
		return lastCodes.get(phone);
	}

	/** Registers a user directly; encryptedPassword as the app stores it (Kit.packPassword). */
	public synchronized int addUser(String username, String encryptedPassword) {
		JsonObject u = new JsonObject();
		u.addProperty("userid", users.size() + 1);
		u.addProperty("username", username);
		u.addProperty("encryptedPassword", encryptedPassword);
		u.addProperty("birthday", -1L);
		users.put(username, u);
		return users.size();
	}

	public synchronized JsonObject user(String username) {
		JsonObject u = users.get(username);
		return u == null ? null : u.deepCopy();
	}

	public synchronized int sessions(String username) {
		int n = 0;
		for (String u : sessions.values()) if (u.equals(username)) n++;
		return n;
	}

	public synchronized List<String> menses(String username) {
		return new ArrayList<>(menses.getOrDefault(username, new ArrayList<>()));
	}

	/** Once a card is added, registration needs a matching, unused card/check pair; with none, any non-empty pair. */
	public synchronized void addMemberCard(String card, String check) {
		cards.put(card, check);
	}

	/** Stores a reading as an upload would (part "0".."3"), and refreshes that day's analysis. */
	public synchronized void addReading(String username, String part, long measureTime, double temperature) {
		JsonObject r = new JsonObject();
		r.addProperty("devicePart", part);
		r.addProperty("cellphone", username);
		r.addProperty("measureTime", measureTime);
		r.addProperty("temperature", temperature);
		store(username, r);
		analyse(username, dayOf(measureTime));
	}

	public synchronized List<JsonObject> rows(String username) {
		return new ArrayList<>(rows.getOrDefault(username, new HashMap<>()).values());
	}

	/** Adds a notice (msgtype 1) for the user; returns its mid. */
	public synchronized int addNotice(String username, String title, String content) {
		JsonObject m = newMessage(username, 1, dayOf(System.currentTimeMillis()));
		m.addProperty("title", title);
		m.addProperty("content", content);
		return m.get("mid").getAsInt();
	}

	/** All of the user's messages, deleted ones included (field "deleted"). */
	public synchronized List<JsonObject> messages(String username) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject m : messages) if (username.equals(str(m, "cellphone"))) l.add(m.deepCopy());
		return l;
	}

	public synchronized void addHelp(String title, String context) {
		JsonObject h = new JsonObject();
		h.addProperty("helpId", String.valueOf(help.size() + 1));
		h.addProperty("helpTitle", title);
		h.addProperty("helpContext", context);
		help.add(h);
	}

	/** User feedback: {feedback, username, time}. */
	public synchronized List<JsonObject> feedbacks() {
		return new ArrayList<>(feedbacks);
	}

	/** Diagnostic reports: uid, hareware, content, version, type, time. */
	public synchronized List<Map<String, String>> reports() {
		return new ArrayList<>(reports);
	}

	public synchronized List<JsonObject> hardware(String username) {
		return new ArrayList<>(hardware.getOrDefault(username, new HashMap<>()).values());
	}

	public synchronized String pushId(String username) {
		return pushIds.get(username);
	}

	/** Newest app version; clients older than minVersion are told to update by force. */
	public synchronized void setAppVersion(String latest, String minVersion, String updateURL) {
		this.latestVersion = latest;
		this.minVersion = minVersion;
		this.updateURL = updateURL;
	}

	public synchronized void setFirmware(String hardware, String version, String desc, boolean forced, byte[] leftA, byte[] leftB, byte[] rightA, byte[] rightB) {
		Fw f = new Fw();
		f.version = version;
		f.desc = desc;
		f.forced = forced;
		f.img.put("left_a", leftA);
		f.img.put("left_b", leftB);
		f.img.put("right_a", rightA);
		f.img.put("right_b", rightB);
		firmware.put(hardware, f);
	}

	/** Update tokens whose completion the app reported (E9). */
	public synchronized List<String> completedUpdates() {
		List<String> l = new ArrayList<>();
		for (Map.Entry<String, String[]> e : tokens.entrySet()) if (e.getValue()[2] != null) l.add(e.getKey());
		return l;
	}

	/** How far the server's clock runs ahead of this machine's (ms). */
	public synchronized void setClockSkew(long ms) {
		clockSkew = ms;
	}

	/** A non-null message makes the url-set reply say the server is down. */
	public synchronized void setServerDown(String msg) {
		serverDownMsg = msg;
	}
}

// Stand-in for the app's backend (the 享狐商家 merchant API that com.evneren.app.api.Api calls), which cannot be had:
// a small working server on JDK com.sun.net.httpserver + Gson, keeping its own in-memory state loaded from
// /backend-seed.json (stubs/server/backend-seed.json). Answers {"success":1,"message":"","data":...} or
// {"success":0,"message":"<text the screen shows>"}. SMS codes are "sent" by printing them to stdout.
package com.evneren.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class BackendServer {

	/** A refusal: answered as success 0 with this message. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Fail(String message) {
			super(message);
		}
	}

	static class Upload {
		final String filename;
		final byte[] content;

		Upload(String filename, byte[] content) {
			this.filename = filename;
			this.content = content;
		}
	}

	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
	private static final Pattern REL_DATE = Pattern.compile("@([+-]\\d+)([dhm])");

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, List<JsonObject>> tables = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>(); // token -> merchant uuid
	private final Map<String, String> validCodes = new HashMap<>(); // mobile -> code not used yet
	private final Map<String, String> sentCodes = new HashMap<>(); // mobile -> last code printed
	private final Map<String, JsonArray> specDrafts = new HashMap<>(); // good uuid -> spec groups from addSpec
	private final Map<String, String> nextAnswers = new HashMap<>(); // path -> body answered once as it is (tests)
	private final Map<String, String> lastRequests = new HashMap<>(); // path -> method and raw query of its last request
	private JsonObject version;
	private int nextId = 1000;
	private final Path filesDir;
	private final HttpServer http;
	private final ExecutorService executor;

	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) {
		BackendServer server = start(Integer.getInteger("backend.port", 8765));
		System.out.println("backend stand-in listening on " + server.url());
	}

	private BackendServer(int port) throws IOException {
		filesDir = Files.createTempDirectory("evneren-backend");
		Files.write(filesDir.resolve("default.png"), Base64.getDecoder().decode(PNG));
		Files.write(filesDir.resolve("app.apk"), "stand-in package".getBytes(StandardCharsets.UTF_8));
		loadSeed();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		try (java.util.stream.Stream<Path> files = Files.list(filesDir)) {
			for (Path f : (Iterable<Path>) files::iterator) Files.deleteIfExists(f);
			Files.deleteIfExists(filesDir);
		} catch (IOException e) {
			// a temp dir left behind
		}
	}

	/** The last SMS code printed for this mobile, or null. */
	public synchronized String codeFor(String mobile) {
		return sentCodes.get(mobile);
	}

	/** Sets the version record that api/common/version answers (tests: a newer version, forced or not). */
	public synchronized void setVersion(String versionName, String force) {
		version.addProperty("version", versionName);
		version.addProperty("force", force);
	}

	/** The push channel the account's device registered with updatePush, "" when none (tests: the binding). */
	public synchronized String pushChannelOf(String account) {
		return s(merchantByAccount(account), "push_channel_id");
	}

	/** The next request to this path (e.g. "/api/manager/goodList") gets this body as it is (tests: a malformed answer). */
	public synchronized void answerNext(String path, String body) {
		nextAnswers.put(path, body);
	}

	/** The method and raw query of the last request to this path, e.g. "GET token=..." or "POST" (tests: what the address carries). */
	public synchronized String lastRequest(String path) {
		return lastRequests.get(path);
	}

	// ---------------------------------------------------------------- seed

	private void loadSeed() throws IOException {
		String text;
		try (InputStream in = BackendServer.class.getResourceAsStream("/backend-seed.json")) {
			text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
					: Files.readString(Paths.get("stubs/server/backend-seed.json"));
		}
		JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
		resolveDates(seed);
		version = seed.getAsJsonObject("version");
		for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
			if (e.getValue().isJsonArray()) {
				List<JsonObject> rows = new ArrayList<>();
				e.getValue().getAsJsonArray().forEach(x -> rows.add(x.getAsJsonObject()));
				tables.put(e.getKey(), rows);
			}
		}
		for (JsonObject g : table("goods")) {
			if (!g.has("specs")) g.add("specs", new JsonArray());
		}
		table("orders").forEach(this::fillOrder);
	}

	/** Seed dates written "@-2d" / "@-5h" / "@+30m" are taken relative to now. */
	private void resolveDates(JsonElement el) {
		if (el.isJsonObject()) {
			for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
				JsonElement v = e.getValue();
				if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
					Matcher m = REL_DATE.matcher(v.getAsString());
					if (m.matches()) {
						Calendar c = Calendar.getInstance();
						int n = Integer.parseInt(m.group(1));
						c.add(m.group(2).equals("d") ? Calendar.DATE : m.group(2).equals("h") ? Calendar.HOUR_OF_DAY : Calendar.MINUTE, n);
						e.setValue(new com.google.gson.JsonPrimitive(format(c.getTime())));
					}
				} else {
					resolveDates(v);
				}
			}
		} else if (el.isJsonArray()) {
			el.getAsJsonArray().forEach(this::resolveDates);
		}
	}

	/** Fills an order's lines from its goods (name, picture, spec text, price) and its totals. */
	private void fillOrder(JsonObject o) {
		double sum = 0;
		for (JsonElement el : o.getAsJsonArray("goods")) {
			JsonObject line = el.getAsJsonObject();
			JsonObject g = find("goods", "uuid", s(line, "good_uuid"));
			JsonObject row = g == null ? null : stockRow(g, s(line, "spec_ids"));
			if (g != null) {
				putIfAbsent(line, "good_name", s(g, "name"));
				putIfAbsent(line, "picture", s(g, "picture"));
			}
			if (row != null) {
				putIfAbsent(line, "spec_detail", s(row, "spec_names"));
				putIfAbsent(line, "good_price", s(row, "good_price"));
			}
			sum += num(s(line, "good_price")) * num(s(line, "good_num"));
		}
		putIfAbsent(o, "good_price", money(sum));
		putIfAbsent(o, "courier_price", "0.00");
		putIfAbsent(o, "pay_price", money(sum + num(s(o, "courier_price"))));
	}

	// ---------------------------------------------------------------- http

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring("/files/".length()));
				return;
			}
			Map<String, String> p = new HashMap<>();
			Map<String, Upload> files = new HashMap<>();
			if (ex.getRequestURI().getRawQuery() != null) {
				parseForm(ex.getRequestURI().getRawQuery(), p);
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
				parseMultipart(body, type, p, files);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			}
			String raw;
			synchronized (this) {
				String query = ex.getRequestURI().getRawQuery();
				lastRequests.put(path, ex.getRequestMethod() + (query == null ? "" : " " + query));
				raw = nextAnswers.remove(path);
			}
			if (raw != null) {
				send(ex, 200, "application/json; charset=utf-8", raw.getBytes(StandardCharsets.UTF_8));
				return;
			}
			JsonObject answer = new JsonObject();
			try {
				JsonElement data;
				synchronized (this) {
					data = route(path, p, files);
				}
				answer.addProperty("success", 1);
				answer.addProperty("message", "");
				answer.add("data", data);
			} catch (Fail f) {
				answer.addProperty("success", 0);
				answer.addProperty("message", f.getMessage());
			} catch (RuntimeException e) {
				e.printStackTrace();
				answer.addProperty("success", 0);
				answer.addProperty("message", "服务器错误");
			}
			send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		Path file = filesDir.resolve(name).normalize();
		if (name.isEmpty() || name.contains("/") || !file.startsWith(filesDir) || !Files.isRegularFile(file)) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = Files.probeContentType(file);
		send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parseForm(String s, Map<String, String> p) {
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static void parseMultipart(byte[] body, String contentType, Map<String, String> p, Map<String, Upload> files) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!bm.find()) return;
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				if (filename.find()) {
					files.put(name.group(1), new Upload(filename.group(1), content));
				} else {
					p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- routes

	private JsonElement route(String path, Map<String, String> p, Map<String, Upload> files) {
		switch (path) {
			case "/api/manager/signIn": return signIn(p);
			case "/api/manager/getCode": return getCode(p);
			case "/api/manager/resetPwd": return resetPwd(p);
			case "/api/common/version": return version();
			case "/api/common/upload": return upload(files.get("userfile"));
			default: break;
		}
		if (!path.startsWith("/api/manager/") && !path.equals("/api/common/updatePush")) {
			throw new Fail("接口不存在");
		}
		JsonObject me = auth(p);
		switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "updatePush": return updatePush(me, p);
			case "info": return info(me);
			case "updatePwd": return updatePwd(me, p);
			case "updateCover": return updateCover(me, files.get("cover"));
			case "updatePayPwd": return updatePayPwd(me, p);
			case "addAliPay": return addAliPay(me, p);
			case "aliPayList": return list(mine("alipays", me), a -> pick(a, "id", "ali_account", "ali_name"));
			case "delAlipay": table("alipays").remove(owned("alipays", "id", p.get("id"), me, "支付宝账号不存在")); return ok();
			case "getSystemMessageList": return page(p, newest(table("system_messages")), m -> pick(m, "id", "title", "content", "created_at"));
			case "goodCategroyList": return goodCategories(me, p);
			case "addSpec": return addSpec(me, p);
			case "addGood": return addGood(me, p);
			case "editGood": return editGood(me, p);
			case "goodInfo": return goodInfo(owned("goods", "uuid", p.get("good_uuid"), me, "商品不存在"));
			case "goodList": return page(p, newest(mine("goods", me)), this::goodView);
			case "goodAction": return goodAction(me, p);
			case "getFreightAreas": return list(table("provinces"), x -> pick(x, "id", "name"));
			case "freightAdd": return freightSave(me, p, null);
			case "freightEdit": return freightSave(me, p, owned("freights", "id", p.get("id"), me, "运费模板不存在"));
			case "freightInfo": return freightInfo(owned("freights", "id", p.get("id"), me, "运费模板不存在"));
			case "freightList": return list(mine("freights", me), this::freightView);
			case "freightDelete": table("freights").remove(owned("freights", "id", p.get("id"), me, "运费模板不存在")); return ok();
			case "verifyOrderList": return verifyOrderList(me, p);
			case "verifyConsumeCode": return verifyConsumeCode(me, p);
			case "orderList": return orderList(me, p);
			case "orderDetail": return orderDetail(order(me, p.get("order_sn")));
			case "courierList": return list(table("couriers"), c -> pick(c, "id", "title", "code"));
			case "orderSendAction": return sendGoods(me, p, true);
			case "updateCourier": return sendGoods(me, p, false);
			case "financeManager": return finance(me, p);
			case "encashment": return encashment(me, p);
			case "encashmentList": return encashmentList(me, p);
			case "goodServiceList": return serviceList(me, p);
			case "serviceDetail": return serviceDetail(owned("services", "id", p.get("id"), me, "售后申请不存在"));
			case "serviceAction": return serviceAction(me, p);
			case "messageList": return page(p, newest(filter(mine("messages", me), m -> s(m, "status").equals(p.getOrDefault("status", "0")))), this::messageView);
			case "messageView": return messageDetail(owned("messages", "id", p.get("id"), me, "消息不存在"));
			default: throw new Fail("接口不存在");
		}
	}

	// ---------------------------------------------------------------- account

	private JsonObject auth(Map<String, String> p) {
		String uuid = tokens.get(p.getOrDefault("token", ""));
		JsonObject me = uuid == null ? null : find("merchants", "uuid", uuid);
		if (me == null) throw new Fail("异地登录");
		return me;
	}

	private JsonElement signIn(Map<String, String> p) {
		String account = p.getOrDefault("account", "").trim(), password = p.getOrDefault("password", "");
		need(!account.isEmpty() && !password.isEmpty(), "请输入账号和密码");
		JsonObject me = merchantByAccount(account);
		need(me != null, "账号不存在");
		String pwd = s(me, "password");
		need(password.equals(pwd) || password.equalsIgnoreCase(md5(pwd)), "密码错误");
		tokens.values().removeIf(u -> u.equals(s(me, "uuid"))); // one device at a time: the old token is now 异地登录
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, s(me, "uuid"));
		JsonObject r = new JsonObject();
		r.addProperty("token", token);
		r.addProperty("type", s(me, "type"));
		r.addProperty("s_uuid", s(me, "uuid"));
		return r;
	}

	private JsonObject merchantByAccount(String account) {
		JsonObject me = find("merchants", "account", account);
		return me != null ? me : find("merchants", "mobile", account);
	}

	private JsonElement getCode(Map<String, String> p) {
		String mobile = p.getOrDefault("mobile", "").trim();
		need(mobile.matches("1\\d{10}"), "请输入正确的手机号");
		String code = String.format("%06d", random.nextInt(1000000));
		validCodes.put(mobile, code);
		sentCodes.put(mobile, code);
		System.out.println("[SMS stand-in] to " + mobile + ": 您的验证码是 " + code);
		return message("验证码已发送");
	}

	private void useCode(JsonObject me, String code) {
		String mobile = s(me, "mobile");
		need(code != null && !code.isEmpty(), "请输入验证码");
		need(code.equals(validCodes.get(mobile)), "验证码错误");
		validCodes.remove(mobile);
	}

	private JsonElement resetPwd(Map<String, String> p) {
		JsonObject me = merchantByAccount(p.getOrDefault("account", "").trim());
		need(me != null, "账号不存在");
		return updatePwd(me, p);
	}

	private JsonElement updatePwd(JsonObject me, Map<String, String> p) {
		String pwd = p.getOrDefault("pwd", "");
		need(pwd.length() >= 6 && pwd.length() <= 16, "密码长度为6-16位");
		useCode(me, p.get("code"));
		me.addProperty("password", pwd);
		return ok();
	}

	private JsonElement updatePayPwd(JsonObject me, Map<String, String> p) {
		String pwd = p.getOrDefault("pwd", "");
		need(pwd.matches("\\d{6}"), "支付密码只能是6位数字");
		need(pwd.equals(p.get("rpwd")), "两次输入密码不一致");
		useCode(me, p.get("code"));
		me.addProperty("pay_pwd", pwd);
		return ok();
	}

	private JsonElement addAliPay(JsonObject me, Map<String, String> p) {
		String account = p.getOrDefault("ali_account", "").trim(), name = p.getOrDefault("ali_name", "").trim();
		need(!account.isEmpty(), "请输入支付宝账号");
		need(!name.isEmpty(), "请输入真实姓名");
		need(filter(mine("alipays", me), a -> s(a, "ali_account").equals(account)).isEmpty(), "该支付宝账号已添加");
		useCode(me, p.get("code"));
		JsonObject a = new JsonObject();
		a.addProperty("id", newId());
		a.addProperty("s_uuid", s(me, "uuid"));
		a.addProperty("ali_account", account);
		a.addProperty("ali_name", name);
		table("alipays").add(a);
		return ok();
	}

	private JsonElement info(JsonObject me) {
		JsonObject r = pick(me, "account", "category_f_name", "shop_name", "name", "tel", "area", "city", "province",
				"area_id", "city_id", "province_id", "address", "type", "id", "end_time", "category_id", "category_fid",
				"category_name", "r_uuid", "uuid");
		String month = format(new Date()).substring(0, 7);
		double income = 0;
		for (JsonObject o : filter(mine("orders", me), o -> paid(o) && s(o, "created_at").startsWith(month))) {
			income += num(s(o, "pay_price"));
		}
		r.addProperty("month_price", money(income));
		r.addProperty("picture", fileUrl(s(me, "picture")));
		return r;
	}

	private JsonElement updateCover(JsonObject me, Upload cover) {
		JsonObject r = store(cover);
		me.addProperty("picture", s(r, "path"));
		return r;
	}

	private JsonElement upload(Upload file) {
		return store(file);
	}

	private JsonObject store(Upload file) {
		need(file != null && file.content.length > 0, "请选择要上传的图片");
		String ext = file.filename.matches(".*\\.[A-Za-z0-9]{1,5}") ? file.filename.substring(file.filename.lastIndexOf('.')) : ".jpg";
		String name = "u" + newId() + ext.toLowerCase(Locale.ROOT);
		try {
			Files.write(filesDir.resolve(name), file.content);
		} catch (IOException e) {
			throw new Fail("图片保存失败");
		}
		JsonObject r = new JsonObject();
		r.addProperty("path", "files/" + name);
		r.addProperty("image", fileUrl("files/" + name));
		return r;
	}

	private JsonElement updatePush(JsonObject me, Map<String, String> p) {
		need(!p.getOrDefault("channel_id", "").isEmpty(), "推送绑定信息不完整");
		me.addProperty("push_user_id", p.getOrDefault("user_id", ""));
		me.addProperty("push_channel_id", p.get("channel_id"));
		me.addProperty("device_type", p.getOrDefault("device_type", ""));
		return ok();
	}

	private JsonElement version() {
		JsonObject r = version.deepCopy();
		r.addProperty("url", fileUrl(s(version, "url")));
		return r;
	}

	// ---------------------------------------------------------------- goods

	private JsonElement goodCategories(JsonObject me, Map<String, String> p) {
		String type = p.getOrDefault("type", "").isEmpty() ? s(me, "type") : p.get("type");
		String fid = p.getOrDefault("fid", "0").isEmpty() ? "0" : p.get("fid");
		return list(filter(table("categories"), c -> s(c, "fid").equals(fid) && s(c, "type").equals(type)), c -> pick(c, "id", "name", "fid"));
	}

	private JsonElement addSpec(JsonObject me, Map<String, String> p) {
		JsonArray in;
		try {
			in = JsonParser.parseString(p.getOrDefault("spec", "")).getAsJsonArray();
		} catch (RuntimeException e) {
			throw new Fail("请添加商品规格");
		}
		need(in.size() > 0, "请添加商品规格");
		String uuid = p.getOrDefault("good_uuid", "");
		if (uuid.isEmpty()) {
			uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		} else {
			owned("goods", "uuid", uuid, me, "商品不存在");
		}
		JsonArray groups = new JsonArray();
		for (JsonElement el : in) {
			JsonObject spec = el.getAsJsonObject();
			String name = spec.has("name") ? spec.get("name").getAsString().trim() : "";
			JsonArray values = spec.has("spec") ? spec.getAsJsonArray("spec") : new JsonArray();
			need(!name.isEmpty() && values.size() > 0, "请将规格填写完整！");
			JsonObject g = new JsonObject();
			g.addProperty("id", newId());
			g.addProperty("name", name);
			g.addProperty("fid", "0");
			JsonArray children = new JsonArray();
			for (JsonElement v : values) {
				need(!v.getAsString().trim().isEmpty(), "请将规格填写完整！");
				JsonObject c = new JsonObject();
				c.addProperty("id", newId());
				c.addProperty("name", v.getAsString().trim());
				c.addProperty("fid", s(g, "id"));
				children.add(c);
			}
			g.add("children", children);
			groups.add(g);
		}
		specDrafts.put(uuid, groups);
		JsonObject r = new JsonObject();
		r.addProperty("good_uuid", uuid);
		r.add("spec", groups);
		return r;
	}

	private JsonElement addGood(JsonObject me, Map<String, String> p) {
		String uuid = p.getOrDefault("good_uuid", "");
		need(uuid.isEmpty() || find("goods", "uuid", uuid) == null, "商品已存在");
		JsonObject g = new JsonObject();
		g.addProperty("uuid", uuid.isEmpty() ? UUID.randomUUID().toString().replace("-", "").substring(0, 16) : uuid);
		g.addProperty("s_uuid", s(me, "uuid"));
		g.addProperty("status", "1");
		g.addProperty("created_at", format(new Date()));
		JsonArray groups = specDrafts.get(uuid);
		applyGood(me, g, p, groups != null ? groups : new JsonArray());
		specDrafts.remove(uuid);
		table("goods").add(g);
		return ok();
	}

	private JsonElement editGood(JsonObject me, Map<String, String> p) {
		String uuid = p.getOrDefault("good_uuid", "");
		JsonObject g = owned("goods", "uuid", uuid, me, "商品不存在");
		JsonArray groups = specDrafts.get(uuid);
		applyGood(me, g, p, groups != null ? groups : g.getAsJsonArray("specs"));
		specDrafts.remove(uuid);
		return ok();
	}

	/** Checks a good's fields as the backend does and writes them, with its specs and stock rows, onto g. */
	private void applyGood(JsonObject me, JsonObject g, Map<String, String> p, JsonArray groups) {
		String name = p.getOrDefault("name", "").trim(), isSpec = p.getOrDefault("is_spec", "0");
		need(!name.isEmpty(), "请输入商品名称！");
		need(!p.getOrDefault("sub_name", "").trim().isEmpty(), "请输入商品副标题！");
		JsonObject category = find("categories", "id", p.getOrDefault("category_id", ""));
		need(category != null && !s(category, "fid").equals("0"), "请选择商品分类！");
		need(!p.getOrDefault("picture", "").isEmpty(), "请上传列表图片！");
		need(!p.getOrDefault("pics", "").isEmpty(), "请上传商品图片！");
		need(!p.getOrDefault("desc", "").trim().isEmpty(), "请输入商品描述！");
		need(!s(me, "type").equals("2") || !p.getOrDefault("desc_pics", "").isEmpty(), "请上传详情图片！");
		boolean brokerage = "1".equals(p.get("brokerage"));
		double share = 0;
		for (String k : new String[] {"brokerage1", "brokerage2", "brokerage3"}) {
			if (brokerage) {
				need(isNumber(p.get(k)), "请输入享客的返佣价格！");
				need(num(p.get(k)) >= 0, "享客的返佣金额不能小于0");
				share += num(p.get(k));
			}
		}
		JsonArray stock = new JsonArray();
		if (isSpec.equals("1")) {
			JsonArray rows;
			try {
				rows = JsonParser.parseString(p.getOrDefault("spec_stock", "")).getAsJsonArray();
			} catch (RuntimeException e) {
				throw new Fail("请添加商品规格！");
			}
			need(rows.size() > 0, "请添加商品规格！");
			for (JsonElement el : rows) {
				JsonObject r = el.getAsJsonObject();
				need(isInt(s(r, "stock")), "商品库存不能为空！");
				need(isNumber(s(r, "price")) && num(s(r, "price")) > 0, "商品价格不能为空！");
				for (String id : s(r, "ids").split(",")) {
					need(specChild(groups, id) != null, "商品规格不存在");
				}
				stock.add(stockRow(g, s(r, "ids"), s(r, "name"), s(r, "stock"), s(r, "price")));
			}
		} else {
			need(isNumber(p.get("price")) && num(p.get("price")) > 0, "请输入商品价格！");
			need(isInt(p.get("stock")), "请输入商品库存！");
			stock.add(stockRow(g, "", "", p.get("stock"), p.get("price")));
			groups = new JsonArray();
		}
		for (JsonElement r : stock) {
			need(share < num(s(r.getAsJsonObject(), "good_price")), "享客的返佣金额不能大于或等于商品价格！");
		}
		String start = p.getOrDefault("start_time", ""), end = p.getOrDefault("end_time", "");
		need(!s(me, "type").equals("1") || start.isEmpty() || end.isEmpty() || start.compareTo(end) <= 0, "有效期结束时间不能早于开始时间");
		for (String k : new String[] {"name", "sub_name", "category_id", "picture", "pics", "desc", "desc_pics", "shop_url", "start_time", "end_time"}) {
			g.addProperty(k, p.getOrDefault(k, "").trim());
		}
		g.addProperty("category_fid", s(category, "fid"));
		g.addProperty("brokerage", brokerage ? "1" : "0");
		for (String k : new String[] {"brokerage1", "brokerage2", "brokerage3"}) {
			g.addProperty(k, brokerage ? money(num(p.get(k))) : "0");
		}
		g.addProperty("is_spec", isSpec.equals("1") ? "1" : "0");
		g.add("specs", groups);
		g.add("stock", stock);
	}

	private JsonObject stockRow(JsonObject g, String ids, String names, String stock, String price) {
		JsonObject r = new JsonObject();
		r.addProperty("id", newId());
		r.addProperty("spec_ids", ids);
		r.addProperty("spec_names", names);
		r.addProperty("stock", String.valueOf(Integer.parseInt(stock.trim())));
		r.addProperty("good_price", money(num(price)));
		r.addProperty("status", "1");
		r.addProperty("created", format(new Date()));
		return r;
	}

	private static JsonObject specChild(JsonArray groups, String id) {
		for (JsonElement g : groups) {
			for (JsonElement c : g.getAsJsonObject().getAsJsonArray("children")) {
				if (s(c.getAsJsonObject(), "id").equals(id)) return c.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonObject stockRow(JsonObject g, String specIds) {
		for (JsonElement r : g.getAsJsonArray("stock")) {
			if (s(r.getAsJsonObject(), "spec_ids").equals(specIds)) return r.getAsJsonObject();
		}
		return null;
	}

	private String lowestPrice(JsonObject g) {
		double min = Double.MAX_VALUE;
		for (JsonElement r : g.getAsJsonArray("stock")) min = Math.min(min, num(s(r.getAsJsonObject(), "good_price")));
		return money(min == Double.MAX_VALUE ? 0 : min);
	}

	private JsonObject goodView(JsonObject g) {
		JsonObject v = pick(g, "uuid", "picture", "name", "brokerage1", "brokerage2", "brokerage3", "status");
		v.addProperty("image", fileUrl(s(g, "picture")));
		v.addProperty("good_price", lowestPrice(g));
		v.addProperty("categoryName", s(find("categories", "id", s(g, "category_id")), "name"));
		return v;
	}

	private JsonElement goodInfo(JsonObject g) {
		JsonObject info = pick(g, "uuid", "category_id", "category_fid", "name", "sub_name", "picture", "desc", "desc_pics",
				"pics", "brokerage", "brokerage1", "brokerage2", "brokerage3", "s_uuid", "is_spec", "status", "start_time",
				"end_time", "shop_url");
		info.addProperty("id", s(g, "uuid"));
		info.addProperty("create_at", s(g, "created_at"));
		info.addProperty("good_price", lowestPrice(g));
		info.addProperty("old_price", lowestPrice(g));
		info.addProperty("image", fileUrl(s(g, "picture")));
		info.addProperty("categoryName", s(find("categories", "id", s(g, "category_id")), "name"));
		info.add("picsArr", urls(s(g, "pics")));
		info.add("descPicsArr", urls(s(g, "desc_pics")));
		JsonArray stock = new JsonArray();
		for (JsonElement el : g.getAsJsonArray("stock")) {
			JsonObject r = el.getAsJsonObject().deepCopy();
			r.addProperty("good_uuid", s(g, "uuid"));
			stock.add(r);
		}
		JsonObject r = new JsonObject();
		r.add("info", info);
		r.add("spec", g.getAsJsonArray("specs"));
		r.add("stock", stock);
		return r;
	}

	/** One URL per comma-separated path, split as the app splits it (so the two lists line up). */
	private JsonArray urls(String paths) {
		JsonArray a = new JsonArray();
		for (String path : paths.split(",")) a.add(fileUrl(path));
		return a;
	}

	private JsonElement goodAction(JsonObject me, Map<String, String> p) {
		JsonObject g = owned("goods", "uuid", p.get("good_uuid"), me, "商品不存在");
		switch (p.getOrDefault("type", "")) {
			case "1": need(!s(g, "status").equals("1"), "商品已在架上"); g.addProperty("status", "1"); break;
			case "2": need(!s(g, "status").equals("2"), "商品已下架"); g.addProperty("status", "2"); break;
			case "3": table("goods").remove(g); break;
			default: throw new Fail("操作类型错误");
		}
		return ok();
	}

	// ---------------------------------------------------------------- freight

	private JsonElement freightSave(JsonObject me, Map<String, String> p, JsonObject f) {
		for (String k : new String[] {"first_num", "first_price", "re_num", "re_price"}) {
			need(isNumber(p.get(k)) && num(p.get(k)) >= 0, "请填写完整的运费信息");
		}
		String areas = p.getOrDefault("area_ids", "").trim();
		need(!areas.isEmpty(), "请选择配送区域");
		for (String id : areas.split(",")) need(find("provinces", "id", id.trim()) != null, "配送区域不存在");
		if (f == null) {
			f = new JsonObject();
			f.addProperty("id", newId());
			f.addProperty("s_uuid", s(me, "uuid"));
			f.addProperty("status", "1");
			table("freights").add(f);
		}
		f.addProperty("first_num", p.get("first_num").trim());
		f.addProperty("first_price", money(num(p.get("first_price"))));
		f.addProperty("re_num", p.get("re_num").trim());
		f.addProperty("re_price", money(num(p.get("re_price"))));
		f.addProperty("area_ids", areas);
		return ok();
	}

	private List<JsonObject> areas(JsonObject f) {
		List<JsonObject> r = new ArrayList<>();
		for (String id : s(f, "area_ids").split(",")) {
			JsonObject prov = find("provinces", "id", id.trim());
			if (prov != null) r.add(pick(prov, "id", "name"));
		}
		return r;
	}

	private JsonObject freightView(JsonObject f) {
		JsonObject v = pick(f, "id", "first_num", "first_price", "re_num", "re_price", "area_ids");
		v.addProperty("area", areas(f).stream().map(a -> s(a, "name")).collect(Collectors.joining(",")));
		return v;
	}

	private JsonElement freightInfo(JsonObject f) {
		JsonObject r = new JsonObject();
		r.add("info", pick(f, "id", "status", "first_num", "first_price", "re_num", "re_price", "area_ids"));
		r.add("area", list(areas(f), a -> a));
		r.add("provinceList", list(table("provinces"), x -> pick(x, "id", "name")));
		return r;
	}

	// ---------------------------------------------------------------- orders

	private JsonObject order(JsonObject me, String orderSn) {
		return owned("orders", "order_sn", orderSn, me, "订单不存在");
	}

	private static boolean paid(JsonObject o) {
		return Arrays.asList("1", "2", "3").contains(s(o, "status"));
	}

	private JsonElement orderList(JsonObject me, Map<String, String> p) {
		String type = p.getOrDefault("type", "0");
		Predicate<JsonObject> f;
		switch (type) {
			case "1": f = o -> s(o, "status").equals("0"); break; // 待付款
			case "2": f = o -> s(o, "status").equals("1"); break; // 待发货 / 待消费
			case "3": f = o -> s(o, "status").equals("2"); break; // 已发货
			case "4": f = o -> s(o, "status").equals("3"); break; // 已完成
			case "5": f = o -> Arrays.asList("-1", "-3", "-4").contains(s(o, "status")); break; // 已取消 / 退款
			default: f = o -> !s(o, "status").equals("-2"); break; // 全部 (a deleted order is the buyer's, not listed)
		}
		List<JsonObject> orders = newest(filter(mine("orders", me), f));
		double total = 0;
		for (JsonObject o : orders) total += num(s(o, "pay_price"));
		JsonObject r = page(p, orders, o -> {
			JsonObject v = pick(o, "id", "u_uuid", "account", "pay_price", "created_at", "status", "type", "order_sn");
			v.addProperty("name", s(o.getAsJsonObject("address"), "name"));
			v.addProperty("tel", s(o.getAsJsonObject("address"), "tel"));
			return v;
		});
		r.addProperty("num", String.valueOf(orders.size()));
		JsonObject statistics = new JsonObject();
		statistics.addProperty("sum", String.valueOf(orders.size()));
		statistics.addProperty("totalPrice", money(total));
		r.add("statistics", statistics);
		return r;
	}

	/** An order as OrderDetailType (and MessageDetailType.OrderInfo) reads it. */
	private JsonObject orderDetail(JsonObject o) {
		JsonObject v = pick(o, "id", "u_uuid", "created_at", "order_sn", "remark", "good_price", "company_name", "courier_code",
				"courier_no", "account", "pay_price", "courier_price", "is_invoice", "invoice_title", "courier_name", "type", "status");
		JsonObject a = o.has("address") ? o.getAsJsonObject("address") : null;
		if (a != null) {
			JsonObject ai = pick(a, "id", "name", "tel", "province", "city", "area", "address", "province_id", "city_id", "area_id");
			ai.addProperty("u_uuid", s(o, "u_uuid"));
			ai.addProperty("is_default", "1");
			ai.addProperty("status", "1");
			ai.addProperty("created_at", s(o, "created_at"));
			v.add("addressInfo", ai);
			v.addProperty("address_id", s(a, "id"));
		} else {
			v.addProperty("address_id", "");
		}
		JsonArray goods = new JsonArray();
		for (JsonElement el : o.getAsJsonArray("goods")) {
			JsonObject line = pick(el.getAsJsonObject(), "good_uuid", "spec_ids", "picture", "good_name", "good_num", "spec_detail", "good_price");
			line.addProperty("image", fileUrl(s(line, "picture")));
			goods.add(line);
		}
		v.add("goodList", goods);
		JsonObject service = find("services", "order_sn", s(o, "order_sn"));
		if (service != null) v.add("serviceInfo", serviceInfo(service));
		return v;
	}

	private JsonElement sendGoods(JsonObject me, Map<String, String> p, boolean first) {
		JsonObject o = order(me, p.get("order_sn"));
		need(s(o, "type").equals("2"), "该订单无需发货");
		need(s(o, "status").equals(first ? "1" : "2"), first ? "订单当前状态不能发货" : "订单还未发货");
		String no = p.getOrDefault("courier_no", "").trim(), name = p.getOrDefault("courier_name", "").trim();
		need(!name.isEmpty(), "请选择快递名称");
		need(!no.isEmpty(), "请输入快递单号");
		JsonObject courier = find("couriers", "title", name);
		need(courier != null, "快递公司不存在");
		o.addProperty("courier_name", name);
		o.addProperty("courier_code", s(courier, "code"));
		o.addProperty("courier_no", no);
		o.addProperty("status", "2");
		return ok();
	}

	private JsonObject consumeView(JsonObject o) {
		JsonObject v = pick(o, "id", "s_uuid", "consume_code", "order_sn", "account", "verify_time", "status");
		JsonObject line = o.getAsJsonArray("goods").get(0).getAsJsonObject();
		v.addProperty("good_uuid", s(line, "good_uuid"));
		v.addProperty("good_name", s(line, "good_name"));
		return v;
	}

	private JsonElement verifyOrderList(JsonObject me, Map<String, String> p) {
		List<JsonObject> done = filter(mine("orders", me), o -> !s(o, "verify_time").isEmpty());
		done.sort(Comparator.comparing((JsonObject o) -> s(o, "verify_time")).reversed());
		return page(p, done, this::consumeView);
	}

	private JsonElement verifyConsumeCode(JsonObject me, Map<String, String> p) {
		String code = p.getOrDefault("code", "").trim(), sn = p.getOrDefault("order_sn", "").trim();
		need(!code.isEmpty() && !sn.isEmpty(), "请输入订单号和消费码");
		JsonObject o = order(me, sn);
		need(s(o, "type").equals("1") && !s(o, "consume_code").isEmpty(), "该订单没有消费码");
		need(code.equals(s(o, "consume_code")), "消费码错误");
		need(s(o, "verify_time").isEmpty(), "该消费码已使用");
		need(s(o, "status").equals("1"), "订单当前状态不能验证");
		o.addProperty("status", "3");
		o.addProperty("verify_time", format(new Date()));
		return consumeView(o);
	}

	// ---------------------------------------------------------------- finance

	private JsonElement finance(JsonObject me, Map<String, String> p) {
		String start = day(p.getOrDefault("start_time", ""), "00:00:00"), end = day(p.getOrDefault("end_time", ""), "23:59:59");
		need(start.isEmpty() || end.isEmpty() || start.compareTo(end) <= 0, "开始时间不能晚于结束时间");
		int n = 0, all = 0;
		double total = 0, sales = 0;
		for (JsonObject o : filter(mine("orders", me), BackendServer::paid)) {
			all++;
			sales += num(s(o, "pay_price"));
			String at = s(o, "created_at").replace(" ", "");
			if ((start.isEmpty() || at.compareTo(start) >= 0) && (end.isEmpty() || at.compareTo(end) <= 0)) {
				n++;
				total += num(s(o, "pay_price"));
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("currency", s(me, "balance"));
		r.addProperty("num", String.valueOf(n));
		r.addProperty("total", money(total));
		r.addProperty("order_num", String.valueOf(all));
		r.addProperty("order_sales_price", money(sales));
		return r;
	}

	/** "yyyy-MM-dd HH:mm:ss", "yyyy-MM-ddHH:mm:ss" or "yyyy-MM-dd" as the comparable "yyyy-MM-ddHH:mm:ss". */
	private static String day(String t, String time) {
		t = t.replace(" ", "");
		return t.length() == 10 ? t + time : t;
	}

	private JsonElement encashment(JsonObject me, Map<String, String> p) {
		need(!s(me, "pay_pwd").isEmpty(), "请先设置支付密码");
		need(s(me, "pay_pwd").equals(p.get("pay_pwd")), "支付密码错误");
		String value = p.getOrDefault("value", "").trim();
		need(isNumber(value) && num(value) > 0, "请输入正确的提现金额");
		need(num(value) <= num(s(me, "balance")), "可提现余额不足");
		need(!p.getOrDefault("ali_account", "").isEmpty(), "没有添加提现账号");
		JsonObject w = new JsonObject();
		w.addProperty("id", newId());
		w.addProperty("s_uuid", s(me, "uuid"));
		w.addProperty("created_at", format(new Date()));
		w.addProperty("value", money(num(value)));
		w.addProperty("type", p.getOrDefault("type", "1"));
		w.addProperty("status", "0");
		w.addProperty("ali_account", p.get("ali_account"));
		w.addProperty("ali_name", p.getOrDefault("ali_name", ""));
		table("withdrawals").add(w);
		me.addProperty("balance", money(num(s(me, "balance")) - num(value)));
		return ok();
	}

	private JsonElement encashmentList(JsonObject me, Map<String, String> p) {
		List<JsonObject> ws = newest(mine("withdrawals", me));
		JsonObject r = page(p, ws, w -> pick(w, "id", "created_at", "value", "type", "status"));
		List<JsonObject> alipays = mine("alipays", me);
		JsonObject a = alipays.isEmpty() ? new JsonObject() : alipays.get(0);
		r.addProperty("id", s(a, "id"));
		r.addProperty("ali_account", s(a, "ali_account"));
		r.addProperty("ali_name", s(a, "ali_name"));
		return r;
	}

	// ---------------------------------------------------------------- after-sales

	private JsonObject serviceInfo(JsonObject sv) {
		return pick(sv, "created_at", "price", "id", "remark", "pics", "status", "u_uuid", "category_id", "type", "s_uuid", "order_sn");
	}

	private JsonElement serviceList(JsonObject me, Map<String, String> p) {
		List<JsonObject> all = newest(mine("services", me));
		JsonObject r = page(p, all, sv -> {
			JsonObject o = find("orders", "order_sn", s(sv, "order_sn"));
			JsonObject v = pick(sv, "id", "order_sn", "created_at", "status", "type");
			JsonObject a = o != null && o.has("address") ? o.getAsJsonObject("address") : new JsonObject();
			v.addProperty("address_id", s(a, "id"));
			v.addProperty("name", s(a, "name"));
			v.addProperty("tel", s(a, "tel"));
			v.addProperty("pay_price", s(o, "pay_price"));
			v.addProperty("order_status", s(o, "status"));
			return v;
		});
		r.addProperty("num", String.valueOf(all.size()));
		return r;
	}

	private JsonElement serviceDetail(JsonObject sv) {
		JsonObject v = pick(sv, "id", "u_uuid", "s_uuid", "category_id", "title", "order_sn", "price", "remark", "pics", "status", "type", "created_at");
		v.add("picsArr", s(sv, "pics").isEmpty() ? new JsonArray() : urls(s(sv, "pics")));
		long left = 0;
		try { // the merchant has 7 days to answer a request
			left = (parse(s(sv, "created_at")).getTime() + 7L * 86400000L - System.currentTimeMillis()) / 1000;
		} catch (ParseException e) {
			// no deadline shown
		}
		v.addProperty("time", Math.max(0, left));
		return v;
	}

	private JsonElement serviceAction(JsonObject me, Map<String, String> p) {
		JsonObject sv = owned("services", "id", p.get("id"), me, "售后申请不存在");
		JsonObject o = find("orders", "order_sn", s(sv, "order_sn"));
		switch (p.getOrDefault("type", "")) {
			case "1":
				need(s(sv, "status").equals("0"), "该申请已处理");
				sv.addProperty("status", "1");
				if (o != null) o.addProperty("status", "-3");
				break;
			case "2":
				need(!s(sv, "status").equals("0"), "请先同意退款申请");
				need(s(sv, "status").equals("1"), "该申请已退款");
				sv.addProperty("status", "2");
				if (o != null) o.addProperty("status", "-4");
				break;
			default:
				throw new Fail("操作类型错误");
		}
		return ok();
	}

	// ---------------------------------------------------------------- messages

	private JsonObject messageView(JsonObject m) {
		JsonObject v = pick(m, "id", "s_uuid", "created_at", "status", "content", "category", "title", "order_sn", "service_id");
		v.addProperty("type", m.has("type") ? m.get("type").getAsInt() : 1);
		JsonObject o = find("orders", "order_sn", s(m, "order_sn"));
		if (o != null) v.addProperty("order_status", s(o, "status"));
		return v;
	}

	private JsonElement messageDetail(JsonObject m) {
		m.addProperty("status", "1");
		JsonObject r = new JsonObject();
		r.add("messageInfo", messageView(m));
		JsonObject o = find("orders", "order_sn", s(m, "order_sn"));
		if (o != null) {
			JsonObject detail = orderDetail(o);
			r.add("orderInfo", detail);
			if (detail.has("serviceInfo")) r.add("serviceInfo", detail.get("serviceInfo"));
		}
		return r;
	}

	// ---------------------------------------------------------------- state helpers

	private List<JsonObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	private JsonObject find(String table, String key, String value) {
		for (JsonObject o : table(table)) {
			if (value != null && s(o, key).equals(value)) return o;
		}
		return null;
	}

	private List<JsonObject> mine(String table, JsonObject me) {
		return filter(table(table), o -> s(o, "s_uuid").equals(s(me, "uuid")));
	}

	private JsonObject owned(String table, String key, String value, JsonObject me, String missing) {
		JsonObject o = find(table, key, value);
		need(o != null && s(o, "s_uuid").equals(s(me, "uuid")), missing);
		return o;
	}

	private static List<JsonObject> filter(List<JsonObject> rows, Predicate<JsonObject> f) {
		return rows.stream().filter(f).collect(Collectors.toCollection(ArrayList::new));
	}

	private static List<JsonObject> newest(List<JsonObject> rows) {
		List<JsonObject> r = new ArrayList<>(rows);
		r.sort(Comparator.comparing((JsonObject o) -> s(o, "created_at")).thenComparing(o -> num(s(o, "id"))).reversed());
		return r;
	}

	private static JsonArray list(List<JsonObject> rows, Function<JsonObject, JsonObject> view) {
		JsonArray a = new JsonArray();
		rows.forEach(o -> a.add(view.apply(o)));
		return a;
	}

	/** One page of rows (page from 1, limit per page) as {page, more, items}. */
	private static JsonObject page(Map<String, String> p, List<JsonObject> rows, Function<JsonObject, JsonObject> view) {
		int page = Math.max(1, (int) num(p.getOrDefault("page", "1"))), limit = Math.max(1, (int) num(p.getOrDefault("limit", "10")));
		int from = Math.min(rows.size(), (page - 1) * limit), to = Math.min(rows.size(), from + limit);
		JsonObject r = new JsonObject();
		r.addProperty("page", page);
		r.addProperty("more", to < rows.size() ? 1 : 0);
		r.add("items", list(rows.subList(from, to), view));
		return r;
	}

	/** A copy of the named fields, each as a string ("" when missing). */
	private static JsonObject pick(JsonObject src, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys) o.addProperty(k, s(src, k));
		return o;
	}

	private static String s(JsonObject o, String key) {
		if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
		JsonElement e = o.get(key);
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static void putIfAbsent(JsonObject o, String key, String value) {
		if (!o.has(key)) o.addProperty(key, value);
	}

	private static void need(boolean ok, String message) {
		if (!ok) throw new Fail(message);
	}

	private static JsonObject ok() {
		return new JsonObject();
	}

	private static JsonObject message(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("message", text);
		return o;
	}

	private String newId() {
		return String.valueOf(nextId++);
	}

	private String fileUrl(String path) {
		return path.isEmpty() || path.startsWith("http") ? path : url() + path;
	}

	private static boolean isNumber(String v) {
		return v != null && v.trim().matches("-?\\d+(\\.\\d+)?");
	}

	private static boolean isInt(String v) {
		return v != null && v.trim().matches("\\d{1,9}");
	}

	private static double num(String v) {
		try {
			return Double.parseDouble(v.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private static String format(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
	}

	private static Date parse(String s) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s);
	}

	private static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Stand-in for the app's server, for the tests and the app's start: the real server can't be had.
 * A small HTTP server on 127.0.0.1:80 (plain JDK HttpServer plus org.json), seeded from
 * stubs/data.json and keeping what it is sent (users, passwords, avatars, comments, favourites,
 * feedback) in memory. The app's host names reach it through stubs/hosts, given to the JVM as
 * -Djdk.net.hosts.file. Files under /userdata/ come from stubs/userdata/, an unknown name there
 * gets the placeholder "default.*" of its folder. Shapes follow the app's callers
 * (entity/FormatterTools names every key); "page" is an item offset, 10 items a page, unless noted.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	static final String HOST = System.getProperty("stub.host", "127.0.0.1");
	static final int PORT = 80;
	static final int PAGE = 10;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final String JSON = "application/json; charset=utf-8";

	private static StubServer running;

	/** One request: query and form parameters merged, and the raw body. */
	static final class Request {
		final Map<String, String> params = new HashMap<>();
		String contentType = "";
		byte[] body = new byte[0];

		String get(String key) {
			return params.get(key);
		}

		long num(String key, long fallback) {
			try {
				return Long.parseLong(params.get(key).trim());
			} catch (RuntimeException e) {
				return fallback;
			}
		}
	}

	interface Route {
		Object handle(Request r) throws Exception;
	}

	private final Map<String, Route> routes = new HashMap<>();
	private final Path userdata;
	private final JSONObject app;
	private final JSONArray servers;
	private final List<Long> slider = new ArrayList<>();
	private final List<JSONObject> news, pictureSets, pictures, videos, traces, users, comments;
	private final Set<String> favourites = new HashSet<>();
	private final List<JSONObject> feedback = new ArrayList<>();
	private final Map<String, byte[]> avatars = new HashMap<>();

	// ---------------------------------------------------------------- starting

	/** Starts the server unless something already accepts connections on 127.0.0.1:80. */
	public static synchronized void ensureRunning() {
		if (running != null || accepting()) return;
		try {
			running = start(dataFile(), PORT);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	/** Starts the server and blocks. */
	public static void main(String[] args) throws Exception {
		running = start(dataFile(), PORT);
		System.out.println("stand-in server on http://" + HOST + ":" + PORT + "/");
		new CountDownLatch(1).await();
	}

	static boolean accepting() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(HOST, PORT), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** -Dstub.data=path, else stubs/data.json in the working directory or one of its parents. */
	static Path dataFile() throws IOException {
		String given = System.getProperty("stub.data");
		if (given != null) return Path.of(given).toAbsolutePath();
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File f = new File(dir, "stubs/data.json");
			if (f.isFile()) return f.toPath();
		}
		throw new IOException("stubs/data.json not found from " + System.getProperty("user.dir") + " (set -Dstub.data)");
	}

	/** Starts a server with the given data on the given port of 127.0.0.1. */
	public static StubServer start(Path data, int port) throws Exception {
		StubServer stub = new StubServer(new JSONObject(Files.readString(data, StandardCharsets.UTF_8)),
				data.getParent().resolve("userdata"));
		ThreadFactory daemons = r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		};
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 50);
		http.createContext("/", stub::serve);
		http.setExecutor(Executors.newFixedThreadPool(4, daemons));
		// Started from a daemon thread, so the server's own dispatcher thread is a daemon too.
		Thread starter = daemons.newThread(http::start);
		starter.start();
		starter.join();
		return stub;
	}

	StubServer(JSONObject data, Path userdata) throws JSONException {
		this.userdata = userdata;
		app = data.getJSONObject("app");
		servers = data.getJSONArray("servers");
		JSONArray ids = data.getJSONArray("slider");
		for (int i = 0; i < ids.length(); i++) slider.add(ids.getLong(i));
		news = list(data, "news");
		news.sort(newestFirst("dateTime"));
		pictureSets = list(data, "pictureSets");
		pictureSets.sort(newestFirst("dateTime"));
		pictures = list(data, "pictures");
		videos = list(data, "videos");
		videos.sort(newestFirst("date"));
		users = list(data, "users");
		comments = list(data, "comments");
		traces = new ArrayList<>();
		for (JSONObject t : list(data, "traces")) {
			// A trace with daysAgo/time is dated relative to today, so the list shows 今天 and 昨天.
			String at = !t.has("daysAgo") ? t.getString("dateTime")
					: LocalDate.now().minusDays(t.getLong("daysAgo")).atTime(LocalTime.parse(t.getString("time"))).format(TIME);
			traces.add(new JSONObject().put("address", t.getString("address")).put("city", t.getString("city"))
					.put("content", t.getString("content")).put("dateTime", at));
		}
		traces.sort(newestFirst("dateTime"));

		routes.put("/system/getServerList", r -> servers);
		routes.put("/news/getStartPageData", this::startPageData);
		routes.put("/news/getSlider", this::slider);
		routes.put("/news/getNewsListByCateID", this::newsList);
		routes.put("/news/getNewsByID", this::newsById);
		routes.put("/news/getHotNews", r -> hotNews(1));
		routes.put("/news/getWeekHotNews", r -> hotNews(7));
		routes.put("/news/getMonthHotNews", r -> hotNews(30));
		routes.put("/news/getCommentListByNewsID", this::commentList);
		routes.put("/news/doComment", this::doComment);
		routes.put("/news/dofav", this::doFav);
		routes.put("/news/removeFav", this::removeFav);
		routes.put("/news/getImageList", r -> result(page(pictureSets, r.num("page", 0))));
		routes.put("/news/getImageClubByID", this::imageClub);
		routes.put("/news/getVideoList", r -> page(videos, r.num("page", 0)));
		routes.put("/user/register", this::register);
		routes.put("/user/login", this::login);
		routes.put("/user/random", this::randomUsers);
		routes.put("/user/updateUser", this::updateUser);
		routes.put("/user/updatePwd", this::updatePwd);
		routes.put("/user/uploadHead", this::uploadHead);
		routes.put("/support/feedback", this::feedback);
		routes.put("/android/checkupdate.php", this::checkUpdate);
	}

	// ---------------------------------------------------------------- routes

	/** page is a page number here: page 1 is the newest 10 traces. */
	private Object startPageData(Request r) {
		return result(page(traces, (Math.max(1, r.num("page", 1)) - 1) * PAGE));
	}

	private Object slider(Request r) throws JSONException {
		JSONArray out = new JSONArray();
		for (long id : slider) {
			JSONObject n = find(news, "id", id);
			if (n != null) out.put(n);
		}
		return result(out);
	}

	private Object newsList(Request r) throws JSONException {
		long cid = r.num("categoryID", -1);
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject n : news) {
			if (cid < 0 || n.getLong("cid") == cid) list.add(n);
		}
		return result(page(list, r.num("page", 0)));
	}

	private Object newsById(Request r) throws JSONException {
		JSONObject n = find(news, "id", r.num("newsID", -1));
		return result(n == null ? new JSONArray() : new JSONArray().put(n));
	}

	/** The 10 hottest news of the last days, counted back from the newest news. */
	private Object hotNews(int days) throws JSONException {
		if (news.isEmpty()) return result(new JSONArray());
		LocalDateTime from = time(news.get(0), "dateTime").minusDays(days);
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject n : news) {
			if (!time(n, "dateTime").isBefore(from)) list.add(n);
		}
		list.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("heatrate")).reversed());
		return result(page(list, 0));
	}

	private Object commentList(Request r) throws JSONException {
		long newsId = r.num("newsID", -1);
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject c : comments) {
			if (c.getLong("newsId") == newsId) list.add(c);
		}
		list.sort(newestFirst("dateTime"));
		JSONArray out = new JSONArray();
		for (JSONObject c : list) {
			JSONObject u = find(users, "id", c.getLong("userId"));
			out.put(new JSONObject().put("id", c.getLong("id")).put("content", c.getString("content"))
					.put("dateTime", c.getString("dateTime")).put("userId", c.getLong("userId"))
					.put("userName", u == null ? "" : u.getString("userName"))
					.put("nickName", u == null ? "" : u.optString("nickName"))
					.put("mail", u == null ? "" : u.getString("mail"))
					.put("regDate", u == null ? "" : u.getString("regDate"))
					.put("avator", u == null ? "" : u.getString("avator")).put("newsId", newsId));
		}
		return result(out);
	}

	private Object doComment(Request r) throws JSONException {
		JSONObject user = find(users, "id", r.num("userID", -1));
		JSONObject n = find(news, "id", r.num("newsID", -1));
		String content = r.get("content");
		if (user == null || n == null || content == null || content.isBlank()) return result(0);
		long id = 1;
		for (JSONObject c : comments) id = Math.max(id, c.getLong("id") + 1);
		comments.add(new JSONObject().put("id", id).put("newsId", n.getLong("id")).put("userId", user.getLong("id"))
				.put("content", content).put("dateTime", LocalDateTime.now().format(TIME)));
		n.put("commentCount", n.optLong("commentCount") + 1);
		return result(1);
	}

	/** 1 when newly saved, 2 when already saved, 0 for an unknown user or news. */
	private Object doFav(Request r) {
		long user = r.num("userID", -1), newsId = r.num("newsID", -1);
		if (find(users, "id", user) == null || find(news, "id", newsId) == null) return result(0);
		return result(favourites.add(user + ":" + newsId) ? 1 : 2);
	}

	private Object removeFav(Request r) {
		favourites.remove(r.num("userID", -1) + ":" + r.num("newsID", -1));
		return result(1);
	}

	private Object imageClub(Request r) throws JSONException {
		long cid = r.num("cid", -1);
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject p : pictures) {
			if (p.getLong("cid") == cid) list.add(p);
		}
		list.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("sort")));
		return result(new JSONArray(list));
	}

	/** 1 when registered, 0 when a field is empty or the name is taken. */
	private Object register(Request r) throws JSONException {
		String name = r.get("username"), pwd = r.get("pwd"), mail = r.get("mail");
		if (name == null || name.isBlank() || pwd == null || pwd.isEmpty()) return result(0);
		if (find(users, "userName", name) != null) return result(0);
		long id = 1;
		for (JSONObject u : users) id = Math.max(id, u.getLong("id") + 1);
		users.add(new JSONObject().put("id", id).put("userName", name).put("nickName", "").put("password", pwd)
				.put("mail", mail == null ? "" : mail).put("regDate", LocalDateTime.now().format(TIME))
				.put("avator", "default.png").put("sex", 1).put("summary", ""));
		return result(1);
	}

	/** The user in a one-element array, or an empty array for a wrong name or password. */
	private Object login(Request r) throws JSONException {
		JSONObject u = find(users, "userName", r.get("username"));
		boolean ok = u != null && u.getString("password").equals(r.get("pwd"));
		return result(ok ? new JSONArray().put(u) : new JSONArray());
	}

	/** Recommended users: the first 6 users (fixed, so screens stay the same between runs). */
	private Object randomUsers(Request r) {
		return result(new JSONArray(users.subList(0, Math.min(6, users.size()))));
	}

	/** Changes the fields that are sent; a field sent without a value is left as it was. */
	private Object updateUser(Request r) throws JSONException {
		JSONObject u = find(users, "id", r.num("id", -1));
		if (u == null) return done(false, "用户不存在");
		for (String key : new String[] { "nickName", "summary", "mail" }) {
			if (r.get(key) != null) u.put(key, r.get(key));
		}
		long sex = r.num("sex", -1);
		if (sex == 0 || sex == 1) u.put("sex", sex);
		return done(true, "修改成功");
	}

	private Object updatePwd(Request r) throws JSONException {
		JSONObject u = find(users, "id", r.num("id", -1));
		String pwd = r.get("pwd");
		if (u == null) return done(false, "用户不存在");
		if (pwd == null || pwd.isEmpty()) return done(false, "密码不能为空");
		u.put("password", pwd);
		return done(true, "密码修改成功");
	}

	/**
	 * The avatar upload, at POST /user/uploadHead and any POST under /userdata/ (the app names
	 * /userdata//userdata/avator/). Either multipart/form-data with a file part (any field name,
	 * with a filename) and a field "id" (or "userID"), or the raw image as the body with ?id=N and
	 * optionally ?fileName=. The file is kept under its (cleaned) name, becomes the user's avator
	 * and is served at /userdata/user/avator/<name>.
	 */
	private Object uploadHead(Request r) throws JSONException {
		Map<String, String> fields = new HashMap<>(r.params);
		String name = fields.get("fileName");
		byte[] bytes = null;
		if (r.contentType.toLowerCase().startsWith("multipart/form-data")) {
			for (Part p : multipart(r.body, r.contentType)) {
				if (p.fileName != null && bytes == null) {
					bytes = p.content;
					name = p.fileName;
				} else if (p.name != null && p.fileName == null) {
					fields.put(p.name, new String(p.content, StandardCharsets.UTF_8).trim());
				}
			}
		} else if (!r.contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			bytes = r.body;
		}
		String id = fields.containsKey("id") ? fields.get("id") : fields.containsKey("userID") ? fields.get("userID") : fields.get("userId");
		JSONObject u = null;
		try {
			u = find(users, "id", Long.parseLong(id.trim()));
		} catch (RuntimeException e) {
			// no or bad id
		}
		if (u == null) return done(false, "用户不存在");
		if (bytes == null || bytes.length == 0) return done(false, "没有收到头像文件");
		name = name == null ? "" : name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "");
		if (name.isEmpty() || name.startsWith(".")) name = "img_" + u.getLong("id") + "_" + System.currentTimeMillis() + ".png";
		avatars.put(name, bytes);
		u.put("avator", name);
		return done(true, "头像上传成功").put("avator", name);
	}

	private Object feedback(Request r) throws JSONException {
		String content = r.get("content");
		if (content == null || content.isBlank()) return result(0);
		feedback.add(new JSONObject().put("title", r.get("title") == null ? "" : r.get("title")).put("content", content)
				.put("dateTime", LocalDateTime.now().format(TIME)));
		return result(1);
	}

	/** The server list this JVM's server gives out, for the tests to change and restore. */
	public static JSONArray serverList() {
		return running.servers;
	}

	/** The feedback this JVM's server was sent, oldest first, for the tests to check what arrived. */
	public static JSONArray feedbackReceived() {
		synchronized (running) {
			return new JSONArray(running.feedback);
		}
	}

	/** result true with the download url when version=N is older than the latest, else false. */
	private Object checkUpdate(Request r) throws JSONException {
		boolean newer = r.num("version", 0) < app.getLong("latestVersionCode");
		return new JSONObject().put("result", newer).put("url", newer ? app.getString("url") : "")
				.put("msg", newer ? "发现新版本 " + app.getString("latestVersionName") : "已是最新版本");
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		try {
			// From the raw text: a path starting with "//" would otherwise be read as a host name.
			String raw = ex.getRequestURI().toString();
			int q = raw.indexOf('?');
			String path = URI.create((q < 0 ? raw : raw.substring(0, q)).replaceAll("/{2,}", "/")).getPath();
			String method = ex.getRequestMethod();
			if (Boolean.getBoolean("stub.log")) System.err.println("stub: " + method + " " + raw);
			Request r = request(ex, q < 0 ? null : raw.substring(q + 1));
			if (path.startsWith("/userdata/") && (method.equals("GET") || method.equals("HEAD"))) {
				serveFile(ex, path.substring("/userdata/".length()));
				return;
			}
			Route route = path.startsWith("/userdata/") ? this::uploadHead
					: routes.get(path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
			if (route == null) {
				send(ex, 404, JSON, new JSONObject().put("result", 0).put("msg", "no such route: " + path).toString());
				return;
			}
			Object out;
			synchronized (this) {
				out = route.handle(r);
			}
			send(ex, 200, JSON, out.toString());
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, JSON, "{\"result\":0,\"msg\":\"stub error\"}");
		} finally {
			ex.close();
		}
	}

	/** Query parameters, plus the form body of application/x-www-form-urlencoded (or untyped) posts. */
	private static Request request(HttpExchange ex, String query) throws IOException {
		Request r = new Request();
		r.body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		r.contentType = type == null ? "" : type;
		Matcher cs = Pattern.compile("(?i)charset=\"?([\\w.-]+)").matcher(r.contentType);
		Charset charset = cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8;
		form(query, StandardCharsets.UTF_8, r.params);
		if (r.contentType.isEmpty() || r.contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			form(new String(r.body, charset), charset, r.params);
		}
		return r;
	}

	/** a=1&b=2; a name without "=" (what HttpClient sends for a null value) is left out. */
	private static void form(String text, Charset charset, Map<String, String> into) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
	}

	private void serveFile(HttpExchange ex, String rest) throws IOException {
		String[] parts = rest.split("/");
		if (Arrays.asList(parts).contains("..")) {
			send(ex, 404, JSON, "{\"result\":0}");
			return;
		}
		String last = parts[parts.length - 1];
		byte[] bytes;
		synchronized (this) {
			bytes = rest.contains("avator/") ? avatars.get(last) : null;
		}
		if (bytes == null) {
			Path file = userdata.resolve(rest).normalize();
			if (!Files.isRegularFile(file)) file = placeholder(Files.isDirectory(file) ? file : file.getParent());
			if (file == null) {
				send(ex, 404, JSON, "{\"result\":0}");
				return;
			}
			bytes = Files.readAllBytes(file);
		}
		String type = bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' ? "image/png"
				: bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8 ? "image/jpeg"
				: bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' ? "image/gif"
				: last.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : bytes.length);
		if (!ex.getRequestMethod().equals("HEAD")) ex.getResponseBody().write(bytes);
	}

	/** The "default.*" file of the nearest existing folder at or above dir, inside userdata. */
	private Path placeholder(Path dir) throws IOException {
		for (; dir != null && dir.startsWith(userdata); dir = dir.getParent()) {
			if (!Files.isDirectory(dir)) continue;
			try (var files = Files.list(dir)) {
				Path found = files.filter(f -> f.getFileName().toString().startsWith("default.")).findFirst().orElse(null);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	// ---------------------------------------------------------------- multipart

	static final class Part {
		String name, fileName;
		byte[] content;
	}

	static List<Part> multipart(byte[] body, String contentType) {
		List<Part> parts = new ArrayList<>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!b.find()) return parts;
		byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2; // past the delimiter and its CRLF
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			Part p = new Part();
			p.name = headerParam(headers, "name");
			p.fileName = headerParam(headers, "filename");
			p.content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			parts.add(p);
			pos = next;
		}
		return parts;
	}

	private static String headerParam(String headers, String key) {
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(headers);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- helpers

	private static JSONObject result(Object value) {
		try {
			return new JSONObject().put("result", value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject done(boolean ok, String msg) throws JSONException {
		return new JSONObject().put("result", ok).put("msg", msg);
	}

	/** The 10 items from the offset on; empty past the end. */
	private static JSONArray page(List<JSONObject> list, long offset) {
		JSONArray out = new JSONArray();
		for (long i = Math.max(0, offset); i < list.size() && i < Math.max(0, offset) + PAGE; i++) out.put(list.get((int) i));
		return out;
	}

	private static JSONObject find(List<JSONObject> list, String key, Object value) {
		if (value == null) return null;
		for (JSONObject o : list) {
			if (String.valueOf(value).equals(o.opt(key) == null ? null : String.valueOf(o.opt(key)))) return o;
		}
		return null;
	}

	private static List<JSONObject> list(JSONObject data, String key) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = data.getJSONArray(key);
		for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
		return out;
	}

	private static LocalDateTime time(JSONObject o, String key) {
		return LocalDateTime.parse(o.optString(key), TIME);
	}

	/** Newest first by the given "yyyy-MM-dd HH:mm:ss" key, then the higher id first. */
	private static Comparator<JSONObject> newestFirst(String key) {
		return Comparator.comparing((JSONObject o) -> o.optString(key)).thenComparingLong(o -> o.optLong("id")).reversed();
	}
}

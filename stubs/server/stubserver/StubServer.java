// Small working stand-in for the app's HTTPS backend, written from this app's calls; not the original server.
// Answers from the JSON files in its data folder (copied from the seed folder on first start; images under
// files/) and stores what the app posts there: reports/<id>.json, sja|qra|ia/<id>.json,
// uploads/<uid>/<report>/<id>/<sub_report>/<file>, reads.json, devices.json; ids come from next-id.txt.
// Run alone: java -Djavax.net.ssl.trustStore=KS.p12 -Djavax.net.ssl.trustStorePassword=PW stubserver.StubServer [dataDir [port]]
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	private static final Pattern FILE_URL = Pattern.compile("https://www\\.sample-host\\.example/files/([\\w.-]+\\.png)");
	private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
	private static final Pattern PART_FILE = Pattern.compile("filename=\"([^\"]*)\"");

	private final File dataDir;
	private final File seedDir;
	private HttpsServer server;
	private ExecutorService executor;

	public StubServer(File dataDir) {
		this(dataDir, new File(System.getProperty("stubserver.seed", "stubs/server/seed")));
	}

	public StubServer(File dataDir, File seedDir) {
		this.dataDir = dataDir;
		this.seedDir = seedDir;
	}

	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "target/stubserver-data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		new StubServer(data).start(port);
		System.out.println("stub server on 127.0.0.1:" + port + ", data in " + data.getAbsolutePath());
	}

	/** Key and certificate: the PKCS12 store named by javax.net.ssl.trustStore(Password). */
	public void start(int port) throws Exception {
		seed();
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pass);
		// Not "SunJSSE": inside Robolectric, Conscrypt is provider #1.
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void seed() throws IOException {
		File[] seeds = seedDir.listFiles((d, n) -> n.endsWith(".json"));
		if (seeds == null) throw new FileNotFoundException("seed folder " + seedDir.getAbsolutePath());
		dataDir.mkdirs();
		for (File f : seeds) {
			File target = new File(dataDir, f.getName());
			if (!target.exists()) Files.copy(f.toPath(), target.toPath());
		}
	}

	/**
	 * files/NAME: a stored file, else, when a data file names its URL, a plain two-colour PNG made then
	 * ("thumb" in the name gives 160x120, else 640x480).
	 */
	private File file(String name) throws IOException {
		File file = new File(dataDir, "files/" + name);
		if (file.isFile() || !name.endsWith(".png")) return file;
		File[] data = dataDir.listFiles((d, n) -> n.endsWith(".json"));
		for (File f : data == null ? new File[0] : data) {
			Matcher m = FILE_URL.matcher(read(f));
			while (m.find()) {
				if (!m.group(1).equals(name)) continue;
				boolean thumb = name.contains("thumb");
				int w = thumb ? 160 : 640, h = thumb ? 120 : 480;
				int[] pixels = new int[w * h];
				for (int i = 0; i < pixels.length; i++) {
					int x = i % w, y = i / w;
					pixels[i] = x > w / 4 && x < 3 * w / 4 && y > h / 4 && y < 3 * h / 4 ? 0xffffff : name.hashCode() & 0xffffff;
				}
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				img.setRGB(0, 0, w, h, pixels, 0, w);
				file.getParentFile().mkdirs();
				ImageIO.write(img, "png", file);
				return file;
			}
		}
		return file;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath(), text = new String(body, UTF_8);
			Map<String, String> p = form(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/files/")) {
				File f;
				synchronized (this) {
					f = file(new File(path).getName());
				}
				if (!f.isFile()) throw new Failure(404, "no file " + path);
				String type = URLConnection.guessContentTypeFromName(f.getName());
				send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
				return;
			}
			Object reply;
			synchronized (this) {
				if (path.equals("/backend.php")) {
					if (!text.startsWith("{")) p.putAll(form(text));
					reply = backend(p.getOrDefault("r", ""), p);
				} else if (path.equals("/sja/api/index.php")) {
					reply = sjaApi(p.getOrDefault("do", ""), p, text);
				} else if (path.equals("/upload.php") || path.equals("/upload_multiple.php")) {
					reply = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
				} else {
					throw new Failure(404, "no page " + path);
				}
			}
			send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(UTF_8));
		} catch (Failure f) {
			send(ex, f.status, "text/plain; charset=utf-8", f.getMessage().getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private Object backend(String r, Map<String, String> p) throws Exception {
		required(p, "uid");
		switch (r) {
		case "report/api/readTypes":
			return sort(select("report_types.json", p), "id", true);
		case "report/api/readIaTypes":
			return sort(select("ia_types.json", p), "id", true);
		case "report/api/add":
			return addReport(p);
		case "news/api/events":
			return limit(sort(select("events.json", p), "startDate", false), p);
		case "infopages/api/list":
			return limit(sort(select("infopages.json", p), "sort", true), p);
		case "news/api/photogallery":
			return find("photogalleries.json", p);
		case "info/api/texts":
			return select("infotexts.json", p);
		case "news/api/read":
			return trackRead("events.json", "news", p);
		case "infopages/api/read":
			return trackRead("infopages.json", "infopages", p);
		case "push/api/register":
			return register(p);
		default:
			throw new Failure(404, "no route r=" + r);
		}
	}

	private Object sjaApi(String action, Map<String, String> p, String body) throws Exception {
		switch (action) {
		case "get_emails":
			required(p, "uid");
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> m : select("receivers.json", p))
				if (String.valueOf(m.remove("send_type")).equals(required(p, "send_type"))) out.add(m);
			return out;
		case "add_sja":
		case "add_qra":
		case "add_ia":
			String kind = action.substring(4);
			Map<String, Object> report;
			try {
				report = cast(Json.parse(body));
			} catch (RuntimeException e) {
				throw new Failure(400, "body is not a JSON object: " + e.getMessage());
			}
			if (blank(report.get("uid"))) throw new Failure(400, "uid missing");
			if (!report.containsKey(kind + "_date")) throw new Failure(400, kind + "_date missing");
			long id = nextId();
			Map<String, Object> stored = new LinkedHashMap<>();
			stored.put("id", id);
			stored.putAll(report);
			write(new File(dataDir, kind + "/" + id + ".json"), Json.write(stored));
			return reply("id", id);
		default:
			throw new Failure(404, "no action do=" + action);
		}
	}

	/** Form post of a quick report; fields kept as sent (hr_hash checked, then dropped). */
	private Object addReport(Map<String, String> p) throws Exception {
		String uid = required(p, "uid");
		if (!key(uid).equals(p.get("hr_hash"))) throw new Failure(403, "bad hr_hash");
		required(p, "HrReport[type_id]");
		long id = nextId();
		Map<String, Object> stored = new LinkedHashMap<>();
		stored.put("id", String.valueOf(id));
		stored.putAll(p);
		stored.remove("r");
		stored.remove("hr_hash");
		write(new File(dataDir, "reports/" + id + ".json"), Json.write(stored));
		return reply("id", String.valueOf(id));
	}

	/** md5hex(first 6 of k1 + k1), k1 = md5hex(uid + salt): the key HttpsURLConnectionHelper.getKey sends. */
	private static String key(String uid) throws Exception {
		String k1 = md5(uid + System.getProperty("stubserver.salt", "YOUR_KEY_SALT"));
		return md5(k1.substring(0, 6) + k1);
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** Multipart as HttpsURLConnectionHelper.uploadFile writes it (no closing boundary is needed). */
	private Object upload(String contentType, byte[] body) throws Exception {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) throw new Failure(400, "not multipart");
		String delim = "--" + contentType.substring(b + 9).trim(), s = new String(body, ISO_8859_1);
		Map<String, String> fields = new LinkedHashMap<>();
		String fileName = null;
		byte[] file = null;
		int pos = s.indexOf(delim);
		while (pos >= 0) {
			int next = s.indexOf("\r\n" + delim, pos + delim.length());
			String part = s.substring(pos + delim.length(), next < 0 ? s.length() : next);
			pos = next < 0 ? -1 : next + 2;
			if (part.startsWith("--")) break;
			if (part.startsWith("\r\n")) part = part.substring(2);
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h), content = part.substring(h + 4);
			if (next < 0 && content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			Matcher fn = PART_FILE.matcher(head), name = PART_NAME.matcher(head);
			if (fn.find()) {
				fileName = new File(fn.group(1)).getName();
				file = content.getBytes(ISO_8859_1);
			} else if (name.find()) {
				fields.put(name.group(1), new String(content.getBytes(ISO_8859_1), UTF_8));
			}
		}
		if (file == null || fileName.isEmpty()) throw new Failure(400, "no file part");
		String rel = "uploads/" + required(fields, "uid") + "/" + required(fields, "report") + "/" + required(fields, "id")
				+ "/" + fields.getOrDefault("sub_report", "other") + "/" + fileName;
		File target = new File(dataDir, rel);
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), file);
		Map<String, Object> reply = reply("file", rel);
		reply.put("size", (long) file.length);
		return reply;
	}

	private Object trackRead(String file, String type, Map<String, String> p) throws Exception {
		String id = String.valueOf(find(file, p).get("id"));
		List<Object> reads = list("reads.json");
		Map<String, Object> read = reply("type", type);
		read.put("uid", p.get("uid"));
		read.put("id", id);
		read.put("time", System.currentTimeMillis());
		reads.add(read);
		write(new File(dataDir, "reads.json"), Json.write(reads));
		long count = reads.stream().filter(o -> cast(o).get("type").equals(type) && cast(o).get("id").equals(id)).count();
		Map<String, Object> reply = reply("id", id);
		reply.put("reads", count);
		return reply;
	}

	/** One device per uid + push_id; a new registration (e.g. another country) replaces the old one. */
	private Object register(Map<String, String> p) throws Exception {
		String pushId = required(p, "push_id");
		List<Object> devices = list("devices.json");
		devices.removeIf(o -> pushId.equals(cast(o).get("push_id")) && p.get("uid").equals(cast(o).get("uid")));
		Map<String, Object> device = new LinkedHashMap<>(p);
		device.remove("r");
		devices.add(device);
		write(new File(dataDir, "devices.json"), Json.write(devices));
		return device;
	}

	/**
	 * Items of a data file for the request's uid; an item's "countries" / "languages" lists (and an
	 * infotext's "language") must hold the request's country / lang when both are given.
	 */
	private List<Map<String, Object>> select(String file, Map<String, String> p) throws IOException {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Object o : list(file)) {
			Map<String, Object> item = cast(o);
			if (!p.get("uid").equals(item.remove("uid"))) continue;
			if (!allows(item.remove("countries"), p.get("country")) || !allows(item.remove("languages"), p.get("lang"))) continue;
			if (item.containsKey("language") && !allows(List.of(item.get("language")), p.get("lang"))) continue;
			out.add(item);
		}
		return out;
	}

	private Map<String, Object> find(String file, Map<String, String> p) throws Exception {
		String id = required(p, "id");
		for (Map<String, Object> item : select(file, p))
			if (id.equals(String.valueOf(item.get("id")))) return item;
		throw new Failure(404, "no item " + id + " in " + file);
	}

	private static boolean allows(Object values, String wanted) {
		if (values == null || blank(wanted)) return true;
		for (Object v : (List<?>) values)
			if (wanted.equalsIgnoreCase(String.valueOf(v))) return true;
		return false;
	}

	private static List<Map<String, Object>> sort(List<Map<String, Object>> items, String key, boolean ascending) {
		Comparator<Map<String, Object>> c = Comparator.comparingDouble(m -> Double.parseDouble(String.valueOf(m.getOrDefault(key, 0))));
		items.sort(ascending ? c : c.reversed());
		return items;
	}

	private static List<Map<String, Object>> limit(List<Map<String, Object>> items, Map<String, String> p) {
		String limit = p.get("limit");
		return blank(limit) ? items : items.subList(0, (int) Math.min(items.size(), Long.parseLong(limit)));
	}

	private long nextId() throws IOException {
		File f = new File(dataDir, "next-id.txt");
		long id = f.exists() ? Long.parseLong(read(f).trim()) : 1;
		write(f, String.valueOf(id + 1));
		return id;
	}

	private List<Object> list(String name) throws IOException {
		File f = new File(dataDir, name);
		return f.exists() ? new ArrayList<>((List<?>) Json.parse(read(f))) : new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(Object o) {
		if (!(o instanceof Map)) throw new IllegalArgumentException("JSON object expected");
		return new LinkedHashMap<>((Map<String, Object>) o);
	}

	private static Map<String, Object> reply(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(key, value);
		return m;
	}

	private static String required(Map<String, String> p, String key) throws Failure {
		String v = p.get(key);
		if (blank(v)) throw new Failure(400, key + " missing");
		return v;
	}

	private static boolean blank(Object v) {
		return v == null || String.valueOf(v).trim().isEmpty();
	}

	/** name=value&..., each name and value URL-encoded (UTF-8). */
	private static Map<String, String> form(String s) {
		Map<String, String> map = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return map;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		return map;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), UTF_8);
	}

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}

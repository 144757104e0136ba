/*
 * Stand-in for Facebook's Graph API server (a host stand-in, not Facebook's code): a small HTTPS
 * server (the JDK's, with Gson) on 127.0.0.1 that the real Facebook SDK reaches as graph.facebook.com (through
 * -Djdk.net.hosts.file=stubs/hosts, trusting it through stubs/graph-truststore.p12). It serves the
 * "me" user and friends of stubs/graph-data.json:
 *   GET  [/vX.Y]/me            the user, with the fields asked (default: all the data file has)
 *   GET  [/vX.Y]/me/friends    {"data":[...]} with the fields asked (default: id, name); "picture"
 *                              is {"data":{"url":"https://graph.facebook.com/<id>/picture",...}}
 *   GET  [/vX.Y]/<id>/picture  a one-colour PNG, its colour made from the id (any query)
 *   POST [/vX.Y]/me/feed       {"id":"<me id>_<n>"}, a new n each post; the posted fields are kept
 *                              (getLastPost)
 *   anything else              HTTP 400 with a Graph error (GraphMethodException, code 100)
 * Its key is stubs/graph-keystore.p12 (password "standin"). Paths are taken from the working
 * directory (the project folder).
 */
package graph;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class GraphStandIn {
	public static final int DEFAULT_PORT = 443;
	private static final File STUBS_DIR = new File("stubs");
	private static final String DATA_FILE = "graph-data.json";
	private static final String KEY_STORE_FILE = "graph-keystore.p12";
	private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
	private static final String HOST = "graph.facebook.com";
	private static final int PICTURE_SIZE = 100;
	/** The optional version segment the SDK puts first, e.g. /v2.2/me. */
	private static final Pattern VERSION = Pattern.compile("^/v\\d+\\.\\d+(/.*)$");
	private static final String[] FRIEND_DEFAULT_FIELDS = { "id", "name" };
	/** Request parameters every SDK call carries; they are not post fields. */
	private static final List<String> COMMON_PARAMETERS = Arrays.asList("access_token", "format", "sdk");

	private static final AtomicInteger postCounter = new AtomicInteger();
	private static volatile Map<String, String> lastPost;

	private static HttpsServer server;
	private static ExecutorService executor;
	private static int serverPort;
	private static Map<String, Object> me;
	private static List<Map<String, Object>> friends;

	private GraphStandIn() {
	}

	/**
	 * Starts the server on the given port with stubs/graph-data.json.
	 */
	public static synchronized void start(int port) throws IOException {
		start(port, new File(STUBS_DIR, DATA_FILE));
	}

	/**
	 * Starts the server on the given port with the given data file; once running, it stays.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void start(int port, File dataFile) throws IOException {
		if (server != null) {
			return;
		}
		String json = new String(Files.readAllBytes(dataFile.toPath()), "UTF-8");
		Map<String, Object> data = (Map<String, Object>) new Gson().fromJson(json, Map.class);
		me = (Map<String, Object>) data.get("me");
		friends = (List<Map<String, Object>>) data.get("friends");
		lastPost = null;

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(STUBS_DIR, KEY_STORE_FILE))));
		server.createContext("/", new GraphHandler());
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "graph-stand-in");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.start();
		serverPort = server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			executor = null;
		}
	}

	/**
	 * The fields of the last POST to me/feed (without access_token, format, sdk), or null when
	 * nothing was posted since the start.
	 */
	public static Map<String, String> getLastPost() {
		return lastPost;
	}

	private static SSLContext sslContext(File keyStoreFile) throws IOException {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(keyStoreFile);
			try {
				keyStore.load(in, KEY_STORE_PASSWORD);
			} finally {
				in.close();
			}
			// the JDK's own TLS, whatever security providers a test has installed
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			keyManagers.init(keyStore, KEY_STORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(keyManagers.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot load the key store " + keyStoreFile, e);
		}
	}

	private static class GraphHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				String method = exchange.getRequestMethod();
				String path = exchange.getRequestURI().getPath();
				Matcher version = VERSION.matcher(path);
				if (version.matches()) {
					path = version.group(1);
				}
				if (path.length() > 1 && path.endsWith("/")) {
					path = path.substring(0, path.length() - 1);
				}
				Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
				String[] segments = path.substring(1).split("/");

				if ("GET".equals(method) && "/me".equals(path)) {
					List<String> fields = fields(query, new ArrayList<String>(me.keySet()));
					sendJson(exchange, 200, select(me, fields));
				} else if ("GET".equals(method) && "/me/friends".equals(path)) {
					List<String> fields = fields(query, Arrays.asList(FRIEND_DEFAULT_FIELDS));
					List<Object> list = new ArrayList<Object>();
					for (Map<String, Object> friend : friends) {
						list.add(select(friend, fields));
					}
					Map<String, Object> answer = new LinkedHashMap<String, Object>();
					answer.put("data", list);
					sendJson(exchange, 200, answer);
				} else if ("GET".equals(method) && segments.length == 2 && segments[0].length() > 0
						&& "picture".equals(segments[1])) {
					byte[] png = picture(segments[0]);
					exchange.getResponseHeaders().set("Content-Type", "image/png");
					send(exchange, 200, png);
				} else if ("POST".equals(method) && "/me/feed".equals(path)) {
					Map<String, String> form = readBody(exchange);
					form.putAll(query);
					Map<String, String> post = new LinkedHashMap<String, String>(form);
					post.keySet().removeAll(COMMON_PARAMETERS);
					lastPost = Collections.unmodifiableMap(post);
					Map<String, Object> answer = new LinkedHashMap<String, Object>();
					answer.put("id", me.get("id") + "_" + postCounter.incrementAndGet());
					sendJson(exchange, 200, answer);
				} else {
					sendError(exchange, 400, "Unsupported " + method + " request to " + path);
				}
			} catch (Exception e) {
				sendError(exchange, 500, "Graph stand-in failed: " + e);
			}
		}
	}

	/**
	 * The fields the "fields" parameter asks for (comma separated, spaces allowed), or the defaults.
	 */
	private static List<String> fields(Map<String, String> query, List<String> defaults) {
		String asked = query.get("fields");
		if (asked == null || asked.trim().length() == 0) {
			return defaults;
		}
		List<String> fields = new ArrayList<String>();
		for (String field : asked.split(",")) {
			if (field.trim().length() > 0) {
				fields.add(field.trim());
			}
		}
		return fields;
	}

	private static Map<String, Object> select(Map<String, Object> user, List<String> fields) {
		Map<String, Object> selected = new LinkedHashMap<String, Object>();
		for (String field : fields) {
			if ("picture".equals(field)) {
				Map<String, Object> picture = new LinkedHashMap<String, Object>();
				picture.put("url", "https://" + HOST + (serverPort == DEFAULT_PORT ? "" : ":" + serverPort)
						+ "/" + user.get("id") + "/picture");
				picture.put("is_silhouette", Boolean.FALSE);
				Map<String, Object> wrapper = new LinkedHashMap<String, Object>();
				wrapper.put("data", picture);
				selected.put("picture", wrapper);
			} else if (user.containsKey(field)) {
				selected.put(field, user.get(field));
			}
		}
		return selected;
	}

	/**
	 * A square one-colour PNG; the colour comes from the MD5 of the id, so ids differ in colour.
	 */
	static byte[] picture(String id) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"));
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < PICTURE_SIZE; y++) {
			pixels.write(0); // filter type: none
			for (int x = 0; x < PICTURE_SIZE; x++) {
				pixels.write(digest, 0, 3);
			}
		}
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(compressed, new Deflater(Deflater.BEST_COMPRESSION));
		deflater.write(pixels.toByteArray());
		deflater.close();

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream headerData = new DataOutputStream(header);
		headerData.writeInt(PICTURE_SIZE);
		headerData.writeInt(PICTURE_SIZE);
		headerData.writeByte(8); // bit depth
		headerData.writeByte(2); // colour type: RGB
		headerData.writeByte(0); // compression
		headerData.writeByte(0); // filter
		headerData.writeByte(0); // no interlace

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", compressed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/**
	 * The form fields of a POST body: URL encoded or multipart/form-data, gzip encoded or not
	 * (the SDK gzips URL-encoded bodies).
	 */
	private static Map<String, String> readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		String body = new String(bytes.toByteArray(), "UTF-8");
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
			if (boundary.find()) {
				return parseMultipart(body, boundary.group(1));
			}
		}
		return parseForm(body.trim());
	}

	private static Map<String, String> parseMultipart(String body, String boundary) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue; // the preamble or the closing "--"
			}
			Matcher partName = name.matcher(part.substring(0, headerEnd));
			if (!partName.find()) {
				continue;
			}
			String value = part.substring(headerEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			form.put(partName.group(1), value);
		}
		return form;
	}

	private static Map<String, String> parseForm(String encoded) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		if (encoded == null || encoded.length() == 0) {
			return form;
		}
		for (String pair : encoded.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return form;
	}

	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("message", message);
		error.put("type", "GraphMethodException");
		error.put("code", Integer.valueOf(100));
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("error", error);
		sendJson(exchange, status, answer);
	}

	private static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(exchange, status, new Gson().toJson(value).getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}
}

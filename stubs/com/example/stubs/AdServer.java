/*
 * Stand-in for the ad server that the service jar talks to. It is not the real service: a small
 * HTTP server (JDK com.sun.net.httpserver) on loopback at the port of AppConfig.serverUrl, serving
 * the apps and the tokens a, b of stubs/apps.json. It keeps every stats hit for a run to read.
 */
package com.example.stubs;

import com.example.servicejar.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class AdServer {

	/** Every stats request's parameters, oldest first. */
	public static final List<Map<String, String>> statsHits = Collections.synchronizedList(new ArrayList<>());

	private static HttpServer server;
	private static JSONObject data;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/apps.json")), StandardCharsets.UTF_8));
		URI address = URI.create(AppConfig.serverUrl);
		server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		server.createContext("/", AdServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> params = parse(query);
		try {
			if (path.equals("/list")) {
				JSONObject list = new JSONObject().put("a", data.getString("a")).put("b", data.getString("b"));
				reply(exchange, 200, list.put("list", apps(null)).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/top")) {
				String category = params.get("c");
				reply(exchange, 200, new JSONObject().put("list", apps(category == null || category.isEmpty() ? null : category))
						.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/detail")) {
				JSONObject app = app(params.get("id"));
				reply(exchange, app == null ? 404 : 200, String.valueOf(app).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/stats")) {
				statsHits.add(params);
				reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/download") && app(params.get("id")) != null) {
				reply(exchange, 200, apk(app(params.get("id")).getString("p")));
			} else if (path.startsWith("/pic/")) {
				reply(exchange, 200, png(path.hashCode()));
			} else {
				reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The apps of a category (all when null), pictures given as full URLs. */
	private static JSONArray apps(String category) throws Exception {
		JSONArray all = data.getJSONArray("apps");
		JSONArray result = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject app = new JSONObject(all.getJSONObject(i).toString());
			if (category == null || category.equals(app.getString("flag"))) {
				result.put(app.put("pic", AppConfig.serverUrl + app.getString("pic")));
			}
		}
		return result;
	}

	private static JSONObject app(String id) throws Exception {
		JSONArray all = apps(null);
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** A small zip, as an APK is, naming its package. */
	private static byte[] apk(String packageName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(("<manifest package=\"" + packageName + "\"/>").getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** A solid 48 px square PNG, its colour taken from the seed. */
	private static byte[] png(int seed) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, seed & 0xffffff);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

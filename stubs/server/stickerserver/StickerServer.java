/*
 * Stand-in for the sticker, ad and push servers, which can't be had here: a small JDK HTTP server
 * on this machine. It serves the sticker list of stickers.json, solid-colour PNGs for thumbnails
 * and first frames, a video for a sticker and a text (a renderer can't be had either, so the
 * video is a placeholder file whose bytes name the sticker and the text), the ad, the push
 * token's "OK", and sticker requests, which it prints. Requests for the fixed hosts that the app
 * names (ads.example, push.example) reach it through the run's http.proxyHost/http.proxyPort.
 */
package stickerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerServer {
	public static final int PORT = 8810;
	private static StickerServer running;

	/** Request URIs and sticker requests received, in order. */
	public final List<String> log = new CopyOnWriteArrayList<String>();
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final JSONObject data;

	/** Starts the server once for this process; later calls return the one running. */
	public static synchronized StickerServer start() throws Exception {
		if (running == null) {
			running = new StickerServer(new File("stubs/server/stickerserver/stickers.json"));
		}
		return running;
	}

	private StickerServer(File dataFile) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		log.add(exchange.getRequestURI().toString());
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		try {
			if (path.endsWith("/stickers")) {
				reply(exchange, 200, "application/json", stickers(base).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/image")) {
				reply(exchange, 200, "image/png", png(query.get("color"), Integer.parseInt(query.getOrDefault("size", "96"))));
			} else if (path.endsWith("/sticker")) {
				video(exchange, query);
			} else if (path.endsWith("/getTalkzad")) {
				JSONObject ad = data.getJSONObject("ad");
				JSONObject payload = new JSONObject().put("title", ad.getString("title")).put("url", ad.getString("url"))
						.put("image", base + "image?color=" + ad.getString("color")).put("text", ad.getString("text"));
				reply(exchange, 200, "application/json", new JSONObject().put("payload", payload.toString()).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/token/send")) {
				reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/request") && "POST".equals(exchange.getRequestMethod())) {
				String name = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("name");
				if (name == null || name.trim().isEmpty()) {
					reply(exchange, 400, "text/plain", "No name".getBytes(StandardCharsets.UTF_8));
				} else {
					requests.add(name);
					System.out.println("Sticker request: " + name);
					reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
				}
			} else {
				reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject stickers(String base) throws Exception {
		JSONArray list = new JSONArray();
		JSONArray stickers = data.getJSONArray("stickers");
		for (int i = 0; i < stickers.length(); i++) {
			JSONObject s = stickers.getJSONObject(i);
			list.put(new JSONObject().put("id", s.getInt("id")).put("text", s.getString("text")).put("locked", s.getBoolean("locked"))
					.put("thumbnail", base + "image?color=" + s.getString("color"))
					.put("firstFrame", base + "image?size=200&color=" + s.getString("color")));
		}
		return new JSONObject().put("stickers", list);
	}

	/** The placeholder video of a known sticker saying a non-empty text. */
	private void video(HttpExchange exchange, Map<String, String> query) throws Exception {
		String text = query.get("text");
		JSONArray stickers = data.getJSONArray("stickers");
		for (int i = 0; i < stickers.length(); i++) {
			JSONObject s = stickers.getJSONObject(i);
			if (String.valueOf(s.getInt("id")).equals(query.get("id"))) {
				if (text == null || text.trim().isEmpty()) {
					break;
				}
				String video = "placeholder video: " + s.getString("name") + " says \"" + text + "\"\n";
				reply(exchange, 200, "video/mp4", video.getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		reply(exchange, 404, "text/plain", "No such sticker or text".getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] png(String color, int size) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(Integer.parseInt(color, 16)).getRGB();
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<String, String>();
		if (form != null) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the content servers the program talks to (news, pictures, music and the user
 * service), which cannot be had. One HTTP server on 127.0.0.1 answers every request of the
 * protocol from its data folder (see Catalog), computing each answer from the request: XML
 * replies for the slot paths /news, /pic, /music and /user (dispatched on the body's k, t, a1 ...),
 * images for /newsimg, /picimg and /cover (?id=..&w=..&h=..), and song files for /song/ and
 * /audio/ with byte ranges. Its sign-in part (session, whois, iam) is a plain stand-in.
 * Requests sent through the CMWAP gateway setting (same paths, real host in X-Online-Host) are
 * served the same way. Any method is accepted: MicroEmulator sends every request as POST.
 *
 * Start: java -cp CLASSES stubs.ContentServer PORT [DATA_DIR] [SMS_LOG]
 * PORT 0 picks a free port; the port is printed. DATA_DIR defaults to stubs/data. SMS_LOG is the
 * file where the SMS stand-in (SmsCenter) keeps sent messages, by default target/sms.txt; a
 * registration SMS found there gives the device a phone number at its next sign-in.
 */
public class ContentServer implements HttpHandler {

	private final Catalog catalog;

	public ContentServer(Catalog catalog) {
		this.catalog = catalog;
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			System.out.println("usage: java stubs.ContentServer PORT [DATA_DIR] [SMS_LOG]");
			return;
		}
		System.setProperty("java.awt.headless", "true"); // images are scaled without a display
		int port = Integer.parseInt(args[0]);
		File dir = new File(args.length > 1 ? args[1] : "stubs/data");
		File smsLog = new File(args.length > 2 ? args[2] : "target/sms.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		server.createContext("/", new ContentServer(new Catalog(dir, smsLog)));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("ContentServer on 127.0.0.1:" + server.getAddress().getPort() + " data " + dir.getAbsolutePath());
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			// toString keeps a doubled leading slash ("//audio/..") as path, not authority
			String uri = ex.getRequestURI().toString();
			int q = uri.indexOf('?');
			String path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("/+", "/");
			Map<String, String> query = parseQuery(q < 0 ? "" : uri.substring(q + 1));
			String[] parts = path.split("/", 3);
			String first = parts.length > 1 ? parts[1] : "";
			String rest = parts.length > 2 ? parts[2] : "";
			String note;
			switch (first) {
			case "news":
			case "pic":
			case "music":
			case "user": {
				Req req = new Req(new String(body, StandardCharsets.UTF_8));
				note = "k=" + req.get("k") + (req.get("t") != null ? " t=" + req.get("t") : "");
				String xml = catalog.answer(first, req);
				send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), note);
				break;
			}
			case "newsimg":
			case "picimg":
			case "cover":
				sendImage(ex, new File(catalog.dir, "img/" + first), query);
				break;
			case "song":
			case "audio":
				sendAudio(ex, catalog.audioFile(rest));
				break;
			default:
				send(ex, 404, "text/plain", "not found".getBytes(), "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(), "");
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return map;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data, String note) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		String via = ex.getRequestHeaders().getFirst("X-Online-Host");
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (via != null ? " via gateway for " + via : "")
				+ " " + note + " -> " + code + " " + (data == null ? 0 : data.length) + " bytes");
		ex.sendResponseHeaders(code, data == null || data.length == 0 ? -1 : data.length);
		if (data != null && data.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(data);
		}
		ex.close();
	}

	/** The image named by ?id= (or its .png for an id ending in .jpg), scaled down to fit w x h when both are given and smaller. */
	private static void sendImage(HttpExchange ex, File dir, Map<String, String> query) throws IOException {
		String id = query.getOrDefault("id", "");
		File file = new File(dir, id);
		if (!id.matches("[A-Za-z0-9._-]+") || id.contains(".."))
			file = null;
		else if (!file.isFile())
			file = new File(dir, id.replaceFirst("\\.jpg$", "") + ".png");
		if (file == null || !file.isFile()) {
			send(ex, 404, "text/plain", ("no image " + id).getBytes(), "");
			return;
		}
		int w = toInt(query.get("w"), 0);
		int h = toInt(query.get("h"), 0);
		BufferedImage image = ImageIO.read(file);
		byte[] data = Files.readAllBytes(file.toPath());
		if (image != null && w > 0 && h > 0 && (image.getWidth() > w || image.getHeight() > h)) {
			double scale = Math.min((double) w / image.getWidth(), (double) h / image.getHeight());
			int sw = Math.max(1, (int) (image.getWidth() * scale));
			int sh = Math.max(1, (int) (image.getHeight() * scale));
			BufferedImage small = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = small.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, sw, sh, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, "png", out);
			data = out.toByteArray();
		}
		send(ex, 200, "image/png", data, id + " " + w + "x" + h);
	}

	/**
	 * Without Range: 200 and the whole file. "Range: bytes=a-b": 206 with Content-Range
	 * "bytes a-b/TOTAL", b clamped to TOTAL-1; 416 when a is past the end.
	 */
	private static void sendAudio(HttpExchange ex, File file) throws IOException {
		if (file == null || !file.isFile()) {
			send(ex, 404, "text/plain", "no such song".getBytes(), "");
			return;
		}
		long total = file.length();
		long start = 0;
		long end = total - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
		if (m != null && m.matches() && m.group(1).length() + m.group(2).length() > 0) {
			if (m.group(1).length() == 0) {
				start = Math.max(0, total - Long.parseLong(m.group(2)));
			} else {
				start = Long.parseLong(m.group(1));
				if (m.group(2).length() > 0)
					end = Math.min(Long.parseLong(m.group(2)), total - 1);
			}
			if (start >= total || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
				send(ex, 416, null, null, range);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
		}
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long length = end - start + 1;
		String via = ex.getRequestHeaders().getFirst("X-Online-Host");
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + (via != null ? " via gateway for " + via : "") + " "
				+ (range == null ? "" : range) + " -> " + code + " " + length + " bytes");
		ex.sendResponseHeaders(code, length);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			while (length > 0) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
				if (n < 0)
					break;
				out.write(buffer, 0, n);
				length -= n;
			}
		} catch (IOException e) {
			// the client closed the connection early (it stops reading once it has what it needs)
		}
		ex.close();
	}

	static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/** One request body: the srqh header and the fields after it, with entities decoded. */
	static final class Req {
		final String head;
		final String rest;

		Req(String body) {
			int i = body.indexOf("</srqh>");
			head = i < 0 ? "" : body.substring(0, i);
			rest = i < 0 ? body : body.substring(i + 7);
		}

		/** The first element of that name after the header, decoded; null when absent. */
		String get(String tag) {
			return find(rest, tag);
		}

		String header(String tag) {
			return find(head, tag);
		}

		/** Like get, but blank values count as absent. */
		String value(String tag) {
			String v = get(tag);
			return v == null || v.trim().length() == 0 ? null : v.trim();
		}

		static String find(String text, String tag) {
			int s = text.indexOf("<" + tag + ">");
			if (s < 0)
				return null;
			s += tag.length() + 2;
			int e = text.indexOf("</" + tag + ">", s);
			return e < 0 ? null : decode(text.substring(s, e));
		}
	}

	private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);");

	/** Decodes &#xHHHH;, &#NNN; and the five named entities. */
	static String decode(String s) {
		Matcher m = ENTITY.matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x") || e.startsWith("#X"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			else if (e.startsWith("#"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			else
				r = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : "'";
			m.appendReplacement(out, Matcher.quoteReplacement(r));
		}
		m.appendTail(out);
		return out.toString();
	}
}

package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The content server's data folder and the XML answers computed from it and the request (see
 * ContentServer). Text files are UTF-8, tab-separated, '#' starts a comment line:
 * songs.tsv    id, title, singer, album, audio file (in audio/), cover (in img/cover/), genre
 * lrc/ID.lrc   lyrics of song ID
 * charts.tsv   id, title, song ids (comma-separated, in rank order)
 * discover.tsv id, parent (0 = top entry), title, hint, songs: a top entry without sub-entries
 *              names the one song of its song view; a sub-entry lists its songs
 * newscat.tsv  id, title
 * news.tsv     id, category, date, reads, title, text ("\n" = new line, {img:NAME} = an image
 *              from img/newsimg/ at that point of the text)
 * piccat.tsv   id, title
 * albums.tsv   id, category, date, views, title, pictures (ID:caption,... from img/picimg/)
 * ticker.tsv   mn, id, pid, title: home ticker items of the sign-in reply
 * hot.txt      hot search keywords, one a line
 * Replies follow the client's XML reader: no attributes, no self-closing tags, and text escaped
 * once per level at which the client reads a fragment and parses it again.
 */
final class Catalog {

	final File dir;
	private final File smsLog;
	private final List<String[]> songs, charts, discover, newsCats, news, picCats, albums, ticker;
	private final List<String> hot;
	private final Map<String, String[]> songById = new LinkedHashMap<>();
	/** Reads of articles, views of albums and searches of keywords since the start. */
	private final Map<String, Integer> counts = new HashMap<>();
	/** KID -> the keywords the user searched, newest first. */
	private final Map<String, List<String>> searched = new HashMap<>();
	/** KID -> gen, bir, nm, dp as stored by iam. */
	private final Map<String, String[]> users = new HashMap<>();

	Catalog(File dir, File smsLog) throws IOException {
		this.dir = dir;
		this.smsLog = smsLog;
		songs = table("songs.tsv", 7);
		charts = table("charts.tsv", 3);
		discover = table("discover.tsv", 5);
		newsCats = table("newscat.tsv", 2);
		news = table("news.tsv", 6);
		picCats = table("piccat.tsv", 2);
		albums = table("albums.tsv", 6);
		ticker = table("ticker.tsv", 4);
		hot = new ArrayList<>();
		for (String[] row : table("hot.txt", 1))
			hot.add(row[0]);
		for (String[] s : songs)
			songById.put(s[0], s);
	}

	private List<String[]> table(String name, int columns) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
			String[] row = line.split("\t", -1);
			if (line.trim().length() > 0 && !line.startsWith("#") && row.length >= columns)
				rows.add(row);
		}
		return rows;
	}

	synchronized String answer(String slot, ContentServer.Req r) throws IOException {
		String k = String.valueOf(r.get("k"));
		String t = String.valueOf(r.get("t"));
		switch (slot + "/" + k) {
		case "news/clst":
			return newsCategories(r);
		case "news/lst":
			return articles(r);
		case "news/ctnt":
			return article(r);
		case "pic/clst":
			return pictureCategories(r);
		case "pic/zlst":
			return albums(r);
		case "pic/lst":
			return pictures(r);
		case "music/clst":
			if (t.equals("f"))
				return discoverMenu(r);
			if (t.equals("b"))
				return charts(r);
			break;
		case "music/lst":
			return songList(r, t);
		case "music/usdlst":
			return userSongText(r);
		case "music/detail":
			return detail(r);
		case "music/lyric":
			return lyric(r, t);
		case "user/whois":
			return whois(r);
		case "user/iam":
			return iam(r);
		case "user/login":
			return session(r);
		}
		return failure("unknown request " + slot + " " + k + " " + t);
	}

	// ---- XML helpers

	/** Escapes &, < and > depth times: once per level at which the client decodes the text. */
	static String esc(Object value, int depth) {
		String s = String.valueOf(value);
		for (int i = 0; i < depth; i++)
			s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return s;
	}

	static String el(String tag, Object value, int depth) {
		return "<" + tag + ">" + esc(value, depth) + "</" + tag + ">";
	}

	private static String failure(String why) {
		return "<c><srsh><s3>no</s3><s4>" + esc(why, 1) + "</s4></srsh></c>";
	}

	/** The pid the client sent on, else one naming the list (it goes into URLs: letters and digits). */
	private static String pid(ContentServer.Req r, String fallback) {
		String p = r.value("pid");
		return p != null ? p : fallback.replaceAll("[^A-Za-z0-9]", "");
	}

	private static String kid(ContentServer.Req r) {
		String k = r.header("k1");
		return k == null || k.trim().length() == 0 ? "-" : k.trim();
	}

	/** A list reply: the block of items from f (1-based) of length g, the total in l1. */
	private static String list(ContentServer.Req r, List<String> items, String pid, String extra) {
		int f = Math.max(1, ContentServer.toInt(r.get("f"), 1));
		int g = Math.max(1, ContentServer.toInt(r.get("g"), items.size()));
		StringBuilder sb = new StringBuilder("<c><i1>LST</i1><l1>").append(items.size()).append("</l1>").append(el("pid", pid, 1));
		for (int i = f - 1; i < items.size() && i < f - 1 + (long) g; i++)
			sb.append("<v>").append(items.get(i)).append("</v>");
		return sb.append(extra).append("</c>").toString();
	}

	private static List<String[]> where(List<String[]> rows, int column, String value) {
		List<String[]> out = new ArrayList<>();
		for (String[] row : rows)
			if (row[column].equals(value))
				out.add(row);
		return out;
	}

	private int count(String key) {
		return counts.getOrDefault(key, 0);
	}

	private int bump(String key) {
		return counts.merge(key, 1, Integer::sum);
	}

	// ---- news (slot 0)

	private String newsCategories(ContentServer.Req r) {
		List<String> items = new ArrayList<>();
		for (String[] c : newsCats) {
			List<String[]> in = where(news, 1, c[0]);
			String hint = in.size() + "篇" + (in.isEmpty() ? "" : " 最新:" + in.get(0)[4]);
			items.add(el("w", c[0], 2) + el("x", c[1], 2) + el("o", hint, 2));
		}
		return list(r, items, pid(r, "news"), "");
	}

	private String articles(ContentServer.Req r) {
		String cat = String.valueOf(r.value("a1"));
		List<String> items = new ArrayList<>();
		for (String[] a : where(news, 1, cat)) {
			int reads = ContentServer.toInt(a[3], 0) + count("read:" + a[0]);
			items.add(el("w", a[0], 2) + el("x", a[4], 2) + el("l", a[2], 2) + el("n", reads, 2)
					+ el("y", a[5].contains("{img:") ? 2 : 1, 2));
		}
		return list(r, items, pid(r, "n" + cat), "");
	}

	/** The text with its {img:NAME} marks taken out; each image carries its offset in the text. */
	private String article(ContentServer.Req r) {
		List<String[]> found = where(news, 0, String.valueOf(r.value("w")));
		if (found.isEmpty())
			return failure("no article " + r.value("w"));
		String[] a = found.get(0);
		bump("read:" + a[0]);
		String raw = a[5].replace("\\n", "\n");
		StringBuilder text = new StringBuilder();
		StringBuilder images = new StringBuilder();
		int i = 0;
		int n = 0;
		while (true) {
			int s = raw.indexOf("{img:", i);
			if (s < 0)
				break;
			int e = raw.indexOf('}', s);
			text.append(raw, i, s);
			images.append("<v1>").append(el("w", ++n, 2)).append(el("n1", raw.substring(s + 5, e), 2))
					.append(el("of", text.length(), 2)).append("</v1>");
			i = e + 1;
		}
		text.append(raw.substring(i));
		return "<c>" + el("pid", pid(r, "n" + a[1]), 1) + "<v>" + el("z", text, 1)
				+ (n > 0 ? "<p1>" + images + "</p1>" : "") + "</v></c>";
	}

	// ---- pictures (slot 1)

	private String pictureCategories(ContentServer.Req r) {
		List<String> items = new ArrayList<>();
		for (String[] c : picCats)
			items.add(el("w", c[0], 2) + el("x", c[1], 2) + el("o", where(albums, 1, c[0]).size() + "个相册", 2));
		return list(r, items, pid(r, "pic"), "");
	}

	private String albums(ContentServer.Req r) {
		String cat = String.valueOf(r.value("a1"));
		List<String> items = new ArrayList<>();
		for (String[] a : where(albums, 1, cat)) {
			int views = ContentServer.toInt(a[3], 0) + count("view:" + a[0]);
			items.add(el("w", a[0], 2) + el("o", a[4], 2) + el("l", a[2], 2) + el("n", views, 2));
		}
		return list(r, items, pid(r, "p" + cat), "");
	}

	private String pictures(ContentServer.Req r) {
		String album = String.valueOf(r.value("a1"));
		List<String[]> found = where(albums, 0, album);
		List<String> items = new ArrayList<>();
		if (!found.isEmpty()) {
			bump("view:" + album);
			for (String picture : found.get(0)[5].split(",")) {
				String[] p = picture.split(":", 2);
				items.add(el("w", p[0], 2) + el("n1", p.length > 1 ? p[1] : p[0], 2));
			}
		}
		return list(r, items, pid(r, "a" + album), "");
	}

	// ---- music (slot 2)

	private String discoverMenu(ContentServer.Req r) {
		List<String> items = new ArrayList<>();
		for (String[] d : where(discover, 1, "0")) {
			StringBuilder sb = new StringBuilder(el("w", d[0], 2) + el("x", d[2], 2) + el("o", d[3], 2));
			List<String[]> subs = where(discover, 1, d[0]);
			if (subs.isEmpty())
				sb.append(el("s", d[4], 2));
			for (String[] s : subs)
				sb.append("<o1>").append(el("w", s[0], 3)).append(el("x", s[2], 3)).append(el("o", s[3], 3)).append("</o1>");
			items.add(sb.toString());
		}
		return list(r, items, pid(r, "f"), "");
	}

	private String charts(ContentServer.Req r) {
		List<String> items = new ArrayList<>();
		for (String[] c : charts) {
			List<String[]> in = songs(c[2]);
			String hint = in.size() + "首" + (in.isEmpty() ? "" : " 第一名:" + in.get(0)[1] + "-" + in.get(0)[2]);
			items.add(el("w", c[0], 2) + el("x", c[1], 2) + el("o", hint, 2));
		}
		return list(r, items, pid(r, "b"), "");
	}

	private List<String[]> songs(String ids) {
		List<String[]> out = new ArrayList<>();
		for (String id : ids.split(","))
			if (songById.containsKey(id.trim()))
				out.add(songById.get(id.trim()));
		return out;
	}

	private String songList(ContentServer.Req r, String t) throws IOException {
		String v1 = r.value("v1");
		String kid = kid(r);
		List<String[]> found;
		String pid;
		String extra = "";
		switch (t) {
		case "d": // random listening, one order per user and day
		case "r": // discover's random music
			found = new ArrayList<>(songs);
			Collections.shuffle(found, new Random((kid + t + LocalDate.now()).hashCode()));
			pid = pid(r, t);
			break;
		case "c": { // discover: a sub-entry's songs, or songs like the song of a song view
			String s = r.value("s");
			if (s == null) {
				List<String[]> sub = where(discover, 0, String.valueOf(r.value("o1")));
				found = sub.isEmpty() ? new ArrayList<>() : songs(sub.get(0)[4]);
			} else {
				found = new ArrayList<>();
				String[] song = songById.get(s);
				for (String kw : searched.getOrDefault(kid, List.of()))
					found.addAll(search(kw, true));
				if (song != null)
					found.addAll(where(songs, 6, song[6]));
				found = new ArrayList<>(new LinkedHashSet<>(found));
			}
			pid = pid(r, "c" + v1);
			break;
		}
		case "b": {
			List<String[]> chart = where(charts, 0, String.valueOf(v1));
			found = chart.isEmpty() ? new ArrayList<>() : songs(chart.get(0)[2]);
			pid = pid(r, "b" + v1);
			break;
		}
		case "s": // a picked keyword: singers first
		case "u": // typed text: titles first
			found = v1 == null ? new ArrayList<>() : search(v1, t.equals("u"));
			if (!found.isEmpty() && !v1.contains(";")) {
				bump("kw:" + v1);
				List<String> mine = searched.computeIfAbsent(kid, x -> new ArrayList<>());
				mine.remove(v1);
				mine.add(0, v1);
			}
			pid = pid(r, "s");
			extra = hotKeywords();
			break;
		case "x": {
			String[] song = songById.get(String.valueOf(v1));
			found = song == null ? new ArrayList<>() : similar(song);
			pid = pid(r, "x" + v1);
			break;
		}
		default:
			return failure("unknown list type " + t);
		}
		List<String> items = new ArrayList<>();
		for (String[] s : found)
			items.add(songItem(s));
		return list(r, items, pid, extra);
	}

	private String songItem(String[] s) throws IOException {
		File file = new File(dir, "audio/" + s[4]);
		String path = s[0] + s[4].substring(s[4].lastIndexOf('.'));
		return el("w", s[0], 2) + el("x", s[1], 2) + el("o", s[2], 2) + el("ns", s[5], 2) + el("n0", path, 2)
				+ el("n1", path, 2) + el("n2", path, 2) + el("s", (file.length() + 1023) / 1024 + "K", 2)
				+ el("l", similar(s).isEmpty() ? 0 : 1, 2) + el("lo", seconds(file), 2);
	}

	/** Titles and singers containing the keyword, case-blind; titles or singers first. */
	private List<String[]> search(String keyword, boolean titlesFirst) {
		String kw = keyword.trim().toLowerCase();
		Set<String[]> out = new LinkedHashSet<>();
		if (kw.length() == 0)
			return new ArrayList<>();
		for (int pass = 0; pass < 2; pass++)
			for (String[] s : songs)
				if (s[(pass == 0) == titlesFirst ? 1 : 2].toLowerCase().contains(kw))
					out.add(s);
		return new ArrayList<>(out);
	}

	/** The hot keywords, the most searched first. */
	private String hotKeywords() {
		List<String> words = new ArrayList<>(hot);
		for (String key : counts.keySet())
			if (key.startsWith("kw:") && !words.contains(key.substring(3)))
				words.add(key.substring(3));
		words.sort((a, b) -> count("kw:" + b) - count("kw:" + a));
		StringBuilder sb = new StringBuilder();
		for (String w : words.subList(0, Math.min(8, words.size())))
			sb.append(el("v1", w, 1));
		return sb.toString();
	}

	/** The singer's other songs, then songs of the same genre. */
	private List<String[]> similar(String[] song) {
		Set<String[]> out = new LinkedHashSet<>(where(songs, 2, song[2]));
		out.addAll(where(songs, 6, song[6]));
		out.remove(song);
		return new ArrayList<>(out);
	}

	/** The text of the song view: what the server knows of the user's taste; ss 1 = personal. */
	private String userSongText(ContentServer.Req r) {
		List<String> mine = searched.getOrDefault(kid(r), List.of());
		StringBuilder sb = new StringBuilder("<c>");
		if (mine.isEmpty()) {
			Set<String> singers = new LinkedHashSet<>();
			for (String[] s : songs)
				singers.add(s[2]);
			sb.append(el("sd", "还不了解你的口味，先随便听听吧。\n曲库共有" + songs.size() + "首歌曲，来自" + singers.size() + "位歌手。\n", 1));
			String top = hotKeywords().replaceAll("<v1>(.*?)</v1>.*", "$1");
			sb.append("<sd>大家都在搜:<s1>").append(top).append("</s1></sd>");
			sb.append(el("ss", 0, 1));
		} else {
			sb.append(el("sd", "根据你最近搜索的\"" + String.join("\"\"", mine.subList(0, Math.min(3, mine.size()))) + "\"，为你挑选了:\n", 1));
			List<String[]> picks = search(mine.get(0), false);
			for (String[] s : picks.subList(0, Math.min(3, picks.size())))
				sb.append("<sd><s>").append(esc(s[1], 1)).append("</s>-<x>").append(esc(s[2], 1)).append("</x>\n</sd>");
			sb.append(el("ss", 1, 1));
		}
		return sb.append("</c>").toString();
	}

	private String detail(ContentServer.Req r) throws IOException {
		String[] s = songById.get(String.valueOf(r.value("w")));
		if (s == null)
			return failure("no song " + r.value("w"));
		File file = new File(dir, "audio/" + s[4]);
		int secs = seconds(file);
		long kb = (file.length() + 1023) / 1024;
		String[][] rows = { { "歌名", s[1] }, { "歌手", s[2] }, { "专辑", s[3] }, { "风格", s[6] },
				{ "时长", secs / 60 + ":" + String.format("%02d", secs % 60) }, { "大小", kb + "KB" },
				{ "码率", secs > 0 ? file.length() * 8 / 1000 / secs + "kbps" : "-" } };
		StringBuilder v = new StringBuilder(el("w", s[0], 2) + el("n3", s[1], 2) + el("s", kb + "K", 2) + el("n1", s[5], 2));
		for (String[] row : rows)
			v.append("<v1>").append(el("name", row[0], 3)).append(el("value", row[1], 3)).append("</v1>");
		return "<c><srsh><s3>ok</s3></srsh>" + el("pid", pid(r, "p" + s[0]), 1) + "<v>" + v + "</v></c>";
	}

	/** By id (t=m), or by song and singer name (t=u): one match gives the lyric, several the candidates. */
	private String lyric(ContentServer.Req r, String t) throws IOException {
		List<String[]> found = new ArrayList<>();
		if (t.equals("m")) {
			String[] s = songById.get(String.valueOf(r.value("w")));
			if (s != null && lrc(s).isFile())
				found.add(s);
		} else {
			String name = norm(r.value("nm") != null ? r.value("nm") : r.value("fn"));
			String singer = norm(r.value("s"));
			List<String[]> bySinger = new ArrayList<>();
			for (String[] s : songs) {
				String title = norm(s[1]);
				if (lrc(s).isFile() && name.length() > 0 && (title.equals(name) || name.contains(title) || title.contains(name))) {
					found.add(s);
					if (singer.length() > 0 && (norm(s[2]).contains(singer) || singer.contains(norm(s[2]))))
						bySinger.add(s);
				}
			}
			if (!bySinger.isEmpty())
				found = bySinger;
		}
		if (found.isEmpty())
			return "<c><srsh><s3>no</s3></srsh>" + el("pid", pid(r, "l"), 1) + "</c>";
		StringBuilder sb = new StringBuilder("<c><srsh><s3>ok</s3></srsh>");
		if (found.size() == 1) {
			String[] s = found.get(0);
			String text = new String(Files.readAllBytes(lrc(s).toPath()), StandardCharsets.UTF_8);
			// the player names saved covers by this id's extension and looks them up as .jpg after a restart
			sb.append(el("pid", pid(r, "l" + s[0]), 1)).append("<v>").append(el("n1", s[5].replace(".png", ".jpg"), 1)).append(el("z", text.trim(), 1)).append("</v>");
		} else {
			sb.append(el("pid", pid(r, "l"), 1));
			for (String[] s : found)
				sb.append("<v1>").append(el("w", s[0], 2)).append(el("x", s[1], 2)).append(el("o", s[2], 2)).append("</v1>");
		}
		return sb.append("</c>").toString();
	}

	private File lrc(String[] song) {
		return new File(dir, "lrc/" + song[0] + ".lrc");
	}

	private static String norm(String s) {
		return s == null ? "" : s.replace(" ", "").toLowerCase();
	}

	/** The audio file of a song path "ID.ext" (n0/n1/n2 of the lists). */
	File audioFile(String path) {
		int dot = path.lastIndexOf('.');
		String[] s = songById.get(dot < 0 ? path : path.substring(0, dot));
		return s == null ? null : new File(dir, "audio/" + s[4]);
	}

	private final Map<File, Integer> durations = new HashMap<>();

	/** Length in seconds from the bit rate of the first MPEG audio frame header. */
	private synchronized int seconds(File file) throws IOException {
		Integer known = durations.get(file);
		if (known != null)
			return known;
		int[] mpeg1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
		int[] mpeg2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
		byte[] b = new byte[4096];
		int n;
		try (InputStream in = new FileInputStream(file)) {
			n = in.readNBytes(b, 0, b.length);
		}
		int secs = 0;
		for (int i = 0; i + 2 < n && secs == 0; i++)
			if ((b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xE6) == 0xE2 && (b[i + 2] & 0xF0) >> 4 < 15) {
				int kbps = ((b[i + 1] >> 3 & 3) == 3 ? mpeg1 : mpeg2)[(b[i + 2] & 0xF0) >> 4];
				if (kbps > 0)
					secs = (int) (file.length() * 8 / (kbps * 1000L));
			}
		durations.put(file, secs);
		return secs;
	}

	// ---- user (slot 5): the plain sign-in stand-in

	/**
	 * The device id (imei) names the user: KID and user id are derived from it, the token is new
	 * at each sign-in, the phone is known once the SMS log holds the device's registration.
	 */
	private String session(ContentServer.Req r) throws IOException {
		String device = r.value("imei");
		if (device == null)
			device = kid(r);
		String kid = "K" + md5(device).substring(0, 12);
		String uid = r.header("u1") == null || r.header("u1").trim().length() == 0
				? "U" + Long.parseLong(md5(device).substring(12, 19), 16) : r.header("u1").trim();
		String phone = registered(device) ? String.format("138%08d", Long.parseLong(md5(device).substring(0, 8), 16) % 100000000L) : " ";
		StringBuilder sb = new StringBuilder("<c><srsh><s3>OK</s3></srsh>");
		sb.append(el("k1", kid, 1)).append(el("e1", phone, 1)).append(el("u1", uid, 1))
				.append(el("t1", md5(kid + System.nanoTime()).substring(0, 16), 1)).append("<tik>");
		for (String[] t : ticker)
			sb.append("<v>").append(el("x", t[3], 2)).append(el("mn", t[0], 2)).append(el("id", t[1], 2)).append(el("pid", t[2], 2)).append("</v>");
		sb.append("</tik>");
		while (sb.length() < 160)
			sb.append(' ');
		return sb.append("</c>").toString();
	}

	/** True when the SMS log holds "KXT,device,signature," with the signature the client computes. */
	private boolean registered(String device) throws IOException {
		if (smsLog == null || !smsLog.isFile())
			return false;
		String log = new String(Files.readAllBytes(smsLog.toPath()), StandardCharsets.UTF_8);
		return log.contains("KXT," + device + "," + md5(device + "KXT2008version").substring(8, 24) + ",");
	}

	private String whois(ContentServer.Req r) {
		String kid = r.value("who") != null ? r.value("who") : kid(r);
		String[] u = users.getOrDefault(kid, new String[] { "0", "1980-01-01", "", "1" });
		String uid = r.header("u1") == null ? "" : r.header("u1").trim();
		return "<c><who>" + el("u1", uid, 1) + el("gen", u[0], 1) + el("bir", u[1], 1) + el("nm", u[2], 1) + el("dp", u[3], 1) + "</who></c>";
	}

	/** Stores the user's info when kk is the signature of the KID; the reply then says OK. */
	private String iam(ContentServer.Req r) {
		String kid = kid(r);
		if (!md5(kid + "KXT2009modify").substring(8, 24).equals(r.value("kk")))
			return failure("bad signature for " + kid);
		String gen = String.valueOf(r.value("gen"));
		String bir = String.valueOf(r.value("bir"));
		String dp = String.valueOf(r.value("dp"));
		String nm = r.get("nm") == null ? "" : r.get("nm").trim();
		if (!gen.matches("[01]") || !bir.matches("\\d{4}-\\d{2}-\\d{2}") || !dp.matches("\\d+"))
			return failure("bad values " + gen + " " + bir + " " + dp);
		users.put(kid, new String[] { gen, bir, nm, dp });
		return "<c><srsh><s3>OK</s3></srsh><who>" + el("nm", nm, 1) + "</who></c>";
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

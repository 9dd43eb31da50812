/*
 * Answers the game's HTTP calls from one loopback server, keeping every host, name, ranking,
 * rating and sign-up in memory and reading plug-ins, version text and images from the folder given
 * at start. Each request has its query and form body parsed into one multi-valued map (query
 * values first), then goes under a lock to route, which tests host plus path against regular
 * expressions in turn and hands off to the tracker, ranking, plug-in or update helpers. Those
 * helpers read the game name from the shared matcher left by the last successful pattern test, so
 * they rely on that order. Any exception becomes a 500 reply carrying its text.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the game's web servers, which can't be had: the public game lists (tracker), the
 * rankings, the alert and code-check pages, the plug-in list, downloads and ratings, the update
 * check and the newsletter sign-up. One loopback HTTP server; the program reaches it through the
 * JVM's own proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so each request
 * line carries the full address and the server routes on host and path.
 *
 * Everything it answers is kept in memory (hosts, names, rankings, ratings, sign-ups) or read from
 * the plug-in folder given as the second argument:
 *   <folder>/<game>/maps/       map files (install location Boards/Saved for lux, Maps for vox)
 *   <folder>/<game>/agents/     agent class files, sub-folders kept (install location Agents)
 *   <folder>/<game>/generators/ map generators (install location MapGenerators)
 *   <folder>/<game>/themes/<Theme>/  theme files
 *   <folder>/<game>/images/     plug-in thumbnails
 *   <folder>/<game>/version.txt the current version number on the first line, changes on the next
 * where game is lux or vox. Files sharing a name up to the first '.' or '$' form one plug-in; an
 * optional <name>.info (properties: title, version, author, description, webpage, theme, cat,
 * teams, image) beside them describes it. Registration codes are never accepted.
 *
 * Usage: java stubserver.StandInServer [port, default 8088] [plug-in folder, default stubs/plugins]
 */
public class StandInServer implements HttpHandler
{
	static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static final String[] LUX_HOST_FIELDS = { "name", "numberOfPlayers", "boardSize", "start", "cardSequence",
			"continentSequence", "turnTimer", "isRanked", "shuffleState", "version", "timestamp", "ip", "gameStarted",
			"playerNames", "description", "playersLeft", "guestNames", "port" };
	static final String[] VOX_HOST_FIELDS = { "name", "boardSize", "gameEnded", "round", "numberOfPlayers", "humans2",
			"turnTimer", "version", "timestamp", "ip", "gameStarted", "playerNames", "description", "guestNames", "port",
			"waitingFor", "connectedNames" };
	/** The host fields the join windows pass through URLDecoder. */
	static final Set<String> ENCODED = new LinkedHashSet<String>(Arrays.asList("name", "boardSize", "cardSequence",
			"gameStarted", "gameEnded", "playerNames", "description", "playersLeft", "guestNames", "humans2"));

	static class Host
	{
		Map<String, List<String>> params;
		String ip, networkKey;
		long time;
	}

	static class Rank
	{
		String name;
		double raw = 1000;
		int played, won;
	}

	static class Game
	{
		String when, map, host, result;
		List<String> names;
	}

	private final File root;
	private final SecureRandom random = new SecureRandom();
	/** game -> "ip:port" -> host */
	private final Map<String, Map<String, Host>> hosts = new TreeMap<String, Map<String, Host>>();
	/** "game|name" -> key that owns the name, and "game|key" -> last name used with that key */
	private final Map<String, String> nameOwners = new TreeMap<String, String>(), keyNames = new TreeMap<String, String>();
	/** game -> name -> rank, and game -> games recorded */
	private final Map<String, Map<String, Rank>> ranks = new TreeMap<String, Map<String, Rank>>();
	private final Map<String, List<Game>> games = new TreeMap<String, List<Game>>();
	/** game -> plug-in id -> user key -> rating 1..5 */
	private final Map<String, Map<String, Map<String, Integer>>> ratings = new TreeMap<String, Map<String, Map<String, Integer>>>();
	private final Set<String> subscribers = new LinkedHashSet<String>();

	public StandInServer(File root)
	{
		this.root = root;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		File folder = new File(args.length > 1 ? args[1] : "stubs/plugins");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new StandInServer(folder));
		server.start();
		System.out.println("Stand-in server on 127.0.0.1:" + port + ", plug-ins from " + folder.getAbsolutePath());
	}

	// ---------------------------------------------------------------- request plumbing

	public void handle(HttpExchange ex) throws IOException
	{
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
				if (host.indexOf(':') != -1)
					host = host.substring(0, host.indexOf(':'));
			}
			Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
			parseForm(uri.getRawQuery(), p);
			parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1), p);
			String ip = ex.getRemoteAddress().getAddress().getHostAddress();
			synchronized (this) {
				route(ex, host.toLowerCase() + uri.getPath(), p, ip);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Matcher m;

	private boolean is(String key, String regex)
	{
		m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(key);
		return m.matches();
	}

	private void route(HttpExchange ex, String k, Map<String, List<String>> p, String ip) throws IOException
	{
		System.out.println(ex.getRequestMethod() + " " + k + " " + p.keySet());
		if (is(k, "tracker\\.example/(lux|vox)/host(503|1)\\.php"))
			xml(ex, registerHost(game(1), p, ip));
		else if (is(k, "tracker\\.example/(lux|vox)/host_remove\\.php")) {
			Host h = hostsOf(game(1)).remove(ip + ":" + one(p, "port"));
			xml(ex, h == null ? "<error>No game is registered from " + ip + " on that port</error>" : "<result>removed</result>");
		} else if (is(k, "tracker\\.example/(lux|vox)/list(503|1)\\.php"))
			xml(ex, hostList(game(1)));
		else if (is(k, "tracker\\.example/(lux|vox)/nick_check(565|1)\\.php"))
			xml(ex, nickCheck(game(1), one(p, "name"), one(p, "key")));
		else if (is(k, "tracker\\.example/(lux)/playerDetails\\.php")) {
			StringBuilder sb = new StringBuilder("<players>\n");
			for (String n : all(p, "playerNames[]")) {
				Rank r = ranksOf("lux").get(n);
				if (r != null)
					sb.append("<player name=\"").append(n.replace("\"", "")).append("\" raw=\"").append(Math.round(r.raw)).append("\"/>\n");
			}
			xml(ex, sb.append("</players>").toString());
		} else if (is(k, "tracker\\.example/(lux)/addranking503\\.php"))
			// The Lux host passes each line on to its joiners, who show a plain line only as "\u2731 ... \u2731".
			xml(ex, "<message>\u2731 " + addRanking(game(1), p).replace("~", " \u2731~\u2731 ") + " \u2731</message>");
		else if (is(k, "rankings\\.example/(vox)/addranking1\\.php"))
			xml(ex, "<message>" + addRanking(game(1), p) + "</message>");
		else if (is(k, "(?:rankings|acme|updates)\\.example/(lux|vox)/rankings/(?:user/(.*))?"))
			send(ex, 200, "text/html; charset=UTF-8", rankingPage(game(1), m.group(2)));
		else if (is(k, "(?:game-maker|vox|games)\\.example/lux/alert\\.php")) {
			System.out.println("ALERT taken from " + ip + " at " + new Date() + ": " + p);
			xml(ex, "<result>1</result>");
		} else if (is(k, "vox\\.example/vox/codeCheck\\.php"))
			// No registration code is ever accepted by the stand-in.
			xml(ex, "<result>fail</result>");
		else if (is(k, "(?:lux-plugins|games)\\.example/(lux|vox)/plugins_gz\\.php"))
			xml(ex, pluginList(game(1), "http://" + k.substring(0, k.indexOf('/')) + "/" + game(1) + "/plugins/files/", one(p, "mostRecentDate")));
		else if (is(k, "(?:lux-plugins|games)\\.example/(lux|vox)/plugins_gz_ratings\\.php")) {
			StringBuilder sb = new StringBuilder("<ratings>\n");
			for (String id : ratingsOf(game(1)).keySet())
				sb.append("<n><id>").append(id).append("</id><r>").append(averageRating(game(1), id)).append("</r></n>\n");
			xml(ex, sb.append("</ratings>").toString());
		} else if (is(k, "(?:lux-plugins|games)\\.example/(lux|vox)/plugins/files/(.+)"))
			sendFile(ex, game(1), m.group(2));
		else if (is(k, "ratings\\.example/(lux|vox)/add_plugin_ranking\\.php")) {
			int n = 0;
			String user = one(p, "userKey");
			for (String id : p.keySet())
				if (!id.equals("version") && !id.equals("userKey")) {
					int rate = Integer.parseInt(one(p, id).trim());
					Map<String, Integer> votes = ratingsOf(game(1)).computeIfAbsent(id, x -> new TreeMap<String, Integer>());
					if (rate >= 1 && rate <= 5)
						votes.put(user, rate);
					else
						votes.remove(user);
					n++;
				}
			xml(ex, "<result>" + n + " ratings taken</result>");
		} else if (is(k, "(?:updates|acme)\\.example/(lux|vox)/version/?"))
			xml(ex, version(game(1)));
		else if (is(k, "(?:brightloom|acme)\\.example/news/auto\\.php")) {
			String email = one(p, "email").trim();
			boolean ok = email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
			if (ok)
				subscribers.add(email);
			xml(ex, "<result>" + (ok ? 1 : 0) + "</result>");
		} else if (is(k, "brightloom\\.example/()plugins/images/(.+)") || is(k, "acme\\.example/(vox)/plugins/images/(.+)"))
			sendFile(ex, "".equals(m.group(1)) ? "lux" : "vox", "images/" + m.group(2));
		else
			send(ex, 404, "text/plain", ("Not found: " + k).getBytes(StandardCharsets.UTF_8));
	}

	private String game(int group)
	{
		return m.group(group).toLowerCase();
	}

	// ---------------------------------------------------------------- tracker

	private Map<String, Host> hostsOf(String game)
	{
		return hosts.computeIfAbsent(game, g -> new LinkedHashMap<String, Host>());
	}

	private String registerHost(String game, Map<String, List<String>> p, String ip)
	{
		if ("".equals(one(p, "port")))
			return "<error>The game's port was not given</error>";
		String id = ip + ":" + one(p, "port");
		Host h = hostsOf(game).get(id);
		if (h == null) {
			h = new Host();
			h.ip = ip;
			h.networkKey = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			hostsOf(game).put(id, h);
		}
		h.params = p;
		h.time = System.currentTimeMillis();
		return "<ip>" + ip + "</ip><networkKey>" + h.networkKey + "</networkKey>";
	}

	private String hostList(String game) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder("<hosts>\n");
		for (Host h : hostsOf(game).values()) {
			sb.append("<host>");
			for (String f : "lux".equals(game) ? LUX_HOST_FIELDS : VOX_HOST_FIELDS) {
				String v;
				if (f.equals("ip"))
					v = h.ip;
				else if (f.equals("timestamp"))
					v = DATE.format(new Date(h.time));
				else if (f.equals("turnTimer"))
					v = one(h.params, "turnTimerLength");
				else if (f.equals("playerNames") || f.equals("guestNames"))
					v = String.join(", ", all(h.params, f + "[]"));
				else if (f.equals("humans2")) {
					String left = one(h.params, "playersLeft");
					v = one(h.params, "humanPlayers") + left.substring(Math.max(0, left.indexOf('/')));
				} else
					v = one(h.params, f);
				sb.append('<').append(f).append('>');
				sb.append(ENCODED.contains(f) ? URLEncoder.encode(v, "UTF-8") : v.replace("<", ""));
				sb.append("</").append(f).append('>');
			}
			sb.append("</host>\n");
		}
		return sb.append("</hosts>").toString();
	}

	/** A name belongs to the first key that uses it; a key seen before under another name gets that name back as its alias. */
	private String nickCheck(String game, String name, String key)
	{
		if (name.trim().length() == 0)
			return "<result>Choose a name first</result>";
		String owner = nameOwners.get(game + "|" + name);
		if (owner != null && !owner.equals(key))
			return "<result>The name " + name + " is already used by another player. Please choose another name.</result>";
		nameOwners.put(game + "|" + name, key);
		String alias = "".equals(key) ? null : keyNames.put(game + "|" + key, name);
		return "<result>1</result><alias>" + (alias == null || alias.equals(name) ? "" : alias) + "</alias><mod>false</mod>";
	}

	// ---------------------------------------------------------------- rankings

	private Map<String, Rank> ranksOf(String game)
	{
		games.computeIfAbsent(game, g -> new ArrayList<Game>());
		return ranks.computeIfAbsent(game, g -> new TreeMap<String, Rank>());
	}

	/** Takes a finished game's places (best first), updates each ranked player's raw and returns the '~' separated report. */
	private String addRanking(String game, Map<String, List<String>> p)
	{
		List<String> names = new ArrayList<String>();
		if ("lux".equals(game)) {
			List<String> nicks = all(p, "nick[]"), keys = all(p, "userKey[]");
			for (int i = 0; i < nicks.size(); i++)
				if (i >= keys.size() || !"666".equals(keys.get(i)))
					names.add(nicks.get(i));
		} else {
			// The last round of the stats history gives each player's size; humans are the players
			// controlled by someone, placed by that size.
			String stats = one(p, "statsHistory");
			int last = stats.lastIndexOf("<round ");
			final String lastRound = last == -1 ? "" : stats.substring(last);
			final List<Integer> order = new ArrayList<Integer>();
			List<String> players = elements(one(p, "playerList"), "vplayer");
			for (int i = 0; i < players.size(); i++) {
				String by = value(players.get(i), "controlledBy");
				if (by != null && by.length() > 0) {
					order.add(i);
					names.add(by);
				}
			}
			final List<String> unsorted = new ArrayList<String>(names);
			Collections.sort(names, (a, b) -> Integer.compare(size(lastRound, order.get(unsorted.indexOf(b))),
					size(lastRound, order.get(unsorted.indexOf(a)))));
		}
		if (names.size() < 2)
			return "Rankings were not recorded: a ranked game needs two human players.";
		Game g = new Game();
		g.when = DATE.format(new Date());
		g.map = one(p, "map");
		g.host = one(p, "hostName");
		g.names = names;
		boolean ranked = !"true".equals(one(p, "nonRanked"));
		Map<String, Rank> table = ranksOf(game);
		double[] before = new double[names.size()];
		for (int i = 0; i < names.size(); i++) {
			if (!table.containsKey(names.get(i))) {
				Rank r = new Rank();
				r.name = names.get(i);
				table.put(r.name, r);
			}
			before[i] = table.get(names.get(i)).raw;
		}
		StringBuilder sb = new StringBuilder("Rankings recorded for " + g.map + (ranked ? "" : " (not ranked)") + ":");
		for (int i = 0; i < names.size(); i++) {
			Rank r = table.get(names.get(i));
			r.played++;
			if (i == 0)
				r.won++;
			if (ranked)
				// Each pair counts as one game won by the better placed player (expected-score rule, K = 16).
				for (int j = 0; j < names.size(); j++)
					if (j != i)
						r.raw += 16 * ((j > i ? 1 : 0) - 1 / (1 + Math.pow(10, (before[j] - before[i]) / 400)));
			sb.append('~').append(i + 1).append(". ").append(r.name).append(": ").append(Math.round(before[i]))
					.append(" -> ").append(Math.round(r.raw));
		}
		g.result = sb.toString();
		games.get(game).add(g);
		return g.result;
	}

	private static int size(String round, int player)
	{
		Matcher s = Pattern.compile("\\bp" + player + "=\"(-?\\d+)\"").matcher(round);
		return s.find() ? Integer.parseInt(s.group(1)) : 0;
	}

	private byte[] rankingPage(String game, String user)
	{
		StringBuilder sb = new StringBuilder("<html><head><title>" + game + " rankings</title></head><body><h1>"
				+ (user == null ? "" : esc(user) + " - ") + game + " rankings</h1>\n<table border=1><tr><th>Name</th><th>Raw</th><th>Played</th><th>Won</th></tr>\n");
		List<Rank> list = new ArrayList<Rank>(ranksOf(game).values());
		Collections.sort(list, (a, b) -> Double.compare(b.raw, a.raw));
		for (Rank r : list)
			if (user == null || r.name.equals(user))
				sb.append("<tr><td>" + esc(r.name) + "</td><td>" + Math.round(r.raw) + "</td><td>" + r.played + "</td><td>" + r.won + "</td></tr>\n");
		sb.append("</table>\n<h2>Games</h2>\n<ul>\n");
		for (Game g : games.get(game))
			if (user == null || g.names.contains(user))
				sb.append("<li>" + esc(g.when + " on " + g.map + ", hosted by " + g.host) + ": " + esc(g.result).replace("~", "<br>") + "</li>\n");
		return sb.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- plug-ins and updates

	private Map<String, Map<String, Integer>> ratingsOf(String game)
	{
		return ratings.computeIfAbsent(game, g -> new TreeMap<String, Map<String, Integer>>());
	}

	/** The average and the number of votes, "4.5 (2)": the plug-in manager reads the number before the first space. */
	private String averageRating(String game, String id)
	{
		Map<String, Integer> r = ratingsOf(game).get(id);
		if (r == null || r.isEmpty())
			return "0.0 (0)";
		double sum = 0;
		for (int v : r.values())
			sum += v;
		return String.format(Locale.ROOT, "%.1f (%d)", sum / r.size(), r.size());
	}

	/** The plug-in list built from the game's folder; only plug-ins newer than mostRecentDate when one is given. */
	private String pluginList(String game, String baseURL, String mostRecentDate) throws IOException
	{
		File dir = new File(root, game);
		StringBuilder sb = new StringBuilder("<pluginlist>\n<base_URL>" + baseURL + "</base_URL>\n<themelist>\n");
		File[] themes = new File(dir, "themes").listFiles();
		for (File t : themes == null ? new File[0] : themes) {
			File[] files = t.listFiles();
			for (File f : files == null ? new File[0] : files)
				sb.append("<themefile><theme>" + t.getName() + "</theme><URL>themes/" + t.getName() + "/" + f.getName() + "</URL></themefile>\n");
		}
		sb.append("</themelist>\n");
		String newest = "";
		int listed = 0;
		String[][] kinds = { { "maps", "lux".equals(game) ? "Boards/Saved" : "Maps" }, { "agents", "Agents" }, { "generators", "MapGenerators" } };
		for (String[] kind : kinds) {
			// Group the files by folder and name up to the first '.' or '$'.
			Map<String, List<String>> groups = new TreeMap<String, List<String>>();
			List<String> paths = new ArrayList<String>();
			walk(new File(dir, kind[0]), kind[0], paths);
			for (String path : paths) {
				if (path.endsWith(".info"))
					continue;
				String key = path.substring(0, path.lastIndexOf('/') + 1) + path.substring(path.lastIndexOf('/') + 1).split("[.$]")[0];
				groups.computeIfAbsent(key, x -> new ArrayList<String>()).add(path);
			}
			for (Map.Entry<String, List<String>> group : groups.entrySet()) {
				List<String> files = group.getValue();
				Collections.sort(files, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
				Properties info = new Properties();
				File infoFile = new File(dir, group.getKey() + ".info");
				if (infoFile.exists())
					info.load(new StringReader(new String(Files.readAllBytes(infoFile.toPath()), StandardCharsets.UTF_8)));
				String mapText = kind[0].equals("maps") ? new String(Files.readAllBytes(new File(dir, files.get(0)).toPath()), StandardCharsets.UTF_8) : "";
				long modified = infoFile.lastModified();
				StringBuilder list = new StringBuilder();
				for (String f : files) {
					modified = Math.max(modified, new File(dir, f).lastModified());
					list.append(list.length() == 0 ? "" : ";").append(f).append(".gz");
				}
				String date = DATE.format(new Date(modified / 1000 * 1000));
				if (date.compareTo(newest) > 0)
					newest = date;
				if (mostRecentDate.length() > 0 && date.compareTo(mostRecentDate) <= 0)
					continue;
				String name = group.getKey().substring(group.getKey().lastIndexOf('/') + 1);
				String id = game + "_" + group.getKey().replaceAll("[^A-Za-z0-9]", "_");
				sb.append("<map>");
				sb.append(tag("title", meta(info, mapText, "title", name))).append(tag("version", meta(info, mapText, "version", "1.0")));
				sb.append(tag("author", meta(info, mapText, "author", ""))).append(tag("theme", meta(info, mapText, "theme", "")));
				sb.append(tag("description", meta(info, mapText, "description", ""))).append(tag("webpage", meta(info, mapText, "webpage", "")));
				sb.append(tag("image", info.getProperty("image", name))).append(tag("teams", info.getProperty("teams", "")));
				sb.append(tag("cat", info.getProperty("cat", "0000000000"))).append(tag("rating", averageRating(game, id)));
				sb.append(tag("date", date)).append(tag("file_list", list.toString())).append(tag("install_location", kind[1]));
				sb.append(tag("id", id)).append("</map>\n");
				listed++;
			}
		}
		if (mostRecentDate.length() > 0 && listed == 0)
			return "<message>no new plugins</message><most_recent_date>" + newest + "</most_recent_date>";
		return sb.append("<most_recent_date>" + newest + "</most_recent_date>\n</pluginlist>").toString();
	}

	private static void walk(File f, String path, List<String> out)
	{
		File[] files = f.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File c : files)
			if (c.isDirectory())
				walk(c, path + "/" + c.getName(), out);
			else
				out.add(path + "/" + c.getName());
	}

	/** A plug-in detail from its .info file, else from the map's own tag, else the default. */
	private static String meta(Properties info, String mapText, String name, String dflt)
	{
		String v = info.getProperty(name);
		if (v == null)
			v = value(mapText, name);
		return v == null ? dflt : v.trim();
	}

	/** The update check's answer, read from <folder>/<game>/version.txt. */
	private String version(String game) throws IOException
	{
		List<String> lines = new ArrayList<String>();
		for (String l : Files.readAllLines(new File(new File(root, game), "version.txt").toPath(), StandardCharsets.UTF_8))
			if (l.trim().length() > 0)
				lines.add(l.trim());
		return "<number>" + lines.get(0) + "</number><changes>" + String.join("~", lines.subList(1, lines.size())) + "</changes>";
	}

	/** Serves a file of the game's folder; a name ending in .gz that isn't there is the gzipped file without it. */
	private void sendFile(HttpExchange ex, String game, String path) throws IOException
	{
		File dir = new File(root, game).getCanonicalFile();
		File f = new File(dir, path).getCanonicalFile();
		boolean zip = false;
		if (!f.isFile() && path.endsWith(".gz")) {
			f = new File(dir, path.substring(0, path.length() - 3)).getCanonicalFile();
			zip = true;
		}
		if (!f.getPath().startsWith(dir.getPath() + File.separator) || !f.isFile()) {
			send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = Files.readAllBytes(f.toPath());
		if (zip) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
				gz.write(data);
			}
			data = bytes.toByteArray();
		}
		send(ex, 200, zip ? "application/gzip" : "application/octet-stream", data);
	}

	// ---------------------------------------------------------------- small helpers

	private static void parseForm(String s, Map<String, List<String>> out) throws UnsupportedEncodingException
	{
		if (s == null || s.length() == 0)
			return;
		for (String pair : s.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
			String v = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			out.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
		}
	}

	private static String one(Map<String, List<String>> p, String k)
	{
		return all(p, k).isEmpty() ? "" : all(p, k).get(0);
	}

	private static List<String> all(Map<String, List<String>> p, String k)
	{
		return p.containsKey(k) ? p.get(k) : new ArrayList<String>();
	}

	/** The elements named tag in xml, start tag to end tag (or the start tag alone when it closes itself). */
	private static List<String> elements(String xml, String tag)
	{
		List<String> out = new ArrayList<String>();
		Matcher e = Pattern.compile("<" + tag + "\\b[^>]*?/>|<" + tag + "\\b.*?</" + tag + ">", Pattern.DOTALL).matcher(xml);
		while (e.find())
			out.add(e.group());
		return out;
	}

	/** An attribute name="..." or a child element <name>...</name> of the xml, or null. */
	private static String value(String xml, String name)
	{
		Matcher a = Pattern.compile("\\b" + name + "=\"([^\"]*)\"|<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return a.find() ? (a.group(1) != null ? a.group(1) : a.group(2)) : null;
	}

	private static String tag(String name, String v)
	{
		return "<" + name + ">" + v.replace("<", "") + "</" + name + ">";
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;");
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void xml(HttpExchange ex, String body) throws IOException
	{
		send(ex, 200, "text/xml; charset=UTF-8", (body + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

/*
 * AlertServer: a stand-in for the Torvevik alert server, written for this project from the
 * client's code (network/WSClient.java, network/WSParser.java, services/TorvevikPushClientService.java,
 * the PushReceiver in activities/AlertHistoryActivity) and ../shared/reference/server-protocol.md.
 * It is not the real server and shares no code with it. Plain JDK 17, one file, loopback only.
 *
 *   java stubs/server/AlertServer.java <port|0> [seed-file] [-v]
 *
 * Prints "AlertServer listening on 127.0.0.1:<port>" once it is ready. State lives in memory and is
 * seeded from seed.txt beside this file (or the 2nd argument, or stubs/server/seed.txt).
 * Options: -v (or -Dalertserver.verbose=true, env ALERTSERVER_VERBOSE=1) logs every request to
 * stderr; -Dalertserver.poll=<s> (env ALERTSERVER_POLL_SECONDS) sets the push long-poll wait (25 s);
 * -Dalertserver.refresh=<s> the alert-list and reminder-list refresh times it hands the app (30 s).
 *
 * Served (paths matched without regard to case):
 *   POST /TorvevikAlertService/TorveVikAlertService.asmx  SOAP 1.1, ns Torvevik.Server.AlertService
 *   POST /TorvevikEcg/TorvevikEcg.asmx                    SOAP 1.1, ns TorveVik.Server.TorveVikECGService
 *   POST /TorvevikPushServer/PushServer.ashx              op=2 long poll (DeviceUniqueID), op=8 ack
 * Own requests, outside the client's protocol (form or query parameters):
 *   POST /raise    bed=<id|name> level=<1..6> [reason=] [type=ALARM|DISCUSSION] [hr=] -> new alert id
 *   POST /silence  alert=<id> [status=SILENCED|CANCELLED]  monitor silenced/cancelled (INFO TYPE=4)
 *   POST /expire   user=<login> | device=<n>   drop a session (next SOAP call answers MA001)
 *   POST /settings key=value...  hospital settings sent at the next login, as on the seed's hospital line:
 *                  forwardTimeout (s), forwarding=true|false, autoLogoutMinutes (inactivity),
 *                  noWifiLogoutMinutes, unassignOnLogout=true|false, heartbeatSeconds (network check interval)
 *   GET  /logs     the SaveHandheldLogs chunks received;   GET /state  a dump of the state
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AlertServer {

	static final String ALERT_NS = "Torvevik.Server.AlertService";
	static final String ECG_NS = "TorveVik.Server.TorveVikECGService";
	static final String[] STATUS = { "", "SEND TO MOBILE", "RECEIVED AT MOBILE", "ALERT ACKNOWLEDGED",
			"ALERT ESCALATED", "MONITOR SILENCED", "MONITOR CANCELLED", "ACK CANCELED ESCALATED" };
	static final DateTimeFormatter ALERT_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US).withZone(ZoneOffset.UTC);
	static final DateTimeFormatter VITAL_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC);
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US).withZone(ZoneOffset.UTC);
	static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.US).withZone(ZoneOffset.UTC);
	static final DateTimeFormatter TOKEN = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneOffset.UTC);

	// ------------------------------------------------------------------ model
	static class User { int id, employee, forwardTo; String login, password, first, last, role, mobile; boolean temp, active = true, bedsCompulsory;
		String name() { return first + " " + last; } }
	static class Device { int number; boolean active = true, registered = true; }
	static class Session { String id; int user, device; boolean gotNewAlert; }
	static class Unit { int id; String name; }
	static class Group { int id, unit; String name; }
	static class Bed { int id, unit, group, primary, physician; int[] secondary; String name; boolean locked, live; }
	static class Patient { String id, first, last, hr, bp, spo2, spo2r, vitals; int bed; String name() { return (first + " " + last).trim(); } }
	static class Alert { int id, bed, level, escalationsLeft, ackBy, physician, ecgHr; String reason, type, description, callback, status;
		long time, ackTime; Set<Integer> readBy = new HashSet<>(); boolean escalated, bySystem, ecg; boolean sawPush; }
	static class Request { String kind, state = "PENDING", note = ""; int from, to; long created; }
	static class Ecg { String url, patient, type, status; long time; int hr; }

	static final Object LOCK = new Object();
	static final Map<String, String> hosp = new HashMap<>();
	static final Map<Integer, User> users = new LinkedHashMap<>();
	static final Map<Integer, Device> devices = new LinkedHashMap<>();
	static final Map<String, Session> sessions = new LinkedHashMap<>();
	static final Map<Integer, Unit> units = new LinkedHashMap<>();
	static final Map<Integer, Group> groups = new LinkedHashMap<>();
	static final Map<Integer, Bed> beds = new LinkedHashMap<>();
	static final Map<Integer, Patient> patientByBed = new LinkedHashMap<>();
	static final Map<Integer, Alert> alerts = new LinkedHashMap<>();
	static final List<Request> requests = new ArrayList<>();
	static final List<Ecg> ecgs = new ArrayList<>();
	static final List<String> handheldLogs = new ArrayList<>();
	static final List<String> acks = new ArrayList<>();
	static final Map<Integer, LinkedBlockingDeque<String>> queues = new ConcurrentHashMap<>();
	static String alertSettingsXml = "";
	static int maxSecondary = 2, pageSize = 20, forwardTimeout = 30, tokenSeq = 0;
	static boolean verbose;
	static long pollSeconds = 25;
	static int refreshSeconds = Integer.getInteger("alertserver.refresh", 30);

	// ------------------------------------------------------------------ start-up
	public static void main(String[] args) throws Exception {
		List<String> rest = new ArrayList<>();
		for (String a : args) { if (a.equals("-v")) verbose = true; else rest.add(a); }
		verbose |= Boolean.getBoolean("alertserver.verbose") || "1".equals(System.getenv("ALERTSERVER_VERBOSE"));
		String poll = System.getProperty("alertserver.poll", System.getenv("ALERTSERVER_POLL_SECONDS"));
		if (poll != null) pollSeconds = Math.max(0, Math.min(55, Long.parseLong(poll.trim())));
		int port = rest.isEmpty() ? 8090 : Integer.parseInt(rest.get(0));
		loadSeed(seedPath(rest.size() > 1 ? rest.get(1) : null));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), port), 64);
		server.createContext("/", AlertServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "timeouts"); t.setDaemon(true); return t; })
				.scheduleWithFixedDelay(AlertServer::expireRequests, 1, 1, TimeUnit.SECONDS);
		System.out.println("AlertServer listening on 127.0.0.1:" + server.getAddress().getPort());
		System.out.flush();
	}

	static Path seedPath(String arg) {
		if (arg != null) return Path.of(arg);
		String src = System.getProperty("jdk.launcher.sourcefile");
		try {
			if (src == null) src = Path.of(AlertServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		} catch (Exception ignored) { }
		if (src != null) {
			Path p = Path.of(src).toAbsolutePath().getParent();
			if (p != null && Files.exists(p.resolve("seed.txt"))) return p.resolve("seed.txt");
		}
		return Path.of("stubs/server/seed.txt");
	}

	/** Seed lines: "kind key=value; key=value; ...", '#' comments, and a begin/end alertsettings block. */
	static void loadSeed(Path path) throws IOException {
		long now = System.currentTimeMillis();
		StringBuilder xml = null;
		for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
			String line = raw.trim();
			if (xml != null) {
				if (line.equalsIgnoreCase("end alertsettings")) { alertSettingsXml = xml.toString(); xml = null; }
				else xml.append(raw).append('\n');
				continue;
			}
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.equalsIgnoreCase("begin alertsettings")) { xml = new StringBuilder(); continue; }
			int sp = line.indexOf(' ');
			String kind = sp < 0 ? line : line.substring(0, sp);
			Map<String, String> f = new HashMap<>();
			if (sp > 0) for (String part : line.substring(sp + 1).split(";")) {
				int eq = part.indexOf('=');
				if (eq > 0) f.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
			}
			switch (kind) {
			case "hospital" -> {
				hosp.putAll(f);
				maxSecondary = num(f.get("maxSecondary"), 2);
				pageSize = num(f.get("pageSize"), 20);
				forwardTimeout = num(f.get("forwardTimeout"), 30);
			}
			case "device" -> { Device d = new Device(); d.number = num(f.get("number"), 0);
				d.active = !"false".equals(f.get("active")); d.registered = !"false".equals(f.get("registered")); devices.put(d.number, d); }
			case "user" -> { User u = new User(); u.id = num(f.get("id"), 0); u.login = f.get("login"); u.password = f.get("password");
				u.first = f.getOrDefault("first", u.login); u.last = f.getOrDefault("last", ""); u.role = f.getOrDefault("role", "Nurse");
				u.employee = num(f.get("employee"), 9000 + u.id); u.mobile = f.getOrDefault("mobile", "5550100");
				u.temp = "true".equals(f.get("temp")); u.active = !"false".equals(f.get("active"));
				u.bedsCompulsory = "true".equals(f.get("bedsCompulsory")); users.put(u.id, u); }
			case "unit" -> { Unit u = new Unit(); u.id = num(f.get("id"), 0); u.name = f.get("name"); units.put(u.id, u); }
			case "group" -> { Group g = new Group(); g.id = num(f.get("id"), 0); g.unit = num(f.get("unit"), 0); g.name = f.get("name"); groups.put(g.id, g); }
			case "bed" -> { Bed b = new Bed(); b.id = num(f.get("id"), 0); b.name = f.get("name"); b.unit = num(f.get("unit"), 0);
				b.group = num(f.get("group"), 0); b.primary = num(f.get("primary"), 0); b.physician = num(f.get("physician"), 0);
				b.locked = "true".equals(f.get("locked")); b.live = "true".equals(f.get("live")); b.secondary = new int[maxSecondary];
				String[] s = f.getOrDefault("secondary", "").split(",");
				for (int i = 0; i < maxSecondary && i < s.length; i++) b.secondary[i] = num(s[i], 0);
				beds.put(b.id, b); }
			case "patient" -> { Patient p = new Patient(); p.id = f.get("id"); p.bed = num(f.get("bed"), 0); p.first = f.getOrDefault("first", "");
				p.last = f.getOrDefault("last", ""); p.hr = f.getOrDefault("hr", "75"); p.bp = f.getOrDefault("bp", "120/80");
				p.spo2 = f.getOrDefault("spo2", "98"); p.spo2r = f.getOrDefault("spo2r", "75"); p.vitals = f.getOrDefault("vitals", "HR=" + p.hr);
				patientByBed.put(p.bed, p); }
			case "alert" -> { Alert a = new Alert(); a.id = num(f.get("id"), 0); a.bed = num(f.get("bed"), 0); a.level = num(f.get("level"), 1);
				a.reason = f.getOrDefault("reason", "Alarm"); a.type = f.getOrDefault("type", "ALARM");
				a.description = f.getOrDefault("description", a.reason); a.callback = f.getOrDefault("callback", "5550199");
				a.time = now - 60_000L * num(f.get("minutesAgo"), 0); a.escalationsLeft = num(f.get("escalations"), 2);
				a.ecg = !"false".equals(f.get("ecg")); a.ecgHr = num(f.get("ecgHr"), 0); a.bySystem = "true".equals(f.get("bySystem"));
				a.status = STATUS[1];
				for (String r : f.getOrDefault("readBy", "").split(",")) if (num(r, 0) > 0) { a.readBy.add(num(r, 0)); a.status = STATUS[2]; }
				a.ackBy = num(f.get("ackBy"), 0);
				if (a.ackBy > 0) { a.status = STATUS[3]; a.ackTime = a.time + 60_000; a.readBy.add(a.ackBy); }
				if (f.containsKey("status")) a.status = f.get("status").toUpperCase(Locale.ROOT);
				a.escalated = a.status.contains("ESCALATED");
				alerts.put(a.id, a); }
			case "ecg" -> { Ecg e = new Ecg(); e.url = f.get("url"); e.patient = f.get("patient"); e.type = f.getOrDefault("type", "12-lead");
				e.status = f.getOrDefault("status", "Final"); e.time = now - 60_000L * num(f.get("minutesAgo"), 0); e.hr = num(f.get("hr"), 0); ecgs.add(e); }
			default -> throw new IOException("seed: unknown record '" + kind + "' in " + path);
			}
		}
	}

	static int num(String s, int dflt) {
		try { return s == null ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
	}

	// ------------------------------------------------------------------ HTTP
	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
			byte[] body = ex.getRequestBody().readAllBytes();
			if (verbose) System.err.println(Instant.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI()
					+ (path.endsWith(".asmx") ? " " + ex.getRequestHeaders().getFirst("SOAPAction") : " " + new String(body, StandardCharsets.UTF_8)));
			switch (path) {
			case "/torvevikalertservice/torvevikalertservice.asmx" -> soap(ex, body, ALERT_NS);
			case "/torvevikecg/torvevikecg.asmx" -> soap(ex, body, ECG_NS);
			case "/torvevikpushserver/pushserver.ashx" -> push(ex, form(ex, body));
			case "/raise" -> raise(ex, form(ex, body));
			case "/silence" -> silence(ex, form(ex, body));
			case "/expire" -> expire(ex, form(ex, body));
			case "/settings" -> settings(ex, form(ex, body));
			case "/logs" -> { String s; synchronized (LOCK) { s = String.join("\n", handheldLogs); } text(ex, 200, s.isEmpty() ? "" : s + "\n"); }
			case "/state" -> text(ex, 200, dump());
			default -> text(ex, 404, "not found: " + ex.getRequestURI().getPath() + "\n");
			}
		} catch (Exception e) {
			if (verbose) e.printStackTrace();
			try { text(ex, 500, "error: " + e + "\n"); } catch (Exception ignored) { }
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}

	static void text(HttpExchange ex, int code, String s) throws IOException { send(ex, code, "text/plain; charset=utf-8", s); }

	/** Query and x-www-form-urlencoded body parameters; keys case-insensitive. The push poll body is not encoded, so decoding is lenient. */
	static Map<String, String> form(HttpExchange ex, byte[] body) {
		Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String src : new String[] { ex.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8) }) {
			if (src == null || src.isBlank()) continue;
			for (String kv : src.trim().split("&")) {
				int eq = kv.indexOf('=');
				String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
				try { v = URLDecoder.decode(v, StandardCharsets.UTF_8); } catch (IllegalArgumentException ignored) { }
				m.putIfAbsent(k.trim(), v);
			}
		}
		return m;
	}

	// ------------------------------------------------------------------ push channel
	static void push(HttpExchange ex, Map<String, String> p) throws IOException, InterruptedException {
		String op = p.getOrDefault("op", "");
		int device = num(p.get("DeviceUniqueID"), -1);
		if (op.equals("8")) {
			if (verbose) System.err.println("push ack device=" + device + " PickUpTime=" + p.get("PickUpTime"));
			synchronized (LOCK) { acks.add(device + " " + p.get("PickUpTime")); }
			text(ex, 200, "");
			return;
		}
		if (!op.equals("2")) { text(ex, 400, "unknown op\n"); return; }
		LinkedBlockingDeque<String> q = queue(device);
		String msg = q.poll(pollSeconds, TimeUnit.SECONDS);
		if (msg == null) { text(ex, 200, ""); return; } // empty body = "no message" to the client
		try {
			text(ex, 200, msg);
			if (verbose) System.err.println("push -> device " + device + ": " + msg);
		} catch (IOException e) {
			q.offerFirst(msg); // the poller went away: keep the message for its next poll
			throw e;
		}
	}

	static LinkedBlockingDeque<String> queue(int device) { return queues.computeIfAbsent(device, d -> new LinkedBlockingDeque<>()); }

	static String token() { return TOKEN.format(Instant.now()) + String.format("%03d", ++tokenSeq % 1000); }

	/** Queues "SUCCESS|dev|token|#unit:count:level" or "INFO|dev|token|:payload" for the device the user is logged in on. */
	static void pushTo(int userId, boolean newAlert, String tail) {
		Session s = sessionOf(userId);
		if (s == null) return;
		if (newAlert) s.gotNewAlert = true;
		queue(s.device).add((newAlert ? "SUCCESS" : "INFO") + "|" + s.device + "|" + token() + "|" + tail);
	}

	static void pushNewAlert(int userId, Alert a) {
		Bed b = beds.get(a.bed);
		long unread = visibleAlerts(userId).stream().filter(x -> isUnread(x, userId)).count();
		pushTo(userId, true, "#" + (b == null ? -1 : b.unit) + ":" + Math.max(1, unread) + ":" + a.level);
	}

	/** Message text may not hold the client's markers or separators ($ | , : #, SUCCESS, TASK). */
	static String clean(String s) {
		return s.replaceAll("[$|,:#]", " ").replaceAll("(?i)success", "done").replaceAll("(?i)task", "job").replaceAll("\\s+", " ").trim();
	}

	static String notice(int type, String msg) {
		return ":TYPE=" + type + "$RINGVOLUME=80$ISVIBRATE=TRUE$RINGPLAYCOUNT=2|$MESSAGE= " + clean(msg) + "$RINGTONE=Alert1.mp3";
	}

	static String task(int type, String task, int userId, String msg) {
		return ":TYPE=" + type + "$RINGVOLUME=80$ISVIBRATE=TRUE$RINGPLAYCOUNT=2$TASK=" + task + "$NOTIFICATIONCOUNT=1$USERID=" + userId
				+ "|$MESSAGE= " + clean(msg) + "$RINGTONE=Alert1.mp3";
	}

	// ------------------------------------------------------------------ own requests
	static void raise(HttpExchange ex, Map<String, String> p) throws IOException {
		int id;
		synchronized (LOCK) {
			Bed b = findBed(p.getOrDefault("bed", ""));
			int level = num(p.get("level"), -1);
			if (b == null) { text(ex, 404, "unknown bed '" + p.get("bed") + "'\n"); return; }
			if (level < 1 || level > levelCount()) { text(ex, 400, "level must be 1.." + levelCount() + "\n"); return; }
			Alert a = new Alert();
			a.id = id = alerts.keySet().stream().mapToInt(Integer::intValue).max().orElse(7000) + 1;
			a.bed = b.id; a.level = level; a.time = System.currentTimeMillis(); a.status = STATUS[1];
			a.reason = p.getOrDefault("reason", "Alarm"); a.description = p.getOrDefault("description", a.reason);
			a.type = p.getOrDefault("type", "ALARM").toUpperCase(Locale.ROOT); a.callback = "5550199";
			a.escalationsLeft = num(p.get("escalations"), 2); a.ecg = !"false".equals(p.get("ecg")); a.ecgHr = num(p.get("hr"), 0);
			alerts.put(a.id, a);
			for (User u : users.values()) if (role(u.id, b) != null) pushNewAlert(u.id, a);
		}
		text(ex, 200, String.valueOf(id));
	}

	static void silence(HttpExchange ex, Map<String, String> p) throws IOException {
		synchronized (LOCK) {
			Alert a = alerts.get(num(p.get("alert"), -1));
			if (a == null) { text(ex, 404, "unknown alert\n"); return; }
			a.status = p.getOrDefault("status", "SILENCED").toUpperCase(Locale.ROOT).startsWith("C") ? STATUS[6] : STATUS[5];
			// TYPE=4 only to devices that had a NEW_ALERT this session: the client crashes on TYPE=4 before any alert sound.
			for (Session s : sessions.values())
				if (s.gotNewAlert && canSee(s.user, a)) pushTo(s.user, false, ":TYPE=4$ALERTID=" + a.id + "|");
		}
		text(ex, 200, "ok");
	}

	static void expire(HttpExchange ex, Map<String, String> p) throws IOException {
		int n = 0;
		synchronized (LOCK) {
			User u = userByLogin(p.getOrDefault("user", ""));
			int dev = num(p.get("device"), -1);
			for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
				Session s = it.next();
				if ((u != null && s.user == u.id) || s.device == dev) { it.remove(); n++; }
			}
		}
		text(ex, 200, "expired " + n);
	}

	static void settings(HttpExchange ex, Map<String, String> p) throws IOException {
		synchronized (LOCK) {
			hosp.putAll(p);
			forwardTimeout = num(hosp.get("forwardTimeout"), forwardTimeout);
		}
		text(ex, 200, "ok");
	}

	static String dump() {
		StringBuilder sb = new StringBuilder();
		synchronized (LOCK) {
			for (Session s : sessions.values()) sb.append("session ").append(s.id).append(" user=").append(users.get(s.user).login).append(" device=").append(s.device).append('\n');
			for (User u : users.values()) if (u.forwardTo != 0) sb.append("forward ").append(u.login).append(" -> ").append(u.forwardTo).append('\n');
			for (Bed b : beds.values()) sb.append("bed ").append(b.id).append(' ').append(b.name).append(" primary=").append(b.primary)
					.append(" secondary=").append(Arrays.toString(b.secondary)).append('\n');
			for (Alert a : alerts.values()) sb.append("alert ").append(a.id).append(" bed=").append(a.bed).append(" level=").append(a.level)
					.append(" status=").append(a.status).append(" ackBy=").append(a.ackBy).append(" readBy=").append(a.readBy)
					.append(" escalated=").append(a.escalated).append(" physician=").append(a.physician).append('\n');
			for (Request r : requests) sb.append("request ").append(r.kind).append(' ').append(r.from).append("->").append(r.to).append(' ').append(r.state).append('\n');
			for (String a : acks) sb.append("ack ").append(a).append('\n');
			for (Map.Entry<Integer, LinkedBlockingDeque<String>> q : queues.entrySet()) for (String m : q.getValue()) sb.append("queued ").append(q.getKey()).append(' ').append(m).append('\n');
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ SOAP plumbing
	static class Fault extends Exception { Fault(String m) { super(m); } }

	static void soap(HttpExchange ex, byte[] body, String ns) throws IOException {
		if (!ex.getRequestMethod().equalsIgnoreCase("POST")) { text(ex, 405, "POST a SOAP 1.1 envelope\n"); return; }
		String op = "", reply;
		int code = 200;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			Element opEl = null;
			for (Node n = firstChild(doc.getDocumentElement()); n != null; n = next(n))
				if ("Body".equals(n.getLocalName())) { opEl = (Element) firstChild(n); break; }
			if (opEl == null) throw new Fault("Request has no SOAP Body operation");
			op = opEl.getLocalName();
			Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Node n = firstChild(opEl); n != null; n = next(n)) p.put(n.getLocalName(), n.getTextContent());
			String result;
			synchronized (LOCK) { result = dispatch(op, p, ex); }
			reply = "<" + op + "Response xmlns=\"" + ns + "\">" + result + "</" + op + "Response>";
		} catch (Exception e) {
			code = 500;
			String msg = e instanceof Fault ? e.getMessage() : "Server error in " + op + ": " + e;
			if (verbose && !(e instanceof Fault)) e.printStackTrace();
			reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(msg)
					+ "</faultstring></soap:Fault>";
		}
		send(ex, code, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ reply + "</soap:Body></soap:Envelope>");
	}

	static Node firstChild(Node n) { Node c = n.getFirstChild(); while (c != null && c.getNodeType() != Node.ELEMENT_NODE) c = c.getNextSibling(); return c; }
	static Node next(Node n) { Node c = n.getNextSibling(); while (c != null && c.getNodeType() != Node.ELEMENT_NODE) c = c.getNextSibling(); return c; }

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** An element; null or "" gives the empty form "<X/>" (a list container with no items, or an allowed empty text). */
	static String el(String name, Object v) {
		String s = v == null ? "" : v.toString();
		return s.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + esc(s) + "</" + name + ">";
	}

	/** An element holding already-built XML; empty gives "<X/>". */
	static String box(String name, CharSequence inner) {
		return inner.length() == 0 ? "<" + name + "/>" : "<" + name + ">" + inner + "</" + name + ">";
	}

	static Session session(Map<String, String> p) throws Fault {
		Session s = sessions.get(p.getOrDefault("SessionId", ""));
		if (s == null) throw new Fault("MA001: Session is invalid or expired");
		return s;
	}

	static String dispatch(String op, Map<String, String> p, HttpExchange ex) throws Exception {
		String R = op + "Result";
		switch (op) {
		case "PingMe": return el(R, p.getOrDefault("Data", "ping").isEmpty() ? "ping" : p.get("Data"));
		case "ValidateMasterPassword": return el(R, String.valueOf(p.getOrDefault("password", "").equals(hosp.getOrDefault("master", "master"))));
		case "RegisterClientDevice": return el(R, register(p.getOrDefault("DeviceNumber", "")));
		case "AuthenticateMobileUser": return box(R, login(p, ex));
		case "SaveHandheldLogs": {
			Session s = sessions.get(p.getOrDefault("SessionId", ""));
			handheldLogs.add("--- " + Instant.now() + " " + (s == null ? "no session" : users.get(s.user).login + " device " + s.device) + "\n"
					+ p.getOrDefault("ErrorMessage", ""));
			if (handheldLogs.size() > 5000) handheldLogs.remove(0);
			return el(R, "true");
		}
		case "GetPatientEcg": {
			StringBuilder sb = new StringBuilder();
			String patient = p.getOrDefault("PatientId", "");
			for (Ecg e : ecgs) if (patient.isEmpty() || patient.equals(e.patient)) sb.append("<EcgInfo>").append(el("DownloadUrl", e.url)).append(el("Type", e.type)).append(el("Date", DAY.format(Instant.ofEpochMilli(e.time))))
					.append(el("Time", CLOCK.format(Instant.ofEpochMilli(e.time)))).append(el("Status", e.status)).append("</EcgInfo>");
			return box(R, sb);
		}
		case "DownloadPdf": {
			Ecg e = ecgs.stream().filter(x -> x.url.equals(p.get("EcgUrl"))).findFirst().orElse(ecgs.isEmpty() ? null : ecgs.get(0));
			Patient pt = e == null ? null : patientByBed.values().stream().filter(x -> x.id.equals(e.patient)).findFirst().orElse(null);
			return el(R, b64(pt == null ? "E: No ECG recording available\n" : ecgText(e.hr > 0 ? e.hr : num(pt.hr, 75), pt, 8, e.url.hashCode())));
		}
		}
		Session s = session(p);
		User me = users.get(s.user);
		switch (op) {
		case "LogoutMobileUserSession": logout(s, "true".equalsIgnoreCase(p.get("isToUnAssign"))); return el(R, "true");
		case "UpdatePassword": {
			User u = users.get(num(p.get("UserId"), s.user));
			if (u == null || u.id != me.id || !u.password.equals(p.getOrDefault("OldPassword", "")) || p.getOrDefault("NewPassword", "").isEmpty()) return el(R, "false");
			u.password = p.get("NewPassword");
			u.temp = false;
			return el(R, "true");
		}
		case "GetAlertLevelSettings": return el(R, b64(alertSettingsXml));
		case "GetAlertList": return box(R, alertList(me, p));
		case "GetUnAcknoledgedAlertList": return box(R, unackList(me, p));
		case "GetAlertDetails": return box(R, alertDetails(me, p));
		case "UpdateAlertStatus": return el(R, updateStatus(me, alerts.get(num(p.get("AlertId"), -1)), p.getOrDefault("AlertStatus", "")));
		case "UpdateAlertStatusForEscalation": return el(R, escalate(me, alerts.get(num(p.get("AlertId"), -1)), p.getOrDefault("AlertStatus", STATUS[4])));
		case "EscalateToPhysician": return el(R, toPhysician(alerts.get(num(p.get("AlertId"), -1))));
		case "DownloadAlertAttachment": return el(R, attachment(p));
		case "GetLatestVitalSignsForPatient": {
			Patient pt = patientByBed.values().stream().filter(x -> x.id.equals(p.get("patientId"))).findFirst()
					.orElseGet(() -> { Bed b = findBed(p.getOrDefault("bedName", "")); return b == null ? null : patientByBed.get(b.id); });
			return box(R, vitals(pt, true));
		}
		case "GetBedPatientList": {
			StringBuilder sb = new StringBuilder();
			for (Bed b : beds.values()) {
				String role = role(me.id, b);
				if (role == null) continue;
				Patient pt = patientByBed.get(b.id);
				sb.append("<BedPatientInfo>").append(el("PatientName", pt == null ? "" : pt.name())).append(el("BedName", b.name))
						.append(el("UnitName", unitName(b))).append(el("Role", role)).append("</BedPatientInfo>");
			}
			return box(R, box("BedPatients", sb) + el("StreamStartUrl", "/TorvevikStream/Start.ashx") + el("StreamStopUrl", "/TorvevikStream/Stop.ashx")
					+ el("IsLiveStreamEnabled", "false"));
		}
		case "GetUnitList": {
			StringBuilder sb = new StringBuilder();
			for (Unit u : units.values()) sb.append("<UnitInfo>").append(el("UnitID", u.id)).append(el("UnitName", u.name)).append("</UnitInfo>");
			return box(R, sb);
		}
		case "GetBedAssignmentList": {
			String unit = p.getOrDefault("UnitId", "").trim();
			StringBuilder sb = new StringBuilder();
			for (Bed b : beds.values()) if (unit.isEmpty() || unit.equals(String.valueOf(b.unit))) sb.append(box("BedAssignmentInfo", bedFields(b, me.id, false)));
			return box(R, sb);
		}
		case "GetBedGroup": {
			String unit = p.getOrDefault("UnitId", "").trim();
			StringBuilder sb = new StringBuilder();
			List<Group> gs = new ArrayList<>(groups.values());
			Group ungrouped = new Group(); ungrouped.name = "Ungrouped";
			gs.add(ungrouped);
			for (Group g : gs) {
				StringBuilder bs = new StringBuilder();
				for (Bed b : beds.values())
					if ((groups.containsKey(b.group) ? b.group : 0) == g.id && (unit.isEmpty() || unit.equals(String.valueOf(b.unit))))
						bs.append(box("BedAssignment", bedFields(b, me.id, true)));
				if (g.id == 0 && bs.length() == 0) continue;
				if (g.id != 0 && !unit.isEmpty() && !unit.equals(String.valueOf(g.unit)) && bs.length() == 0) continue;
				sb.append("<BedGroupInfo>").append(el("BedGroupId", g.id)).append(el("BedGroupName", g.name)).append(box("BedAssignments", bs)).append("</BedGroupInfo>");
			}
			return box(R, sb);
		}
		case "UnAssignSecondary": {
			boolean changed = false;
			for (Bed b : beds.values()) for (int i = 0; i < b.secondary.length; i++) if (b.secondary[i] == me.id) { b.secondary[i] = 0; changed = true; }
			return el(R, changed ? "Success" : "NO_CHANGE");
		}
		case "UpdateBedAssignmentList": { // the beds picked become the caller's as primary; the client cannot pick its own beds, so the rest stay
			Set<Integer> ids = ids(p.get("BedIDs"));
			for (Bed b : beds.values()) if (!b.locked && ids.contains(b.id)) { b.primary = me.id; removeSecondary(b, me.id); }
			return el(R, "SUCCESS");
		}
		case "UpdateBedAssignmentListV1": {
			List<String> bedIds = list(p.get("BedIDs")), pos = list(p.get("positionId"));
			boolean changed = false, failed = false;
			for (int i = 0; i < bedIds.size(); i++) {
				Bed b = beds.get(num(bedIds.get(i), -1));
				int at = i < pos.size() ? num(pos.get(i), Integer.MIN_VALUE) : Integer.MIN_VALUE;
				if (b == null || b.locked || at == Integer.MIN_VALUE || at > maxSecondary || at < -1) { failed = true; continue; }
				changed |= assign(b, me.id, at);
			}
			return el(R, failed ? "Failed" : changed ? "SUCCESS" : "NO_CHANGE");
		}
		case "UpdateStaffAssignmentForBedGroup": {
			List<String> gids = list(p.get("BedGroupIds")), flags = list(p.get("isToAssign"));
			boolean changed = false;
			for (int i = 0; i < gids.size(); i++) {
				int gid = num(gids.get(i), -1);
				boolean on = i < flags.size() && flags.get(i).equals("1");
				for (Bed b : beds.values()) {
					if (b.group != gid || b.locked) continue;
					if (!on) changed |= removeSecondary(b, me.id);
					else if (b.primary != me.id && !contains(b.secondary, me.id))
						for (int k = 0; k < b.secondary.length; k++) if (b.secondary[k] == 0) { b.secondary[k] = me.id; changed = true; break; }
				}
			}
			return el(R, changed ? "Success" : "NO_CHANGE");
		}
		case "GetUserListToSetAsForward": {
			if (me.forwardTo != 0) throw new Fault("MA023: Your alarms are already forwarded");
			StringBuilder sb = new StringBuilder();
			for (Session o : sessions.values()) {
				if (o.user == me.id) continue;
				User u = users.get(o.user);
				sb.append("<ForwardUser>").append(el("Name", u.name())).append(el("ID", u.id)).append(el("IsSetAsForward", "false")).append("</ForwardUser>");
			}
			return sb.length() == 0 ? "" : box(R, sb); // no one else online: no result, "No online users available"
		}
		case "UpdateForwardingDetails": {
			User u = users.get(num(p.get("UserId"), -1));
			if (u == null) return el(R, "ERROR:Unknown user");
			String to = p.getOrDefault("Forwardings", "").trim();
			int target = to.isEmpty() ? 0 : num(to.split(",")[0], -1);
			if (target != 0 && !users.containsKey(target)) return el(R, "ERROR:Unknown forwarding user " + to);
			if (target == 0 && u.forwardTo != 0) pushTo(u.forwardTo, false, notice(2, u.name() + " has taken back the alarms forwarded to you"));
			u.forwardTo = target;
			return el(R, "SUCCESS");
		}
		case "SendForwardingRequest": return el(R, request("FORWARD", me, p.getOrDefault("ToUserId", "").trim(), p.getOrDefault("task", "")));
		case "ProcessRequest": return el(R, request("HANDOVER", me, p.getOrDefault("ToUserId", "").trim(), p.getOrDefault("task", "")));
		default: throw new Fault("Unknown operation " + op);
		}
	}

	// ------------------------------------------------------------------ operations
	static String register(String number) {
		Device d = devices.get(num(number, Integer.MIN_VALUE));
		if (d == null) return "INVALID DEVICE NUMBER";
		if (!d.active) return "DEVICE NUMBER IS NOT ACTIVE";
		if (d.registered) return "DEVICE NUMBER IS ALREADY REGISTERED";
		d.registered = true;
		return "DEVICE REGISTERED SUCCESSFULLY";
	}

	static String login(Map<String, String> p, HttpExchange ex) {
		int deviceNo = num(p.get("DeviceNumber"), Integer.MIN_VALUE);
		Device d = devices.get(deviceNo);
		User u = userByLogin(p.getOrDefault("UserName", ""));
		String fail = null;
		if (d == null || !d.registered || !d.active) fail = "DEVICE NOT REGISTERED";
		else if (u == null || !u.password.equals(p.getOrDefault("Password", ""))) fail = "false";
		else if (!u.active) fail = "USER IS UNAUTHORISE";
		if (verbose) System.err.println("login " + p.get("UserName") + " device=" + deviceNo + " -> " + (fail == null ? "ok" : fail)
				+ " (headers Username=" + ex.getRequestHeaders().getFirst("Username") + " TimesStamp=" + ex.getRequestHeaders().getFirst("TimesStamp") + ")");
		if (fail != null) return "<SessionID/>" + el("IsAuthenticated", fail);
		// One session per device and per user: a new login replaces both.
		for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
			Session o = it.next();
			if (o.device == deviceNo || o.user == u.id) { it.remove(); queue(o.device).clear(); }
		}
		Session s = new Session();
		s.id = UUID.randomUUID().toString(); s.user = u.id; s.device = deviceNo;
		sessions.put(s.id, s);
		String tz = hosp.getOrDefault("timeZone", "auto");
		if (tz.equals("auto")) tz = TimeZone.getDefault().getID();
		return el("SessionID", s.id) + el("IsAuthenticated", "true") + el("UserLocale", "en-US") + el("IsLiveStreamEnabled", "false")
				+ el("UserTimeZone", tz) + el("UserMobileNumber", u.mobile) + el("ScreenHeight", 800) + el("ScreenWidth", 480) + el("MobileTypeId", 1)
				+ el("UserID", u.id) + el("EmployeeID", u.employee) + el("IsPasswordExpired", "false") + el("MinLength", hosp.getOrDefault("minPasswordLength", "6"))
				+ el("IsSpecialChar", "false") + el("IsCapitalChar", "false") + el("IsNumberChar", "false") + el("IsTempPassword", String.valueOf(u.temp))
				+ el("IsAlertSettingsAtUnitLevel", "false") + el("HospitalID", hosp.getOrDefault("id", "1")) + el("HospitalName", hosp.getOrDefault("name", "Stand-in General"))
				+ el("FirstName", u.first) + el("LastName", u.last.isEmpty() ? "-" : u.last) + el("IsForwardingON", String.valueOf(u.forwardTo != 0))
				+ el("IsAlertsSettingsChanged", "true") + el("AlertConfigVersion", hosp.getOrDefault("configVersion", "2"))
				+ "<HandheldSettings>" + el("ReminderRefreshTime", refreshSeconds) + el("m_Refresh", "true") + el("m_Settings", "false") + el("m_View", "true")
				+ el("m_Grid", "true") + el("m_XYScale", "true") + el("m_LeadSelection", "true") + el("m_Caliper", "true") + el("m_GridDefault", "true")
				+ el("BatteryLevel", 20) + el("LowBatterySoundInterval", 5) + el("m_IsForwardingEnabled", hosp.getOrDefault("forwarding", "true")) + el("IsToDisableBluetooth", "false")
				+ el("NetworkHeartBitInterval", hosp.getOrDefault("heartbeatSeconds", "120")) + el("m_ShowPatientName", "true") + el("m_PollingInterval", hosp.getOrDefault("autoLogoutMinutes", "0")) + el("m_DownloadMinutes", 720)
				+ el("m_DataDeletionDays", 10) + el("m_ScrollingFactor", 10) + el("m_CursorVelocity", 10) + el("m_ListRefreshTime", refreshSeconds)
				+ el("m_NetworkRefreshTime", 10) + el("m_WiFiErrorTime", 10) + el("m_IsPhysicianEscalationEnabled", "true") + "</HandheldSettings>"
				+ el("IsManualEscalationSupported", "true") + el("IsUnAckManualEscalationEnabled", "true") + el("MinWiFiStrength", -90)
				+ el("ShowAlertDetailOnNewAlert", "true") + el("IsToAutoResize", "false") + el("LogLevel", "INFO") + el("NetworkStrengthRetryInterval", 2)
				+ el("NetworkStrengthRetryCount", 1) + el("NoUITimeout", 30) + el("NoUINotificationCount", 30) + el("NoUIDialogTimeout", 5)
				+ el("WakeLock", "false") + el("IsSecondaryNurseSupported", "true") + el("MaxSecondaryNurseSupported", maxSecondary)
				+ el("ForwardRequestTimeOut", forwardTimeout) + el("NetworkErrorToneTime", 3) + el("UserRole", u.role) + el("TimeZoneoffSet", 0)
				+ "<WifiInformation>" + el("EnableWifiManager", "false") + "</WifiInformation>" + el("ReminderAlertTimeLimit", 60)
				+ el("ReminderAlertLimit", 5) + el("LogUploadInterval", 10) + el("IsToUnAssignOnLogout", hosp.getOrDefault("unassignOnLogout", "false")) + el("IsBedAssignmentCompulsory", String.valueOf(u.bedsCompulsory))
				+ el("AutoLogoutOnNoWifiTime", hosp.getOrDefault("noWifiLogoutMinutes", "0"));
	}

	static void logout(Session s, boolean unassign) {
		sessions.remove(s.id);
		queue(s.device).clear();
		if (unassign) for (Bed b : beds.values()) { if (b.primary == s.user) b.primary = 0; removeSecondary(b, s.user); }
		User me = users.get(s.user);
		for (Request r : requests) {
			if (!r.state.equals("PENDING")) continue;
			if (r.from == s.user) {
				r.state = "CANCEL";
				boolean fwd = r.kind.equals("FORWARD");
				pushTo(r.to, false, task(fwd ? 2 : 3, fwd ? "CANCEL" : "HANDOVER_CANCEL", r.from, me.name() + " has cancelled the " + (fwd ? "forwarding" : "handover") + " request"));
			} else if (r.to == s.user) { r.state = "TIMEOUT"; r.note = me.name() + " has logged out"; }
		}
	}

	/** Forwarding (SendForwardingRequest) and shift handover (ProcessRequest) between two online users. */
	static String request(String kind, User me, String toId, String task) {
		boolean fwd = kind.equals("FORWARD");
		String pre = fwd ? "" : "HANDOVER_", what = fwd ? "forwarding" : "handover";
		int type = fwd ? 2 : 3;
		String t = task.trim().toUpperCase(Locale.ROOT);
		if (!fwd && t.startsWith("HANDOVER_")) t = t.substring(9);
		int other = num(toId, 0);
		switch (t) {
		case "REQUEST": {
			User to = users.get(other);
			if (to == null || to.id == me.id) return "ERROR:No user selected";
			if (sessionOf(to.id) == null) return "ERROR:" + to.name() + " is not online";
			for (Request r : requests)
				if (r.kind.equals(kind) && r.from == me.id && r.state.equals("PENDING"))
					return pre + "PENDING:A " + what + " request to " + users.get(r.to).name() + " is already pending";
			Request r = new Request();
			r.kind = kind; r.from = me.id; r.to = to.id; r.created = System.currentTimeMillis();
			requests.add(r);
			pushTo(to.id, false, task(type, pre + "REQUEST", me.id, fwd ? me.name() + " wants to forward the alarms to you"
					: me.name() + " wants to hand the shift over to you"));
			return "SUCCESS";
		}
		case "REQUEST_STATUS": {
			Request r = latest(kind, me.id, other, true);
			if (r == null) return pre + "TIMEOUT:No " + what + " request found";
			if (r.state.equals("PENDING")) timeout(r);
			return switch (r.state) { case "ACCEPT" -> pre + "ACCEPT"; case "DECLINE" -> pre + "DECLINE"; default -> pre + "TIMEOUT:" + r.note; };
		}
		case "ACCEPT", "DECLINE": {
			Request r = latest(kind, other, me.id, false);
			if (r == null || !(r.state.equals("PENDING") || r.state.equals(t)))
				return pre + "TIMEOUT:The " + what + " request " + (r == null ? "was not found" : "is no longer valid");
			if (r.state.equals(t)) return "SUCCESS"; // the handover popup sends ACCEPT twice
			r.state = t;
			if (t.equals("ACCEPT")) {
				if (fwd) users.get(r.from).forwardTo = me.id;
				else handOver(r.from, me.id);
			}
			pushTo(r.from, false, task(type, pre + t, me.id, me.name() + (t.equals("ACCEPT") ? " has accepted" : " has declined") + " your " + what + " request"));
			return "SUCCESS";
		}
		default: return "ERROR:Unknown task " + task;
		}
	}

	static Request latest(String kind, int from, int to, boolean anyTo) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			Request r = requests.get(i);
			if (r.kind.equals(kind) && r.from == from && (anyTo || r.to == to)) return r;
		}
		return null;
	}

	static void timeout(Request r) {
		r.state = "TIMEOUT";
		User from = users.get(r.from), to = users.get(r.to);
		r.note = to.name() + " did not respond to the " + (r.kind.equals("FORWARD") ? "forwarding" : "handover") + " request";
		boolean fwd = r.kind.equals("FORWARD");
		pushTo(r.to, false, task(fwd ? 2 : 3, fwd ? "TIMEOUT" : "HANDOVER_TIMEOUT", r.from, "The " + (fwd ? "forwarding" : "handover")
				+ " request from " + from.name() + " has expired"));
	}

	static void expireRequests() {
		synchronized (LOCK) {
			long now = System.currentTimeMillis();
			for (Request r : requests) if (r.state.equals("PENDING") && now - r.created > forwardTimeout * 1000L + 2000) timeout(r);
		}
	}

	static void handOver(int from, int to) {
		for (Bed b : beds.values()) {
			if (b.primary == from) { b.primary = to; removeSecondary(b, to); }
			for (int i = 0; i < b.secondary.length; i++) if (b.secondary[i] == from) b.secondary[i] = (b.primary == to || contains(b.secondary, to)) ? 0 : to;
		}
	}

	/** position 0 = primary, -1 = remove the caller from the bed, 1..max = that secondary slot. */
	static boolean assign(Bed b, int user, int at) {
		int[] before = b.secondary.clone();
		int primaryBefore = b.primary;
		if (at == -1) { if (b.primary == user) b.primary = 0; removeSecondary(b, user); }
		else if (at == 0) { b.primary = user; removeSecondary(b, user); }
		else { if (b.primary == user) b.primary = 0; removeSecondary(b, user); b.secondary[at - 1] = user; }
		return primaryBefore != b.primary || !Arrays.equals(before, b.secondary);
	}

	static boolean removeSecondary(Bed b, int user) {
		boolean c = false;
		for (int i = 0; i < b.secondary.length; i++) if (b.secondary[i] == user) { b.secondary[i] = 0; c = true; }
		return c;
	}

	static String updateStatus(User me, Alert a, String status) {
		if (a == null) return "false";
		String st = status.trim().toUpperCase(Locale.ROOT);
		a.readBy.add(me.id);
		if (st.equals(STATUS[2])) { if (a.status.equals(STATUS[1])) a.status = STATUS[2]; }
		else if (st.equals(STATUS[3])) {
			if (a.ackBy == 0) {
				a.ackBy = me.id; a.ackTime = System.currentTimeMillis(); a.status = STATUS[3];
				for (Session s : sessions.values()) if (s.user != me.id && canSee(s.user, a)) pushTo(s.user, false, ":TYPE=1$ID=" + a.id + "|");
			}
		} else if (Arrays.asList(STATUS).contains(st) && !st.isEmpty()) a.status = st;
		else return "false";
		return "true";
	}

	static String escalate(User me, Alert a, String status) throws Fault {
		if (a == null) throw new Fault("Alert not found");
		boolean cancelAck = status.trim().equalsIgnoreCase(STATUS[7]);
		if (a.ackBy != 0 && !cancelAck) return "ALERT ALREADY ACKNOWLEDGED";
		if (a.escalated) return "ALERT ALREADY ESCALATED";
		if (a.escalationsLeft <= 0) return "NO ESCALATION REMAINING";
		a.escalated = true; a.escalationsLeft--; a.level = Math.max(1, a.level - 1);
		a.status = cancelAck ? STATUS[7] : STATUS[4];
		if (cancelAck) { a.ackBy = 0; a.ackTime = 0; }
		a.readBy.clear();
		a.readBy.add(me.id);
		for (User u : users.values()) if (u.id != me.id && canSee(u.id, a)) pushNewAlert(u.id, a);
		return "SUCCESS";
	}

	static String toPhysician(Alert a) throws Fault {
		if (a == null) throw new Fault("Alert not found");
		if (a.physician != 0) return "ALERT ALREADY ESCALATED TO PHYSICIAN";
		Bed b = beds.get(a.bed);
		User doc = b == null ? null : users.get(b.physician);
		if (doc == null) return "NO PHYSICIAN ASSIGNED";
		a.physician = doc.id; a.escalated = true; a.status = STATUS[4];
		pushNewAlert(doc.id, a);
		return "SUCCESS";
	}

	static String attachment(Map<String, String> p) throws Fault {
		Alert a = alerts.get(num(p.get("AlertId"), -1));
		Map<String, String> params = new HashMap<>();
		for (String kv : p.getOrDefault("Params", "").split("\\|")) {
			int eq = kv.indexOf('=');
			if (eq > 0) params.put(kv.substring(0, eq).trim().toLowerCase(Locale.ROOT), kv.substring(eq + 1).trim());
		}
		boolean latest = "true".equalsIgnoreCase(params.get("getlatestwaveform"));
		Bed b = latest && params.containsKey("bed") ? findBed(params.get("bed")) : a == null ? null : beds.get(a.bed);
		if (a == null && b == null) throw new Fault("Alert not found");
		Patient pt = b == null ? null : patientByBed.get(b.id);
		if (pt == null || (!latest && !a.ecg)) return b64("E: No ECG recording for this alarm\n");
		int hr = !latest && a.ecgHr > 0 ? a.ecgHr : num(pt.hr, 75);
		return b64(ecgText(hr, pt, latest ? 6 : 8, latest ? System.currentTimeMillis() : a.id));
	}

	// ------------------------------------------------------------------ views
	static String role(int user, Bed b) {
		if (user == 0) return null;
		if (b.primary == user) return "p";
		if (contains(b.secondary, user)) return "s";
		if (b.primary != 0 && forwardOf(b.primary) == user) return "fp";
		for (int s : b.secondary) if (s != 0 && forwardOf(s) == user) return "fs";
		return null;
	}

	static int forwardOf(int user) { User u = users.get(user); return u == null ? 0 : u.forwardTo; }

	static boolean canSee(int user, Alert a) { Bed b = beds.get(a.bed); return a.physician == user || (b != null && role(user, b) != null); }

	static List<Alert> visibleAlerts(int user) {
		return alerts.values().stream().filter(a -> canSee(user, a)).sorted((x, y) -> Long.compare(y.time, x.time)).collect(Collectors.toList());
	}

	static boolean closed(Alert a) { return a.ackBy != 0 || a.status.equals(STATUS[3]) || a.status.equals(STATUS[5]) || a.status.equals(STATUS[6]); }

	static boolean isUnread(Alert a, int user) { return !a.readBy.contains(user) && !closed(a); }

	/** Status as this user sees it: "sent"/"received" are per user, the rest is shared. */
	static String statusFor(Alert a, int user) {
		if (a.status.equals(STATUS[1]) || a.status.equals(STATUS[2])) return a.readBy.contains(user) ? STATUS[2] : STATUS[1];
		return a.status;
	}

	static int statusId(String s) { return Math.max(1, Arrays.asList(STATUS).indexOf(s)); }

	static boolean inWindow(Alert a, Map<String, String> p) {
		int minutes = num(p.get("NumberOfHours"), 0);
		return minutes <= 0 || a.time >= System.currentTimeMillis() - minutes * 60_000L;
	}

	static String alertList(User me, Map<String, String> p) {
		String params = p.getOrDefault("Params", "");
		List<Alert> list;
		if (params.toLowerCase(Locale.ROOT).startsWith("bed=")) {
			Bed b = findBed(params.substring(4).split("\\|")[0].trim());
			list = alerts.values().stream().filter(a -> b != null && a.bed == b.id).sorted((x, y) -> Long.compare(y.time, x.time)).collect(Collectors.toList());
		} else list = visibleAlerts(me.id);
		list.removeIf(a -> !inWindow(a, p));
		if (num(p.get("SortBy"), 3) == 5) list.removeIf(a -> !isUnread(a, me.id));
		int from = Math.max(1, num(p.get("RowNumber"), 1));
		StringBuilder sb = new StringBuilder();
		for (int i = from - 1; i < list.size() && i < from - 1 + pageSize; i++) sb.append(alertItem(list.get(i), me, i + 1, list.size(), true));
		return sb.toString();
	}

	static String unackList(User me, Map<String, String> p) {
		Set<Integer> skip = ids(p.get("ReminderCountReachedAlerts"));
		List<Alert> list = visibleAlerts(me.id);
		list.removeIf(a -> closed(a) || skip.contains(a.id) || !inWindow(a, p));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) sb.append(alertItem(list.get(i), me, i + 1, list.size(), false));
		return sb.toString();
	}

	static String alertItem(Alert a, User me, int row, int total, boolean reason) {
		Bed b = beds.get(a.bed);
		Patient pt = patientByBed.get(a.bed);
		String role = b == null ? null : role(me.id, b);
		String st = statusFor(a, me.id);
		return "<AlertInfo>" + el("Id", a.id) + el("PatientId", pt == null ? "-" : pt.id) + el("PatientName", pt == null ? "" : pt.name())
				+ el("AlertLevel", a.level) + el("AlertGenerationDate", ALERT_DATE.format(Instant.ofEpochMilli(a.time))) + el("BedID", a.bed)
				+ el("BedName", b == null ? "-" : b.name) + el("AlertStatusID", statusId(st)) + el("UnitId", b == null ? -1 : b.unit)
				+ el("UnitName", unitName(b)) + el("AlertStatus", st) + el("IsAlertAcknowledgedBySomeOne", String.valueOf(a.ackBy != 0))
				+ el("IsEscalationPossible", String.valueOf(escalationPossible(a))) + el("IsEscalatedAlert", String.valueOf(a.escalated))
				+ el("IsAlertEscalatedBySystem", String.valueOf(a.bySystem)) + el("RowNumber", row) + el("TotalNumberOfAlerts", total)
				+ el("IsPrimaryReceiver", String.valueOf("p".equals(role) || "fp".equals(role))) + el("PrimaryReceivers", primaryReceivers(b))
				+ el("AcknowledgedBy", a.ackBy == 0 ? "-" : users.get(a.ackBy).name()) + (reason ? el("AlarmReason", a.reason) : "") + "</AlertInfo>";
	}

	static boolean escalationPossible(Alert a) { return a.escalationsLeft > 0 && !a.escalated && !closed(a); }

	static String primaryReceivers(Bed b) {
		if (b == null || b.primary == 0) return "-";
		User p = users.get(b.primary);
		User f = users.get(p.forwardTo);
		return f == null ? p.name() : p.name() + ";" + f.name();
	}

	static String alertDetails(User me, Map<String, String> p) throws Fault {
		int id = num(p.get("AlertId"), 0), level = num(p.get("AlertLevel"), 0);
		Alert a = alerts.get(id);
		if (a == null && id == 0) { // "View" on the new-alert popup: newest alert of that level, unread first
			List<Alert> vis = visibleAlerts(me.id);
			a = vis.stream().filter(x -> x.level == level && isUnread(x, me.id)).findFirst()
					.orElse(vis.stream().filter(x -> x.level == level).findFirst().orElse(vis.stream().filter(x -> isUnread(x, me.id)).findFirst()
							.orElse(vis.isEmpty() ? null : vis.get(0))));
		}
		if (a == null) throw new Fault("Alert " + id + " not found");
		Bed b = beds.get(a.bed);
		Patient pt = patientByBed.get(a.bed);
		String role = b == null ? null : role(me.id, b);
		String st = statusFor(a, me.id);
		String t = ALERT_DATE.format(Instant.ofEpochMilli(a.time));
		return el("Description", a.description) + el("SenderName", "Monitor " + (b == null ? "" : b.name)) + el("AlertReason", a.reason)
				+ el("AlertType", a.type) + el("Comments", "-") + el("Diagnosis", "-") + el("Instruction", "-") + el("Prescription", "-")
				+ el("CallBackNumber", a.callback) + el("ForwarderName", "-") + el("ReceiverName", me.name()) + el("AlertStatus", st)
				+ el("AlertGenerationDate", t) + el("AlertReceivedDate", t)
				+ el("AlertProcessedDate", a.ackTime == 0 ? "-" : ALERT_DATE.format(Instant.ofEpochMilli(a.ackTime))) + el("AlertSenderId", 0)
				+ el("ImageFileCount", 0) + el("EcgFileCount", a.ecg && pt != null ? 1 : 0) + el("OriginalAlertID", a.id) + el("ForwardedBy", 0)
				+ el("AlertStatusID", statusId(st)) + el("IsLiveStreamEnabled", String.valueOf(b != null && b.live)) + el("IsEcgServerEnabled", "false")
				+ el("IsEscalationPossible", String.valueOf(escalationPossible(a))) + el("StreamStartUrl", "/TorvevikStream/Start.ashx")
				+ el("StreamStopUrl", "/TorvevikStream/Stop.ashx") + el("IsPrimaryReceiver", String.valueOf("p".equals(role) || "fp".equals(role)))
				+ el("PrimaryReceivers", primaryReceivers(b)) + el("AlertID", a.id) + el("IsAlertAcknowledgedBySomeOne", String.valueOf(a.ackBy != 0))
				+ el("IsAlertEscalatedBySystem", String.valueOf(a.bySystem)) + el("PatientName", pt == null ? "" : pt.name())
				+ el("PatientFirstName", pt == null ? "" : pt.first) + el("PatientLastName", pt == null ? "" : pt.last) + el("BedID", a.bed)
				+ el("BedName", b == null ? "-" : b.name) + el("UnitId", b == null ? -1 : b.unit) + el("UnitName", unitName(b))
				+ (pt == null ? "" : "<PatientInfo>" + vitals(pt, false) + el("PatientId", pt.id) + el("PatientFirstName", pt.first)
						+ el("PatientLastName", pt.last) + "</PatientInfo>");
	}

	/** The four vital blocks (and Vitals first when asked, as GetLatestVitalSignsForPatient reads it). */
	static String vitals(Patient pt, boolean withVitals) {
		long now = System.currentTimeMillis();
		String t1 = VITAL_DATE.format(Instant.ofEpochMilli(now - 60_000)), t4 = VITAL_DATE.format(Instant.ofEpochMilli(now - 240_000));
		String v = pt == null ? "HR=-" : pt.vitals;
		String body = block("BloodPressure", "NBP-S/NBP-D", pt == null ? "-" : pt.bp, t4) + block("HeartRate", "HR", pt == null ? "-" : pt.hr, t1)
				+ block("SPO2R", "SPO2R", pt == null ? "-" : pt.spo2r, t1) + block("SPO2", "SPO2", pt == null ? "-" : pt.spo2, t1);
		return withVitals ? el("Vitals", v) + body : body + el("Vitals", v);
	}

	static String block(String tag, String name, String value, String time) {
		return "<" + tag + ">" + el("Name", name) + el("Value", value) + el("Time", time) + "</" + tag + ">";
	}

	static String bedFields(Bed b, int me, boolean group) {
		User p = users.get(b.primary);
		StringBuilder ids = new StringBuilder(), names = new StringBuilder();
		boolean fwdSecondary = false;
		for (int i = 0; i < b.secondary.length; i++) {
			User s = users.get(b.secondary[i]);
			ids.append(i > 0 ? "|" : "").append(s == null ? "0" : String.valueOf(s.id));
			names.append(i > 0 ? "|" : "").append(s == null ? " " : s.name());
			fwdSecondary |= s != null && s.forwardTo == me;
		}
		String common = el("BedId", b.id) + el("BedNumber", b.name) + el("PrimaryNurseName", p == null ? "" : p.name())
				+ el("PrimaryNurseID", p == null ? "0" : String.valueOf(p.id)) + el("SecondaryNurseID", ids) + el("SecondaryNurseName", names);
		String fwd = el("IsForwardedPrimary", String.valueOf(p != null && p.forwardTo == me)) + el("IsForwardedSecondary", String.valueOf(fwdSecondary));
		return group ? common + el("IsBedLocked", String.valueOf(b.locked)) + fwd + el("BedGroupId", groups.containsKey(b.group) ? b.group : 0) : common + fwd;
	}

	// ------------------------------------------------------------------ helpers
	static Session sessionOf(int user) { for (Session s : sessions.values()) if (s.user == user) return s; return null; }

	static User userByLogin(String login) { for (User u : users.values()) if (u.login.equalsIgnoreCase(login.trim())) return u; return null; }

	static Bed findBed(String key) {
		for (Bed b : beds.values()) if (String.valueOf(b.id).equals(key.trim()) || b.name.equalsIgnoreCase(key.trim())) return b;
		return null;
	}

	static String unitName(Bed b) { Unit u = b == null ? null : units.get(b.unit); return u == null ? "-" : u.name; }

	static boolean contains(int[] a, int v) { for (int x : a) if (x == v) return true; return false; }

	static List<String> list(String s) {
		List<String> out = new ArrayList<>();
		if (s != null) for (String x : s.split("[,|;\\s]+")) if (!x.isEmpty()) out.add(x);
		return out;
	}

	static Set<Integer> ids(String s) { Set<Integer> out = new HashSet<>(); for (String x : list(s)) out.add(num(x, -1)); return out; }

	static int levelCount() { int n = alertSettingsXml.split("<AlertLevel[\\s/>]", -1).length - 1; return n == 0 ? 6 : n; }

	static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

	/** A synthetic 3-lead trace in the client's ECG text format ("H: " header, "L: " rows at 250 Hz). */
	static String ecgText(int hr, Patient pt, int seconds, long seed) {
		int rate = 250;
		double beat = 60.0 / Math.max(30, Math.min(220, hr)), k = Math.min(1, beat / 0.8); // k squeezes P-T into short beats
		double offset = new Random(seed).nextDouble() * beat;
		StringBuilder sb = new StringBuilder("H: 3[I(-1/1):II(-2/2):V(-1/1)],250,1," + hr + "," + num(pt.spo2, 98) + "," + pt.bp + ",0,10,25\n");
		for (int i = 0; i < seconds * rate; i++) {
			double t = (i / (double) rate + offset) % beat; // seconds into the current beat
			double v = 0.12 * g(t, 0.08 * k, 0.02) - 0.12 * g(t, 0.17 * k, 0.008) + 1.1 * g(t, 0.19 * k, 0.011) - 0.25 * g(t, 0.21 * k, 0.009)
					+ 0.3 * g(t, 0.40 * k, 0.045 * k) + 0.01 * Math.sin(i / 40.0);
			sb.append(String.format(Locale.US, "L: %.3f,%.3f,%.3f\n", 0.6 * v, v, 0.8 * v - 0.05));
		}
		return sb.toString();
	}

	static double g(double x, double mu, double sd) { return Math.exp(-(x - mu) * (x - mu) / (2 * sd * sd)); }
}

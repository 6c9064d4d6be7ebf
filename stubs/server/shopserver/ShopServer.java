/*
 * Stand-in for the shop's servers, which the app reaches over the shop's LAN:
 *  - the plain HTTP file server: GET and HEAD of every file under <shopDir> (URL path = file path),
 *    with Last-Modified (the file's mtime) and Content-Length, 404 otherwise;
 *  - the POS web service "FBPosMDServices": SOAP 1.1, .NET style, POST to
 *    /FBPosMDServices/FBPosMDServices.asmx, operations MDLinkTable, MDLoadTableOrder,
 *    MDSaveTableOrder and MDLoadPreOrder. Each answer's <xxxResult> is an element-only XML
 *    fragment as text, the way PointsoftWSClient / PointsoftWSResultXmlParser read it.
 * The POS state (tables, orders, stock, pre-orders) lives in memory, loaded at start from
 * <shopDir>/pos/tables.txt, stock.txt, preorders.txt; items and prices from <shopDir>/files/menu.xml.
 *
 * Run:  java stubs/server/shopserver/ShopServer.java stubs/shop [port]    (default port 18080, binds 127.0.0.1)
 * Tests: ShopServer s = new ShopServer(shopDir, 0); s.start(); ... s.getPort() ... s.stop();
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ShopServer {
	static final String SERVICE_PATH = "/FBPosMDServices/FBPosMDServices.asmx";
	static final String DEFAULT_NS = "http://www.pointsoft.com/FBPosMDServices/";
	static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** One menu.xml item: descriptions, price in cents, its sub-items and option groups. */
	static class MenuItem {
		String code, en, tc, jp;
		int price;
		final Map<String, MenuItem> subs = new HashMap<>();
		final Map<String, Map<String, MenuItem>> options = new HashMap<>();
	}

	/** One saved order line, as MDLoadTableOrder reports it. */
	static class Line {
		String code, type, en, tc, jp, time, group;
		int qty, price, index;
	}

	static class Table {
		String num, openTime; // openTime null = closed
		int people = 1, lineSeq;
		final List<Line> lines = new ArrayList<>();
	}

	private final File root;
	private final int requestedPort;
	private HttpServer server;
	private ExecutorService pool;
	boolean verbose;

	private final Map<String, MenuItem> catalog = new LinkedHashMap<>();
	private final Map<String, String[]> modifiers = new HashMap<>();
	private final Map<String, Table> tables = new LinkedHashMap<>();
	private final Map<String, Integer> stock = new LinkedHashMap<>();
	private final Map<String, List<String[]>> preorders = new LinkedHashMap<>();
	private final Set<String> usedPreorders = new HashSet<>();
	private final Set<String> savedTokens = new HashSet<>();
	private final Set<String> pendingTokens = new HashSet<>();
	private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
	private final List<String> fetched = new ArrayList<>();
	private boolean openOnLink = true;
	private long saveDelayMillis;

	public ShopServer(File shopDir, int port) throws Exception {
		root = shopDir.getCanonicalFile();
		requestedPort = port;
		loadMenu(new File(root, "files/menu.xml"));
		loadPos(new File(root, "pos"));
	}

	public static void main(String[] args) throws Exception {
		ShopServer s = new ShopServer(new File(args.length > 0 ? args[0] : "stubs/shop"),
				args.length > 1 ? Integer.parseInt(args[1]) : 18080);
		s.verbose = true;
		s.start();
		System.out.println("ShopServer: http://127.0.0.1:" + s.getPort() + "/ serving " + s.root
				+ ", POS at " + SERVICE_PATH + " (" + s.catalog.size() + " items, " + s.tables.size() + " tables)");
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
		server.createContext("/", this::handleFile);
		server.createContext(SERVICE_PATH, this::handleSoap);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
		if (pool != null) pool.shutdownNow();
		server = null;
	}

	/** The bound port (useful when constructed with port 0). */
	public int getPort() {
		return server != null ? server.getAddress().getPort() : requestedPort;
	}

	// ---- accessors for tests --------------------------------------------------------------

	/** Opens a known table now (as staff would at the POS); no effect if already open. */
	public synchronized void openTable(String tableNum) {
		Table t = tables.get(tableNum);
		if (t == null) throw new IllegalArgumentException("unknown table " + tableNum);
		if (t.openTime == null) t.openTime = now("HH:mm:ss");
	}

	/** Closes a table (bill settled): its orders are dropped. */
	public synchronized void closeTable(String tableNum) {
		Table t = tables.get(tableNum);
		if (t == null) throw new IllegalArgumentException("unknown table " + tableNum);
		t.openTime = null;
		t.lines.clear();
		t.lineSeq = 0;
	}

	/** Sets the stock left for an item: 0 = sold out, n > 0 = n left, negative = unlimited. */
	public synchronized void setStock(String code, int qty) {
		if (qty < 0) stock.remove(code);
		else stock.put(code, qty);
	}

	/** Stock left for an item, or -1 if it is not limited. */
	public synchronized int getStock(String code) {
		return stock.getOrDefault(code, -1);
	}

	/** Total quantity of an item ordered (as a main item) on a table since it opened. */
	public synchronized int getOrderedQty(String tableNum, String code) {
		Table t = tables.get(tableNum);
		int n = 0;
		if (t != null) for (Line l : t.lines) if (l.type.equals("I") && l.code.equals(code)) n += l.qty;
		return n;
	}

	/** Whether MDLinkTable with canOpenTable 0 opens a closed table (default true); if false it
	 *  answers "The table not open yet". canOpenTable 2 always opens, 1 never does. */
	public synchronized void setOpenOnLink(boolean open) {
		openOnLink = open;
	}

	/** The parameters of the last call of a SOAP method as the POS received them, or null. */
	public synchronized Map<String, String> getLastRequest(String method) {
		return lastRequests.get(method);
	}

	/** The paths of the files sent by GET so far, in order (HEAD requests are not listed). */
	public synchronized List<String> getFetched() {
		return new ArrayList<>(fetched);
	}

	/** Makes MDSaveTableOrder take this long, so a resend with the same token meets "Please wait.". */
	public synchronized void setSaveDelayMillis(long millis) {
		saveDelayMillis = millis;
	}

	/** Enters an order line on an open table at the POS, as staff would: type "I" a main item, "O" an
	 *  option of the line before it in option group `group` (e.g. a set's drink "to follow"); a code
	 *  not on the menu gets the code as its descriptions. No stock is taken. */
	public synchronized void enterLine(String tableNum, String code, String type, int qty, String group) {
		Table t = tables.get(tableNum);
		if (t == null || t.openTime == null) throw new IllegalArgumentException("table not open " + tableNum);
		MenuItem m = catalog.get(code);
		if (m == null) {
			m = new MenuItem();
			m.code = m.en = m.tc = m.jp = code;
		}
		Line l = line(m, type, qty, now("HH:mm"), group);
		l.index = ++t.lineSeq;
		t.lines.add(l);
	}

	// ---- data loading ---------------------------------------------------------------------

	private void loadMenu(File menuFile) throws Exception {
		Document doc = parse(new InputSource(menuFile.toURI().toString()));
		// like the app, every <item> (also those inside <option>) is an orderable item
		NodeList items = doc.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element e = (Element) items.item(i);
			try {
				MenuItem m = menuItem(e);
				NodeList subs = e.getElementsByTagName("subitem");
				for (int j = 0; j < subs.getLength(); j++) {
					MenuItem s = menuItem((Element) subs.item(j));
					m.subs.put(s.code, s);
				}
				NodeList opts = e.getElementsByTagName("option");
				for (int j = 0; j < opts.getLength(); j++) {
					Element o = (Element) opts.item(j);
					Map<String, MenuItem> group = new LinkedHashMap<>();
					NodeList oi = o.getElementsByTagName("item");
					for (int k = 0; k < oi.getLength(); k++) {
						MenuItem s = menuItem((Element) oi.item(k));
						group.put(s.code, s);
					}
					m.options.put(o.getAttribute("code"), group);
				}
				catalog.putIfAbsent(m.code, m);
			} catch (NumberFormatException ex) {
				// the app drops an item whose prices are not integers; so does the POS
			}
		}
		NodeList mods = doc.getElementsByTagName("modifiers");
		if (mods.getLength() > 0) {
			NodeList list = ((Element) mods.item(0)).getElementsByTagName("modifier");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				modifiers.put(e.getAttribute("code"),
						new String[] { e.getAttribute("descEN"), e.getAttribute("descTC"), e.getAttribute("descJP") });
			}
		}
	}

	private static MenuItem menuItem(Element e) {
		MenuItem m = new MenuItem();
		m.code = e.getAttribute("code");
		m.en = e.getAttribute("descEN");
		m.tc = e.getAttribute("descTC");
		m.jp = e.getAttribute("descJP");
		m.price = Integer.parseInt(e.getAttribute("unitPrice"));
		return m;
	}

	/** tables.txt: "1-20" (a range of numbered tables), "B10" (one table), "12=18:30:00" (a table
	 *  already open since that time). stock.txt: "CODE=qty left". preorders.txt:
	 *  "ID=CODE:qty,CODE:qty". Blank lines and lines starting with # are ignored. */
	private void loadPos(File dir) throws IOException {
		for (String line : lines(new File(dir, "tables.txt"))) {
			String[] kv = line.split("=", 2);
			if (kv[0].matches("\\d+-\\d+")) {
				String[] r = kv[0].split("-");
				for (int n = Integer.parseInt(r[0]); n <= Integer.parseInt(r[1]); n++) table(String.valueOf(n));
			} else {
				table(kv[0]).openTime = kv.length > 1 ? kv[1].trim() : null;
			}
		}
		for (String line : lines(new File(dir, "stock.txt"))) {
			String[] kv = line.split("=", 2);
			stock.put(kv[0].trim(), Integer.parseInt(kv[1].trim()));
		}
		for (String line : lines(new File(dir, "preorders.txt"))) {
			String[] kv = line.split("=", 2);
			List<String[]> list = new ArrayList<>();
			for (String entry : kv[1].split(",")) list.add(entry.trim().split(":", 2));
			preorders.put(kv[0].trim(), list);
		}
	}

	private Table table(String num) {
		return tables.computeIfAbsent(num.trim(), k -> {
			Table t = new Table();
			t.num = k;
			return t;
		});
	}

	private static List<String> lines(File f) throws IOException {
		List<String> out = new ArrayList<>();
		if (!f.isFile()) return out;
		for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			s = s.trim();
			if (!s.isEmpty() && !s.startsWith("#")) out.add(s);
		}
		return out;
	}

	private static Document parse(InputSource in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(in);
	}

	// ---- file server ----------------------------------------------------------------------

	private void handleFile(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			File f = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
			boolean found = f.isFile() && f.toPath().startsWith(root.toPath());
			log(method + " " + ex.getRequestURI() + (found ? "" : " -> 404"));
			if (!method.equals("GET") && !method.equals("HEAD")) {
				send(ex, 405, "text/plain", "method not allowed");
				return;
			}
			if (!found) {
				send(ex, 404, "text/plain", "not found");
				return;
			}
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			http.setTimeZone(TimeZone.getTimeZone("GMT"));
			long length = f.length();
			ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
			ex.getResponseHeaders().set("Last-Modified", http.format(new Date(f.lastModified())));
			if (method.equals("HEAD")) {
				ex.getResponseHeaders().set("Content-Length", Long.toString(length));
				ex.sendResponseHeaders(200, -1);
				return;
			}
			synchronized (this) {
				fetched.add(ex.getRequestURI().getPath());
			}
			ex.sendResponseHeaders(200, length == 0 ? -1 : length);
			try (OutputStream out = ex.getResponseBody(); InputStream in = Files.newInputStream(f.toPath())) {
				in.transferTo(out);
			}
		} finally {
			ex.close();
		}
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		return Map.of("xml", "text/xml; charset=utf-8", "json", "text/plain; charset=utf-8", "txt", "text/plain; charset=utf-8",
				"htm", "text/html; charset=utf-8", "png", "image/png", "mp4", "video/mp4",
				"apk", "application/vnd.android.package-archive").getOrDefault(ext, "application/octet-stream");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- SOAP service ---------------------------------------------------------------------

	private void handleSoap(HttpExchange ex) throws IOException {
		try {
			if (!ex.getRequestMethod().equals("POST")) {
				send(ex, 405, "text/plain", "POST a SOAP 1.1 request");
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String ns = DEFAULT_NS, method = "?";
			int status = 200;
			String reply;
			try {
				// The operation is taken from the first element inside soap:Body, and the
				// SOAPAction header is never read, so a call with a missing or mismatched
				// SOAPAction still runs. An ASP.NET .asmx service, by default, routes by the
				// SOAPAction header instead, and answers an unknown one with the fault text built
				// below.
				Element call = soapCall(parse(new InputSource(new ByteArrayInputStream(body))));
				method = call.getLocalName();
				if (call.getNamespaceURI() != null) ns = call.getNamespaceURI();
				Map<String, String> p = new HashMap<>();
				for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
				}
				synchronized (this) {
					lastRequests.put(method, p);
				}
				String fragment = dispatch(method, p);
				if (fragment == null) throw new IllegalArgumentException(
						"Server did not recognize the value of HTTP Header SOAPAction: " + ns + method + ".");
				log("SOAP " + method + " " + p.getOrDefault("tableNum", "") + " -> " + fragment);
				reply = "<" + method + "Response xmlns=\"" + escape(ns) + "\"><" + method + "Result>" + escape(fragment)
						+ "</" + method + "Result></" + method + "Response>";
			} catch (Exception e) {
				log("SOAP " + method + " fault: " + e);
				// Every fault here carries faultcode soap:Client, including those raised while
				// handling a well-formed call. An ASP.NET .asmx service reports an exception
				// thrown inside a web method as soap:Server instead.
				status = 500;
				reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
						+ "</faultstring><detail /></soap:Fault>";
			}
			send(ex, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>");
		} finally {
			ex.close();
		}
	}

	private static Element soapCall(Document doc) {
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Body".equals(n.getLocalName())) {
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element) return (Element) c;
				}
			}
		}
		throw new IllegalArgumentException("no method element in soap:Body");
	}

	private String dispatch(String method, Map<String, String> p) throws Exception {
		switch (method) {
		case "MDLinkTable": return linkTable(p);
		case "MDLoadTableOrder": return loadTableOrder(p);
		case "MDSaveTableOrder": return saveTableOrder(p);
		case "MDLoadPreOrder": return loadPreOrder(p);
		default: return null;
		}
	}

	private synchronized String linkTable(Map<String, String> p) {
		Table t = tables.get(p.getOrDefault("tableNum", ""));
		if (t == null) return tableNotFound(p);
		int canOpenTable = intParam(p, "canOpenTable", 0);
		int people = intParam(p, "peopleNum", 0);
		if (t.openTime == null) {
			// 1: the device only asks (isOpen); 2: the device may open; 0: opens if the POS allows it
			if (canOpenTable == 2 || (canOpenTable == 0 && openOnLink)) {
				t.openTime = now("HH:mm:ss");
			} else if (canOpenTable == 0) {
				return error("3", "The table not open yet");
			}
		}
		if (people > 0 && t.openTime != null) t.people = people;
		StringBuilder sb = new StringBuilder(ok());
		if (t.openTime != null) sb.append(tag("openTime", t.openTime));
		sb.append(tag("isOpen", t.openTime != null ? "1" : "0"));
		sb.append(stockXml());
		if (canOpenTable == 2) sb.append(orderXml(t)); // the POS tells the device its table number
		return sb.toString();
	}

	private synchronized String loadTableOrder(Map<String, String> p) {
		Table t = tables.get(p.getOrDefault("tableNum", ""));
		if (t == null) return tableNotFound(p);
		return ok() + orderXml(t);
	}

	private String saveTableOrder(Map<String, String> p) throws InterruptedException {
		String token = p.getOrDefault("token", "");
		long delay;
		synchronized (this) {
			if (!token.isEmpty() && savedTokens.contains(token)) return error("996", "Please contact our staff");
			if (!token.isEmpty() && !pendingTokens.add(token)) return error("995", "Please wait.");
			delay = saveDelayMillis;
		}
		try {
			if (delay > 0) Thread.sleep(delay);
			return saveNow(p, token);
		} finally {
			synchronized (this) {
				pendingTokens.remove(token);
			}
		}
	}

	private synchronized String saveNow(Map<String, String> p, String token) {
		Table t = tables.get(p.getOrDefault("tableNum", ""));
		if (t == null) return tableNotFound(p);
		if (t.openTime == null) return error("3", "The table not open yet");
		Element items;
		try {
			items = parse(new InputSource(new StringReader(p.getOrDefault("itemData", "")))).getDocumentElement();
		} catch (Exception e) {
			return error("4", "Invalid itemData");
		}
		// validate every code and price every line before anything is kept
		String time = now("HH:mm");
		List<Line> lines = new ArrayList<>();
		Map<String, Integer> need = new LinkedHashMap<>();
		for (Element it : children(items, "Item")) {
			String code = text(it, "ItemCode");
			MenuItem m = catalog.get(code);
			if (m == null) return error("2", "Unknown item " + code);
			int qty = parseQty(text(it, "Quantity"));
			if (qty <= 0) return error("4", "Invalid quantity for " + code);
			need.merge(code, qty, Integer::sum);
			lines.add(line(m, "I", qty, time, null));
			for (Element mods : children(it, "Modifiers")) for (Element mod : children(mods, "Modifier")) {
				String mc = text(mod, "ModifierCode");
				String[] d = modifiers.get(mc);
				if (d == null) return error("2", "Unknown modifier " + mc + " on " + code);
				Line l = new Line();
				l.code = mc; l.type = "M"; l.en = d[0]; l.tc = d[1]; l.jp = d[2]; l.time = time;
				lines.add(l);
			}
			for (Element cons : children(it, "Condiments")) for (Element con : children(cons, "Condiment")) {
				String cc = text(con, "CondimentCode"), lookup = text(con, "CondimentLookupCode");
				MenuItem c = lookup.isEmpty() ? m.subs.get(cc) : m.options.getOrDefault(lookup, Map.of()).get(cc);
				if (c == null) return error("2", "Unknown condiment " + cc + " on " + code);
				int cq = parseQty(text(con, "Quantity"));
				if (cq < 0) return error("4", "Invalid quantity for " + cc);
				if (cq == 0) continue;
				need.merge(cc, cq, Integer::sum);
				lines.add(line(c, lookup.isEmpty() ? "S" : "O", cq, time, lookup.isEmpty() ? null : lookup));
			}
		}
		if (lines.isEmpty()) return error("4", "No items");
		List<String> lacking = new ArrayList<>();
		for (Map.Entry<String, Integer> e : need.entrySet()) {
			Integer left = stock.get(e.getKey());
			if (left != null && e.getValue() > left) lacking.add(e.getKey());
		}
		if (!lacking.isEmpty()) {
			String msg = p.getOrDefault("outOfStockMsg", "").trim();
			return "<result>ERROR</result>" + tag("errorCode", "1")
					+ tag("note", (msg.isEmpty() ? "Out of stock" : msg) + " " + String.join(",", lacking)) + stockXml();
		}
		for (Map.Entry<String, Integer> e : need.entrySet()) stock.computeIfPresent(e.getKey(), (k, v) -> v - e.getValue());
		for (Line l : lines) {
			if (!l.type.equals("M")) l.index = ++t.lineSeq;
			t.lines.add(l);
		}
		int people = intParam(p, "peopleNum", 0);
		if (people > 0) t.people = people;
		if (!token.isEmpty()) savedTokens.add(token);
		return ok() + stockXml();
	}

	private synchronized String loadPreOrder(Map<String, String> p) {
		Table t = tables.get(p.getOrDefault("tableNum", ""));
		if (t == null) return tableNotFound(p);
		String id = p.getOrDefault("preorderID", "");
		List<String[]> list = preorders.get(id);
		if (list == null) return error("997", "Pre-order " + id + " not found");
		// the app tells "in use" from the note "996"
		if (!usedPreorders.add(id)) return error("996", "996");
		StringBuilder sb = new StringBuilder(ok());
		for (String[] entry : list) {
			sb.append("<preorder>").append(tag("code", entry[0])).append(tag("qty", entry.length > 1 ? entry[1] : "1")).append("</preorder>");
		}
		return sb.append(stockXml()).toString();
	}

	// ---- answer building ------------------------------------------------------------------

	private String tableNotFound(Map<String, String> p) {
		return error("3", "Table " + p.getOrDefault("tableNum", "") + " not found");
	}

	private static String ok() {
		return "<result>OK</result>" + tag("timestamp", Long.toString(System.currentTimeMillis()));
	}

	private static String error(String code, String note) {
		return "<result>ERROR</result>" + tag("errorCode", code) + tag("note", note);
	}

	private String stockXml() {
		List<String> codes = new ArrayList<>(), qtys = new ArrayList<>();
		for (Map.Entry<String, Integer> e : stock.entrySet()) {
			codes.add(e.getKey());
			qtys.add(Integer.toString(Math.max(0, e.getValue())));
		}
		return tag("suspendItems", String.join(",", codes)) + tag("suspendItemsQty", String.join(",", qtys));
	}

	private String orderXml(Table t) {
		StringBuilder sb = new StringBuilder("<order><version>1.0</version><header>").append(tag("tableNum", t.num))
				.append(tag("peopleNum", "" + t.people)).append(tag("member", "")).append(tag("memberDisc", "0")).append("</header>");
		int count = 0;
		for (Line l : t.lines) {
			sb.append("<item>").append(tag("code", l.code)).append(tag("type", l.type)).append(tag("desc1", l.en))
					.append(tag("desc2", l.tc)).append(tag("desc3", l.jp)).append(tag("qty", "" + l.qty))
					.append(tag("unitPrice", "" + l.price)).append(tag("time", l.time)).append(tag("index", "" + l.index))
					.append(l.group != null ? tag("optionGroupCode", l.group) : "").append("</item>");
			if (l.type.equals("I")) count++;
		}
		sb.append(tag("itemCount", Integer.toString(count)));
		return sb.append("</order>").toString();
	}

	private static Line line(MenuItem m, String type, int qty, String time, String group) {
		Line l = new Line();
		l.code = m.code; l.type = type; l.en = m.en; l.tc = m.tc; l.jp = m.jp;
		l.qty = qty; l.price = m.price; l.time = time; l.group = group;
		return l;
	}

	/** The fragment must stay element-only text: no markup characters inside values. */
	private static String tag(String name, String value) {
		return "<" + name + ">" + (value == null ? "" : value.replaceAll("[<>&]", " ")) + "</" + name + ">";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> out = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(name(n))) out.add((Element) n);
		}
		return out;
	}

	private static String text(Element parent, String localName) {
		List<Element> l = children(parent, localName);
		return l.isEmpty() ? "" : l.get(0).getTextContent().trim();
	}

	private static String name(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static int parseQty(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static int intParam(Map<String, String> p, String name, int def) {
		try {
			return Integer.parseInt(p.getOrDefault(name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	private void log(String s) {
		if (verbose) System.out.println(s);
	}
}

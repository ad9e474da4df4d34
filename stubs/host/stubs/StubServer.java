// Stand-in of the provider's call-back server: answers the app's XML requests from state kept in memory
// and content read from server.properties beside it, and serves the files in files/ by GET.
// Alone: java stubs/host/stubs/StubServer.java [port]   (from the project root; default port 8080)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StubServer {
	static final String DIR = "stubs/host/stubs/";

	static class Account {
		String number, password, balance, valid;
		long lastCall;
	}

	private final HttpServer mServer;
	private final Properties mData = new Properties();
	private final Map<String, Account> mAccounts = new HashMap<>();	// by msisdn
	private final Map<String, Account> mPending = new HashMap<>();	// by msisdn
	private int mNextNumber = 80001000;

	private StubServer(int port) throws IOException {
		try (Reader _Reader = Files.newBufferedReader(Path.of(DIR + "server.properties"), StandardCharsets.UTF_8)) {
			mData.load(_Reader);
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
	}

	public static StubServer start(int port) throws IOException {
		StubServer _Server = new StubServer(port);
		_Server.mServer.start();
		return _Server;
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer _Server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stub server at " + _Server.url());
	}

	private void handle(HttpExchange ex) throws IOException {
		String _Path = ex.getRequestURI().getPath().substring(1);
		if (_Path.startsWith("files/") && _Path.indexOf('/', 6) < 0 && Files.isRegularFile(Path.of(DIR + _Path))) {
			send(ex, 200, _Path.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(Path.of(DIR + _Path)));
			return;
		}
		Map<String, String> _Req = parse(ex.getRequestBody().readAllBytes());
		String _Ret = answer(_Path, _Req);
		if (_Ret == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String _Xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><ret>" + _Ret + "</ret></response>";
		send(ex, 200, "text/xml; charset=UTF-8", _Xml.getBytes(StandardCharsets.UTF_8));
	}

	// The answer's fields for one request, null for an unknown path.
	private String answer(String path, Map<String, String> r) {
		String _Msisdn = r.getOrDefault("msisdn", "");
		Account _Acc = mAccounts.get(_Msisdn);
		switch (path) {
		case "bind":
			if (!_Msisdn.matches("1\\d{10}"))
				return f("code", "-2");
			if (_Acc != null)
				return _Acc.password.equals(r.get("password")) ? f("code", "0") + f("number", _Acc.number) : f("code", "-1");
			Account _New = new Account();
			_New.number = String.valueOf(mNextNumber++);
			_New.password = r.getOrDefault("password", "");
			mPending.put(_Msisdn, _New);
			return f("code", "1") + f("number", _New.number);
		case "validate":
			Account _Pend = mPending.get(_Msisdn);
			if (_Pend == null || !_Pend.number.equals(r.get("account")))
				return f("code", "-1");
			mPending.remove(_Msisdn);
			_Pend.balance = mData.getProperty("open.balance");
			_Pend.valid = mData.getProperty("open.valid");
			mAccounts.put(_Msisdn, _Pend);
			return f("code", "0") + f("number", _Pend.number);
		case "login":
			return f("code", _Acc != null && _Acc.password.equals(r.get("password")) ? "0" : "-1");
		case "balance":
			if (_Acc == null || !_Acc.number.equals(r.get("account")))
				return f("code", "-1");
			return f("code", "0") + f("balance", _Acc.balance) + f("valid", _Acc.valid);
		case "callback":
			Account _Caller = mAccounts.get(r.getOrDefault("mynumber", ""));
			if (_Caller == null || !_Caller.number.equals(r.get("account")))
				return f("code", "-1") + f("message", mData.getProperty("callback.fail"));
			long _Now = System.currentTimeMillis();
			if (_Now - _Caller.lastCall < 30000)
				return f("code", "-8006006");
			_Caller.lastCall = _Now;
			return f("code", "1");
		case "changepwd":
			if (_Acc == null || !_Acc.password.equals(r.get("password")))
				return f("code", "-1");
			_Acc.password = r.getOrDefault("newpassword", "");
			return f("code", "0");
		case "findpwd":
			return _Acc == null ? f("code", "-1") : f("code", "0") + f("password", _Acc.password);
		case "msg":
			String _Msg = mData.getProperty("msg." + r.get("msg_type"));
			return _Msg == null ? f("code", "-1") : f("code", "0") + f("msg", _Msg) + f("version", mData.getProperty("msg.version"));
		case "setting":
			return f("rcode", "0") + f("phone", mData.getProperty("service.phone"))
					+ f("vipurl", mData.getProperty("shop.name") + "@" + url() + mData.getProperty("shop.path"))
					+ f("officeweb", url() + mData.getProperty("officeweb.path"))
					+ f("bycontent", mData.getProperty("bycontent")) + f("baoyue", mData.getProperty("baoyue"))
					+ f("recharge", mData.getProperty("recharge")) + f("share", mData.getProperty("share"));
		case "update":
			int _Have;
			try {
				_Have = Integer.parseInt(r.getOrDefault("version", "").trim());
			} catch (NumberFormatException e) {
				_Have = 0;
			}
			if (Integer.parseInt(mData.getProperty("update.version")) > _Have)
				return f("code", "0") + f("url", url() + "files/" + mData.getProperty("update.file"));
			return f("code", "1");
		case "advert":
			StringBuilder _Ads = new StringBuilder(f("code", "0"));
			for (int i = 1; mData.getProperty("advert." + i + ".type") != null; i++) {
				_Ads.append("<advert>").append(f("type", mData.getProperty("advert." + i + ".type")))
						.append(f("img", url() + "files/" + mData.getProperty("advert." + i + ".img")))
						.append(f("link", url() + mData.getProperty("advert." + i + ".link"))).append("</advert>");
			}
			return _Ads.toString();
		default:
			return null;
		}
	}

	// Text of each child element of the request's root, empty when the body is not XML.
	private static Map<String, String> parse(byte[] body) {
		Map<String, String> _Map = new HashMap<>();
		try {
			Document _Doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
			for (Node n = _Doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE)
					_Map.put(n.getNodeName(), n.getTextContent());
			}
		} catch (Exception e) {
			// no fields
		}
		return _Map;
	}

	private static String f(String name, String value) {
		String _Text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
		return "<" + name + ">" + _Text + "</" + name + ">";
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream _Out = ex.getResponseBody()) {
			_Out.write(body);
		}
	}
}

/*
 * Stand-in for the sign-in ("passport") HTTP service that the game names as 203.0.113.10/passport/.
 * The game reaches it through the JVM proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=<this port>); it answers each request by the last part of its path. Accounts are
 * kept in memory and checked for real; billing and charge requests are always refused (unpaid).
 * Requests: GET /passport/<path>?game=&chanId=&subgame=&user=&pwd=[&...] (RequestTask). Answers:
 * lines key=value; hRet=0 success, hRet=n error text n of the client's table; on success a form may
 * follow, from its first '<' to the end.
 * Run: java standin.PassportStandIn <port> <game-server port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PassportStandIn implements HttpHandler {

	static final String BIND_FORM = "<form nm='bd' tl='绑定'>帐号：<i nm='user'/><br/>密码：<i nm='pwd' pw='1'/><br/>"
			+ "<a cmd='' type='but' oc='lo()'>登录绑定</a><a cmd='' type='but' oc='st()'>查询绑定</a>"
			+ "<form nm='bdste' tl='绑定成功'>帐号：<i nm='n'/></form>"
			+ "<s>lo(){send('g:lo3:{user}:{pwd}')}st(){send('g:lo4:{user}')}</s></form>";
	static final String CHARGE_FORM = "<form nm='chr' tl='充值'><a cmd='g:lchr:10' type='but'>充值10元</a>"
			+ "<a cmd='g:yecx:0' type='but'>余额查询</a><a cmd='g:zw:1' type='but'>话费支付</a>"
			+ "<a cmd='g:chr' type='but'>话费充值</a><a cmd='g:query:10:1001:1' type='but'>购买道具</a>"
			+ "<a cmd='g:sms:1:CZ10' type='but'>短信充值</a><a cmd='g:send:1:10658000:CZ10' type='but'>短信点播</a>"
			+ "<a cmd='g:send1:1' type='but'>短信计费</a><a cmd='g:lo2' type='but'>绑定帐号</a>"
			+ "<a cmd='g:htp:203.0.113.10/passport/ui?ui=more.xml' type='but'>更多</a></form>";
	/** The page the charge form's 更多 fetches (g:htp); its last button asks for the charge form again (g:compa, type 7). */
	static final String MORE_FORM = "<form nm='more' tl='更多'><a cmd='g:tuijian:13800000000' type='but'>推荐给好友</a>"
			+ "<a cmd='g:imitateDown' type='but'>下载</a><a cmd='g:nettip' type='but'>不再提示资费</a>"
			+ "<br/>入码：<i nm='code'/><br/><a cmd='' type='but' oc='idk()'>确定</a>"
			+ "<a cmd='g:compa:203.0.113.10/passport/ui?ui=charge.xml:7' type='but'>充值</a>"
			+ "<s>idk(){send('g:idk:userId={code}')}</s></form>";

	/** user name -> password */
	final Map<String, String> accounts = new HashMap<String, String>();
	private final int gamePort;
	private int guests;

	public PassportStandIn(int gamePort) {
		this.gamePort = gamePort;
	}

	public static HttpServer start(int port, int gamePort) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/passport/", new PassportStandIn(gamePort));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String answer = answer(path.substring(path.lastIndexOf('/') + 1), query(ex.getRequestURI().getRawQuery()));
		byte[] body = (answer == null ? "" : answer).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	synchronized String answer(String name, Map<String, String> q) {
		String user = q.get("user");
		String pwd = q.get("pwd");
		switch (name) {
		case "phone":
			return "hRet=0\nphone=13800000000\n";
		case "register":
			if (invalid(user) != 0 || invalid(pwd) != 0) {
				return ret(invalid(user) != 0 ? invalid(user) : invalid(pwd));
			}
			if (accounts.containsKey(user)) {
				return ret(3);
			}
			accounts.put(user, pwd);
			return ret(0) + servers(q, user);
		case "guest":
		case "quick": {
			String name2 = "guest" + (1000 + ++guests);
			String pwd2 = Integer.toString(100000 + (int) (Math.random() * 900000));
			accounts.put(name2, pwd2);
			return ret(0) + "user=" + name2 + "\npwd=" + pwd2 + "\n" + servers(q, name2);
		}
		case "login":
			if (user == null || !accounts.containsKey(user) || !accounts.get(user).equals(pwd)) {
				return ret(2);
			}
			return ret(0) + servers(q, user);
		case "modifyPwd": {
			String newPwd = q.get("newPwd");
			if (user == null || !accounts.containsKey(user)) {
				return ret(2);
			}
			if (!accounts.get(user).equals(pwd)) {
				return ret(6);
			}
			if (invalid(newPwd) != 0) {
				return ret(invalid(newPwd));
			}
			accounts.put(user, newPwd);
			return ret(0);
		}
		case "ui":
			if ("bind.xml".equals(q.get("ui"))) {
				return BIND_FORM;
			}
			if ("more.xml".equals(q.get("ui"))) {
				return MORE_FORM;
			}
			return "charge.xml".equals(q.get("ui")) ? CHARGE_FORM : null;
		case "getBindStatus":
			return accounts.containsKey(user) ? ret(0) + "<form nm='bs' tl='绑定'>帐号" + user
					+ "已绑定<a cmd='g:bdste' type='but'>确定</a></form>" : ret(2);
		case "userInfo":
		case "custInfo":
			return ret(1);// no operator identity here: the client keeps its defaults
		case "recharge":
		case "balance":
		case "trade":
		case "smsBill":
		case "charge":
		case "pay":
			return billing(name);
		case "recommend":
		case "download":
		case "downloaded":
			return ret(0);
		default:
			return null;
		}
	}

	/** The billing service's answer to a recharge, balance, trade, SMS bill, charge or pay request: always refused, nothing is paid. */
	protected String billing(String name) {
		return ret(10);
	}

	/** 0 = valid; 4 = length not 6-16; 5 = characters other than letters and digits */
	static int invalid(String s) {
		if (s == null || s.length() < 6 || s.length() > 16) {
			return 4;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) > 127) {
				return 5;
			}
		}
		return 0;
	}

	static String ret(int code) {
		return "hRet=" + code + "\n";
	}

	private String servers(Map<String, String> q, String account) {
		String sub = q.containsKey("subgame") ? q.get("subgame") : "0";
		return "<form nm='sl' tl='选择服务器'><a cmd='n:127.0.0.1:" + gamePort + ":" + sub + ":" + account
				+ "' type='but'>一区</a></form>";
	}

	static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return q;
	}
}

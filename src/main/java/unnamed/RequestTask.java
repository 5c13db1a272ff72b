/*
 * One passport request. start builds the URL from HOST, the path for type and the account fields
 * in GameCanvas2, unless setUrl gave one, and fetches it on an HttpConnection thread. RequestQueue
 * then polls isDone and calls finish on the drawing thread. finish reads the key=value lines,
 * stores phone or account data, reports a nonzero hRet, shows any form, and queues the type set by
 * setNext.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * 一次通行证（注册、登录、计费等）请求。应答为若干行 key=value，结果码 hRet（0成功，n对应提示 strings[22+n]），
 * 其后可跟一个表单（从第一个'<'起）。
 */
public final class RequestTask {
	private static final String HOST = "http://203.0.113.10/passport/";
	// 各类型请求的路径，下标为类型；7、21 由调用处给出网址
	private static final String[] PATHS = {"phone", "login", "register", null, "recharge", "modifyPwd",
			"balance", "ui", "trade", "recommend", "userInfo", "smsBill", "charge", "guest", null,
			"download", "downloaded", "custInfo", "quick", null, "pay", "getBindStatus"};
	public static boolean tipShown = true;// 联网前提示资费，false为不再提示
	public byte mode;
	private byte type;
	private byte next = -1;
	private String url;
	/**
	 * setData, setQuery and setTarget each replace this value, so only the last call counts.
	 */
	private String params = "";
	private HttpConnection http;

	public RequestTask(byte type) {
		this.type = type;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setNext(byte type) {
		next = type;
	}

	public final void setData(StringBuffer data) {
		params = "&data=" + data;
	}

	public final void setQuery(String dj, String jejid, String dddj) {
		params = "&dj=" + dj + "&jejid=" + jejid + "&dddj=" + dddj;
	}

	public final void setTarget(String target) {
		params = "&target=" + target;
	}

	/**
	 * 开始联网（在新线程里）
	 */
	final void start() {
		GameCanvas2 canvas = GameCanvas2.instance;
		// For example, type 1 gives HOST + "login?game=…&user=…&pwd=…" plus params, and types 5,
		// 6, 11, 12 and 20 append their extra fields.
		if (url == null) {
			url = HOST + PATHS[type] + "?game=" + GameCanvas2.gameId + "&chanId=" + GameCanvas2.channelId
					+ "&subgame=" + GameCanvas2.subgameId + "&user=" + GameCanvas2.userName
					+ "&pwd=" + GameCanvas2.password + params;
			switch (type) {
			case 5:
				url += "&newPwd=" + GameCanvas2.newPassword;
				break;
			case 6:
				url += "&state=" + canvas.yecxState;
				break;
			case 11:
				url += "&id=" + SmsSender.pendingId;
				break;
			case 12:
			case 20:
				url += "&userId=" + canvas.userId + "&key=" + canvas.sessionKey;
				break;
			default:
				break;
			}
		} else if (!url.startsWith("http://")) {// g:compa 的网址不能含':'
			url = "http://" + url;
		}
		http = new HttpConnection(url, null, canvas.netMode);
		http.start();
	}

	final boolean isDone() {
		return http.done;
	}

	/**
	 * 联网结束后在绘制线程里处理应答
	 */
	final void finish() {
		GameCanvas2 canvas = GameCanvas2.instance;
		String body = toText(http.answer);
		if (body == null) {
			canvas.showMessage(GameResources.getString(23));
			return;
		}
		switch (type) {
		case 0:// 手机号
			// If phone is missing, the number is set to empty and nothing is saved.
			if ((GameCanvas2.phoneNumber = value(body, "phone")) == null) {
				GameCanvas2.phoneNumber = "";
				break;
			}
			GameCanvas2.phoneTime = System.currentTimeMillis();
			GameResources.saveStrings(new String[]{Long.toString(GameCanvas2.phoneTime), GameCanvas2.phoneNumber},
					GameCanvas2.phoneKey);
			break;
		case 10:// 移动用户信息
			canvas.parseUserInfo(body);
			GameCanvas2.payMode = true;
			break;
		case 17:// 电信用户信息
			canvas.parseCustInfo(body);
			GameCanvas2.payMode = true;
			break;
		default:
			String ret = value(body, "hRet");
			if (ret == null && (type == 4 || type == 6 || type == 8 || type == 11 || type == 12 || type == 20)) {
				ret = "10";// 计费应答没有结果码：不算成功，提示计费平台连接失败
			}
			// Any code but 0 shows the string at 22 + code and returns before next is queued. For
			// example, a missing billing code, read as 10, shows getString(32).
			if (ret != null && !ret.equals("0")) {
				canvas.showMessage(GameResources.getString(22 + Integer.parseInt(ret)));
				return;
			}
			if (type == 13 || type == 18) {// 游客、快速进入：服务给出的帐号
				GameCanvas2.userName = value(body, "user");
				GameCanvas2.password = value(body, "pwd");
			} else if (type == 5) {
				GameCanvas2.password = GameCanvas2.newPassword;
			}
			if (type == 1 || type == 2 || type == 5 || type == 13 || type == 18) {
				GameResources.saveStrings(new String[]{GameCanvas2.userName, GameCanvas2.password}, "user");
			}
			show(body);
			break;
		}
		// The early returns for a failed fetch or a nonzero hRet skip this.
		if (next >= 0) {
			RequestQueue.enqueue(new RequestTask(next));
		}
	}

	static String toText(byte[] data) {
		try {
			return data == null ? null : new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * 应答里有表单就显示表单，否则提示操作成功
	 */
	static void show(String body) {
		int i = body.indexOf('<');
		if (i >= 0) {
			GameCanvas2.instance.openForm(UiSkin.toUtfStream(body.substring(i)));
		} else {
			GameCanvas2.instance.showMessage(GameResources.getString(22));
		}
	}

	private static String value(String body, String key) {
		// The leading "\n" lets a key on the first line match, and the match index in the prefixed
		// string equals the key's index in body. For example, in "a=1\nhRet=0" the key hRet is
		// found at 4, and its value starts at 4 + 4 + 1 = 9, giving "0". trim drops any '\r'.
		int i = ("\n" + body).indexOf("\n" + key + "=");
		if (i < 0) {
			return null;
		}
		int end = body.indexOf('\n', i);
		return body.substring(i + key.length() + 1, end < 0 ? body.length() : end).trim();
	}
}

package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountTest.passport;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import standin.GameServerStandIn.Client;
import standin.GameServerStandIn.Frame;
import standin.PassportStandIn;

/**
 * J21: the charge, bind, SMS and other paid or operator actions, each driven from the form that offers it (the
 * game's menus, the game server's charge form, the sign-in stand-in's charge, more and bind pages), against
 * stand-ins whose billing always refuses: the client shows the refusal. Platform 1 (the default start). The
 * in-game tests run first: g:zw asks for a payment only while the operator identity (payMode) is not yet known.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest extends StandIns {

	/** strings[32], the client's text for the billing service's refusal (hRet=10). */
	private static final String REFUSED = "计费平台连接失败！";

	@Before
	public void noForm() throws Exception {
		Emulator.closeForms();
	}

	private static void inGame() throws InterruptedException {
		if (Emulator.state() != 4) {
			Emulator.enterGame("Payer");
		}
	}

	@Test
	public void aInGameBillingIsRefusedAndOperatorActionsReachTheService() throws Exception {
		inGame();
		Emulator.gameMenu("点数专区"); // g:bcds
		Emulator.waitForm("dian");
		Emulator.submit("余额查询", "msg", REFUSED); // g:yecx:1
		Emulator.submit("充值", "chr", null); // g:chr1 in the game: the game server's charge form
		assertTrue(server.got(0x0100000F));
		assertTrue(Emulator.texts(Emulator.form()).contains("Payer，请选择："));
		Emulator.submit("充值10元", "msg", REFUSED); // g:lchr:10
		Emulator.closeForms();

		Emulator.gameMenu("点数专区");
		Emulator.submit("充值方式", "chr", null); // g:ldc: the service's charge page
		Emulator.submit("余额查询", "msg", REFUSED); // g:yecx:0
		Emulator.submit("话费支付", "msg", REFUSED); // g:zw:1: the operator identity (userInfo), then pay
		assertEquals(true, Emulator.get("unnamed.GameCanvas2", "payMode"));
		Emulator.submit("话费充值", "msg", REFUSED); // g:chr: charge with the identity
		Emulator.submit("购买道具", "msg", REFUSED); // g:query
		Emulator.submit("更多", "more", null); // g:htp fetches the service's page
		Emulator.submit("推荐给好友", "msg", "操作成功！"); // g:tuijian
		Emulator.submit("下载", "msg", "操作成功！"); // g:imitateDown: download, then downloaded
		Emulator.waitForm("msg");
		Emulator.press(-5);
		Emulator.waitForm("more");
		Emulator.focus("不再提示资费"); // g:nettip
		Emulator.press(-5);
		Emulator.waitUntil("the record", () -> Emulator.call("unnamed.GameResources", "loadRecord", "nettip") != null);
		assertArrayEquals(new byte[] { 1 }, (byte[]) Emulator.call("unnamed.GameResources", "loadRecord", "nettip"));
		assertEquals(false, Emulator.get("unnamed.RequestTask", "tipShown"));
		Emulator.fill("code", "u10086");
		Emulator.focus("确定"); // g:idk: the operator user id typed in
		Emulator.press(-5);
		Emulator.waitUntil("the user id", () -> "u10086".equals(Emulator.get("unnamed.GameCanvas2", "instance.userId")));
		Emulator.submit("充值", "chr", null); // g:compa: the charge page again, fetched as type 7
		Emulator.submit("绑定帐号", "bd", null); // g:lo2
		Emulator.closeForms();

		Emulator.gameMenu("举报外挂"); // g:send2 on platform 1: its help form, no billing
		Emulator.waitForm("ban");
	}

	@Test
	public void bSmsCannotBeSent() throws Exception {
		inGame();
		Emulator.gameMenu("点数专区", "充值方式");
		Emulator.waitForm("chr");
		List<?> prompts = (List<?>) Emulator.get("unnamed.GameCanvas2", "dialogs");
		for (String sms : new String[] { "短信充值", "短信点播" }) { // g:sms, g:send: no messaging API here
			Emulator.waitUntil("no prompt", prompts::isEmpty);
			Emulator.focus(sms);
			Emulator.press(-5);
			Emulator.waitUntil("the failure prompt", () -> prompts.contains("操作失败"));
		}
		Emulator.submit("短信计费", "msg", REFUSED); // g:send1: the SMS bill
		assertEquals(1, Emulator.get("unnamed.SmsSender", "pendingId"));
	}

	/** flowBytes less the bytes of the frames the game server got from the client and sent to it. */
	private static long flowLessSocket() {
		Client c = server.clients().get(0);
		long got = 0;
		synchronized (c.received) {
			for (Frame f : c.received) {
				got += 8 + f.body.length;
			}
		}
		return ((Number) Emulator.get("unnamed.GameCanvas2", "flowBytes")).longValue() - got - c.sent;
	}

	@Test
	public void cTrafficCounterCountsTheBytesBothWaysAndTheAnswers() throws Exception {
		inGame();
		long before;
		for (long last = flowLessSocket();; last = before) { // no frame in flight: the same twice, 300 ms apart
			Thread.sleep(300);
			if ((before = flowLessSocket()) == last) {
				break;
			}
		}
		Emulator.gameMenu("点数专区");
		Emulator.submit("余额查询", "msg", REFUSED); // an answer over HTTP
		Emulator.submit("充值", "chr", null); // a frame each way
		Emulator.closeForms();
		long http = passport("balance").getBytes("UTF-8").length;
		long start = before;
		Emulator.waitUntil("flowBytes to count them", () -> flowLessSocket() == start + http);
		int from = ((Number) Emulator.get("unnamed.GameCanvas2", "flowBytes")).intValue() >> 10;
		Emulator.gameMenu("设置", "流量查询"); // g:flow
		Emulator.waitForm("msg");
		String shown = Emulator.texts(Emulator.form()).get(0);
		int to = ((Number) Emulator.get("unnamed.GameCanvas2", "flowBytes")).intValue() >> 10;
		assertTrue(shown, from > 1 && shown.matches("您此次游戏已使用流量\\d+k"));
		int k = Integer.parseInt(shown.replaceAll("\\D", ""));
		assertTrue(shown, k >= from && k <= to);
	}

	@Test
	public void dLoginMenuChargeAndBind() throws Exception {
		if (Emulator.state() == 4) {
			Emulator.gameMenu("退出", "返回主菜单");
			Emulator.waitUntil("the login menu", () -> Emulator.state() == 2);
		}
		Emulator.menu(58); // charge: the operator identity unless known, then the charge
		Emulator.waitForm("msg");
		assertEquals(REFUSED, Emulator.texts(Emulator.form()).get(0));
		Emulator.press(-5);

		passport("register?user=binder1&pwd=bindpw1");
		Emulator.menu(57); // bind: the service's bind page
		Emulator.waitForm("bd");
		Emulator.fill("user", "binder1");
		Emulator.fill("pwd", "bindpw1");
		Emulator.submit("登录绑定", "sl", null); // g:lo3 logs in
		Emulator.closeForms();
		Emulator.menu(57);
		Emulator.waitForm("bd");
		Emulator.fill("user", "binder1");
		Emulator.submit("查询绑定", "bs", null); // g:lo4: the bind status
		assertEquals("帐号binder1已绑定", Emulator.texts(Emulator.form()).get(0));
		Emulator.submit("确定", "bdste", null); // g:bdste: the bind form's 绑定成功 page
		assertEquals("binder1", Emulator.get(Emulator.call(Emulator.form(), "findById", "n"), "answer"));
	}

	/**
	 * Only here, from this test's own code, does a billing answer say paid: the client then shows success. A billing
	 * answer without a result (an empty page) is not the service's word: the client shows the refusal.
	 */
	@Test
	public void ePaidAnswerShowsSuccessAndNoResultIsRefused() throws Exception {
		AtomicReference<String> answer = new AtomicReference<>("");
		HttpServer billing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		billing.createContext("/passport/", new PassportStandIn(server.getPort()) {
			@Override
			protected String billing(String name) {
				return answer.get();
			}
		});
		billing.start();
		System.setProperty("http.proxyPort", Integer.toString(billing.getAddress().getPort()));
		try {
			Emulator.menu(58);
			Emulator.waitForm("msg");
			assertEquals(REFUSED, Emulator.texts(Emulator.form()).get(0));
			Emulator.press(-5);
			answer.set("hRet=0\n");
			Emulator.menu(58);
			Emulator.waitForm("msg");
			assertEquals("操作成功！", Emulator.texts(Emulator.form()).get(0));
		} finally {
			System.setProperty("http.proxyPort", Integer.toString(passport.getAddress().getPort()));
			billing.stop(0);
		}
	}
}

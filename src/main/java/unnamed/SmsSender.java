package unnamed;

/**
 * Premium SMS billing. The emulator has no messaging API, so no message goes out: every send
 * reports failure and nothing is paid.
 */
public final class SmsSender {

	public static int pendingId;
	public static String senderNumber = "";

	public static void send(int count, String text, String number) {
		GameCanvas2.addMessage("操作失败", 3);
	}
}

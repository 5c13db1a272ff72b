/*
 * The start command's launcher: starts the stand-ins of the game's outside services on 127.0.0.1 (the
 * game server, then the sign-in service whose server list names it), points the JVM's HTTP proxy at the
 * sign-in stand-in (the game names its host as 203.0.113.10), then opens MicroEmulator's window with
 * the game. Ports: -Dstandin.gamePort (default 18081) and -Dstandin.passportPort (default 18080); fixed,
 * so that a server saved for quick start is still there after a restart. Arguments go on to the emulator.
 */
package standin;

import java.util.Arrays;

public final class Start {

	public static void main(String[] args) throws Exception {
		GameServerStandIn game = GameServerStandIn.start(Integer.getInteger("standin.gamePort", 18081));
		int passport = PassportStandIn.start(Integer.getInteger("standin.passportPort", 18080), game.getPort()).getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(passport));
		String[] emulator = { "--appclassloader", "relaxed", "main.MainMidlet" };
		String[] all = Arrays.copyOf(emulator, emulator.length + args.length);
		System.arraycopy(args, 0, all, emulator.length, args.length);
		org.microemu.app.Main.main(all);
	}
}

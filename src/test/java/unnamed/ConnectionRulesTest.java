package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the game-server socket: whole frames, handled by module, how the end of the connection shows, and the c: command. */
public class ConnectionRulesTest {

	@BeforeClass
	public static void device() {
		// no MIDlet: the emulator's launcher only sets up what Connector needs
		org.microemu.app.Headless.main(new String[0]);
	}

	/**
	 * A ROLES frame that comes in two TCP writes is handled once whole; the server then closes, and
	 * the connection counts as closed only after the frame already received is handled.
	 */
	@Test
	public void splitRolesFrameFillsTheRoleTableBeforeTheEndShows() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		d.writeInt(0x01001002);
		d.writeInt(0);
		d.writeByte(1);
		d.writeByte(7);
		for (int i = 0; i < 8; i++) {
			d.writeUTF("c" + i);
		}
		byte[] frame = bos.toByteArray();
		frame[7] = (byte) (frame.length - 8);
		Version.roleTable = null;
		try (ServerSocket server = new ServerSocket(0)) {
			GameConnection c = new GameConnection("socket://127.0.0.1:" + server.getLocalPort());
			try (Socket s = server.accept()) {
				OutputStream out = s.getOutputStream();
				out.write(frame, 0, 12);
				out.flush();
				c.poll();
				assertNull(Version.roleTable);
				out.write(frame, 12, frame.length - 12);
			}
			long end = System.currentTimeMillis() + Emulator.HANG;
			while (Version.roleTable == null && System.currentTimeMillis() < end) {
				assertFalse(c.isClosed());
				c.poll();
				Thread.sleep(10);
			}
			assertEquals(7, Version.roleIds[0]);
			assertArrayEquals(new String[] { "c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7" }, Version.roleTable[0]);
			while (!c.isClosed() && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			assertEquals(true, c.isClosed());
		}
	}

	@Test
	public void deadAddressIsClosedWithoutThrowing() {
		GameConnection c = new GameConnection("socket://127.0.0.1:1");
		assertEquals(true, c.isClosed());
		c.send(0x01000003, "x");
		c.poll();
	}

	/** A c: command (c:code:host:port) connects to host:port and sends the code. */
	@Test
	public void gameCommandConnectsToHostAndPort() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			server.setSoTimeout((int) Emulator.HANG);
			WorldRulesTest.canvas().onFormCommand(null, "c:1000011:127.0.0.1:" + server.getLocalPort());
			try (Socket s = server.accept()) {
				assertEquals(0x01000011, new DataInputStream(s.getInputStream()).readInt());
			} finally {
				GameCanvas2.connection.close();
			}
		}
	}
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.sun.net.httpserver.HttpServer;

import standin.GameServerStandIn;
import standin.GameServerStandIn.Frame;
import standin.PassportStandIn;

/**
 * The test classes that play against the game-server and sign-in stand-ins extend this: both start on free ports,
 * http.proxyPort points at the sign-in one, and the game starts to its login menu; all end after the class.
 */
public abstract class StandIns {

	static GameServerStandIn server;
	static HttpServer passport;

	@BeforeClass
	public static void startGame() throws Exception {
		server = GameServerStandIn.start(0);
		passport = PassportStandIn.start(0, server.getPort());
		System.setProperty("http.proxyPort", Integer.toString(passport.getAddress().getPort()));
		Emulator.startGame();
	}

	@AfterClass
	public static void stop() throws Exception {
		Emulator.stop();
		passport.stop(0);
		server.close();
	}

	/** The frames of that code the game server got, in order. */
	static List<Frame> frames(int code) {
		List<Frame> frames = new ArrayList<>();
		for (Frame f : server.received()) {
			if (f.code == code) {
				frames.add(f);
			}
		}
		return frames;
	}

	/** The frame of that code the game server got last, or null. */
	static Frame last(int code) {
		List<Frame> frames = frames(code);
		return frames.isEmpty() ? null : frames.get(frames.size() - 1);
	}

	/**
	 * Another player, a bare client of the game server: quick start as a new account of that name (its role is named
	 * after it), enter the map, send frames (their body written to b first), say lines and hear private ones.
	 */
	static final class Other implements AutoCloseable {
		final Socket socket = new Socket("127.0.0.1", server.getPort());
		final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final DataOutputStream b = new DataOutputStream(body);

		Other(String name) throws IOException {
			b.writeUTF(name);
			b.writeUTF("");
			b.writeByte(0);
			b.writeBoolean(true);
			send(0x01000000);
			send(0x03000007);
			send(0x02000002);
			socket.setSoTimeout((int) Emulator.HANG);
		}

		/** Sends the body written to b so far as a frame: I code, I length, body. */
		void send(int code) throws IOException {
			out.writeInt(code);
			out.writeInt(body.size());
			body.writeTo(out);
			body.reset();
		}

		void says(int channel, String text) throws IOException {
			b.writeByte(channel);
			b.writeUTF(text);
			send(0x12000000);
		}

		void whispers(long id, String text) throws IOException {
			b.writeLong(id);
			b.writeUTF(text);
			send(0x12000001);
		}

		/** Reads what the server sends until a private line (0x12001000 channel 0) comes: "name:text". */
		String hears() throws IOException {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int code = in.readInt();
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				DataInputStream line = new DataInputStream(new ByteArrayInputStream(frame));
				if (code == 0x12001000 && line.readByte() == 0) {
					line.readLong();
					return line.readUTF() + ":" + line.readUTF();
				}
			}
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}

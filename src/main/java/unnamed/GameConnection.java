/*
 * Both directions add the body length plus the 8 header bytes to GameCanvas2.flowBytes. The reader
 * thread and the game thread share only the frames vector and the volatile closed and ended flags.
 * send may be called from any thread, because each frame is written under the object's lock. After
 * close(), send and poll do nothing. isClosed also turns true once the peer has gone and every
 * queued frame has been handled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * 游戏服务器连接。每条消息：int 消息号, int 长度, 消息体（两个方向相同）。
 * 接收线程把完整的消息放进队列，poll() 在游戏线程里逐条交给所属模块处理。
 */
public final class GameConnection implements Runnable {
	private StreamConnection conn;
	private DataInputStream in;
	private DataOutputStream out;
	private volatile boolean closed;
	private volatile boolean ended;// 对方已断开，队列里的消息处理完后即为关闭
	private Vector frames = new Vector();// {Integer 消息号, byte[] 消息体}

	public GameConnection(String addr) {
		try {
			conn = (StreamConnection) Connector.open(addr);
			in = conn.openDataInputStream();
			out = conn.openDataOutputStream();
			// The reader starts only after both streams opened. If any step fails, close() sets
			// closed, so later send and poll calls return at once.
			new Thread(this).start();
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
	}

	public final void run() {
		try {
			while (!closed) {
				int code = in.readInt();
				// A negative length throws here. Like end of stream, or the stream being closed by
				// close(), it ends the loop and sets ended.
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				frames.addElement(new Object[]{new Integer(code), body});
			}
		} catch (Exception e) {
			ended = true;
		}
	}

	/**
	 * 发送一条消息：s不为空时消息体为writeUTF(s)，否则由所属模块组包
	 */
	public final void send(int code, String s) {
		if (closed) {
			return;
		}
		try {
			byte[] body;
			if (s != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				new DataOutputStream(bos).writeUTF(s);
				body = bos.toByteArray();
			} else {
				// The unsigned shift takes the top byte as the module, even when its high bit is
				// set. For example, 0x02000005 >>> 24 = 0x02 goes to MapPacket.
				switch (code >>> 24) {
				case 0x01:
				case 0x06:
					body = buildPacket(code);
					break;
				case 0x02:
					body = MapPacket.buildPacket(code);
					break;
				case 0x12:
					body = ChatLog.buildPacket(code);
					break;
				default:
					body = PacketCodec.buildPacket(code);
					break;
				}
			}
			// Holding the lock keeps one frame's code, length and body together when two threads
			// send at once.
			synchronized (this) {
				out.writeInt(code);
				out.writeInt(body.length);
				out.write(body);
				out.flush();
			}
			// For example, a 10-byte body adds 18 to the traffic count.
			GameCanvas2.flowBytes += body.length + 8;
		} catch (IOException e) {
			e.printStackTrace();
			close();
		}
	}

	/**
	 * 处理已收到的全部消息，不等待
	 */
	public final void poll() {
		// closed is checked on each pass, so a handler that closes the connection stops the drain.
		// Taking index 0 keeps arrival order.
		while (!closed && frames.size() > 0) {
			Object[] frame = (Object[]) frames.elementAt(0);
			frames.removeElementAt(0);
			int code = ((Integer) frame[0]).intValue();
			byte[] body = (byte[]) frame[1];
			GameCanvas2.flowBytes += body.length + 8;
			// A failing handler is printed and skipped, and the frames after it are still
			// dispatched.
			try {
				switch (code >>> 24) {
				case 0x01:
					handlePacket(code, body);
					break;
				case 0x02:
					MapPacket.handlePacket(code, body);
					break;
				case 0x12:
					ChatLog.handlePacket(code, body);
					break;
				default:
					PacketCodec.handlePacket(code, body);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void close() {
		closed = true;
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final boolean isClosed() {
		// While ended but frames remain, the connection still counts as open. This lets a last
		// message, such as a kick notice, be handled.
		return closed || ended && frames.size() == 0;
	}

	/**
	 * 会话消息（模块0x01）
	 */
	private static void handlePacket(int code, byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		GameCanvas2 canvas = GameCanvas2.instance;
		switch (code) {
		case 0x01001000:// 表单
			canvas.openForm(UiSkin.toUtfStream(dis.readUTF()));
			// The form is the server's answer, so the busy state set while waiting ends here.
			canvas.setReady(true);
			break;
		case 0x01001001:// 提示信息
			canvas.showMessage(dis.readUTF());
			break;
		case 0x01001002:// 角色列表
		{
			int n = dis.readByte();
			Version.roleIds = new byte[n];
			Version.roleTable = new String[n][8];
			for (int i = 0; i < n; i++) {
				Version.roleIds[i] = dis.readByte();
				for (int j = 0; j < 8; j++) {
					Version.roleTable[i][j] = dis.readUTF();
				}
			}
			break;
		}
		case 0x01001003:// 公告
		{
			byte type = dis.readByte();
			GameCanvas2.addMessage(dis.readUTF(), type);
			break;
		}
		case 0x01001004:// 被踢下线
			canvas.endGame((byte) 0);
			canvas.showMessage(dis.readUTF());
			break;
		case 0x01001005:// 结局：下一次载入地图后播放
			canvas.playEnding = true;
			break;
		case 0x01001006:// 未读消息数
			canvas.unreadCount = dis.readByte();
			break;
		default:
			break;
		}
	}

	/**
	 * 会话消息（模块0x01、0x06）的消息体，其余为空
	 */
	private static byte[] buildPacket(int code) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		switch (code) {
		case 0x01000000:// 登录
			// writeUTF cannot take null, so missing credentials are sent as empty strings.
			dos.writeUTF(GameCanvas2.userName == null ? "" : GameCanvas2.userName);
			dos.writeUTF(GameCanvas2.password == null ? "" : GameCanvas2.password);
			dos.writeByte(GameCanvas2.instance.oldRole);
			dos.writeBoolean(GameCanvas2.autoLogon);
			break;
		case 0x01000003:// 进入游戏
			dos.writeByte(GameCanvas2.instance.oldRole);
			break;
		case 0x06000019:// 地图我的位置
			dos.writeByte(Station.viewMode);
			break;
		default:
			break;
		}
		// Any code without a case here gets an empty body.
		return bos.toByteArray();
	}
}

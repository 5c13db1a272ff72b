/*
 * Fetches one URL with a GET on its own thread. run reads the body of a 200 response in 512-byte
 * chunks into answer, adds its length to GameCanvas2.flowBytes, and then sets done. RequestQueue
 * and RequestTask poll done from the drawing thread.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * 联网线程：取一个网址的内容。取完后由RequestQueue在绘制线程里显示（表单或提示）。
 */
public final class HttpConnection extends Thread {
	private String url;
	public byte[] answer;// 应答内容，联网失败为null
	public volatile boolean done;

	/**
	 * @param postData 调用处都为null（GET）
	 * @param netMode  联网方式，代理由运行环境决定，这里不用
	 */
	public HttpConnection(String url, byte[] postData, byte netMode) {
		this.url = url;
	}

	public final void run() {
		javax.microedition.io.HttpConnection hc = null;
		try {
			hc = (javax.microedition.io.HttpConnection) Connector.open(url);
			// Any other status, or any Exception, leaves answer null.
			if (hc.getResponseCode() == javax.microedition.io.HttpConnection.HTTP_OK) {
				InputStream is = hc.openInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[512];
				int n;
				while ((n = is.read(buf)) > 0) {
					bos.write(buf, 0, n);
				}
				is.close();
				answer = bos.toByteArray();
				GameCanvas2.flowBytes += answer.length;
			}
			hc.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after success or any Exception, and answer is written before this volatile flag,
		// so pollers that see done also see answer.
		done = true;
	}
}

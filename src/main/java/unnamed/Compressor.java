package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Map block decompression (PackBits): a control byte n of 0..127 copies the next n + 1 bytes,
 * -1..-127 repeats the next byte 1 - n times, -128 does nothing.
 */
public final class Compressor {

	public final byte[] decompress(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		int i = 0;
		while (i < data.length) {
			int n = data[i++];
			if (n >= 0) {
				out.write(data, i, n + 1);
				i += n + 1;
			} else if (n != -128) {
				for (int k = 0; k < 1 - n; k++) {
					out.write(data[i]);
				}
				i++;
			}
		}
		return out.toByteArray();
	}
}

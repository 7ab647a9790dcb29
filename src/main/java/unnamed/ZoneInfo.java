package unnamed;

import java.nio.ByteBuffer;

final class ZoneInfo {
	final int start;
	final int end;
	final int length;

	private byte packed;
	final short attributes;
	final int high;
	final int low;

	/**
	 * Consumes 16 bytes: three ints, two single bytes and a short. The second byte is read and
	 * dropped.
	 */
	ZoneInfo(ByteBuffer buf) {
		start = buf.getInt();
		end = buf.getInt();
		length = buf.getInt();

		byte bytes[] = new byte[1];
		buf.get(bytes);
		packed = bytes[0];
		bytes = new byte[1];
		buf.get(bytes);
		attributes = buf.getShort();

		// Splits the byte into nibbles, e.g. 0x25 gives high 2 and low 5.
		high = (int) ((packed & 0xff) >> 4);
		low = (int) (packed & 0xf);
	}
}

/*
 * Reads 16 bytes: three ints, a flag byte split into two nibbles, one skipped byte, and a short
 * section index.
 */
package unnamed;

import java.nio.ByteBuffer;

final class ZoneInfo {
	final int name;
	final int value;
	final int size;

	private byte packed;
	final short sectionIndex;
	final int high;
	final int low;

	ZoneInfo(ByteBuffer buf) {
		name = buf.getInt();
		value = buf.getInt();
		size = buf.getInt();

		packed = buf.get();
		buf.get();
		sectionIndex = buf.getShort();

		// Masking with 0xff stops sign extension: byte 0xF3 gives high 15 and low 3, where a plain
		// shift of the signed byte would give -1.
		high = (packed & 0xff) >> 4;
		low = packed & 0xf;
	}
}

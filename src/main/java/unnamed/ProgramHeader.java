/*
 * Reads eight 4-byte ints (32 bytes), keeping only the second, fourth and fifth.
 */
package unnamed;

import java.nio.ByteBuffer;

final class ProgramHeader {
	final int offset;
	final int address;
	final int size;

	ProgramHeader(ByteBuffer buf) {
		buf.getInt();
		offset = buf.getInt();
		buf.getInt();
		address = buf.getInt();
		size = buf.getInt();
		buf.getInt();
		buf.getInt();
		buf.getInt();
	}
}

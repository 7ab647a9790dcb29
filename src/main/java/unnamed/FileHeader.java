package unnamed;

import java.nio.ByteBuffer;

final class FileHeader {
	final int name;
	final int type;
	final int flags;
	final int address;
	final int offset;
	final int size;
	final int entrySize;

	/**
	 * Consumes ten 4-byte ints (40 bytes); the seventh to ninth are skipped and the tenth is the
	 * entry size.
	 */
	FileHeader(ByteBuffer buf) {
		name = buf.getInt();
		type = buf.getInt();
		flags = buf.getInt();
		address = buf.getInt();
		offset = buf.getInt();
		size = buf.getInt();
		buf.getInt();
		buf.getInt();
		buf.getInt();
		entrySize = buf.getInt();
	}
}

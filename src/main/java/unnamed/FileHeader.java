package unnamed;

import java.nio.ByteBuffer;

final class FileHeader {
	final int version;
	final int entryCount;
	final int entrySize;
	final int tableOffset;
	final int tableSize;
	final int flags;
	final int checksum;

	/**
	 * Consumes ten 4-byte ints (40 bytes); the seventh to ninth are skipped and the tenth is the
	 * checksum.
	 */
	FileHeader(ByteBuffer buf) {
		version = buf.getInt();
		entryCount = buf.getInt();
		entrySize = buf.getInt();
		tableOffset = buf.getInt();
		tableSize = buf.getInt();
		flags = buf.getInt();
		buf.getInt();
		buf.getInt();
		buf.getInt();
		checksum = buf.getInt();
	}
}

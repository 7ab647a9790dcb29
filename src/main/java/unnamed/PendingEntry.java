/*
 * Pairs an index with a value, plus two flags that start false.
 */
package unnamed;

final class PendingEntry {
	final int index;
	final long value;
	boolean resolved = false;
	boolean dirty = false;

	PendingEntry(int index, long value) {
		this.index = index;
		this.value = value;
	}
}

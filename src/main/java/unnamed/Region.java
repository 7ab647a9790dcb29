/*
 * Holds a region's address, size, load address and access, which is null until set.
 */
package unnamed;

public final class Region {
    long address = 0;
    long size = 0;
    long loadAddress = 0;

    Access access = null;

    @Override
    public final String toString() {
        return String.format("0x%08x, %d, %s", address, size, access);
    }
}

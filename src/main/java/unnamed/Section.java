/*
 * Immutable record of one loaded image section: load address, virtual address, raw bytes and entry
 * point. It can be built only inside this package, and it stores the given array reference as is.
 */
package unnamed;

public final class Section {
    public final long address;
    public final long virtualAddress;
    
    public final byte[] data;
    
    public final long entry;

    protected Section(long address, long virtualAddress, byte[] data, long entry) {
        this.address = address;
        this.virtualAddress = virtualAddress;
        this.data = data;
        this.entry = entry;
    }

    @Override
    public final String toString() {
        // Prints the virtual range with an inclusive end, so 16 bytes at 0x1000 show as
        // [0x00001000-0x0000100f].
        return String.format("[0x%08x-0x%08x] 0x%08x", virtualAddress, virtualAddress + data.length - 1L, entry);
    }
}

package unnamed;

import java.util.Comparator;

//Sorting Comparator
final class SegmentAddressComparator implements Comparator<ZoneInfo> {
    @Override
    public final int compare(ZoneInfo seg1, ZoneInfo seg2) {
        // Orders ZoneInfo objects by ascending value only.
        return Long.compare(seg1.value, seg2.value);
    }
}

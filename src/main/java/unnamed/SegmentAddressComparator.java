package unnamed;

import java.util.Comparator;

//Sorting Comparator
final class SegmentAddressComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        ZoneInfo seg1 = (ZoneInfo)o1;
        ZoneInfo seg2 = (ZoneInfo)o2;
        // Orders ZoneInfo objects by ascending value only.
        return Long.compare(seg1.value, seg2.value);
    }
}

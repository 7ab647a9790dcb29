/*
 * Holds a PMP region table whose length is taken from the configured architecture when it is
 * built. toString lists only the slots that are filled, and getEntries is a read-only view over
 * the same array.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PmpSpec {
	final Region[] entries = new Region[TargetConfig.getArch().pmpRegionCount];

	public final List<Region> getEntries() {
		return Collections.unmodifiableList(Arrays.asList(entries));
	}

	@Override
	public final String toString() {
		StringBuffer string = new StringBuffer();
		for (Region entry : entries) {
			if (entry != null) string.append(entry.toString()).append('\n');
		}
		return string.toString();
	}
}

/*
 * Holds one hart's interrupt mask and a fixed table of PMP regions. The table length is read from
 * TargetConfig.getArch() when the object is built, so the architecture must be set before any Hart
 * exists.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Hart {
	BigInteger irqMask = new BigInteger("0");
	final Region[] entries = new Region[TargetConfig.getArch().pmpRegionCount];

	public final List<Region> getEntries() {
		return Collections.unmodifiableList(Arrays.asList(entries));
	}

	@Override
	public final String toString() {
		StringBuffer string = new StringBuffer();
		// The mask is printed in binary, so a mask of 5 prints as "irq 101".
		string.append(String.format("irq %s \n", irqMask.toString(2)));
		for (Region entry : entries) {
			if (entry != null) string.append(entry.toString()).append('\n');
		}
		return string.toString();
	}
}

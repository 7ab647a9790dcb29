/*
 * Base for an image loaded from a file path. It holds an untyped entry list that subclasses fill
 * in process() and callers read through a read-only view.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MemoryImage {
	protected final Path path;

	protected final List entries;

	public final List<?> getEntries() {
		return Collections.unmodifiableList(entries);
	}

	protected MemoryImage(String path) {
		this.path = Paths.get(path);
		this.entries = new ArrayList<>();
	}

	protected MemoryImage(String path, List<?> entries) {
		this.path = Paths.get(path);
		// The given list is kept rather than copied, so later changes by the caller show through
		// getEntries().
		this.entries = entries;
	}

	public abstract void process();
}

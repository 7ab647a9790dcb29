/*
 * Two-value tag that marks a section as CODE or DATA.
 */
package unnamed;

public enum SectionKind {
		CODE,
		DATA
	}

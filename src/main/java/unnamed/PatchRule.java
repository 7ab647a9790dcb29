/*
 * Two static tables, wide and narrow, of regex-to-hex-string rewrite rules. Each rule compiles its
 * pattern once and keeps a Matcher bound to an empty string, which must be reset onto the real
 * input before use. Replacements use $n group references.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PatchRule {
	static final PatchRule wideRules[] = {
			new PatchRule("F3EF8([0-9,A-F])(01|03|05|07|08|09|10|11|12|13)", "DF908$1$2"),
			new PatchRule("F38([0-9,A-F])88(08|09|10|11|12|13)", "DF8$188$2"),
			new PatchRule("F3AF8003", "DF9A8003"),
			new PatchRule("F3AF8002", "DF9B8002")
	};

	static final PatchRule narrowRules[] = {
			new PatchRule("B66([1-3])", "DF9$1"),
			new PatchRule("B671", "DF95"),
			new PatchRule("B672", "DF96"),
			new PatchRule("B673", "DF97"),
			new PatchRule("BF30", "DF98"),
			new PatchRule("BF20", "DF99")
	};

	final Matcher matcher;
	final String replacement;

	private PatchRule(String pattern, String replacement) {
		// One Matcher per rule is shared by every user of the static tables, so they must not be
		// used from several threads at once.
		this.matcher = Pattern.compile(pattern).matcher("");
		this.replacement = replacement;
	}
}

package org.fenvelio.xcommon.tool;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

public final class XCvt {
	/**
	 * @return the text of obj; a collection's items joined with ","
	 */
	public static String toStr(Object obj) {
		if (obj instanceof Collection) {
			// Nested collections flatten, so [a, [b, c]] gives "a,b,c"; a null item becomes
			// "null".
			return ((Collection<?>) obj).stream().map(XCvt::toStr).collect(Collectors.joining(","));
		}
		return obj == null ? null : obj.toString();
	}

	/**
	 * @throws NumberFormatException when obj is neither a number nor numeric text
	 */
	public static Integer toInt(@NonNull Object obj) {
		if (obj instanceof Number) {
			// Fractions are truncated and large values wrap, e.g. 2.9 gives 2.
			return ((Number) obj).intValue();
		}
		return Integer.valueOf(obj.toString().trim());
	}

	/**
	 * @return the comma-separated items of str, trimmed, in their order
	 */
	public static Set<String> toSetStr(String str) {
		Set<String> setStr = new LinkedHashSet<>();
		if (str == null) {
			return setStr;
		}
		for (String item : str.split(",")) {
			// Blank items are dropped and repeats are kept once: " a,,b , a" gives [a, b].
			if (!item.trim().isEmpty()) {
				setStr.add(item.trim());
			}
		}
		return setStr;
	}
}

/*
 * Builds a mutable HashSet or ArrayList from varargs; the result is a new collection, not a view
 * of the array.
 */
package org.fenvelio.xcommon.seq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class XSeq {
	@SafeVarargs
	public static <T> Set<T> newHashSet(T... arrItem) {
		return new HashSet<>(Arrays.asList(arrItem));
	}

	@SafeVarargs
	public static <T> List<T> newArrayList(T... arrItem) {
		return new ArrayList<>(Arrays.asList(arrItem));
	}
}

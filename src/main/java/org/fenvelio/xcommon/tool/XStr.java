/*
 * True for null or a zero-length string; a blank string is not empty.
 */
package org.fenvelio.xcommon.tool;

public final class XStr {
	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}

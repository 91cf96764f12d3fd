/*
 * Makes a profiler named by the owner's simple class name.
 */
package org.fenvelio.xcommon.profiler;

import lombok.NonNull;

public final class XProfiler {
	public static XProfilerObj createObj(@NonNull Object owner) {
		return new XProfilerObj(owner.getClass().getSimpleName());
	}
}

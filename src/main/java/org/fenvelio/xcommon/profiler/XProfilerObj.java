/*
 * Timers from getTimer report elapsed nanoseconds through add, which keeps a count and total per
 * metric in a sorted concurrent map. toString lists the metrics in name order.
 */
package org.fenvelio.xcommon.profiler;

import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentSkipListMap;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Count and total time of each metric of one owner.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class XProfilerObj {
	private final String nameOwner;
	// metric -> {count, total ns}
	private final Map<String, long[]> mapMetric = new ConcurrentSkipListMap<>();

	public XProfilerTimer getTimer(@NonNull String nameMetric) {
		return new XProfilerTimer(this, nameMetric);
	}

	void add(String nameMetric, long nsElapsed) {
		// Each report swaps in a new array, so {1, 500} plus 700 ns becomes {2, 1200}.
		this.mapMetric.merge(nameMetric, new long[] {1, nsElapsed},
				(arrOld, arrNew) -> new long[] {arrOld[0] + arrNew[0], arrOld[1] + arrNew[1]});
	}

	@Override
	public String toString() {
		StringJoiner joiner = new StringJoiner(", ", this.nameOwner + "{", "}");
		this.mapMetric.forEach((nameMetric, arr) -> joiner.add(
				String.format("%s: count=%d, msTotal=%.3f", nameMetric, arr[0], arr[1] / 1e6)));
		return joiner.toString();
	}
}

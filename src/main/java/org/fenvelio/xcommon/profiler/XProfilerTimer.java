package org.fenvelio.xcommon.profiler;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Adds the time from its making to its close to its metric.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class XProfilerTimer implements AutoCloseable {
	private final XProfilerObj objProfiler;
	private final String nameMetric;
	/**
	 * The clock starts when the timer is built, so open it in try-with-resources around just the
	 * timed block.
	 */
	private final long nsStart = System.nanoTime();

	@Override
	public void close() {
		// Every close adds one count, so closing twice counts twice.
		this.objProfiler.add(this.nameMetric, System.nanoTime() - this.nsStart);
	}
}

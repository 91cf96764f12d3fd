/*
 * One single-thread executor runs every scheduled function, first one period after scheduling and
 * then each period. shutdown interrupts it and drops pending runs.
 */
package org.fenvelio.xcommon.schedule;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.fenvelio.xcommon.logger.XLogger;

/**
 * Runs functions periodically on a daemon thread.
 */
public class XSchedule {
	private final static XLogger LOGGER = new XLogger();

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(func -> {
		Thread thread = new Thread(func, "XSchedule");
		thread.setDaemon(true);
		return thread;
	});

	public void scheduleAtFixedRate(@NonNull XScheduleParam param) {
		this.executor.scheduleAtFixedRate(() -> {
			try {
				param.getFunc().run();
			} catch (Throwable ex) {
				LOGGER.error(ex);
			}
		}, param.getMsPeriod(), param.getMsPeriod(), TimeUnit.MILLISECONDS);
	}

	public void shutdown() {
		this.executor.shutdownNow();
	}
}

/*
 * Like Runnable, but run may throw any Throwable, checked ones included.
 */
package org.fenvelio.xcommon.function;

@FunctionalInterface
public interface XRunnable {
	void run() throws Throwable;
}

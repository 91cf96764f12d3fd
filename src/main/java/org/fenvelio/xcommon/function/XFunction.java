/*
 * Like Function, but apply may throw any Throwable, checked ones included.
 */
package org.fenvelio.xcommon.function;

@FunctionalInterface
public interface XFunction<T, R> {
	R apply(T t) throws Throwable;
}

/*
 * Like Consumer, but accept may throw any Throwable, checked ones included.
 */
package org.fenvelio.xcommon.function;

@FunctionalInterface
public interface XConsumer<T> {
	void accept(T t) throws Throwable;
}

/*
 * Checks each named property of an object by building its JavaBean getter, so key name calls
 * getName. It throws IllegalArgumentException at the first null value or when no such public
 * getter exists.
 */
package org.fenvelio.xcommon.ex;

import lombok.NonNull;

public final class XEx {
	/**
	 * @throws IllegalArgumentException "'key' null" when the property key of obj is null
	 */
	public static void checkNotNull(@NonNull Object obj,
                                    @NonNull String... arrKey) {
		for (String key : arrKey) {
			Object value;
			try {
				String nameGetter = "get" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
				value = obj.getClass().getMethod(nameGetter).invoke(obj);
			} catch (ReflectiveOperationException ex) {
				throw new IllegalArgumentException(ex);
			}

			if (value == null) {
				throw new IllegalArgumentException(String.format("'%s' null", key));
			}
		}
	}
}

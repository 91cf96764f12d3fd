package org.fenvelio.xcommon.yaml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.NonNull;

/**
 * JSON text to objects and back; text that is not valid throws an unchecked exception.
 */
public final class XJson {
	/**
	 * One shared mapper: ObjectMapper is thread-safe once configured, and this one is never
	 * reconfigured.
	 */
	private final static ObjectMapper MAPPER = new ObjectMapper();

	public static <T> T fromStr(@NonNull String str,
                                @NonNull Class<T> cls) {
		try {
			return MAPPER.readValue(str, cls);
		} catch (JsonProcessingException ex) {
			// The checked parse error becomes unchecked, so callers need no throws clause.
			throw new IllegalArgumentException(ex);
		}
	}

	public static String toStr(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException ex) {
			throw new IllegalArgumentException(ex);
		}
	}
}

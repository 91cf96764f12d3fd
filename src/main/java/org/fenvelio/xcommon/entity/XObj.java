package org.fenvelio.xcommon.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fenvelio.xcommon.yaml.XJson;

/**
 * Ordered map whose text is its JSON.
 */
public class XObj extends LinkedHashMap<Object, Object> {
	private static final long serialVersionUID = 1L;

	public static boolean isEmpty(XObj obj) {
		return obj == null || obj.isEmpty();
	}

	/**
	 * @throws IllegalArgumentException when the text is not a JSON object
	 */
	public static XObj fromObject(Object obj) {
		// Takes any object's text, so both an XObj and a JSON string can be passed.
		return XJson.fromStr(String.valueOf(obj), XObj.class);
	}

	/**
	 * Returns this map itself, not a copy, so changes show in both.
	 */
	public Map<Object, Object> getMap() {
		return this;
	}

	@Override
	public String toString() {
		// Logging or string concatenation therefore shows JSON; a value Jackson cannot write
		// throws IllegalArgumentException.
		return XJson.toStr(this);
	}
}

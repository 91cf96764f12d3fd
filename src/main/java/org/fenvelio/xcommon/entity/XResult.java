package org.fenvelio.xcommon.entity;

import lombok.Builder;
import lombok.Getter;

import org.fenvelio.xcommon.yaml.XJson;

/**
 * Result of a call: a negative code is an error named by the message.
 */
@Getter
@Builder
public class XResult {
	private final Integer code;
	private final String message;
	private final Object data;

	@Override
	public String toString() {
		// Jackson reads the Lombok getters, so code, message and data all appear, including null
		// ones.
		return XJson.toStr(this);
	}
}

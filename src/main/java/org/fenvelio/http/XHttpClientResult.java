package org.fenvelio.http;

import lombok.Builder;
import lombok.Getter;

import org.fenvelio.xcommon.entity.XObj;

/**
 * What {@link XHttpClient} returns: the body is an {@link XObj} when its text is JSON, else the text.
 */
@Getter
@Builder
public class XHttpClientResult {
	/**
	 * The HTTP status, such as 200, 206 or 416; message is its reason text, such as "OK".
	 */
	private final Integer code;
	private final String message;
	private final XObj header;
	/**
	 * An empty reply, such as a route returning null, gives "".
	 */
	private final Object body;
}

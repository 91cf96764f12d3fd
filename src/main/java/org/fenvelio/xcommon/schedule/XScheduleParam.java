/*
 * Period in milliseconds and function for XSchedule, built by the builder; Lombok rejects null for
 * either.
 */
package org.fenvelio.xcommon.schedule;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.function.XRunnable;

@Getter
@Builder
public class XScheduleParam {
	@NonNull
	private final Long msPeriod;
	@NonNull
	private final XRunnable func;
}

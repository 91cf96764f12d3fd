/*
 * Wraps the java.util.logging logger named org.fenvelio; errors go out at SEVERE with their stack
 * trace.
 */
package org.fenvelio.xcommon.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class XLogger {
	private final Logger logger = Logger.getLogger("org.fenvelio");

	public void info(String msg) {
		this.logger.info(msg);
	}

	public void error(Throwable ex) {
		this.logger.log(Level.SEVERE, ex.toString(), ex);
	}
}

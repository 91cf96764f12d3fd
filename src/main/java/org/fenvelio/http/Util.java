package org.fenvelio.http;

final class Util {
	/**
	 * @return the route path handed to Spark: null stands for the enclosing group's own path
	 */
	static String processPath(String path) {
		// Example: s.get(handler) inside s.path("/api", ...) answers at "/api" itself.
		return path == null ? "" : path;
	}
}

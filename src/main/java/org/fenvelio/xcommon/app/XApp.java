package org.fenvelio.xcommon.app;

import org.fenvelio.xcommon.config.XConfig;

/**
 * The app: its name is `name` in the `app` section of config.yaml.
 */
public final class XApp {
	private static String name;

	public static synchronized String getName() {
		// A missing name stays null, so every call reads config again.
		if (name == null) {
			name = new XConfig("app").getStr("name");
		}
		return name;
	}
}

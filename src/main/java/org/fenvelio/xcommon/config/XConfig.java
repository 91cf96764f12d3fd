/*
 * Reads config.yaml from the classpath root, keeps the named top-level section as a map, and
 * answers typed lookups on it. Each getter goes through one private lookup. That lookup returns
 * the default when the key is absent or null, and otherwise converts the raw YAML value. Each new
 * instance reads and parses the file again.
 */
package org.fenvelio.xcommon.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import lombok.NonNull;

import org.fenvelio.xcommon.tool.XCvt;

/**
 * One section of the YAML file config.yaml on the classpath.
 */
public class XConfig {
	private final static String PATH_CONFIG = "/config.yaml";

	private final Map<?, ?> mapConfig;

	public XConfig(@NonNull String name) {
		Object section;
		try (InputStream streamInput = XConfig.class.getResourceAsStream(PATH_CONFIG)) {
			if (streamInput == null) {
				throw new IllegalStateException(String.format("No %s on the classpath", PATH_CONFIG));
			}
			// A missing section yields null, and a scalar or list section is no Map, so both fail
			// the check below.
			section = new ObjectMapper(new YAMLFactory()).readValue(streamInput, Map.class).get(name);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		if (!(section instanceof Map)) {
			throw new IllegalArgumentException(String.format("No config section '%s' in %s", name, PATH_CONFIG));
		}
		this.mapConfig = (Map<?, ?>) section;
	}

	private <T> T get(String key, T def, Function<Object, T> cvt) {
		Object value = this.mapConfig.get(key);
		return value == null ? def : cvt.apply(value);
	}

	public String getStr(String key) {
		return this.getStr(key, null);
	}

	public String getStr(String key, String def) {
		return this.get(key, def, XCvt::toStr);
	}

	public Integer getInt(String key) {
		return this.getInt(key, null);
	}

	public Integer getInt(String key, Integer def) {
		return this.get(key, def, XCvt::toInt);
	}

	public Long getLong(String key, Long def) {
		return this.get(key, def, value -> Long.valueOf(value.toString().trim()));
	}

	public Boolean getBool(String key, Boolean def) {
		return this.get(key, def, value -> Boolean.valueOf(value.toString().trim()));
	}

	public List<String> getLsStr(String key, List<String> def) {
		// A YAML list is joined with commas and split again, so [b, ' a ', b] gives [b, a]: items
		// are trimmed, blanks dropped, duplicates removed and first order kept.
		return this.get(key, def, value -> new ArrayList<>(XCvt.toSetStr(XCvt.toStr(value))));
	}
}

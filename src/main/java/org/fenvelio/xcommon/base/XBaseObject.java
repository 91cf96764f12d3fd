package org.fenvelio.xcommon.base;

import java.io.Serializable;

/**
 * Serializable base of the library's objects.
 */
public abstract class XBaseObject implements Serializable {
	/**
	 * Kept fixed so this class's serialized form still matches after compatible edits.
	 */
	private static final long serialVersionUID = 1L;
}

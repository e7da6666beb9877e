/*
 * Stand-in for dcm4che's org.dcm4che3.util.TagUtils (dcm4che is served by no registry here).
 */
package org.dcm4che3.util;

public final class TagUtils {

	private TagUtils() {
	}

	public static int groupNumber(int tag) {
		return tag >>> 16;
	}

	public static int elementNumber(int tag) {
		return tag & 0xFFFF;
	}
}

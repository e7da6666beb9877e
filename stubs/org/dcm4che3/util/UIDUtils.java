/*
 * Stand-in for dcm4che's org.dcm4che3.util.UIDUtils (dcm4che is served by no registry here).
 * New UIDs are UUID-derived ones under the root 2.25 (DICOM PS3.5 B.2).
 */
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class UIDUtils {

	private UIDUtils() {
	}

	public static String createUID() {
		UUID uuid = UUID.randomUUID();
		byte[] b = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, b);
	}
}

/*
 * Stand-in for dcm4che's org.dcm4che3.data.Keyword (dcm4che is served by no registry here).
 * The keywords come from PixelMed's DICOM dictionary; private creator elements give "PrivateCreatorID",
 * other tags the dictionary does not know give "".
 */
package org.dcm4che3.data;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;

public final class Keyword {

	private Keyword() {
	}

	public static String valueOf(int tag) {
		int group = tag >>> 16;
		int element = tag & 0xFFFF;
		if ((group & 1) != 0 && element >= 0x10 && element <= 0xFF) {
			return "PrivateCreatorID";
		}
		String name = AttributeList.getDictionary().getNameFromTag(new AttributeTag(group, element));
		return name == null ? "" : name;
	}
}

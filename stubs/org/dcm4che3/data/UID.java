/*
 * Stand-in for dcm4che's org.dcm4che3.data.UID (dcm4che is served by no registry here):
 * the UIDs the program and the other stand-in classes name, with their real values.
 */
package org.dcm4che3.data;

public final class UID {
	public static final String Verification = "1.2.840.10008.1.1";
	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
	public static final String EncapsulatedPDFStorage = "1.2.840.10008.5.1.4.1.1.104.1";

	private UID() {
	}
}

/*
 * Stand-in for dcm4che's org.dcm4che3.data.VR (dcm4che is served by no registry here).
 * Only what the program and the other stand-in classes use: the two-letter codes, the header form and padding.
 */
package org.dcm4che3.data;

public enum VR {
	AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB, OD, OF, OL, OV, OW, PN, SH, SL, SQ, SS, ST, SV, TM, UC, UI, UL, UN, UR, US, UT, UV;

	/** Explicit VR: these have 2 reserved bytes and a 4-byte length. */
	public boolean longHeader() {
		switch (this) {
		case OB: case OD: case OF: case OL: case OV: case OW: case SQ: case SV: case UC: case UN: case UR: case UT: case UV:
			return true;
		default:
			return false;
		}
	}

	/** Character string values (text, codes, numbers as text). */
	public boolean isString() {
		switch (this) {
		case AE: case AS: case CS: case DA: case DS: case DT: case IS: case LO: case LT: case PN: case SH: case ST: case TM: case UC: case UI: case UR: case UT:
			return true;
		default:
			return false;
		}
	}

	/** Text values that hold one value, backslash included. */
	public boolean isText() {
		return this == LT || this == ST || this == UT || this == UR;
	}

	/** Bytes of one binary value, 0 for strings and sequences. */
	public int numBytes() {
		switch (this) {
		case OB: case UN: return 1;
		case OW: case SS: case US: return 2;
		case AT: case FL: case OF: case OL: case SL: case UL: return 4;
		case FD: case OD: case OV: case SV: case UV: return 8;
		default: return 0;
		}
	}

	public byte paddingByte() {
		return isString() && this != UI ? (byte) ' ' : 0;
	}

	/** Two-letter code to VR, UN when unknown. */
	public static VR of(String code) {
		try {
			return valueOf(code);
		} catch (Exception e) {
			return UN;
		}
	}
}

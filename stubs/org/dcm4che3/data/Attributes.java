/*
 * Stand-in for dcm4che's org.dcm4che3.data.Attributes (dcm4che is served by no registry here).
 * A data set: per tag a VR and a value, kept as little-endian bytes as in the file, a Sequence or
 * Fragments (encapsulated pixel data). Text is decoded and encoded in the data set's Specific Character
 * Set (Java charsets). Only the members the program calls.
 */
package org.dcm4che3.data;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

public class Attributes {

	/** Implementation Class UID written into new file meta information (a 2.25 UID of this stand-in). */
	public static final String IMPLEMENTATION_CLASS_UID = "2.25.159826491729587165419283376240811930621";
	public static final String IMPLEMENTATION_VERSION_NAME = "DCM4CHE_STANDIN";

	private static final class Element {
		final VR vr;
		final Object value;

		Element(VR vr, Object value) {
			this.vr = vr;
			this.value = value;
		}
	}

	private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);
	Attributes parent;

	public Attributes() {
	}

	public int[] tags() {
		return elements.keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	public VR getVR(int tag) {
		Element e = elements.get(tag);
		return e == null ? null : e.vr;
	}

	/** byte[], Sequence or Fragments; null when the tag is absent. */
	public Object getValue(int tag) {
		Element e = elements.get(tag);
		return e == null ? null : e.value;
	}

	public void setValue(int tag, VR vr, Object value) {
		if (value instanceof Sequence || value instanceof Fragments || value instanceof byte[]) {
			elements.put(tag, new Element(vr, value));
		} else {
			throw new IllegalArgumentException("value type " + value);
		}
	}

	/** First item of a sequence, null when the tag is no sequence or has no item. */
	public Attributes getNestedDataset(int tag) {
		Element e = elements.get(tag);
		if (e != null && e.value instanceof Sequence seq && !seq.isEmpty()) {
			return seq.get(0);
		}
		return null;
	}

	/** The value bytes as stored; null for sequences, encapsulated pixel data and absent tags. */
	public byte[] getBytes(int tag) throws IOException {
		Element e = elements.get(tag);
		return e != null && e.value instanceof byte[] b ? b : null;
	}

	public String getString(int tag) {
		String[] ss = getStrings(tag);
		return ss == null || ss.length == 0 || ss[0].isEmpty() ? null : ss[0];
	}

	/**
	 * Text values split at backslashes and trimmed; binary values one string a value (bytes of
	 * OB/UN unsigned decimal). Null for absent tags, sequences and encapsulated pixel data.
	 */
	public String[] getStrings(int tag) {
		Element e = elements.get(tag);
		if (e == null || !(e.value instanceof byte[] b)) {
			return null;
		}
		if (b.length == 0) {
			return new String[0];
		}
		if (e.vr.isString()) {
			// ISO 2022 escape sequences (ESC $ ) C before Korean text) are dropped
			String s = new String(b, charset()).replaceAll("\u001B[$()*+,\\-./]*[@-~]", "");
			String[] ss = e.vr.isText() ? new String[] { s } : s.split("\\\\", -1);
			for (int i = 0; i < ss.length; i++) {
				ss[i] = ss[i].replace("\0", "");
				ss[i] = e.vr.isText() ? ss[i].stripTrailing() : ss[i].strip();
			}
			return ss;
		}
		int n = Math.max(1, e.vr.numBytes());
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		String[] ss = new String[b.length / n];
		for (int i = 0; i < ss.length; i++) {
			ss[i] = switch (e.vr) {
			case US, OW -> Integer.toString(bb.getShort() & 0xFFFF);
			case SS -> Integer.toString(bb.getShort());
			case UL, OL -> Long.toString(bb.getInt() & 0xFFFFFFFFL);
			case SL -> Integer.toString(bb.getInt());
			case AT -> String.format("%04X%04X", bb.getShort() & 0xFFFF, bb.getShort() & 0xFFFF);
			case FL, OF -> Float.toString(bb.getFloat());
			case FD, OD -> Double.toString(bb.getDouble());
			case SV -> Long.toString(bb.getLong());
			case UV, OV -> Long.toUnsignedString(bb.getLong());
			default -> Integer.toString(bb.get() & 0xFF);
			};
		}
		return ss;
	}

	/** Text VRs only. A null value sets the tag with an empty value. */
	public void setString(int tag, VR vr, String value) {
		byte[] b;
		if (value == null) {
			b = new byte[0];
		} else {
			b = value.getBytes(charset());
		}
		elements.put(tag, new Element(vr, b));
	}

	public void setInt(int tag, VR vr, int... values) {
		byte[] b;
		if (vr.isString()) {
			StringBuilder sb = new StringBuilder();
			for (int v : values) {
				sb.append(sb.length() > 0 ? "\\" : "").append(v);
			}
			setString(tag, vr, sb.toString());
			return;
		}
		int n = vr.numBytes() >= 4 ? 4 : 2;
		ByteBuffer bb = ByteBuffer.allocate(values.length * n).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) {
			if (n == 4) {
				bb.putInt(v);
			} else {
				bb.putShort((short) v);
			}
		}
		b = bb.array();
		elements.put(tag, new Element(vr, b));
	}

	public void setBytes(int tag, VR vr, byte[] b) {
		elements.put(tag, new Element(vr, b == null ? new byte[0] : b));
	}

	public Sequence newSequence(int tag, int initialCapacity) {
		Sequence seq = new Sequence(this, initialCapacity);
		elements.put(tag, new Element(VR.SQ, seq));
		return seq;
	}

	/** File meta information for this data set (its SOP class and instance) in transfer syntax tsuid. */
	public Attributes createFileMetaInformation(String tsuid) {
		Attributes fmi = new Attributes();
		fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID));
		fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID));
		fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		fmi.setString(Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID);
		fmi.setString(Tag.ImplementationVersionName, VR.SH, IMPLEMENTATION_VERSION_NAME);
		return fmi;
	}

	/**
	 * Java charset for the Specific Character Set of this data set or the nearest enclosing one:
	 * the first of its terms that names more than ASCII; ASCII (read as ISO 8859-1) without one.
	 */
	Charset charset() {
		for (Attributes a = this; a != null; a = a.parent) {
			Element e = a.elements.get(Tag.SpecificCharacterSet);
			if (e != null && e.value instanceof byte[] b && b.length > 0) {
				for (String term : new String(b, StandardCharsets.US_ASCII).split("\\\\")) {
					Charset cs = switch (term.strip()) {
					case "ISO_IR 100", "ISO 2022 IR 100" -> StandardCharsets.ISO_8859_1;
					case "ISO_IR 101", "ISO 2022 IR 101" -> Charset.forName("ISO-8859-2");
					case "ISO_IR 144", "ISO 2022 IR 144" -> Charset.forName("ISO-8859-5");
					case "ISO_IR 126", "ISO 2022 IR 126" -> Charset.forName("ISO-8859-7");
					case "ISO_IR 148", "ISO 2022 IR 148" -> Charset.forName("ISO-8859-9");
					case "ISO_IR 149", "ISO 2022 IR 149" -> Charset.forName("EUC-KR");
					case "ISO_IR 192" -> StandardCharsets.UTF_8;
					case "GB18030" -> Charset.forName("GB18030");
					case "GBK" -> Charset.forName("GBK");
					default -> null;
					};
					if (cs != null) {
						return cs;
					}
				}
			}
		}
		return StandardCharsets.ISO_8859_1;
	}
}

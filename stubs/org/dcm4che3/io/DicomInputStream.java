/*
 * Stand-in for dcm4che's org.dcm4che3.io.DicomInputStream (dcm4che is served by no registry here).
 * Reads a DICOM Part-10 file: preamble, file meta information, then the data set in explicit or implicit
 * VR little endian, with sequences and encapsulated pixel data (kept as Fragments). VRs of implicit VR
 * data sets come from PixelMed's dictionary. Values are kept as read, so private elements keep their VR
 * and bytes. getPosition() counts the bytes read so far, as dcm4che's does.
 */
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;

public class DicomInputStream implements Closeable {

	private static final long UNDEFINED = 0xFFFFFFFFL;

	private final InputStream in;
	private long pos;
	private Attributes fmi;
	private boolean fmiRead;
	private String tsuid = UID.ExplicitVRLittleEndian;
	private boolean explicitVR = true;

	// header of the last element read: tag, VR and length
	private int tag;
	private VR vr;
	private long len;
	private boolean pixelDataPending;

	public DicomInputStream(File file) throws IOException {
		in = new BufferedInputStream(new FileInputStream(file));
		byte[] pre = new byte[132];
		try {
			readFully(pre);
		} catch (EOFException e) {
			in.close();
			throw new IOException("Not a DICOM file: " + file);
		}
		if (!"DICM".equals(new String(pre, 128, 4, StandardCharsets.US_ASCII))) {
			in.close();
			throw new IOException("Not a DICOM file: " + file);
		}
	}

	public String getTransferSyntax() {
		return tsuid;
	}

	public long getPosition() {
		return pos;
	}

	/** Group 0002 elements; the transfer syntax of the data set is taken from them. */
	public Attributes readFileMetaInformation() throws IOException {
		if (fmiRead) {
			return fmi;
		}
		fmiRead = true;
		fmi = new Attributes();
		while (true) {
			in.mark(2);
			int group = readUShort();
			in.reset();
			pos -= 2;
			if (group != 0x0002) {
				break;
			}
			readHeader(true);
			readValue(fmi, true);
		}
		String ts = fmi.getString(Tag.TransferSyntaxUID);
		if (ts != null) {
			tsuid = ts;
			explicitVR = !UID.ImplicitVRLittleEndian.equals(ts);
		}
		return fmi;
	}

	/** The rest of the data set, without file meta information. */
	public Attributes readDataset() throws IOException {
		readFileMetaInformation();
		Attributes attrs = new Attributes();
		if (pixelDataPending) {
			pixelDataPending = false;
			readValue(attrs, explicitVR);
		}
		readAttributes(attrs, -1, false, false);
		return attrs;
	}

	/** The data set up to Pixel Data; its header is read, so getPosition() is where its value begins. */
	public Attributes readDatasetUntilPixelData() throws IOException {
		readFileMetaInformation();
		Attributes attrs = new Attributes();
		readAttributes(attrs, -1, false, true);
		return attrs;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	/** Reads elements until end (length -1: end of file, or item delimitation when inItem). */
	private void readAttributes(Attributes attrs, long length, boolean inItem, boolean stopAtPixelData) throws IOException {
		long end = length < 0 ? -1 : pos + length;
		while (end < 0 || pos < end) {
			if (!inItem && end < 0) {
				in.mark(1);
				int b = in.read();
				if (b < 0) {
					return;
				}
				in.reset();
			}
			readHeader(explicitVR);
			if (tag == Tag.ItemDelimitationItem) {
				return;
			}
			if (stopAtPixelData && tag == Tag.PixelData) {
				pixelDataPending = true;
				return;
			}
			readValue(attrs, explicitVR);
		}
	}

	private void readHeader(boolean explicit) throws IOException {
		int group = readUShort();
		tag = group << 16 | readUShort();
		if (group == 0xFFFE) {
			vr = null;
			len = readUInt();
		} else if (explicit) {
			byte[] code = new byte[2];
			readFully(code);
			vr = VR.of(new String(code, StandardCharsets.US_ASCII));
			if (vr.longHeader()) {
				readUShort();
				len = readUInt();
			} else {
				len = readUShort();
			}
		} else {
			vr = dictionaryVR(tag);
			len = readUInt();
		}
	}

	private void readValue(Attributes attrs, boolean explicit) throws IOException {
		int t = tag;
		VR v = vr;
		if (v == VR.SQ || (len == UNDEFINED && v == VR.UN)) {
			Sequence seq = attrs.newSequence(t, 1);
			long end = len == UNDEFINED ? -1 : pos + len;
			while (end < 0 || pos < end) {
				readHeader(explicit);
				if (tag == Tag.SequenceDelimitationItem) {
					break;
				}
				Attributes item = new Attributes();
				seq.add(item);
				readAttributes(item, len == UNDEFINED ? -1 : len, true, false);
			}
		} else if (len == UNDEFINED) {
			Fragments frags = new Fragments();
			while (true) {
				readHeader(explicit);
				if (tag == Tag.SequenceDelimitationItem) {
					break;
				}
				byte[] b = new byte[(int) len];
				readFully(b);
				frags.add(b);
			}
			attrs.setValue(t, v, frags);
		} else {
			byte[] b = new byte[(int) len];
			readFully(b);
			attrs.setValue(t, v, b);
		}
	}

	private static VR dictionaryVR(int tag) {
		int group = tag >>> 16;
		int element = tag & 0xFFFF;
		if (element == 0) {
			return VR.UL;
		}
		if ((group & 1) != 0) {
			return element >= 0x10 && element <= 0xFF ? VR.LO : VR.UN;
		}
		if (tag == Tag.PixelData) {
			return VR.OW;
		}
		byte[] code = AttributeList.getDictionary().getValueRepresentationFromTag(new AttributeTag(group, element));
		return code == null ? VR.UN : VR.of(new String(code, StandardCharsets.US_ASCII));
	}

	private void readFully(byte[] b) throws IOException {
		int off = 0;
		while (off < b.length) {
			int n = in.read(b, off, b.length - off);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
		}
		pos += b.length;
	}

	private int readUShort() throws IOException {
		byte[] b = new byte[2];
		readFully(b);
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
	}

	private long readUInt() throws IOException {
		return readUShort() | (long) readUShort() << 16;
	}
}

/*
 * Stand-in for dcm4che's org.dcm4che3.io.DicomOutputStream (dcm4che is served by no registry here).
 * Writes a DICOM Part-10 file through PixelMed: the data set is handed over as a PixelMed AttributeList
 * (values as stored, sequences as SequenceAttribute, encapsulated pixel data as compressed frames) and
 * PixelMed writes preamble, file meta information (in explicit VR little endian) and the data set in the
 * transfer syntax named by the file meta information.
 */
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.OtherByteAttributeMultipleCompressedFrames;
import com.pixelmed.dicom.SequenceAttribute;

public class DicomOutputStream implements Closeable {

	private final OutputStream out;

	public DicomOutputStream(File file) throws IOException {
		out = new BufferedOutputStream(new FileOutputStream(file));
	}

	public void writeDataset(Attributes fmi, Attributes ds) throws IOException {
		try {
			AttributeList list = toAttributeList(ds);
			String tsuid = UID.ExplicitVRLittleEndian;
			if (fmi != null) {
				AttributeList meta = toAttributeList(fmi);
				long groupLength = 0;
				for (Attribute a : meta.values()) {
					groupLength += a.getLengthOfEntireEncodedAttribute(true, true);
				}
				Attributes gl = new Attributes();
				gl.setInt(Tag.FileMetaInformationGroupLength, VR.UL, (int) groupLength);
				list.putAll(meta);
				list.putAll(toAttributeList(gl));
				if (fmi.getString(Tag.TransferSyntaxUID) != null) {
					tsuid = fmi.getString(Tag.TransferSyntaxUID);
				}
			}
			com.pixelmed.dicom.DicomOutputStream dos = new com.pixelmed.dicom.DicomOutputStream(out, fmi != null ? UID.ExplicitVRLittleEndian : null, tsuid);
			list.write(dos, fmi != null);
			dos.flush();
		} catch (DicomException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	private static AttributeList toAttributeList(Attributes attrs) throws IOException, DicomException {
		AttributeList list = new AttributeList();
		for (int tag : attrs.tags()) {
			AttributeTag at = new AttributeTag(tag >>> 16, tag & 0xFFFF);
			VR vr = attrs.getVR(tag);
			Object value = attrs.getValue(tag);
			if (value instanceof Sequence seq) {
				SequenceAttribute sa = new SequenceAttribute(at);
				for (Attributes item : seq) {
					sa.addItem(toAttributeList(item));
				}
				list.put(sa);
			} else if (value instanceof Fragments frags) {
				// the first item is the basic offset table; PixelMed writes its own
				byte[][] frames = new byte[Math.max(0, frags.size() - 1)][];
				for (int i = 1; i < frags.size(); i++) {
					frames[i - 1] = (byte[]) frags.get(i);
				}
				list.put(new OtherByteAttributeMultipleCompressedFrames(at, frames));
			} else {
				list.put(new RawAttribute(at, vr, attrs.getBytes(tag)));
			}
		}
		return list;
	}

	/** One element with its value bytes as stored (little endian), padded to even length. */
	private static final class RawAttribute extends Attribute {
		private final byte[] vr;
		private final byte[] value;

		RawAttribute(AttributeTag tag, VR vr, byte[] value) {
			super(tag);
			this.vr = vr.name().getBytes(StandardCharsets.US_ASCII);
			if (value.length % 2 != 0) {
				value = Arrays.copyOf(value, value.length + 1);
				value[value.length - 1] = vr.paddingByte();
			}
			this.value = value;
			valueLength = value.length;
			valueMultiplicity = value.length == 0 ? 0 : 1;
		}

		@Override
		public byte[] getVR() {
			return vr;
		}

		@Override
		public void removeValues() {
		}

		@Override
		public void write(com.pixelmed.dicom.DicomOutputStream o) throws DicomException, IOException {
			writeBase(o);
			o.write(value);
		}
	}
}

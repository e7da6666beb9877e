/*
 * Stand-in for dcm4che's org.dcm4che3.tool.storescu.StoreSCU (dcm4che is served by no registry here).
 * The network work is PixelMed's: open() requests an association with one presentation context per
 * SOP class and transfer syntax of the added files plus Verification, send() stores one file over it
 * (StorageSOPClassSCU), echo() sends a C-ECHO, close() releases the association.
 * setAttributes keeps the set; this stand-in sends the files as they are and does not merge it.
 */
package org.dcm4che3.tool.storescu;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.pdu.AAssociateRQ;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.Association;
import com.pixelmed.network.AssociationFactory;
import com.pixelmed.network.CEchoRequestCommandMessage;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.MultipleInstanceTransferStatusHandler;
import com.pixelmed.network.PresentationContext;
import com.pixelmed.network.StorageSOPClassSCU;

/**
 * Keeps the called AE title, the remote host and port, and the SOP class and transfer syntax pairs
 * that addFile gathers; open() builds the association that echo(), send() and close() use, so it
 * must run first.
 */
public class StoreSCU implements Closeable {
	private final ApplicationEntity ae;
	private final AAssociateRQ rq = new AAssociateRQ();
	private final Connection remote = new Connection();
	private final Set<String> contexts = new LinkedHashSet<>();
	private Attributes attrs = new Attributes();
	private Association as;

	public StoreSCU(ApplicationEntity ae) throws IOException {
		this.ae = ae;
	}

	public AAssociateRQ getAAssociateRQ() {
		return rq;
	}

	public Connection getRemoteConnection() {
		return remote;
	}

	public void setAttributes(Attributes attrs) {
		this.attrs = attrs;
	}

	/** Registers the file's SOP class and transfer syntax for the association request. */
	public boolean addFile(BufferedWriter fileInfos, File f, long endFmi, Attributes fmi, Attributes ds) throws IOException {
		// Unlike dcm4che, which writes a line for each file to fileInfos, this stub ignores
		// fileInfos, f, endFmi and ds.
		String cuid = fmi.getString(Tag.MediaStorageSOPClassUID);
		String ts = fmi.getString(Tag.TransferSyntaxUID);
		if (cuid == null || ts == null) {
			return false;
		}
		contexts.add(cuid + "\\" + ts);
		return true;
	}

	public void open() throws IOException {
		LinkedList<PresentationContext> pcs = new LinkedList<>();
		byte id = 1;
		pcs.add(new PresentationContext(id, UID.Verification, UID.ImplicitVRLittleEndian));
		for (String c : contexts) {
			id += 2;
			String[] s = c.split("\\\\");
			pcs.add(new PresentationContext(id, s[0], s[1]));
		}
		try {
			as = AssociationFactory.createNewAssociation(remote.getHostname(), remote.getPort(), rq.getCalledAET(), ae.getAETitle(), pcs, null, false);
		} catch (Exception e) {
			throw new IOException("association to " + rq.getCalledAET() + "@" + remote.getHostname() + ":" + remote.getPort() + " failed: " + e.getMessage(), e);
		}
	}

	public void echo() throws IOException {
		try {
			byte pcid = as.getSuitablePresentationContextID(UID.Verification);
			StatusHandler h = new StatusHandler();
			as.setReceivedDataHandler(h);
			as.send(pcid, new CEchoRequestCommandMessage().getBytes(), null);
			as.waitForCommandPDataPDUs();
			if (!h.wasSuccessful()) {
				throw new IOException("C-ECHO failed, status 0x" + Integer.toHexString(h.getStatus()));
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("C-ECHO failed: " + e.getMessage(), e);
		}
	}

	public void send(File f, long fmiEndPos, String cuid, String iuid, String tsuid) throws IOException {
		// fmiEndPos is ignored; PixelMed reads the whole file again from its path.
		SetOfDicomFiles files = new SetOfDicomFiles();
		files.add(f.getPath(), cuid, iuid, tsuid);
		int[] failed = { -1 };
		new StorageSOPClassSCU(as, files, new MultipleInstanceTransferStatusHandler() {
			@Override
			public void updateStatus(int nRemaining, int nCompleted, int nFailed, int nWarning, String sopInstanceUID) {
				failed[0] = nFailed;
			}
		});
		if (failed[0] != 0) {
			throw new IOException("C-STORE of " + f + " failed");
		}
	}

	@Override
	public void close() throws IOException {
		if (as != null) {
			try {
				as.release();
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				as = null;
			}
		}
	}

	/** Success when the response status is 0000. */
	private static final class StatusHandler extends CompositeResponseHandler {
		@Override
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xFFFF);
			success = status == 0;
		}
	}
}

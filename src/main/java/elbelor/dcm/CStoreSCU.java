/*
 * Sends a list of DICOM files to one remote store service using dcm4che's StoreSCU, on a
 * background daemon thread so that send returns at once. Each call builds a fresh Device,
 * ApplicationEntity and StoreSCU under the local AE title from Config. It filters the file list
 * and reads every file once to register it. It then opens the association and reads every file
 * again to transmit it. The shared fields main and the two executors hold the current session; the
 * worker locks on this instance, so two sends on one object run one after the other. Progress and
 * the final result code go to an optional listener.
 */
package elbelor.dcm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import elbelor.cmn.Config;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.tool.storescu.StoreSCU;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CStoreSCU {

	/**
	 * Called AE title, host and port of the remote store service; they are fixed per instance and
	 * applied to each new association.
	 */
	private final String aet;
	private final String ip;
	private final String localaet;
	protected Logger log = LoggerFactory.getLogger(getClass());
	ExecutorService executorService = null;
	ScheduledExecutorService scheduledExecutorService = null;
	/**
	 * Current StoreSCU session; a new one is built for every send and stays assigned after it is
	 * closed.
	 */
	StoreSCU main = null;
	private int port = -1;

	public CStoreSCU(String aet, String ip, int port) {
		this.aet = aet;
		this.ip = ip;
		this.port = port;
		this.localaet = Config.getInstance().getString("mView/qrservice/localaet");
	}


	/**
	 * Closes any leftover session and stops both executors at once, then clears the fields so the
	 * next send starts from nothing.
	 */
	public void reset() {
		if (main != null) {
			try {
				main.close();
			} catch (Exception e) {
				log.trace("reset failed", e);
			}
		}

		if (executorService != null) {
			executorService.shutdownNow();
		}

		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdownNow();
		}
		main = null;
		executorService = null;
		scheduledExecutorService = null;
	}

	public void send(List<String> orgFileList, boolean deleteAfterSend, ICltFileSenderListener lsner) {
		// Works on a copy so the filtering below never changes the caller's list.
		List<String> fileList = new ArrayList<String>(orgFileList);
		if (fileList == null || fileList.isEmpty()) {
			log.trace("send failed. filelist is empty");
			return;
		}

		Thread tr = new Thread(() -> {
			// Holds the instance lock for the whole session, because main and the executors are
			// shared fields that reset and a second send would otherwise replace.
			synchronized (this) {
			int err = 0;
			String errReason = "";
			if (main != null) {
				reset();
			}
			executorService = Executors.newSingleThreadExecutor();
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

			try {
				Device device = new Device(localaet);
				Connection conn = new Connection();
				device.addConnection(conn);
				ApplicationEntity ae = new ApplicationEntity(localaet);
				device.addApplicationEntity(ae);
				ae.setAETitle(localaet);
				ae.addConnection(conn);

				main = new StoreSCU(ae);

				AAssociateRQ rq = main.getAAssociateRQ();
				Connection remote = main.getRemoteConnection();

				rq.setCalledAET(aet);
				remote.setHostname(ip);
				remote.setPort(port);
				main.setAttributes(new Attributes());

				DcmVtkLib vtk = new DcmVtkLib();
				// Drops null paths and paths rejected by isDcmFile; the totals given to the
				// listener and the files deleted later count only what remains.
				fileList.removeIf(path -> path == null || !vtk.isDcmFile(new File(path)));

				// The device needs these executors before the association is opened.
				device.setExecutor(executorService);
				device.setScheduledExecutor(scheduledExecutorService);
				if (lsner != null) {
					lsner.beg(fileList.size());
				}
				try {

					if (main != null) {

						for (int n = 0; n < fileList.size(); n++) {
							File fileDCM = new File(fileList.get(n));
							// First pass: registers each file with StoreSCU before the association
							// opens. When the meta information lacks a MediaStorageSOPInstanceUID,
							// the SOPInstanceUID is read from the dataset and copied into it. A
							// failing file sets err to 6 and the loop goes on.
							try (DicomInputStream din = new DicomInputStream(fileDCM)) {
								Attributes fmi = din.readFileMetaInformation();
								String iuid = fmi.getString(Tag.MediaStorageSOPInstanceUID);
								if (iuid == null) {
									Attributes attrs = din.readDatasetUntilPixelData();
									iuid = attrs.getString(Tag.SOPInstanceUID);
									fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
								}
								Attributes ds = din.readDataset();
								long endFmi = din.getPosition();
								din.close();
								log.trace("file fmi = {}", fmi);
								main.addFile(new BufferedWriter(new OutputStreamWriter(System.out)), fileDCM, endFmi, fmi, ds);
							} catch (Exception e) {
								log.trace("dicom read failed, filename = {} ", fileList.get(n), e);
								if (lsner != null) {
									lsner.error(n + 1, fileList.size(), e.getLocalizedMessage());
								}
								err = 6;
								errReason = e.getLocalizedMessage();
							}
						}
						// Opens the association only after every file is registered; if this
						// throws, the outer catch sets err to 2 and nothing is sent.
						main.open();

						for (int n = 0; n < fileList.size(); n++) {
							File fileDCM = new File(fileList.get(n));
							// Second pass: the offset passed to send is taken right after the meta
							// information. The UIDs come from the meta information, with the
							// dataset used as a fallback for the instance UID. Each file that is
							// sent reports a 1-based progress step; a failure sets err to 8.
							try (DicomInputStream din = new DicomInputStream(fileDCM)) {
								Attributes fmi = din.readFileMetaInformation();
								long endFmi = din.getPosition();
								String cuid = fmi.getString(Tag.MediaStorageSOPClassUID);
								String iuid = fmi.getString(Tag.MediaStorageSOPInstanceUID);
								if (iuid == null) {
									Attributes attrs = din.readDatasetUntilPixelData();
									iuid = attrs.getString(Tag.SOPInstanceUID);
								}
								String ts = fmi.getString(Tag.TransferSyntaxUID);
								din.close();
								main.send(fileDCM, endFmi, cuid, iuid, ts);
								if (lsner != null) {
									lsner.process(n + 1, fileList.size());
								}
							} catch (Exception e) {
								log.trace("dicom read failed", e);
								if (lsner != null) {
									lsner.error(n + 1, fileList.size(), e.getLocalizedMessage());
								}
								err = 8;
								errReason = e.getLocalizedMessage();
							}
						}

					} else {
						err = 4;
						errReason = "StoreSCU instance is null";
					}
				} catch (Exception e) {
					err = 2;
					errReason = e.getLocalizedMessage();
					log.trace("file send failed", e);
				} finally {
					try {
						if (main != null) {
							main.close();
						}
					} catch (Exception e) {
						log.trace("file send failed (StoreSCU close failed)", e);
					}

				}
				log.trace("END");
			} catch (Exception e) {
				err = 3;
				errReason = e.getLocalizedMessage();
				log.trace("storescu : {}", e.getMessage(), e);
			} finally {
				// A plain shutdown lets queued tasks finish, unlike the shutdownNow used in reset.
				if (executorService != null) {
					executorService.shutdown();
				}
				if (scheduledExecutorService != null) {
					scheduledExecutorService.shutdown();
				}
				// Files are deleted only when the send succeeded.
				if (deleteAfterSend && err == 0) {
					removeAllFiles(fileList);
				}
			}
			// end runs on the worker thread after cleanup and deletion; 0 means no step failed.
			if (lsner != null) {
				lsner.end(err, errReason);
			}
			}
		});
		// As a daemon, this thread does not keep the JVM alive, so a send still running at exit is
		// cut off.
		tr.setDaemon(true);
		tr.start();
	}

	/**
	 * Deletes each path in turn; a path that is already gone is skipped, and an IOException is
	 * logged without stopping the loop.
	 */
	private void removeAllFiles(List<String> ls) {
		for (String s : ls) {

			Path path = Paths.get(s);
			try {
				Files.deleteIfExists(path);
				log.trace("deleted : {}", path);
			} catch (IOException e) {
				log.trace("removeAllFiles failed.", e);
			}
		}
	}

	/**
	 * Callbacks are called on the worker thread. beg gets the filtered count, process and error
	 * get a 1-based index, and end gets the final code and reason.
	 */
	public static interface ICltFileSenderListener {
		void beg(int total);

		void process(int current, int total);

		void error(int current, int total, String message);

		void end(int err, String reason);

	}
}

/*
 * Stand-in for the host viewer (mView) whose plug-in ABUS 3D is; the real host program can't be had here.
 * It serves elbelor.mview.plugin.IRmiStubPduPlugin over Java RMI on this machine only (127.0.0.1) and
 * takes the DICOM files of one folder as the host's selection. Only the calls the plug-in makes are
 * served: plugin_getMaxSeriesNo, plugin_isMammousN, plugin_getDicomPathList, plugin_isABUSOpened.
 *
 * Start: java -cp <classes:jars> mviewhost.MViewHostStandIn <folder> [name [port]]   (defaults MVWPLUGIN1 32311)
 */
package mviewhost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.DicomFileUtilities;
import com.pixelmed.dicom.TagFromName;

import elbelor.cmn.SerializableDicomImage;
import elbelor.geom.Sz;
import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.rpt.LoadedReport;

public class MViewHostStandIn extends UnicastRemoteObject implements IRmiStubPduPlugin {
	private static final long serialVersionUID = 1L;

	// sockets are opened on the loopback address only
	private static final RMIServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

	private final File folder;
	private transient Registry registry = null;
	private String stubnm = null;

	/** One DICOM file of the selection with its tags up to the pixel data. */
	private record Item(String path, AttributeList tags) {}

	public MViewHostStandIn(File folder) throws RemoteException {
		super(0, null, LOOPBACK);
		this.folder = folder;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: mviewhost.MViewHostStandIn <folder> [name [port]]   (defaults MVWPLUGIN1 32311)");
			System.exit(2);
		}
		String stubnm = args.length > 1 ? args[1] : "MVWPLUGIN1";
		int rmiport = args.length > 2 ? Integer.parseInt(args[2].trim()) : 32311;
		MViewHostStandIn host = serve(new File(args[0]), stubnm, rmiport);
		System.out.println("mView stand-in: rmi://localhost:" + rmiport + "/" + stubnm + " serves "
				+ host.selection().size() + " DICOM file(s) of " + host.folder.getAbsolutePath());
		// the exported object keeps the JVM running until it is killed
	}

	/**
	 * Creates a registry on the port (loopback only) and binds a host serving the folder under the name.
	 */
	public static MViewHostStandIn serve(File folder, String stubnm, int rmiport) throws RemoteException {
		// stubs handed to the plug-in name this address, so its calls stay on loopback
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// the registry first: when its port is taken, nothing is left exported to keep the JVM running
		Registry registry = LocateRegistry.createRegistry(rmiport, null, LOOPBACK);
		MViewHostStandIn host = new MViewHostStandIn(folder);
		host.registry = registry;
		host.stubnm = stubnm;
		host.registry.rebind(stubnm, host);
		return host;
	}

	/** Unbinds the name and closes the registry and this object. */
	public void stop() {
		try {
			registry.unbind(stubnm);
		} catch (RemoteException | NotBoundException e) {
			System.err.println("unbind : " + e.getMessage());
		}
		try {
			UnicastRemoteObject.unexportObject(this, true);
			UnicastRemoteObject.unexportObject(registry, true);
		} catch (NoSuchObjectException e) {
			System.err.println("unexport : " + e.getMessage());
		}
	}

	/**
	 * The selection: the DICOM files directly in the folder, by file name; other files are left out.
	 * Read anew on every call, so the folder may change while the host runs.
	 */
	private List<Item> selection() {
		List<Item> items = new ArrayList<Item>();
		File[] files = folder.listFiles(File::isFile);
		if (files == null) return items;
		Arrays.sort(files);
		for (File f : files) {
			if (!DicomFileUtilities.isDicomOrAcrNemaFile(f)) continue;
			try {
				AttributeList tags = new AttributeList();
				tags.read(f, TagFromName.PixelData);
				items.add(new Item(f.getAbsolutePath(), tags));
			} catch (IOException | DicomException e) {
				System.err.println("skipped " + f + " : " + e.getMessage());
			}
		}
		return items;
	}

	/** 1 when every selected file is BREAST-MAMMOUS, -1 when nothing is selected, otherwise 0. */
	@Override
	public int plugin_isMammousN() throws RemoteException {
		List<Item> items = selection();
		if (items.isEmpty()) return -1;
		for (Item it : items) {
			String bodypart = Attribute.getSingleStringValueOrEmptyString(it.tags(), TagFromName.BodyPartExamined).trim();
			if (!"BREAST-MAMMOUS".equalsIgnoreCase(bodypart)) return 0;
		}
		return 1;
	}

	/** The largest SeriesNumber of the selection, 0 when there is none. */
	@Override
	public int plugin_getMaxSeriesNo() throws RemoteException {
		int max = 0;
		for (Item it : selection())
			max = Math.max(max, Attribute.getSingleIntegerValueOrDefault(it.tags(), TagFromName.SeriesNumber, 0));
		return max;
	}

	/** One map for the selection, Integer keys 0..n-1 to the file paths; an empty list when nothing is selected. */
	@Override
	public List<Map<Object, Object>> plugin_getDicomPathList() throws RemoteException {
		List<Map<Object, Object>> result = new ArrayList<Map<Object, Object>>();
		List<Item> items = selection();
		if (items.isEmpty()) return result;
		Map<Object, Object> paths = new HashMap<Object, Object>();
		for (int i = 0; i < items.size(); i++)
			paths.put(Integer.valueOf(i), items.get(i).path());
		result.add(paths);
		return result;
	}

	@Override
	public void plugin_isABUSOpened(boolean abus) throws RemoteException {
		System.out.println("isABUSOpened " + abus);
	}

	// ---- not called by the plug-in ----
	private static RemoteException notServed(String what) {
		return new RemoteException(what + " is not served by the mView stand-in");
	}
	@Override public String plugin_getStdinstuid() throws RemoteException { throw notServed("plugin_getStdinstuid"); }
	@Override public String plugin_getPatientSex() throws RemoteException { throw notServed("plugin_getPatientSex"); }
	@Override public String plugin_getPatientAge() throws RemoteException { throw notServed("plugin_getPatientAge"); }
	@Override public String plugin_getRefPhysicianName() throws RemoteException { throw notServed("plugin_getRefPhysicianName"); }
	@Override public String plugin_getInstitutionName() throws RemoteException { throw notServed("plugin_getInstitutionName"); }
	@Override public String plugin_getManufacturer() throws RemoteException { throw notServed("plugin_getManufacturer"); }
	@Override public String plugin_getManufacturerModelname() throws RemoteException { throw notServed("plugin_getManufacturerModelname"); }
	@Override public String plugin_getPatientName() throws RemoteException { throw notServed("plugin_getPatientName"); }
	@Override public String plugin_getPatientId() throws RemoteException { throw notServed("plugin_getPatientId"); }
	@Override public String plugin_getModality() throws RemoteException { throw notServed("plugin_getModality"); }
	@Override public String plugin_getBodyPart() throws RemoteException { throw notServed("plugin_getBodyPart"); }
	@Override public String plugin_getStudyDate() throws RemoteException { throw notServed("plugin_getStudyDate"); }
	@Override public String plugin_getStudyTime() throws RemoteException { throw notServed("plugin_getStudyTime"); }
	@Override public String plugin_getStudyDescription() throws RemoteException { throw notServed("plugin_getStudyDescription"); }
	@Override public String plugin_getSeriesDescription() throws RemoteException { throw notServed("plugin_getSeriesDescription"); }
	@Override public List<LoadedReport> plugin_getUserReportToShow() throws RemoteException { throw notServed("plugin_getUserReportToShow"); }
	@Override public Map<String, String> plugin_getUserInfo() throws RemoteException { throw notServed("plugin_getUserInfo"); }
	@Override public Sz plugin_getPixelSpacing() throws RemoteException { throw notServed("plugin_getPixelSpacing"); }
	@Override public List<String> plugin_getListSrsinstuid() throws RemoteException { throw notServed("plugin_getListSrsinstuid"); }
	@Override public List<SerializableDicomImage> plugin_getDcmImgs(String srsinstuid) throws RemoteException { throw notServed("plugin_getDcmImgs"); }
	@Override public List<String> plugin_getListFilePath() throws RemoteException { throw notServed("plugin_getListFilePath"); }
	@Override public void plugin_clearUserReportToShow() throws RemoteException { throw notServed("plugin_clearUserReportToShow"); }
	@Override public Map<String, Object> plugin_getSelectedViewports2() throws RemoteException { throw notServed("plugin_getSelectedViewports2"); }
	@Override public void plugin_refrehWorklist(String pkid) throws RemoteException { throw notServed("plugin_refrehWorklist"); }
	@Override public Map<String, Object> plugin_GenerateDigitalSignature(String filepath, String pin) throws RemoteException { throw notServed("plugin_GenerateDigitalSignature"); }
	@Override public Map<String, Object> plugin_VerifyDigitalSignature(String filepath, String compare_file, String pin) throws RemoteException { throw notServed("plugin_VerifyDigitalSignature"); }
	@Override public List<String> plugin_getImagePathsFromMViewToMgAi() throws RemoteException { throw notServed("plugin_getImagePathsFromMViewToMgAi"); }
	@Override public List<BufferedImage> plugin_getBufferedImagesFromMViewToMgAi() throws RemoteException { throw notServed("plugin_getBufferedImagesFromMViewToMgAi"); }
	@Override public List<Map<String, Object>> plugin_getHistoryFromMViewToMgAi() throws RemoteException { throw notServed("plugin_getHistoryFromMViewToMgAi"); }
	@Override public List<String> plugin_getUsImagePathsFromMViewToMgAi_iView(String plugin_studyUid) throws RemoteException { throw notServed("plugin_getUsImagePathsFromMViewToMgAi_iView"); }
	@Override public List<String> plugin_getUsImagePathsFromMViewToMgAi_mView(String plugin_studyUid) throws RemoteException { throw notServed("plugin_getUsImagePathsFromMViewToMgAi_mView"); }
}

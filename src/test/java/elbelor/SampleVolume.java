/*
 * Loads the sample DICOM volume, makes its Seg3D the current segment of the shared Seg3DSet, and
 * builds its MPR view on a newly shown stage, so tests get a ready viewport. The constructor reads
 * the data set and derives the key. open then wires the segment, study model and layout view model
 * together, runs loadDcm on the calling thread, and does every scene step inside one fx call. apn,
 * stage and mvp are therefore null until open returns.
 */
package elbelor;

import static elbelor.FxThread.fx;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.abus3d.vm.LayoutViewModel3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.mod.StudyModel;
import elbelor.util.core.NumberUtil;
import elbelor.vtk.vtk3DUtil;

/**
 * The test resource abus_L_CC.dcm opened as Abus3DCtr opens a file: the current segment of
 * Seg3DSet, its MPR cell attached to a pane of the given size on a shown stage.
 */
public final class SampleVolume {
	public final File file;
	public final DcmDataSet ds;
	public final SegKey key;
	public final Seg3D seg;
	public final StudyModel smo = new StudyModel();
	public final LayoutViewModel3d lvm = new LayoutViewModel3d(null);
	public AnchorPane apn;
	public Stage stage;
	public ViewportMpr3d mvp;

	private SampleVolume() throws Exception {
		file = new File(SampleVolume.class.getResource("/samples/abus_L_CC.dcm").toURI());
		DcmVtkLib lib = new DcmVtkLib();
		lib.setFile(file);
		ds = lib.loadDataSet();
		// The key combines the view position for "L" and "CC", the series UID ("NoValue" when
		// absent), and series date and time joined by one space.
		key = new SegKey(vtk3DUtil.getmgViewPosition("L", "CC"), ds.findValue("SeriesInstanceUID", "NoValue"),
				ds.findValue("SeriesDate", "") + " " + ds.findValue("SeriesTime", ""), 1);
		seg = new Seg3D(key);
	}

	public static SampleVolume open(double w, double h) throws Exception {
		// Must come first: it loads the VTK libraries and starts the toolkit that the fx call
		// below needs.
		FxThread.start();
		SampleVolume s = new SampleVolume();
		Seg3DSet.getInstance().set(s.seg);
		// Seg3DSet is one shared instance, so each open changes the current key for every later
		// user in the same JVM.
		Seg3DSet.getInstance().setCurKey(s.key);
		s.smo.setStdinstuid(s.ds.findValue("StudyInstanceUID", ""));
		s.smo.getLocalPaths().add(s.file.getAbsolutePath());
		s.seg.setLayoutViewModel(s.lvm);
		s.lvm.setStudyModel(s.smo);
		// A false result from loadDcm fails the test here, before any scene is built.
		assertTrue(s.lvm.loadDcm(s.key, Enums.ImageSortType.none, Enums.MGSortType.none, null));
		fx(() -> {
			s.apn = new AnchorPane();
			s.apn.setPrefSize(w, h);
			s.stage = new Stage();
			s.stage.setScene(new Scene(s.apn, w, h));
			s.stage.show();
			assertTrue(s.lvm.loadMpr(s.file, s.apn, NumberUtil.safeCastInt(s.ds.findValue("SeriesNumber", "")), s.key, s.ds, s.apn, null));
			// The current viewport is read back only after loadMpr has succeeded.
			s.mvp = (ViewportMpr3d) s.lvm.getIvpCur();
			s.lvm.attachMprView(s.apn, s.smo, "Abus3D", 0, 0, w, h);
			s.lvm.onLoadMpr(s.mvp);
			s.mvp.finalImpl_fit();
			s.lvm.drawLcs(true);
		});
		return s;
	}
}

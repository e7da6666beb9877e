/*
 * Builds and runs a single 3D multiplanar layout. attachMprView creates one quad-type MPR cell on
 * a pane. loadDcm fills the study model with one series image per video frame from files whose
 * segment key matches. loadMpr adds and builds one viewport per series number and key, and
 * onLoadMpr sizes that viewport and hands it to its cell. The current cell and the current
 * viewport are always the first entries of their lists. Annotations live in a synchronized list
 * that a background loader thread also writes, and they are looked up by series number, instance
 * number and plane.
 */
package elbelor.abus3d.vm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import elbelor.abus3d.ctr.Abus3DCtr;
import elbelor.ams.AmGlobal;
import elbelor.ams.AnnMea;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.ProgressListener;
import elbelor.fx.MyFxController;
import elbelor.geom.Rc;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;
import elbelor.util.core.NumberUtil;
import elbelor.vm.IBaseLayoutCell;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.LayoutViewModelBase;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayoutViewModel3d extends LayoutViewModelBase {
	/**
	 * Annotations for this layout. Single calls are synchronized, but the list's iterator is not,
	 * so every loop below holds the list's lock explicitly.
	 */
	private final List<AnnMea> ams = Collections.synchronizedList(new ArrayList<>());

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public LayoutViewModel3d(MyFxController ownerCtr_) {
		super(ownerCtr_);

		// Starts in quad layout; changeMprCellType and the double-click toggle change it later.
		this.setCellType(LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD);
	}

	public void attachMprView(AnchorPane apn, StudyModel smo, String wkl, double x, double y, double w, double h) {
		super.setupMprView(apn, smo, wkl);

		// Only one cell, number 0, is created; getLcCur and resizeRelocate rely on it being the
		// first entry of lcs.
		LayoutCellMpr3d lc = new LayoutCellMpr3d(this, 0, this.cellType, false);
		lc.attach(apn, x, y, w, h);
		this.lcs.add(lc);

		lc.setPlaneOrder(0, 1, 2, 3);

		// The overridden attach copies the host pane geometry onto the grid pane before the base
		// attach runs.
		this.attach();
	}

	@Override
	public boolean hasSrnVp(int srn) {
		// Matches on series number only; the segment key is not compared here, unlike the
		// duplicate check in loadMpr.
		for (IFinalViewport ivp : this.ivps) {
			if (ivp.getSrn() == srn)
				return true;
		}

		return false;
	}

	@Override
	protected void attach() {
		// The grid pane takes the host pane's position and preferred size so that it lies exactly
		// over it.
		this.gridApn.setLayoutX(this.apn.getLayoutX());
		this.gridApn.setLayoutY(this.apn.getLayoutY());
		this.gridApn.setPrefWidth(this.apn.getPrefWidth());
		this.gridApn.setPrefHeight(this.apn.getPrefHeight());

		super.attach();
	}

	public void refreshAm() {
		this.resetAm();
	}

	public void changeMprCellType(LayoutCellMprBase.MPRCELL_TYPE celltype) {
		// The previous layout is saved only when entering full mode, so a double-click can return
		// to it; switching between non-full layouts leaves the saved value alone.
		if (celltype == LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL)
			this.cellTypeBeforeFull = this.getCellType();

		for (IBaseLayoutCell lc : this.lcs) {
			LayoutCellMpr3d lcm = (LayoutCellMpr3d) lc;
			lcm.chageMprCellType(celltype);
		}

		// The stored type is updated only after every cell has switched.
		this.cellType = celltype;
	}

	@Override
	public void detach() {
		// Only the current (first) viewport's 3D pane is closed and taken off the host pane before
		// the base detach.
		IFinalViewport ivp = this.getIvpCur();
		if (ivp instanceof ViewportMpr3d) {
			log.trace("Remove 3dPane");
			((ViewportMpr3d) ivp).get3DPane().close();
			apn.getChildren().remove(((ViewportMpr3d) ivp).get3DPane());
		}

		super.detach();
	}

	@Override
	public IBaseLayoutCell getLcCur() {
		IBaseLayoutCell lc = null;
		if (!lcs.isEmpty())
			lc = lcs.getFirst();

		return lc;
	}

	@Override
	public IFinalViewport getIvpCur() {
		IFinalViewport ivp = null;
		if (!ivps.isEmpty())
			ivp = ivps.getFirst();

		return ivp;
	}

	/**
	 * Keeps only video files whose key (view position, series UID, series date-time, instance
	 * number) equals key, and expands each into per-frame images that are sorted and appended to
	 * the study model. Returns false when there is no study model, a matching file is not video,
	 * or an exception occurs. On cancel it returns true without adding anything. Progress example:
	 * 3 files, one with a different key and one with 5 frames, gives a total of 3 - 1 + 4 = 6.
	 */
	public Boolean loadDcm(SegKey key, Enums.ImageSortType sorttype, Enums.MGSortType mgsorttype,
			ProgressListener listener) {
		try {
			if (null == smo)
				return false;

			this.clearVps();

			List<String> fpaths = smo.getLocalPaths();

			loadCntProp.set(0);
			loadTotProp.set(fpaths.size());

			List<SeriesImageModel> listSi = new ArrayList<>();
			List<String> listSopUid = new ArrayList<>();

			int fileNum = 0;
			for (var fpath : fpaths) {
				loadCntProp.set(fileNum);

				// Returning here discards listSi, so a cancelled load leaves the study model's
				// images untouched.
				if (cancelFlag) {
					return true;
				}

				// Annotation files are skipped but, unlike other skipped files, are not subtracted
				// from the progress total.
				if (fpath.toLowerCase().endsWith(".ann")) {
					fileNum++;
					continue;
				}

				File f = new File(fpath);
				if (f.exists()) {
					DcmVtkLib dcmVtk = new DcmVtkLib();
					dcmVtk.setFile(f);

					if (dcmVtk.isValid()) {
						DcmDataSet ds = dcmVtk.loadDataSet();

						String sopinstuid = ds.findValue("SOPInstanceUID", "");
						String laterality = ds.findValue("ImageLaterality", "");
						String position = ds.findValue("ViewPosition", "");
						Enums.MGViewPosition mgViewPosition = vtk3DUtil.getmgViewPosition(laterality, position);

						String srsinstuid = ds.findValue("SeriesInstanceUID", "NoValue");
						String srsdatetime = ds.findValue("SeriesDate", "") + " " + ds.findValue("SeriesTime", "");
						// With no series date and no series time the value is " ", which isBlank
						// treats as blank, so study date and time are used instead.
						if (srsdatetime.isBlank())
							srsdatetime = ds.findValue("StudyDate", "") + " " + ds.findValue("StudyTime", "");
						int instanceNo = NumberUtil.safeCastInt(ds.findValue("InstanceNumber", "0"));
						SegKey curkey = new SegKey(mgViewPosition, srsinstuid, srsdatetime, instanceNo);

						if (!curkey.equals(key)) {
							fileNum++;
							loadTotProp.set(loadTotProp.get() - 1);
							continue;
						}

						// A SOP instance already loaded from another path is skipped, so each
						// instance is loaded once.
						if (listSopUid.contains(sopinstuid)) {
							fileNum++;
							loadTotProp.set(loadTotProp.get() - 1);
							continue;
						}

						listSopUid.add(sopinstuid);

						String stdinstuid = smo.getStdinstuid();
						String refPhysicianName = ds.findValue("ReferringPhysicianName", ""),
								operator = ds.findValue("OperatorsName", ""),
								institutionName = ds.findValue("InstitutionName", "");
						int srn = NumberUtil.safeCastInt(ds.findValue("SeriesNumber", "")), iin = NumberUtil
								.safeCastInt(ds.findValue("InstanceNumber", ""));

						List<DicomImage> dcmImgs = null;
						boolean bLoadVideo = false;

						// One matching non-video file aborts the whole load, discarding the images
						// gathered so far.
						if (!ds.IsVideoDicom()) {
							if (listener != null)
								listener.failed("This is is no MammouS2 DICOM file. ( no MPEG )");
							return false;
						}

						bLoadVideo = true;
						// Each video is decoded into its own newly created temporary directory.
						dcmImgs = dcmVtk.loadVideo(ds, Files.createTempDirectory("video").toAbsolutePath().toString(),
								true, listener);

						// A video that yields no frames is dropped and removed from the progress
						// total.
						if (dcmImgs == null) {
							fileNum++;
							loadTotProp.set(loadTotProp.get() - 1);
							continue;
						}

						// Adds frames minus one because the file itself was already counted once.
						if (dcmImgs.size() > 1)
							loadTotProp.set(loadTotProp.get() + dcmImgs.size() - 1);

						// one series image per video frame, numbered on from the instance number
						for (DicomImage dcmImg : dcmImgs) {
							SeriesImageModel si = new SeriesImageModel(stdinstuid, srsinstuid, sopinstuid, srn, iin,
									mgViewPosition, fpath);
							si.setDcmImg(dcmImg);
							si.setExternalPath(dcmVtk.getExternalPath());

							listSi.add(si);

							// bLoadVideo is always true at this point, so frames are numbered
							// consecutively: instance 4 with 3 frames gives 4, 5 and 6.
							if (bLoadVideo)
								iin++;
						}

						// Study-level fields are overwritten by each matching file, so the last
						// one wins.
						smo.setRefPhysicianName(refPhysicianName);
						smo.setOperatorName(operator);
						smo.setInstitutionName(institutionName);
						smo.setStudyDescription(ds.findValue("StudyDescription", ""));
						smo.setSeriesDescription(ds.findValue("SeriesDescription", ""));
						smo.setManufacturer(ds.findValue("Manufacturer", ""));
						smo.setManufacturerModelName(ds.findValue("ManufacturerModelName", ""));
					}
				}

				// Besides the collection after every file, an extra one is requested whenever the
				// file index is a multiple of 100.
				if (fileNum % 100 == 0) {
					System.gc();
				}

				fileNum++;
				System.gc();
			}

			sortStudyModelList(listSi, sorttype, mgsorttype);

			loadCntProp.set(0);
			for (var si : listSi) {
				smo.getSis().add(si);
			}

			// A difference between the study's expected image count and the number loaded goes to
			// standard error; a match is only traced.
			String str_cnt = String.format("image count : %d / loaded count : %d", smo.getImgcnt(), listSi.size());
			if (smo.getImgcnt() != listSi.size())
				System.err.println(str_cnt);
			else
				log.trace(str_cnt);

			System.gc();
		} catch (Exception e) {
			log.trace("load dicom : " + e.getMessage());
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Rejects the call when there is no study model or a viewport with the same series number and
	 * key already exists. Otherwise it creates a viewport with full 0 to 100 rectangles,
	 * configures it from dds and starts createMpr. It returns true once creation has started, not
	 * when it finishes.
	 */
	public boolean loadMpr(File file, AnchorPane apn, int srn, SegKey key, DcmDataSet dds, AnchorPane mprViewPane,
			ProgressListener lsnr) {
		if (null == smo) {
			if (lsnr != null)
				lsnr.failed("StudyModel is empty");
			return false;
		}

		Iterator<IFinalViewport> itr = ivps.iterator();
		boolean exist = false;
		while (itr.hasNext()) {
			IFinalViewport ivp = itr.next();
			if (ivp.getSrn() == srn && ivp.getSegKey().equals(key)) {
				exist = true;
				break;
			}
		}

		if (exist) {
			if (lsnr != null)
				lsnr.failed("Viewport is empty");
			return false;
		}

		// The viewport number is the current count, so the first viewport gets 0 and matches cell
		// 0 when onLoadMpr looks it up.
		int vpn = ivps.size();
		ViewportMpr3d vp = new ViewportMpr3d(smo, vpn, srn, new Rc(0.0, 0.0, 100.0, 100.0),
				new Rc(0.0, 0.0, 100.0, 100.0), new Rc(0.0, 0.0, 100.0, 100.0), new Rc(0.0, 0.0, 100.0, 100.0));
		vp.updateFromDS(dds);

		// The viewport is added before it is built, so a repeated call for the same series and key
		// is rejected even while building is still in progress.
		ivps.add(vp);

		// Forwards every callback to lsnr, adding a "Create MPR" message on begin and a trace on
		// failure; run returns true whatever lsnr returns.
		vp.createMpr(new ProgressListener() {
			@Override
			public void beg() {
				if (lsnr != null) {
					lsnr.beg();
					lsnr.information("Create MPR");
				}
			}

			@Override
			public boolean run(double cur) {
				if (lsnr != null)
					lsnr.run(cur);
				return true;
			}

			@Override
			public void succeeded(Object result) {
				if (lsnr != null)
					lsnr.succeeded(result);
			}

			@Override
			public void failed(String reason) {
				log.trace("create mpr failed : " + reason);
				if (lsnr != null)
					lsnr.failed(reason);
			}

			@Override
			public void cancelled() {
				if (lsnr != null)
					lsnr.cancelled();
			}

			@Override
			public void information(String message) {
				if (lsnr != null)
					lsnr.information(message);
			}
		});

		return true;
	}

	/**
	 * Sizes the built viewport to the host pane, gives it to the cell whose number equals its
	 * viewport number, then redraws the current cell, which happens even when mprvp is null.
	 */
	public void onLoadMpr(ViewportMpr3d mprvp) {
		if (mprvp != null) {
			if (apn != null) {
				double w = apn.getPrefWidth(), h = apn.getPrefHeight();
				mprvp.finalImpl_resize(w, h, true);
			}

			int vpn = mprvp.getVpn();
			IBaseLayoutCell lc = this.getLc(vpn);
			if (lc != null)
				lc.setIvp(mprvp, true);
		}

		updateVpCur();
	}

	@Override
	public void resizeVps() {
		// Every viewport gets the host pane's preferred size, with false as the last argument,
		// where onLoadMpr passes true.
		double w = apn.getPrefWidth(), h = apn.getPrefHeight();

		Iterator<IFinalViewport> ivpitr = ivps.iterator();
		while (ivpitr.hasNext()) {
			IFinalViewport vp = ivpitr.next();
			vp.finalImpl_resize(w, h, false);
		}
	}

	@Override
	protected void onDrawGrid(List<Node> listNode, double cw, double ch) {
	}

	public void resizeRelocate(double x, double y, double w, double h) {
		// Exact double comparison; any change, however small, goes through the full resize.
		if (gridApn.getLayoutX() == x && gridApn.getLayoutY() == y && gridApn.getPrefWidth() == w
				&& gridApn.getPrefHeight() == h)
			return;

		// Viewports are resized from the host pane size, not from w and h; the cell and grid pane
		// then take the new bounds before refresh.
		this.resizeVps();
		if (0 < this.lcs.size()) {
			this.lcs.get(0).resizeRelocate(x, y, w, h);
		}

		gridApn.setLayoutX(x);
		gridApn.setLayoutY(y);
		gridApn.setPrefWidth(w);
		gridApn.setPrefHeight(h);

		this.refresh();
	}

	@Override
	protected void onMouseUp(MouseEvent e) {
	}

	@Override
	protected void onMouseDblClick(MouseEvent e) {
		log.trace("onMouseDblClick");
		IBaseLayoutCell lc = getLcCur();
		// The layout toggle runs before the event reaches the cell.
		this.onMouseDblClick_ToggleFull(lc);
		if (lc != null)
			lc.onMouseDblClick(e);
	}

	protected void onMouseDblClick_ToggleFull(IBaseLayoutCell lc) {
		// Requires the exact class LayoutCellMpr3d, so subclasses do not toggle; the owner
		// controller is then cast to Abus3DCtr.
		if (lc != null && lc.getClass() == LayoutCellMpr3d.class && ownerCtr != null) {
			Abus3DCtr ctr3d = (Abus3DCtr) ownerCtr;
			if (ctr3d != null) {
				if (this.getCellType() == LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL) {
					if (this.cellTypeBeforeFull != null)
						ctr3d.changeLayoutCombobox_force(cellTypeBeforeFull);
				} else
					ctr3d.changeLayoutCombobox_force(LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL);
			}
		}

		// Temporary and pre-create annotation objects are cleared on every double-click, whether
		// or not the layout toggled.
		AmGlobal amg = AmGlobal.getInstance();
		amg.tempObjClear();
		amg.preCreateObjClear();

	}

	/**
	 * Returns the first annotation matching the viewport's series and instance numbers, ignoring
	 * plane, or null when none matches.
	 */
	public AnnMea getAnnMea(IFinalViewport ivp) {
		if (ivp == null)
			return null;

		AnnMea am = null;
		int srn = ivp.getSrn();
		int inn = ivp.getIin();

		synchronized (this.ams) {
			Iterator<AnnMea> itr = this.ams.iterator();
			while (itr.hasNext()) {
				AnnMea tmp = itr.next();
				if (tmp.getSrn() == srn && tmp.getIin() == inn) {
					am = tmp;
					break;
				}
			}
		}

		return am;
	}

	public DcmDataSet getCurrentDs() {
		IFinalViewport ivp = this.getIvpCur();
		return ivp != null ? ivp.getCurrentSi().getDs() : null;
	}

	/**
	 * Finds the image by case-insensitive SOP UID, then the viewport whose series and instance
	 * numbers equal that image's series and image numbers. Returns null if either search fails.
	 */
	public IFinalViewport findIvpBySOPInstUid(String sopInstUid) {
		SeriesImageModel curSim = null;
		List<SeriesImageModel> sims = this.smo.getSis().getSims();
		for (SeriesImageModel sim : sims) {
			if (sim.getSopinstuid().compareToIgnoreCase(sopInstUid) == 0) {
				curSim = sim;

				break;
			}
		}

		if (curSim == null)
			return null;

		IFinalViewport findIvp = null;
		Iterator<IFinalViewport> ivpitr = ivps.iterator();
		while (ivpitr.hasNext()) {
			IFinalViewport ivp = ivpitr.next();
			if (ivp.getSrn() == curSim.getSrsno() && ivp.getIin() == curSim.getImgno()) {
				findIvp = ivp;

				break;
			}
		}

		return findIvp;
	}

	public void updateVpCur() {
		IBaseLayoutCell lc = this.getLcCur();
		if (lc != null) {
			lc.draw(true);
		}
	}

	@Override
	public List<AnnMea> getAms() {
		return ams;
	}

	@Override
	public void relaseAms() {
		// delAll runs on each annotation under the lock; the clear afterwards is a separate
		// synchronized call.
		synchronized (this.ams) {
			Iterator<AnnMea> itr = this.ams.iterator();
			while (itr.hasNext()) {
				AnnMea am = itr.next();
				am.delAll();
			}
		}

		this.ams.clear();
	}

	@Override
	public void addAm(AnnMea am) {
		this.ams.add(am);
	}

	@Override
	public void delAm(AnnMea am) {
		this.ams.remove(am);
	}

	@Deprecated
	public void loadAms() {
		// Loading starts only when the list is empty, on a daemon thread so it does not keep the
		// application alive.
		if (this.ams.isEmpty()) {
			Thread tr = new Thread(new Runnable() {
				@Override
				public void run() {
					LayoutViewModel3d.this.ams.clear();

					log.trace("LayoutViewModel loadAms smo.getStdinstuid(): " + LayoutViewModel3d.this.smo.getStdinstuid());

					String lamdir = "";
					try {
						lamdir = Files.createTempDirectory("ams").toAbsolutePath().toString();
					} catch (IOException e) {
						e.printStackTrace();
					}

					List<AnnMea> loads = AmGlobal.loadAms_legacy_imp(LayoutViewModel3d.this.wkl,
							LayoutViewModel3d.this.smo.getStdinstuid(), lamdir);
					if (!loads.isEmpty())
						LayoutViewModel3d.this.ams.addAll(loads);

					// resetAm is posted to the JavaFX thread because this code runs on the
					// background thread.
					Platform.runLater(() -> {
						LayoutViewModel3d.this.resetAm();
					});
				}
			});

			tr.setDaemon(true);
			tr.start();
		}
	}

	@Override
	public AnnMea findAm(int srn, int iin, ViewportMpr.MPRPLANE pln, SegKey segKey) {
		synchronized (this.ams) {
			Iterator<AnnMea> itr = ams.iterator();
			while (itr.hasNext()) {
				AnnMea am = itr.next();
				if (am.getSrn() == srn && am.getIin() == iin && am.getPln() == pln)
					return am;
			}
		}

		return null;
	}
}

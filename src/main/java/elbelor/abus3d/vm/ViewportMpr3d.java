/*
 * Runs a 3D VTK pane beside the three MPR sub-viewports inherited from ViewportMpr, for one image
 * series. updateFromDS reads pixel spacing, slice thickness and series identity from the DICOM
 * dataset, builds the SegKey that finds this viewport's Seg3D in the Seg3DSet singleton, and gives
 * the sub-viewports a uniform resampled spacing. After the MPR is built, createMpr_postprocess
 * reads private tags into that Seg3D: a JSON block with nipple and axilla points, and binary STL
 * data for the breast model. The attach and detach methods put volume, model, nipple, cursor and
 * overlay text actors on the pane or take them off, gated by Seg3DSet visibility flags. The
 * position setters move the 3D cursor and refresh the pane and the mass text, and the layout
 * methods place the pane inside rc3d with a 5-pixel gap on each side.
 */
package elbelor.abus3d.vm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.StringTokenizer;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import elbelor.abus3d.dcm.MprVtkLib3d;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.dcm.DcmDataElement;
import elbelor.dcm.DcmDataSet;
import elbelor.etc.ProgressListener;
import elbelor.geom.Rc;
import elbelor.mod.StudyModel;
import elbelor.util.core.NumberUtil;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.MyFxVtkPane;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkImageData;
import vtk.vtkProp3D;
import vtk.vtkTextActor;
import vtk.vtkTextProperty;

/**
 * 3 direction MPR view + 3D vtk display
 */
public class ViewportMpr3d extends ViewportMpr {
	protected static Logger log = LoggerFactory.getLogger(ViewportMpr3d.class);

	/**
	 * Single 3D pane that every attach, detach, layout and refresh method below works on.
	 */
	private final MyFxVtkPane pn3d = new MyFxVtkPane();
	/**
	 * Area for the 3D pane; fit, finalImpl_fit and Abus3dFit skip pane layout while it is null.
	 */
	protected Rc rc3d = null;

	/**
	 * Created lazily and then reused, so that update3DPane can change the text of the actor that
	 * attachOverlayActor already added to the pane.
	 */
	vtkTextActor textactorInfo = null;  // text actor for mass info

	/**
	 * Replaces mprVtk with an MprVtkLib3d after the base constructor runs; the casts in
	 * updateFromDS and getVolumeActor depend on it keeping that type.
	 */
	public ViewportMpr3d(StudyModel smo, int vpn, int srn, Rc rcxy, Rc rcyz, Rc rczx, Rc rc3d) {
		super(smo, vpn, srn, rcxy, rcyz, rczx);
		mprVtk = new MprVtkLib3d();
		this.rc3d = rc3d;
	}

	public Rc getRc3D() {
		return rc3d;
	}

	/**
	 * reset ds related params from dcmdataset of current instance
	 *
	 * @param ds DcmDataSet
	 */
	@Override
	public void updateFromDS(DcmDataSet ds) {
		// DICOMのPixel Spcingの取り出し
		// 0028 0030 Pixel Spacing 実寸
		String pxlspc = ds.findValue("PixelSpacing", "");
		// Optional third PixelSpacing token; it becomes the thickness only when neither
		// SliceThickness nor SpacingBetweenSlices is present.
		double dThickness = 0.0;
		if (!pxlspc.isEmpty()) {
			// Splits on backslash or comma, so "0.2\0.073" gives sx = "0.2" (used for x) and sy =
			// "0.073" (used for y).
			StringTokenizer st = new StringTokenizer(pxlspc, "\\,");
			int stCnt = st.countTokens();
			// A single-token value is ignored and both spacings fall back to 0.1.
			if (stCnt > 1) {
				String sx = null;
				String sy = null;
				String tk = null;
				if (st.hasMoreTokens()) {
					sx = st.nextToken();
				}
				if (st.hasMoreTokens()) {
					sy = st.nextToken();
				}
				if (st.hasMoreTokens()) {
					tk = st.nextToken();
				}
				pxlspc_x = NumberUtil.safeCastDouble(sx);
				pxlspc_y = NumberUtil.safeCastDouble(sy);
				// An exact 0 becomes 0.1, the same default as the single-token case; negative
				// values pass through unchanged.
				pxlspc_x = pxlspc_x == 0.0 ? 0.1 : pxlspc_x;
				pxlspc_y = pxlspc_y == 0.0 ? 0.1 : pxlspc_y;
				if (tk != null) {
					dThickness = NumberUtil.safeCastDouble(tk);
					// A negative third token is clamped to 0, and the fallback at the end then
					// ignores it because it needs a value above 0.
					dThickness = dThickness <= 0.0 ? 0.0 : dThickness;
				}
			} else {
				pxlspc_x = 0.1;
				pxlspc_y = 0.1;
			}
		} else {
			// Used only when PixelSpacing is absent; if a delta is missing, the matching pxlspc
			// field keeps whatever value it held before.
			String strPhysicalDeltaX = ds.findValue("PhysicalDeltaX", "");
			String strPhysicalUnitsX = ds.findValue("PhysicalUnitsXDirection", "");
			String strPhysicalDeltaY = ds.findValue("PhysicalDeltaY", "");
			String strPhysicalUnitsY = ds.findValue("PhysicalUnitsYDirection", "");

			// units "3" : cm -> mm
			double dUnitMultX = 1.0;
			double dUnitMultY = 1.0;
			if (!strPhysicalUnitsX.isEmpty() && strPhysicalUnitsX.equals("3")) {
				dUnitMultX = 10.0;
			}
			if (!strPhysicalUnitsY.isEmpty() && strPhysicalUnitsY.equals("3")) {
				dUnitMultY = 10.0;
			}

			// Example: PhysicalDeltaX "0.01" with units "3" gives 0.01 * 10 = 0.1 mm.
			if (!strPhysicalDeltaX.isEmpty()) {
				pxlspc_x = NumberUtil.safeCastDouble(strPhysicalDeltaX) * dUnitMultX;
				pxlspc_x = pxlspc_x == 0.0 ? 0.1 : pxlspc_x;
			}
			if (!strPhysicalDeltaY.isEmpty()) {
				pxlspc_y = NumberUtil.safeCastDouble(strPhysicalDeltaY) * dUnitMultY;
				pxlspc_y = pxlspc_y == 0.0 ? 0.1 : pxlspc_y;
			}
		}
		// SliceThickness wins, and SpacingBetweenSlices is read only when it is empty; if both are
		// empty and dThickness is 0, thickness keeps its previous value.
		String slicethk = ds.findValue("SliceThickness", "");
		if (slicethk.isEmpty()) {
			slicethk = ds.findValue("SpacingBetweenSlices", "");
		}
		if (!slicethk.isEmpty()) {
			thickness = NumberUtil.safeCastDouble(slicethk);
			// A zero thickness becomes 1.0, unlike zero spacing, which becomes 0.1.
			thickness = thickness == 0.0 ? 1.0 : thickness;
		} else if (dThickness > 0.0) {
			thickness = dThickness;
		}

		// Breast Imager
		String strBodypart = ds.findValue("BodyPartExamined", "");
		// Only an exact case-insensitive match sets the flag; any other or empty body part clears
		// it.
		bIsMammous2Data = (strBodypart.compareToIgnoreCase("BREAST-MAMMOUS") == 0);

		// Image Laterality : (0020 0062)
		// View Position : (0018 5101)
		String laterality = ds.findValue("ImageLaterality", "");
		String position = ds.findValue("ViewPosition", "");
		Enums.MGViewPosition type = vtk3DUtil.getmgViewPosition(laterality, position);

		String srsinstuid = ds.findValue("SeriesInstanceUID", "NoValue");
		String srsdatetime = ds.findValue("SeriesDate", "") + " " + ds.findValue("SeriesTime", "");  // (0008,0021) (0008,0031)
		// With both SeriesDate and SeriesTime empty, the joined string is " ", which isBlank
		// catches, so study date and time are used instead.
		if (srsdatetime.isBlank()) {
			srsdatetime = ds.findValue("StudyDate", "") + " " + ds.findValue("StudyTime", ""); // (0008,0020) (0008,0030)
		}
		int instanceNo = NumberUtil.safeCastInt(ds.findValue("InstanceNumber", "0"));   // (0020,0013)

		// Every Seg3DSet lookup below uses this key, so updateFromDS must run before the attach
		// methods, readMammuS2PrivateTags or the position setters.
		setSegKey(new SegKey(type, srsinstuid, srsdatetime, instanceNo));

		MprVtkLib3d mvi3d = (MprVtkLib3d) mprVtk;
		if (mvi3d != null) {
			mvi3d.setSegKey(getSegKey());
		}

		// propagate resampled pixel spacing to the sub viewports
		double resampleScale = vtk3DUtil.getResampleScale(getPixelSpacingX(), getPixelSpacingY(), getSliceThickness());
		// Every sub-viewport gets isotropic spacing 1/resampleScale; for example, a scale of 5
		// gives 0.2 for x, y and thickness. It is set before each sub-viewport's own updateFromDS
		// call.
		double pixelSpacing = 1.0 / resampleScale;
		if (getVpXy() != null) {
			getVpXy().setPixelSpacingX(pixelSpacing);
			getVpXy().setPixelSpacingY(pixelSpacing);
			getVpXy().setSliceThickness(pixelSpacing);
			getVpXy().updateFromDS(ds);
		}
		if (getVpYz() != null) {
			getVpYz().setPixelSpacingX(pixelSpacing);
			getVpYz().setPixelSpacingY(pixelSpacing);
			getVpYz().setSliceThickness(pixelSpacing);
			getVpYz().updateFromDS(ds);
		}
		if (getVpZx() != null) {
			getVpZx().setPixelSpacingX(pixelSpacing);
			getVpZx().setPixelSpacingY(pixelSpacing);
			getVpZx().setSliceThickness(pixelSpacing);
			getVpZx().updateFromDS(ds);
		}
	}


	public MyFxVtkPane get3DPane() {
		return pn3d;
	}


	// attach / detach of 3D view actors
	public void attachVolumeActor() {
		// Each attach method returns at once when its Seg3DSet visibility flag is off, and adds
		// nothing when the actor getter returns null because there is no volume or no Seg3D.
		if (!Seg3DSet.getInstance().getVisibleVolume()) {
			return;
		}
		vtkProp3D volumeActor = getVolumeActor();
		if (volumeActor != null) {
			pn3d.addMainActor(volumeActor);
		}
	}

	public void attach3DCursorActor() {
		if (!Seg3DSet.getInstance().getVisible3DCursor()) {
			return;
		}
		// The cursor bounds are reset to the volume bounds on every attach.
		Optional<Seg3D> s = Seg3DSet.getInstance().get(getSegKey());
		if (s != null && s.isPresent()) {
			s.get().getCursor().SetModelBounds(getVolume().GetBounds());
			double[] pos = s.get().getCursor().GetFocalPoint();
			// A focal point at exactly (0,0,0) is treated as unset and moved to the volume centre.
			if (pos[0] == 0. && pos[1] == 0. && pos[2] == 0.) {
				s.get().getCursor().SetFocalPoint(getVolume().GetCenter());
			}
			pn3d.addSubActor(s.get().getCursorActor());
		}
	}

	public void attachModelActor() {
		// The model actor is the Seg3D breast model and goes on the main actor list; nipple and
		// cursor actors go on the sub-actor list.
		if (!Seg3DSet.getInstance().getVisibleModel()) {
			return;
		}
		vtkProp3D surfaceActor = getModelActor();
		if (surfaceActor != null) {
			pn3d.addMainActor(surfaceActor);
		}
	}

	public void attachNippleActor() {
		if (!Seg3DSet.getInstance().getVisibleNipple()) {
			return;
		}

		vtkProp3D nippleActor = getNippleActor();
		if (nippleActor != null) {
			pn3d.addSubActor(nippleActor);
		}
	}

	/**
	 * Fills textactorInfo with the current mass summary, or blanks it when there is no Seg3D or no
	 * current item; adding the actor to the pane is left to attachOverlayActor.
	 */
	protected void updateOverlayInformation() {
		Optional<Seg3D> seg3d = Seg3DSet.getInstance().get(getSegKey());
		if (seg3d != null && !seg3d.isEmpty()) {
			Seg3DItem item = seg3d.get().getCurItem();
			if (item == null) {
				if (textactorInfo != null) {
					textactorInfo.SetInput("");
				}
				return;
			}

			// Lines are joined with CRLF, for example "[Mass information]\r\nname : A\r\nlongest :
			// 12.30 mm" and so on.
			StringJoiner sj = new StringJoiner("\r\n");
			sj.add("[Mass information]");
			sj.add(String.format("name : %s", item.getName()));
			sj.add(String.format("longest : %.2f mm", item.getLongAxis()));
			sj.add(String.format("shortest : %.2f mm", item.getShortAxis()));
			sj.add(String.format("distance : %.2f mm", item.getDistanceFromNipple(null)));
			sj.add(String.format("position : %s", item.getPositionString(null)));

			if (textactorInfo == null) {
				textactorInfo = new vtkTextActor();
			}
			textactorInfo.SetInput(sj.toString());
		} else {
			if (textactorInfo != null) {
				textactorInfo.SetInput("");
			}
		}

	}

	public void attachOverlayActor() {

		// An Undefined view position clears all overlay text and returns before the mass info is
		// set up; otherwise a new view-position label actor is created on each call.
		if (!Seg3DSet.getInstance().getVisibleOverlayText()) {
			return;
		}

		// Text Actorエリアの設定
		if (getSegKey().getType() == Enums.MGViewPosition.Undefined) {
			pn3d.clearOverlayTextActor();
			return;
		}
		Color textColor = Color.LIGHT_GRAY;
		vtkTextActor textactor = new vtkTextActor();
		textactor.SetInput(getSegKey().getType().toString());

		textactor.GetPositionCoordinate().SetCoordinateSystemToNormalizedDisplay();
		// Normalized display coordinates with right and top justification put the label's
		// top-right corner at 97% of the width and height.
		textactor.GetPositionCoordinate().SetValue(0.97, 0.97); // 右上

		vtkTextProperty tprop = textactor.GetTextProperty();
		tprop.SetFontFamilyToArial();
		tprop.ShadowOn();
		tprop.BoldOn();
		tprop.SetLineSpacing(1.2);
		tprop.SetFontSize(25); // 文字サイズ変更
		// Color.LIGHT_GRAY is 192,192,192, so each channel becomes 192/255 ≈ 0.753 in VTK's 0–1
		// range.
		tprop.SetColor(textColor.getRed() / 255., textColor.getGreen() / 255., textColor.getBlue() / 255.); // 色設定
		tprop.SetJustificationToRight();  // 右揃え
		tprop.SetVerticalJustificationToTop();  // 上揃え

		pn3d.addOverlayTextActor(textactor);

		// for seg infomation
		updateOverlayInformation();

		// Makes sure the info actor exists even with no current mass, so it is placed and added
		// with empty text and can be filled in later by update3DPane.
		if (textactorInfo == null) {
			textactorInfo = new vtkTextActor();
			textactorInfo.SetInput("");
		}
		textactorInfo.GetPositionCoordinate().SetCoordinateSystemToNormalizedDisplay();
		// With right and bottom justification, this anchors the text's lower-right corner near the
		// lower-right corner of the pane.
		textactorInfo.GetPositionCoordinate().SetValue(0.99, 0.01); // 右下

		vtkTextProperty tprop1 = textactorInfo.GetTextProperty();
		tprop1.SetFontFamilyToArial();
		tprop1.ShadowOn();
		tprop1.SetLineSpacing(1.2);
		tprop1.SetFontSize(20); // 文字サイズ変更
		tprop1.SetColor(textColor.getRed() / 255., textColor.getGreen() / 255., textColor.getBlue() / 255.); // 色設定
		tprop1.SetJustificationToRight();  // 右揃え
		tprop1.SetVerticalJustificationToBottom();  // 下揃え

		pn3d.addOverlayTextActor(textactorInfo);
	}

	/**
	 * Detach methods ignore the visibility flags and look up actors through the same getters as
	 * attach, so a null getter result means nothing is removed.
	 */
	public void detachVolumeActor() {
		vtkProp3D volumeActor = getVolumeActor();
		if (volumeActor != null) {
			pn3d.removeMainActor(volumeActor);
		}
	}

	public void detachModelActor() {
		vtkProp3D surfaceActor = getModelActor();
		if (surfaceActor != null) {
			pn3d.removeMainActor(surfaceActor);
		}
	}

	public void detachNippleActor() {
		vtkProp3D nippleActor = getNippleActor();
		if (nippleActor != null) {
			pn3d.removeSubActor(nippleActor);
		}
	}

	/**
	 * The cursor actor is removed only while a Seg3D is still registered for the current key.
	 */
	public void detach3DCursorActor() {
		Optional<Seg3D> s = Seg3DSet.getInstance().get(getSegKey());
		if (s != null && s.isPresent()) {
			vtkProp3D cursorActor = s.get().getCursorActor();
			if (cursorActor != null) {
				pn3d.removeSubActor(cursorActor);
			}
		}
	}

	/**
	 * Removes both the view-position label and the mass info actor.
	 */
	public void detachOverlayActor() {
		pn3d.clearOverlayTextActor();
	}

	// getters of prop3d
	private vtkProp3D getVolumeActor() {
		// Returns null before any volume exists; otherwise it returns the volume actor held by the
		// MprVtkLib3d.
		if (!mprVtk.hasVolume()) {
			return null;
		}
		MprVtkLib3d mvi3d = (MprVtkLib3d) mprVtk;
		if (mvi3d != null) {
			return mvi3d.getVolumeActor();
		}
		return null;
	}

	private vtkProp3D getModelActor() {
		// Optional.map yields empty when no Seg3D matches the key, and then null is returned.
		if (!mprVtk.hasVolume()) {
			return null;
		}
		Optional<Seg3D> seg = Seg3DSet.getInstance().get(getSegKey());
		return seg.map(Seg3D::getBreastModelActor).orElse(null);
	}

	private vtkProp3D getNippleActor() {
		if (!mprVtk.hasVolume()) {
			return null;
		}
		Optional<Seg3D> seg = Seg3DSet.getInstance().get(getSegKey());
		return seg.map(Seg3D::getNippleActor).orElse(null);
	}

	/**
	 * rc3d is stored before the base layout runs and is dereferenced without a null check, so
	 * callers must pass a non-null value. Example: w = 400, h = 300 gives a 390x290 pane at (x+5,
	 * y+5). Rendering is paused around the resize.
	 */
	public void resetVpsByRcs(Rc rcxy, Rc rcyz, Rc rczx, Rc rc3d) {
		this.rc3d = rc3d;
		super.resetVpsByRcs(rcxy, rcyz, rczx);
		if (pn3d == null) {
			return;
		}
		double GAP_3D = 5;
		// JavaFX pn
		pn3d.renderPause();
		pn3d.setSize((int) (rc3d.w - GAP_3D * 2), (int) (rc3d.h - GAP_3D * 2));
		pn3d.setLayoutX(rc3d.x + GAP_3D);
		pn3d.setLayoutY(rc3d.y + GAP_3D);

		pn3d.setPrefWidth(rc3d.w - GAP_3D * 2);
		pn3d.setPrefHeight(rc3d.h - GAP_3D * 2);
		pn3d.renderResume();

		// Queued on the JavaFX thread: a redraw plus a grid redraw for the MPR layout cell
		// registered under this key; a separate redraw is queued on the Swing thread.
		Platform.runLater(() -> {
			pn3d.updateImage();
			LayoutCellMprBase lcmpr = Seg3DSet.getInstance().getLayoutCellMpr(getSegKey());
			if (lcmpr != null) {
				lcmpr.drawMprGrid();
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				pn3d.updateImage();
			}
		});
	}

	@Override
	public void fit(boolean fitVertOnly) {
		// Same placement as resetVpsByRcs but without setSize; the camera reset is queued on the
		// Swing thread after the base fit.
		super.fit(fitVertOnly);
		if (rc3d != null) {
			double GAP_3D = 5;
			pn3d.setLayoutX(rc3d.x + GAP_3D);
			pn3d.setLayoutY(rc3d.y + GAP_3D);

			pn3d.setPrefWidth(rc3d.w - GAP_3D * 2);
			pn3d.setPrefHeight(rc3d.h - GAP_3D * 2);

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					pn3d.resetCamera();
				}
			});
		}
	}

	@Override
	public void finalImpl_fit() {
		log.trace("ViewportMpr3d.finalImpl_fit");

		// Like fit, but also redraws after the camera reset.
		super.finalImpl_fit();
		if (rc3d != null) {
			double GAP_3D = 5;
			pn3d.setLayoutX(rc3d.x + GAP_3D);
			pn3d.setLayoutY(rc3d.y + GAP_3D);

			pn3d.setPrefWidth(rc3d.w - GAP_3D * 2);
			pn3d.setPrefHeight(rc3d.h - GAP_3D * 2);

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					pn3d.resetCamera();
					pn3d.updateImage();
				}
			});
		}
	}


	/**
	 * ZoomFit for all 3D View
	 */
	public void Abus3dFit() {
		// Requests a zoom fit on all three MPR planes of this key's Seg3D, then places the pane as
		// fit does.
		log.trace("ViewportMpr.Abus3dFit");

		Optional<Seg3D> seg3D = Seg3DSet.getInstance().get(getSegKey());
		seg3D.ifPresent(s -> {
			s.setZoomfit(MPRPLANE.XY);
			s.setZoomfit(MPRPLANE.ZY);
			s.setZoomfit(MPRPLANE.XZ);
		});

		if (rc3d != null) {
			double GAP_3D = 5;
			pn3d.setLayoutX(rc3d.x + GAP_3D);
			pn3d.setLayoutY(rc3d.y + GAP_3D);

			pn3d.setPrefWidth(rc3d.w - GAP_3D * 2);
			pn3d.setPrefHeight(rc3d.h - GAP_3D * 2);

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					pn3d.resetCamera();
					pn3d.updateImage();
				}
			});
		}
	}

	@Override
	protected boolean createMpr_postprocess(ProgressListener lsnr) {
		// Skipped while the key is still SegKey.EMPTY, before updateFromDS has run; returns true
		// whether or not any tags were read.
		if (!getSegKey().equals(SegKey.EMPTY)) {
			Optional<Seg3D> seg3D = Seg3DSet.getInstance().get(getSegKey());
			seg3D.ifPresent(s -> {
				readMammuS2PrivateTags(s);
			});
		}
		return true;
	}


	public void readMammuS2PrivateTags(Seg3D seg3D) {

		// With a null argument, the Seg3D is looked up by the current key.
		if (seg3D == null) {
			Optional<Seg3D> s = Seg3DSet.getInstance().get(getSegKey());
			if (s != null && s.isPresent()) {
				seg3D = s.get();
			}
		}
		if (seg3D == null) {
			return;
		} else if (!getSegKey().equals(seg3D.getSegKey())) {
			return;
		}

		// Needs a valid first image, because the tags are read from its dataset.
		if (!hasImg() || !getImg(0).isValid()) {
			return;
		}
		DcmDataSet ds = getImgFirst().getDs();  // assuming all datasets have same series uid

		DcmDataElement dde = ds.find("0029", "0035");  // position of nipple
		// readViewEntities returns false for a missing tag, non-JSON content, or a required point
		// that was not found (including the axilla on MLO views); each of these sets the default
		// nipple.
		if (!readViewEntities(dde, seg3D)) {
			seg3D.setDefaultNipple(getVolume());
		}

		dde = ds.find("0029", "0036");  // binary data of model stl
		readBreastModel(dde, seg3D);
	}

	/**
	 * Writes the tag bytes to a temporary .stl file because setBreastModel takes a path, then
	 * deletes the file. The asserts run only when assertions are enabled.
	 */
	protected boolean readBreastModel(DcmDataElement dde, Seg3D seg3D) {
		if (dde == null) {
			return false;
		}

		assert dde.getGr().compareTo("0029") == 0;
		assert dde.getEl().compareTo("0036") == 0;

		Path temp = null;
		try {
			// If the temp file cannot be created, this returns false before anything is written.
			temp = Files.createTempFile("breast", ".stl");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		String absolutePath = temp.toString();
		try {
			OutputStream outputStream = new FileOutputStream(absolutePath);
			outputStream.write(dde.GetBinary());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without a volume the model is not loaded, but the temp file is still deleted.
		if (getVolume() != null) {
			seg3D.setBreastModel(absolutePath, getVolume().GetCenter());
		}
		File fileSTL = new File(absolutePath);
		// Deleted after setBreastModel returns, so loading must finish inside that call.
		fileSTL.delete();
		return true;
	}

	/**
	 * The asserts check the tag only when assertions are enabled.
	 */
	protected boolean readViewEntities(DcmDataElement dde, Seg3D seg3D) {
		if (dde == null) {
			return false;
		}

		assert dde.getGr().compareTo("0029") == 0;
		assert dde.getEl().compareTo("0035") == 0;
		boolean result = true;

		try {
			// The bytes are decoded with the platform default charset and trimmed before parsing.
			String jsonDataString = new String(dde.GetBinary());
			jsonDataString = jsonDataString.trim();
			JsonObject jsonObject = null;
			try {
				// Bad JSON, or JSON that is not an object (the cast fails), is caught here, leaves
				// jsonObject null, and leads to a false return.
				jsonObject = (JsonObject) JsonParser.parseString(jsonDataString);
			} catch (Exception e) {
				log.trace("Loaded string is not JSON format : " + e.getMessage());
				e.printStackTrace();
			}
			if (jsonObject == null || jsonObject.isJsonNull()) {
				log.warn("ViewportMpr3d.readViewEntities :  Loaded string is not JSON format");
				return false;
			}

			// current "model" format first, then legacy "view" format
			if (!readNipplePos(jsonObject, seg3D)) {
				// The legacy "view" layout is tried only when the "model" layout gives no nipple.
				if (!readNipplePos_legacy(jsonObject, seg3D)) {
					result = false;
				}
			}

			// Axilla points are required only for MLO view positions; other views can return true
			// without them.
			if (seg3D.getSegKey().getType().isMLO()) {
				if (!readAxillaPos(jsonObject, seg3D)) {
					if (!readAxillaPos_legacy(jsonObject, seg3D)) {
						result = false;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Only view entries with view_id 3 and layer_id 6 are searched; the first entity of type 10
	 * that has points supplies its first point. The first match returns true, and getVolume() must
	 * be non-null for the bounds.
	 */
	@Deprecated
	protected boolean readNipplePos_legacy(JsonObject jsonObject, Seg3D seg3D) {
		// "view"の隣の1つの"entities" にnipple, axillaがある(はず)
		if (!jsonObject.has("view")) {
			return false;
		}
		JsonArray view = jsonObject.getAsJsonArray("view");
		for (int n = 0; n < view.size(); n++) {
			JsonObject viewitem = view.get(n).getAsJsonObject();
			if (viewitem.has("view_id") && viewitem.get("view_id").getAsInt() == 3 && viewitem.has("layer_id") && viewitem.get("layer_id").getAsInt() == 6) {
				if (viewitem.has("entities")) {
					// Nipple
					JsonArray viewentities = viewitem.getAsJsonArray("entities");
					for (int m = 0; m < viewentities.size(); m++) {
						JsonObject viewentity = viewentities.get(m).getAsJsonObject();
						if (viewentity.has("type") && viewentity.get("type").getAsInt() == 10) {
							// Checked only when assertions are enabled; it does not filter
							// entities.
							assert viewentity.has("is_nipple") && viewentity.get("is_nipple").getAsBoolean();
							if (viewentity.has("points")) {
								JsonArray nipplepoints = viewentity.getAsJsonArray("points");
								if (nipplepoints.size() >= 1) {
									JsonObject nipplepoint = nipplepoints.get(0).getAsJsonObject();
									if (nipplepoint.has("point_x") && nipplepoint.has("point_y") && nipplepoint.has("point_z")) {
										double[] nipplePos = new double[3];
										nipplePos[0] = nipplepoint.get("point_x").getAsDouble();
										nipplePos[1] = nipplepoint.get("point_y").getAsDouble();
										nipplePos[2] = nipplepoint.get("point_z").getAsDouble();
										// Converts the stored point into volume coordinates using
										// the view position and the volume bounds before storing
										// it.
										nipplePos = vtk3DUtil.convertFromMammouS(getSegKey().getType(), nipplePos, getVolume().GetBounds());
										seg3D.setNipplePos(nipplePos, getVolume());
										return true;
									}
								}
							}
						}
					}  // for m
				}
			}
		}  // for n
		return false;
	}

	/**
	 * Takes the first "model" item whose nipple_3d has all three coordinates; items missing any of
	 * them are skipped.
	 */
	protected boolean readNipplePos(JsonObject jsonObject, Seg3D seg3D) {
		if (!jsonObject.has("model")) {
			return false;
		}
		
		JsonArray jaModel = jsonObject.getAsJsonArray("model");
		for (int n = 0; n < jaModel.size(); n++) {
			JsonObject joModelItem = jaModel.get(n).getAsJsonObject();
			if (joModelItem.has("nipple_3d")) {
				JsonObject nipplepoint = joModelItem.getAsJsonObject("nipple_3d");
				if (nipplepoint.has("point_x") && nipplepoint.has("point_y") && nipplepoint.has("point_z")) {
					double[] nipplePos = new double[3];
					nipplePos[0] = nipplepoint.get("point_x").getAsDouble();
					nipplePos[1] = nipplepoint.get("point_y").getAsDouble();
					nipplePos[2] = nipplepoint.get("point_z").getAsDouble();
					nipplePos = vtk3DUtil.convertFromMammouS(getSegKey().getType(), nipplePos, getVolume().GetBounds());
					seg3D.setNipplePos(nipplePos, getVolume());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unlike the nipple search, every view entry is scanned with no view_id or layer_id filter.
	 */
	protected boolean readAxillaPos_legacy(JsonObject jsonObject, Seg3D seg3D) {
		// "view"の隣の1つの"entities" にnipple, axillaがある(はず)
		if (!jsonObject.has("view")) {
			return false;
		}
		JsonArray view = jsonObject.getAsJsonArray("view");
		for (int n = 0; n < view.size(); n++) {
			JsonObject viewitem = view.get(n).getAsJsonObject();
			if (viewitem.has("entities")) {
				// axilla
				JsonArray viewentities = viewitem.getAsJsonArray("entities");
				for (int m = 0; m < viewentities.size(); m++) {
					JsonObject viewentity = viewentities.get(m).getAsJsonObject();
					// Needs an entity of type 10 with mpr_plane 3 and at least two points, and
					// uses the second point (index 1).
					if (viewentity.has("type") && viewentity.get("type").getAsInt() == 11 && viewentity.has("mpr_plane")
							&& viewentity.get("mpr_plane").getAsInt() == 3) {
						if (viewentity.has("points")) {
							JsonArray axillapoints = viewentity.getAsJsonArray("points");
							if (axillapoints.size() >= 2) {
								JsonObject axillapoint = axillapoints.get(1).getAsJsonObject();
								if (axillapoint.has("point_x") && axillapoint.has("point_y") && axillapoint.has("point_z")) {
									double[] axillaPos = new double[3];
									axillaPos[0] = axillapoint.get("point_x").getAsDouble();
									axillaPos[1] = axillapoint.get("point_y").getAsDouble();
									axillaPos[2] = axillapoint.get("point_z").getAsDouble();
									axillaPos = vtk3DUtil.convertFromMammouS(getSegKey().getType(), axillaPos, getVolume().GetBounds());
									seg3D.setAxillaPos(axillaPos);
									return true;
								}
							}
						}
					}
				}
			}
		}  // for n
		return false;
	}

	/**
	 * Same search as readNipplePos but for axilla_point; setAxillaPos is not given the volume.
	 */
	protected boolean readAxillaPos(JsonObject jsonObject, Seg3D seg3D) {
		if (!jsonObject.has("model")) {
			return false;
		}

		JsonArray jaModel = jsonObject.getAsJsonArray("model");
		for (int n = 0; n < jaModel.size(); n++) {
			JsonObject joModelItem = jaModel.get(n).getAsJsonObject();
			if (joModelItem.has("axilla_point")) {
				JsonObject axillapoint = joModelItem.getAsJsonObject("axilla_point");
				if (axillapoint.has("point_x") && axillapoint.has("point_y") && axillapoint.has("point_z")) {
					double[] axillaPos = new double[3];
					axillaPos[0] = axillapoint.get("point_x").getAsDouble();
					axillaPos[1] = axillapoint.get("point_y").getAsDouble();
					axillaPos[2] = axillapoint.get("point_z").getAsDouble();
					axillaPos = vtk3DUtil.convertFromMammouS(getSegKey().getType(), axillaPos, getVolume().GetBounds());
					seg3D.setAxillaPos(axillaPos);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The navigator receives raw positions, while the cursor focal point is divided by the
	 * resample scale of the volume spacing; for example, xpos 100 with scale 5 gives 20.
	 */
	private void update3DPane() {
		Optional<Seg3D> s = Seg3DSet.getInstance().get(getSegKey());
		if (s != null && s.isPresent()) {
			s.get().getNavigator().updatePos(xpos, ypos, zpos);

			vtkImageData vol = getVolume();
			double[] spacing = vol.GetSpacing();
			double resampleScale = vtk3DUtil.getResampleScale(spacing[0], spacing[1], spacing[2]);
			s.get().getCursor().SetFocalPoint(xpos / resampleScale, ypos / resampleScale, zpos / resampleScale);
			if (get3DPane() != null) {
				get3DPane().updateImage();
			}

		}
		// Runs even without a Seg3D, and in that case blanks the mass text.
		updateOverlayInformation();
	}

	@Override
	public void setXpos(int pos) {
		// The base setter runs first so that update3DPane reads the new xpos.
		super.setXpos(pos);

		update3DPane();
	}

	@Override
	public void setYpos(int pos) {
		// As in setXpos, ypos is updated before the 3D cursor moves.
		super.setYpos(pos);

		update3DPane();
	}

	@Override
	public void setZpos(int pos) {
		// As in setXpos, zpos is updated before the 3D cursor moves.
		super.setZpos(pos);

		update3DPane();
	}

}

package elbelor.vm;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmText;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAnchorPane;
import elbelor.fx.MyFxResizingTracker;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the MPR layout cell. The cell has four slots: the XY, YZ and ZX planes of one
 * ViewportMpr plus the 3D pane. Which plane sits in which slot is given by xyOdr, yzOdr, zxOdr
 * and dddOdr. Slot rectangles (planeRcs), press points (mouseclkpt) and the per-slot node lists
 * are indexed by slot.
 *
 * Planes are addressed two ways: by slot (0..3, the place on screen) and by plane type
 * (PLANE_XY, PLANE_YZ, PLANE_ZX, PLANE_3D). The XY plane shows the z slice, the YZ plane the x
 * slice and the ZX plane the y slice. Before rotation, the XY image runs x to the right and y
 * down, the YZ image z to the right and y down, and the ZX image x to the right and z down, one
 * pixel per slice index; some view positions mirror an axis (mirU, mirV).
 */
public abstract class LayoutCellMprBase implements IBaseLayoutCell {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * The order is fixed: MprLayoutCell indexes names and icons by ordinal (Quad, Orthogonal,
	 * Vertical Ladder, Horizontal Ladder, Full).
	 */
	public enum MPRCELL_TYPE { MPR_QUAD, MPR_ORTH, MPR_LADV, MPR_LADH, MPR_FULL }

	/**
	 * Section line held by the mouse. X, Y and Z are the lines that show the x, y and z slice on the
	 * selected plane; CROSS moves both lines of the selected plane to the pointer (SLP mode).
	 */
	public enum SECTLN { NONE, X, Y, Z, CROSS }

	/** Plane types returned by planeType(slot). */
	protected static final int PLANE_NONE = -1;
	protected static final int PLANE_XY = 0;
	protected static final int PLANE_YZ = 1;
	protected static final int PLANE_ZX = 2;
	protected static final int PLANE_3D = 3;

	/** A press within this many pixels of a section line grabs it. */
	protected static final double SECTLN_GAP = 5.0;

	/** One colour per plane: its border and the lines that show its slice on the other planes. */
	protected static final Color COLOR_XY = Color.rgb(64, 160, 255);
	protected static final Color COLOR_YZ = Color.rgb(255, 80, 80);
	protected static final Color COLOR_ZX = Color.rgb(80, 220, 80);
	protected static final Color COLOR_3D = Color.GRAY;
	protected static final Color COLOR_SEL = Color.YELLOW;

	protected LayoutViewModelBase vm = null;
	protected int lcn = 0;
	protected IFinalViewport ivp = null;
	protected MPRCELL_TYPE cellType = MPRCELL_TYPE.MPR_QUAD;
	protected boolean cellAlignRight = false;

	protected ContextMenu amCtxMenu = new ContextMenu();
	/** Body pane given to attach; every node of the cell is a child of it. */
	protected Pane opn = null;
	/** Transparent pane holding the cell's place and size; its size changes call onResize. */
	protected Pane sizepn = new Pane();
	protected MyFxResizingTracker pnRszTracker = new MyFxResizingTracker(sizepn);
	/** The whole cell in body coordinates. */
	protected Rc dstRc = new Rc(0.0, 0.0, 0.0, 0.0);

	/** Selected slot, or -1. */
	protected int planeSel = 0;
	protected List<Rc> planeRcs = new ArrayList<>();
	/** Press point per slot, in that slot's viewport coordinates. */
	protected Pt[] mouseclkpt = new Pt[4];
	protected double mouseclickX = 0.0, mouseclickY = 0.0;
	protected SECTLN sectLnSel = SECTLN.NONE;
	/** Zoom and pan of the selected plane at the press. */
	protected double dZoomRateDn = 1.0, dPanX = 0.0, dPanY = 0.0;
	/** Brightness and contrast of the selected plane at the press. */
	protected double dBrightnessDn = 0.0, dContrastDn = 0.0;

	protected int xyOdr = 0, yzOdr = 1, zxOdr = 2, dddOdr = 3;

	protected boolean bAmReset = false;
	protected boolean amDragging = false;

	protected List<ImageView> ivs = new ArrayList<>();
	protected List<AnchorPane> listApn = new ArrayList<>();
	protected List<Pane> pns = new ArrayList<>();
	protected List<LayoutCellCaption> captions = new ArrayList<>();

	/** Grid layer over the planes: borders, selection and section lines. */
	protected MyFxAnchorPane gridApn = new MyFxAnchorPane();

	/** Annotation set of each plane at its current slice, or null. */
	protected AnnMea amXy = null, amYz = null, amZx = null;

	/** Image refresh flags per plane (xy, yz, zx, 3d) for redraws started by the grid layer. */
	protected boolean[] bImgUpdate = {true, true, true, true};

	protected boolean bSyncCell = false;
	protected boolean bStackAniRun = false;

	public LayoutCellMprBase(LayoutViewModelBase vm, int lcn, MPRCELL_TYPE cellType, boolean cellAlignRight) {
		this.vm = vm;
		this.lcn = lcn;
		this.cellType = cellType;
		this.cellAlignRight = cellAlignRight;
		for (int i = 0; i < mouseclkpt.length; i++)
			mouseclkpt[i] = new Pt();
		// Captions are kept per slot and reused across layout changes, because each one has an
		// event filter on the body pane.
		for (int i = 0; i < 4; i++)
			captions.add(null);
		sizepn.setMouseTransparent(true);
		pnRszTracker.tracking((w, h) -> onResize(w, h));
	}

	//////////////////////////////////////////////////////////////////////// hooks of the subclass

	public abstract void chageMprCellType(MPRCELL_TYPE celltype);

	/**
	 * Picks the slot under (x, y) as selected plane and returns the point in its viewport
	 * coordinates, or null.
	 */
	protected abstract Pt setCurPlane(double x, double y);

	protected abstract void amClick(double x, double y);

	protected abstract void drawOverlayText(int planeOrder, List<Node> listChildren, Rc rect);

	/** Lets the subclass bring segmentation edit lines in line with the planes. */
	protected void updateSegEdit() {
	}

	/** The MPR base draws no overlay controls of its own. */
	protected void drawOverlayControl(int planeOrder, List<Node> listChildren, Rc rect) {
	}

	/** True when a press hit an overlay control; the base has none. */
	protected boolean onMouseLbDnOverlayControl(Pt pt) {
		return false;
	}

	//////////////////////////////////////////////////////////////////////// plane bookkeeping

	public int getPlaneSel() {
		return planeSel;
	}

	public int getPlaneOrderXy() {
		return xyOdr;
	}

	public int getPlaneOrderYz() {
		return yzOdr;
	}

	public int getPlaneOrderZx() {
		return zxOdr;
	}

	public void setPlaneOrder(int xy, int yz, int zx, int ddd) {
		xyOdr = xy;
		yzOdr = yz;
		zxOdr = zx;
		dddOdr = ddd;
		amReset();
		draw(true);
	}

	public Pane getPn(int slot) {
		return slotItem(pns, slot);
	}

	/** Plane type of a slot. */
	protected int planeType(int slot) {
		if (slot < 0)
			return PLANE_NONE;
		if (slot == xyOdr)
			return PLANE_XY;
		if (slot == yzOdr)
			return PLANE_YZ;
		if (slot == zxOdr)
			return PLANE_ZX;
		if (slot == dddOdr)
			return PLANE_3D;
		return PLANE_NONE;
	}

	protected ViewportMpr.MPRPLANE plane(int type) {
		switch (type) {
		case PLANE_XY:	return ViewportMpr.MPRPLANE.XY;
		case PLANE_YZ:	return ViewportMpr.MPRPLANE.ZY;
		case PLANE_ZX:	return ViewportMpr.MPRPLANE.XZ;
		default:		return ViewportMpr.MPRPLANE.Undefined;
		}
	}

	protected static <T> T slotItem(List<T> list, int slot) {
		if (slot < 0 || slot >= list.size())
			return null;
		return list.get(slot);
	}

	protected Viewport planeVp(ViewportMpr mvp, int slot) {
		switch (planeType(slot)) {
		case PLANE_XY:	return mvp.getVpXy();
		case PLANE_YZ:	return mvp.getVpYz();
		case PLANE_ZX:	return mvp.getVpZx();
		default:		return null;
		}
	}

	protected AnnMea amOfSlot(int slot) {
		switch (planeType(slot)) {
		case PLANE_XY:	return amXy;
		case PLANE_YZ:	return amYz;
		case PLANE_ZX:	return amZx;
		default:		return null;
		}
	}

	/** Slice index shown by a plane type: z for XY, x for YZ, y for ZX. */
	protected static int slicePos(ViewportMpr mvp, int type) {
		switch (type) {
		case PLANE_XY:	return mvp.getZpos();
		case PLANE_YZ:	return mvp.getXpos();
		case PLANE_ZX:	return mvp.getYpos();
		default:		return 0;
		}
	}

	protected static int sliceLen(ViewportMpr mvp, int type) {
		switch (type) {
		case PLANE_XY:	return mvp.getZlen();
		case PLANE_YZ:	return mvp.getXlen();
		case PLANE_ZX:	return mvp.getYlen();
		default:		return 0;
		}
	}

	protected static void setSlicePos(ViewportMpr mvp, int type, int pos) {
		switch (type) {
		case PLANE_XY:	mvp.setZpos(pos);	break;
		case PLANE_YZ:	mvp.setXpos(pos);	break;
		case PLANE_ZX:	mvp.setYpos(pos);	break;
		default:		break;
		}
	}

	/** Width and height of a plane's image before rotation, in slice indices. */
	protected static double[] planeSize(ViewportMpr mvp, int type) {
		switch (type) {
		case PLANE_XY:	return new double[] {mvp.getXlen(), mvp.getYlen()};
		case PLANE_YZ:	return new double[] {mvp.getZlen(), mvp.getYlen()};
		case PLANE_ZX:	return new double[] {mvp.getXlen(), mvp.getZlen()};
		default:		return null;
		}
	}

	/**
	 * Whether the plane's horizontal (U) or vertical (V) image axis runs against its slice index,
	 * as Seg3DDisplay.convert has it: x on the XY and ZX planes of right-side views, z on the YZ
	 * plane of RAP, and z on the ZX plane of LCC, RAP and LMLO.
	 */
	protected boolean mirU(int type) {
		Enums.MGViewPosition vt = (ivp == null || ivp.getSegKey() == null) ? null : ivp.getSegKey().getType();
		boolean right = vt == Enums.MGViewPosition.RCC || vt == Enums.MGViewPosition.RMLO || vt == Enums.MGViewPosition.RAP;
		switch (type) {
		case PLANE_XY:
		case PLANE_ZX:	return right;
		case PLANE_YZ:	return vt == Enums.MGViewPosition.RAP;
		default:		return false;
		}
	}

	protected boolean mirV(int type) {
		Enums.MGViewPosition vt = (ivp == null || ivp.getSegKey() == null) ? null : ivp.getSegKey().getType();
		return type == PLANE_ZX && (vt == Enums.MGViewPosition.LCC || vt == Enums.MGViewPosition.RAP || vt == Enums.MGViewPosition.LMLO);
	}

	/** Slice index to image coordinate along an axis of length len, and back (the same map). */
	protected static double idx2img(double t, double len, boolean mir) {
		return mir ? len - t : t;
	}

	/**
	 * Unrotated image point (u, v) of a W x H plane to viewport coordinates. The viewport holds
	 * the image already rotated; a quarter turn clockwise takes (u, v) to (H-v, u), one
	 * counter-clockwise to (v, W-u), and a half turn is undone by src2dst itself.
	 */
	protected static Pt img2dst(Viewport vp, double u, double v, double w, double h) {
		switch (vp.getRotate90Count()) {
		case 1:		return vp.src2dst(h - v, u, 0);
		case -1:	return vp.src2dst(v, w - u, 0);
		default:	return vp.src2dst(u, v, vp.getRotate90Count());
		}
	}

	/** Inverse of img2dst. */
	protected static Pt dst2img(Viewport vp, double x, double y, double w, double h) {
		switch (vp.getRotate90Count()) {
		case 1: {
			Pt s = vp.dst2src(x, y, 0);
			return new Pt(s.y, h - s.x);
		}
		case -1: {
			Pt s = vp.dst2src(x, y, 0);
			return new Pt(w - s.y, s.x);
		}
		default:
			return vp.dst2src(x, y, vp.getRotate90Count());
		}
	}

	/** Pixel spacing of the resampled MPR planes. */
	protected double mprPixelSpacing() {
		if (ivp == null)
			return 1.0;
		return 1.0 / vtk3DUtil.getResampleScale(ivp.getPixelSpacingX(), ivp.getPixelSpacingY(), ivp.getSliceThickness());
	}

	//////////////////////////////////////////////////////////////////////// layout

	/**
	 * Always four rectangles, indexed by slot. QUAD is 2 x 2; ORTH gives slot 0 two thirds of the
	 * width and stacks the other three beside it (on the left when alignRight); LADV stacks the
	 * four from top to bottom, LADH puts them side by side; FULL gives each the whole cell.
	 */
	public List<Rc> genRcs(MPRCELL_TYPE type, double x, double y, double w, double h, boolean alignRight) {
		List<Rc> rcs = new ArrayList<>();
		switch (type) {
		case MPR_QUAD: {
			double hw = w / 2, hh = h / 2;
			rcs.add(new Rc(x, y, hw, hh));
			rcs.add(new Rc(x + hw, y, w - hw, hh));
			rcs.add(new Rc(x, y + hh, hw, h - hh));
			rcs.add(new Rc(x + hw, y + hh, w - hw, h - hh));
			break;
		}
		case MPR_ORTH: {
			double bw = w * 2 / 3, sw = w - bw, sh = h / 3;
			double bx = alignRight ? x + sw : x;
			double sx = alignRight ? x : x + bw;
			rcs.add(new Rc(bx, y, bw, h));
			for (int i = 0; i < 3; i++)
				rcs.add(new Rc(sx, y + sh * i, sw, sh));
			break;
		}
		case MPR_LADV: {
			double sh = h / 4;
			for (int i = 0; i < 4; i++)
				rcs.add(new Rc(x, y + sh * i, w, sh));
			break;
		}
		case MPR_LADH: {
			double sw = w / 4;
			for (int i = 0; i < 4; i++)
				rcs.add(new Rc(x + sw * i, y, sw, h));
			break;
		}
		case MPR_FULL:
		default:
			for (int i = 0; i < 4; i++)
				rcs.add(new Rc(x, y, w, h));
			break;
		}
		return rcs;
	}

	@Override
	public Rc getDrc() {
		return dstRc;
	}

	@Override
	public int getLcn() {
		return lcn;
	}

	@Override
	public void setAlign(boolean certain) {
		cellAlignRight = certain;
	}

	@Override
	public boolean getAlign(boolean certain) {
		return cellAlignRight;
	}

	/**
	 * Places the cell on body at (x, y, w, h) and builds its nodes. chageMprCellType lays out only
	 * on a change of type, so the cell is first set to another type than the wanted one.
	 */
	@Override
	public boolean attach(final Pane body, double x, double y, double w, double h) {
		opn = body;
		if (!opn.getChildren().contains(sizepn))
			opn.getChildren().add(sizepn);
		sizepn.setLayoutX(x);
		sizepn.setLayoutY(y);
		pnRszTracker.resize(w, h);
		sizepn.resize(w, h);
		createContextMenu();
		MPRCELL_TYPE type = cellType;
		cellType = (type == MPRCELL_TYPE.MPR_QUAD) ? MPRCELL_TYPE.MPR_ORTH : MPRCELL_TYPE.MPR_QUAD;
		chageMprCellType(type);
		return true;
	}

	/**
	 * Creates the slot's caption on first use, otherwise moves it, and returns it.
	 */
	protected LayoutCellCaption updateCaptionLocation(int slot, Rc rc) {
		while (captions.size() <= slot)
			captions.add(null);
		LayoutCellCaption caption = captions.get(slot);
		if (caption == null) {
			caption = createCaption(slot);
			captions.set(slot, caption);
		}
		caption.setLayoutX(rc.x);
		caption.setLayoutY(rc.y);
		caption.setPrefWidth(rc.w);
		caption.setPrefHeight(LayoutCellCaption.getCaptionHeight());
		return caption;
	}

	/**
	 * The caption's buttons work on its own plane: first, last and play select it first; the
	 * slider moves its slice.
	 */
	private LayoutCellCaption createCaption(final int slot) {
		final LayoutCellCaption caption = new LayoutCellCaption();
		final LayoutCellMprBase lc = this;
		caption.setLayout4MPR();
		caption.getFirstBtn().setOnAction(e -> {
			planeSel = slot;
			vm.stackAniFirst(lc);
		});
		caption.getLastBtn().setOnAction(e -> {
			planeSel = slot;
			vm.stackAniLast(lc);
		});
		caption.getPlayPauseBtn().setOnAction(e -> {
			if (caption.getPlayPauseBtn().isSelected()) {
				planeSel = slot;
				vm.stackAniRun(lc);
			}
			else
				vm.stackAniPause();
		});
		// Only the user's slider gestures move the slice; values set by updateCaption do not.
		caption.getStackSlider().valueProperty().addListener((o, ov, nv) -> {
			if (caption.getSliderStatus() != LayoutCellCaption.SliderStatus.sliderMouseEvent)
				return;
			Slider s = caption.getStackSlider();
			double range = s.getMax() - s.getMin();
			vm.stackPos(lc, range > 0 ? (nv.doubleValue() - s.getMin()) / range : 0, slot);
		});
		caption.getSyncBtn().setOnAction(e -> setSyncCell(caption.getSyncBtn().isSelected()));
		return caption;
	}

	protected void updateCaption(int slot) {
		LayoutCellCaption caption = slotItem(captions, slot);
		if (caption == null || !(ivp instanceof ViewportMpr mvp))
			return;
		int type = planeType(slot);
		int len = sliceLen(mvp, type);
		int pos = slicePos(mvp, type);
		caption.setDescription(plane(type).toString());
		caption.setStackedCell(len > 1);
		caption.setSliderRange(0, pos, Math.max(0, len - 1));
		caption.setImageno(String.format("%d / %d", pos + 1, len));
		caption.setStackPlay(bStackAniRun && slot == planeSel);
		caption.setSync(bSyncCell);
	}

	/** Slot under the point, 3D pane included, or -1. In MPR_FULL it is the shown plane. */
	public int pos2PlaneNo(double x, double y) {
		if (cellType == MPRCELL_TYPE.MPR_FULL)
			return dstRc.ptInRc(x, y) ? planeSel : -1;
		for (int i = 0; i < planeRcs.size(); i++) {
			if (planeRcs.get(i).ptInRc(x, y))
				return i;
		}
		return -1;
	}

	/** Slot of a 2D plane under the point, or -1; the 3D pane gives -1. */
	public int IsPosOnCell(double x, double y) {
		int n = pos2PlaneNo(x, y);
		return (n == dddOdr) ? -1 : n;
	}

	/** Body coordinates to the slot's viewport coordinates (below its caption), or null. */
	public Pt posLy2VpDst(int slot, double lx, double ly) {
		Rc rc = slotItem(planeRcs, slot);
		if (rc == null)
			return null;
		return new Pt(lx - rc.x, ly - rc.y - LayoutCellCaption.getCaptionHeight());
	}

	/** Clamps a viewport point so that it lies on the source image. */
	protected Pt posInSrcLim(Viewport vp, double x, double y) {
		if (vp == null)
			return new Pt(x, y);
		Pt s = vp.dst2src(x, y, 0);
		double sx = Math.max(0, Math.min(vp.getOrgW(), s.x));
		double sy = Math.max(0, Math.min(vp.getOrgH(), s.y));
		return vp.src2dst(sx, sy, 0);
	}

	//////////////////////////////////////////////////////////////////////// viewport wrapper

	@Override
	public void setIvp(IFinalViewport ivp, boolean ex) {
		this.ivp = ivp;
		if (ivp == null)
			return;
		// The planes take their rectangles in onResize, which otherwise runs only on a size change.
		if (ex && opn != null)
			onResize(sizepn.getWidth(), sizepn.getHeight());
		amReset();
	}

	@Override
	public IFinalViewport getIvp() {
		return ivp;
	}

	@Override
	public void delIvp() {
		amClear();
		ivp = null;
		clearImage();
	}

	/** Sub viewport of the selected plane, or null (3D pane, no selection, no viewport). */
	@Override
	public Viewport getVp() {
		if (!(ivp instanceof ViewportMpr mvp))
			return null;
		return planeVp(mvp, planeSel);
	}

	@Override
	public void release() {
		bStackAniRun = false;
		amClear();
		detach();
		if (opn != null)
			opn.getChildren().remove(sizepn);
	}

	@Override
	public void clearEffect() {
		if (!(ivp instanceof ViewportMpr mvp))
			return;
		for (Viewport vp : new Viewport[] {mvp.getVpXy(), mvp.getVpYz(), mvp.getVpZx()}) {
			if (vp != null) {
				vp.setBrightness(0.0);
				vp.setContrast(0.0);
			}
		}
		draw(false);
	}

	@Override
	public void clearImage() {
		for (ImageView iv : ivs) {
			if (iv != null)
				iv.setImage(null);
		}
	}

	//////////////////////////////////////////////////////////////////////// drawing

	@Override
	public void draw(boolean reset) {
		onDraw(reset, reset, reset, reset);
	}

	@Override
	public void onDraw(Node body, boolean reset) {
		draw(reset);
	}

	/**
	 * Redraws the three planes and the grid. The flags are per plane, not per slot; true reloads
	 * the plane's image, false only applies zoom, pan and brightness. The 3D pane draws itself.
	 */
	public void onDraw(boolean xy, boolean yz, boolean zx, boolean ddd) {
		if (ivp instanceof ViewportMpr mvp) {
			drawPlane(xyOdr, mvp.getVpXy(), xy);
			drawPlane(yzOdr, mvp.getVpYz(), yz);
			drawPlane(zxOdr, mvp.getVpZx(), zx);
		}
		drawMprGrid();
	}

	protected void drawPlane(int slot, Viewport vp, boolean reset) {
		ImageView iv = slotItem(ivs, slot);
		Rc rc = slotItem(planeRcs, slot);
		if (iv == null || vp == null || rc == null)
			return;
		if (reset)
			vp.setImg(iv);
		vp.setVp(iv);

		AnchorPane apn = slotItem(listApn, slot);
		if (apn != null) {
			Rc rcImg = new Rc(0.0, 0.0, rc.w, rc.h - LayoutCellCaption.getCaptionHeight());
			apn.getChildren().clear();
			drawOverlayText(slot, apn.getChildren(), rcImg);
			drawOverlayControl(slot, apn.getChildren(), rcImg);
			if (Config.getInstance().getBoolean("mView/mpr/cell/showruler", false)) {
				Ruler ruler = new Ruler();
				ruler.setPixelSpace(vp.getPixelSpacingX(), vp.getPixelSpacingY());
				ruler.resize(rcImg.w, rcImg.h);
				ruler.zoom(vp.getZoomRate());
				ruler.draw(apn.getChildren(), cellAlignRight);
			}
		}
		updateCaption(slot);
	}

	protected static Color planeColor(int type) {
		switch (type) {
		case PLANE_XY:	return COLOR_XY;
		case PLANE_YZ:	return COLOR_YZ;
		case PLANE_ZX:	return COLOR_ZX;
		default:		return COLOR_3D;
		}
	}

	/** Colour of a section line: that of the plane whose slice it shows. */
	protected static Color sectLnColor(SECTLN ln) {
		switch (ln) {
		case X:		return COLOR_YZ;
		case Y:		return COLOR_ZX;
		case Z:		return COLOR_XY;
		default:	return COLOR_SEL;
		}
	}

	/**
	 * Ends of a section line on a slot, in that slot's viewport coordinates, or null when the
	 * line is not on that plane or the plane has no image. XY shows the x and y slices, YZ the z
	 * and y slices, ZX the x and z slices; the first of each pair is vertical before rotation.
	 */
	protected Pt[] sectLnDst(ViewportMpr mvp, int slot, SECTLN ln) {
		Viewport vp = planeVp(mvp, slot);
		if (vp == null || !vp.hasImg())
			return null;
		int type = planeType(slot);
		double[] wh = planeSize(mvp, type);
		boolean vert;
		int at;
		if (type == PLANE_XY && ln == SECTLN.X)		{ vert = true;	at = mvp.getXpos(); }
		else if (type == PLANE_XY && ln == SECTLN.Y)	{ vert = false;	at = mvp.getYpos(); }
		else if (type == PLANE_YZ && ln == SECTLN.Z)	{ vert = true;	at = mvp.getZpos(); }
		else if (type == PLANE_YZ && ln == SECTLN.Y)	{ vert = false;	at = mvp.getYpos(); }
		else if (type == PLANE_ZX && ln == SECTLN.X)	{ vert = true;	at = mvp.getXpos(); }
		else if (type == PLANE_ZX && ln == SECTLN.Z)	{ vert = false;	at = mvp.getZpos(); }
		else
			return null;
		// The line runs through the middle of the slice's pixel column or row.
		if (vert) {
			double c = idx2img(at + 0.5, wh[0], mirU(type));
			return new Pt[] {img2dst(vp, c, 0, wh[0], wh[1]), img2dst(vp, c, wh[1], wh[0], wh[1])};
		}
		double c = idx2img(at + 0.5, wh[1], mirV(type));
		return new Pt[] {img2dst(vp, 0, c, wh[0], wh[1]), img2dst(vp, wh[0], c, wh[0], wh[1])};
	}

	/**
	 * Draws, in gridApn, the border of every shown slot (the selected one highlighted) and the
	 * section lines of each 2D plane, clipped to its image area.
	 */
	public void drawMprGrid() {
		List<Node> nodes = gridApn.getChildren();
		nodes.clear();
		double ox = dstRc.x, oy = dstRc.y;
		double ch = LayoutCellCaption.getCaptionHeight();
		ViewportMpr mvp = (ivp instanceof ViewportMpr) ? (ViewportMpr) ivp : null;
		for (int slot = 0; slot < planeRcs.size(); slot++) {
			if (cellType == MPRCELL_TYPE.MPR_FULL && slot != planeSel)
				continue;
			Rc rc = planeRcs.get(slot);
			int type = planeType(slot);
			Rectangle border = new Rectangle(rc.x - ox + 1, rc.y - oy + 1, Math.max(0, rc.w - 2), Math.max(0, rc.h - 2));
			border.setFill(null);
			border.setStroke(slot == planeSel ? COLOR_SEL : planeColor(type));
			border.setStrokeWidth(slot == planeSel ? 2 : 1);
			border.setMouseTransparent(true);
			nodes.add(border);

			if (mvp == null || type == PLANE_3D || type == PLANE_NONE)
				continue;
			Group lines = new Group();
			lines.setLayoutX(rc.x - ox);
			lines.setLayoutY(rc.y - oy + ch);
			lines.setClip(new Rectangle(0, 0, rc.w, Math.max(0, rc.h - ch)));
			lines.setMouseTransparent(true);
			// a panned plane's lines reach past the cell: unmanaged, they don't widen the panes above
			lines.setManaged(false);
			for (SECTLN ln : new SECTLN[] {SECTLN.X, SECTLN.Y, SECTLN.Z}) {
				Pt[] seg = sectLnDst(mvp, slot, ln);
				if (seg == null)
					continue;
				Line line = new Line(seg[0].x, seg[0].y, seg[1].x, seg[1].y);
				line.setStroke(sectLnColor(ln));
				boolean held = slot == planeSel && (sectLnSel == ln || sectLnSel == SECTLN.CROSS);
				line.setStrokeWidth(held ? 2 : 1);
				lines.getChildren().add(line);
			}
			nodes.add(lines);
		}
	}

	//////////////////////////////////////////////////////////////////////// section position

	/** Section line of the selected plane within SECTLN_GAP of (x, y) in viewport coordinates. */
	protected SECTLN checkSelectSectLn(ViewportMpr mvp, double x, double y) {
		SECTLN sel = SECTLN.NONE;
		if (mvp == null)
			return sel;
		double best = SECTLN_GAP;
		for (SECTLN ln : new SECTLN[] {SECTLN.X, SECTLN.Y, SECTLN.Z}) {
			Pt[] seg = sectLnDst(mvp, planeSel, ln);
			if (seg == null)
				continue;
			double d = AmGlobal.DistanceToLineSegment(x, y, seg[0].x, seg[0].y, seg[1].x, seg[1].y);
			if (d <= best) {
				best = d;
				sel = ln;
			}
		}
		return sel;
	}

	/**
	 * Sets the slice indices; a negative value keeps that index. The three planes are sliced
	 * again in any case (their images carry the segmentation), then redrawn.
	 */
	public void setSectionPos(int x, int y, int z) {
		if (!(ivp instanceof ViewportMpr mvp))
			return;
		mvp.setXpos(x < 0 ? mvp.getXpos() : x);
		mvp.setYpos(y < 0 ? mvp.getYpos() : y);
		mvp.setZpos(z < 0 ? mvp.getZpos() : z);
		amReset();
		updateSegEdit();
		draw(true);
	}

	/**
	 * Volume coordinates (as of the segmentation and the nipple) to slice indices, which are
	 * volume coordinates times the resample scale. Negative values keep that index.
	 */
	public void setSectionPos(double x, double y, double z) {
		if (ivp == null)
			return;
		double scale = vtk3DUtil.getResampleScale(ivp.getPixelSpacingX(), ivp.getPixelSpacingY(), ivp.getSliceThickness());
		setSectionPos(x < 0 ? -1 : (int) Math.round(x * scale),
				y < 0 ? -1 : (int) Math.round(y * scale),
				z < 0 ? -1 : (int) Math.round(z * scale));
	}

	/**
	 * Moves the section under the pointer (body coordinates) on the selected plane. A press puts
	 * both lines of the plane at the pointer and holds them (CROSS) for the drag; a drag moves the
	 * held line(s). Returns true when a section moved.
	 */
	public boolean setSectionPos(double lx, double ly, boolean press) {
		SECTLN ln = press ? SECTLN.CROSS : sectLnSel;
		if (ln == SECTLN.NONE || !(ivp instanceof ViewportMpr mvp))
			return false;
		Viewport vp = getVp();
		Pt pt = posLy2VpDst(planeSel, lx, ly);
		if (vp == null || pt == null || !vp.hasImg())
			return false;
		int type = planeType(planeSel);
		double[] wh = planeSize(mvp, type);
		Pt s = dst2img(vp, pt.x, pt.y, wh[0], wh[1]);
		int u = (int) Math.floor(idx2img(s.x, wh[0], mirU(type)));
		int v = (int) Math.floor(idx2img(s.y, wh[1], mirV(type)));
		boolean cross = (ln == SECTLN.CROSS);
		switch (type) {
		case PLANE_XY:
			if (cross || ln == SECTLN.X) mvp.setXpos(u);
			if (cross || ln == SECTLN.Y) mvp.setYpos(v);
			break;
		case PLANE_YZ:
			if (cross || ln == SECTLN.Z) mvp.setZpos(u);
			if (cross || ln == SECTLN.Y) mvp.setYpos(v);
			break;
		case PLANE_ZX:
			if (cross || ln == SECTLN.X) mvp.setXpos(u);
			if (cross || ln == SECTLN.Z) mvp.setZpos(v);
			break;
		default:
			return false;
		}
		sectLnSel = ln;
		amReset();
		updateSegEdit();
		draw(true);
		return true;
	}

	//////////////////////////////////////////////////////////////////////// stack (slices)

	/**
	 * Moves a slot's plane to slice pos (clamped); returns true when the slice changed.
	 */
	protected boolean setSlice(int slot, int pos) {
		if (!(ivp instanceof ViewportMpr mvp))
			return false;
		int type = planeType(slot);
		if (type != PLANE_XY && type != PLANE_YZ && type != PLANE_ZX)
			return false;
		int len = sliceLen(mvp, type);
		pos = Math.max(0, Math.min(len - 1, pos));
		if (pos == slicePos(mvp, type))
			return false;
		setSlicePos(mvp, type, pos);
		amReset();
		updateSegEdit();
		onDraw(type == PLANE_XY, type == PLANE_YZ, type == PLANE_ZX, false);
		return true;
	}

	@Override
	public void first() {
		setSlice(planeSel, 0);
	}

	@Override
	public void last() {
		setSlice(planeSel, getStackImgCnt() - 1);
	}

	@Override
	public Boolean prev() {
		return setSlice(planeSel, getStackImgPos() - 1);
	}

	@Override
	public Boolean next() {
		return setSlice(planeSel, getStackImgPos() + 1);
	}

	/** position 0..1 over the slices of the plane in slot pagePos. */
	@Override
	public Boolean pos(double position, int pagePos) {
		if (!(ivp instanceof ViewportMpr mvp))
			return false;
		int len = sliceLen(mvp, planeType(pagePos));
		return setSlice(pagePos, (int) Math.round(position * (len - 1)));
	}

	@Override
	public int getStackImgCnt() {
		if (!(ivp instanceof ViewportMpr mvp))
			return 0;
		return sliceLen(mvp, planeType(planeSel));
	}

	@Override
	public int getStackImgPos() {
		if (!(ivp instanceof ViewportMpr mvp))
			return 0;
		return slicePos(mvp, planeType(planeSel));
	}

	@Override
	public boolean isSyncCell() {
		return bSyncCell;
	}

	@Override
	public void setSyncCell(boolean bSyncCell) {
		this.bSyncCell = bSyncCell;
		for (LayoutCellCaption caption : captions) {
			if (caption != null)
				caption.setSync(bSyncCell);
		}
	}

	@Override
	public boolean isStackAniRun() {
		return bStackAniRun;
	}

	@Override
	public void stackAniRun() {
		bStackAniRun = true;
	}

	@Override
	public void stackAniPause() {
		bStackAniRun = false;
		for (LayoutCellCaption caption : captions) {
			if (caption != null)
				caption.setStackPlay(false);
		}
	}

	//////////////////////////////////////////////////////////////////////// quick access

	@Override
	public void rotateCW() {
		Viewport vp = getVp();
		if (vp == null || !vp.hasImg())
			return;
		vp.rotateCW();
		afterZoomPan(vp, true);
	}

	@Override
	public void rotateCCW() {
		Viewport vp = getVp();
		if (vp == null || !vp.hasImg())
			return;
		vp.rotateCCW();
		afterZoomPan(vp, true);
	}

	@Override
	public double getPanX() {
		Viewport vp = getVp();
		return vp == null ? 0.0 : vp.getPanX();
	}

	@Override
	public double getPanY() {
		Viewport vp = getVp();
		return vp == null ? 0.0 : vp.getPanY();
	}

	/** Annotations, edit lines and planes follow a changed view of the selected plane. */
	private void afterZoomPan(Viewport vp, boolean reset) {
		AnnMea am = amOfSlot(planeSel);
		if (am != null)
			am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
		updateSegEdit();
		draw(reset);
	}

	//////////////////////////////////////////////////////////////////////// mouse

	@Override
	public void onMouseMbDragged(MouseEvent e) {
		onMouseDraggedMode(e, StageModeMgr.getInstance().getMiddleMouseMode(StageModeMgr.Modifier(e)));
	}

	@Override
	public void onMouseRbDragged(MouseEvent e) {
		onMouseDraggedMode(e, StageModeMgr.getInstance().getRightMouseMode(StageModeMgr.Modifier(e)));
	}

	private void onMouseDraggedMode(MouseEvent e, StageModeMgr.MouseMode mode) {
		if (getVp() == null)
			return;
		switch (mode) {
		case SLP:	setSectionPos(e.getX(), e.getY(), false);	break;
		case PAN:	onMouseDraggedPan(e);						break;
		case ZOOM:	onMouseDraggedZoom(e);						break;
		case BRT:	onMouseDraggedBrightness(e);				break;
		default:												break;
		}
	}

	/** The image follows the pointer from the press point and the pan held at the press. */
	protected void onMouseDraggedPan(MouseEvent e) {
		Viewport vp = getVp();
		Pt pt = posLy2VpDst(planeSel, e.getX(), e.getY());
		if (vp == null || pt == null)
			return;
		Pt dn = mouseclkpt[planeSel];
		vp.setPan(dPanX - (pt.x - dn.x), dPanY - (pt.y - dn.y));
		afterZoomPan(vp, false);
	}

	/** Dragging up zooms in from the zoom held at the press, about the press point. */
	protected void onMouseDraggedZoom(MouseEvent e) {
		Viewport vp = getVp();
		if (vp == null)
			return;
		double z = dZoomRateDn * (1.0 + (mouseclickY - e.getY()) * ZOOM_SENSITIVITY);
		Pt dn = mouseclkpt[planeSel];
		setZoomRate(Math.max(vp.getMinZoom(), z), dn.x, dn.y);
	}

	protected void onMouseDnBrightness(MouseEvent e) {
		Viewport vp = getVp();
		if (vp == null)
			return;
		dBrightnessDn = vp.getBrightness();
		dContrastDn = vp.getContrast();
	}

	/** Horizontal movement changes contrast, vertical movement (up = brighter) brightness. */
	protected void onMouseDraggedBrightness(MouseEvent e) {
		Viewport vp = getVp();
		if (vp == null)
			return;
		vp.setContrast(dContrastDn + (e.getX() - mouseclickX) * BRIGHTNESS_CONTRAST_SENSITIVITY);
		vp.setBrightness(dBrightnessDn + (mouseclickY - e.getY()) * BRIGHTNESS_BRIGHT_SENSITIVITY);
		draw(false);
	}

	/** Feeds the pointer to an annotation being drawn (rubber band, second leg of an angle). */
	@Override
	public void onMouseMove(MouseEvent e) {
		AmGlobal amg = AmGlobal.getInstance();
		if (!amg.isDrawingPreCreateObj())
			return;
		Pt pt = posLy2VpDst(planeSel, e.getX(), e.getY());
		if (pt == null)
			return;
		if (amg.getCurPreCreateObj() instanceof Arc)
			amg.preCreateObjDrawing2(pt.x, pt.y);
		else
			amg.tempObjDrawing(pt.x, pt.y);
	}

	/** Ends a polygon or polyline drawn by clicks. */
	@Override
	public void onMouseDblClick(MouseEvent e) {
		AmGlobal amg = AmGlobal.getInstance();
		if (amg.isDrawingPreCreateObj() && !amg.isDrawPolygonDrag())
			amUnclick();
	}

	/**
	 * Works on the plane under the pointer, which stays unselected: SCROLL moves its slice one
	 * step (wheel towards the user = next), ZOOM (Shift) zooms it about the pointer.
	 */
	@Override
	public boolean onMouseWheel(ScrollEvent e) {
		int slot = pos2PlaneNo(e.getX(), e.getY());
		if (!(ivp instanceof ViewportMpr mvp))
			return false;
		Viewport vp = planeVp(mvp, slot);
		// Shift turns the wheel into a horizontal scroll on some platforms.
		double delta = e.getDeltaY() != 0 ? e.getDeltaY() : e.getDeltaX();
		if (vp == null || delta == 0)
			return false;
		StageModeMgr.WheelMode mode = StageModeMgr.getInstance().getWheelMode(StageModeMgr.Modifier(e));
		if (mode == StageModeMgr.WheelMode.ZOOM) {
			Pt pt = posLy2VpDst(slot, e.getX(), e.getY());
			vp.setZoomRate(vp.getZoomRate() * (1.0 + delta * ZOOM_WHEEL_SENSITIVITY), pt.x, pt.y);
			AnnMea am = amOfSlot(slot);
			if (am != null)
				am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
			updateSegEdit();
			draw(false);
			return true;
		}
		int type = planeType(slot);
		setSlice(slot, slicePos(mvp, type) + (delta < 0 ? 1 : -1));
		return true;
	}

	//////////////////////////////////////////////////////////////////////// keys

	/**
	 * Key presses outside text fields: Up/Page Up and Down/Page Down step the selected plane's
	 * slice, Home and End go to its first and last slice, Escape drops an annotation being drawn.
	 */
	@Override
	public boolean onKeyDn(KeyEvent e) {
		if (e.getEventType() != KeyEvent.KEY_PRESSED || e.getTarget() instanceof TextInputControl)
			return false;
		KeyCode code = e.getCode();
		if (code == KeyCode.UP || code == KeyCode.PAGE_UP)
			prev();
		else if (code == KeyCode.DOWN || code == KeyCode.PAGE_DOWN)
			next();
		else if (code == KeyCode.HOME)
			first();
		else if (code == KeyCode.END)
			last();
		else if (code == KeyCode.ESCAPE) {
			AmGlobal.getInstance().tempObjClear();
			AmGlobal.getInstance().preCreateObjClear();
		}
		else
			return false;
		return true;
	}

	//////////////////////////////////////////////////////////////////////// annotations

	/** Annotation set of the slot's plane at its slice; created and registered when asked. */
	protected AnnMea amOfSlot(int slot, boolean create) {
		AnnMea am = amOfSlot(slot);
		if (am != null || !create || !(ivp instanceof ViewportMpr mvp))
			return am;
		Viewport vp = planeVp(mvp, slot);
		if (vp == null)
			return null;
		int type = planeType(slot);
		am = new AnnMea(vm.getWkl(), vm.getSmo().getStdinstuid(), ivp.getSrn(), slicePos(mvp, type), plane(type), ivp.getSegKey());
		am.setViewport(vp);
		vm.addAm(am);
		switch (type) {
		case PLANE_XY:	amXy = am;	break;
		case PLANE_YZ:	amYz = am;	break;
		case PLANE_ZX:	amZx = am;	break;
		default:					break;
		}
		return am;
	}

	/** Selected annotation object and its set, the selected plane first, or null. */
	public Pair<AnnMea, IAmObj> getSelectedAmObj() {
		for (AnnMea am : new AnnMea[] {amOfSlot(planeSel), amXy, amYz, amZx}) {
			if (am != null && am.getSelectedAmObj() != null)
				return new Pair<>(am, am.getSelectedAmObj());
		}
		return null;
	}

	/**
	 * While an annotation is being drawn, the point extends it (a press in click mode adds a
	 * vertex and restarts the rubber band); otherwise the selected object moves.
	 */
	protected void amDrag(double x, double y) {
		AmGlobal amg = AmGlobal.getInstance();
		Viewport vp = getVp();
		if (vp == null)
			return;
		if (amg.isDrawingPreCreateObj()) {
			amg.preCreateObjDrawing(x, y, vp.getZoomRate(), mprPixelSpacing(), 1.0);
			if (!amg.isDrawPolygonDrag())
				amg.tempObjCreate(x, y);
			amDragging = true;
		}
		else {
			AnnMea am = amOfSlot(planeSel);
			if (am != null)
				am.move(x, y);
		}
	}

	/** Ends the annotation being drawn and adds it to the selected plane's set. */
	protected void amUnclick() {
		AmGlobal amg = AmGlobal.getInstance();
		amDragging = false;
		if (!amg.isDrawingPreCreateObj() || !(ivp instanceof ViewportMpr mvp))
			return;
		Viewport vp = getVp();
		Pane pn = slotItem(pns, planeSel);
		if (vp == null || pn == null)
			return;
		IAmObj amo = amg.preCreateObjDrawEnd(pn, vp.getZoomRate(), mprPixelSpacing(), 1.0, slicePos(mvp, planeType(planeSel)));
		amg.tempObjClear();
		if (amo == null)
			return;
		AnnMea am = amOfSlot(planeSel, true);
		if (am != null) {
			am.addAmObj(amo);
			am.select(amo);
		}
	}

	/**
	 * Opens a text box at (x, y) on the selected plane. Enter or leaving the box adds the text as
	 * an annotation (nothing when blank); Shift+Enter starts a new line, Escape drops it.
	 */
	protected void amTextAreaClick(String text, double x, double y) {
		final int slot = planeSel;
		final Pane pn = slotItem(pns, slot);
		final Viewport vp = getVp();
		if (pn == null || vp == null)
			return;
		final TextArea ta = new TextArea(text);
		ta.setLayoutX(x);
		ta.setLayoutY(y);
		ta.setPrefColumnCount(16);
		ta.setPrefRowCount(3);
		final boolean[] done = {false};
		Runnable commit = () -> {
			if (done[0])
				return;
			done[0] = true;
			pn.getChildren().remove(ta);
			String s = ta.getText();
			if (s == null || s.isBlank())
				return;
			AmText amt = new AmText();
			amt.attach(pn, s, x, y, vp.getZoomRate());
			AnnMea am = amOfSlot(slot, true);
			if (am != null) {
				am.addAmObj(amt);
				am.select(amt);
			}
		};
		ta.focusedProperty().addListener((o, ov, nv) -> {
			if (!nv)
				commit.run();
		});
		ta.setOnKeyPressed(ke -> {
			if (ke.getCode() == KeyCode.ESCAPE) {
				ta.clear();
				commit.run();
				ke.consume();
			}
			else if (ke.getCode() == KeyCode.ENTER && !ke.isShiftDown()) {
				commit.run();
				ke.consume();
			}
		});
		pn.getChildren().add(ta);
		ta.requestFocus();
	}

	/** Drops shapes being drawn and takes the annotation sets off the planes (they are kept). */
	protected void amClear() {
		AmGlobal amg = AmGlobal.getInstance();
		amg.tempObjClear();
		amg.preCreateObjClear();
		for (AnnMea am : new AnnMea[] {amXy, amYz, amZx}) {
			if (am != null)
				am.detach();
		}
	}

	/**
	 * Takes each plane's annotation set for its current slice from the view model and attaches it
	 * to the plane's pane.
	 */
	@Override
	public void amReset() {
		for (AnnMea am : new AnnMea[] {amXy, amYz, amZx}) {
			if (am != null)
				am.detach();
		}
		amXy = amYz = amZx = null;
		if (!(ivp instanceof ViewportMpr mvp))
			return;
		amXy = amAttach(xyOdr, mvp.getVpXy(), mvp.getZpos(), ViewportMpr.MPRPLANE.XY);
		amYz = amAttach(yzOdr, mvp.getVpYz(), mvp.getXpos(), ViewportMpr.MPRPLANE.ZY);
		amZx = amAttach(zxOdr, mvp.getVpZx(), mvp.getYpos(), ViewportMpr.MPRPLANE.XZ);
	}

	private AnnMea amAttach(int slot, Viewport vp, int pos, ViewportMpr.MPRPLANE pln) {
		AnnMea am = vm.findAm(ivp.getSrn(), pos, pln, ivp.getSegKey());
		Pane pn = slotItem(pns, slot);
		if (am != null && vp != null && pn != null) {
			am.setViewport(vp);
			am.attach(pn, vp.getZoomRate());
		}
		return am;
	}
}

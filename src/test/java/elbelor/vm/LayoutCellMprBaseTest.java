package elbelor.vm;

import static elbelor.FxThread.fx;
import static org.junit.jupiter.api.Assertions.*;

import javafx.event.EventType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import elbelor.SampleVolume;
import elbelor.abus3d.vm.LayoutCellMpr3d;
import elbelor.abus3d.vm.LayoutViewModel3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.ams.AmGlobal;
import elbelor.ams.AmRect;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.vm.LayoutCellMprBase.MPRCELL_TYPE;
import elbelor.vm.LayoutCellMprBase.SECTLN;
import elbelor.vtk.vtk3DUtil;

/**
 * The MPR cell as Abus3DCtr.OpenFile builds it (Seg3D, loadDcm, loadMpr, attachMprView,
 * onLoadMpr) on the small sample volume, driven through the body pane's handlers.
 */
class LayoutCellMprBaseTest {

	static final double W = 800, H = 600, CAP = LayoutCellCaption.getCaptionHeight();
	static LayoutViewModel3d lvm;
	static ViewportMpr3d mvp;
	static AnchorPane apn;
	static LayoutCellMpr3d lc;

	@BeforeAll
	static void open() throws Exception {
		SampleVolume s = SampleVolume.open(W, H);
		lvm = s.lvm;
		mvp = s.mvp;
		apn = s.apn;
		lc = (LayoutCellMpr3d) lvm.getLcCur();
	}

	@BeforeEach
	void reset() throws Exception {
		fx(() -> {
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
			lvm.changeMprCellType(MPRCELL_TYPE.MPR_QUAD);
			lc.planeSel = 0;
			lc.setSectionPos(mvp.getXlen() / 2, mvp.getYlen() / 2, mvp.getZlen() / 2);
		});
	}

	@AfterEach
	void idle() throws Exception {
		fx(() -> {});
	}

	static void mouse(EventType<MouseEvent> t, MouseButton b, double x, double y) {
		apn.fireEvent(new MouseEvent(t, x, y, x, y, b, 1, false, false, false, false,
				b == MouseButton.PRIMARY, b == MouseButton.MIDDLE, b == MouseButton.SECONDARY,
				false, false, false, null));
	}

	static void wheel(double x, double y, double dy, boolean shift) {
		apn.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, x, y, x, y, shift, false, false, false, false, false,
				0, dy, 0, dy, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
				ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
	}

	/** Body point of an image point (unrotated, as sliced) of a slot. */
	static Pt body(int slot, double u, double v) {
		Viewport vp = lc.planeVp(mvp, slot);
		Rc rc = lc.planeRcs.get(slot);
		double[] wh = LayoutCellMprBase.planeSize(mvp, lc.planeType(slot));
		Pt d = LayoutCellMprBase.img2dst(vp, u, v, wh[0], wh[1]);
		return new Pt(d.x + rc.x, d.y + rc.y + CAP);
	}

	@Test
	void wheelMovesTheSliceOfThePlaneUnderTheMouse() throws Exception {
		int z = mvp.getZpos(), x = mvp.getXpos();
		fx(() -> wheel(100, 200, -40, false));		// XY slot, towards the user
		assertEquals(z + 1, mvp.getZpos());
		fx(() -> wheel(500, 200, 40, false));		// YZ slot, away
		assertEquals(x - 1, mvp.getXpos());
		assertEquals(0, lc.getPlaneSel());			// selection stays

		double zoom = mvp.getVpZx().getZoomRate();
		fx(() -> wheel(100, 450, 40, true));		// Shift: zoom the ZX plane
		assertEquals(zoom * 1.1, mvp.getVpZx().getZoomRate(), 1e-6);

		// the 3D slot and the area outside the cell are not planes
		assertFalse(fx(() -> lc.onMouseWheel(new ScrollEvent(ScrollEvent.SCROLL, 500, 450, 500, 450, false, false, false, false, false, false,
				0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null))));
		assertEquals(-1, lc.pos2PlaneNo(-5, 10));
	}

	@Test
	void draggingASectionLineMovesTheOtherPlanesSlice() throws Exception {
		// the x line on the XY plane shows the YZ plane's slice
		int x0 = mvp.getXpos(), y0 = mvp.getYpos();
		Pt p = fx(() -> body(0, x0 + 0.5, 10));
		fx(() -> mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, p.x, p.y));
		assertEquals(SECTLN.X, lc.sectLnSel);
		Pt q = fx(() -> body(0, x0 - 9.5, 10));
		fx(() -> {
			mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, q.x, q.y);
			mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, q.x, q.y);
		});
		assertEquals(x0 - 10, mvp.getXpos());
		assertEquals(y0, mvp.getYpos());
		assertEquals(SECTLN.NONE, lc.sectLnSel);

		// SLP mode: a press puts both lines of the plane at the pointer (ZX plane: x and z)
		Pt r = fx(() -> body(2, 20.5, 7.5));
		int zlen = mvp.getZlen();
		fx(() -> {
			StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.SLP);
			mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, r.x, r.y);
			mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, r.x, r.y);
		});
		assertEquals(2, lc.getPlaneSel());
		assertEquals(20, mvp.getXpos());
		// LCC runs z upwards on the ZX plane
		assertEquals(zlen - 8, mvp.getZpos());
		assertEquals(y0, mvp.getYpos());
		// a drag without a held line moves nothing
		assertFalse(fx(() -> lc.setSectionPos(r.x, r.y, false)));
	}

	@Test
	void sectionPosFromVolumeCoordinates() throws Exception {
		double s = vtk3DUtil.getResampleScale(mvp.getPixelSpacingX(), mvp.getPixelSpacingY(), mvp.getSliceThickness());
		int y0 = mvp.getYpos();
		fx(() -> lc.setSectionPos(10 / s, -1.0, 3 / s));
		assertEquals(10, mvp.getXpos());
		assertEquals(y0, mvp.getYpos());
		assertEquals(3, mvp.getZpos());
	}

	@Test
	void panZoomAndBrightnessDrags() throws Exception {
		Viewport xy = mvp.getVpXy();
		double px = xy.getPanX(), py = xy.getPanY();
		fx(() -> {	// middle button pans
			mouse(MouseEvent.MOUSE_PRESSED, MouseButton.MIDDLE, 150, 150);
			mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.MIDDLE, 160, 145);
			mouse(MouseEvent.MOUSE_RELEASED, MouseButton.MIDDLE, 160, 145);
		});
		assertEquals(px - 10, xy.getPanX(), 1e-6);
		assertEquals(py + 5, xy.getPanY(), 1e-6);

		fx(() -> {	// right button: contrast across, brightness up
			mouse(MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, 150, 150);
			mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.SECONDARY, 230, 110);
			mouse(MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, 230, 110);
		});
		assertEquals(80 * IBaseLayoutCell.BRIGHTNESS_CONTRAST_SENSITIVITY, xy.getContrast(), 1e-9);
		assertEquals(40 * IBaseLayoutCell.BRIGHTNESS_BRIGHT_SENSITIVITY, xy.getBrightness(), 1e-9);
		fx(() -> lc.clearEffect());
		assertEquals(0, xy.getBrightness());

		double z = xy.getZoomRate();
		fx(() -> {	// left button in ZOOM mode: 100 px up
			StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.ZOOM);
			mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 150, 150);
			mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 150, 50);
			mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 150, 50);
		});
		assertEquals(z * (1 + 100 * IBaseLayoutCell.ZOOM_SENSITIVITY), xy.getZoomRate(), 1e-6);

		// the middle button on another plane pans that plane from its own place
		Viewport yz = mvp.getVpYz();
		double qx = yz.getPanX();
		fx(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, MouseButton.MIDDLE, 500, 150);
			mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.MIDDLE, 510, 150);
			mouse(MouseEvent.MOUSE_RELEASED, MouseButton.MIDDLE, 510, 150);
		});
		assertEquals(qx - 10, yz.getPanX(), 1e-6);
	}

	@Test
	void dropOnAnotherPlaneSwapsSlots() throws Exception {
		fx(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 100, 200);	// XY, slot 0
			mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 500, 200);	// YZ, slot 1
		});
		assertEquals(1, lc.getPlaneOrderXy());
		assertEquals(0, lc.getPlaneOrderYz());
		// a drop on the 3D pane swaps nothing
		fx(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 100, 450);
			mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 500, 450);
		});
		assertEquals(2, lc.getPlaneOrderZx());
		assertEquals(3, lc.dddOdr);
		assertEquals(-1, lc.IsPosOnCell(500, 450));
		fx(() -> lc.setPlaneOrder(0, 1, 2, 3));
	}

	@Test
	void keysAndCaptionStepTheSelectedPlane() throws Exception {
		int z = mvp.getZpos();
		fx(() -> lvm.onKeyDn(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DOWN, false, false, false, false)));
		assertEquals(z + 1, mvp.getZpos());
		// releases are not steps
		assertFalse(fx(() -> lvm.onKeyDn(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DOWN, false, false, false, false))));
		fx(() -> lvm.onKeyDn(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.END, false, false, false, false)));
		assertEquals(mvp.getZlen() - 1, mvp.getZpos());

		// the YZ caption's first button selects its plane and goes to slice 0
		LayoutCellCaption cap = lc.captions.get(1);
		fx(() -> cap.getFirstBtn().fire());
		assertEquals(1, lc.getPlaneSel());
		assertEquals(0, mvp.getXpos());
		assertEquals(mvp.getXlen() - 1, cap.getStackSlider().getMax());

		// play runs the stack animation on that plane until paused
		fx(() -> cap.getPlayPauseBtn().fire());
		Thread.sleep(600);
		fx(() -> lvm.stackAniPause());
		fx(() -> {});
		assertTrue(mvp.getXpos() > 0);
		assertFalse(lc.isStackAniRun());
	}

	@Test
	void pointAnnotationBelongsToTheSliceItWasMadeOn() throws Exception {
		int z = mvp.getZpos();
		fx(() -> {
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.AMS);
			AmGlobal.getInstance().setAmShape(AmGlobal.AM_SHAPE.POINT);
			mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 150, 150);
			mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 150, 150);
		});
		assertNotNull(lc.amXy);
		assertEquals(z, lc.amXy.getIin());
		assertEquals(1, lc.amXy.getHasItemCnt());
		// the new point is the selected object, which the context menu's delete removes
		assertNotNull(lc.getSelectedAmObj());
		// a rectangle left of the pane's edge stays there
		assertEquals(-5, AmRect.Normalize(new Rectangle(-5, 3, 10, 10)).getX());
		fx(() -> lc.next());
		assertNull(lc.amXy);
		fx(() -> lc.prev());
		assertNotNull(lc.amXy);

		// a rectangle keeps a size when its plane turns
		fx(() -> {
			AmGlobal.getInstance().setAmShape(AmGlobal.AM_SHAPE.RECT);
			mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 250, 100);
			mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 300, 130);
			mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 300, 130);
			lc.rotateCW();
		});
		AmRect rc = (AmRect) lc.getSelectedAmObj().getV();
		assertTrue(rc.getW() > 0 && rc.getH() > 0, rc.getW() + " x " + rc.getH());
		fx(() -> lc.rotateCCW());
		AmGlobal.getInstance().setAmShape(AmGlobal.AM_SHAPE.NONE);
	}
}

/*
 * Manages a grid of image layout cells inside a JavaFX AnchorPane, together with their viewports
 * and annotation sets. Mouse, scroll and key input from the host pane is routed through attach's
 * handlers to whichever cell getLcCur returns. Subclasses supply getLcCur, and the base version
 * returns null. Redraw requests through refresh are merged by a 100 ms pause transition. Stack
 * animation ticks on a java.util.Timer thread and posts each cell step to the FX thread with
 * Platform.runLater. The class also pans synchronized cells, mirroring x across breast laterality,
 * sorts viewports and series, and renders a viewport with optional annotations, overlay text and
 * ruler into a BufferedImage.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;

import elbelor.ams.AnnMea;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.cmn.ViewportSort;
import elbelor.fx.MyFxAnchorPane;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxGui;
import elbelor.geom.Rc;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.SeriesImageModelSort;
import elbelor.mod.StudyModel;
import elbelor.ol.OverlayText;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LayoutViewModelBase {
	
	public IntegerProperty loadTotProp = new SimpleIntegerProperty(0);
	public IntegerProperty loadCntProp = new SimpleIntegerProperty(0);
	public boolean cancelFlag = false;


	
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	protected LayoutCellMprBase.MPRCELL_TYPE cellType = LayoutCellMprBase.MPRCELL_TYPE.MPR_ORTH;
	protected LayoutCellMprBase.MPRCELL_TYPE cellTypeBeforeFull = null;
	
	/**
	 * setupMprView sets the host pane, study and wkl together. attach reads apn, so setupMprView
	 * must run before it.
	 */
	protected AnchorPane apn = null;
	protected StudyModel smo = null;
	protected String wkl = null;
	
	/**
	 * attach adds this pane to apn, and its draw callback goes to onDrawGrid; clearLcs removes it
	 * again.
	 */
	protected MyFxAnchorPane gridApn = new MyFxAnchorPane();
	/**
	 * A synchronizedList locks single calls only. The timer task takes a copy of lcs, built in one
	 * such call, and iterates that copy rather than the live list.
	 */
	protected List<IFinalViewport> ivps = Collections.synchronizedList(new ArrayList<IFinalViewport>());
	protected List<IBaseLayoutCell> lcs = Collections.synchronizedList(new ArrayList<IBaseLayoutCell>());
	
	protected MyFxController ownerCtr = null;
	
	/**
	 * lbClick stays true from left press to left release. lbDragging turns true once the pointer
	 * moves at least 20 px on either axis from lbclickX/lbclickY.
	 */
	protected boolean lbClick = false;		
	protected boolean lbDragging = false;	
	protected double lbclickX = 0.0;		
	protected double lbclickY = 0.0;
	
	/**
	 * Set on right press together with the press position.
	 */
	protected boolean rbClick = false;		
	protected boolean rbDragging = false;	
	protected double rbclickX = 0.0;		
	protected double rbclickY = 0.0;		
	
	protected List<AnnMea> ams = Collections.synchronizedList(new ArrayList<AnnMea>());
	
	/**
	 * These three fields are shared between the FX thread and the animation Timer thread.
	 * stackAniRun sets them and stackAniPause clears them.
	 */
	protected boolean bStackAniRun = false;
	
	protected IBaseLayoutCell stackanilc = null;
	
	protected Timer stackanitm = null;
	
	/**
	 * refresh sets this flag and the debounce handler clears it after one redraw.
	 */
	private boolean refreshDirty = false;
	
	// coalesces bursts of refresh() calls into a single redraw
	private final PauseTransition debounceTimer = new PauseTransition(Duration.millis(100));
	
	/**
	 * The finished handler runs on the FX thread once 100 ms pass with no further refresh call.
	 */
	public LayoutViewModelBase(MyFxController ownerCtr) {
		this.ownerCtr = ownerCtr;
		debounceTimer.setOnFinished(event -> {
			if (refreshDirty) {
				refreshDirty();
				refreshDirty = false;
			}
		});
	}
			
	
	public LayoutCellMprBase.MPRCELL_TYPE getCellType() {
		return cellType;
	}

	public void setCellType(LayoutCellMprBase.MPRCELL_TYPE cellType) {
		this.cellType = cellType;
	}
	
	public AnchorPane getApn() {
		return apn;
	}

	public StudyModel getSmo() {
		return smo;
	}

	public String getWkl() {
		return wkl;
	}

	/**
	 * Delegates to the owner controller, so ownerCtr must be non-null.
	 */
	public Stage getStage() {
		return ownerCtr.getStage();
	}
	
	/**
	 * Releases the study's images and drops the reference; a second call does nothing because smo
	 * is then null.
	 */
	public void clearImages() {
		if (smo != null) {
			smo.clearImages();
			smo = null;
		}
	}
	
	protected void setupMprView(AnchorPane apn, StudyModel smo, String wkl) {
		this.apn = apn;
		this.smo = smo;
		this.wkl = wkl;
	}
	
	public void setStudyModel(StudyModel smo){
		this.smo = smo;
	}
	
	/**
	 * Linear scan of the viewports; returns false when there are none.
	 */
	public boolean hasSrnVp(int srn) {
		for (IFinalViewport ivp : ivps) {
			if (ivp.getSrn() == srn) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The early return keeps handlers from being installed twice while gridApn is in apn. After
	 * clearLcs removes it, a new attach adds it back, and each setOnX call replaces the previous
	 * handler.
	 */
	protected void attach() {
		if (apn.getChildren().contains(gridApn)) {
			return;
		}
		
		gridApn.react(new MyFxAnchorPane.IAnchorPaneReact() {
			@Override
			public void onDraw(List<Node> listNode, double cw, double ch) {
				onDrawGrid(listNode, cw, ch);
			}
		});
		
		apn.getChildren().add(gridApn);
		
		// Only the primary, middle and secondary buttons are dispatched; other buttons are
		// ignored.
		apn.setOnMousePressed(e -> {
			MouseButton mb = e.getButton();
			if (mb.equals(MouseButton.PRIMARY)) {
				onMouseLbDn(e);
			}
			else if (mb.equals(MouseButton.MIDDLE)) {
				onMouseMbDn(e);
			}
			else if (mb.equals(MouseButton.SECONDARY)) {
				onMouseRbDn(e);
			}
		});
		
		apn.setOnMouseDragged(e -> {
			MouseButton mb = e.getButton();				
			if (mb.equals(MouseButton.PRIMARY)) {
				onMouseLbDragged(e);
			}
			else if (mb.equals(MouseButton.SECONDARY)) {
				onMouseRbDragged(e);
			}
			else if (mb.equals(MouseButton.MIDDLE)) {
				onMouseMbDragged(e);
			}
		});
		
		apn.setOnMouseMoved(e -> {
			onMouseMove(e);
		});
		
		// onMouseUp runs for every button before the button-specific release handler.
		apn.setOnMouseReleased(e -> {
			onMouseUp(e);
			MouseButton mb = e.getButton();
			if (mb.equals(MouseButton.PRIMARY)) {
				onMouseLbUp(e);
			}
			else if (mb.equals(MouseButton.MIDDLE)) {
				onMouseMbUp(e);
			}
			else if (mb.equals(MouseButton.SECONDARY)) {
				onMouseRbUp(e);
			}
		});
		
		// Only a click count of exactly 2 counts. A third quick click reports count 3 and is not
		// forwarded.
		apn.setOnMouseClicked(e -> {
			if (e.getClickCount() == 2) {
				onMouseDblClick(e);
			}
		});
		
		apn.setOnScroll(e -> {
			onMouseWheel(e);
		});
		
	}
	
	
	/**
	 * clearLcs empties lcs before clearVps runs, so the per-cell delIvp loop in clearVps finds no
	 * cells here, and only the viewports are released.
	 */
	public void detach() {
		clearLcs();
		clearVps();

	}
	
	/**
	 * Subclasses override this to lay out cell nodes into listNode for a pane of size cw by ch;
	 * the default only logs.
	 */
	protected void onDrawGrid(List<Node> listNode, double cw, double ch) {
		log.warn("LayoutViewModelBase::onDrawGrid : not implemented for interface");
	}
	

	
	/**
	 * playFromStart restarts the 100 ms countdown. Calls at 0, 50 and 120 ms therefore give one
	 * redraw at about 220 ms.
	 */
	protected void refresh() {
		refreshDirty = true;
		debounceTimer.playFromStart();
	}
	
	/**
	 * Redraws at once, without the debounce.
	 */
	protected void refreshDirty() {
		gridApn.redraw();
	}

	public void rotateCW() {
		if (lcs.isEmpty() || ivps.isEmpty()) {
			return;
		}
		
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.rotateCW();
		}
	}
	
	public void rotateCCW() {
		if (lcs.isEmpty() || ivps.isEmpty()) {
			return;
		}
		
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.rotateCCW();
		}		
	}
	
	
	/**
	 * The press position is stored before the empty check so the drag threshold has a reference
	 * even when no cells exist.
	 */
	protected void onMouseLbDn(MouseEvent e) {
		lbClick = true;
		lbclickX = e.getX();
		lbclickY = e.getY();
		
		
		if (lcs.isEmpty() || ivps.isEmpty()) {
			return;
		}
		
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {			
			lc.onMouseLbDn(e);
		}
	}

	/**
	 * In PAN or ZOOM mode the threshold and empty checks are skipped and the drag goes through at
	 * once. Otherwise, after a press at (100,100), a move to (115,110) is ignored because both
	 * offsets are under 20. A move to (121,100) sets lbDragging, and later moves are not tested
	 * again until release. The drag is forwarded only while lbClick is set and the point lies
	 * inside the current cell's Drc.
	 */
	protected void onMouseLbDragged(MouseEvent e) {
		final int MOUSE_DRAG_THRESHOLD = 20;
		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(modifier);
		if ((lbmouseMode != StageModeMgr.MouseMode.PAN) && (lbmouseMode != StageModeMgr.MouseMode.ZOOM)) {
			if (lbDragging == false) {
				if (Math.abs(e.getX()-lbclickX) < MOUSE_DRAG_THRESHOLD &&
						Math.abs(e.getY()-lbclickY) < MOUSE_DRAG_THRESHOLD) {
					return;
				}
				else {
					lbDragging = true;
				}
			}
			
			if (lcs.isEmpty() || ivps.isEmpty()) {
				return;
			}
		}

		IBaseLayoutCell lc = getLcCur();
		if (lc != null && lbClick) {
			Rc rc = lc.getDrc();
			if (rc.ptInRc(e.getX(), e.getY())) {
				lc.onMouseLbDragged(e);
			}
		}
	}
	
	protected void onMouseUp(MouseEvent e) {
	}
	
	/**
	 * The cell gets the release even when the drag never crossed the threshold; the flags are
	 * reset afterwards.
	 */
	protected void onMouseLbUp(MouseEvent e) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {			
			lc.onMouseLbUp(e);
		}
		
		lbClick = false;
		lbDragging = false;
	}
	
	
	protected void onMouseMbDn(MouseEvent e) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {			
			lc.onMouseMbDn(e);
		}
	}
	
	/**
	 * Middle drags reach the cell only while the pointer is inside its Drc rectangle.
	 */
	protected void onMouseMbDragged(MouseEvent e) {
		if (lcs.isEmpty() || ivps.isEmpty()) {
			return;
		}

		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			Rc rc = lc.getDrc();
			if (rc.ptInRc(e.getX(), e.getY())) {
				lc.onMouseMbDragged(e);
			}
		}
	}
	
	protected void onMouseMbUp(MouseEvent e) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {			
			lc.onMouseMbUp(e);
		}
	}
	
	protected void onMouseRbDn(MouseEvent e) {
		rbClick = true;
		rbclickX = e.getX();
		rbclickY = e.getY();
		
		if (lcs.isEmpty() || ivps.isEmpty()) {
			return;
		}
		
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {			
			lc.onMouseRbDn(e);
		}
	}

	protected void onMouseRbDragged(MouseEvent e) {
		if (lcs.isEmpty() || ivps.isEmpty()) {
			return;
		}
		
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			Rc rc = lc.getDrc();
			if (rc.ptInRc(e.getX(), e.getY())) {
				lc.onMouseRbDragged(e);
			}
		}
	}
	
	protected void onMouseRbUp(MouseEvent e) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {			
			lc.onMouseRbUp(e);
		}
	}
	
	protected void onMouseMove(MouseEvent e) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {			
			lc.onMouseMove(e);
		}
	}
	
	protected void onMouseDblClick(MouseEvent e) {
		
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {	
			lc.onMouseDblClick(e);
		}
	}
	
	/**
	 * Unlike the other handlers, only lcs is checked here, so wheel events reach a cell even with
	 * no viewports.
	 */
	protected void onMouseWheel(ScrollEvent e) {
		if (lcs.isEmpty()) {
			return;
		}
		
		IBaseLayoutCell lc = getLcCur();		
		if (lc != null) {			
			lc.onMouseWheel(e);
		}
	}
	
	
	/**
	 * If the current cell is synced and any of the three buttons is mapped to PAN under the
	 * event's modifiers, every synced cell is panned. With an MGLEFT source and x=30, cells whose
	 * viewport is MGRIGHT get -30 and the others +30. MGRIGHT is the mirror case, and any other
	 * laterality pans all of them by x. If the current cell is not synced, only it moves. getLcCur
	 * must return a cell, because it is dereferenced without a check.
	 */
	public void setPanSyncLayoutCells(MouseEvent e, double x, double y, Enums.MgLaterality laterality) {	
		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(modifier);
		StageModeMgr.MouseMode rbmouseMode = StageModeMgr.getInstance().getRightMouseMode(modifier);
		StageModeMgr.MouseMode mbmouseMode = StageModeMgr.getInstance().getMiddleMouseMode(modifier);
		
		IBaseLayoutCell lc = getLcCur();
		if (lc.isSyncCell() && (lbmouseMode == StageModeMgr.MouseMode.PAN | rbmouseMode == StageModeMgr.MouseMode.PAN | mbmouseMode == StageModeMgr.MouseMode.PAN)) {
			Iterator<IBaseLayoutCell> itr = lcs.iterator();
			while (itr.hasNext()) {
				IBaseLayoutCell sc = itr.next();
				if (sc.isSyncCell()) {
					// cells of the opposite breast side are panned mirrored in x
					switch(laterality) {
					case MGLEFT:
						Viewport vpsc=sc.getVp();
						if(vpsc!=null && vpsc.getMgLaterality()==Enums.MgLaterality.MGRIGHT) {
							sc.setPan(-x, y);
						}else {
							sc.setPan(x, y);
						}
						break;
					case MGRIGHT:
						vpsc=sc.getVp();
						if(vpsc!=null && vpsc.getMgLaterality()==Enums.MgLaterality.MGLEFT) {
							sc.setPan(-x, y);
						}else {
							sc.setPan(x, y);
						}
						break;
					default:
						sc.setPan(x, y);
					}
				}
			}
		}else {
			lc.setPan(x, y);
		}
	}

	
	/**
	 * The partner is the next cell in lcs for MGRIGHT and the previous one for MGLEFT. For
	 * example, current at index 2 of 4 with MGRIGHT pairs with index 3, while index 3 with MGRIGHT
	 * has no partner. The partner gets -x only if it is a sync cell. No partner is found if the
	 * current cell is not in lcs or the laterality is another value. The current cell must be
	 * non-null.
	 */
	public void setMgPan(double x, double y,Enums.MgLaterality laterality) {
		IBaseLayoutCell currentCell=getLcCur();
		IBaseLayoutCell reflectCell=null;
		int i;
		for(i=0;i<lcs.size();i++) {
			if(lcs.get(i).equals(currentCell)) {
					if (laterality == Enums.MgLaterality.MGRIGHT) {
						reflectCell =  i < lcs.size() - 1 ?  lcs.get(i + 1) : null;
					} else if (laterality == Enums.MgLaterality.MGLEFT) {
						reflectCell = i > 0 ? lcs.get(i - 1) : null;
					}
					break;
			};
		}		
		currentCell.setPan(x, y);

		if (reflectCell != null && reflectCell.isSyncCell()) {
			reflectCell.setPan(-x, y);
		}
	}

	
	/**
	 * Sorts by image sort type, then reorders by MG position. Annotations are reset and every cell
	 * is redrawn with image update only after both sorts.
	 */
	public void sortViewport(Enums.ImageSortType sorttype, Enums.MGSortType mgsorttype) {
		Collections.sort(ivps, new ViewportSort(sorttype));
		SeriesImageModelSort.sortViewport_MGPosition(ivps, mgsorttype);
		resetAm();
		drawLcs(true);
	}
	

	
	public void onSyncFit() {
		fitLayoutSync();
	}
	
	
	/**
	 * Fits every synced cell when the current one is synced, otherwise just the current one. The
	 * current cell must be non-null.
	 */
	protected void fitLayoutSync() {
		IBaseLayoutCell lc = getLcCur();
		if (lc.isSyncCell()) {
			Iterator<IBaseLayoutCell> itr = lcs.iterator();
			while (itr.hasNext()) {
				IBaseLayoutCell sc = itr.next();
				if (sc.isSyncCell()) {
					sc.fitCur();
				}
			}
		}
		else {
			lc.fitCur();
		}
	}
	
	
	/**
	 * Each cell is released before the list is cleared. Removing gridApn lets a later attach add
	 * it back.
	 */
	protected void clearLcs() {
		Iterator<IBaseLayoutCell> lcitr=lcs.iterator();
		while(lcitr.hasNext()) {
			IBaseLayoutCell lc=lcitr.next();
			lc.release();
		}
		lcs.clear();
		if (apn != null) {
			apn.getChildren().remove(gridApn);
		}
	}
	
	public void clearVps() {
		Iterator<IBaseLayoutCell> lcitr=lcs.iterator();
		while(lcitr.hasNext()) {
			IBaseLayoutCell lc=lcitr.next();
			lc.delIvp();
		}
		Iterator<IFinalViewport> vpitr=ivps.iterator();
		while(vpitr.hasNext()) {
			IFinalViewport vp=vpitr.next();
			vp.finalImpl_release();
		}
		ivps.clear();
	}
	
	
	/**
	 * Only the upper bound is checked. A negative ln reaches lcs.get, which throws
	 * IndexOutOfBoundsException.
	 */
	public IBaseLayoutCell getLc(int ln) {
		IBaseLayoutCell lc = null;
		if (ln < lcs.size()) {
			lc = lcs.get(ln);
		}
		return lc;
	}
	
	/**
	 * Returns null here. setPanSyncLayoutCells, setMgPan and fitLayoutSync call methods on the
	 * result without a null check, so they need an override that returns a cell.
	 */
	public IBaseLayoutCell getLcCur() {
		log.warn("LayoutViewModelBase::getLcCur : not implemented for interface");
		return null;
	}
	
	public List<IBaseLayoutCell> getLcs(){
		return lcs;
	}
	
	public Viewport getVpCur() {
		Viewport vp = null;
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			vp = lc.getVp();
		}
		return vp;
	}
	
	/**
	 * Builds a new list, so later changes to it do not touch ivps. Each element is cast to
	 * Viewport, and one that is not a Viewport throws ClassCastException.
	 */
	public List<Viewport> getListVp() {
		List<Viewport> listVp = new ArrayList<Viewport>();
		for (int i = 0; i < this.ivps.size(); i++) {
			listVp.add((Viewport) ivps.get(i));
		}
		return listVp;
	}
	
	/**
	 * Both bounds are checked; an index out of range gives null rather than an exception.
	 */
	public IFinalViewport getIvp(int vn) {
		IFinalViewport ivp = null;
		if ((vn > -1) && (vn < ivps.size())) {
			ivp = ivps.get(vn);
		}
		return ivp;
	}
	
	/**
	 * Returns the live synchronized list, not a copy.
	 */
	public List<IFinalViewport> getListIvp(){
		return ivps;
	}
	
	
	public IFinalViewport getIvpCur() {
		log.warn("LayoutViewModelBase::getIvpCur : not implemented for interface");
		return null;
	}
	
	public void drawLcs(boolean imgUpdate) {
		Iterator<IBaseLayoutCell> itr = lcs.iterator();
		while (itr.hasNext()) {
			IBaseLayoutCell lc = itr.next();
			lc.draw(imgUpdate);
		}	
	}
	

	public void drawCur(boolean imgUpdate) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.draw(imgUpdate);
		}
	}
	
	
	public void resizeVps() {
		log.warn("LayoutViewModelBase::resizeVps : not implemented for interface");
	}
	
	public List<AnnMea> getAms() {
		return ams;
	}
	
	/**
	 * A null or empty argument releases the current annotations and keeps the existing list
	 * object. Otherwise the caller's list is adopted by reference and the old annotations are not
	 * released.
	 */
	public void setAms(List<AnnMea> ams) {
		if (ams == null || ams.isEmpty()) {
			relaseAms();
		}
		else {
			this.ams = ams;
		}
	}
	
	public void deselectAms() {
		Iterator<AnnMea> itr = ams.iterator();
		while (itr.hasNext()) {
			AnnMea am = itr.next();
			am.deselect();
		}
	}
	
	public void relaseAms() {
		Iterator<AnnMea> itr = ams.iterator();
		while (itr.hasNext()) {
			AnnMea am = itr.next();
			am.delAll();
		}
		ams.clear();
	}
	
	public void addAm(AnnMea am) {
		ams.add(am);
	}
	
	public void delAm(AnnMea am) {
		ams.remove(am);
	}
	
	/**
	 * Every annotation is detached first. Cells reset their annotations only when there is at
	 * least one viewport.
	 */
	protected void resetAm() {
		for (int i=0;i<ams.size();i++) {
			AnnMea am = ams.get(i);
			am.detach();
		}
		
		if (ivps.isEmpty()) {
			return;
		}
		
		Iterator<IBaseLayoutCell> lcitr=lcs.iterator();
		while(lcitr.hasNext()) {
			IBaseLayoutCell lc=lcitr.next();
			lc.amReset();
		}	
	}
	
	/**
	 * Returns false when there is no current cell, otherwise whatever the cell reports.
	 */
	public boolean onKeyDn(KeyEvent ke) {
		log.trace("LayoutViewModelBase");
		IBaseLayoutCell lc = getLcCur();
		if (lc == null) {
			return false;
		}
		
		return lc.onKeyDn(ke);
		
	}
	
	/**
	 * Runs on the Timer thread, so cell calls are posted to the FX thread. The position and count
	 * come from the driving cell alone: with t=5, c=3 every animating cell steps forward, and with
	 * c=4 they all return to first. Other cells therefore move in lockstep whatever their own
	 * image count. stackanilc is read into a local once so a concurrent pause cannot null it
	 * mid-check.
	 */
	class StackAniTmTask extends TimerTask {
		@Override
		public void run() {
			IBaseLayoutCell anilc = stackanilc;
			if ((anilc != null) && (bStackAniRun)) {
				int t = anilc.getStackImgCnt();
				int c = anilc.getStackImgPos();
				
				// advance all animated cells, wrapping to the first image at the end
				if (c < t - 1) {
					Iterator<IBaseLayoutCell> lcitr=new ArrayList<IBaseLayoutCell>(lcs).iterator();
					while(lcitr.hasNext()) {
						IBaseLayoutCell lc=lcitr.next();
						if (lc.equals(stackanilc)) {
							Platform.runLater(() -> {
								lc.next();
							});
						}
						else if (lc.isStackAniRun()) {
							Platform.runLater(() -> {
								lc.next();
							});
						}
					}
				}
				else {
					Iterator<IBaseLayoutCell> lcitr=new ArrayList<IBaseLayoutCell>(lcs).iterator();
					while(lcitr.hasNext()) {
						IBaseLayoutCell lc=lcitr.next();
						if (lc.equals(stackanilc)) {
							Platform.runLater(() -> {
								lc.first();
							});
						}
						else if (lc.isStackAniRun()) {
							Platform.runLater(() -> {
								lc.first();
							});
						}
					}
				}		
			}
		}
	}
	
	/**
	 * Pausing first cancels any earlier timer, so only one animation timer runs at a time. The
	 * state is set before the timer is created, and the cell-side start calls are posted to the FX
	 * thread. scheduleAtFixedRate waits msec before the first tick, then ticks every msec (100
	 * gives about ten images per second). It throws IllegalArgumentException if msec is not
	 * positive.
	 */
	public void stackAniRun(IBaseLayoutCell lc) {
		stackAniPause();
		
		bStackAniRun = true;
		stackanilc = lc;
		Platform.runLater(() -> {
			lc.stackAniRun();
			Iterator<IBaseLayoutCell> lcitr=lcs.iterator();
			while(lcitr.hasNext()) {
				IBaseLayoutCell tmp=lcitr.next();
				if (tmp.isSyncCell()) {
					tmp.stackAniRun();
				}
			}
		});
		
		int msec = lc.getStackAniSpeed();
		stackanitm = new Timer();
		stackanitm.scheduleAtFixedRate(new StackAniTmTask(), msec, msec);
	}
	
	/**
	 * The flag is cleared first so a tick already in progress skips its step. Cells are paused and
	 * redrawn without image update only when a timer existed.
	 */
	public void stackAniPause() {
		bStackAniRun = false; 
		
		if (stackanitm != null) {
			stackanitm.cancel();
			
			Iterator<IBaseLayoutCell> lcitr=lcs.iterator();
			while(lcitr.hasNext()) {
				IBaseLayoutCell lc=lcitr.next();
				
				Platform.runLater(() -> {
					lc.stackAniPause();
					lc.draw(false);
				});
				
			}
		}
		
		stackanitm = null;
		stackanilc = null;
	}
	
	/**
	 * Pauses this cell only; the shared timer keeps running.
	 */
	public void stackAniFirst(IBaseLayoutCell lc) {
		if (lc == null) {
			return;
		}
		
		lc.stackAniPause();
		lc.first();
		lc.draw(true);
	}
	
	public void stackAniLast(IBaseLayoutCell lc) {
		if (lc == null) {
			return;
		}
		
		lc.stackAniPause();
		lc.last();
		lc.draw(true);
	}
	
	/**
	 * The assert only fires when assertions are enabled, so the null check still guards. percent
	 * is clamped to [0,1], so 1.3 becomes 1.0 and -0.2 becomes 0. Any running animation is stopped
	 * before positioning.
	 */
	public void stackPos(IBaseLayoutCell lc, double percent, int planeOrder) {
		assert(lc != null);
		if (lc == null) {
			return;
		}
		
		percent = Math.min(1.0, Math.max(0, percent));
		
		stackAniPause();
		
		lc.pos(percent, planeOrder);
		lc.draw(true);
	}
	

	/**
	 * Applies only to modality "MG", and smo must be set. Laterality and view position are read
	 * from the dataset with an empty-string default for missing attributes.
	 */
	private void setMGViewPosition( List<SeriesImageModel> listSi){
		if(!smo.getModality().equals("MG")){
			return;
		}
		if(listSi==null || listSi.isEmpty()){
			return;
		}else {
			for(SeriesImageModel si:listSi) {
				String laterality=si.getDs().findValue("ImageLaterality", "");
				String position=si.getDs().findValue("ViewPosition", "");
				Enums.MGViewPosition mgViewPosition = vtk3DUtil.getmgViewPosition(laterality, position);
				si.setmgViewPosition(mgViewPosition);
			}
		}
	}
	/**
	 * Sorts the caller's list in place after view positions have been filled in. The MG position
	 * reorder is skipped when mgsorttype is none.
	 */
	public void sortStudyModelList(List<SeriesImageModel> listSi, Enums.ImageSortType sorttype, Enums.MGSortType mgsorttype) {
		if ((listSi == null) || (listSi.isEmpty())) {
			return;
		}else {
			setMGViewPosition(listSi);
		}

		SeriesImageModelSort ss = new SeriesImageModelSort(sorttype);
		listSi.sort(ss);
		if(mgsorttype!=Enums.MGSortType.none)
			SeriesImageModelSort.sortSeriesImageModel_MGPosition(listSi, mgsorttype);
	}

	/**
	 * Returns the annotation set keyed by srn, iin, plane and segKey, or null; capture uses it.
	 */
	public abstract AnnMea findAm(int srn, int iin, ViewportMpr.MPRPLANE mprPlane, SegKey segKey);
	
	/**
	 * Builds an off-screen pane at the image's own pixel size with a new Viewport that maps source
	 * to destination 1:1. Pixel spacing is copied so annotations and the ruler keep real units.
	 * Returns null when vp or its current image is missing. Node.snapshot must be called on the FX
	 * application thread.
	 */
	public BufferedImage capture(EnumSet<Enums.CaptureInclude> include, Viewport vp) {
		if (vp == null) {
			return null;
		}
		
		BufferedImage bi = null;
		if (vp.getImgCur() != null) {
			bi = vp.getImgCur().getBi();
		}
		if (bi == null) {
			return null;
		}

		int srn = vp.getSrn();
		int iin = vp.getIin();		

		SegKey segKey = vp.getSegKey();		
		
		Rectangle rect = new Rectangle(0.0, 0.0, bi.getWidth(), bi.getHeight());
		Rc rc = new Rc(0.0, 0.0, bi.getWidth(), bi.getHeight());
		Viewport captureVp = new Viewport(vp.getSmo(),(int)bi.getWidth(), (int)bi.getHeight());
		captureVp.setPixelSpacingX(vp.getPixelSpacingX());
		captureVp.setPixelSpacingY(vp.getPixelSpacingY());
		captureVp.setSorc(bi.getWidth(), bi.getHeight(), false);
		captureVp.setDest(bi.getWidth(), bi.getHeight());
		AnchorPane apn = new AnchorPane();
		apn.setPrefWidth(bi.getWidth());
		apn.setPrefHeight(bi.getHeight());
		ImageView iv = new ImageView();
		iv.setLayoutX(0);
		iv.setLayoutY(0);
		iv.setFitWidth(bi.getWidth());
		iv.setFitHeight(bi.getHeight());
		iv.setImage(SwingFXUtils.toFXImage(bi, null));
		apn.getChildren().add(iv);

		// temporarily move the annotations onto the capture pane, restored after the snapshot
		AnnMea am = findAm(srn, iin, ViewportMpr.MPRPLANE.Undefined, segKey);
		Pane prevAttachedPane = null;
		Viewport prev_vp = null;
		// The previous pane and viewport are saved here so the block after the snapshot can put
		// the annotation back where it was.
		if (include.contains(Enums.CaptureInclude.annotation) && am != null) {
			prevAttachedPane = am.getAttachedPane();
			prev_vp = am.getViewport();
			if (prevAttachedPane != null) {
				am.detach();
			}
			am.setViewport(captureVp);
			am.attach(apn, vp.getImn());
		}
		
		if (include.contains(Enums.CaptureInclude.overlay)) {
			Font textFont = Config.getInstance().getFont("mView/overlay/font");
			Color textColor = Config.getInstance().getColor("mView/overlay/textcolor", Color.WHITE);
			Color backColor = Color.BLACK;
			OverlayText overlayText = new OverlayText();
			// Falls back to the "Default" overlay set when the viewport has no study.
			Map<String, String> overlays = overlayText.getOverlayString(vp.getSmo()!=null?vp.getSmo().getModality():"Default", vp, ViewportMpr.MPRPLANE.Undefined);
			for(Map.Entry<String,String> entry : overlays.entrySet()) {
				// Each key must name a Pos constant exactly, otherwise Pos.valueOf throws
				// IllegalArgumentException.
				Pos position = Pos.valueOf(entry.getKey());
				MyFxGui.shadowMultilineText(apn.getChildren(), textFont, textColor, backColor, entry.getValue(), Rc.Inflate(rc, -10, 0), position);
			}
		}		

		if (include.contains(Enums.CaptureInclude.ruler)) {
			Ruler ruler = new Ruler();
			double psx = vp.getPixelSpacingX();
			double psy = vp.getPixelSpacingY();
			ruler.setPixelSpace(psx, psy);
			ruler.resize(bi.getWidth(), bi.getHeight());
			// Zoom 1 matches the 1:1 mapping of the capture viewport.
			ruler.zoom(1);
			ruler.draw(apn.getChildren(), false);
		}
		
		// Clipping to the image rectangle keeps text or shapes past the edge from enlarging the
		// snapshot.
		apn.setClip(rect);
		WritableImage wi = apn.snapshot(null, null);
		
		// The viewport is restored only if one was set before, and the pane only if the annotation
		// was attached before.
		if (include.contains(Enums.CaptureInclude.annotation) && am != null) {
			am.detach();
			if (prev_vp != null) {
				am.setViewport(prev_vp);	
			}
			if (prevAttachedPane != null) {
				am.attach(prevAttachedPane, vp.getImn());
			}		
		}

		return SwingFXUtils.fromFXImage(wi, null);
	}

}

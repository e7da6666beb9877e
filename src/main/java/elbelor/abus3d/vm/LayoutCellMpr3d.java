/*
 * Runs one multiplanar reconstruction layout cell that shows three orthogonal slice planes (XY,
 * YZ, ZX) and a 3D VTK render pane inside one overlay pane, and routes mouse, zoom, fit and resize
 * input to the selected plane. The order fields xyOdr, yzOdr, zxOdr and dddOdr map each plane to
 * an index into planeRcs and the node lists ivs, listApn and pns. planeSel holds the index chosen
 * by the last press through setCurPlane. Press handlers record the start point and mode baselines,
 * drag handlers continue pan, zoom, brightness, annotation or segmentation edits, and left release
 * either swaps plane slots or finishes the edit. chageMprCellType rebuilds the child nodes after
 * detach empties the lists, while resizeRelocate and onResize move them and rescale the per-plane
 * annotation sets amXy, amYz and amZx.
 */
package elbelor.abus3d.vm;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

import elbelor.abus3d.GlobalVariables;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.ams.AmGlobal;
import elbelor.ams.AmPoint;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAnchorPane;
import elbelor.fx.MyFxGui;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.ol.OverlayText;
import elbelor.vm.LayoutCellCaption;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.StageModeMgr;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.MyFxVtkPane;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MultiPlanner Reconstruction Layout Cell
 *
 */
public class LayoutCellMpr3d extends LayoutCellMprBase {	
	
		protected Logger log = LoggerFactory.getLogger(this.getClass());	
		/**
		 * Keeps the 3D view model, which later handlers use for the current cell, work list, study
		 * object and annotation registration.
		 */
		public LayoutCellMpr3d(LayoutViewModel3d vm, int lcn, MPRCELL_TYPE cellType, boolean cellAlignRight) {
			super(vm, lcn, cellType, cellAlignRight);
			this.vm = vm;
		}
		
		
		/**
		 * Builds the three menu items once; each context-menu request then decides which of them
		 * to show.
		 */
		@Override
		public void createContextMenu() {
			CheckMenuItem showRulerMi = new CheckMenuItem("Show Ruler");
			// The check state is read from the config key at build time. The action toggles the
			// stored value instead of reading the item, then saves the config and redraws.
			showRulerMi.setSelected(Config.getInstance().getBoolean("mView/mpr/cell/showruler", false));
			showRulerMi.setOnAction((e)->{
				Config.getInstance().setBoolean("mView/mpr/cell/showruler", 
						!Config.getInstance().getBoolean("mView/mpr/cell/showruler", false));
				Config.getInstance().Save(null);
				draw(false);
				amCtxMenu.hide();
			});
			
			MenuItem deleteAmMi = new MenuItem("Delete Annotation/Measure");
			deleteAmMi.setOnAction((e)->{
				// The pair holds the owning annotation set and its selected object; a null pair
				// means nothing is selected, so nothing is deleted.
				Pair<AnnMea, IAmObj> result = getSelectedAmObj();
				if (result != null)
					result.getK().delAmObj(result.getV());
				amCtxMenu.hide();
			});
			
			MenuItem deleteLineMi = new MenuItem("Delete Mass Line");
			deleteLineMi.setOnAction((e)->{
				Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();
				seg3d.ifPresent((s)->{
					Pair<double[], double[]> line = s.getDisplay().getSelected();
					if(line != null) {
						Seg3DItem item = s.getCurItem();
						if(item != null) {
							// The segment editor is detached before deleteData and refreshed by
							// updateSegEdit on both branches, so it never stays detached. Only a
							// successful delete rebuilds the segmentation from the viewport volume
							// and then calls setSectionPos.
							s.getDisplay().detachSegEdit();
							if(item.deleteData(line.getK(), line.getV()) == true){
								s.getDisplay().updateSegEdit();
								ViewportMpr mvp = (ViewportMpr)ivp;
								item.makeSegmentation(mvp.getVolume());
								setSectionPos(-1,-1,-1);
							}
							else
								s.getDisplay().updateSegEdit();
						}
					}
				});
				amCtxMenu.hide();
			});
			
			amCtxMenu.hide();
			opn.setOnContextMenuRequested((e)->{
				// The menu only opens over a valid plane index.
				if (planeSel < 0 || planeSel >= planeRcs.size())
					return;
				Pt pt = new Pt();
				// The click is converted into destination coordinates of the selected plane
				// through the current cell. When there is no current cell, pt stays a freshly
				// constructed Pt.
				LayoutCellMpr3d lc = (LayoutCellMpr3d)vm.getLcCur();
				if(lc != null){
					pt = lc.posLy2VpDst(planeSel, e.getX(), e.getY());				
					if (pt == null) return;
				}
				// The menu opens only when the request lands within 5 units on both axes of the
				// point stored by the last press on that plane, so a right-drag for pan or zoom
				// ends without a menu. Example: press stored at (100,100); a request at (104,97)
				// gives differences 4 and 3 and shows the menu, while (106,100) gives 6 and
				// returns.
				final double CONTEXT_THRESHOLD = 5;
				if ( (Math.abs(pt.x - mouseclkpt[planeSel].x) > CONTEXT_THRESHOLD ) || (Math.abs(mouseclkpt[planeSel].y - pt.y) > CONTEXT_THRESHOLD))
					return;
				log.trace("show menu");
				// The menu is rebuilt on each request. The ruler item always comes first.
				// Delete-annotation is added only in AMS mode with a selection, and delete-line
				// only in SGE mode when the current segmentation has a selected line.
				amCtxMenu.getItems().clear();
				amCtxMenu.getItems().addAll(showRulerMi);
				StageModeMgr.StageMode stagemode = StageModeMgr.getInstance().getStageMode();				
				if (stagemode == StageModeMgr.StageMode.AMS && getSelectedAmObj() != null)
					amCtxMenu.getItems().addAll(new SeparatorMenuItem(), deleteAmMi);
				Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();
				seg3d.ifPresent((s)->{					
					if (stagemode == StageModeMgr.StageMode.SGE && s.getDisplay().getSelected() != null)
						amCtxMenu.getItems().addAll(new SeparatorMenuItem(), deleteLineMi);
				});
				if (amCtxMenu.getItems().size() == 0)
					return;
				// A trailing separator is appended before the menu is shown at the screen position
				// of the request.
				amCtxMenu.getItems().addAll(new SeparatorMenuItem());
				amCtxMenu.show(opn.getScene().getWindow(), e.getScreenX(), e.getScreenY());
				
			});
		}

		@Override
		public int getStackAniSpeed() {
			return 100;
		}
		
		/**
		 * Order matters: record the raw press, pick the plane, store the plane-local start point,
		 * then try section positioning, section-line hits and overlay controls before mode
		 * baselines and the default annotation or segmentation action.
		 */
		@Override		
		public void onMouseLbDn(MouseEvent e) {
			mouseclickX = e.getX();
			mouseclickY = e.getY();
			int oldplane = planeSel;
			Pt pt = setCurPlane(mouseclickX, mouseclickY);
			// A press outside every plane only redraws the grid.
			if (pt == null){
				drawMprGrid();
				return;
			}
			// The per-plane start point is read later by the context-menu distance check.
			mouseclkpt[planeSel].x = pt.x;  mouseclkpt[planeSel].y = pt.y;		
			ViewportMpr mvp = (ViewportMpr)ivp;
			Viewport vp = getVp();
			if (mvp == null || vp == null) return;
				
			EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
			StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(modifier);
			
			// In SLP mode, a successful section placement ends the press; otherwise the press
			// falls through to section-line selection.
			if (lbmouseMode == StageModeMgr.MouseMode.SLP){
				if (setSectionPos(mouseclickX, mouseclickY, true))
					return;
			}
			// A hit on a section line selects it and redraws. The drag handler returns early while
			// sectLnSel is not NONE, and release resets it.
			sectLnSel = checkSelectSectLn(mvp, pt.x, pt.y);
			if (sectLnSel != SECTLN.NONE){
				draw(true);
				return;
			}
			if (onMouseLbDnOverlayControl(pt))
				return;

			// Brightness, zoom and pan modes store their starting values here for the drag that
			// follows.
			if (lbmouseMode == StageModeMgr.MouseMode.BRT)
			onMouseDnBrightness(e);
			else if (lbmouseMode == StageModeMgr.MouseMode.ZOOM)
	            dZoomRateDn = vp.getZoomRate();	        
	        else if (lbmouseMode == StageModeMgr.MouseMode.PAN){
	            dPanX = vp.getPanX();	
	            dPanY = vp.getPanY();
	        }
			
			// DEFAULT mouse click AMS, SGA, SGE
			if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS) ||
					StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SGA)){
				// The first press on a different plane only moves the selection and redraws;
				// annotation starts only on a press inside the already selected plane.
				if (planeSel != oldplane) {
					draw(true);
					return;
				}
				// Without polygon drag, a press while a pre-created object is being drawn
				// continues it through amDrag; otherwise amClick selects or starts an object.
				if (!AmGlobal.getInstance().isDrawPolygonDrag()) {
					if (AmGlobal.getInstance().isDrawingPreCreateObj())
						amDrag(pt.x, pt.y);
					else
						amClick(pt.x, pt.y);
				}
				else
					amClick(pt.x, pt.y);
			}
			else if(StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SGE)){
				if (planeSel != oldplane) {
					draw(true);
					return;
				}
				// SGE mode passes the plane point and plane index to the current segmentation
				// display, if there is one.
				Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();
				seg3d.ifPresent((s)->{ s.getDisplay().segClick(pt.x, pt.y, planeSel);});
			}
			else 
				vp.click(pt.x, pt.y);
			// Every press that reaches this point ends with a full redraw.
			draw(true);
		}
			
		/**
		 * Continues the gesture begun by the left press, using the plane chosen then rather than
		 * the plane under the cursor.
		 */
		@Override		
		public void onMouseLbDragged(MouseEvent e) {
			if (ivp == null) 	return;
			Viewport vp = getVp();
			if (vp == null) 	return;
			// setSectionPos runs for every drag, with false as its last argument, before the
			// section-line check.
			setSectionPos(e.getX(), e.getY(), false);
			if (sectLnSel != SECTLN.NONE) return;
			
			// A drag that leaves the rectangle of the selected plane is ignored, and planeSel is
			// left unchanged.
			if (planeSel < 0 || planeSel >= planeRcs.size()) return;
			Rc rcCur = planeRcs.get(planeSel);
			if (!rcCur.ptInRc(e.getX(), e.getY())) return;
			Pt pt = posLy2VpDst(planeSel, e.getX(), e.getY());
			if (pt == null) return;
			EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
			StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(modifier);
			
			// SRL mode takes no action while dragging.
			if (lbmouseMode == StageModeMgr.MouseMode.SRL){
				// none
			}			
			else if (lbmouseMode == StageModeMgr.MouseMode.PAN)
				onMouseDraggedPan(e);
			else if (lbmouseMode == StageModeMgr.MouseMode.ZOOM)
				onMouseDraggedZoom(e);
			else if (lbmouseMode == StageModeMgr.MouseMode.BRT)
				onMouseDraggedBrightness(e);	
			
			else if ((StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS) ||
					StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SGA)) &&
					AmGlobal.getInstance().isDrawPolygonDrag()){
				if (vp != null && pt != null) {
					amDrag(pt.x, pt.y);
				}
			}
			else if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SGE)){
				if (pt != null){
					Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();
					seg3d.ifPresent((s)->{ s.getDisplay().segDrag(pt.x, pt.y, planeSel);});
				}
			}
		}

		/**
		 * Refreshes the current segmentation's edit display; does nothing when no Seg3D is
		 * current.
		 */
		@Override
		protected void updateSegEdit(){
			Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();
			seg3d.ifPresent((s)->{ s.getDisplay().updateSegEdit();});
		}
		
		@Override		
		public void onMouseLbUp(MouseEvent e) {
			// Index of the plane under the release, -1 when it is over none.
			int curCel = IsPosOnCell(e.getX(), e.getY());
			EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
			StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(modifier);
			
			
			// Releasing the default left button over a different plane swaps the two planes'
			// slots. The dragged plane takes the target slot and whichever plane held the target
			// gets the dragged plane's old slot, so the order values stay a permutation. For
			// example, with xyOdr=0 and yzOdr=1, dragging from 0 to 1 gives xyOdr=1 and yzOdr=0.
			// A drag that draws a shape or a mass line is no plane drag: it ends on its own plane.
			if (curCel > -1 && curCel != planeSel && lbmouseMode == StageModeMgr.MouseMode.DFT
					&& !AmGlobal.getInstance().isDrawingPreCreateObj()) {
				if(planeSel == xyOdr) {
					xyOdr = curCel;
					if(curCel == yzOdr) yzOdr = planeSel;
					else if(curCel == zxOdr) zxOdr = planeSel;
				}
				else if(planeSel == yzOdr) {
					yzOdr = curCel;
					if(curCel == zxOdr) zxOdr = planeSel;
					else if(curCel == xyOdr) xyOdr = planeSel;
				}
				else if(planeSel == zxOdr) {
					zxOdr = curCel;
					if(curCel == xyOdr) xyOdr = planeSel;
					else if(curCel == yzOdr) yzOdr = planeSel;
				}
				// After a swap, annotations are cleared and the display is refreshed. bAmReset is
				// raised only around pnRszTracker.refresh, so an onResize reached during that
				// refresh takes the amReset branch instead of rescaling.
				amClear();
				updateSegEdit();
				draw(true);
				bAmReset = true;
				pnRszTracker.refresh();
				bAmReset = false;
			}
			else if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS) &&
					AmGlobal.getInstance().isDrawPolygonDrag()){
				amUnclick();
			}
			else if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SGA) &&
					AmGlobal.getInstance().isDrawPolygonDrag()) {
				// In SGA mode a segment is added to the selected plane only when a drag was in
				// progress and a pre-created object was being drawn; amDragging is then cleared.
				AmGlobal amg = AmGlobal.getInstance();
				if (amDragging && amg.isDrawingPreCreateObj()){
					if (planeSel >= 0 && planeSel < planeRcs.size()) {
						Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();
						seg3d.ifPresent((s)->{ s.getDisplay().segAdd(planeSel);});
					}
					amDragging = false;					
				}
			}
			else if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SGE)){
				// An SGE release ends the segment edit, redraws, then resets annotation state.
				Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();
				seg3d.ifPresent((s)->{ s.getDisplay().segUnclick();});
				draw(true);
				amReset();
			}
			// Every release clears the section-line selection and redraws with the flag set only
			// for the selected plane.
			sectLnSel = SECTLN.NONE;
			onDraw(planeSel == xyOdr, planeSel == yzOdr, planeSel == zxOdr, planeSel == dddOdr);
		}
		
		
		/**
		 * Rebuilds the plane nodes for a new layout type; an unchanged type returns at once.
		 * detach runs first so the node lists start empty.
		 */
		@Override
		public void chageMprCellType(MPRCELL_TYPE celltype) {
			if (cellType.equals(celltype)) return;
			cellType = celltype;
			// clear components
			detach();
			double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();
			double x = sizepn.getLayoutX();
			double y = sizepn.getLayoutY();
			double w = sizepn.getWidth();
			double h = sizepn.getHeight();
			// The destination rectangle and plane rectangles are recomputed from the current
			// bounds of sizepn.
			dstRc.resize(x, y, w, h); 
			sizepn.setLayoutX(x);
			sizepn.setLayoutY(y);
			planeRcs = genRcs(cellType, dstRc.x, dstRc.y, dstRc.w, dstRc.h, cellAlignRight);
			for (int i=0;i<planeRcs.size();i++) {
				Rc rc = planeRcs.get(i);
				// The 3D slot adds no entry to ivs, listApn or pns; its pane is placed separately
				// below.
				if(i== dddOdr) continue;
				// In MPR_FULL only the selected plane gets nodes. The others get null placeholders
				// so each list index still matches the plane order, and resizeRelocate skips them
				// through its null image-view check.
				if (cellType == MPRCELL_TYPE.MPR_FULL && getPlaneSel() != i) {
					ivs.add(null);
					listApn.add(null);
					pns.add(null);
					captions.add(null);
				}
				else {
					// Each shown plane stacks an image view, an anchor pane and a pane, all
					// shifted down by the caption height. Example: rc (0,0,400,300) with caption
					// height 20 places the three nodes at y=20 with height 280.
					ImageView iv = new ImageView();
					AnchorPane apn = new AnchorPane(); 
					Pane pn = new Pane();
					ivs.add(iv); 
					listApn.add(apn);
					pns.add(pn); 
					opn.getChildren().add(iv); 
					opn.getChildren().add(apn); 
					opn.getChildren().add(pn);
					
					iv.setLayoutX(rc.x);
					iv.setLayoutY(rc.y+CAPTION_HEIGHT);
					iv.setFitWidth(rc.w);
					iv.setFitHeight(rc.h-CAPTION_HEIGHT);
					
					apn.setLayoutX(rc.x);
					apn.setLayoutY(rc.y+CAPTION_HEIGHT);
					apn.setPrefWidth(rc.w);
					apn.setPrefHeight(rc.h-CAPTION_HEIGHT);
					
					pn.setLayoutX(rc.x);
					pn.setLayoutY(rc.y+CAPTION_HEIGHT);
					pn.setPrefWidth(rc.w);
					pn.setPrefHeight(rc.h-CAPTION_HEIGHT);
					// The clip keeps shapes drawn in the pane inside the plane's area below the
					// caption.
					pn.setClip(new Rectangle(0,0,rc.w,rc.h-CAPTION_HEIGHT));	 
					
					LayoutCellCaption caption = updateCaptionLocation(i, rc);
					opn.getChildren().add(caption); 
					// The filter is attached to opn once per caption object; the flag keeps
					// repeated cell-type changes from stacking duplicate filters. Events landing
					// inside the caption's bounds but targeted at the image, overlay or grid nodes
					// above it are re-fired at the caption and consumed. A release that ends a slider
					// gesture is passed to the caption wherever it lands.
					if (caption.isSetEventFilter() == false){
						opn.addEventFilter(MouseEvent.ANY, (e) -> {
							if (e.getTarget() != caption && (caption.boundsInParentProperty().get().contains(e.getX(), e.getY())
									|| (e.getEventType() == MouseEvent.MOUSE_RELEASED && caption.getSliderStatus() == LayoutCellCaption.SliderStatus.sliderMouseEvent))) {
								javafx.scene.input.MouseEvent event = e.copyFor(e.getSource(), caption);
								caption.fireEvent(event);
								e.consume();
							}
						});
						caption.setEventFilter(true);
					}
				}
			}
			// The grid pane is added after the plane nodes so it lies above them. Its draw
			// callback forwards the four bImgUpdate flags to onDraw.
			opn.getChildren().add(gridApn);
			LayoutCellMpr3d lc = this;
			gridApn.react(new MyFxAnchorPane.IAnchorPaneReact(){
				@Override
				public void onDraw(List<Node> listNode, double cw, double ch) {
					lc.onDraw(bImgUpdate[0], bImgUpdate[1], bImgUpdate[2], bImgUpdate[3]);					
				}
			});

			gridApn.setLayoutX(x);
			gridApn.setLayoutY(y);
			gridApn.setPrefWidth(w);
			gridApn.setPrefHeight(h);
			setIvp(ivp, true);			
			pnRszTracker.refresh();
			draw(true);
			
			// The 3D pane is added only if it is not already a child. It is then paused, placed
			// with a 5-unit inset and resumed. Example: rc (400,0,400,300) gives the pane position
			// (405,5) and size 390x290. The image update and grid redraw are deferred with
			// runLater.
			ViewportMpr3d mvp = (ViewportMpr3d)ivp;
			if (mvp != null){
				if (opn != null) {
					log.trace("Add 3dPane");
					if(!opn.getChildren().contains(mvp.get3DPane())) {
						opn.getChildren().add(mvp.get3DPane());
						mvp.get3DPane().renderResume();
					}
				}
				Rc rc = planeRcs.get(dddOdr);
				if(rc != null) {
					mvp.get3DPane().renderPause();
					mvp.get3DPane().setSize((int)(rc.w-10), (int)(rc.h-10));
					mvp.get3DPane().setLayoutX(rc.x+5);
					mvp.get3DPane().setLayoutY(rc.y+5);
					mvp.get3DPane().setPrefWidth(rc.w-10);
					mvp.get3DPane().setPrefHeight(rc.h-10);
					mvp.get3DPane().renderResume();
					Platform.runLater(()->{
						mvp.get3DPane().updateImage();
						drawMprGrid();						
					});
				}
				// In MPR_FULL the 3D pane is visible only when it is the selected plane.
				mvp.get3DPane().setVisible(cellType != MPRCELL_TYPE.MPR_FULL || getPlaneSel() == dddOdr);
			}
		}
		
		/**
		 * Removes every node this cell added to opn and empties ivs, listApn and pns. Captions are
		 * moved to -999 before removal, but the captions list itself is not cleared here.
		 */
		@Override
		public void detach() {
			if (opn != null) {
				for (ImageView iv : ivs)
					opn.getChildren().remove(iv);
				for (AnchorPane apn : listApn)
					opn.getChildren().remove(apn);
				for (Pane pn : pns)
					opn.getChildren().remove(pn);
				for (LayoutCellCaption caption : captions)
					if (caption != null) {
						caption.setLayoutX(-999);
						caption.setLayoutY(-999);
						opn.getChildren().remove(caption);
					}
				opn.getChildren().remove(gridApn);
				// The 3D render is paused before its pane is removed.
				if(ivp != null) {
					ViewportMpr3d vpMpr = (ViewportMpr3d)ivp;
	  				vpMpr.get3DPane().renderPause();
	  				opn.getChildren().remove(vpMpr.get3DPane());
				}
			}
			ivs.clear(); listApn.clear(); pns.clear();
		}
		
		@Override
		public void resizeRelocate(double x, double y, double w, double h) {
			// Returns early when position and size are both unchanged. Only the layout position of
			// sizepn is set here; the size is passed to pnRszTracker.resize at the end.
			if(sizepn.getLayoutX() != x ||
					sizepn.getLayoutY() != y ||
					sizepn.getWidth() != w ||
					sizepn.getHeight() != h) {
				sizepn.setLayoutX(x);
				sizepn.setLayoutY(y);
			}
			else {
				log.trace("LayoutCellMPR3d : same position & size");
				return;
			}
			double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();
			planeRcs = genRcs(cellType, x, y, w, h, cellAlignRight);
			dstRc.resize(x,y,w,h);
			for (int n=0;n<planeRcs.size();n++) {
				Rc rc = planeRcs.get(n);
				// The 3D slot gets the same 5-unit inset as in chageMprCellType, with a deferred
				// image update and grid redraw.
				if(n == dddOdr) {
					ViewportMpr3d mvp = (ViewportMpr3d)ivp;
					if (mvp != null && mvp.get3DPane() != null){
						mvp.get3DPane().setSize((int)(rc.w-10), (int)(rc.h-10));
						mvp.get3DPane().setLayoutX(rc.x+5);
						mvp.get3DPane().setLayoutY(rc.y+5);
						mvp.get3DPane().setPrefWidth(rc.w-10);
						mvp.get3DPane().setPrefHeight(rc.h-10);
						Platform.runLater(()->{
							mvp.get3DPane().updateImage();
							drawMprGrid();						
						});
					}
				}
				else {
					// Null image views, the hidden planes in MPR_FULL, are skipped.
					ImageView iv = ivs.get(n);
					if (iv != null) {
						iv.setLayoutX(rc.x);
						iv.setLayoutY(rc.y+CAPTION_HEIGHT);
						iv.setFitWidth(rc.w);
						iv.setFitHeight(rc.h-CAPTION_HEIGHT);
						
						AnchorPane apn = listApn.get(n); 
						apn.setLayoutX(rc.x);
						apn.setLayoutY(rc.y+CAPTION_HEIGHT);
						apn.setPrefWidth(rc.w);
						apn.setPrefHeight(rc.h-CAPTION_HEIGHT);
						Pane pn = pns.get(n);
						pn.setLayoutX(rc.x);
						pn.setLayoutY(rc.y+CAPTION_HEIGHT);
						pn.setPrefWidth(rc.w);
						pn.setPrefHeight(rc.h-CAPTION_HEIGHT);
						pn.setClip(new Rectangle(0,0,rc.w,rc.h-CAPTION_HEIGHT));
						updateCaptionLocation(n, rc);
					}
				}
			}
			gridApn.setLayoutX(x);
			gridApn.setLayoutY(y);
			gridApn.setPrefWidth(w);
			gridApn.setPrefHeight(h);	
			gridApn.redraw();
			pnRszTracker.resize(w, h);
		}
		
		/**
		 * Outside MPR_FULL, planeSel is recomputed from the position and set to -1 when
		 * pos2PlaneNo gives a value outside 0..3; in MPR_FULL it keeps its value. Selecting the 3D
		 * plane gives focus to the 3D pane. The returned point can be null, and callers check for
		 * that.
		 */
		@Override
		protected Pt setCurPlane(double x, double y) {
			if (cellType != MPRCELL_TYPE.MPR_FULL){
				planeSel = -1;
				int pn = pos2PlaneNo(x, y);
				if (pn >= 0 && pn < 4)
					planeSel = pn;
			}
			if(planeSel == dddOdr) {
				drawMprGrid();
				ViewportMpr3d mvp = (ViewportMpr3d)ivp;
				if(mvp != null) {
					mvp.get3DPane().setFocus();
				}
			}
			return posLy2VpDst(planeSel, x, y);
		}
		
		/**
		 * For a slice plane, the zoom goes to the matching viewport about (dx,dy), and then that
		 * plane's annotations are rescaled by the viewport's pixel spacing. For the 3D plane, the
		 * camera is scaled by the requested factor divided by the current one. Example: current
		 * 2.0 and requested 3.0 call zoomCamera(1.5), while a ratio of exactly 1 resets the
		 * camera.
		 */
		@Override
		public void setZoomRate(double z, double dx, double dy) {
			if (ivp == null) 	return;
			ViewportMpr3d mvp = (ViewportMpr3d)ivp;
			Viewport vp = null;
			AnnMea am = null;
			if(planeSel == yzOdr) {
				vp = mvp.getVpYz();
				am = amYz;
			}
			else if(planeSel == zxOdr) {
				vp = mvp.getVpZx();
				am = amZx;
			}
			else if(planeSel == xyOdr) {
				vp = mvp.getVpXy();
				am = amXy;
			}
			else if(planeSel == dddOdr) {
				MyFxVtkPane pane3d = mvp.get3DPane();
				if(pane3d == null) return;
				double cz = pane3d.getZoomCameraFactor();
				double dratio = z / cz;
				if(dratio == 1.0) pane3d.resetCamera();
				else pane3d.zoomCamera(dratio);
				pane3d.updateImage();
				return;
			}
			if(vp != null) {
				vp.setZoomRate(z, dx, dy);
				updateSegEdit();
				draw(false);
				if (am != null)
					am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
			}
		}
		
		/**
		 * Returns 1.0 when there is no viewport, no 3D pane or no matching plane.
		 */
		@Override
		public double getZoomRate() {
			if (ivp == null) 	return 1.0;
			ViewportMpr3d mvp = (ViewportMpr3d)ivp;
			if(planeSel == yzOdr) {
				return mvp.getVpYz().getZoomRate();
			}
			else if(planeSel == zxOdr) {
				return mvp.getVpZx().getZoomRate();
			}
			else if(planeSel == xyOdr) {
				return mvp.getVpXy().getZoomRate();
			}
			else if(planeSel == dddOdr) {
				MyFxVtkPane pane3d = mvp.get3DPane();
				if(pane3d == null) return 1.0;
				return pane3d.getZoomCameraFactor();
			}
			return 1.0;
		}
		
		/**
		 * Same routing as the three-argument version, but the viewport zoom has no centre point.
		 */
		@Override
		public void setZoomRate(double z) {
			if (ivp == null) 	return;
			ViewportMpr3d mvp = (ViewportMpr3d)ivp;
			Viewport vp = null;
			AnnMea am = null;
			if(planeSel == yzOdr) {
				vp = mvp.getVpYz();
				am = amYz;
			}
			else if(planeSel == zxOdr) {
				vp = mvp.getVpZx();
				am = amZx;
			}
			else if(planeSel == xyOdr) {
				vp = mvp.getVpXy();
				am = amXy;
			}
			else if(planeSel == dddOdr) {
				MyFxVtkPane pane3d = mvp.get3DPane();
				if(pane3d == null) return;
				double cz = pane3d.getZoomCameraFactor();
				double dratio = z / cz;
				if(dratio == 1.0) pane3d.resetCamera();
				else pane3d.zoomCamera(dratio);
				pane3d.updateImage();
				return;
			}
			if(vp != null) {
				vp.setZoomRate(z);
				updateSegEdit();
				draw(false);
				if (am != null)
					am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
			}
		}
				
		/**
		 * Slice planes fit using the viewport's vertical-only flag and rescale their annotations;
		 * the 3D plane resets its camera.
		 */
		@Override
		public void fitCur() {
			if (ivp == null) 	return;
			ViewportMpr3d mvp = (ViewportMpr3d)ivp;
			Viewport vp = null;
			AnnMea am = null;
			if(planeSel == yzOdr) {
				vp = mvp.getVpYz();
				am = amYz;
			}
			else if(planeSel == zxOdr) {
				vp = mvp.getVpZx();
				am = amZx;
			}
			else if(planeSel == xyOdr) {
				vp = mvp.getVpXy();
				am = amXy;
			}
			else if(planeSel == dddOdr) {
				MyFxVtkPane pane3d = mvp.get3DPane();
				if(pane3d == null) return;
				pane3d.resetCamera();
				pane3d.updateImage();
				return;
			}
			if(vp != null) {
				vp.fit(mvp.getFitVertOnly());
				updateSegEdit();
				draw(false);
				if (am != null)
					am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
			}
		}

		
		@Override
		public void onResize(double w, double h) {			
			// set Rc for three Viewport
			// before finalImpl_resize to set size for Image Before update onDraw(),
			if (ivp != null) {
				ViewportMpr3d mvp = (ViewportMpr3d)ivp;
				// Rectangles are passed in plane order xy, yz, zx, 3D. An index beyond planeRcs
				// leaves that rectangle null.
				Rc xy = null, yz = null, zx = null, ddd = null;
				if (planeRcs.size() > xyOdr)
					xy = planeRcs.get(xyOdr);
				if (planeRcs.size() > yzOdr)
					yz = planeRcs.get(yzOdr);
				if (planeRcs.size() > zxOdr)
					zx = planeRcs.get(zxOdr);
				if (planeRcs.size() > dddOdr)
					ddd = planeRcs.get(dddOdr);
				
				mvp.resetVpsByRcs(xy, yz, zx, ddd);
				ivp.finalImpl_resize(w, h, false);
				// Annotations are either reset or rescaled to one uniform pixel spacing of
				// 1/resampleScale for both axes. Example: a resample scale of 2 gives a spacing of
				// 0.5.
				if (bAmReset)
					amReset();
				else {
					// AM ----------------------------------------------------------------------------------------
			        double resampleScale = vtk3DUtil.getResampleScale(mvp.getPixelSpacingX(), 
			        		mvp.getPixelSpacingY(), mvp.getSliceThickness());
			        double pixelSpacing = 1.0 / resampleScale;
			        if (amXy != null) amXy.resetDestByZoomPan(pixelSpacing, pixelSpacing);
					if (amYz != null) amYz.resetDestByZoomPan(pixelSpacing, pixelSpacing);
					if (amZx != null) amZx.resetDestByZoomPan(pixelSpacing, pixelSpacing);    
					// -------------------------------------------------------------------------------------------
				}
				updateSegEdit();
			}
			// The grid redraw is deferred until after the current layout pass.
			Platform.runLater(()-> gridApn.redraw());
		}
		
		/**
		 * Chooses the plane's viewport, its annotation set and the slice index along the
		 * perpendicular axis: XY uses z, YZ uses x, ZX uses y. Any other plane returns. Hitting an
		 * existing object only selects it.
		 */
		@Override
		protected void amClick(double x, double y) {
			if (ivp == null) return;
			AnnMea am = null;
			IAmObj amo = null;
			Viewport vp = null;
			int pos = 0;
			ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;
			ViewportMpr mvp = (ViewportMpr)ivp;
			if (planeSel == xyOdr) {
				vp = mvp.getVpXy();
				am = amXy;
				pos = mvp.getZpos();
				pln = ViewportMpr.MPRPLANE.XY;
			}
			else if (planeSel == yzOdr) {
				vp = mvp.getVpYz();
				am = amYz;
				pos = mvp.getXpos();
				pln = ViewportMpr.MPRPLANE.ZY;
			}
			else if (planeSel == zxOdr) {
				vp = mvp.getVpZx();
				am = amZx;
				pos = mvp.getYpos();
				pln = ViewportMpr.MPRPLANE.XZ;
			}
			else
				return;
			
			if (am != null)	
				amo = am.select(x, y);
			if (amo == null) {
				// add amObj
				String wkl = vm.getWkl();
				String stdinstuid = vm.getSmo().getStdinstuid();
				AmGlobal amg = AmGlobal.getInstance();
				
				// A pending pre-created object is finished only when it is an Arc; any other
				// pending object leaves this click with no effect.
				if (amg.getCurPreCreateObj() != null) {
					if (amg.getCurPreCreateObj() instanceof Arc) {
						amo = amg.preCreateObjDrawEnd2();
						// The annotation set for a plane is created on first use from the series
						// number, slice position, plane and segment key. It is stored in that
						// plane's field and registered with the view model.
						if (am == null && vp != null) {
							int srn = ivp.getSrn();
							SegKey sk = ivp.getSegKey();
							am = new AnnMea(wkl, stdinstuid, srn, pos, pln, sk);
							if(planeSel == xyOdr) amXy = am;
							else if(planeSel == yzOdr) amYz = am;
							else if(planeSel == zxOdr) amZx = am;
							am.setViewport(vp);				
							vm.addAm(am);
						}
						if (amo != null){
							am.addAmObj(amo);
							am.select(amo);							
						}
					}
				}
				else{
					AmGlobal.AM_SHAPE annShape = amg.getAmShape();
					Pt limpt = posInSrcLim(vp, x, y);
					
					// A point is attached to the plane's pane at the position returned by
					// posInSrcLim and added and selected right away.
					if (annShape.equals(AmGlobal.AM_SHAPE.POINT)) {
						AmGlobal.AM_POINT_STYLE ptstyle = amg.getAmPointStyle();
						Color c = amg.getAmColor();
						AmPoint amPoint = new AmPoint();
						amPoint.attach(pns.get(planeSel), ptstyle, limpt.x, limpt.y, c);
						amo = amPoint;
						if (am == null && vp != null) {
							int srn = ivp.getSrn();
							SegKey sk = ivp.getSegKey();
							am = new AnnMea(wkl, stdinstuid, srn, pos, pln, sk);
							if(planeSel == xyOdr) amXy = am;
							else if(planeSel == yzOdr) amYz = am;
							else if(planeSel == zxOdr) amZx = am;
							am.setViewport(vp);				
							vm.addAm(am);
						}
						am.addAmObj(amo);
						am.select(amo);
						// When random point mode is on, the point style is changed after each
						// addition.
						if (amg.IsAmPointRandom())
							amg.ChangeRandomAmPoint(am);
					}
					else if (annShape.equals(AmGlobal.AM_SHAPE.TEXT)) {
						amTextAreaClick("", limpt.x, limpt.y);
					}
					else {
						// Other shapes start a pre-created drawing and a temporary object at the
						// clicked position; a later press or drag continues them.
						amg.preCreateObjDrawBeg(annShape, pns.get(planeSel), limpt.x, limpt.y);
						amg.tempObjCreate(limpt.x, limpt.y);
					}
				}
			}
		}	
		
		/**
		 * The middle-button press picks the plane and stores start values like the left press, but
		 * starts no annotation or segmentation action.
		 */
		@Override
		public void onMouseMbDn(MouseEvent e) {
			mouseclickX = e.getX(); mouseclickY = e.getY();
			Pt pt = setCurPlane(e.getX(), e.getY());
			if (pt == null) return;
			Viewport vp = getVp();
			if (vp == null) return;
			mouseclkpt[planeSel].x = pt.x;  mouseclkpt[planeSel].y = pt.y;
			EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
			StageModeMgr.MouseMode mbmouseMode = StageModeMgr.getInstance().getMiddleMouseMode(modifier);
			if (mbmouseMode == StageModeMgr.MouseMode.SLP)
				setSectionPos(mouseclickX, mouseclickY, true);
			else if (mbmouseMode == StageModeMgr.MouseMode.BRT)
				onMouseDnBrightness(e);
			else if (mbmouseMode == StageModeMgr.MouseMode.ZOOM)
	            dZoomRateDn = vp.getZoomRate();	        
	        else if (mbmouseMode == StageModeMgr.MouseMode.PAN){
	            dPanX = vp.getPanX();	
	            dPanY = vp.getPanY();
	        }
		}
						
		@Override		
		public void onMouseMbUp(MouseEvent e) {
			// Redraws with the update flag set only for the selected plane.
			onDraw(planeSel == xyOdr, planeSel == yzOdr, planeSel == zxOdr, planeSel == dddOdr);
		}	
		
		/**
		 * The right-button press mirrors the middle-button press, using the right-button mouse
		 * mode.
		 */
		@Override
		public void onMouseRbDn(MouseEvent e) {
			mouseclickX = e.getX(); mouseclickY = e.getY();
			Pt pt = setCurPlane(e.getX(), e.getY());
			if (pt == null) return;
			Viewport vp = getVp();
			if (vp == null) return;
			mouseclkpt[planeSel].x = pt.x;  mouseclkpt[planeSel].y = pt.y;
			EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
			StageModeMgr.MouseMode rbmouseMode = StageModeMgr.getInstance().getRightMouseMode(modifier);						
			if (rbmouseMode == StageModeMgr.MouseMode.SLP)
				setSectionPos(mouseclickX, mouseclickY, true);
			else if (rbmouseMode == StageModeMgr.MouseMode.BRT)
				onMouseDnBrightness(e);
			else if (rbmouseMode == StageModeMgr.MouseMode.ZOOM)
	            dZoomRateDn = vp.getZoomRate();	        
	        else if (rbmouseMode == StageModeMgr.MouseMode.PAN){
	            dPanX = vp.getPanX();	
	            dPanY = vp.getPanY();
	        }
		}

		@Override		
		public void onMouseRbUp(MouseEvent e) {
			onDraw(planeSel == xyOdr, planeSel == yzOdr, planeSel == zxOdr, planeSel == dddOdr);
		}		
		
		@Override
		public boolean onKeyDn(KeyEvent e) {	
			return super.onKeyDn(e);
		}
		
		@Override
		public void click(double x, double y) {
			System.err.println("LayoutCellMpr3d.click(): This function is not implemented.");		
		}
		
		@Override
		public void pan(double x, double y) {
			System.err.println("LayoutCellMpr3d.pan(): This function is not implemented.");		
		}
		
		@Override
		public void zoom(double z) {
			System.err.println("LayoutCellMpr3d.zoom(): This function is not implemented.");		
		}
		
		@Override
		public void setPan(double x, double y) {
			System.err.println("LayoutCellMpr3d.setPan(): This function is not implemented.");		
		}		
		
		@Override
		public void setPanX(double x) {
		}
		
		@Override
		public void setPanY(double y) {
		}
		
		@Override
		public LayoutCellCaption getCaption() {
			log.error("called 'LayoutCellMpr3d.getCaption()'");
			return null;		
		}		
		
		@Override
		protected void drawOverlayControl(int planeOrder, List<Node> listChildren, Rc rect){
			super.drawOverlayControl(planeOrder, listChildren, rect);
		}
		
		/**
		 * Draws corner text for a slice plane; the 3D plane returns without drawing.
		 */
		@Override
		protected void drawOverlayText(int planeOrder, List<Node> listChildren, Rc rect){
			// VIEWTYPE for Text
			
			if (ivp == null) return;
			ViewportMpr mvp = (ViewportMpr)ivp;
			ViewportMpr.MPRPLANE plane = plane(planeType(planeOrder));
			Font textFont = Config.getInstance().getFont ("mView/overlay/font");
			Color textColor = Config.getInstance().getColor ("mView/overlay/textcolor", Color.WHITE);
			Color backColor = Color.BLACK;
			Viewport vp = null;
			switch (plane) {
			case XY:	vp = mvp.getVpXy();		break;
			case XZ:	vp = mvp.getVpZx();		break;
			case ZY:	vp = mvp.getVpYz();		break;
			default:	return;
			}

			String strModality = "";
			String strViewPosition = "";
		
			if(mvp != null){
				strViewPosition = mvp.getSegKey().getType().toString();
			
			}
			if(mvp.getSmo() != null){
				strModality = mvp.getSmo().getModality();
			}
			OverlayText overlayText = GlobalVariables.getInstance().getOverlayText();
			Map<String, String> overlays = null;
			// Overlay set lookup order: view position plus MPR, view position, modality plus MPR,
			// plain MPR, then modality.
			if(overlayText.contains(strViewPosition + "MPR"))
				overlays = overlayText.getOverlayString (strViewPosition + "MPR", vp, plane);
			else if(overlayText.contains(strViewPosition))
				overlays = overlayText.getOverlayString (strViewPosition, vp, plane);
			else if(overlayText.contains(strModality+ "MPR"))
				overlays = overlayText.getOverlayString (strModality+ "MPR", vp, plane);
			else if(overlayText.contains("MPR"))
				overlays = overlayText.getOverlayString ("MPR", vp, plane);
			else
				overlays = overlayText.getOverlayString (strModality, vp, plane);
			for (Map.Entry<String, String> entry : overlays.entrySet()) {
				// Each key must be a javafx Pos constant name, because Pos.valueOf throws
				// IllegalArgumentException for any other name. The text is drawn inside the
				// rectangle after Rc.Inflate with -10,0.
				Pos position = Pos.valueOf(entry.getKey());
				MyFxGui.shadowMultilineText(listChildren, textFont, 
						textColor, backColor, entry.getValue(), Rc.Inflate(rect,-10,0), position);
			}
		}
}

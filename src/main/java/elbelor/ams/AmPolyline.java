/*
 * Keeps a polyline shape for a JavaFX pane. Its points live in two spaces: source points in spts,
 * and screen points as the Polyline's flat x,y list. attach places the line and two square end
 * handles into a pane, resetDest projects spts through a Viewport onto the screen list, and
 * resetSorc projects back. select(x,y) hit-tests a click and records one offset per screen
 * coordinate in moveOffs, which move then uses to drag the whole line. toJson and fromJson save
 * and restore the style and the source points.
 */
package elbelor.ams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmPolyline implements IAmObj {

	/**
	 * Side length in pixels of each handle square; handles are centred on a point by subtracting
	 * half of it.
	 */
	private final double handleWidth = 10; // 선택 점 크기
	private final Polyline polyl = new Polyline(); // 선 모양 
	private final Rectangle hdpt1 = new Rectangle(); // 선택 시 표현될 시작 점
	private final Rectangle hdpt2 = new Rectangle(); // 선택 시 표현될 끝 점
	
	/**
	 * One entry per flat screen coordinate: the click position minus that coordinate, filled by
	 * select(x,y) and read by move. It must hold at least as many values as polyl has, or move
	 * reads past its end.
	 */
	List <Double> moveOffs = new ArrayList<Double>();
	/**
	 * Source-space vertices, one Pt per vertex; resetDest turns them into screen points and
	 * resetSorc rebuilds them from the screen points.
	 */
	List <Pt> spts = new ArrayList<Pt>();
	
	private Color			color = AmGlobal.getInstance().getAmColor(); // Shape의 색.
	private AM_LINE_STYLE	lineStyle = AmGlobal.getInstance().getAmLineStyle();
	private double			lineWidth = AmGlobal.getInstance().getAmLineWidth();
	private boolean			selected = false;	
	private String 			strName = ""; // Shape 이름
	private Boolean 		fromIView = false; // IView에서 가져온 Shape이냐?
	
	private Pane opn = null;
	private boolean bAttach = false;
	private boolean bSel = false;
	
	private double textUnitScale	= 1; // 투영 시 scale rate
	private double pixelSpaceScale	= 1; // 투영 시 scale rate
	private double aspectRatio		= 1; // 투영 시 aspectRate

	/** Constructor of the class */
	public AmPolyline() {
		hdpt1.setWidth(handleWidth);
		hdpt1.setHeight(handleWidth);
		hdpt2.setWidth(handleWidth);
		hdpt2.setHeight(handleWidth);
	}
	
	@Override
	public AM_SHAPE getShapeType() {
		return AmGlobal.AM_SHAPE.POLYLINE;
	}

	@Override
	public AM_LINE_STYLE getLineStyle() {
		return lineStyle;
	}

	@Override
	public void setLineStyle(AM_LINE_STYLE lnstyle) {
		lineStyle = lnstyle;
		// Solid lines clear the dash array; other styles get a pattern from AmGlobal that depends
		// on the current lineWidth.
		if (lineStyle.equals(AM_LINE_STYLE.SOLID))
			polyl.getStrokeDashArray().clear();
		else
			polyl.getStrokeDashArray().setAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
	}

	@Override
	public double getLineWidth() {
		return lineWidth;
	}

	@Override
	public void setLineWidth(double d) {
		lineWidth = d;
		polyl.setStrokeWidth(lineWidth);
		// Reapplied so the dash pattern, which is computed from the width, follows the new width.
		setLineStyle(lineStyle);
		hdpt1.setStrokeWidth(1);
		hdpt2.setStrokeWidth(1);
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color c) {
		color = c;
		polyl.setStroke(color);
		hdpt1.setStroke(color);
		hdpt2.setStroke(color);		
	}

	@Override
	public String getName() {
		return strName;
	}

	@Override
	public void setName(String strName) {
		this.strName = strName;
	}

	@Override
	public Boolean fromIView() {
		return fromIView;
	}

	@Override
	public void setFromIView(Boolean fromiview) {
		this.fromIView = fromiview;
	}

	List<Pt> getSorcPoints() {
		return spts;
	}

	public void setSorcData(List <Pt> dvts) {
		spts.clear();
		spts.addAll(dvts);
	}

	@Override
	public double getZoomRate() {
		return textUnitScale;
	}

	@Override
	public void setZoomRate(double scaleMult) {
		this.textUnitScale = scaleMult;
	}

	@Override
	public double getPixelSpaceScale() {
		return pixelSpaceScale;
	}

	@Override
	public void setPixelSpaceScale(double pixelSpaceScale) {
		this.pixelSpaceScale = pixelSpaceScale;
	}

	@Override
	public double getAspectRatio() {
		return aspectRatio;
	}

	@Override
	public void setAspectRatio(double ratio) {
		this.aspectRatio = ratio;
	}

	/**
	 * ps is a flat x,y list appended to any points already in polyl; it needs at least one pair,
	 * since the handles read the first and last pair. A start at (100,40) with handleWidth 10 puts
	 * hdpt1 at (95,35).
	 */
	public void attach(Pane opn, List<Double> ps) {
		this.opn = opn;
		
		polyl.setStrokeWidth(lineWidth);
		if(!lineStyle.equals(AM_LINE_STYLE.SOLID))
			polyl.getStrokeDashArray().setAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		polyl.setStroke(color);
		polyl.getPoints().addAll(ps);
		
		opn.getChildren().add(polyl);
		
		hdpt1.setStrokeWidth(1);
		hdpt1.setStroke(color);
		hdpt1.setFill(null);
		hdpt2.setStrokeWidth(1);
		hdpt2.setStroke(color);
		hdpt2.setFill(null);
		int t = polyl.getPoints().size();
		double sx = polyl.getPoints().get(0);
		double sy = polyl.getPoints().get(1);
		double ex = polyl.getPoints().get(t - 2);
		double ey = polyl.getPoints().get(t - 1);
		
		double a = handleWidth;
		hdpt1.setX(sx - a/2);
		hdpt1.setY(sy - a/2);
		hdpt1.setWidth(a);
		hdpt1.setHeight(a);
		hdpt2.setX(ex - a/2);
		hdpt2.setY(ey - a/2);
		hdpt2.setWidth(a);
		hdpt2.setHeight(a);

		opn.getChildren().add(hdpt1);
		opn.getChildren().add(hdpt2);
		
		bAttach = true;
	}
	@Override
	public void reattach(Pane opn) {
		// Leaving a different pane removes the nodes from the old one first.
		if(bAttach && this.opn != opn) detach();
		this.opn = opn;
		if(!bAttach) {
			// If the nodes are already children here while unattached, bAttach is forced on so
			// detach removes them, because JavaFX rejects a node added twice to one parent.
			if(opn.getChildren().contains(polyl) || opn.getChildren().contains(hdpt1) || opn.getChildren().contains(hdpt2)) {
				bAttach = true;
				detach();
			}
			opn.getChildren().add(polyl);
			opn.getChildren().add(hdpt1);
			opn.getChildren().add(hdpt2);
		}
		bAttach = true;
	}

	@Override
	public void detach() {
		// Removal happens only while attached, so a second detach does nothing.
		if(bAttach) {
			this.opn.getChildren().remove(polyl);
			this.opn.getChildren().remove(hdpt1);
			this.opn.getChildren().remove(hdpt2);
		}
		bAttach = false;
	}

	@Override
	public void move(double x, double y) {  // 이동 하게 될 최종 점 계산

		int pcnt = polyl.getPoints().size();
		// Each vertex becomes the pointer minus its recorded offset, so the line moves rigidly. A
		// vertex at (10,20) clicked at (15,25) has offset (5,5); dragging to (30,30) puts it at
		// (25,25).
		for(int i=0; i<pcnt-1; i+=2) {

			double dx = x - moveOffs.get(i);
			double dy = y - moveOffs.get(i+1);
			polyl.getPoints().set(i, dx);
			polyl.getPoints().set(i+1, dy);
		}

		double sx = polyl.getPoints().get(0);
		double sy = polyl.getPoints().get(1);
		double ex = polyl.getPoints().get(pcnt - 2);
		double ey = polyl.getPoints().get(pcnt - 1);
		double a = handleWidth;
		hdpt1.setX(sx - a/2);
		hdpt1.setY(sy - a/2);
		hdpt2.setX(ex - a/2);
		hdpt2.setY(ey - a/2);
	}

	@Override
	public void select() {  // 시작/끝 점을 표시하고 선택 상태로 설정한다.
		hdpt1.setVisible(true);
		hdpt2.setVisible(true);
		selected = true;
	}

	@Override
	public boolean select(double x, double y) {  // 탐색하여, 점이 선 위에 있는지 확인하여 선택하게 한다.

		// The tolerance a is 5 pixels, and squared distances are compared against dsquare = 25 to
		// avoid square roots.
		bSel = false;
		
		if (bAttach == false)
			return false;
		
		int cnt = polyl.getPoints().size();
		
		// Fewer than two values means there is no vertex to test.
		if(cnt < 2) 
			return false;
		
		
		moveOffs.clear();

		int i = 0;
		double a = 5;
		// prev starts at the first vertex, so the first pass measures a zero-length segment, and
		// the length check skips it.
		double prevx = polyl.getPoints().get(i);
		double prevy = polyl.getPoints().get(i+1);
		double dsquare = Math.pow(a, 2);

		// 모든 점의 이동 offset을 기록한다.
		for(i=0; i<cnt-1; i+=2) {
			
			double px = polyl.getPoints().get(i);
			double py = polyl.getPoints().get(i+1);

			// Offsets are recorded for every vertex even after a hit, because the loop keeps
			// running so move has a full moveOffs.
			moveOffs.add(x - px);
			moveOffs.add(y - py);

			if(bSel == false) {
				// 선분 시작점, 끝점을 클릭한 경우
				if(x >= px-a && y >= py-a && x <= px+a && y <= py+a) {
					bSel = true;
					select();
				}
				// Segments no longer than 5 pixels skip the distance test and can be hit only
				// through their vertex boxes.
				if(dsquare < AmGlobal.DistanceSquare(px, py, prevx, prevy)) { // pseg >= dt
					double d = AmGlobal.DistanceSquareToLineSegment(x, y, px, py, prevx, prevy);
					if(d < dsquare) { // dist < dt
						bSel = true;
						select();
					}
				} 
			}
			
			prevx = px;
			prevy = py;
		}

		return bSel;
	}

	@Override
	public void deselect() { // 선의 선택을 모두 제거
		bSel = false;
		hdpt1.setVisible(false);
		hdpt2.setVisible(false);
		selected = false;
	}

	/**
	 * A selected line draws at twice its width with the shared selection effect; otherwise the
	 * base width returns and the effects are cleared.
	 */
	@Override
	public void updateSelection() {
		
		if(selected) {
			polyl.setStrokeWidth(lineWidth*2);

			Effect effect = AmGlobal.getSelectionEffect();
			polyl.setEffect(effect);
			hdpt1.setEffect(effect);
			hdpt2.setEffect(effect);
		} else {
			polyl.setStrokeWidth(lineWidth);
			polyl.setEffect(null);
			hdpt1.setEffect(null);
			hdpt2.setEffect(null);
		}
	}

	@Override
	public void show() {
		// Only the line is shown; handle visibility is left to select and deselect.
		polyl.setVisible(true);
	}

	@Override
	public void hide() {
		polyl.setVisible(false);
		hdpt1.setVisible(false);
		hdpt2.setVisible(false);
	}

	@Override
	public void resetSorc(Viewport vp) {
		
		spts.clear();
		int cnt = polyl.getPoints().size();
		// The loop's i++ and the inner ++i together step two values per pass, reading x then y of
		// each vertex.
		for (int i = 0; i < cnt-1; i++) {
			double dx = polyl.getPoints().get(i);
			double dy = polyl.getPoints().get(++i);
			
			Pt pt = vp.dst2src (dx, dy, vp.getRotate90Count());
			spts.add(pt);
		}
	}

	@Override
	public void resetDest(Viewport vp, double z) {

		// spts must hold at least one point, because the handles are then placed from the first
		// and last screen pair.
		polyl.getPoints().clear();
		for(Pt spt : spts) {
			Pt dpt = vp.src2dst (spt.x, spt.y, vp.getRotate90Count());
			polyl.getPoints().add(dpt.x);
			polyl.getPoints().add(dpt.y);
		}
		
		int pcnt = polyl.getPoints().size();
		double sx = polyl.getPoints().get(0);
		double sy = polyl.getPoints().get(1);
		double ex = polyl.getPoints().get(pcnt - 2);
		double ey = polyl.getPoints().get(pcnt - 1);
		double a = handleWidth;
		hdpt1.setX(sx - a/2);
		hdpt1.setY(sy - a/2);
		hdpt2.setX(ex - a/2);
		hdpt2.setY(ey - a/2);
	}

	@Override
	public JsonObject toJson() {
		JsonObject objData = new JsonObject();

		//Global
		objData.addProperty("shape", getShapeType().toString());
		// Saved points are the source points, so stored data does not depend on the current
		// viewport.
		objData.addProperty("lnstyle", getLineStyle().name());
		objData.addProperty("lnwidth", getLineWidth());
		// JavaFX writes colours as 0xRRGGBBAA; fromJson replaces 0x with # before Color.valueOf
		// reads them.
		objData.addProperty("color", getColor().toString());

		JsonArray jsaPoints = new JsonArray();
		List<Pt> ps = getSorcPoints();
		for(Pt p : ps) {
			JsonObject objPoint = new JsonObject();
			objPoint.addProperty("x", p.x);
			objPoint.addProperty("y", p.y);
			
			jsaPoints.add(objPoint);
		}
		
		objData.add("points", jsaPoints);

		return objData;
	}

	@Override
	public boolean fromJson(JsonObject data) {

		if(data == null) 
			return false;
				
		if(!data.has("shape"))
			return false;
		
        // A missing or different shape rejects the whole object before any setter runs, so the
        // shape keeps its state.
        try {
        	AM_SHAPE shape = AM_SHAPE.valueOf(data.get("shape").getAsString());
        	if(shape != getShapeType())
        		return false;
        }catch( Exception e ) {
        	return false;
        }
        
		// Unknown enum names throw IllegalArgumentException, which is swallowed so the current
		// style stays.
		if(data.has("ptstyle")) {
			try {
				AM_POINT_STYLE ptstyle = AM_POINT_STYLE.valueOf(data.get("ptstyle").getAsString());
				if(ptstyle != null)
					setPointStyle(ptstyle);
			} catch (IllegalArgumentException e) {}
		}

		if(data.has("lnstyle")) {
			try {
				AM_LINE_STYLE linestyle = AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
				if(linestyle != null)				
					setLineStyle(linestyle);
			} catch (IllegalArgumentException e) {}
		}
		
		if(data.has("lnwidth")) {							
			try {
				setLineWidth(data.get("lnwidth").getAsDouble());
			}catch( Exception e ) {};
		}				

		if(data.has("color")) {
			String scolor = data.get("color").getAsString();
			scolor = scolor.replace("0x", "#");
			
			Color color = Color.valueOf(scolor);
			if(color != null)
				setColor(color);
		}
		
		if(data.has("points")) {
			JsonArray jsaPoints = data.get("points").getAsJsonArray();
			if(jsaPoints != null) {
				List<Pt> ps = new ArrayList<Pt>();
				
				for(JsonElement jsePoint : jsaPoints) {
					JsonObject jsoPoint = jsePoint.getAsJsonObject();
					
					// Points lacking x or y are skipped rather than failing the load.
					if(!jsoPoint.has("x") || !jsoPoint.has("y"))
						continue;
                    
					double x = jsoPoint.get("x").getAsDouble();
					double y = jsoPoint.get("y").getAsDouble();
					ps.add(new Pt(x, y));
				}
				// Only the source points are replaced; the screen line changes after a later
				// resetDest.
				setSorcData(ps);
			}
		}
		return true;
	}
}

/*
 * A measurable line annotation drawn on a JavaFX Pane: a Line node, two AmPoint handles at its
 * ends and a Text label showing the scaled length in mm. It keeps two sets of endpoints, screen
 * ones (x1..y2) and source ones (sx1..sy2), which resetSorc and resetDest convert through a
 * Viewport. toJson and fromJson carry only the source set, so resetDest must run after fromJson to
 * place the line on screen. select(x,y) returns false until attach has run, and it records which
 * part was hit and the offsets that move then uses to drag one endpoint or the whole line.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmLine implements IAmObj {
	/**
	 * Style defaults are read from the AmGlobal singleton once, when the object is created; later
	 * global changes reach an existing line only through its setters.
	 */
	protected Color color = AmGlobal.getInstance().getAmColor();
	protected AmGlobal.AM_POINT_STYLE pointStyle = AmGlobal.getInstance().getAmPointStyle();
	protected AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
	protected double lineWidth = AmGlobal.getInstance().getAmLineWidth();
	protected boolean selected = false;

	protected AmPoint hdpt1 = new AmPoint();
	protected AmPoint hdpt2 = new AmPoint();
	/**
	 * Set by select(x,y), read by move to decide what to drag, and reset to none by deselect.
	 */
	protected hitTest hit = hitTest.none;

	protected Text dimtx = new Text();
	protected Pane opn = null;
	protected boolean bAttach = false;

	/**
	 * Endpoints in Viewport source coordinates; this is the form toJson saves. The x/y fields
	 * below are the screen coordinates the Line node is drawn at.
	 */
	protected double sx1 = 0.0, sy1 = 0.0, sx2 = 0.0, sy2 = 0.0;
	
	protected Line line = new Line();
	protected double x1 = 0.0, y1 = 0.0, x2 = 0.0, y2 = 0.0;
	/**
	 * Offsets from the grab point to each endpoint, taken when a select hits the line body, so
	 * move shifts both ends together. Example: grabbing (50,50) on a line from (40,40) to (60,60)
	 * gives offsets (10,10) and (-10,-10); moving to (70,50) puts the ends at (60,40) and (80,60).
	 */
	protected double offsetbase_x1 = 0.0, offsetbase_y1 = 0.0, offsetbase_x2 = 0.0, offsetbase_y2 = 0.0;

	/**
	 * Inputs to AmGlobal.scaledDistance for the mm label. The setters only store them, so the
	 * label shows a new value only at the next resetDimText.
	 */
	protected double zoomRate = 1.0, pixelSpaceScale = 1.0, aspectRatio = 1.0;
	private String strName = "";
	private Boolean fromIView = false;

	/*****************************************
	 *
	 * generic, dynamic method MUST be implemented
	 *
	 *****************************************/
	@Override
	public AmGlobal.AM_SHAPE getShapeType() { return AmGlobal.AM_SHAPE.LINE; }

	@Override
	public AmGlobal.AM_POINT_STYLE getPointStyle() { return pointStyle; }

	@Override
	public void setPointStyle(AmGlobal.AM_POINT_STYLE ptstyle) {
		pointStyle = ptstyle;
		hdpt1.setPointStyle(ptstyle);
		hdpt2.setPointStyle(ptstyle);
	}

	@Override
	public AmGlobal.AM_LINE_STYLE getLineStyle() { return lineStyle; }

	@Override
	public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle) {
		lineStyle = lnstyle;
		// The dash pattern is computed from the current lineWidth, and setLineWidth calls this
		// again to rebuild it.
		if (lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
			line.getStrokeDashArray().clear();
		} else {
			line.getStrokeDashArray().setAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		}
	}

	@Override
	public double getLineWidth() { return lineWidth; }

	@Override
	public void setLineWidth(double d) {
		lineWidth = d;
		line.setStrokeWidth(lineWidth);
		setLineStyle(lineStyle);
	}

	@Override
	public Color getColor() { return color; }

	@Override
	public void setColor(Color c) {
		color = c;
		line.setStroke(color);
		line.setFill(color);
		hdpt1.setColor(color);
		hdpt2.setColor(color);
		dimtx.setStroke(color);
	}

	@Override
	public String getName() { return strName; }

	@Override
	public void setName(String strName) { this.strName = strName; }

	@Override
	public Boolean fromIView() { return fromIView; };

	@Override
	public void setFromIView(Boolean fromiview) { fromIView = fromiview; }

	public Pt getPt1() { return new Pt(x1, y1); };
	public Pt getPt2() { return new Pt(x2, y2); };
	/**
	 * For a vertical line (x1 == x2), the double division gives an infinite or NaN result instead
	 * of throwing.
	 */
	public double getSlop() { return (y2-y1) / (x2-x1); } // Ax+By+C=0 -> y=-(A/B)x-(C/B)
	public double getDegree() { return Math.toDegrees(Math.atan2(y2-y1, x2-x1)); } // AM//+Y is DOWN vs. CAD//+Y is UP

	public double getScaledDistance() {return AmGlobal.scaledDistance(x1, y1, x2, y2, zoomRate, pixelSpaceScale, aspectRatio); }
	public boolean isSelected() { return selected; }

	@Override
	public double getZoomRate() { return zoomRate; }

	@Override
	public void setZoomRate(double zoomRate) {
		this.zoomRate = zoomRate;
	}

	@Override
	public double getPixelSpaceScale() { return pixelSpaceScale; }

	@Override
	public void setPixelSpaceScale(double pixelSpaceScale) {
		this.pixelSpaceScale = pixelSpaceScale;
	}

	@Override
	public double getAspectRatio() { return this.aspectRatio; }

	@Override
	public void setAspectRatio(double ratio) {
		this.aspectRatio = ratio;
	}

	public Pt getSorcPt1() { return new Pt(sx1, sy1); };
	public Pt getSorcPt2() { return new Pt(sx2, sy2); };

	public void setSorcData(double x1, double y1, double x2, double y2) {
		sx1 = x1;
		sy1 = y1;
		sx2 = x2;
		sy2 = y2;
	}

	/**
	 * The screen ends are converted to source first, then resetDest rebuilds the screen ends from
	 * that source and moves the nodes, so both sets agree.
	 */
	public void setDestData(double x1, double y1, double x2, double y2, Viewport vp) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		resetSorc(vp);
		resetDest(vp, 0.0);
	}

	/*****************************************
	 *
	 * pair method MUST be called in implementation
	 *
	 *****************************************/
	public void attach(Pane opn, double x1, double y1, double x2, double y2) {
		// Only the screen ends are stored; sx/sy keep their old values until resetSorc runs.
		this.opn = opn;
		this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;

		// set start point
		hdpt1.attach(opn, pointStyle, x1, y1, color);
		hdpt2.attach(opn, pointStyle, x2, y2, color);

		// config line
		line.setStrokeWidth(lineWidth); // must refresh here
		if (!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
			line.getStrokeDashArray().setAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		}
		line.setStroke(color);

		line.setStartX(x1);
		line.setStartY(y1);
		line.setEndX(x2);
		line.setEndY(y2);

		// For triangle and heavy vertical markers, each handle is rotated by the line's angle plus
		// an offset, and the two ends get opposite offsets. move and resetDest repeat this after
		// every change of geometry.
		if (pointStyle.equals(AmGlobal.AM_POINT_STYLE.BLACK_TRI)) {
			double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
			hdpt1.rotate(deg - 90.0);
			hdpt2.rotate(deg + 90.0);
		} else if (pointStyle.equals(AmGlobal.AM_POINT_STYLE.HEAVY_VER)) {
			double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
			hdpt1.rotate(deg - 180.0);
			hdpt2.rotate(deg + 180.0);
		}

		// show
		opn.getChildren().add(line);
		// Tells detach that line and dimtx are in opn's children and must be removed.
		bAttach = true;

		dimtx.setFont(Font.font("Arial", FontWeight.NORMAL, 13.0));
		dimtx.setStroke(color);
		opn.getChildren().add(dimtx);
		// resetDimText reads the Line node's start and end, so it has to come after they are set
		// above.
		this.resetDimText();
	}

	@Override
	public void reattach(Pane opn) {
		// when pass a null object, AM obj will be detached from last opn but not be attach to a new opn
		if (opn == null) {
			bAttach = true; // require next detach
			detach();
			return;
		}

		// Switching to another pane first takes the nodes off the old one. Reattaching to the pane
		// already in use does nothing, because the block below runs only when not attached.
		if (bAttach && this.opn != opn) detach();
		this.opn = opn;
		// now opn. is not null
		if (!bAttach) {
			// contains must check both instance ID & function (equals method)
			if (opn.getChildren().contains(line) || opn.getChildren().contains(dimtx)) {
				// Nodes already in this pane while the flag says unattached are removed first, so
				// the adds below do not insert a duplicate child, which JavaFX rejects.
				bAttach = true; // require next detach
				detach(); // system fault mandatory detach
			}

			bAttach = true;
			opn.getChildren().add(line);

			hdpt1.reattach(opn);
			hdpt2.reattach(opn);

			opn.getChildren().add(dimtx);
			this.resetDimText();
		}
	}

	@Override
	public void detach() {
		// Without a pane or attachment nothing is removed, but the flag is still cleared.
		if (bAttach && opn != null) {
			opn.getChildren().remove(line);

			hdpt1.detach();
			hdpt2.detach();

			opn.getChildren().remove(dimtx);
		}
		bAttach = false;
	}

	@Override
	public void move(double x, double y) {
		// Without a hit from a preceding select(x,y), move does nothing.
		if (hit == hitTest.none) return;

		if (hit == hitTest.startPoint) {
			hdpt1.move(x, y);
			x1 = x; y1 = y;
			line.setStartX(x1);
			line.setStartY(y1);
		} else if (hit == hitTest.endPoint) {
			hdpt2.move(x, y);
			x2 = x; y2 = y;
			line.setEndX(x2);
			line.setEndY(y2);
		} else if (hit == hitTest.line) {
			x1 = x - offsetbase_x1; y1 = y - offsetbase_y1;
			x2 = x - offsetbase_x2; y2 = y - offsetbase_y2;
			hdpt1.move(x1, y1);
			hdpt2.move(x2, y2);
			line.setStartX(x1);
			line.setStartY(y1);
			line.setEndX(x2);
			line.setEndY(y2);
		}

		// The rotation uses the handle's point style, which setPointStyle keeps equal to this
		// object's own style.
		AmGlobal.AM_POINT_STYLE ptstyle = hdpt1.getPointStyle();
		if (ptstyle.equals(AmGlobal.AM_POINT_STYLE.BLACK_TRI)) {
			double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
			hdpt1.rotate(deg - 90.0);
			hdpt2.rotate(deg + 90.0);
		} else if (ptstyle.equals(AmGlobal.AM_POINT_STYLE.HEAVY_VER)) {
			double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
			hdpt1.rotate(deg - 180.0);
			hdpt2.rotate(deg + 180.0);
		}

		resetDimText();
	}

	@Override
	public void show() {
		line.setVisible(true);
		// The label shows only while the global measures flag is on, even when the line itself is
		// shown.
		dimtx.setVisible(AmGlobal.getInstance().isMeasuresVisible());
	}
	@Override
	public void hide() {
		line.setVisible(false);
		dimtx.setVisible(false);
	}

	@Override
	public void select() {
		selected = true;
		hdpt1.show();
		hdpt2.show();
		hdpt1.select();
		hdpt2.select();
	}

	@Override
	public boolean select(double x, double y) {
		// Cleared before testing, so a miss leaves move inert.
		hit = hitTest.none;
		if (!bAttach) return false;

		// The handles are tested before the body, so a click near an endpoint drags that endpoint
		// rather than the whole line.
		if (hdpt1.select(x, y)) {
			hit = hitTest.startPoint;
			select();
			return true;
		}
		if (hdpt2.select(x, y)) {
			hit = hitTest.endPoint;
			select();
			return true;
		}

		// The body counts as hit within 5 pixels of the segment.
		double gap = 5.0;
		if (AmGlobal.IsPointOnLineSegment(x, y, x1, y1, x2, y2, gap)) {
			hit = hitTest.line;
			offsetbase_x1 = x - x1; offsetbase_y1 = y - y1;
			offsetbase_x2 = x - x2; offsetbase_y2 = y - y2;
			select();
			return true;
		}

		return false;
	}

	@Override
	public void deselect() {
		hit = hitTest.none;
		// we don't rely on AmPoint task, call each deselect() explicitly
		hdpt1.deselect();
		hdpt2.deselect();

		hdpt1.hide();
		hdpt2.hide();
		selected = false;
	}

	@Override
	public void updateSelection() {
		if (selected) {
			// Selection is drawn here, at double width with the global effect; select and deselect
			// change only the flag and handles, so callers must call this afterwards to refresh
			// the look.
			line.setStrokeWidth(lineWidth * 2.0);
			Effect effect = AmGlobal.getSelectionEffect();
			line.setEffect(effect);
		} else {
			line.setStrokeWidth(lineWidth);
			line.setEffect(null);
		}
		hdpt1.updateSelection();
		hdpt2.updateSelection();
	}

	@Override
	public void resetSorc(Viewport vp){
		// Both ends use the viewport's current 90-degree rotation count, the same count resetDest
		// uses to convert back.
		Pt s1 = vp.dst2src(x1, y1, vp.getRotate90Count());
		Pt s2 = vp.dst2src(x2, y2, vp.getRotate90Count());
		sx1 = s1.x; sy1 = s1.y;
		sx2 = s2.x; sy2 = s2.y;
	}

	@Override
	public void resetDest(Viewport vp, double z) {
		Pt d1 = vp.src2dst(sx1, sy1, vp.getRotate90Count());
		Pt d2 = vp.src2dst(sx2, sy2, vp.getRotate90Count());
		x1 = d1.x; y1 = d1.y;
		x2 = d2.x; y2 = d2.y;

		line.setStartX(x1);
		line.setStartY(y1);
		line.setEndX(x2);
		line.setEndY(y2);

		hdpt1.move(x1, y1);
		hdpt2.move(x2, y2);

		AmGlobal.AM_POINT_STYLE ptstyle = hdpt1.getPointStyle();
		if (ptstyle.equals(AmGlobal.AM_POINT_STYLE.BLACK_TRI)) {
			double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
			hdpt1.rotate(deg - 90.0);
			hdpt2.rotate(deg + 90.0);
		} else if (ptstyle.equals(AmGlobal.AM_POINT_STYLE.HEAVY_VER)) {
			double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
			hdpt1.rotate(deg - 180.0);
			hdpt2.rotate(deg + 180.0);
		}

		resetDimText();
	}

	protected void resetDimText() {
		// #NOTE: add origin point is MANDATORY !!
		double x1 = line.getStartX(), y1 = line.getStartY();
		double x2 = line.getEndX(), y2 = line.getEndY();

		double dim = AmGlobal.scaledDistance(x1, y1, x2, y2, zoomRate, pixelSpaceScale, aspectRatio);

		// The label sits near the start point, pushed right and down or left and up depending on
		// where the end lies. Example: start (100,100) and end (50,150) give ox=10 and oy=-10, so
		// the label is at (110,90).
		double ox = x1 > x2 ? 10.0 : -20.0;
		double oy = y1 > y2 ? 20.0 : -10.0;
		dimtx.setLayoutX(x1 + ox);
		dimtx.setLayoutY(y1 + oy);
		// Two decimals, for example 12.3 becomes "12.30 mm".
		dimtx.setText(String.format("%.02f mm", dim));
		dimtx.setVisible(AmGlobal.getInstance().isMeasuresVisible());
	}

	@Override
	public JsonObject toJson() {
		JsonObject objData = new JsonObject();
		objData.addProperty("shape", getShapeType().toString());
		objData.addProperty("ptstyle", getPointStyle().name());
		objData.addProperty("lnstyle", getLineStyle().name());
		objData.addProperty("lnwidth", getLineWidth());
		// Color.toString gives a "0x" hex form, which fromJson turns back into "#" form before
		// parsing.
		objData.addProperty("color", getColor().toString());

		// Only source coordinates are saved; the screen position is rebuilt from them through a
		// Viewport.
		Pt p1 = this.getSorcPt1();
		Pt p2 = this.getSorcPt2();
		objData.addProperty("sx1", p1.x);
		objData.addProperty("sy1", p1.y);
		objData.addProperty("sx2", p2.x);
		objData.addProperty("sy2", p2.y);

		return objData;
	}

	@Override
	public boolean fromJson(JsonObject data) {
		// Returns false for null data or a missing or different shape. The other fields are
		// optional: an absent field or an unknown enum name leaves the current value. An
		// unparseable color string is not caught here, so the exception from Color.valueOf reaches
		// the caller.
		if (data == null) return false;

		//============ 1st: category
		if (!data.has("shape")) return false;
		try {
			AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
			// A different shape is rejected before any property is changed.
			if (shape != this.getShapeType()) return false;
		} catch (Exception e) {
			return false;
		}

		if (data.has("ptstyle")) {
			try {
				AmGlobal.AM_POINT_STYLE ptstyle = AmGlobal.AM_POINT_STYLE.valueOf(data.get("ptstyle").getAsString());
				if (ptstyle != null) this.setPointStyle(ptstyle);
			} catch (IllegalArgumentException e) {}
		}
		if (data.has("lnstyle")) {
			try {
				AmGlobal.AM_LINE_STYLE linestyle = AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
				if (linestyle != null) this.setLineStyle(linestyle);
			} catch (IllegalArgumentException e) {}
		}
		if (data.has("lnwidth")) {
			try {
				this.setLineWidth(data.get("lnwidth").getAsDouble());
			} catch (Exception e) {}
		}
		if (data.has("color")) {
			String scolor = data.get("color").getAsString();

			// example: 0x000000ff -> #000000ff
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if (color != null) this.setColor(color);
		}

		// The source ends are applied only when all four are present; screen coordinates and nodes
		// are not updated here.
		if (data.has("sx1") && data.has("sy1") && data.has("sx2") && data.has("sy2")) {
			double sx1 = data.get("sx1").getAsDouble();
			double sy1 = data.get("sy1").getAsDouble();
			double sx2 = data.get("sx2").getAsDouble();
			double sy2 = data.get("sy2").getAsDouble();
			this.setSorcData(sx1, sy1, sx2, sy2);
		}

		return true;
	}

	/**
	 * Which part of the line the last select(x,y) hit.
	 */
	protected enum hitTest {
		none, startPoint, endPoint, line
	}
}

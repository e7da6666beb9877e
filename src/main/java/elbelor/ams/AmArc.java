/*
 * Draws an angle marker on a JavaFX Pane: two lines from a shared vertex to two draggable handle
 * points, a 20-pixel arc between the lines, and a text label showing the arc's rounded degree
 * value. Two coordinate sets are kept: source coordinates (scx..sly2) and screen coordinates
 * (cx..ly2). A Viewport converts between them, with src2dst in resetDest and dst2src in resetSorc
 * and setDestData. select(x,y) only hits after attach, and it records which part was hit plus the
 * offsets that move(x,y) uses while dragging. toJson and fromJson store styles and source
 * coordinates only, so screen positions come back through resetDest.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

/*
	Angle between two adjacent segments
*/


public class AmArc implements IAmObj {
	/*
	 * 	Angle shape consists of -
	 * 		 
			arc		: source   (scx, scy, r)
			hdpt1	: source   (slx1, sly1) - arm shape
			hdpt2	: source   (slx2, sly2) - arm shape
			angtx	: angle value text
			line1	: line from arc center to hdpt1
			line2	: line from arc center to hdpt2
	*/
	
	
	protected enum hitTest {none, handle1, handle2, line};
	
	/**
	 * line1 and line2 always start at the vertex (cx, cy) and end at a handle. These nodes are
	 * final and reused across attach, detach and reattach, whereas attach replaces arc with a new
	 * Arc.
	 */
	private final Line line1       = new Line();
	private final Line line2       = new Line();
	private final AmPoint hdpt1    = new AmPoint();
	private final AmPoint hdpt2    = new AmPoint();
	private final Text angtx       = new Text();
	
	
	/**
	 * The default point style is read from the AmGlobal singleton when the object is built, as are
	 * the color, line style and width below.
	 */
	protected AM_POINT_STYLE pointStyle = AmGlobal.getInstance().getAmPointStyle();
	
	/**
	 * These are set by select(x,y) on a body hit as press point minus each vertex, so move keeps
	 * the shape rigid. Example: pressing at (105,100) with cx=100 gives offsetbase_cx=5, and
	 * dragging to (115,100) puts cx at 110.
	 */
	protected double offsetbase_cx = 0;
	protected double offsetbase_cy = 0;
	protected double offsetbase_lx1 = 0;
	protected double offsetbase_ly1 = 0;
	protected double offsetbase_lx2 = 0;
	protected double offsetbase_ly2 = 0;
	
	private Color color                   = AmGlobal.getInstance().getAmColor();
	private AM_LINE_STYLE    lineStyle    = AmGlobal.getInstance().getAmLineStyle();
	private double           lineWidth    = AmGlobal.getInstance().getAmLineWidth();
	private boolean          selected     = false;
	private String           strName      = "";

	private Arc              arc          = new Arc();
	
	/**
	 * select(x,y) sets this and deselect clears it; move does nothing while it is none.
	 */
	private hitTest  hit = hitTest.none;
	
	/**
	 * Source coordinates in the space the Viewport maps from; these are what toJson stores.
	 */
	private double scx = 0;		// source
	private double scy = 0;
	
	private double slx1 = 0;			// Line 1 end point
	private double sly1 = 0;			// Line 1 end point
	
	private double slx2 = 0;			// Line 2 end point
	private double sly2 = 0;			// Line 2 end point
	
	/**
	 * Screen coordinates drawn on the pane, rebuilt from the source values by resetDest or changed
	 * directly by move.
	 */
	private double cx = 0;		// destination
	private double cy = 0;

	private double lx1 = 0;
	private double ly1 = 0;
	
	private double lx2 = 0;
	private double ly2 = 0;
	
	/**
	 * These values are only stored and returned by their accessors; no drawing code in this class
	 * reads them.
	 */
	private double zoomRate        = 1;
	private double pixelSpaceScale = 1;	
	private double aspectRatio     = 1;
	private Boolean fromIView      = false;
	
	
	/**
	 * opn is the pane holding the nodes, and bAttach tells detach whether there is anything to
	 * remove from it.
	 */
	private Pane opn = null;
	private boolean bAttach = false;

	
	
	public AmArc() {
		;
	}
	

	//-------------------------------------------------
	//	implements IAmObj
	//-------------------------------------------------
	
	
	@Override
	public AM_SHAPE getShapeType() {		
		return AM_SHAPE.ANG;
	}
	
	@Override
	public AM_LINE_STYLE getLineStyle() {
		return lineStyle;
	}

	@Override
	public void setLineStyle(AM_LINE_STYLE lnstyle) {
		lineStyle = lnstyle;

		// SOLID clears the dash arrays; any other style gets a pattern from AmGlobal for the
		// current width.
		if( lineStyle.equals(AM_LINE_STYLE.SOLID) ) {
			arc.getStrokeDashArray().clear();
			line1.getStrokeDashArray().clear();
			line2.getStrokeDashArray().clear();
		}
		else {
			// The dash pattern is computed from lineWidth at the time of this call, and
			// setLineWidth calls this again to recompute it.
			arc.getStrokeDashArray().setAll(AmGlobal.getType2DashArray(lineStyle, lineWidth) );
			line1.getStrokeDashArray().setAll(AmGlobal.getType2DashArray(lineStyle, lineWidth) );
			line2.getStrokeDashArray().setAll(AmGlobal.getType2DashArray(lineStyle, lineWidth) );
		}
		
	}

	@Override
	public double getLineWidth() {
		return lineWidth;
	}

	@Override
	public void setLineWidth(double d) {
		lineWidth = d;
		arc.setStrokeWidth(lineWidth);
		line1.setStrokeWidth(lineWidth);  
		line2.setStrokeWidth(lineWidth);    
		// Re-applying the style makes the dash lengths follow the new width.
		setLineStyle(lineStyle);
	}
	
	@Override
	public Color getColor() {
		return color ;
	}

	@Override
	public void setColor(Color c) {		
		color = c;
		arc.setStroke(color);
		line1.setStroke(color);
		line2.setStroke(color);
		hdpt1.setColor(c);
		hdpt2.setColor(c);
		angtx.setStroke(color);
		// With no fill, only the arc's stroke is painted.
		arc.setFill(null);
	}

	@Override
	public String getName() {
		return strName;
	}

	@Override
	public void setName(String strName) {
		this.strName = strName;
	}
	
	
	
	
	// Source data : arc center point
	public Pt getSorcArcCenterPt() {
		return new Pt(scx, scy);
	}
	
	// Source data : line 1 end point
	public Pt getSorcLine1EndPt() {
		return new Pt(slx1, sly1);
	}
	
	// Source data : line 2 end point
	public Pt getSorcLine2EndPt() {
		return new Pt(slx2, sly2);
	}

	// Source data
	public void setSorcData(double cx, double cy, double x1, double y1, double x2, double y2) {
		// Handles get the same endpoint source values. No node moves here; resetDest must run to
		// redraw from these values.
		scx  = cx;
		scy  = cy;
		slx1 = x1;
		sly1 = y1;
		slx2 = x2;
		sly2 = y2;
		
		hdpt1.setSorcData(x1, y1);
		hdpt2.setSorcData(x2, y2);
	}
	
	// Destination data
	public void setDestData(double cx, double cy, double x1, double y1, double x2, double y2, Viewport vp){
		// Destination data
		this.cx  = cx;
		this.cy  = cy;
		lx1 = x1;
		ly1 = y1;
		lx2 = x2;
		ly2 = y2;
		
		// Source points come from the passed destination points, and resetDest then
		// rebuilds cx..ly2 from the resulting source points.
		Pt sc = vp.dst2src(cx, cy, vp.getRotate90Count());
		Pt sp1 = vp.dst2src(x1, y1, vp.getRotate90Count());
		Pt sp2 = vp.dst2src(x2, y2, vp.getRotate90Count());
		setSorcData(sc.x, sc.y, sp1.x, sp1.y, sp2.x, sp2.y);
		resetDest(vp, 0);	
		
		hdpt1.setSorcData(slx1, sly1);
		hdpt1.resetDest(vp, 0);	
		
		hdpt2.setSorcData(slx2, sly2);
		hdpt2.resetDest(vp, 0);
	}
	
	public double getZoomRate() {
		return zoomRate;
	}
	public void setZoomRate(double zoomRate) {
		this.zoomRate = zoomRate;
	}
	
	public double getPixelSpaceScale() {
		return pixelSpaceScale;
	}
	public void setPixelSpaceScale(double pixelSpaceScale) {
		this.pixelSpaceScale = pixelSpaceScale;
	}
	
	public double getAspectRatio() {
		return aspectRatio;
	}
	public void setAspectRatio(double ratio) {
		aspectRatio = ratio;
	}
	
	public Boolean fromIView() {
		return fromIView;
	}
	public void setFromIView(Boolean fromiview) {
		fromIView = fromiview;
	}
	

	/**
	 * The screen coordinates are stored as given, with no source conversion, so resetSorc must run
	 * before the source values match the drawing.
	 */
	public void attach(Pane opn_, double cx, double cy, double x1, double y1, double x2, double y2) {		
		opn = opn_;
		
		this.cx   = cx;
		this.cy   = cy;
		lx1 = x1;
		ly1 = y1;
		lx2 = x2;
		ly2 = y2;
		
		hdpt1.attach(opn, pointStyle, x1, y1, color);
		hdpt2.attach(opn, pointStyle, x2, y2, color);
		
		// arc
		arc = new Arc();
		arc.setStroke(color);
		arc.setStrokeWidth(lineWidth);
		if( lineStyle.equals(AM_LINE_STYLE.SOLID) == false )
			arc.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		arc.setFill(null);
		opn.getChildren().add(arc);
		arc.setCenterX(cx);
		arc.setCenterY(cy);
		resetArc();	
		
		// Line 1
		line1.setStroke(color);				
		line2.setStroke(color);
		line1.setStrokeWidth(lineWidth);  
		line2.setStrokeWidth(lineWidth);   
		if( lineStyle.equals(AM_LINE_STYLE.SOLID) == false ) {
			line1.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth) );
			line2.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth) );
		}
		opn.getChildren().add(line1);
		opn.getChildren().add(line2);
		line1.setStartX(cx);
		line1.setStartY(cy);
		line1.setEndX(x1);
		line1.setEndY(y1);
		line2.setStartX(cx);
		line2.setStartY(cy);
		line2.setEndX(x2);
		line2.setEndY(y2);

		// Angle text
		angtx.setFont(Font.font("Arial", FontWeight.NORMAL, 13));
		angtx.setStroke(color);
		opn.getChildren().add(angtx);
		// resetAngText reads the arc's center and length and line2's end point, so it must run
		// after those are set above.
		resetAngText();
		
		bAttach = true;
	}

	@Override
	public void reattach(Pane opn_) {
		// A null pane forces bAttach true so detach removes the nodes from the current pane. The
		// object then ends detached.
		if( opn_ == null ) {
			bAttach = true;
			detach();
			return;
		}
		
		// Moving to a different pane first removes every node from the old one.
		if( bAttach && opn != opn_ ) detach();
		opn = opn_;
		
		if( bAttach == false ) {
			
			// If any node is already a child of the target pane, everything is removed first. The
			// adds below would otherwise put a node into the children list twice, which JavaFX
			// rejects with an exception.
			if( opn_.getChildren().contains(arc) || hdpt1.isattached(opn_) || hdpt2.isattached(opn_) || 
				opn_.getChildren().contains(line1)  || opn_.getChildren().contains(line2)  || opn_.getChildren().contains(angtx)) {
				bAttach = true;
				detach();
			}

			hdpt1.reattach(opn_);
			hdpt2.reattach(opn_);
			opn_.getChildren().add(arc);
			opn_.getChildren().add(line1);
			opn_.getChildren().add(line2);
			opn_.getChildren().add(angtx);
			resetArc();
			resetAngText();	
		}
		
		bAttach = true;
	}
	
	@Override
	public void detach() {
		
		// Nodes are removed only if attached and a pane is known, but the flag is cleared in every
		// case.
		if( bAttach == true && opn != null) {
			hdpt1.detach();
			hdpt2.detach();
			opn.getChildren().remove(arc);
			opn.getChildren().remove(line1);
			opn.getChildren().remove(line2);
			opn.getChildren().remove(angtx);
		}
		
		bAttach = false;
	}	
	

	@Override
	public void move(double x, double y) {
		// A handle hit moves that one endpoint and its line end. A body hit translates the vertex
		// and both endpoints by the offsets saved in select(x,y). Arc and label are recomputed
		// afterwards.
		if( hit == hitTest.none )
			return;		
		
		if( hit == hitTest.handle1 ){
			hdpt1.move(x,  y);
			lx1 = x;
			ly1 = y;
			line1.setEndX(x);
			line1.setEndY(y);
		}
		else if( hit == hitTest.handle2 ){
			hdpt2.move(x,  y);
			lx2 = x;
			ly2 = y;
			line2.setEndX(x);
			line2.setEndY(y);
		}
		else if( hit == hitTest.line ){
			cx = x - offsetbase_cx;	
			cy = y - offsetbase_cy;
			
			lx1 = x - offsetbase_lx1;	
			ly1 = y - offsetbase_ly1;
			
			lx2 = x - offsetbase_lx2;	
			ly2 = y - offsetbase_ly2;
			
			hdpt1.move(lx1,  ly1);
			hdpt2.move(lx2,  ly2);
			arc.setCenterX(cx);
			arc.setCenterY(cy);
			line1.setStartX(cx);	
			line1.setStartY(cy);
			line1.setEndX(lx1);	
			line1.setEndY(ly1);
			line2.setStartX(cx);	
			line2.setStartY(cy);
			line2.setEndX(lx2);	
			line2.setEndY(ly2);			
		}
				
		resetArc();
		resetAngText();
	}

	@Override
	public void show() {
		arc.setVisible(true);
		line1.setVisible(true);
		line2.setVisible(true);
		angtx.setVisible(true);		
	}

	@Override
	public void hide() {
		arc.setVisible(false);
		line1.setVisible(false);
		line2.setVisible(false);
		angtx.setVisible(false);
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
		// hit is cleared first, so a miss leaves move inert. Handles are tested before the body,
		// so a handle wins where they overlap.
		hit = hitTest.none;
		
		if( bAttach == false )
			return false;
		
		if( hdpt1.select(x, y) ) {
			hit = hitTest.handle1;
			select();
			return true;
		}
					
		if( hdpt2.select(x, y) ) {
			hit = hitTest.handle2;
			select();
			return true;
		}
		
		// The lines accept points within 5 units of either segment, while the arc is tested with a
		// 1×1 box at the point.
		double gap = 5;
		if( AmGlobal.IsPointOnLineSegment(x, y, cx, cy, lx1, ly1, gap) || 
				AmGlobal.IsPointOnLineSegment(x, y, cx, cy, lx2, ly2, gap) || arc.intersects(x, y, 1, 1) ) {
			hit = hitTest.line;
			// Each offset is the press point minus a vertex, so move can subtract it from later
			// pointer positions.
			offsetbase_cx = x - cx;
			offsetbase_cy = y - cy;
			offsetbase_lx1 = x - lx1;
			offsetbase_ly1 = y - ly1;
			offsetbase_lx2 = x - lx2;
			offsetbase_ly2 = y - ly2;
			select();
			return true;
		}
		else
			return false;
	}
	
	@Override
	public void deselect() {
		hit = hitTest.none;
		hdpt1.deselect();
		hdpt2.deselect();
		hdpt1.hide();
		hdpt2.hide();
		selected = false;
	}

	@Override
	public void updateSelection() {
		hdpt1.updateSelection();
		hdpt2.updateSelection();			
		
		// Selected shapes are drawn at double width with the shared selection effect; otherwise
		// width and effect go back to normal.
		if( selected ) {
			arc.setStrokeWidth(lineWidth*2);
			line1.setStrokeWidth(lineWidth*2);
			line2.setStrokeWidth(lineWidth*2);
			Effect effect = AmGlobal.getSelectionEffect();
			arc.setEffect(effect);
			line1.setEffect(effect);
			line2.setEffect(effect);
		}
		else {
			arc.setStrokeWidth(lineWidth);  
			line1.setStrokeWidth(lineWidth);  
			line2.setStrokeWidth(lineWidth);
			arc.setEffect(null);
			line1.setEffect(null);
			line2.setEffect(null);
		}
	}

	@Override
	public void resetSorc(Viewport vp) {
		// Source values are read back from the nodes' current positions (arc center, line ends)
		// rather than from the fields, then converted with dst2src.
		double cx = arc.getCenterX();	
		double cy = arc.getCenterY();
		Pt sc = vp.dst2src(cx, cy, vp.getRotate90Count());
		scx = sc.x;
		scy = sc.y;
		
		Pt pt1 = vp.dst2src(line1.getEndX(), line1.getEndY(), vp.getRotate90Count());
		Pt pt2 = vp.dst2src(line2.getEndX(), line2.getEndY(), vp.getRotate90Count());
		slx1 = pt1.x;
		sly1 = pt1.y;
		slx2 = pt2.x;
		sly2 = pt2.y;
		
		hdpt1.setSorcData(slx1, sly1);
		hdpt2.setSorcData(slx2, sly2);
	}

	@Override
	public void resetDest(Viewport vp, double z) {
		// Screen positions come from the source values, then lines, handles, arc and label are
		// redrawn in that order. resetArc needs cx..ly2 and resetAngText needs the line and arc
		// values.
		Pt dc = vp.src2dst(scx, scy, vp.getRotate90Count());
		cx = dc.x;
		cy = dc.y;
		
		Pt pt1 = vp.src2dst(slx1, sly1, vp.getRotate90Count());
		Pt pt2 = vp.src2dst(slx2, sly2, vp.getRotate90Count());
		lx1 = pt1.x;
		ly1 = pt1.y;
		lx2 = pt2.x;
		ly2 = pt2.y;
	
		line1.setStartX(cx);
		line1.setStartY(cy);
		line1.setEndX(lx1);
		line1.setEndY(ly1);
		line2.setStartX(cx);
		line2.setStartY(cy);
		line2.setEndX(lx2);
		line2.setEndY(ly2);		
		
		hdpt1.resetDest(vp, z);
		hdpt2.resetDest(vp, z);
		
		arc.setCenterX(cx);
		arc.setCenterY(cy);
		resetArc();
		resetAngText();	
	}

	
	@Override
	public AM_POINT_STYLE getPointStyle() {
		return pointStyle;
	}

	@Override
	public void setPointStyle( AM_POINT_STYLE ptstyle  ) {
		pointStyle = ptstyle;
		hdpt1.setPointStyle(ptstyle);
		hdpt2.setPointStyle(ptstyle);
	}
	
	
	private void resetArc() {
		// Y values are negated before the angle is taken, so angles grow the way the JavaFX Arc
		// sweeps on screen rather than with screen y pointing down.
		double deg1 = AmGlobal.slope2degree(cx, -cy, lx1, -ly1);
		double deg2 = AmGlobal.slope2degree(cx, -cy, lx2, -ly2);
		
		// degCandi1 is the direct difference and degCandi2 the sweep the other way round; the
		// shorter one is kept. Example: deg1=10, deg2=300 gives 290 and 70, so deg = 70 × (1 × −1)
		// = −70, sweeping 70 degrees from 10 down to −60 (300). Equal angles give 0 and 360, so
		// deg=0 and the division is never reached.
		double degCandi1 = deg2-deg1;
		double degCandi2 = 360-Math.abs(degCandi1);

		double deg = 0d;
		if( Math.abs(degCandi1) < degCandi2 )
			deg = degCandi1;
		else
			deg = degCandi2 * ((degCandi1 / Math.abs(degCandi1)) * -1d);
		
		arc.setStartAngle(deg1);
		arc.setLength(deg);		
		// The arc radius is fixed at 20 pixels, whatever the line lengths.
		arc.setRadiusX(20);
		arc.setRadiusY(20);
	}
	
	private void resetAngText() {
		double deg = arc.getLength();
		double cx = arc.getCenterX();
		double cy = arc.getCenterY();
		double ex2 = line2.getEndX();
		double ey2 = line2.getEndY();
		
		// The label goes on the side away from line2. If line2 ends left of the vertex, the text
		// sits 10 right of it, otherwise 20 left; if line2 ends above, 20 below, otherwise 10
		// above.
		double ox = cx > ex2 ? 10d : -20d;
		double oy = cy > ey2 ? 20d : -10d;
		
		angtx.setLayoutX(cx + ox);
		angtx.setLayoutY(cy + oy);
		// The sign of the sweep is dropped, so a length of −70.4 shows as "70 °".
		angtx.setText(String.format("%d °", Math.abs(Math.round(deg))) );
		
		// Each reset sets the label's visibility from the global measures flag, whatever show or
		// hide set before.
		angtx.setVisible( AmGlobal.getInstance().isMeasuresVisible() );
	}
	
	

	@Override
	public JsonObject toJson() {	
		
		JsonObject objData = new JsonObject();
		
		// shape, point-style, line-style, line-width, color
		objData.addProperty("shape",   getShapeType().toString() );
		objData.addProperty("ptstyle", getPointStyle().name() );
		objData.addProperty("lnstyle", getLineStyle().name() );
		objData.addProperty("lnwidth", (Double)getLineWidth() );
		// Color.toString writes a "0x"-prefixed hex form, which fromJson turns back into "#"
		// before parsing.
		objData.addProperty("color",   getColor().toString() );

		// source
		Pt p =getSorcArcCenterPt();
		Pt ple1 =getSorcLine1EndPt();
		Pt ple2 =getSorcLine2EndPt();
		objData.addProperty("scx",     (Double)p.x );
		objData.addProperty("scy",     (Double)p.y );
		objData.addProperty("slx1",    (Double)ple1.x );
		objData.addProperty("sly1",    (Double)ple1.y );
		objData.addProperty("slx2",    (Double)ple2.x );
		objData.addProperty("sly2",    (Double)ple2.y );
		
		return objData;
	}

	@Override
	public boolean fromJson(JsonObject data) {
		if( data == null )
			return false;
		
		if( !data.has("shape") )
			return false;
		
		//
		//	Shape
		//
		try {  
			// A missing shape, unknown shape name or other shape type returns false before any
			// state changes.
			AM_SHAPE shape = AM_SHAPE.valueOf( data.get("shape").getAsString() );				
			if( shape != getShapeType() )
				return false;
		}
		catch(Exception e) {  return false;  }
		
		//
		//	Point Style
		//
		if( data.has("ptstyle") ) {
			try {
				// An unknown style name throws IllegalArgumentException, which is caught so the
				// current style stays.
				AM_POINT_STYLE ptstyle = AM_POINT_STYLE.valueOf( data.get("ptstyle").getAsString() );
				if( ptstyle != null )
					setPointStyle(ptstyle);			
			} catch (IllegalArgumentException e) { }
		}
		
		//
		//	Line Style
		//
		if( data.has("lnstyle") ) {
			try {
				AM_LINE_STYLE linestyle = AM_LINE_STYLE.valueOf( data.get("lnstyle").getAsString() );
				if( linestyle != null ) 
					setLineStyle(linestyle);			
			} catch (IllegalArgumentException e) { }
		}					
		
		//
		//	Line Width
		//
		if( data.has("lnwidth") ) {
			try {
				setLineWidth( data.get("lnwidth").getAsDouble() );
				setLineStyle(lineStyle);
			}
			catch (Exception e) { }
		}
		
		//
		//	Color
		//
		if( data.has("color") ) {
			String scolor = data.get("color").getAsString();
			// This turns the "0x" prefix written by toJson into the "#" form passed to
			// Color.valueOf.
			scolor = scolor.replace("0x", "#");
			
			Color color = Color.valueOf( scolor );
			if( color != null )
				setColor(color);
		}
		
		//
		//	Source 
		//
		if( data.has("scx") && data.has("scy") && data.has("slx1") && data.has("sly1") && data.has("slx2") && data.has("sly2") ) {
			// Source coordinates are applied only when all six keys are present. Screen positions
			// stay as they were until resetDest runs, and true is returned even if optional keys
			// were absent.
			double scx  = data.get("scx").getAsDouble();
			double scy  = data.get("scy").getAsDouble();
			double slx1 = data.get("slx1").getAsDouble();
			double sly1 = data.get("sly1").getAsDouble();
			double slx2 = data.get("slx2").getAsDouble();
			double sly2 = data.get("sly2").getAsDouble();
			setSorcData( scx, scy, slx1, sly1, slx2, sly2 );			
		}
				
		return true;
	}
	

}

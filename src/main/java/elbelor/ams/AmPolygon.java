/*
 * Draws one closed annotation polygon as an unfilled JavaFX Polygon, plus a small square handle on
 * its first vertex. Screen vertices live in the Polygon's flat x, y point list, while source
 * vertices live in spts; resetSorc() and resetDest() convert between them through a Viewport. A
 * click goes to select(x, y), which hit-tests the vertices and edges and records each vertex's
 * offset from the cursor in moveOffs, and move() uses those offsets to drag the shape. toJson()
 * and fromJson() save and load the style, the width, the color and the source vertices.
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
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmPolygon implements IAmObj {

	private final double handleWidth = 10;
	/**
	 * Vertex list is flat: x0, y0, x1, y1, and so on. Every loop here steps through it in pairs.
	 */
	private final Polygon polyg = new Polygon();
	/**
	 * Square outline on the first vertex, kept 10 units wide and centered on it.
	 */
	private final Rectangle hdpt = new Rectangle();
	/**
	 * Source-space vertices, one Pt per polygon corner; this list is what gets saved.
	 */
	private final List<Pt> spts = new ArrayList<Pt>();
			
	private Color color = AmGlobal.getInstance().getAmColor();
	private AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
	private double lineWidth = AmGlobal.getInstance().getAmLineWidth();
	private boolean selected = false;
	private String strName = "";
	private Boolean fromIView = false;
	
	private Pane opn = null;
	private boolean bAttach = false;
	private boolean bSel = false;
	
	private double textUnitScale = 1;
	private double pixelSpaceScale = 1;
	private double aspectRatio = 1;

	public AmPolygon() {
		hdpt.setWidth(handleWidth);
		hdpt.setHeight(handleWidth);
	}

	@Override
	public AM_SHAPE getShapeType() {
		return AM_SHAPE.POLYGON;
	}

	@Override
	public AM_LINE_STYLE getLineStyle() {
		return lineStyle;
	}

	@Override
	public void setLineStyle(AM_LINE_STYLE lnstyle) {
		lineStyle = lnstyle;
		// Dash lengths depend on the line width, so non-solid styles are rebuilt whenever the
		// width changes.
		if(lineStyle.equals(AM_LINE_STYLE.SOLID))
			polyg.getStrokeDashArray().clear();
		else
			polyg.getStrokeDashArray().setAll( AmGlobal.getType2DashArray(lineStyle, lineWidth) );
	}
	
	@Override
	public double getLineWidth() {
		return lineWidth;
	}

	@Override
	public void setLineWidth(double width) {
		lineWidth = width;
		polyg.setStrokeWidth(lineWidth);
		// Reapplies the style so that the dash pattern is scaled to the new width.
		setLineStyle(lineStyle);
		hdpt.setStrokeWidth(1);
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color c) {
		color = c;
		polyg.setStroke(color);
		polyg.setFill(null);
		hdpt.setStroke(color);
		hdpt.setFill(null);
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
		fromIView = fromiview;
	}
	
	public List<Pt> getSorcPoints() {
		// Returns the live internal list, not a copy.
		return spts;
	}
	
	public void setSorcData(List<Pt> pts) {
		spts.clear();
		spts.addAll(pts);
	}
	
	@Override
	public double getZoomRate() {
		return textUnitScale;
	}

	@Override
	public void setZoomRate(double scaleMult) {
		textUnitScale = scaleMult;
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
		return this.aspectRatio;
	}

	@Override
	public void setAspectRatio(double ratio) {
		this.aspectRatio = ratio;
	}

	/**
	 * ps is a flat x, y list and needs at least one pair, because the handle reads entries 0 and
	 * 1.
	 */
	public void attach(Pane opn, List<Double> ps) {
		this.opn = opn;
		polyg.setStrokeWidth(lineWidth);
		if(!lineStyle.equals(AM_LINE_STYLE.SOLID))
			polyg.getStrokeDashArray().setAll( AmGlobal.getType2DashArray(lineStyle, lineWidth) );
		
		polyg.setStroke(color);
		polyg.setFill(null);
		polyg.getPoints().addAll(ps);
		opn.getChildren().add(polyg);
		
		// Handle rectangle marks the first vertex
		hdpt.setStrokeWidth(1);
		hdpt.setStroke(color);
		hdpt.setFill(null);
		double sx = polyg.getPoints().get(0);
		double sy = polyg.getPoints().get(1);
		double handleSize = 10;
		hdpt.setX(sx-handleSize/2);
		hdpt.setY(sy-handleSize/2);
		hdpt.setWidth(handleSize);
		hdpt.setHeight(handleSize);
		opn.getChildren().add(hdpt);
		
		bAttach = true;
	}
	
	@Override
	public void reattach(Pane opn) {
		// Moving to a different pane first removes both nodes from the old one.
		if(bAttach && this.opn != opn) detach();
		this.opn = opn;
		if(!bAttach){
			// If the pane already holds either node while the flag says detached, a forced
			// detach() removes them, so that re-adding does not give the parent a duplicate child.
			if(opn.getChildren().contains(polyg)
				|| opn.getChildren().contains(hdpt)) {
				bAttach=true;
				this.detach();
			}
			opn.getChildren().add(polyg);
			opn.getChildren().add(hdpt);
		}
		bAttach = true;
	}
	
	@Override
	public void detach(){
		if(bAttach) {
			opn.getChildren().remove(polyg);
			opn.getChildren().remove(hdpt);
		}
		bAttach=false;
	}
	
	/**
	 * Cursor-minus-vertex offsets in the same flat x, y order as the point list; select(x, y)
	 * fills them and move() reads them.
	 */
	List<Double> moveOffs = new ArrayList<Double>();
	@Override
	public void move(double x, double y) {
		int pcnt = polyg.getPoints().size();
		for(int i=0;i<pcnt-1;i=i+2) {
			double dx = x - moveOffs.get(i);
			double dy = y - moveOffs.get(i+1);
			polyg.getPoints().set(i, dx);
			polyg.getPoints().set(i+1, dy);
		}
		// The handle follows the first vertex.
		double sx = polyg.getPoints().get(0);
		double sy = polyg.getPoints().get(1);
		double handleSize = 10;
		hdpt.setX(sx-handleSize/2);
		hdpt.setY(sy-handleSize/2);
	}
	
	@Override
	public void select() {
		selected = true;
	}
	
	@Override
	public boolean select(double x, double y) {
		bSel = false;
		if(!bAttach) return false;
		
		int cnt = polyg.getPoints().size();
		// Fewer than one x, y pair cannot be hit-tested.
		if(cnt<2) return false;
		
		// Offsets from the cursor to each vertex, used by move()
		moveOffs.clear();
		int i=0;
		double tolerance = 5;
		double prevx = polyg.getPoints().get(0);
		double prevy = polyg.getPoints().get(1);
		// Compares squared distances to avoid square roots; tolerance 5 gives 25.
		double dsquare = Math.pow(tolerance, 2);
		
		// The loop body also increments i, so each pass handles one x, y pair. Offsets are still
		// recorded after a hit, so moveOffs always covers every vertex.
		for(;i<cnt-1;i++) {
			double px = polyg.getPoints().get(i);
			double py = polyg.getPoints().get(i+1);
			moveOffs.add(x-px);
			moveOffs.add(y-py);

			if(!bSel) {
				if( (x>=px-tolerance && y>=py-tolerance && x<=px+tolerance && y<=py+tolerance) ) {
					bSel = true;
					select();
				}
				
				// The edge test runs only when the edge is longer than the tolerance. On the first
				// pass prev is the vertex itself, so no edge is tested there.
				if( dsquare < AmGlobal.DistanceSquare(px, py, prevx, prevy ) ) {
					double d = AmGlobal.DistanceSquareToLineSegment(x,y, px,py,prevx,prevy);
					if(d < dsquare) {
						bSel = true;
						select();
					}
				}
			}
			i++;
			prevx = px;
			prevy = py;
		}
		//last point connect to first point.
		double px = polyg.getPoints().get(0);
		double py = polyg.getPoints().get(1);

		if(!bSel) {
			if( (x>=px-tolerance && y>=py-tolerance && x<=px+tolerance && y<=py+tolerance) ) {
				bSel = true;
				select();
			}
			
			if( dsquare < AmGlobal.DistanceSquare(px, py, prevx, prevy ) ) 
			{
				double d = AmGlobal.DistanceSquareToLineSegment(x,y, px,py,prevx,prevy);
				if(d < dsquare) {
					bSel = true;
					select();
				}
			}
		}
		
		return bSel;
	}

	@Override
	public void deselect() {
		bSel = false;
		// Deselecting also hides the handle; show() makes only the polygon visible again.
		hdpt.setVisible(false);
		selected = false;
	}
	
	@Override
	public void updateSelection() {
		if(selected==true) {
			// Selection is shown by doubling the stroke width, plus the shared selection effect.
			polyg.setStrokeWidth( lineWidth*2 );
			Effect effect = AmGlobal.getSelectionEffect();
			polyg.setEffect(effect);
			hdpt.setEffect(effect);
		}
		else {
			polyg.setStrokeWidth(lineWidth);
			polyg.setEffect(null);
			hdpt.setEffect(null);
		}
	}
	
	@Override
	public void show() {
		polyg.setVisible(true);
	}

	@Override
	public void hide() {
		polyg.setVisible(false);
		hdpt.setVisible(false);
	}
	
	@Override
	public void resetSorc(Viewport vp) {
		spts.clear();
		int cnt = polyg.getPoints().size();
		// Reads x and y through ++i and the loop's i++; if the list has an odd count, the trailing
		// value is skipped.
		for(int i=0;i<cnt-1;i++) {
			double dx = polyg.getPoints().get(i);
			double dy = polyg.getPoints().get(++i);
			Pt pt = vp.dst2src(dx, dy, vp.getRotate90Count());
			spts.add(pt);
		
		}
	}
	
	@Override
	public void resetDest(Viewport vp, double z) {
		// Rebuilds the screen vertices entirely from spts, so any screen edits that resetSorc()
		// has not saved are lost.
		polyg.getPoints().clear();
		for(Pt spt : spts) {
			Pt dpt = vp.src2dst(spt.x, spt.y, vp.getRotate90Count());
			polyg.getPoints().add(Double.valueOf(dpt.x));
			polyg.getPoints().add(Double.valueOf(dpt.y));
		}
	
		List<Double> ps = polyg.getPoints();
		// An empty source list leaves the handle where it was.
		if(ps.isEmpty()) return;
		double sx = ps.get(0);
		double sy = ps.get(1);
		double handleSize = 10;
		hdpt.setX(sx-handleSize/2);
		hdpt.setY(sy-handleSize/2);
	}
	
	@Override
	public JsonObject toJson() {
		JsonObject objData = new JsonObject();
		objData.addProperty("shape", this.getShapeType().toString() );
		objData.addProperty("lnstyle", this.getLineStyle().name() );
		objData.addProperty("lnwidth", this.getLineWidth() );
		objData.addProperty("color", this.getColor().toString() );

		JsonArray jsaPoints = new JsonArray();
		List<Pt> ps = this.getSorcPoints();
		for( Pt p : ps ) {
			JsonObject objPoint = new JsonObject();
			objPoint.addProperty( "x", p.x );
			objPoint.addProperty( "y", p.y );
			jsaPoints.add(objPoint);
		}
		objData.add("points", jsaPoints);
		return objData;
	}

	@Override
	public boolean fromJson(JsonObject data) {
		if(data==null) return false;
		// A missing or different "shape" rejects the object before any field is changed.
		if(!data.has("shape")) return false;
		
		try {
			AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf( data.get("shape").getAsString() );
			if(shape != this.getShapeType() ) return false;
		}
		catch(Exception e) {
			return false;
		}

		if( data.has("ptstyle") ) {
			try {
				AM_POINT_STYLE ptstyle = AmGlobal.AM_POINT_STYLE.valueOf( data.get("ptstyle").getAsString() );
				if( ptstyle != null ) 	this.setPointStyle(ptstyle);
			} catch (IllegalArgumentException e) {}
		}
		
		if( data.has("lnstyle") ) {
			try {
				AM_LINE_STYLE linestyle = AmGlobal.AM_LINE_STYLE.valueOf( data.get("lnstyle").getAsString() );
				if( linestyle != null ) 	this.setLineStyle(linestyle);;
			} catch (IllegalArgumentException e) {}
		}
		
		if( data.has("lnwidth") ) {
			try {
				// A bad width value is ignored and the current width is kept.
				this.setLineWidth( data.get("lnwidth").getAsDouble() );
			}
			catch(Exception e) {
			}
		}
		
		if( data.has("color") ) {
			String scolor = data.get("color").getAsString();
			// Turns the "0x" hex form written by Color.toString() into the "#" form that
			// Color.valueOf() reads.
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if( color != null ) 	this.setColor(color);
		}

		if( data.has("points") ) {
			JsonArray jsaPoints = data.get("points").getAsJsonArray();
			if(jsaPoints!=null) {
				List<Pt> ps = new ArrayList<Pt>();
				for( JsonElement jsePoint : jsaPoints) {
					JsonObject jsoPoint = jsePoint.getAsJsonObject();
					// Point entries without both x and y are skipped, not rejected.
					if(jsoPoint.has("x") && jsoPoint.has("y")) {
						double x = jsoPoint.get("x").getAsDouble();
						double y = jsoPoint.get("y").getAsDouble();
						ps.add( new Pt(x, y) );
					}
				}
				// Only source vertices are replaced; resetDest() is needed before the polygon
				// shows them.
				this.setSorcData(ps);
			}
		}
		return true;
	}
}

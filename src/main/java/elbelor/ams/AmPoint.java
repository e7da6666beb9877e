/*
 * Draws one annotation point as a single glyph from its point style, placed in a JavaFX pane and
 * kept in two coordinate spaces: screen position (pos_x, pos_y) and viewport-independent source
 * position (sx, sy). attach() or reattach() puts the glyph in a pane, and every change of
 * position, rotation or style goes through resetTransform() to rebuild the glyph's translate and
 * rotate transforms. resetSorc() and resetDest() convert between the two spaces through a
 * Viewport. toJson() and fromJson() save and load the style, the color and only the source
 * position.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmPoint implements IAmObj {
	
	/**
	 * The single scene node for this point; the same instance is added to and removed from panes.
	 */
	private final Text symbol = new Text();
	
	private AM_POINT_STYLE pointStyle = AmGlobal.getInstance().getAmPointStyle();
	private Color color = AmGlobal.getInstance().getAmColor();
	private boolean selected = false;
	private String strName = "";
	private Boolean fromIView = false;
	
	/**
	 * Cached glyph character for pointStyle, reused by reattach() when it puts the text back into
	 * a pane.
	 */
	private char point_c = pointStyle.symbol();
	private double pos_x = 0;
	private double pos_y = 0;
	private double rotate_deg = 0;
	
	private Pane opn = null;
	private boolean bAttach = false;
	
	/**
	 * Source-space coordinates, the ones saved to JSON; they change only through setSorcData(),
	 * resetSorc() or fromJson().
	 */
	private double sx = 0;
	private double sy = 0;

	private double textUnitScale = 1;
	private double pixelSpaceScale = 1;
	private double aspectRatio = 1;
	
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

	@Override
	public AM_POINT_STYLE getPointStyle() {
		return pointStyle;
	}

	@Override
	public void setPointStyle(AM_POINT_STYLE ptstyle) {
		pointStyle = ptstyle;
		symbol.setFont(pointStyle.font());
		point_c = pointStyle.symbol();
		symbol.setText(String.valueOf(point_c));
		// The glyph's bounds change with font and text, so the centering offsets must be
		// recomputed.
		resetTransform();
	}
	
	@Override
	public AM_SHAPE getShapeType() {
		return AM_SHAPE.POINT;
	}

	@Override
	public AM_LINE_STYLE getLineStyle() {
		return AmGlobal.getInstance().getAmLineStyle();
	}

	@Override
	public void setLineStyle(AM_LINE_STYLE lnstyle) {
	}
	
	@Override
	public double getLineWidth() {
		return 1;
	}

	@Override
	public void setLineWidth(double width) {
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color c) {
		color = c;
		symbol.setFill(color);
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
	
	public Pt getPt() {
		// Returns a new Pt, so changing it does not move the point.
		return new Pt(pos_x, pos_y);
	}

	public double getX() {
		return pos_x;
	}
	
	public void setX(double x) {
		move(x, pos_y);
	}

	public double getY() {
		return pos_y;
	}
	
	public void setY(double y) {
		move(pos_x, y);
	}

	public Pt getSorcPt() {
		return new Pt(sx, sy);
	}
	
	public void setSorcData(double x, double y) {
		sx = x;
		sy = y;
	}
	
	/**
	 * Must be called before move(), rotate() or select(x, y) do anything visible, because it adds
	 * the glyph to the pane and sets bAttach.
	 */
	public void attach(Pane opn, AM_POINT_STYLE pointStyle, double x, double y, Color color) {
		this.opn = opn;
		this.pointStyle = pointStyle;
		point_c = pointStyle.symbol();
		pos_x = x;
		pos_y = y;
		symbol.setText(String.valueOf(point_c));
		symbol.setFont(pointStyle.font());
		this.color = color;
		symbol.setFill(color);
		
		symbol.setWrappingWidth(0);
		symbol.setLineSpacing(0);
		opn.getChildren().add(symbol);
		
		bAttach = true;
		
		resetTransform();
	}

	@Override
	public void reattach(Pane opn) {
		// Moving to a different pane first removes the glyph from the old one.
		if(bAttach && this.opn != opn) detach();
		this.opn = opn;
		if(!bAttach){
			// If the pane already holds the glyph while the flag says detached, detach() is forced
			// to remove it first, because JavaFX rejects a child that is added twice to the same
			// parent.
			if(opn.getChildren().contains(symbol)) {
				bAttach=true;
				detach();
			}
			symbol.setText(String.valueOf(point_c));
			opn.getChildren().add(symbol);
		}
		bAttach = true;
	}
	
	public boolean isattached(Pane opn) {
		if(opn==null) return false;
		if(opn.getChildren().contains(symbol))
			return true;
		else
			return false;
	}

	@Override
	public void detach(){
		// Only removes the glyph when the flag is set; opn is not checked for null here.
		if(bAttach)
			opn.getChildren().remove(symbol);
		bAttach=false;
	}
	
	public void resetTransform() {
		symbol.getTransforms().clear();
		
		// Offset the glyph so it is centered on the point; the vertical factor depends on the symbol shape
		double tw = symbol.getBoundsInLocal().getWidth();
		double th = symbol.getBoundsInLocal().getHeight();
		double px = -tw/2;
		double py = th/3;
		if(pointStyle.equals(AM_POINT_STYLE.BLACK_TRI)) {
			py = th*4/7;
		}
		else if(pointStyle.equals(AM_POINT_STYLE.BLACK_SQUARE)) {
			py = th/5;
		}
		else if(pointStyle.equals(AM_POINT_STYLE.WHITE_SQUARE)) {
			py = th/5;
		}
		else if(pointStyle.equals(AM_POINT_STYLE.BLACK_CIRCLE)) {
			py = th/4;
		}
		else if(pointStyle.equals(AM_POINT_STYLE.WHITE_CIRCLE)) {
			py = th/4;
		}
	
		Translate t = new Translate(pos_x+px, pos_y+py);
		
		// The pivot is given in the glyph's local space after the translate, so (-px, -py) lands
		// exactly on (pos_x, pos_y) and the glyph spins around the point itself.
		double pivot_x = -px;
		double pivot_y = -py;
		Rotate r = new Rotate(rotate_deg);

		r.setPivotX(pivot_x);
		r.setPivotY(pivot_y);
		
		// The translate comes first in the list so that the rotate is worked out in the translated
		// local frame.
		symbol.getTransforms().addAll(t,r);
	}

	@Override
	public void move(double x, double y) {
		pos_x = x;
		pos_y = y;
		resetTransform();
	}
	
	public void rotate(double deg) {
		rotate_deg = deg;
		resetTransform();
	}
	
	public void transform(double x, double y, double deg) {
		pos_x = x;
		pos_y = y;
		rotate_deg = deg;
		resetTransform();
	}
	
	public void transform(double x, double y, double deg, double scale_rate) {
		pos_x = x;
		pos_y = y;
		rotate_deg = deg;
		resetTransform();
	}

	@Override
	public void show() {
		symbol.setVisible(true);
	}

	@Override
	public void hide() {
		symbol.setVisible(false);
	}

	@Override
	public void select() {
		selected = true;
	}
	
	@Override
	public boolean select(double x, double y) {
		if(!bAttach) return false;
		
		// Hit test is a 10x10 box around the point. For example, a point at (100,100) is hit by a
		// click at (104,96) but not by one at (106,100).
		boolean isSelected = x>=pos_x-5 && x<=pos_x+5
				&& y>=pos_y-5 && y<=pos_y+5;
		// A miss does not clear an earlier selection; deselect() does that.
		if(isSelected)
			selected = true;
		return isSelected;
	}

	@Override
	public void deselect() {
		selected = false;
	}
	
	@Override
	public void updateSelection() {
		if(selected==true) {
			Effect effect = AmGlobal.getSelectionEffect();
			symbol.setEffect(effect);
		}
		else {
			symbol.setEffect(null);			
		}

	}
	
	@Override
	public void resetSorc(Viewport vp) {
		// Turns the current screen position back into source space, taking into account the
		// viewport's quarter-turn rotation.
		Pt pt = vp.dst2src(pos_x, pos_y, vp.getRotate90Count());
		sx = pt.x;
		sy = pt.y;	
	}
	
	@Override
	public void resetDest(Viewport vp, double z) {
		// Reprojects the stored source position onto the screen, for example after the viewport is
		// panned, zoomed or rotated.
		Pt pt = vp.src2dst(sx, sy, vp.getRotate90Count());
		pos_x = pt.x;
		pos_y = pt.y;
	
		resetTransform();
	}

	@Override
	public JsonObject toJson() {
		JsonObject objData = new JsonObject();
		objData.addProperty("shape", this.getShapeType().toString() );
		objData.addProperty("ptstyle", this.getPointStyle().name() );
		// Color.toString() gives a "0x"-prefixed hex string, which fromJson() turns back into "#"
		// form before parsing.
		objData.addProperty("color", this.getColor().toString() );

		// Only the source position is written, so the saved data does not depend on the current
		// view.
		Pt p = this.getSorcPt();
		objData.addProperty( "sx", p.x );
		objData.addProperty( "sy", p.y );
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
		if( data.has("color") ) {
			String scolor = data.get("color").getAsString();
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if( color != null ) 	this.setColor(color);
		}
		if( data.has("sx") && data.has("sy") ) {
			double sx = data.get("sx").getAsDouble();
			double sy = data.get("sy").getAsDouble();
			// Only the source position is set here; resetDest() must be called afterwards to place
			// the glyph on screen.
			this.setSorcData(sx, sy);
		}
		
		return true;
	}
}

/*
 * Draws an editable rectangle annotation on a JavaFX Pane as one outline Rectangle plus eight
 * square handles that can be dragged. The rectangle is kept twice: in pane coordinates (rcx, rcy,
 * rcw, rch), which drawing and hit tests use, and as two source-space corners (sx1..sy2), which a
 * Viewport converts to and from the pane coordinates in resetSorc and resetDest. attach or
 * reattach must come first, because select(x, y) refuses to hit anything while detached. A hit
 * records either a handle index or a grab offset, and later move calls use that to resize or drag.
 * toJson and fromJson carry only the style and the source corners, so a loaded shape reaches the
 * screen through resetDest.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;

public class AmRect implements IAmObj{
	/**
	 * Side length of each square handle. Handles are centred on their anchor by subtracting half
	 * of it, so a corner at (100,50) gets a handle spanning 95..105 by 45..55.
	 */
	private final double handleWidth = 10;
	/**
	 * Eight handles, indexed clockwise from the top-left: 0 top-left, 1 top-middle, 2 top-right, 3
	 * right-middle, 4 bottom-right, 5 bottom-middle, 6 bottom-left, 7 left-middle. move, select
	 * and the positioning code all rely on this order.
	 */
	private final List<Rectangle> hdpts = new ArrayList<Rectangle>();
	/**
	 * The colour, line style and width defaults are read from the AmGlobal singleton once, when
	 * the object is constructed.
	 */
	private Color color = AmGlobal.getInstance().getAmColor();
	private AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
	private double lineWidth = AmGlobal.getInstance().getAmLineWidth();
	private boolean selected = false;
	private String strName = "";
	private Boolean fromIView = false;
	
	/**
	 * The visible outline. rcx..rch mirror its position and size in pane coordinates, and hit
	 * testing and resizing compare against them.
	 */
	private Rectangle rect;
	private double rcx = 0;
	private double rcy = 0;
	private double rcw = 0;
	private double rch = 0;
	
	/**
	 * Index of the handle grabbed by the last select(x, y), or -1, in which case move drags the
	 * whole rectangle.
	 */
	private int hdSel = -1;
	/**
	 * Pointer position relative to the top-left at the moment of a body hit. It keeps the grabbed
	 * point under the pointer while dragging.
	 */
	private double moveOffsX = 0;
	private double moveOffsY = 0;
	private Pane opn = null;
	/**
	 * True while the nodes are children of opn. It stops attach and reattach from adding them
	 * twice.
	 */
	private boolean bAttach = false;
	
	/**
	 * Source-space corners as produced by Viewport.dst2src. They are not updated by move.
	 */
	private double sx1 = 0;
	private double sy1 = 0;
	
	private double sx2 = 0;
	private double sy2 = 0;
	
	private double textUnitScale = 1;	// text size increase scale for viewport
	private double pixelSpaceScale = 1;
	private double aspectRatio = 1.0d;
	
	public AmRect()
	{
		// The nodes are only created here. They get no stroke and are not added to any pane until
		// attach or setColor.
		rect = new Rectangle();
		for(int i=0;i<8;i++)
		{
			Rectangle hdpt = new Rectangle();
			hdpt.setWidth(handleWidth);
			hdpt.setHeight(handleWidth);
			hdpts.add(hdpt);
		}
	}
	
	/**
	 * Negative width or height is flipped by moving the origin, e.g. x=10, w=-4 becomes x=6, w=4.
	 * The same node is changed and returned.
	 */
	public static Rectangle Normalize(Rectangle rect)
	{
		if(rect.getWidth() < 0)
		{
			rect.setX(rect.getX() + rect.getWidth());
			rect.setWidth(-rect.getWidth());
		}
		if(rect.getHeight() < 0)
		{
			rect.setY(rect.getY() + rect.getHeight());
			rect.setHeight(-rect.getHeight());
		}
		return rect;
	}
	
	@Override
	public AM_SHAPE getShapeType() {
		return AM_SHAPE.RECT;
	}
	
	@Override
	public AM_LINE_STYLE getLineStyle() {
		return lineStyle;
	}
	
	@Override
	public void setLineStyle(AM_LINE_STYLE lnstyle)
	{
		lineStyle = lnstyle;
		if(lineStyle.equals(AM_LINE_STYLE.SOLID))
		{
			rect.getStrokeDashArray().clear();
		}
		else
		{
			// The dash pattern is built from the current lineWidth. setLineWidth calls this again
			// to rebuild it, so a later width change gets new dashes.
			rect.getStrokeDashArray().setAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		}
	}
	
	@Override
	public double getLineWidth()
	{
		return lineWidth;
	}
	
	@Override
	public void setLineWidth(double width)
	{
		lineWidth = width;
		// Handles keep a 1-unit stroke whatever the outline width is.
		rect.setStrokeWidth(lineWidth);
		setLineStyle(lineStyle);
		for(Rectangle rc : hdpts)
			rc.setStrokeWidth(1);
	}
	
	@Override
	public Color getColor()
	{
		return color;
	}
	
	@Override
	public void setColor(Color newColor)
	{
		color = newColor;
		rect.setStroke(newColor);
		// Fill is cleared so only the outline is drawn and whatever lies inside stays visible.
		rect.setFill(null);
		for(Rectangle rc : hdpts)
		{
			rc.setStroke(newColor);
			rc.setFill(null);
		}
	}
	
	@Override
	public String getName()
	{
		return strName;
	}
	@Override
	public void setName(String strName)
	{
		this.strName = strName;
	}
	
	@Override
	public Boolean fromIView()
	{
		return fromIView;
	}
	@Override
	public void setFromIView(Boolean fromiview)
	{
		this.fromIView = fromiview;
	}	
	
	public double getX()
	{
		return rcx;
	}
	
	public double getY()
	{
		return rcy;
	}
	
	public double getW()
	{
		return rcw;
	}
	
	public double getH()
	{
		return rch;
	}
	
	public Rc getRc()
	{
		// A new Rc is built on each call, so changing it does not move the shape.
		return new Rc(rcx,rcy,rcw,rch);
	}
	
	public Pt getSorcLtPt()
	{
		return new Pt(sx1,sy1);
	}
	
	public Pt getSorcRbPt()
	{
		return new Pt(sx2,sy2);
	}
	
	public void setSorcData(double x1, double y1, double x2, double y2)
	{
		sx1 = x1;
		sy1 = y1;
		sx2 = x2;
		sy2 = y2;
	}	
	
	@Override
	public double getZoomRate()
	{
		return textUnitScale;
	}

	@Override
	public void setZoomRate(double scaleMult)
	{
		this.textUnitScale = scaleMult;
	}
	
	@Override
	public double getPixelSpaceScale() {
		return this.pixelSpaceScale;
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
	
	public void attach(Pane opn, double x, double y, double w, double h)
	{
		// Sets the geometry and style and places all handles. The nodes are added to the pane only
		// when not yet attached, so calling this again only repositions and restyles.
		this.opn = opn;	
		rcx = x;
		rcy = y;
		rcw = w;
		rch = h;
		
		hdpts.get(0).setStrokeWidth(1);
		hdpts.get(0).setStroke(color);
		hdpts.get(0).setFill(null);
		hdpts.get(0).setX(x-handleWidth/2d);
		hdpts.get(0).setY(y-handleWidth/2d);
		hdpts.get(0).setWidth(handleWidth);
		hdpts.get(0).setHeight(handleWidth);
		if(!bAttach)opn.getChildren().add(hdpts.get(0));
		
		hdpts.get(1).setStrokeWidth(1);
		hdpts.get(1).setStroke(color);
		hdpts.get(1).setFill(null);
		hdpts.get(1).setX((x + w/2d) - handleWidth/2d);
		hdpts.get(1).setY(y-handleWidth/2d);
		hdpts.get(1).setWidth(handleWidth);
		hdpts.get(1).setHeight(handleWidth);
		if(!bAttach)opn.getChildren().add(hdpts.get(1));
		
		hdpts.get(2).setStrokeWidth(1);
		hdpts.get(2).setStroke(color);
		hdpts.get(2).setFill(null);
		hdpts.get(2).setX((x + w) - handleWidth/2d);
		hdpts.get(2).setY(y-handleWidth/2d);
		hdpts.get(2).setWidth(handleWidth);
		hdpts.get(2).setHeight(handleWidth);
		if(!bAttach)opn.getChildren().add(hdpts.get(2));
		
		hdpts.get(3).setStrokeWidth(1);
		hdpts.get(3).setStroke(color);
		hdpts.get(3).setFill(null);
		hdpts.get(3).setX((x + w) - handleWidth/2d);
		hdpts.get(3).setY((y + h/2d) - handleWidth/2d);
		hdpts.get(3).setWidth(handleWidth);
		hdpts.get(3).setHeight(handleWidth);
		if(!bAttach)opn.getChildren().add(hdpts.get(3));
		
		hdpts.get(4).setStrokeWidth(1);
		hdpts.get(4).setStroke(color);
		hdpts.get(4).setFill(null);
		hdpts.get(4).setX((x + w) - handleWidth/2d);
		hdpts.get(4).setY((y + h) - handleWidth/2d);
		hdpts.get(4).setWidth(handleWidth);
		hdpts.get(4).setHeight(handleWidth);
		if(!bAttach)opn.getChildren().add(hdpts.get(4));
		
		hdpts.get(5).setStrokeWidth(1);
		hdpts.get(5).setStroke(color);
		hdpts.get(5).setFill(null);
		hdpts.get(5).setX((x + w/2d) - handleWidth/2d);
		hdpts.get(5).setY((y + h) - handleWidth/2d);
		hdpts.get(5).setWidth(handleWidth);
		hdpts.get(5).setHeight(handleWidth);
		if(!bAttach)opn.getChildren().add(hdpts.get(5));
		
		hdpts.get(6).setStrokeWidth(1);
		hdpts.get(6).setStroke(color);
		hdpts.get(6).setFill(null);
		hdpts.get(6).setX(x - handleWidth/2d);
		hdpts.get(6).setY((y + h) - handleWidth/2d);
		hdpts.get(6).setWidth(handleWidth);
		hdpts.get(6).setHeight(handleWidth);
		if(!bAttach)opn.getChildren().add(hdpts.get(6));
		
		hdpts.get(7).setStrokeWidth(1);
		hdpts.get(7).setStroke(color);
		hdpts.get(7).setFill(null);
		hdpts.get(7).setX(x - handleWidth/2d);
		hdpts.get(7).setY((y + h/2d) - handleWidth/2d);
		hdpts.get(7).setWidth(handleWidth);
		hdpts.get(7).setHeight(handleWidth);
		if(!bAttach)opn.getChildren().add(hdpts.get(7));
		
		rect.setX(x);
		rect.setY(y);
		rect.setWidth(w);
		rect.setHeight(h);
		rect.setStrokeWidth(lineWidth);
		// For a solid style the dash array is left as it is here; only setLineStyle clears it.
		if(!lineStyle.equals(AM_LINE_STYLE.SOLID))	rect.getStrokeDashArray().setAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		rect.setStroke(color);
		rect.setFill(null);
		// Only the node is normalized; rcx..rch keep the values as they were passed in.
		rect = Normalize(rect);
		if(!bAttach)opn.getChildren().add(rect);
		bAttach = true;
	}
	
	@Override
	public void reattach(Pane opn)
	{
		// Moving to a different pane first removes the nodes from the old one, since a node can be
		// shown in one parent only.
		if(bAttach && this.opn != opn) detach();
		this.opn = opn;
		if(!bAttach)
		{
			// If the rectangle is already a child, bAttach is forced true so that detach removes
			// all the nodes, and the adds below then cannot insert duplicate children, which
			// JavaFX rejects.
			if(opn.getChildren().contains(rect)) { bAttach = true; detach(); }
			opn.getChildren().add(Normalize(rect));
			for(Rectangle hdpt : hdpts) opn.getChildren().add(hdpt);
		}
		bAttach = true;
	}
	
	@Override
	public void detach()
	{
		// Removal uses the stored pane, so it must be the pane the nodes were added to.
		if(bAttach)
		{
			opn.getChildren().remove(rect);
			for(Rectangle hdpt : hdpts) opn.getChildren().remove(hdpt);
		}
		bAttach = false;
	}
	
	@Override
	public void move(double x, double y)
	{
		// Resize. The edges l, t, r, b start from the current outline, and only those tied to the
		// grabbed handle follow the pointer. Handles 1 and 5 change only y; handles 3 and 7 change
		// only x.
		if(hdSel > -1)
		{
			double l = rect.getX();
			double t = rect.getY();
			double r = rect.getX() + rect.getWidth();
			double b = rect.getY() + rect.getHeight();
			if(hdSel == 0)
			{
				// When the pointer crosses the opposite edge (tested against the pre-move
				// rcx..rch), that edge moves instead and hdSel becomes the mirrored handle, so the
				// drag goes on from the new side. Example: handle 3 on x=100, w=50 dragged to x=80
				// sets l=80 and hdSel=7, which gives x=80 and w=70.
				if(x > rcx + rcw && y > rcy + rch)
				{
					r = x;
					b = y;
					hdSel = 4;
				}
				else
				{
					if(x >= rcx + rcw) { r = x; hdSel = 2; } else l = x;
					if(y >= rcy + rch) { b = y; hdSel = 6; } else t = y;
				}
			}
			else if(hdSel == 1)
			{
				if(y > rcy + rch)
				{
					b = y;
					hdSel = 5;
				} else t = y;
			}
			else if(hdSel == 2)
			{
				if(x < rcx && y > rcy + rch)
				{
					l = x;
					b = y;
					hdSel = 6;
				}
				else
				{
					if(x < rcx) { l = x; hdSel = 0; } else r = x;
					if(y > rcy + rch) { b = y; hdSel = 4; } else t = y;
				}
			}
			else if(hdSel == 3)
			{
				if(x < rcx) { l = x; hdSel = 7; } else r = x;
			}
			else if(hdSel == 4)
			{
				if(x < rcx && y < rcy)
				{
					l = x;
					t = y;
					hdSel = 0;
				}
				else
				{
					if(x < rcx) { l = x; hdSel = 6; } else r = x;
					if(y < rcy) { t = y; hdSel = 2; } else b = y;
				}
			}
			else if(hdSel == 5)
			{
				if(y < rcy) { t = y; hdSel = 1; } else b = y;
			}
			else if(hdSel == 6)
			{
				if(x > rcx + rcw && y < rcy)
				{
					r = x;
					t = y;
					hdSel = 2;
				}
				else
				{
					if(x > rcx + rcw) { r = x; hdSel = 4; } else l = x;
					if(y < rcy) { t = y; hdSel = 0; } else b = y;
				}
			}
			else if(hdSel == 7)
			{
				if(x > rcx + rcw) { r = x; hdSel = 3; } else l = x;
			}
			// The new geometry is written back to rcx..rch, which the next call's crossing tests
			// read. Math.abs keeps the size non-negative.
			double x2 = rcx = l;
			double y2 = rcy = t;
			double w2 = rcw = Math.abs(r-l);
			double h2 = rch = Math.abs(b-t);			
			rect.setX(x2);
			rect.setY(y2);
			rect.setWidth(w2);
			rect.setHeight(h2);
			
			hdpts.get(0).setX(x2-handleWidth/2d);
			hdpts.get(0).setY(y2-handleWidth/2d);
			
			hdpts.get(1).setX((x2 + w2/2d) - handleWidth/2d);
			hdpts.get(1).setY(y2-handleWidth/2d);
			
			hdpts.get(2).setX((x2 + w2) - handleWidth/2d);
			hdpts.get(2).setY(y2-handleWidth/2d);
			
			hdpts.get(3).setX((x2 + w2) - handleWidth/2d);
			hdpts.get(3).setY((y2 + h2/2d) - handleWidth/2d);
			
			hdpts.get(4).setX((x2 + w2) - handleWidth/2d);
			hdpts.get(4).setY((y2 + h2) - handleWidth/2d);
			
			hdpts.get(5).setX((x2 + w2/2d) - handleWidth/2d);
			hdpts.get(5).setY((y2 + h2) - handleWidth/2d);
			
			hdpts.get(6).setX(x2 - handleWidth/2d);
			hdpts.get(6).setY((y2 + h2) - handleWidth/2d);
			
			hdpts.get(7).setX(x2 - handleWidth/2d);
			hdpts.get(7).setY((y2 + h2/2d) - handleWidth/2d);
		}
		else
		{
			// Drag. The new origin is the pointer minus the grab offset, and the size is kept.
			// Example: grabbed at (130,70) on a rectangle at (100,50) gives offset (30,20), so a
			// pointer at (200,90) puts the origin at (170,70). After deselect the offsets are 0,
			// and the top-left jumps to the pointer.
			double x2 = rcx = x - moveOffsX;
			double y2 = rcy = y - moveOffsY;
			double w2 = rcw;
			double h2 = rch;			
			rect.setX(x2);
			rect.setY(y2);
			
			hdpts.get(0).setX(x2-handleWidth/2d);
			hdpts.get(0).setY(y2-handleWidth/2d);
			
			hdpts.get(1).setX((x2 + w2/2d) - handleWidth/2d);
			hdpts.get(1).setY(y2-handleWidth/2d);
			
			hdpts.get(2).setX((x2 + w2) - handleWidth/2d);
			hdpts.get(2).setY(y2-handleWidth/2d);
			
			hdpts.get(3).setX((x2 + w2) - handleWidth/2d);
			hdpts.get(3).setY((y2 + h2/2d) - handleWidth/2d);
			
			hdpts.get(4).setX((x2 + w2) - handleWidth/2d);
			hdpts.get(4).setY((y2 + h2) - handleWidth/2d);
			
			hdpts.get(5).setX((x2 + w2/2d) - handleWidth/2d);
			hdpts.get(5).setY((y2 + h2) - handleWidth/2d);
			
			hdpts.get(6).setX(x2 - handleWidth/2d);
			hdpts.get(6).setY((y2 + h2) - handleWidth/2d);
			
			hdpts.get(7).setX(x2 - handleWidth/2d);
			hdpts.get(7).setY((y2 + h2/2d) - handleWidth/2d);
		}
	}
	
	@Override
	public void show()
	{
		// Only the outline is shown; the handles become visible through select.
		rect.setVisible(true);
	}
	
	@Override
	public void hide()
	{
		rect.setVisible(false);
		for(Rectangle hdpt : hdpts)
			hdpt.setVisible(false);
	}
	
	@Override
	public void select()
	{
		for(Rectangle hdpt : hdpts)
			hdpt.setVisible(true);
		
		selected = true;
	}
	
	@Override
	public boolean select(double x, double y)
	{
		// The handle index is cleared first, so a miss, or a body hit, leaves move in drag mode.
		hdSel = -1;
		if(!bAttach) return false;
		
		boolean b = false;
		int n=0;
		
		// Handles are tested in index order and the first hit wins. Because handles overlap the
		// edges of the body, a click near a corner resizes rather than drags.
		for(Rectangle hdpt : hdpts)
		{
			if(x >= hdpt.getX() && y >= hdpt.getY() && x <= hdpt.getX() + hdpt.getWidth() && y <= hdpt.getY() + hdpt.getHeight() )
			{
				hdSel = n;
				break;
			}
			n++;
		}
		if(hdSel > -1)
		{
			b = true;
		}
		else
		{
			// The body test includes its bounds. The offsets change only on a body hit, so a
			// handle hit leaves the previous offsets.
			if(x >= rcx && x <= rcx + rcw && y >= rcy && y <= rcy + rch)
			{
				moveOffsX = x - rcx;
				moveOffsY = y - rcy;
				b = true;
			}
		}
		if(b) select();
		return b;
	}
	
	@Override
	public void deselect()
	{
		hdSel = -1;
		// Zeroing the offsets means a move without a new select places the top-left corner at the
		// pointer.
		moveOffsX = 0f;
		moveOffsY = 0f;
		
		for(Rectangle hdpt : hdpts)
			hdpt.setVisible(false);
		
		selected = false;
	}
	
	@Override
	public void updateSelection()
	{
		// Selection is drawn only when this is called; select and deselect change just the flag
		// and the handle visibility. The doubled width does not rebuild the dash pattern.
		if(selected)
		{
			rect.setStrokeWidth(lineWidth * 2);
			Effect effect = AmGlobal.getSelectionEffect();
			rect.setEffect(effect);
			for(Rectangle hdpt : hdpts)
			{
				hdpt.setEffect(effect);
			}
		}
		else
		{
			rect.setStrokeWidth(lineWidth);
			rect.setEffect(null);
			for(Rectangle hdpt : hdpts)
			{
				hdpt.setEffect(null);
			}
		}
	}
	
	
	@Override
	public void resetSorc(Viewport vp)
	{
		// Both pane corners go back to source space with the viewport's current rotation count.
		// This must run after move or resize, otherwise toJson writes the old source corners.
		Pt s1 = vp.dst2src(rcx , rcy , vp.getRotate90Count());
		Pt s2 = vp.dst2src(rcx+rcw , rcy+rch , vp.getRotate90Count());
		sx1 = s1.x;
		sy1 = s1.y;
		sx2 = s2.x;
		sy2 = s2.y;
	}
	
	@Override
	public void resetDest(Viewport vp, double z)
	{
		Pt d1 = vp.src2dst( sx1 , sy1 , vp.getRotate90Count() );
		Pt d2 = vp.src2dst( sx2 , sy2 , vp.getRotate90Count() );
		// A rotation can turn the stored corners, so the top-left and the size are taken from both.
		rcx = Math.min(d1.x, d2.x);	rcy = Math.min(d1.y, d2.y);
		rcw = Math.abs(d2.x - d1.x);	rch = Math.abs(d2.y - d1.y);
		
		double x2 = rcx;
		double y2 = rcy;
		double w2 = rcw;
		double h2 = rch;		
		rect.setX(x2);
		rect.setY(y2);
		rect.setWidth(w2);
		rect.setHeight(h2);
		
		hdpts.get(0).setX(x2-handleWidth/2d);
		hdpts.get(0).setY(y2-handleWidth/2d);
		
		hdpts.get(1).setX((x2 + w2/2d) - handleWidth/2d);
		hdpts.get(1).setY(y2-handleWidth/2d);
		
		hdpts.get(2).setX((x2 + w2) - handleWidth/2d);
		hdpts.get(2).setY(y2-handleWidth/2d);
		
		hdpts.get(3).setX((x2 + w2) - handleWidth/2d);
		hdpts.get(3).setY((y2 + h2/2d) - handleWidth/2d);
		
		hdpts.get(4).setX((x2 + w2) - handleWidth/2d);
		hdpts.get(4).setY((y2 + h2) - handleWidth/2d);
		
		hdpts.get(5).setX((x2 + w2/2d) - handleWidth/2d);
		hdpts.get(5).setY((y2 + h2) - handleWidth/2d);
		
		hdpts.get(6).setX(x2 - handleWidth/2d);
		hdpts.get(6).setY((y2 + h2) - handleWidth/2d);
		
		hdpts.get(7).setX(x2 - handleWidth/2d);
		hdpts.get(7).setY((y2 + h2/2d) - handleWidth/2d);
	}
	
	
	
	@Override
	public JsonObject toJson()
	{
		JsonObject objData = new JsonObject();
		// Only style and source corners are written; the pane rectangle is derived again later
		// through resetDest.
		objData.addProperty("shape", this.getShapeType().toString());
		objData.addProperty("lnstyle",this.getLineStyle().name());
		objData.addProperty("lnwidth",this.getLineWidth());
		// JavaFX writes Color.toString as a "0x"-prefixed hex string, which fromJson turns into a
		// "#" form before parsing.
		objData.addProperty("color",this.getColor().toString());
		
		Pt p1 = this.getSorcLtPt();
		Pt p2 = this.getSorcRbPt();
		objData.addProperty("sx1",p1.x);
		objData.addProperty("sy1",p1.y);
		objData.addProperty("sx2",p2.x);
		objData.addProperty("sy2",p2.y);
		
		return objData;
	}
	
	
	@Override
	public boolean fromJson(JsonObject data)
	{
		// false is returned for null data, a missing or unparsable shape, or a shape other than
		// RECT. Nothing has been changed at that point.
		if(data == null) return false;
		if(!data.has("shape")) return false;
		try
		{
			AM_SHAPE shape = AM_SHAPE.valueOf( data.get("shape").getAsString() );
			if(shape != this.getShapeType()) return false;
		}
		catch(Exception e) {return false;}
		
		// Line style and width are optional, and values that cannot be parsed are skipped.
		// Applying the width after the style rebuilds the dashes with the loaded width.
		if(data.has("lnstyle")) {
			try {
				AM_LINE_STYLE linestyle = AM_LINE_STYLE.valueOf( data.get("lnstyle").getAsString() );
				if(linestyle != null)this.setLineStyle(linestyle);
			} catch (IllegalArgumentException e) {}
		}
		
		if(data.has("lnwidth")) {
			try { this.setLineWidth( data.get("lnwidth").getAsDouble() ); }
			catch(Exception e) {}
		}
		
		if(data.has("color")) {
			String scolor = data.get("color").getAsString();
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if(color != null)this.setColor(color);
		}
		
		// The corners are applied only when all four are present. The on-screen rectangle is not
		// touched until resetDest runs.
		if(data.has("sx1") && data.has("sy1") && data.has("sx2") && data.has("sy2") ) {
			double sx1 = data.get("sx1").getAsDouble();
			double sy1 = data.get("sy1").getAsDouble();
			double sx2 = data.get("sx2").getAsDouble();
			double sy2 = data.get("sy2").getAsDouble();
			this.setSorcData(sx1,sy1,sx2,sy2);
		}
		
		
		return true;
	}
}

/*
 * Draws an editable ellipse annotation on a JavaFX Pane as a stroked Ellipse with four square
 * handles at its left, top, right and bottom extremes. attach() positions and adds the shapes,
 * select(x,y) decides whether a press grabs a handle (resize) or the body (drag), and move() then
 * resizes or translates while keeping the handles aligned. Geometry is held twice, as display
 * values (cx, cy, rx, ry) and as source-image values (scx, scy, srx, sry), and resetSorc and
 * resetDest convert between them through a Viewport. toJson and fromJson persist only the style
 * and the source geometry.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmEllipse implements IAmObj{
    /**
     * Handles are placed at an extreme point minus 5, half this width, so each 10-unit square is
     * centred on its point.
     */
    private final double handleWidth = 10;
    /**
     * Index order is kept as 0 left, 1 top, 2 right, 3 bottom; move() swaps entries when a handle
     * is dragged past the centre so this order still holds.
     */
    private final List<Rectangle> hdpts = new ArrayList<>();
    private Color color = AmGlobal.getInstance().getAmColor();
    private AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
    private double lineWidth = AmGlobal.getInstance().getAmLineWidth();
    private boolean selected = false;
    private String strName = "";
    private Boolean fromIView = false;

    /**
     * attach() replaces this with a new Ellipse built from the color, lineWidth and lineStyle
     * fields, so style set before attaching still takes effect.
     */
    private Ellipse ells = new Ellipse();
    private double cx = 0;
    private double cy = 0;
    private double rx = 0;
    private double ry = 0;
    /**
     * Offset from the centre to the press point, recorded by select(x,y) so dragging keeps the
     * ellipse from jumping its centre to the cursor.
     */
    private double moveOffsX = 0;
    private double moveOffsY = 0;
    /**
     * -1 means no handle is grabbed and move() translates; 0 to 3 is the grabbed handle's index in
     * hdpts.
     */
    private int hdSel = -1;
    private Pane opn = null;
    /**
     * True while the shapes are children of opn; detach() removes them only when this is set.
     */
    private boolean bAttach = false;
    //length data bases on source image
    private double scx = 0;
    private double scy = 0;
    private double srx = 0;
    private double sry = 0;
    private double textUnitScale = 1;
    private double pixelSpaceScale = 1;
    private double aspectRatio = 1;

    /**
     * Handles are only created here; nothing is added to a pane until attach() or reattach().
     */
    public AmEllipse() {
        //create four cornor for select and resize
        for( int i = 0; i < 4; i++) {
            Rectangle hdpt = new Rectangle();
            hdpt.setWidth(handleWidth);
            hdpt.setHeight(handleWidth);
            hdpts.add(hdpt);
        }
    }

    @Override
    public AmGlobal.AM_SHAPE getShapeType() {
        return AmGlobal.AM_SHAPE.ELLIPSE;
    }

    @Override
    public AmGlobal.AM_LINE_STYLE getLineStyle() {
        return lineStyle;
    }

    @Override
    public void setLineStyle( AmGlobal.AM_LINE_STYLE lnstyle ) {
        lineStyle = lnstyle;
        // Solid clears the dash pattern; other styles get dashes computed from the current width,
        // so they must be rebuilt whenever the width changes.
        if(lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID))
            ells.getStrokeDashArray().clear();
        else
            ells.getStrokeDashArray().setAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
    }

    @Override
    public double getLineWidth() {
        return lineWidth;
    }

    @Override
    public void setLineWidth(double d) {
        lineWidth = d;
        ells.setStrokeWidth(lineWidth);
        // Reapplied because the dash lengths depend on lineWidth.
        setLineStyle(lineStyle);
        // Handles keep a 1.0 stroke whatever the ellipse width is.
        for( Rectangle rc : hdpts)
            rc.setStrokeWidth(1.0);
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color c) {
        color = c;
        ells.setStroke(c);
        // Fill is cleared so only the outline is drawn.
        ells.setFill(null);
        for( Rectangle rc : hdpts) {
            rc.setStroke(c);
            rc.setFill(null);
        }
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

    public double getCx() {
        return cx;
    }

    public double getCy() {
        return cy;
    }

    public double getRx() {
        return rx;
    }

    public double getRy() {
        return ry;
    }

    public Pt getSorcCenterPt() {
        return new Pt(scx, scy);
    }

    public double getSorcRadiusX() {
        return srx;
    }

    public double getSorcRadiusY() {
        return sry;
    }

    public void setSorcData(double cx, double cy, double rx, double ry)
    {
        scx = cx; scy = cy; srx = rx; sry = ry;
    }

    @Override
    public double getZoomRate() {
        return textUnitScale;
    }

    @Override
    public void setZoomRate(double scaleMult)
    {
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
        return aspectRatio;
    }

    @Override
    public void setAspectRatio(double ratio) {
        aspectRatio = ratio;
    }

    /**
     * Example: cx=100, cy=50, rx=30, ry=20 puts the handles' top-left corners at (65,45), (95,25),
     * (125,45) and (95,65). Handles are added before the ellipse, so the ellipse sits above them
     * in the pane.
     */
    public void attach(Pane opn, double cx, double cy, double rx, double ry ) {
        this.opn = opn;
        this.cx = cx;
        this.cy = cy;
        this.rx = rx;
        this.ry = ry;
        //setup handle rectangle
        hdpts.get(0).setStrokeWidth(1.0);
        hdpts.get(0).setStroke(color);
        hdpts.get(0).setFill(null);
        hdpts.get(0).setX(cx-rx-5);
        hdpts.get(0).setY(cy-5);
        hdpts.get(0).setWidth(handleWidth);
        hdpts.get(0).setHeight(handleWidth);
        opn.getChildren().add(hdpts.get(0));
        hdpts.get(1).setStrokeWidth(1.0);
        hdpts.get(1).setStroke(color);
        hdpts.get(1).setFill(null);
        hdpts.get(1).setX(cx-5);
        hdpts.get(1).setY(cy-ry-5);
        hdpts.get(1).setWidth(handleWidth);
        hdpts.get(1).setHeight(handleWidth);
        opn.getChildren().add(hdpts.get(1));
        hdpts.get(2).setStrokeWidth(1.0);
        hdpts.get(2).setStroke(color);
        hdpts.get(2).setFill(null);
        hdpts.get(2).setX(cx+rx-5);
        hdpts.get(2).setY(cy-5);
        hdpts.get(2).setWidth(handleWidth);
        hdpts.get(2).setHeight(handleWidth);
        opn.getChildren().add(hdpts.get(2));
        hdpts.get(3).setStrokeWidth(1.0);
        hdpts.get(3).setStroke(color);
        hdpts.get(3).setFill(null);
        hdpts.get(3).setX(cx-5);
        hdpts.get(3).setY(cy+ry-5);
        hdpts.get(3).setWidth(handleWidth);
        hdpts.get(3).setHeight(handleWidth);
        opn.getChildren().add(hdpts.get(3));
        ells = new Ellipse();
        ells.setCenterX(cx);
        ells.setCenterY(cy);
        ells.setRadiusX(rx);
        ells.setRadiusY(ry);
        ells.setStrokeWidth(lineWidth);
        // The new Ellipse has an empty dash list, so addAll here yields exactly the computed
        // pattern.
        if (!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID))
            ells.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
        ells.setStroke(color);
        ells.setFill(null);
        opn.getChildren().add(ells);
        bAttach = true;
    }

    @Override
    public void reattach(Pane opn) {
        // When attached to a different pane, the shapes are removed from that pane first.
        if(bAttach && this.opn != opn) detach();
        this.opn = opn;
        if(!bAttach) {
            // If this pane already holds the ellipse, bAttach is forced true so detach() really
            // removes the old nodes, avoiding duplicate children when they are added again below.
            if(opn.getChildren().contains(ells)) {
                bAttach = true;
                detach();
            }
            // Unlike attach(), the ellipse is added first here, so the handles draw above it.
            opn.getChildren().add(ells);
            for( Rectangle rc : hdpts) {
                opn.getChildren().add(rc);
            }
        }
        bAttach = true;
    }

    @Override
    public void detach() {
        // Calling this while unattached only clears the flag; opn is kept for a later reattach.
        if(bAttach) {
            opn.getChildren().remove(ells);
            for (Rectangle rc : hdpts) {
                opn.getChildren().remove(rc);
            }
        }
        bAttach = false;
    }
    @Override
    public void move(double x, double y) {
         //move cornor when resize else move entire
        if(hdSel>-1) {
            Rectangle hdpt = hdpts.get(hdSel);
            if(hdSel == 0) {
                rx = Math.abs( cx - x );
                hdpt.setX(x-5);
                // Example: cx=100, dragging the left handle to x=120 gives rx=20 and handle X=115
                // > 100, so it becomes index 2 (right) and hdSel follows it.
                if(hdpt.getX()>cx) {
                    Collections.swap(hdpts, 0, 2);
                    hdSel = 2;
                }
                // After any swap index 2 is the right handle, placed at cx+rx-5, the mirror of the
                // dragged side.
                hdpts.get(2).setX(cx+rx-5);
            } else if(hdSel ==1) {
                ry = Math.abs( cy - y );
                hdpt.setY(y-5);
                if(hdpt.getY()>cy) {
                    Collections.swap(hdpts, 1, 3);
                    hdSel = 3;
                }
                hdpts.get(3).setY(cy+ry-5);
            } else if(hdSel ==2) {
                rx = Math.abs( cx - x );
                hdpt.setX(x-5);
                if(hdpt.getX()<cx) {
                    Collections.swap(hdpts, 2, 0);
                    hdSel = 0;
                }
                hdpts.get(0).setX(cx-rx-5);
            }  else if(hdSel ==3) {
                ry = Math.abs( cy - y );
                hdpt.setY(y-5);
                if(hdpt.getY()<cy) {
                    Collections.swap(hdpts, 3, 1);
                    hdSel = 1;
                }
                hdpts.get(1).setY(cy-ry-5);
            }
            // The ellipse radii are applied once after whichever handle branch ran.
            ells.setRadiusX(rx);
            ells.setRadiusY(ry);
        } else {
            // Translation subtracts the offset recorded at selection so the grab point stays under
            // the cursor.
            cx = x - moveOffsX;
            cy = y - moveOffsY;
            ells.setCenterX(cx);
            ells.setCenterY(cy);
            hdpts.get(0).setX(cx-rx-5);
            hdpts.get(0).setY(cy-5);
            hdpts.get(1).setX(cx-5);
            hdpts.get(1).setY(cy-ry-5);
            hdpts.get(2).setX(cx+rx-5);
            hdpts.get(2).setY(cy-5);
            hdpts.get(3).setX(cx-5);
            hdpts.get(3).setY(cy+ry-5);
        }
    }

    @Override
    public void show() {
        // Only the ellipse is shown; handles stay hidden until select().
        ells.setVisible(true);
    }

    @Override
    public void hide() {
        ells.setVisible(false);
        for( Rectangle rc : hdpts)
            rc.setVisible(false);
    }

    @Override
    public void select() {
        for( Rectangle rc : hdpts)
            rc.setVisible(true);
        selected = true;
    }

    @Override
    public boolean select(double x, double y) {
        // The previous grab is cleared on every press, and an unattached ellipse never hits.
        hdSel = -1;
        if(!bAttach) return false;
        //check selection is on cornors
        boolean b = false;
        int n = 0;
        for( Rectangle rc : hdpts) {
            // Each handle's hit area extends 5 units beyond its left and top edges only, so a
            // handle at X=65 accepts x from 60 to 75; the first matching index wins.
            if( x >= rc.getX()-5 && y >= rc.getY()-5 && x <= rc.getX()+rc.getWidth() && y <= rc.getY()+rc.getHeight()) {
                hdSel = n;
                break;
            }
            n++;
        }
        if(hdSel>-1)
            b = true;
        else {
            //check if inside bounding box
            if(x >= cx - rx && x <= cx + rx && y >= cy - ry && y <= cy + ry) {
                moveOffsX = x - cx;
                moveOffsY = y - cy;
                b = true;
            }
        }
        if(b)
            select();
        return b;
    }

    @Override
    public void deselect() {
        // Drag state is cleared so a later move() without a new select(x,y) translates from a zero
        // offset.
        hdSel = -1;
        moveOffsX = 0;
        moveOffsY = 0;
        for( Rectangle rc : hdpts)
            rc.setVisible(false);
        selected = false;
    }

    @Override
    public void updateSelection() {
        if(selected) {
            ells.setStrokeWidth(lineWidth*2);
            Effect effect = AmGlobal.getSelectionEffect();
            ells.setEffect( effect );
            for( Rectangle rc : hdpts) {
                rc.setEffect( effect );
            }
        } else {
            ells.setStrokeWidth(lineWidth);
            ells.setEffect( null );
            for( Rectangle rc : hdpts) {
                rc.setEffect( null );
            }
        }
    }

    @Override
    public void resetSorc(Viewport vp) {
        // The display centre is mapped back to source coordinates with the viewport's current
        // quarter-turn count.
        Pt s = vp.dst2src(cx, cy, vp.getRotate90Count());
        scx = s.x;
        scy = s.y;
        double z = vp.getZoomRate();
        // An odd count swaps the axes because a 90-degree turn exchanges horizontal and vertical
        // extents. Example: zoom 2, count 1, rx=40, ry=10 gives srx=5, sry=20. A count of -1 gives
        // -1 in Java's %, which is also nonzero.
        if((vp.getRotate90Count()%2)==0) {
            srx = rx/z;
            sry = ry/z;
        } else {
            srx = ry/z;
            sry = rx/z;
        }
    }

    @Override
    public void resetDest(Viewport vp, double z) {
        // Inverse of resetSorc: source centre to display, radii scaled by the viewport zoom and
        // swapped for odd turns, then the ellipse and all four handles are repositioned.
        Pt dc = vp.src2dst(scx, scy, vp.getRotate90Count());
        cx = dc.x;
        cy = dc.y;
        double zm = vp.getZoomRate();
        if((vp.getRotate90Count()%2)==0) {
            rx = srx*zm;
            ry = sry*zm;
        } else {
            rx = sry*zm;
            ry = srx*zm;
        }

        ells.setCenterX(cx);
        ells.setCenterY(cy);
        ells.setRadiusX(rx);
        ells.setRadiusY(ry);
        hdpts.get(0).setX(cx-rx-5);
        hdpts.get(0).setY(cy-5);
        hdpts.get(1).setX(cx-5);
        hdpts.get(1).setY(cy-ry-5);
        hdpts.get(2).setX(cx+rx-5);
        hdpts.get(2).setY(cy-5);
        hdpts.get(3).setX(cx-5);
        hdpts.get(3).setY(cy+ry-5);
    }

    @Override
    public JsonObject toJson() {
        JsonObject objData = new JsonObject();
        objData.addProperty("shape", getShapeType().toString());
        objData.addProperty("lnstyle", getLineStyle().name());
        objData.addProperty("lnwidth", getLineWidth());
        // JavaFX Color.toString writes a 0x-prefixed hex form, which fromJson rewrites.
        objData.addProperty("color", getColor().toString());

        // Display geometry is not stored; after loading, resetDest must run to derive it from the
        // source values.
        Pt p = getSorcCenterPt();
        double srx = getSorcRadiusX();
        double sry = getSorcRadiusY();
        objData.addProperty("scx", p.x);
        objData.addProperty("scy", p.y);
        objData.addProperty("srx", srx);
        objData.addProperty("sry", sry);
        return objData;
    }

    @Override
    public boolean fromJson(JsonObject data) {
        // Only a present, matching shape name is required; an unknown or different shape returns
        // false before any field is applied.
        if (data == null)
            return false;
        if(!data.has("shape"))
            return false;
        try {
            AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
            if( shape != getShapeType())
                return false;
        } catch(Exception ex) {
            return false;
        }
        // An unknown style name is skipped and the current style is kept.
        if(data.has("lnstyle")){
            try {
                AmGlobal.AM_LINE_STYLE linestyle = AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
                if(linestyle != null){
                   setLineStyle(linestyle);
                }
            } catch (IllegalArgumentException e) {}
        }

        if(data.has("lnwidth")){
            try {
                setLineWidth(data.get("lnwidth").getAsDouble());
            }
            catch (Exception ignored){
            }
        }

        if(data.has("color")){
                String scolor = data.get("color").getAsString();
                // The 0x prefix written by toJson is rewritten to '#' before parsing.
                scolor = scolor.replace("0x","#");
                Color color = Color.valueOf(scolor);
                if(color != null){
                    setColor(color);
                }
        }
        // Source geometry is replaced only when all four keys exist; otherwise the existing source
        // values stay.
        if(data.has("scx") && data.has("scy") && data.has("srx") && data.has("sry")) {
            double scx = data.get("scx").getAsDouble();
            double scy = data.get("scy").getAsDouble();
            double srx = data.get("srx").getAsDouble();
            double sry = data.get("sry").getAsDouble();
            setSorcData(scx,scy,srx,sry);
        }

        // True is returned even when every optional field was missing or skipped.
        return true;
    }
}

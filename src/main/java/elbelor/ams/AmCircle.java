/*
 * Draws an editable circle annotation on a JavaFX pane as three nodes: the outline, a dashed
 * radius line from the center, and a small handle circle at the radius end. attach places them
 * from canvas coordinates, select(x, y) decides whether a press hit the handle or the disk, and
 * move then either resizes from the handle or drags the center. Geometry is held twice, as canvas
 * values (cx, cy, r) and source-image values (scx, scy, sr), converted through a Viewport by
 * resetSorc and resetDest. toJson and fromJson carry style plus the source values only, so canvas
 * geometry comes back through resetDest.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmCircle implements IAmObj {
    //field
    private final double handleWidth = 10;                  //handle circle size
    private final Circle circle = new Circle();             //用于绘制圆的Circle对象
    private final Line r_line = new Line();                 //半径线
    /**
     * Its radius, set to 5 here and in attach, is also the hit tolerance that select(x, y) uses
     * for the handle.
     */
    private final Circle r_hdpt = new Circle();             //半径端点

    protected Logger log = LoggerFactory.getLogger(getClass());
    private Color color = AmGlobal.getInstance().getAmColor();  //对象使用的颜色
    private AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle(); //对象线型
    private double lineWidth = AmGlobal.getInstance().getAmLineWidth(); //对象线宽
    private boolean selected = false;                       //对象是否被选中
    private String strName = "";
    private Boolean fromIView = false;                      //从ImgView创建
    //
    private double r = 0;                                   //圆半径的画布长度
    /**
     * Also rewritten by resetDest from the source values.
     */
    private double cx = 0, cy = 0;                          //圆中心的画布位置,由Mouse拖动更新
    /**
     * Set by select(x, y) and read by move to choose between resizing and dragging the center.
     */
    private boolean hdSel = false;                          //是否选中半径端点
    /**
     * Subtracted in move so the grabbed point stays under the cursor: center (100,100) pressed at
     * (110,95) gives offset (10,-5), and a drag to (150,150) puts the center at (140,155).
     */
    private double moveOffsX = 0, moveOffsY = 0;            //鼠标与中心点的偏移
    private javafx.scene.layout.Pane opn = null;                        //父级Pane
    /**
     * Tells detach and reattach whether the three nodes are currently children of opn.
     */
    private boolean bAttach = false;
    //缩放计算用
    private double scx = 0, scy = 0, sr = 0;                //源图坐标，参考缩放计算，SORC表示原始图像
    private double zoomRate = 1.0;                          //对象附加时,图像显示视窗的缩放率
    private double pixelSpaceScale = 1.0;                   //对象附加时的像素间距(一般为1)
    private double aspectRatio = 1.0;                       //对象附加时图像的宽高比例(WIDTH/HEIGHT,一般为1)

    //construct
    public AmCircle(){
        r_hdpt.setRadius(5);
    }

    //IAmObj
    @Override
    public AmGlobal.AM_SHAPE getShapeType(){return AmGlobal.AM_SHAPE.CIRCLE;}

    @Override
    public AmGlobal.AM_LINE_STYLE getLineStyle(){ return lineStyle; }

    @Override
    public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle){
        lineStyle = lnstyle;
        // Clearing first keeps repeated calls from stacking dash entries.
        circle.getStrokeDashArray().clear();
        // Dash lengths use the current lineWidth; setLineWidth calls this again to recompute them.
        if(!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) circle.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
    }

    @Override
    public double getLineWidth(){ return lineWidth; }

    @Override
    public void setLineWidth(double width){
        lineWidth = width;
        circle.setStrokeWidth(lineWidth);
        setLineStyle(lineStyle);
        // Handle and radius line stay 1 pixel wide whatever the object's line width.
        r_hdpt.setStrokeWidth(1);
        r_line.setStrokeWidth(1);
    }

    @Override
    public Color getColor(){ return color; }

    @Override
    public void setColor(Color newColor){
        color = newColor;
        circle.setStroke(newColor);
        r_hdpt.setStroke(newColor);
        r_line.setStroke(newColor);
        // A null fill paints only the outline.
        circle.setFill(null);
        r_hdpt.setFill(null);
        r_line.setFill(null);
    }

    @Override
    public String getName(){ return strName; }

    @Override
    public void setName(String strName){ this.strName = strName; }

    @Override
    public Boolean fromIView(){ return fromIView; }

    @Override
    public void setFromIView(Boolean fromiview){ fromIView = fromiview; }

    public Pt getCpt(){ return new Pt(cx, cy); }

    public double getCx(){ return cx; }

    public double getCy() {
        return cy;
    }

    public double getR() {
        return r;
    }

    public Pt getSorcCenterPt(){ return new Pt(scx, scy); }
    public double getSorcRadius(){ return sr; }

    /**
     * 设置原始图像坐标信息
     * @param cx    圆中心x
     * @param cy    圆中心y
     * @param r     圆半径
     */
    public void setSorcData(double cx, double cy, double r){
        scx = cx; scy = cy; sr = r;
    }

    @Override
    public double getZoomRate(){ return zoomRate; }

    @Override
    public void setZoomRate(double zoomRate){ this.zoomRate = zoomRate; }

    @Override
    public double getPixelSpaceScale(){ return pixelSpaceScale; }

    @Override
    public void setPixelSpaceScale(double pixelSpaceScale){ this.pixelSpaceScale = pixelSpaceScale; }

    @Override
    public double getAspectRatio(){ return aspectRatio; }

    @Override
    public void setAspectRatio(double ratio){ this.aspectRatio = ratio;}


    /**
     * attach to pane, create circle, radius line and radius handle
     * @param opn   add shape to pane
     * @param cx    circle center in canvas
     * @param cy    circle center in canvas
     * @param r     radius in canvas
     */
    public void attach(javafx.scene.layout.Pane opn, double cx, double cy, double r) {
        //store parent and geometry
        this.opn = opn;
        this.cx = cx; this.cy = cy; this.r = r;

        //create radius handle
        r_hdpt.setStrokeWidth(1);
        r_hdpt.setStroke(this.color);
        r_hdpt.setFill(null);
        // The handle sits straight above the center, since JavaFX y grows downward.
        r_hdpt.setCenterX(cx); r_hdpt.setCenterY(cy - r); r_hdpt.setRadius(5);
        opn.getChildren().add(r_hdpt);

        // At -90 degrees cos is 0 and sin is -1, so the end is (cx, cy - r) rounded to integers:
        // cx=100.4, cy=50, r=20 gives (100, 30), matching the handle.
        int x2 = (int)Math.round(cx + (r * Math.cos(Math.toRadians(-90))));
        int y2 = (int)Math.round(cy + (r * Math.sin(Math.toRadians(-90))));
        r_line.setStrokeWidth(1);
        // The radius line always uses the BROKEN1 pattern, independent of lineStyle.
        r_line.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(AmGlobal.AM_LINE_STYLE.BROKEN1, lineWidth));
        r_line.setStroke(this.color);
        r_line.setStartX(cx); r_line.setStartY(cy); r_line.setEndX(x2); r_line.setEndY(y2);
        opn.getChildren().add(r_line);

        //create circle
        circle.setStrokeWidth(this.lineWidth);
        if(!this.lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
            circle.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(this.lineStyle, this.lineWidth));
        }
        circle.setStroke(this.color);
        circle.setFill(null);
        circle.setCenterX(cx); circle.setCenterY(cy); circle.setRadius(r);
        opn.getChildren().add(circle);
        bAttach = true;
    }



    @Override
    public void reattach(javafx.scene.layout.Pane opn) {
        // Moving to another pane first removes the nodes from the old one.
        if(bAttach && this.opn != opn) detach();
        this.opn = opn;
        if(!bAttach){
            // If the nodes are already in this pane while the flag says detached, the flag is
            // forced true so detach removes them; JavaFX rejects adding a node that is already a
            // child.
            if(opn.getChildren().contains(circle) || opn.getChildren().contains(r_hdpt) || opn.getChildren().contains(r_line)){
                bAttach = true;
                detach();
            }
            // This order puts the handle and radius line above the outline.
            opn.getChildren().add(circle);
            opn.getChildren().add(r_hdpt);
            opn.getChildren().add(r_line);
        }
        bAttach = true;
    }

    @Override
    public void detach() {
        // Removal needs the flag because opn stays null until the object is attached.
        if(bAttach) {
            opn.getChildren().remove(circle);
            opn.getChildren().remove(r_hdpt);
            opn.getChildren().remove(r_line);
        }
        bAttach = false;
    }

    /**
     * 重置Canvas上对象位置与大小
     */
    public void resetTransform(){
        // Only the outline is updated here; callers position the handle and radius line
        // themselves.
        circle.setCenterX(cx); circle.setCenterY(cy); circle.setRadius(r);
    }

    @Override
    public void move(double x, double y) {
        if(hdSel){      //set radius
            r_hdpt.setCenterX(x);
            r_hdpt.setCenterY(y);
            // The radius becomes the center-to-cursor distance: center (100,100) with cursor
            // (103,104) gives r = 5.
            r = AmGlobal.Distance(cx, cy, x, y);
            circle.setRadius(r);
            resetTransform();
            //
            r_line.setStartX(cx); r_line.setStartY(cy);
            r_line.setEndX(x); r_line.setEndY(y);
        } else {        //set circle center
            // After a center drag the handle is put back straight above the new center, whatever
            // angle it was dragged to before.
            cx = x - moveOffsX;
            cy = y - moveOffsY;
            resetTransform();
            //
            r_hdpt.setCenterX(cx); r_hdpt.setCenterY(cy - r);
            //
            double hx = r_hdpt.getCenterX(); double hy = r_hdpt.getCenterY();
            r_line.setStartX(cx); r_line.setStartY(cy);
            r_line.setEndX(hx); r_line.setEndY(hy);
        }
    }

    @Override
    public void show() {
        // Handle and radius line visibility is left to select and deselect.
        circle.setVisible(true);
    }

    @Override
    public void hide() {
        circle.setVisible(false);
        r_hdpt.setVisible(false);
        r_line.setVisible(false);
    }

    @Override
    public void select() {
        r_hdpt.setVisible(true);
        r_line.setVisible(true);
        // The flag only changes the look once updateSelection is called.
        selected = true;
    }

    @Override
    public boolean select(double x, double y) {
        // Cleared first so a missed press leaves no stale resize mode.
        hdSel = false;
        // An unattached object is never hit.
        if(!bAttach) return false;
        //
        boolean b = false;
        double d1 = AmGlobal.Distance(r_hdpt.getCenterX(), r_hdpt.getCenterY(), x, y);
        double hr = r_hdpt.getRadius();
        // The handle is tested before the disk, so a press on the handle inside the circle resizes
        // instead of moving.
        if(d1 <= hr){
            hdSel = true;
            b = true;
        } else {
            double d2 = AmGlobal.Distance(cx, cy, x, y);
            // Points on the boundary count as inside; the offset keeps the drag relative to where
            // the disk was grabbed.
            if(d2 <= r){
                moveOffsX = x - cx; moveOffsY = y - cy;
                b = true;
            }
        }
        if(b) select();
        return b;
    }

    @Override
    public void deselect() {
        // Resetting the offsets means a later drag without a new press moves the center straight
        // to the cursor.
        hdSel = false; moveOffsX = 0; moveOffsY = 0;
        r_hdpt.setVisible(false);
        r_line.setVisible(false);
        selected = false;
    }

    @Override
    public void updateSelection() {
        if(this.selected){
            // Selection is shown by doubling the stroke; the other branch restores lineWidth.
            circle.setStrokeWidth(lineWidth * 2);
            //加入选中效果
            Effect effect = AmGlobal.getSelectionEffect();
            circle.setEffect(effect);
            r_line.setEffect(effect);
            r_hdpt.setEffect(effect);
        } else {
            circle.setStrokeWidth(lineWidth);
            circle.setEffect(null);
            r_line.setEffect(null);
            r_hdpt.setEffect(null);
        }
    }

    @Override
    public void resetSorc(Viewport vp){
        // Reads from the circle node; these locals hide the fields of the same names.
        double cx = circle.getCenterX();
        double cy = circle.getCenterY();
        double r = circle.getRadius();
        //
        Pt s = vp.dst2src(cx, cy, vp.getRotate90Count());
        scx = s.x; scy = s.y;
        //
        double z = vp.getZoomRate();
        // Radius scales by zoom only: 50 canvas units at zoom 2 gives a source radius of 25.
        sr = r / z;
    }

    @Override
    public void resetDest(Viewport vp, double z){
        Pt dc = vp.src2dst(scx, scy, vp.getRotate90Count());
        cx = dc.x; cy = dc.y;
        //
        double zm = vp.getZoomRate();
        // The reverse of resetSorc: a source radius of 25 at zoom 2 gives 50 canvas units.
        r = sr * zm;
        //
        resetTransform();
        //
        r_line.setStartX(cx); r_line.setStartY(cy);
        // Handle and radius line are reset to the top of the circle.
        r_line.setEndX(cx); r_line.setEndY(cy - r);
        r_hdpt.setCenterX(cx); r_hdpt.setCenterY(cy - r);
    }

    @Override
    public JsonObject toJson(){
        JsonObject objData = new JsonObject();
        objData.addProperty("shape", getShapeType().toString());
        objData.addProperty("lnstyle", getLineStyle().name());
        objData.addProperty("lnwidth", getLineWidth());
        // JavaFX writes colors in 0x hex form, which fromJson turns back into # form before
        // parsing.
        objData.addProperty("color", getColor().toString());
        //origin data
        Pt p = getSorcCenterPt(); double r = getSorcRadius();
        // Only source coordinates are stored; the key r holds the source radius, not the canvas
        // one.
        objData.addProperty("scx", p.x);
        objData.addProperty("scy", p.y);
        objData.addProperty("r", r);
        return objData;
    }

    @Override
    public boolean fromJson(JsonObject data){
        if(data == null) return false;
        // A missing, unknown or different shape returns false before any state changes.
        if(!data.has("shape")) return false;
        try{
            AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
            if(shape != getShapeType()) return false;
        } catch(Exception e){ return false;}
        // lnstyle, lnwidth, color
        if(data.has("lnstyle")){
            // An unknown style name is ignored and the current style is kept.
            try {
                AmGlobal.AM_LINE_STYLE linestyle = AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
                if(linestyle != null) setLineStyle(linestyle);
            } catch (IllegalArgumentException e) {}
        }
        if(data.has("lnwidth")) {
            try {
                // Goes through setLineWidth so the dash pattern is rebuilt for the new width.
                setLineWidth(data.get("lnwidth").getAsDouble());
            } catch (Exception e) {}
        }
        if(data.has("color")) {
            String scolor = data.get("color").getAsString();
            scolor = scolor.replace("0x", "#");
            Color color = Color.valueOf(scolor);
            if(color != null) setColor(color);
        }
        //
        if(data.has("scx") && data.has("scy") && data.has("r")){
            double cx = data.get("scx").getAsDouble();
            double cy = data.get("scy").getAsDouble();
            double r = data.get("r").getAsDouble();
            setSorcData(cx, cy, r);
        }
        return true;
    }

}

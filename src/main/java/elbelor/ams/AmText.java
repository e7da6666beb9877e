/*
 * Shows one text annotation as a JavaFX Label on a Pane, with an AmRect border that outlines it
 * while it is selected. The label's position is kept twice: as screen layout coordinates and as
 * source coordinates sx, sy. resetSorc and resetDest convert between the two through a Viewport,
 * so a screen edit must be followed by resetSorc and a zoom or pan change by resetDest. Hit tests
 * and border updates only take effect after attach or reattach has set the attached flag. toJson
 * and fromJson save and restore the font, size ratio, color, source point and text.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.control.Label;
import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.transform.Scale;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;

public class AmText implements IAmObj {
	
	/**
	 * Style defaults are read once from the global settings when the object is built, and the
	 * final fields keep those values afterwards.
	 */
	private final AmGlobal.AM_LINE_STYLE lineStyle 	= AmGlobal.getInstance().getAmLineStyle();
	private final double 		lineWidth 	= AmGlobal.getInstance().getAmLineWidth();
	private final Label			lbl			= new Label();
	private final AmRect		border		= new AmRect();
	private String 				fontFamily	= AmGlobal.getInstance().getAmFontFamily();
	private FontWeight 			fontWeight	= AmGlobal.getInstance().getAmFontWeight();
	/**
	 * Font size as a fraction of the viewport's original height; resetSorc and resetDest turn it
	 * into txSize, e.g. ratio 0.05 on a height of 512 gives 25.6.
	 */
	private double				txSizeRatio	= AmGlobal.getInstance().getAmTextSizeRatio();
	/**
	 * Font size in label units before the zoom Scale is applied; it stays at 30 until a viewport
	 * recomputes it.
	 */
	private double				txSize		= 30.0;
	private Color 				color		= AmGlobal.getInstance().getAmColor();
	private Boolean				fromIView 	= false;
	private String 				strName 	= "";
	
	private boolean 	selected			= false;
	/**
	 * Result of the last hit test in select(x, y), kept apart from selected, which select() and
	 * deselect() also set.
	 */
	private boolean 	bSel            	= false;
    /**
     * Distance from the label's top-left corner to the click point found by select(x, y); move
     * subtracts it so the grabbed point stays under the pointer.
     */
    private double 		moveOffsX       	= 0.0;
    private double 		moveOffsY       	= 0.0;
    /**
     * Pane the label was last attached to; detach removes the label from it only while bAttach is
     * set.
     */
    private Pane 		opn             	= null;
    private boolean 	bAttach         	= false;
    private double 		sx					= 0; // 원본data x좌표
    private double 		sy					= 0; // 원본data y좌표
    
    
    // about zoom & pan
    private double 		textUnitScale       = 1.0; 
    /**
     * textUnitScale, this field and aspectRatio are only stored and returned by this class;
     * AnnMea.resetDestByZoomPan sets them before it calls resetDest.
     */
    private double 		pixelSpaceScale     = 1.0;	// 1이면 1픽셀이 1mm로 설정됨
    private double 		aspectRatio      	= 1.0;	// 종횡비, 보통 1이나, 비균일(Non-Isotropic) 픽셀이면 1이 아님 

    
    public AmText() {
    	// 테두리는 선택 해제 및 숨김 상태로 시작
    	border.deselect();
    	border.hide();
    }
	@Override
	public String getFontFamily() {
		return fontFamily;
	}	
	@Override
	public void setFontFamily(String family) {
		fontFamily = family;
		// A JavaFX Font cannot be changed in place, so the whole Font is rebuilt from the three
		// font fields at the current txSize.
		lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
	}	
	@Override
	public FontWeight getFontWeight() {
		return fontWeight;
	}	
	@Override
	public void setFontWeight(FontWeight fw) {		
		fontWeight = fw;
		lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
	}
	@Override
	public double getTextSizeRatio() {
		return txSizeRatio;
	}	
	@Override
	public void setTextSizeRatio(double ratio) {
		txSizeRatio = ratio;
		lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
	}
	@Override
	public AmGlobal.AM_SHAPE getShapeType() {
		return AmGlobal.AM_SHAPE.TEXT;
	}
	@Override
	public AmGlobal.AM_LINE_STYLE getLineStyle() {
		return lineStyle;
	}
	@Override
	public void setLineStyle(AmGlobal.AM_LINE_STYLE style) {
	}
	@Override
	public double getLineWidth() {
		return lineWidth;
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
		// Each channel goes from the 0..1 range to a two-digit hex byte for the CSS text fill,
		// e.g. pure red (1, 0, 0) becomes ff0000; opacity is not carried into the style.
		String scolor = String.format("%02x%02x%02x", 
				(int)(color.getRed()*255.0), 
				(int)(color.getGreen()*255.0), 
				(int)(color.getBlue()*255.0));				
		lbl.setStyle("-fx-background-color: transparent; -fx-text-fill: #"+scolor+";");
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
	public void setFromIView(Boolean fromView) {
		this.fromIView = fromView;
	}
   	public String getText() {
   		return lbl.getText();
   	}   	
   	public void setText(String text) {
   		lbl.setText(text);
   	}		
    /**
     * Outlines the label's on-screen box: its layout position, with width and height multiplied by
     * the x factor of the first transform, which attach and resetDest set to a Scale. Example: a
     * 100 x 20 label at zoom 2 gets a 200 x 40 border.
     */
    protected void updateBorder() {
    	if(bAttach == false) return;
    	
    	double dx = lbl.getLayoutX();
    	double dy = lbl.getLayoutY();
    	double dw = lbl.getWidth();
    	double dh = lbl.getHeight();
    	
    	// The old border is removed before a new one is attached at the current size.
    	border.detach();
    	if(lbl.getTransforms().isEmpty()) {
    		border.attach(opn, dx, dy, dw, dh);
    	}
    	else {
	    	Scale scale = (Scale)lbl.getTransforms().getFirst();
	    	if(scale != null) {
	    		border.attach(opn, dx, dy, dw*scale.getMxx(), dh*scale.getMxx());
	    	}
    	}
    }	
    public Pt getSorcPt() {
    	return new Pt(sx, sy);
    }
    /**
     * Sets the text and source coordinates without moving the label on screen; resetDest places it
     * later.
     */
    public void setSorcData(String text, double x, double y) {
    	// 변환된 원본 데이터
    	lbl.setText(text);
    	sx = x;
    	sy = y;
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
	    return aspectRatio;
	}
	@Override
	public void setAspectRatio(double ratio) {
	    this.aspectRatio = ratio;
	}
    	
    /**
     * Adds the label at screen position (x, y) with a Scale of z pivoting at its top-left corner,
     * so it grows right and down from that anchor. Source coordinates are not computed here;
     * resetSorc stores them.
     */
    public void attach(final Pane opn, final String text, double x, double y, double z) {
    	this.opn = opn;
    	String scolor = String.format("%02x%02x%02x", 
    			(int)(color.getRed()*255.0), 
    			(int)(color.getGreen()*255.0), 
    			(int)(color.getBlue()*255.0));
    	lbl.setStyle("-fx-background-color: transparent; -fx-text-fill: #"+scolor+";");
    	lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
    	lbl.setText(text);
    	opn.getChildren().add(lbl);
    	lbl.setLayoutX(x);
    	lbl.setLayoutY(y);
    	
    	Scale scale = new Scale(z, z);
    	scale.setPivotX(0);
    	scale.setPivotY(0);
    	lbl.getTransforms().add(scale);
    	bAttach = true;
    	
    	updateBorder();
    }
	/**
	 * If attached to another pane, the label is first removed from it. If not attached but this
	 * pane already holds the label, bAttach is set briefly so detach really removes it, because
	 * JavaFX rejects adding the same child twice. When already attached to this pane nothing is
	 * added.
	 */
	public void reattach(final Pane opn) {
		if(bAttach && this.opn != opn) detach();
		this.opn = opn;
		if(bAttach == false) {
			if(opn.getChildren().contains(lbl)) {
				bAttach = true;
				detach();
			}
			opn.getChildren().add(lbl);
		}
		bAttach = true;
		updateBorder();
	}	
	@Override
	public void detach() {
		if(bAttach) { // 붙여놓지도 않고 떼지 말도록 한다.
			opn.getChildren().remove(lbl);
		}
		bAttach = false;
		border.detach();
	}	
	@Override
	public void move(double x,double y) {	
		// 좌표 이동
		lbl.setLayoutX(x - moveOffsX);
		lbl.setLayoutY(y - moveOffsY);
		updateBorder();
	}	
	@Override
	public void select() {
		selected = true;
		border.show();
	}
	/**
	 * Hit test against the label's scaled box. Example: label at (100, 50) and click at (110, 60)
	 * give offsets (10, 10), so a later move to (200, 200) puts the label at (190, 190).
	 */
	@Override
	public boolean select(double x, double y) { // 선택되었으면 선택된 것 리턴 
		bSel = false;
		
		if(bAttach == false) {
			return false;
		}
		
		double dx = lbl.getLayoutX();
    	double dy = lbl.getLayoutY();
    	double dw = lbl.getWidth();
    	double dh = lbl.getHeight();
    	Rc rc = new Rc(dx, dy, dw, dh);
    	
    	if(lbl.getTransforms().isEmpty() == false) {
	    	Scale scale = (Scale)lbl.getTransforms().getFirst();
	    	if(scale != null) {
	    		rc = new Rc(dx, dy, dw*scale.getMxx(), dh*scale.getMxx());
	    	}		
    	}
	
		if( rc.ptInRc(x, y) ) {
			moveOffsX = x - dx;
			moveOffsY = y - dy;
			bSel = true;
			select();
			border.show();
		}
		return bSel;
	}	
	@Override
	public void show() {
		lbl.setVisible(true);
	}	
	@Override
	public void hide() {
		lbl.setVisible(false);
		// Hiding also hides the border, whereas show leaves the border hidden until the next
		// selection.
		border.hide();
	}	
	@Override
	public void deselect() {
		if(lbl.getText().isEmpty()) {
		}
		bSel = false;
		selected = false;
		border.hide();
	}
	@Override
	public void updateSelection() {
		if(selected) {
			// Only the label gets the selection effect; the border's visibility is handled by
			// select and deselect.
			Effect effect = AmGlobal.getSelectionEffect();
			lbl.setEffect(effect);
		}
		else {
			lbl.setEffect(null);
		}
	}
	/**
	 * Maps the label's layout position back to source coordinates with the viewport's inverse
	 * mapping and current quarter-turn count, and recomputes the font size from the viewport
	 * height, so a moved label saves its new place.
	 */
	@Override
	public void resetSorc(Viewport vp) { // 화면 좌표를 데이터 좌표로 바꾸어 저장한다.
    	double x = lbl.getLayoutX();
    	double y = lbl.getLayoutY();
    	
    	Pt s = vp.dst2src(x, y, vp.getRotate90Count());
 		sx = s.x;
 		sy = s.y;
 		
		txSize = vp.getOrgH()*txSizeRatio;
		lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
 		
    	updateBorder();
	}
	
	@Override
	public void resetDest(Viewport vp, double z) { // 데이터 좌표를 화면 좌표로 바꾸어 보여준다. 두번 째 파라메터는 사용되지 않는다.
    	Pt d = vp.src2dst(sx, sy, vp.getRotate90Count());
    	lbl.setLayoutX(d.x);
    	lbl.setLayoutY(d.y);
    	
    	// 화면에서 어떤 크기로 보이게 할 것인가가 고려되어야 한다. Zoom비율이 고려되어야 한다.
    	lbl.getTransforms().clear();
		double zm = vp.getZoomRate();
		Scale scale = new Scale(zm, zm);
		lbl.getTransforms().add(scale);
		
		txSize = vp.getOrgH()*txSizeRatio;
		lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
		
		updateBorder(); // 화면에 그려진 사각형 업데이트		
	}
	
	@Override
	public JsonObject toJson() {
		// ROI 정보를 Json형태로 만들어 리턴
		JsonObject objData = new JsonObject();
		objData.addProperty("shape", 		getShapeType().toString());
		objData.addProperty("font", 		getFontFamily());		
		// Both the ratio and an absolute size for a height of 800 are written; ratio 0.03 stores
		// txsize 24.
		objData.addProperty("txsizeratio", 	getTextSizeRatio());	// 폰트 사이즈 비
		objData.addProperty("txsize", 		getTextSizeRatio()*800);// 높이 800 기준으로 환산한 폰트 크기
		objData.addProperty("color", 		getColor().toString());
		Pt p = getSorcPt();
		String text = getText();
		objData.addProperty("sx", 			p.x); 			// 소스기준 x
		objData.addProperty("sy", 			p.y); 			// 소스기준 y
		objData.addProperty("text", 		text);			// 텍스트
		return objData;
	}
	
	@Override
	public boolean fromJson(JsonObject data) {
		// Json형태의 data로 부터 ROI 정보를 읽은 후 리턴
		
		if(data == null)
			return false;
		
		 //##### shapetype
		if(data.has("shape") == false){
			return false;
		}
		
		try {
		// A missing or unknown shape name, or any shape other than TEXT, rejects the object before
		// any field changes.
		final AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
		if(shape != getShapeType())
			return false;
		}
		catch (Exception e) { return false; }
		
		 //##### fontFamily
		if(data.has("font") == true){
			setFontFamily(data.get("font").getAsString());
		}
		
		 //##### txsize
		if(data.has("txsizeratio") == true){
			try {
				setTextSizeRatio(data.get("txsizeratio").getAsDouble());
			} catch(Exception e) {
			}
		}
		// This runs after txsizeratio, so txsize wins when both keys exist; 24 reads back as 0.03.
		if(data.has("txsize") == true){ // txsize로 저장된 경우 txsizeratio를 역산
			try {
				double dSize = data.get("txsize").getAsDouble();
				setTextSizeRatio(dSize/800.0);
			} catch(Exception e) {
			}
		}
		
		 //##### color
		if(data.has("color") == true){
			String scolor = data.get("color").getAsString();
			scolor = scolor.replace("0x", "#"); // "0xff0000ff" -> "#ff0000ff"
			// Color.valueOf accepts the #rrggbbaa form produced by the replacement above.
			final Color color = Color.valueOf(scolor);
			if(color != null) {
				setColor(color);
			}
		}
		
		 //##### sx, sy, text
		if(data.has("sx") == true && 
			data.has("sy") == true && 
			data.has("text") == true){ 
					
			// The source point and text change only when all three keys exist; the label stays in
			// place on screen until resetDest moves it.
			double sx = data.get("sx").getAsDouble();
			double sy = data.get("sy").getAsDouble();
			String text = data.get("text").getAsString();
			setSorcData(text, sx, sy);
			
		}
		
		return true;
	}
	

}

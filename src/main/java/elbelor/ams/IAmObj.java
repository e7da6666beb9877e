/*
 * Declares what every annotation shape must give AnnMea: hit testing and moving, show and hide,
 * attaching to a Pane, conversion between screen and source coordinates through a Viewport, style
 * accessors, and JSON input and output. Default methods return point, font and text size values
 * from AmGlobal and ignore the matching setters, so shapes without those features need not
 * implement them.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.FontWeight;

import elbelor.cmn.Viewport;

/**
 * Annotation object 인터페이스
 * 객체가 좌표, 식별정보, 색상 등 정보를 가지고 json입출력을 지원해야 한다.
 */
public interface IAmObj {

	public void move(double x, double y);
	public boolean select(double x, double y);
	public void select();
	public void show();
	public void hide();
	public void deselect();
	public void reattach(Pane pn);
	public void detach();
	public void updateSelection();
	/**
	 * resetSorc stores the current screen position as source coordinates; resetDest maps the other
	 * way and redraws, with z as a zoom value an implementation may ignore.
	 */
	public void resetSorc(Viewport vp);
	public void resetDest(Viewport vp, double z);	
		
	public double getZoomRate();
	public void setZoomRate(double scaleMult);
	public double getPixelSpaceScale();
	public void setPixelSpaceScale(double pixelSpaceScale);
	public double getAspectRatio();
	public void setAspectRatio(double ratio);
	
	public AmGlobal.AM_SHAPE getShapeType();
	public AmGlobal.AM_LINE_STYLE getLineStyle();
	public void setLineStyle(AmGlobal.AM_LINE_STYLE style);
	public double getLineWidth();
	public void setLineWidth(double width);
	public Color getColor();
	public void setColor(Color c);
	/**
	 * Width is applied before style.
	 */
	default void setLine(AmGlobal.AM_LINE_STYLE style, double width) {
		setLineWidth(width);
		setLineStyle(style);
	}		
	
	public String getName();
	public void setName(String strName);	
	
	default public AmGlobal.AM_POINT_STYLE getPointStyle() { 
		return null; 
	} 
	default public void setPointStyle(AmGlobal.AM_POINT_STYLE ptstyle) {
	}	
	
	default public String getFontFamily() {
		return AmGlobal.getInstance().getAmFontFamily();
	}
	
	default public void setFontFamily(String family) {			
	}
	default public FontWeight getFontWeight() {
		return AmGlobal.getInstance().getAmFontWeight();
	}	
	default public void setFontWeight(FontWeight fw) {		
	}
	
	default public double getTextSizeRatio() {
		return AmGlobal.getInstance().getAmTextSizeRatio();
	}		
	default public void setTextSizeRatio(double ratio) {
	}
			
	
	public Boolean fromIView();
	public void setFromIView(Boolean fromView);
	
	public JsonObject toJson();
	/**
	 * Returns false when the data does not describe this shape, and AnnMea then drops the object.
	 */
	public boolean fromJson(final JsonObject data);

}

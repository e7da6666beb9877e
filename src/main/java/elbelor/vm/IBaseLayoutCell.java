/*
 * Declares what a layout cell must offer. An implementation is placed into a JavaFX Pane by attach
 * with four coordinates and removed by detach. It wraps an IFinalViewport that setIvp sets and
 * delIvp drops. It takes mouse, wheel and key events through the on* handlers and offers quick
 * pan, zoom, rotation, paging and stack-animation calls. The fields at the top are implicitly
 * public static final constants that every implementation shares.
 */
package elbelor.vm;

import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

import elbelor.cmn.Viewport;
import elbelor.geom.Rc;

public interface IBaseLayoutCell {
	double ZOOM_SENSITIVITY 			= 0.005;
	double ZOOM_WHEEL_SENSITIVITY		= 0.0025;
	double BRIGHTNESS_CONTRAST_SENSITIVITY		= 0.00125;
	double BRIGHTNESS_BRIGHT_SENSITIVITY		= 0.00125;
	double GAP_3D		= 5.0;
	
	Rc getDrc();
	
	int getLcn();

	///////////
	void setAlign(boolean certain);
	boolean getAlign(boolean certain);
	//
	///////////////

	///////////		CAPTION
	LayoutCellCaption getCaption();
	/////////// ifvp
	boolean attach(final Pane body, double ix, double iy, double iX, double iY);

    void detach();

	///////////		CONTEXTMENU
	public void createContextMenu();


	///////////////////// VIEWPORT WRAPPER
	void setIvp(IFinalViewport ivp2, boolean ex);

	IFinalViewport getIvp();

	void delIvp();

	Viewport getVp();


	void release();
    void clearEffect();
    void clearImage();
    void amReset();
    void draw(boolean reset);

    //////////////////////////  UPDATE
	void onDraw(Node body, boolean reset);

    void resizeRelocate(double ix, double iy, double iX, double iY);

	void onResize(double W, double H);

	void onMouseLbDn(MouseEvent e);
	void onMouseMbDn(MouseEvent e);
	void onMouseRbDn(MouseEvent e);

	void onMouseLbUp(MouseEvent e);
	void onMouseMbUp(MouseEvent e);
	void onMouseRbUp(MouseEvent e);

	void onMouseLbDragged(MouseEvent e);
	void onMouseMbDragged(MouseEvent e);
	void onMouseRbDragged(MouseEvent e);

	void onMouseMove(MouseEvent e);

	void onMouseDblClick(MouseEvent e);

	/**
	 * The wheel and key handlers return a boolean result, unlike the void mouse-button handlers
	 * above.
	 */
	boolean onMouseWheel(ScrollEvent e);

	boolean onKeyDn(KeyEvent e);


	//////////////////////////		QUICKACCESS
	void click(double x, double y);

	void pan(double ix, double iy);

	void zoom(double iZ);

	void rotateCW();

	void rotateCCW();

	/**
	 * Overloaded by the single-argument setZoomRate below, while getZoomRate reports one double.
	 */
	void setZoomRate(double iX, double iY, double iZ);

	double getZoomRate();

	void setZoomRate(double iZRC);


	void setPan(double iX, double iY);

	public double getPanX();
	
	void setPanX(double iX);

    public double getPanY();
    
    void setPanY(double iY);

	void fitCur();

	void first();

	void last();

	/**
	 * prev, next and pos return the Boolean wrapper, so an implementation may answer null as well
	 * as true or false.
	 */
	Boolean prev();

	Boolean next();

	Boolean pos(double position, int pagePos);


	boolean isSyncCell();
	
	void setSyncCell(boolean bSyncCell);
	

	int getStackAniSpeed();

	boolean isStackAniRun();

	void stackAniRun();
	
	void stackAniPause();

	int getStackImgCnt();

	int getStackImgPos();
}

/*
 * Computes, saves and restores window and dialog positions across several monitors using JavaFX
 * Screen bounds. Positions travel as comma-joined strings: a two-field "x,y" for the login popup
 * and for the per-plugin screen origin kept in Config, and a ten-field state string written by
 * getStagePosition and read back by setStagePosition. getScreenContaining decides which monitor a
 * point lies on, and callers usually fall back to the monitor containing 0,0 when a stored point
 * lies on none.
 */
package elbelor.util.ui;

import java.util.StringJoiner;

import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import elbelor.cmn.Config;
import elbelor.geom.Pt;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenPositionUtil {
	protected static Logger log = LoggerFactory.getLogger(ScreenPositionUtil.class);	
	
	/**
	 * Returns the first screen in Screen.getScreens order whose bounds contain the point, or null
	 * when the point is off every screen.
	 */
	private static Screen getScreenContaining(double x, double y) {
	    for (Screen screen : Screen.getScreens()) {
	        Rectangle2D bounds = screen.getBounds();	        
	        if (bounds.contains(x, y)) {
	            return screen;
	        }
	    }
	    return null;
	}
	
	/**
	 * Centres the window horizontally but uses 4/5 of half the screen height vertically; e.g. a
	 * 1920×1080 screen at 0,0 and a 400×300 window give x 960−200=760 and y 432−150=282, returned
	 * as "760.0,282.0". Returns "" for a null stage or a window whose centre is off all screens.
	 */
	public static String saveLoginPopUpPosition(Stage stg) {
		if(stg == null) return "";
		//center
		Pt currentScreenCenter = new Pt(0, 0);										
		Screen currentScreen = ScreenPositionUtil.getStageScreen(stg);
		if(currentScreen == null) return "";
		Rectangle2D screenBounds = currentScreen.getBounds();
		Scene sc = stg.getScene();
		Window window = sc.getWindow();
		currentScreenCenter.x = screenBounds.getMinX() + (screenBounds.getWidth()/2) ;
		currentScreenCenter.y = screenBounds.getMinY() + (screenBounds.getHeight()/2)*4.0/5.0 ;
		currentScreenCenter.x -= window.getWidth()/2;
		currentScreenCenter.y -= window.getHeight()/2;
		return currentScreenCenter.x + "," + currentScreenCenter.y;
	}
	
	/**
	 * Only the first two fields are used and extra ones are ignored; fewer than two leaves the
	 * window untouched and returns false.
	 */
	public static boolean loadLoginPopUpPosition (Stage stg, String position) {
		if(stg == null) return false;
		if(position == null || position.isBlank()) {
			return false;
		}else {
			String[] popUpPositions = position.split(",");
			if( popUpPositions.length >= 2 ) {
				stg.getScene().getWindow().setX(NumberUtil.safeCastDouble(popUpPositions[0]));
				stg.getScene().getWindow().setY(NumberUtil.safeCastDouble(popUpPositions[1]));
				return true;
			} else {
				return false;
			}								
		}
	}
	
	/**
	 * Records the current screen's top-left plus one pixel, e.g. a screen starting at 1920,0 gives
	 * "1921.0,1.0", under the key "<plugin>/position/screenposition" and saves the config. Returns
	 * 0,0 when no screen is found or any step throws.
	 */
	public static Pt saveScreenPosition(Stage stg, PluginName pn) {
		Pt result = new Pt(0,0);
		try {
			Screen currentScreen = ScreenPositionUtil.getStageScreen(stg);
			if(currentScreen != null) {
				Rectangle2D screenBounds = currentScreen.getBounds();
				//up
				result.x = screenBounds.getMinX() + 1 ; 
				result.y = screenBounds.getMinY() + 1 ; 
				Config.getInstance().setString(String.format("%s/position/screenposition", pn.toString()), result.x+","+result.y);
				Config.getInstance().Save(null);
			}
			
		}catch(Exception e ) {
			log.trace("saveScreenPosition failed. ", e);
		}
		return result;
	}
	
	/**
	 * Reads the saved point (default "0,0"), picks the screen containing it, or else the one at
	 * 0,0, and moves the stage and/or dialog to that screen's top-left, or centres it there. When
	 * a dialog is given, its size is used for centring instead of the stage's.
	 */
	public static void restoreScreenPosition(Stage stg, Dialog dlg, boolean center, PluginName pn) {
		try {
			String screenPos = Config.getInstance().getString(String.format("%s/position/screenposition", pn.toString()), "0,0");			
			if(screenPos != null) {
				String[] pos = screenPos.split(",");
				double x = NumberUtil.safeCastDouble(pos[0]); 
				double y = NumberUtil.safeCastDouble(pos[1]); 
				
				//check screen contain
				Screen screen = ScreenPositionUtil.getScreenContaining(x,y);
				if(screen == null) screen = ScreenPositionUtil.getScreenContaining(0,0);
														
				Rectangle2D screenBounds = screen.getBounds();
				double stageWidth = (stg != null) ? stg.getWidth():0; 
				double stageHeight = (stg != null) ? stg.getHeight():0; 
				double targetX = screenBounds.getMinX();
				double targetY = screenBounds.getMinY();
				if(dlg != null) {
					stageWidth = dlg.getWidth();
					stageHeight = dlg.getHeight();
				}
				// Sizes may be NaN before a window has been shown; treating them as 0 centres the
				// window's corner on the screen centre.
				if(Double.isNaN(stageWidth)) stageWidth = 0;
				if(Double.isNaN(stageHeight)) stageHeight = 0;
				if(center) {
					targetX += (screenBounds.getWidth() - stageWidth)/2;
					targetY += (screenBounds.getHeight() - stageHeight)/2;
				}
				if(stg != null) {
					stg.setX(targetX);
					stg.setY(targetY);
				}
				if(dlg != null) {
					dlg.setX(targetX);
					dlg.setY(targetY);
				}
			}
		}catch(Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when any screen contains the point; otherwise it retests against the screen at 0,0, and
	 * returns false if that lookup throws.
	 */
	public static boolean decideInScreen(Pt pt) {
		Screen screen = null;
		screen = ScreenPositionUtil.getScreenContaining(pt.x,pt.y);
		if(screen == null) {													
			
			try {
				screen = ScreenPositionUtil.getScreenContaining(0, 0);
				Rectangle2D screenBounds = screen.getBounds();
				return screenBounds.contains(pt.x, pt.y) ? true : false; 
			}catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return screen != null ? true:false;
	}
	
	/**
	 * Expects exactly ten fields as written by getStagePosition: x, y, width, height, three state
	 * flags, Showing/Hiding, OnTop and End. The position is accepted if the centre or any of the
	 * four corners lies on some screen.
	 */
	public static boolean setStagePosition(String position, Stage stg) {
		if(stg == null) {		
			log.warn("setStagePosition. stage is null");
			return false;
		}
		if(position != null && position.isBlank() == false ) {
			String[] posarry = position.split(",");
			if(posarry.length != 10) {
				log.warn("setStagePosition. position string is invalid. position = {}", position);
				return false;
			}
			//check x,y
			double x = NumberUtil.safeCastDouble(posarry[0]);
			if(Double.isNaN(x)) x = 0;
			double y = NumberUtil.safeCastDouble(posarry[1]);
			if(Double.isNaN(y)) y = 0;
			double w = NumberUtil.safeCastDouble(posarry[2]);
			if(Double.isNaN(w)) w = 0;
			double h = NumberUtil.safeCastDouble(posarry[3]);
			if(Double.isNaN(h)) h = 0;						
			double cx = x + w/2;
			double cy = y + h/2;
			if(ScreenPositionUtil.getScreenContaining(cx, cy) == null 
					&& ScreenPositionUtil.getScreenContaining(x, y) == null
					&& ScreenPositionUtil.getScreenContaining(x+w, y) == null
					&& ScreenPositionUtil.getScreenContaining(x, y+h) == null
					&& ScreenPositionUtil.getScreenContaining(x+w, y+h) == null
					) {
				log.warn("setStagePosition. position is out of screens. position = {}", position);
				return false;
			}
			// The stage stays hidden while bounds and states are applied, and is shown again only
			// if field 7 is not "Hiding".
			stg.hide();
			stg.setX(x);
			stg.setY(y);
			stg.setWidth(w);
			stg.setHeight(h);
			// Empty fields mean the flag is off; matching ignores case.
			boolean bMaximized = posarry[4].compareToIgnoreCase("Maximized") == 0 ? true:false;
			boolean bIconified = posarry[5].compareToIgnoreCase("Iconified") == 0 ? true:false;
			boolean bFullScreen = posarry[6].compareToIgnoreCase("FullScreen") == 0 ? true:false;
			
			if(bIconified) {				
				stg.setIconified(true);						
			}
			if(bMaximized) {
				stg.setMaximized(true);
			}
			if(bFullScreen) {
				stg.setFullScreen(true);
			}
			if(posarry[7].compareToIgnoreCase("Hiding") == 0) {
				stg.hide();
			}else {
				stg.show();
			}
			stg.setAlwaysOnTop(posarry[8].compareToIgnoreCase("OnTop") == 0 ? true:false);
			stg.requestFocus(); 
		}else {			
			log.warn("setStagePosition. position string is null");
			return false;
		}
		return true;
	}
	
	/**
	 * Requires exactly nine fields and checks only the centre, top-left and bottom-right against
	 * the screens. When field 7 is not "Showing" the dialog is hidden. With bCenter, it is
	 * recentred on the screen holding x,y, or else the one at 0,0, keeping w and h; e.g. 600×400
	 * on a 1920×1080 screen at 0,0 lands at 660,340.
	 */
	public static boolean setDialogPosition(String position, Dialog dlg, boolean bCenter) {
		if(dlg == null) {		
			log.warn("setDialogPosition. dialog is null");
			return false;
		}
		if(position != null && position.isBlank() == false ) {
			String[] posarry = position.split(",");
			if(posarry.length != 9) {
				log.warn("setDialogPosition. position string is invalid. position = {}", position);
				return false;
			}
			//check x,y
			double x = NumberUtil.safeCastDouble(posarry[0]);
			if(Double.isNaN(x)) x = 0;
			double y = NumberUtil.safeCastDouble(posarry[1]);
			if(Double.isNaN(y)) y = 0;
			double w = NumberUtil.safeCastDouble(posarry[2]);
			if(Double.isNaN(w)) w = 0;
			double h = NumberUtil.safeCastDouble(posarry[3]);
			if(Double.isNaN(h)) h = 0;						
			double cx = x + w/2;
			double cy = y + h/2;
			if(ScreenPositionUtil.getScreenContaining(cx, cy) == null 
					&& ScreenPositionUtil.getScreenContaining(x, y) == null
					&& ScreenPositionUtil.getScreenContaining(x+w, y+h) == null					
					) {
				log.warn("setStagePosition. position is out of screens. position = {}", position);
				return false;
			}
			dlg.setX(x);
			dlg.setY(y);
			dlg.setWidth(w);
			dlg.setHeight(h);								
			if(posarry[7].compareToIgnoreCase("Showing") == 0 ) {
			}else {
				dlg.hide();									
			}
			if(bCenter) {
				//check screen				
				Screen screen = ScreenPositionUtil.getScreenContaining(x,y);
				if(screen == null) screen = ScreenPositionUtil.getScreenContaining(0, 0);
				Rectangle2D screenBounds = screen.getBounds();			
				x = screenBounds.getMinX(); 
				y = screenBounds.getMinY(); 											
				x += (screenBounds.getWidth() - w)/2;
				y += (screenBounds.getHeight() - h)/2;
				dlg.setX(x);
				dlg.setY(y);
			}
		}else {			
			log.warn("setDialogPosition. position string is null");
			return false;
		}
		return true;
	}
	/**
	 * Unset flags become empty fields, e.g. "100.0,50.0,800.0,600.0,,,,Showing,,End". The final
	 * "End" keeps the last field non-empty, since String.split drops trailing empty strings, so
	 * the string splits back into ten parts.
	 */
	public static String getStagePosition(Stage stg) {
		if(stg == null) return "";
		Scene sc = stg.getScene();		
		Window win = sc.getWindow();
		boolean bMaximized = stg.isMaximized();
		boolean bIconified = stg.isIconified();
		boolean bFullScreen = stg.isFullScreen();
		boolean bShowing = stg.isShowing();
		boolean bOnTop = stg.isAlwaysOnTop();
		StringJoiner sj = new StringJoiner(",");
		sj.add(Double.toString(win.getX()));
		sj.add(Double.toString(win.getY()));
		sj.add(Double.toString(win.getWidth()));
		sj.add(Double.toString(win.getHeight()));
		sj.add(bMaximized ? "Maximized":"");
		sj.add(bIconified ? "Iconified":"");
		sj.add(bFullScreen ? "FullScreen":"");
		sj.add(bShowing ? "Showing":"Hiding");
		sj.add(bOnTop ? "OnTop":"");
		sj.add("End");																													
		return sj.toString();		
	}
	
	/**
	 * The window's centre picks the screen; null if that centre is off all screens.
	 */
	public static Screen getStageScreen(Stage stg) {
		if(stg == null) return null;				
		Scene sc = stg.getScene();					
		Window win = sc.getWindow();				
		//find current screen
		double stageCenterX = win.getX() + win.getWidth()/2;
		double stageCenterY = win.getY() + win.getHeight()/2;
		return ScreenPositionUtil.getScreenContaining(stageCenterX, stageCenterY);
	}
	
	/**
	 * Centres on the screen holding the stage's centre; e.g. 800×600 on a 1920×1080 screen at
	 * 1920,0 goes to 2480,240. The stage is hidden, moved and shown again, and false is returned
	 * when no screen holds its centre.
	 */
	public static boolean setStageCenter(Stage stg) {
		if(stg == null) {		
			log.warn("setStageCenter. stage is null");
			return false;
		}
																
		double x = stg.getX();
		double y = stg.getY();
		double w = stg.getWidth();
		double h = stg.getHeight();
		double cx = x + w/2;
		double cy = y + h/2;
		Screen screen = ScreenPositionUtil.getScreenContaining(cx, cy);
		if(screen == null) {
			log.warn("setStageCenter. screen is null");
			return false;
		}
		double screenx = screen.getBounds().getMinX();
		double screeny = screen.getBounds().getMinY();
		double screenwidth = screen.getBounds().getWidth();
		double screenheight = screen.getBounds().getHeight();
		x = screenx + (screenwidth - w)/2;
		y = screeny + (screenheight - h)/2;
		stg.hide();
		stg.setX(x);
		stg.setY(y);
		stg.setWidth(w);
		stg.setHeight(h);
		stg.show();
		stg.requestFocus();
		
		return true;
	}
	
 
	/**
	 * Each value's toString is the prefix of the config key used by saveScreenPosition and
	 * restoreScreenPosition.
	 */
	public enum PluginName{
		bus, abus3d, modernizer, busreceiver
	}

}

/*
 * Extends the FXML controller base to own a Scene. create() loads the FXML, builds the scene on
 * the given stage, adds an optional stylesheet and forwards the stage's shown and hidden events to
 * onShown. afterInit must be called afterwards. When resize tracking is on, it watches the scene
 * size, calls onScnResizing once when a resize begins, and polls on a background thread every 10
 * ms until the size stops changing. It then calls onScnResized on the FX thread, which by default
 * updates a portrait flag whose changes reach onScnAspectChanged. Subclasses override these hooks.
 */
package elbelor.fx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxSceneController extends MyFxController{
	protected static Logger log = LoggerFactory.getLogger(MyFxSceneController.class); 
	
	protected final int RESIZE_TIME_INTERVAL = 10;
	
	private final DoubleProperty scnSizeChangeProp = new SimpleDoubleProperty(0);
	private final BooleanProperty scnAspectChangeProp = new SimpleBooleanProperty(false);
	protected volatile double scn_w = 0;
	protected volatile double scn_h = 0;
	private Scene scn = null;
	private double oldScnW = 0;
	private double oldScnH = 0;
	private volatile boolean scnResizing = false;
	private boolean bUseResizeTracker = false;

	public static MyFxSceneController create(URL fxml, Stage stg, double w, double h, URL css,boolean useResizeTracker){
		MyFxSceneController ctr = null;
		Parent root = null;

		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(fxml);
		
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		try (InputStream in = fxml.openStream()) {
			root = (Parent) loader.load(in);
		} catch (IOException e) {
			log.trace("create failed: {}",e.getMessage(),e);
		}

		// A failed load leaves root null, and create returns null. The controller named in the
		// FXML must be a MyFxSceneController, or the cast throws.
		if(root != null && loader != null){
			ctr = (MyFxSceneController)loader.getController();
			ctr.setRoot(root);
			ctr.setStage(stg);
			Scene scn = null;
			// The given size is used only when both values are positive; otherwise the scene takes
			// the root's preferred size.
			if(w > 0 && h > 0) scn = new Scene(root,w,h);
			else scn = new Scene(root);
			log.trace("create - after create scene");
			if(css != null) scn.getStylesheets().add(css.toExternalForm());
			stg.setScene(scn);
			ctr.setScene(scn);
			ctr.setUseResizeTracker(useResizeTracker);
			MyFxSceneController finalctrl = ctr;
			stg.setOnShown(event -> finalctrl.onShown(true));
			stg.setOnHidden(event -> finalctrl.onShown(false));
		}
		return ctr;
	}

	public Scene getScene(){ return scn; }
	public void setScene(Scene scn){ this.scn = scn; }
	public void setUseResizeTracker(boolean b){ bUseResizeTracker = b; }
	public boolean getScnResizing(){ return scnResizing; }

	@Override public void initialize(URL location, ResourceBundle resources) {
		log.warn("MyFxSceneController.initialize(): This function is not implemented.");
	}

	@Override public void afterInit(){
		// Does nothing until a scene has been set, as create() does. The starting size becomes the
		// baseline for the change checks.
		if(scn == null) return;
		
		scn_w = oldScnW = scn.getWidth();
		scn_h = oldScnH = scn.getHeight();
		
		if(bUseResizeTracker){
			// width and height packed into one value so a single listener sees either change
			scn.widthProperty().addListener((observable, oldValue, newValue) -> {
				scn_w = (double)newValue;
				scnSizeChangeProp.set(scn_w * 10000 + scn_h);
			});
			scn.heightProperty().addListener((observable, oldValue, newValue) -> {
				scn_h = (double)newValue;
				scnSizeChangeProp.set(scn_w *10000 + scn_h);
			});
			scnSizeChangeProp.addListener((observable, oldValue, newValue) -> {
				// Only the first change of a resize starts tracking; later changes just update
				// scn_w and scn_h, which the running poll thread reads.
				if(scnResizing) return;
				scnResizing = true;
				onScnResizing();
				beginSizeTracking();
			});
			// The flag is true for portrait, where width is less than height. Setting it before
			// the listener is added keeps the starting value from calling the hook.
			scnAspectChangeProp.set(scn_w < scn_h);
			scnAspectChangeProp.addListener((observable, oldValue, newValue) -> onScnAspectChanged(newValue));
		}
	}
	
	public void onShown(boolean bShow){}
	private void beginSizeTracking(){
		new Thread(() -> {
			// The loop exits only through the break: while the size differs from the last
			// snapshot, it takes a new snapshot and sleeps 10 ms.
			while(scnResizing){
				if(!chkScnResizingEnd() ){
					oldScnW = scn_w; oldScnH = scn_h;
					try { Thread.sleep(RESIZE_TIME_INTERVAL); }
					catch (InterruptedException e) { log.trace("create : {}",e.getMessage(),e); }
					continue;
				}
				Platform.runLater (() -> {
					// The size is checked again on the FX thread because a resize event may have
					// arrived after the poll thread saw a stable size; if so, polling restarts
					// with the flag still set.
					if(chkScnResizingEnd()){
						scnResizing = false;
						onScnResized();
					}
					else beginSizeTracking();
				});
				break;
			}
		}).start();
	}
	
	private synchronized boolean chkScnResizingEnd(){ return scn_w==oldScnW && scn_h==oldScnH; }
	
	protected void onScnResizing(){
		log.trace("MyFxSceneController.onScnResizing(): This function is not implemented.");
	}
	
	/**
	 * Example: going from 1280x720 to 720x1280 turns the flag from false to true, so
	 * onScnAspectChanged(true) runs; a resize that keeps the same orientation does not call it.
	 */
	protected void onScnResized(){ scnAspectChangeProp.set(scn_w < scn_h); }
	protected void onScnAspectChanged(boolean b){ log.trace("MyFxSceneController.onScnAspectChanged({})",b); }
	/**
	 * Runs a tracking round without any size change. Since the size is already stable,
	 * onScnResized follows as soon as the FX thread runs the check.
	 */
	protected void sizeRefresh(){
		if(scnResizing) return;
		scnResizing = true;
		onScnResizing();
		beginSizeTracking();
	}
}

/*
 * Calls a listener once after a region stops changing size, rather than on every step of a drag.
 * Width and height listeners store the newest size in shared volatile fields and fold both into
 * one number property. The first change of that property starts a background thread that polls
 * every millisecond until two readings match, then reports on the FX thread. tracking needs a
 * non-null listener whenever the region is set, since the report calls it directly.
 */
package elbelor.fx;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxResizedTracker {
	public interface IResizedTracker{
		void onResized(double w,double h);
	}
	
	protected final int RESIZE_TIME_INTERVAL = 1;
	private final DoubleProperty sizeChangeProp = new SimpleDoubleProperty(0);
	protected Logger log = LoggerFactory.getLogger(getClass());

	private Region rgn = null;
	private volatile double pw = 0;
	private volatile double ph = 0;
	private volatile double pwOld = 0;
	private volatile double phOld = 0;
	private volatile boolean bResizing = false;
	private IResizedTracker listener = null;
	private boolean bDebug = false;

	public MyFxResizedTracker(Region rgn){ this.rgn = rgn; }
	public void setDebug(boolean b){ bDebug = b; }
	public void tracking(IResizedTracker listener){
		this.listener = listener;
		if(rgn != null){
			rgn.widthProperty().addListener((observable, oldValue, newValue) -> {
				try {
					// Runs on the thread that changes the width and pauses it for one millisecond
					// before the new value is stored.
					Thread.sleep(RESIZE_TIME_INTERVAL);
				} catch (InterruptedException e) {
					log.trace("MyFxResizedTracker.tracking : {}",e.getMessage(),e);
				}
				pw = (double)newValue;
				// width and height packed into one value so a single listener sees either change
				sizeChangeProp.set(pw * 10000 + ph);
				if(bDebug) log.trace("MyFxResizedTracker.tracking() : w_prop({},{})",(int)pw,(int)ph);
			});
			rgn.heightProperty().addListener((observable, oldValue, newValue) -> {
				try {
					Thread.sleep(RESIZE_TIME_INTERVAL);
				} catch (InterruptedException e) {
					log.trace("MyFxResizedTracker.tracking : {}",e.getMessage(),e);
				}
				ph = (double)newValue;
				sizeChangeProp.set(pw * 10000 + ph);
				if(bDebug) log.trace("MyFxResizedTracker.tracking() : h_prop({},{})",(int)pw,(int)ph);
			});
			sizeChangeProp.addListener((observable, oldValue, newValue) -> {
				// While a poll thread runs, further changes only update the fields, and that
				// thread sees them.
				if(bResizing) return;
				beginTracking();
			});
		}
	}
	private void beginTracking(){
		bResizing = true;
		if(bDebug) log.trace("MyFxResizedTracker.beginTracking() tracking beg...");
		new Thread(() -> {
			// Each pass copies the current size as the last one seen; the loop ends once a 1 ms
			// pause passes with no change.
			while(!chkResizingEnd()){
				if(bDebug) log.trace("MyFxResizedTracker.beginTracking() : tracking ({},{})",(int)pw,(int)ph);
				pwOld = pw;
				phOld = ph;
				try {
					Thread.sleep(RESIZE_TIME_INTERVAL);
				} catch (InterruptedException e) {
					log.trace("MyFxResizedTracker.tracking : {}",e.getMessage(),e);
				}
			}
			if(bDebug) log.trace("MyFxResizedTracker.beginTracking() tracking end...");
			final double w = pwOld, h = phOld;
			Platform.runLater (() -> listener.onResized(pw,ph));
			pwOld = pw;
			phOld = ph;
			bResizing = false;
			// The size captured before the report is compared again on the FX thread, so a change
			// that came after the loop ended starts another round.
			Platform.runLater(() -> { if(!bResizing && (pw != w || ph != h)) beginTracking(); });
		}).start();
	}
	private boolean chkResizingEnd(){ return pw==pwOld && ph==phOld; }
	/**
	 * Asks the region to take the last tracked size again.
	 */
	public void refresh(){ rgn.resize(pw, ph); }
}

package elbelor.fx;

import javafx.scene.layout.Region;

/**
 * Reports a size only after both width and height have changed since the last report. A change on
 * one axis waits until the other axis changes too.
 */
public class MyFxResizingTracker {
	public interface IResizingTracker{
		void onResizing(double w,double h);
	}

	private Region rgn = null;
	private double pw = 0;
	private double ph = 0;
	private boolean bw = false;
	private boolean bh = false;

	public MyFxResizingTracker(Region rgn){ this.rgn = rgn; }
	public void tracking(IResizingTracker listener){
		if(rgn != null){
			// the listener fires only once both width and height have been updated
			rgn.widthProperty().addListener((observable, oldValue, newValue) -> {
				pw = (double)newValue;
				bw = true;
				if(bw && bh){
					listener.onResizing(pw,ph);
					bw = false;
					bh = false;
				}
			});
			rgn.heightProperty().addListener((observable, oldValue, newValue) -> {
				ph = (double)newValue;
				bh = true;
				if(bw && bh){
					listener.onResizing(pw,ph);
					bw = false;
					bh = false;
				}
			});
		}
	}
	/**
	 * Sizes are rounded to whole pixels. The flag for an axis that will not change is preset, so
	 * the single resulting property change completes the pair and fires the listener. If neither
	 * size differs, nothing happens.
	 */
	public void resize(double w,double h){
		bw = false;
		bh = false;
		pw = Math.round(pw);
		ph = Math.round(ph);
		w = Math.round(w);
		h = Math.round(h);
		if(pw != w && ph != h){ rgn.setPrefWidth(w); rgn.setPrefHeight(h); }
		else if(pw != w && ph == h){ bh = true; rgn.setPrefWidth(w); }
		else if(pw == w && ph != h){ bw = true; rgn.setPrefHeight(h); }
	}
	/**
	 * Shrinks the size by one pixel so that both width and height change and the listener runs; the
	 * next layout pass gives the region its preferred (tracked) size back. The flags are cleared
	 * first so a stale half pair cannot fire it early.
	 */
	public void refresh(){
		bw = false;
		bh = false;
		rgn.setPrefWidth(pw);
		bw = false;
		rgn.setPrefHeight(ph);
		bh = false;
		rgn.resize(pw - 1, ph - 1);
	}
}

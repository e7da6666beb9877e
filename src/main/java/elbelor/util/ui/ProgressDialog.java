/*
 * Shows a single shared progress overlay inside a host pane: a translucent 300×300 stack pane
 * holding a progress indicator, a label and a Close/Cancel button, centred in the host. The
 * constructor runs only the sizing and style steps at once, while building the children and the
 * first hide are queued onto the JavaFX thread. A worker thread is registered with setThread, and
 * the button interrupts it while it is alive, or hides the overlay otherwise. beg and end bracket
 * a run, and checkSuccess reads the outcome from visibility and the stored fraction.
 */
package elbelor.util.ui;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressDialog {
	protected static Logger log = LoggerFactory.getLogger(ProgressDialog.class);
	private static final ProgressDialog instance = new ProgressDialog();
	private final double DIALOG_WIDTH = 300d;
	private final double DIALOG_HEIGHT = 300d;
	
	
	private final StackPane stkPn = new StackPane();
	private final ProgressIndicator prgsi = new ProgressIndicator();
	private final Label lbl = new Label();
	private final Button closeBtn = new Button("Close");
	
	/**
	 * Host pane that currently holds the overlay; detach, top and reallocate do nothing while it
	 * is null.
	 */
	private Pane opn = null;
	
	private Thread thread = null;	
	/**
	 * Stays -1 until beg or setCur runs; after that it is kept within 0 to 1.
	 */
	private double cur = -1;
	
	public static ProgressDialog getInstance() {return instance;}
	
	private ProgressDialog() {
		stkPn.setStyle("-fx-background-color: rgba(255, 255, 255, 0.2); -fx-background-radius:16px;");
		stkPn.setPrefWidth(DIALOG_WIDTH);
		stkPn.setPrefHeight(DIALOG_HEIGHT);
		
		// hide here also clears any thread registered before the FX thread ran this, so the
		// overlay starts hidden.
		Platform.runLater(() -> { 
			initalize();
			hide();
		});
	}
	/**
	 * Detaches from the previous host first, so the overlay sits in at most one pane; the button
	 * is shown and the overlay centred only when it is newly added.
	 */
	public void attach(Pane start) {
		detach();
		opn = start;
		if(opn != null && !start.getChildren().contains(stkPn)) {
			start.getChildren().add(stkPn);
			showCancel();
			reallocate();
		}
	}
	public void detach() {
		if(opn != null) opn.getChildren().remove(stkPn);
	}
	
	public void setText(String s) {
		lbl.setText(s);
	}
	public void hideCancel() {
		closeBtn.setVisible(false);
	}
	public void showCancel() {
		closeBtn.setVisible(true);
	}
	
	public double getCur() { return cur; }
	public void setCur(double d) {
		// Clamps to the determinate range, so 1.4 becomes 1.0 and -0.2 becomes 0.
		cur = Math.max(0, Math.min(1.0d, d));
		prgsi.setProgress(cur);
	}
	
	public void waiting() {
		// A progress of -1 switches the indicator to an indeterminate spinner and leaves cur
		// unchanged.
		prgsi.setProgress(-1d);
	}
	public void beg() {
		prgsi.setProgress(0d); cur = 0.0;
		Platform.runLater(() -> {
			closeBtn.setText("Cancel");
		});
	}
	public void end() {
		// An indeterminate spinner is not forced to full, so cur keeps its last value.
		if(isIndeterminate() == false) {
			prgsi.setProgress(1d); cur = 1.0;
		}
		Platform.runLater(() -> {
			closeBtn.setText("Close");			
		});
	}
	
	/**
	 * Counts as success if the overlay is still visible or cur is exactly 1.0; a failed
	 * determinate run is reset to 0 so the next check starts clean.
	 */
	public boolean checkSuccess() {
		boolean bPrgActive = isActive(); 
		boolean bEndOfPrg = 1.0 == getCur();
		boolean bSuccess = bPrgActive || bEndOfPrg;
		if (bSuccess == false && isIndeterminate() == false) setCur(0);
		return bSuccess;
	}
	
	public void setThread(Thread thread) {this.thread = thread; }
	
	public void interrupt() { 
		if(thread != null && thread.isAlive()) thread.interrupt();
	}
		
	public enum ThreadResult { Failed, Succeeded, Cancelled }
	
	public boolean isActive() { return stkPn.isVisible(); }	
	
	protected boolean isIndeterminate() {
		return prgsi.isIndeterminate();
	}
	
	
	protected void initalize() {		
		double w = stkPn.getPrefWidth();
		double h = stkPn.getPrefHeight();
		
		VBox vbox = new VBox();
		vbox.setAlignment(Pos.CENTER);
		vbox.setSpacing(50);
		stkPn.getChildren().add(vbox);
		
		prgsi.setPrefWidth(DIALOG_WIDTH);
		prgsi.setPrefHeight(DIALOG_HEIGHT);
		prgsi.setMinSize(100d,100d);
		prgsi.setProgress(-1d);
		vbox.getChildren().addAll(prgsi, lbl, closeBtn);
		
		// While a live worker is registered, the button only interrupts it and shows "Cancelling";
		// hiding is left to a later hide call.
		closeBtn.setOnAction((e) -> {
			if(thread != null && thread.isAlive()) {
				thread.interrupt();
				closeBtn.setText("Cancelling");
				log.trace("PrgsIndStkPn.. thread interrupt");
			} else {
				log.trace("PrgsIndStkPn.. no thread to interrupt..");
				hide();
			}
		});
	}
	

	/**
	 * Removing and re-adding moves the overlay to the end of the child list, so it is drawn above
	 * its siblings.
	 */
	public void top() {
		if(opn == null) return;   					
		if(opn.getChildren().contains(stkPn)) {							
			opn.getChildren().remove(stkPn);
			opn.getChildren().add(stkPn);
		}
	}
	
	/**
	 * Centres by the host's layout bounds, e.g. bounds 800×600 give centre 400,300 and layout
	 * position 250,150 for the 300×300 overlay.
	 */
	public void reallocate() {
		if(opn == null) return;   					
		
		Bounds bnds = opn.getLayoutBounds();
		
		double ox = bnds.getCenterX();
		double oy = bnds.getCenterY();
		double pw = stkPn.getPrefWidth();
		double ph = stkPn.getPrefHeight();
		
		stkPn.setLayoutX(ox - pw / 2);
		stkPn.setLayoutY(oy - ph / 2);
	}
	
	public void show() {
		reallocate();
		stkPn.setVisible(true);  			
	}
	
	/**
	 * Clearing the thread makes later button clicks hide instead of interrupt.
	 */
	public void hide() {
		thread = null;
		stkPn.setVisible(false);
		closeBtn.setText("Close");
	}

	


}

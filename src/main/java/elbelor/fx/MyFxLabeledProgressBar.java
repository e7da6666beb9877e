/*
 * Shows a progress bar with its percentage centred over it, plus a simple timer. start() resets
 * the bar and marks the start time, end() marks the finish, and elapsedString() formats the time
 * between them in seconds.
 */
package elbelor.fx;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxLabeledProgressBar extends StackPane {
	protected static Logger log = LoggerFactory.getLogger(MyFxLabeledProgressBar.class);

	private final ProgressBar progressBar;
	private final Label progressLabel;
	private long tsbeg = 0;
	private long tsEnd = 0;
	
	public MyFxLabeledProgressBar() {
		progressBar = new ProgressBar(0);
		progressLabel = new Label("0%");
		progressBar.setMaxWidth(Double.MAX_VALUE); // ← 横方向には拡張（必要なら）

		// ラベルとバーを中央配置
		StackPane.setAlignment(progressBar, Pos.CENTER);
		StackPane.setAlignment(progressLabel, Pos.CENTER);

		getChildren().addAll(progressBar, progressLabel);
		setMaxWidth(Double.MAX_VALUE); // 自身も広げてOKならこれ
	}
	
	public void start(){
		setProgress(0);
		tsbeg = System.currentTimeMillis();
		tsEnd = tsbeg;
	}
	public void end(){ tsEnd = System.currentTimeMillis(); }
	public String elapsedString(){
		// Without an end() call, the current time is taken as the end and kept, so later calls
		// report the same value; e.g. 1234 ms elapsed gives "1.23 sec.".
		if(tsbeg == tsEnd){ tsEnd = System.currentTimeMillis(); }
		// The time is clamped at zero, so a clock that moved backwards yields "0.00 sec.".
		double tElapsed = Math.max((double)(tsEnd - tsbeg)/1000,0);
		log.trace("MyFxLabeledProgressBar elapsed = {}} sec.",tElapsed);
		return String.format("%.02f sec.", tElapsed);
	}
	public void setProgress(double progress){
		// Updates are posted to the FX thread so background tasks can report progress. The percent
		// is truncated, so 0.456 shows 45%.
		Platform.runLater (() -> {
			progressBar.setProgress(progress);
			int percent = (int)(progress * 100);
			progressLabel.setText(percent + "%");
		});
	}
	
	public double getProgress(){ return progressBar.getProgress(); }
	public ProgressBar getProgressBar(){ return progressBar; }
	public Label getLabel(){ return progressLabel; }
}

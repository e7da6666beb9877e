/*
 * Wraps a toggle button and a thin progress bar in a vertical box to run a repeating refresh while
 * the button is selected. Selecting the button calls the refresh callback at once. A looping
 * timeline then fills the bar in about a hundred steps across the interval, calls the callback
 * each time the bar is full, resets the bar and blinks the button. Deselecting the button, or
 * calling stop(), halts the timeline and hides the bar. The callback field is read on every cycle,
 * but the interval is only read when a run starts.
 */
package elbelor.fx;

import java.net.URL;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class MyFxAutoRefreshToggleButton extends VBox {
	private ToggleButton toggleButton;
	private ProgressBar progressBar;
	private Timeline progressTimeline;
	private double progress = 0;
	private Duration interval = Duration.seconds(10);
	private Runnable onRefresh;

	public MyFxAutoRefreshToggleButton() {
		initUI();
	}

	private void initUI() {
		toggleButton = new ToggleButton("Auto Refresh");
		toggleButton.setMaxHeight(Double.MAX_VALUE);
		toggleButton.setMaxWidth(Double.MAX_VALUE);
		// Lets the button take all the vertical space the box gives it, so it fills the control
		// while the bar is hidden.
		VBox.setVgrow(toggleButton, Priority.ALWAYS);
		
		progressBar = new ProgressBar(0);
		progressBar.setPrefHeight(9);
		progressBar.setPrefWidth(120); // ← 希望幅をここで指定
		// Hidden and unmanaged, the bar takes no layout space until auto refresh starts.
		progressBar.setVisible(false);
		progressBar.setManaged(false);

		setSpacing(1);
		getChildren().addAll(toggleButton, progressBar);

		toggleButton.setOnAction(e -> {
			if (toggleButton.isSelected()) {
				startProgress();
			} else {
				stopProgress();
				progressBar.setVisible(false);
				progressBar.setManaged(false);
				toggleButton.setOpacity(1.0);
			}
		});
	}

	public void setInterval(Duration interval) {
		this.interval = interval;
	}

	public void setOnRefresh(Runnable onRefresh) {
		this.onRefresh = onRefresh;
	}

	/**
	 * The image is shown above the text only when both an image URL and non-empty text are given;
	 * otherwise the content is centred. A null URL leaves any earlier graphic in place.
	 */
	public void setToggleButton(URL imgurl,String text,double w,double h) {
		toggleButton.setText(text);
		toggleButton.setPrefWidth(w);
		toggleButton.setPrefHeight(h);
		toggleButton.setContentDisplay(ContentDisplay.TOP);
		if(imgurl==null ||text==null||text.isEmpty()){
			toggleButton.setContentDisplay(ContentDisplay.CENTER);
		}
		if(imgurl != null){
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(true);
			iv.setPickOnBounds(true);
			toggleButton.setGraphic(iv);
		}
	}
	
	private void startProgress() {
		progress = 0;
		progressBar.setProgress(0);
		progressBar.setVisible(true);
		progressBar.setManaged(true);

		double updateRate = 0.01;
		double intervalMs = interval.toMillis();
		// Each step is one hundredth of the interval, e.g. 10 s gives a 100 ms step that adds 0.01
		// per tick.
		double updateInterval = intervalMs * updateRate; // 100段階

		if (onRefresh != null)
			onRefresh.run();

		progressTimeline = new Timeline(new KeyFrame(Duration.millis(updateInterval), event -> {
			progress += updateRate;
			progressBar.setProgress(progress);

			// Repeated sums of 0.01 need not land exactly on 1.0, so the test uses >= rather than
			// equality.
			if (progress >= 1.0) {
				progress = 0;
				progressBar.setProgress(0);
				if (onRefresh != null)
					onRefresh.run();
				blinkOnce();
			}
		}));

		progressTimeline.setCycleCount(Timeline.INDEFINITE);
		progressTimeline.play();
	}

	private void stopProgress() {
		if (progressTimeline != null) {
			progressTimeline.stop();
		}
	}

	private void blinkOnce() {
		Timeline blink = new Timeline(
				new KeyFrame(Duration.seconds(0), e -> toggleButton.setOpacity(1.0)),
				new KeyFrame(Duration.seconds(0.2), e -> toggleButton.setOpacity(0.3)),
				new KeyFrame(Duration.seconds(0.4), e -> toggleButton.setOpacity(1.0))
		);
		blink.setCycleCount(1);
		blink.play();
	}
	
	public boolean isActive(){ return toggleButton.isSelected(); }
	/**
	 * setSelected does not fire the button's action handler, so the deselect cleanup from that
	 * handler is repeated here.
	 */
	public void stop(){
		toggleButton.setSelected(false);
		stopProgress();
		progressBar.setVisible(false);
		progressBar.setManaged(false);
		toggleButton.setOpacity(1.0);
	}
}

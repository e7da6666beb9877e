/*
 * Builds the caption strip of a layout cell: a check box and pages label, first, play-pause and
 * last stack buttons, a series description, a stack slider with an image-number label, and a sync
 * toggle. The constructor runs initControl, createLayout and processMouseEvents in that order. One
 * mouse event filter on the caption hit-tests the child controls by their bounds and fires their
 * actions itself. It also drives the slider and records a press-drag in sliderStatus, so
 * setSliderRange leaves the slider value alone while the user holds it.
 */
package elbelor.vm;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import elbelor.fx.MyFxGui;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/////////////////////////////////////////////////////////////////////////////
public class LayoutCellCaption extends AnchorPane {

	/**
	 * Returns the fixed constant of 39 rather than the caption's current laid-out height.
	 */
	public static double getCaptionHeight() {
		return CAPTION_HEIGHT;
	}

	
	/**
	 * none while idle; sliderMouseEvent from a primary press or drag on the slider until the
	 * primary button is released.
	 */
	public enum SliderStatus {
		none, sliderMouseEvent
	}


	static final double SPACE_H = 3.0;
	static final double SPACE_V = 1.0;
	/**
	 * Despite the name, used as the spacing between the left column, the center column and the
	 * sync button in mainLayout.
	 */
	static final double SLIDER_SPACE = 30.0;
	static final double MARGIN = 5.0;
	static final Color COLOR = Color.rgb(0, 255, 0);
	static final Font LABEL_FONT = Font.font("Arial", FontWeight.BOLD, 11);
	static final Font CHECK_FONT = Font.font("Arial", FontWeight.BOLD, 6);
	static final Font BUTTON_FONT = Font.font("Arial", FontWeight.BOLD, 14);
	static final double BUTTON_WIDTH = 15;
	static final double BUTTON_HEIGHT = 14;
	static final double SYNC_BUTTON_WIDTH = 30;
	static final double SYNC_BUTTON_HEIGHT = 24;
	static final double CAPTION_HEIGHT = 39.0;

	protected static Logger log = LoggerFactory.getLogger(LayoutCellCaption.class);

	//
	private final HBox mainLayout = new HBox();
	//
	private final CheckBox cellCheck = new CheckBox();
	private final Label lbImgNo = new Label();
	private final Button btnFirst = new Button();
	private final ToggleButton btnPlayPause = new ToggleButton();
	private final Button btnLast = new Button();
	private final Label lbSeriesDesc = new Label();
	private final Label lbPages = new Label();
	private final ToggleButton btnSync = new ToggleButton();
	private final Slider sliderStack = new Slider();

	private final BooleanProperty setEventFilter = new SimpleBooleanProperty(false);
	/**
	 * Written only through setSliderStatus, by the mouse filter, and read by setSliderRange to
	 * decide whether an outside value update may move the slider.
	 */
	private final ObjectProperty<SliderStatus> sliderStatus = new SimpleObjectProperty<>(SliderStatus.none);

	/**
	 * Graphics that setSync swaps onto the sync toggle; initControl loads both from the classpath.
	 */
	ImageView ivCellSync = null;
	ImageView ivCellAsync = null;

	public LayoutCellCaption() {
		// 컨트롤의 초기화(멤버설정/속성설정)
		initControl();

		// 컨트롤의 레이아웃 구현
		createLayout();

		// 이벤트처리
		processMouseEvents();
	}

	// EVENT FILTER
	public Boolean isSetEventFilter() {
		return setEventFilter.get();
	}

	public void setEventFilter(Boolean bEventFilter) {
		setEventFilter.set(bEventFilter);
	}

	public SliderStatus getSliderStatus() {
		return sliderStatus.get();
	}

	public void setSliderStatus(SliderStatus status) {
		// Skips the set when the status is unchanged, so a repeated drag event does not touch the
		// property.
		if (sliderStatus.get() == status)
			return;
		sliderStatus.set(status);
	}

	public boolean isStackedCell() {
		// Stacked state is read back from slider visibility alone; setStackedCell shows or hides
		// the slider and all three navigation buttons together, so they stay in step.
		return sliderStack.isVisible();
	}

	public void setStackedCell(boolean bStacked) {
		sliderStack.setVisible(bStacked);
		btnFirst.setVisible(bStacked);
		btnPlayPause.setVisible(bStacked);
		btnLast.setVisible(bStacked);
	}

	public void setStackPlay(boolean bPlay) {
		// The selection is set first and the glyph is then chosen from it, so the button text
		// always matches the selected state.
		btnPlayPause.setSelected(bPlay);
		if (btnPlayPause.isSelected()) {
			btnPlayPause.setText("\u23F8");
		} else {
			btnPlayPause.setText("\u23F5");
		}
	}

	public boolean isCellCheckVisible() {
		return cellCheck.isVisible();
	}

	public void setCellCheckVisible(boolean visible) {
		cellCheck.setVisible(visible);
	}

	public boolean isSyncVisible() {
		return btnSync.isVisible();
	}

	public void setSyncVisible(boolean visible) {
		btnSync.setVisible(visible);
	}

	public boolean isCellChecked() {
		return cellCheck.isSelected();
	}

	/**
	 * Expects x and y in caption-local coordinates. Returns false when the check box is hidden or
	 * the point misses it, and true after flipping it. Unlike the click path in the mouse filter,
	 * no ActionEvent is fired here.
	 */
	public boolean toggleCellChecked(double x, double y) {
		if (!isCellCheckVisible())
			return false;
		// Convert bounds to local coordinates
		Bounds boundControl = sceneToLocal(cellCheck.localToScene(cellCheck.getBoundsInLocal()));
		if (boundControl.contains(x, y)) {
			setCellCheck(!isCellChecked());
			return true;
		}
		return false;
	}

	public void setSliderRange(double min, double value, double max) {
		// Min and max are always applied, even during a drag, so the range stays current.
		sliderStack.setMin(min);
		sliderStack.setMax(max);
		// While the user is dragging, the slider position belongs to the mouse, and an outside
		// value would make the thumb jump back.
		if (getSliderStatus() == SliderStatus.sliderMouseEvent)
			return;
		// Values within the 0.1 tolerance of the current one are not set again, which avoids
		// needless value-change notifications.
		if (!NumberUtil.doubleEquals(sliderStack.getValue(), value, 0.1)) {
			log.trace("LayoutCellCaption - sliderStack value - {} - {} - {}", min, value, max);
			sliderStack.setValue(value);
		}
	}

	// Sets the text color of the image number label
	public void setImagenoColor(Color col) {

		// Turns the 0..1 channels into two hex digits each. For red 1.0, green 0.5, blue 0.0: 255,
		// 127 (the cast truncates 127.5) and 0 give "ff7f00".
		String scolor = String.format("%02x%02x%02x", (int) (col.getRed() * 255), (int) (col.getGreen() * 255), (int) (col.getBlue() * 255));

		// setStyle replaces the whole inline style, so the transparent background must be restated
		// with the new text colour.
		lbImgNo.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
	}

	public void setImageno(String strlabel) {
		lbImgNo.setText(strlabel);

	}

	public void setDescription(String strDesc) {
		lbSeriesDesc.setText(strDesc);
	}

	public void setPages(String strPages) {
		lbPages.setText(strPages);
	}

	public void setSync(boolean bSync) {
		// Selection and graphic are set together, so the icon always shows the toggle's current
		// state.
		btnSync.setSelected(bSync);
		if (btnSync.isSelected()) {
			btnSync.setGraphic(ivCellSync);
		} else {
			btnSync.setGraphic(ivCellAsync);
		}
	}

	// getter
	public ToggleButton getSyncBtn() {
		return btnSync;
	}

	public Slider getStackSlider() {
		return sliderStack;
	}

	public CheckBox getCellCheck() {
		return cellCheck;
	}

	public void setCellCheck(boolean check) {
		cellCheck.setSelected(check);
	}

	public Button getFirstBtn() {
		return btnFirst;
	}

	public Button getLastBtn() {
		return btnLast;
	}

	public ToggleButton getPlayPauseBtn() {
		return btnPlayPause;
	}

	/**
	 * Hides the check box and sync button and also unmanages them, so their parent boxes stop
	 * reserving space for them.
	 */
	public void setLayout4MPR() {
		cellCheck.setVisible(false);
		cellCheck.setManaged(false);
		btnSync.setVisible(false);
		btnSync.setManaged(false);
	}

	private void initControl() {
		try {
			ivCellSync = new ImageView(new Image("/ico/chain5_24.png"));
		} catch (Exception e) {
			try {
				ivCellSync = new ImageView(new Image("/ico/chain5_24.png"));
			} catch (Exception e2) {
			}

		}
		try {
			ivCellAsync = new ImageView(new Image("/ico/unchain5_24.png"));
		} catch (Exception e) {
			try {
				ivCellAsync = new ImageView(new Image("/ico/unchain5_24.png"));
			} catch (Exception e2) {
			}
		}

		// 버튼 설정
		String scolor = String.format("%02x%02x%02x", (int) (COLOR.getRed() * 255), (int) (COLOR.getGreen() * 255), (int) (COLOR.getBlue() * 255));

		cellCheck.setPadding(new Insets(0));
		cellCheck.setFont(CHECK_FONT);
		cellCheck.setStyle(".check-box > .box { -fx-padding: 3px; }");
		cellCheck.setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);

		lbImgNo.setPadding(new Insets(0));
		lbImgNo.setFont(LABEL_FONT);
		lbImgNo.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		lbImgNo.setPrefHeight(BUTTON_HEIGHT);

		lbSeriesDesc.setFont(LABEL_FONT);
		lbSeriesDesc.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		lbSeriesDesc.setPrefHeight(BUTTON_HEIGHT);

		lbPages.setPadding(new Insets(0));
		lbPages.setFont(LABEL_FONT);
		lbPages.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		lbPages.setPrefHeight(BUTTON_HEIGHT);

		btnFirst.setText("\u23EE");
		btnFirst.setFont(BUTTON_FONT);
		btnFirst.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		btnFirst.setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);
		btnFirst.setPadding(new Insets(0));

		btnPlayPause.setText("\u23F5");
		btnPlayPause.setFont(BUTTON_FONT);
		btnPlayPause.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		btnPlayPause.setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);
		btnPlayPause.setPadding(new Insets(0));

		btnLast.setText("\u23ED");
		btnLast.setFont(BUTTON_FONT);
		btnLast.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		btnLast.setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);
		btnLast.setPadding(new Insets(0));

		// One ColorAdjust instance lightens both sync icons; JavaFX allows an effect to be shared
		// by several nodes.
		ColorAdjust ca = new ColorAdjust();
		ca.setBrightness(0.9);
		ca.setContrast(0);
		ca.setHue(0);
		ca.setSaturation(0);
		ivCellSync.setEffect(ca);

		ivCellAsync.setEffect(ca);

		btnSync.setStyle("-fx-text-fill: #e0e0e0");
		btnSync.setStyle("-fx-background-color : rgba(0, 0, 0, 0.2)");
		btnSync.setPrefWidth(SYNC_BUTTON_WIDTH);
		btnSync.setPrefHeight(SYNC_BUTTON_HEIGHT);
		// Starts with the unlinked graphic, matching the toggle's unselected start state.
		btnSync.setGraphic(ivCellAsync);
		sliderStack.setId("fxSliderStack");
		sliderStack.setMaxWidth(Double.MAX_VALUE);
		setMaxWidth(Double.MAX_VALUE);

	}

	private void createLayout() {
		// Clears the caption's children first, so only the freshly built mainLayout is added under
		// it.
		getChildren().clear();

		// Enable focus
		cellCheck.setFocusTraversable(true);
		cellCheck.setMouseTransparent(false);
		sliderStack.setFocusTraversable(true);
		sliderStack.setMouseTransparent(false);
		btnSync.setFocusTraversable(true);
		btnSync.setMouseTransparent(false);
		btnFirst.setFocusTraversable(true);
		btnFirst.setMouseTransparent(false);
		btnPlayPause.setFocusTraversable(true);
		btnPlayPause.setMouseTransparent(false);
		btnLast.setFocusTraversable(true);
		btnLast.setMouseTransparent(false);

		// Lets the description stretch across the center column, so the centered text stays in the
		// middle of the strip.
		lbSeriesDesc.setMaxWidth(Double.MAX_VALUE);
		lbSeriesDesc.setAlignment(Pos.CENTER);
		lbSeriesDesc.setTextAlignment(TextAlignment.CENTER);

		// Left column: check box and pages label on top, first, play-pause and last buttons below.
		HBox lf = new HBox();
		lf.setSpacing(3.0);
		lf.getChildren().addAll(cellCheck, lbPages);

		HBox ls = new HBox();
		ls.setSpacing(3.0);
		ls.getChildren().addAll(btnFirst, btnPlayPause, btnLast);

		VBox left = new VBox();
		left.setSpacing(SPACE_V);
		left.getChildren().addAll(lf, ls);
		VBox.setVgrow(lf, Priority.NEVER);
		VBox.setVgrow(ls, Priority.NEVER);

		// Only the slider grows inside this row, so the image-number label keeps its natural width
		// at the right.
		HBox cf = new HBox();
		cf.setSpacing(3.0);
		cf.getChildren().addAll(sliderStack, lbImgNo);
		HBox.setHgrow(sliderStack, Priority.ALWAYS);
		HBox.setHgrow(lbImgNo, Priority.NEVER);

		VBox center = new VBox();
		center.setSpacing(SPACE_V);
		center.getChildren().addAll(lbSeriesDesc, cf);
		VBox.setVgrow(lf, Priority.NEVER);
		VBox.setVgrow(ls, Priority.NEVER);

		mainLayout.setSpacing(SLIDER_SPACE);
		// The center column is the only part that grows horizontally; the left column and sync
		// button keep their preferred widths.
		mainLayout.getChildren().addAll(left, center, btnSync);
		HBox.setHgrow(left, Priority.NEVER);
		HBox.setHgrow(center, Priority.ALWAYS);
		HBox.setHgrow(btnSync, Priority.NEVER);

		getChildren().add(mainLayout);
		MyFxGui.setAnchor(mainLayout, MARGIN);

		setStyle("-fx-background-color: transparent;");
	}

	//
	private void processMouseEvents() {
		// A filter runs in the capturing phase, before the child controls' own handlers, and
		// e.getX and e.getY are relative to this caption.
		addEventFilter(MouseEvent.ANY, e -> {
			EventType<? extends MouseEvent> etype = e.getEventType();

			double x = e.getX();
			double y = e.getY();

			if (e.isConsumed())
				return;
			// Only events whose target is the caption pane itself are handled. Events that land on
			// a child control are left to that control, and the filter finds the hit control by
			// bounds.
			if (e.getTarget() != this)
				return;

			// Primary clicks are tested against first, last, check box, sync and play-pause in
			// that order. The first hit consumes the event, so the remaining tests are skipped.
			if (etype == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseButton.PRIMARY) {
				if (!e.isConsumed()) {
					Bounds boundControl = sceneToLocal(btnFirst.localToScene(btnFirst.getBoundsInLocal()));
					if (boundControl.contains(x, y)) {
						btnFirst.requestFocus();
						// fireEvent with an ActionEvent only reaches onAction handlers; a plain
						// Button has no selection to change.
						btnFirst.fireEvent(new ActionEvent());
						e.consume();
					}
				}
				if (!e.isConsumed()) {
					Bounds boundControl = sceneToLocal(btnLast.localToScene(btnLast.getBoundsInLocal()));
					if (boundControl.contains(x, y)) {
						btnLast.requestFocus();
						btnLast.fireEvent(new ActionEvent());
						e.consume();
					}
				}
				if (!e.isConsumed()) {
					Bounds boundControl = sceneToLocal(cellCheck.localToScene(cellCheck.getBoundsInLocal()));
					if (boundControl.contains(x, y)) {
						log.trace("before cellCheck : {}", cellCheck.isSelected());
						// The selection is flipped by hand before the ActionEvent, because firing
						// the event does not toggle the check box. The same holds for the sync and
						// play-pause toggles below.
						cellCheck.setSelected(!cellCheck.isSelected());
						log.trace("After cellCheck : {}", cellCheck.isSelected());
						cellCheck.requestFocus();
						cellCheck.fireEvent(new ActionEvent());
						e.consume();
					}
				}
				if (!e.isConsumed()) {
					Bounds boundControl = sceneToLocal(btnSync.localToScene(btnSync.getBoundsInLocal()));
					if (boundControl.contains(x, y)) {
						btnSync.setSelected(!btnSync.isSelected());
						btnSync.requestFocus();
						btnSync.fireEvent(new ActionEvent());
						e.consume();
					}
				}
				if (!e.isConsumed()) {
					Bounds boundControl = sceneToLocal(btnPlayPause.localToScene(btnPlayPause.getBoundsInLocal()));
					if (boundControl.contains(x, y)) {
						btnPlayPause.setSelected(!btnPlayPause.isSelected());
						btnPlayPause.requestFocus();
						btnPlayPause.fireEvent(new ActionEvent());
						e.consume();
					}
				}
			}
			// Slider handling runs for any mouse event type that the click tests above did not
			// consume.
			if (!e.isConsumed()) {
				// Slider Bar position event					
				Bounds boundSlider = sceneToLocal(sliderStack.localToScene(sliderStack.getBoundsInLocal()));
				// Maps the x offset from the slider's left edge to a value in its range. With minX
				// 100, width 202, x 150 and range 1..101: percent 50/200 = 0.25, value 0.25*100+1
				// = 26.
				double sliderPercent = (x - boundSlider.getMinX()) / (boundSlider.getWidth() - 2.0);
				double sliderValue = sliderPercent * (sliderStack.getMax() - sliderStack.getMin()) + sliderStack.getMin();

				// A press inside the slider marks the drag, jumps the value to the pointer and
				// sets the left mouse mode to SRL through StageModeMgr.
				if (etype == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseButton.PRIMARY && boundSlider.contains(x, y)) {
					log.trace("slider value={}, x={}, bound={}, slider range={}-{}-{}", sliderValue, x, boundSlider, sliderStack.getMin(),
							sliderStack.getValue(), sliderStack.getMax());
					setSliderStatus(SliderStatus.sliderMouseEvent);
					sliderStack.setValue(sliderValue);
					if (etype == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseButton.PRIMARY && boundSlider.contains(x, y)) {
						StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.SRL);
					}
					e.consume();
				}

				else if (boundSlider.contains(x, y) && etype == MouseEvent.MOUSE_DRAGGED) {
					log.trace("slider value={}, x={}, bound={}, slider range={}-{}-{}", sliderValue, x, boundSlider, sliderStack.getMin(),
							sliderStack.getValue(), sliderStack.getMax());
					setSliderStatus(SliderStatus.sliderMouseEvent);
					sliderStack.setValue(sliderValue);
					e.consume();
				}

				else if (etype == MouseEvent.MOUSE_RELEASED && e.getButton() == MouseButton.PRIMARY && boundSlider.contains(x, y)) {
					log.trace("slider value={}, x={}, bound={}, slider range={}-{}-{}", sliderValue, x, boundSlider, sliderStack.getMin(),
							sliderStack.getValue(), sliderStack.getMax());
					sliderStack.setValue(sliderValue);
					setSliderStatus(SliderStatus.none);
					StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.DFT);
				}

				else if (etype == MouseEvent.MOUSE_RELEASED && e.getButton() == MouseButton.PRIMARY
						&& getSliderStatus() == SliderStatus.sliderMouseEvent) {
					setSliderStatus(SliderStatus.none);
					StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.DFT);
				}
			}
		});

	}

}

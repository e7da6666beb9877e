/*
 * A JavaFX dialog controller that lets the user drag rectangles over a captured image to set OCR
 * capture regions, one per search type, and save them to Config. setOCRdata must run before any
 * mouse or zoom event, because it supplies the image and the starting regions that every redraw
 * reads. Mouse handlers track a drag in canvas pixels through startX to endY. On release they
 * divide by zoomFactor and store the region in image pixels in previousRect, at the slot given by
 * the type's get_value(). resizeCanvas redraws the image, the regions and the info label after
 * each press, drag, release and zoom, and confirm writes the stored regions to Config and saves
 * it.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Enums.OCRSearchType;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopCaptureArea extends MyFxSceneController {
	
	protected static Logger log = LoggerFactory.getLogger(PopCaptureArea.class);
	/**
	 * Minimum width and height of a region. It is checked in image pixels both on mouse release
	 * and in confirm().
	 */
	final int MINIMUM_OCR_AREA = 10;

	@FXML
	private Canvas canvas;
	@FXML
	private Button btnZoomout;
	@FXML
	private Button btnZoomin;
	@FXML
	private Button btnZoomreset;
	@FXML
	private HBox hboxSelectType;
	@FXML
	private ComboBox<OCRSearchType> cbType;
	@FXML
	private Label lbInfo;
	@FXML
	private Button btnConfirm;
	@FXML
	private Button btnCancel;

	/**
	 * Null until setOCRdata runs; every redraw reads its size, so setOCRdata must be called first.
	 */
	private Image image;
	/**
	 * Canvas pixels per image pixel. Zoom out keeps it at 0.1 or above.
	 */
	private double zoomFactor = 1.0;
	/**
	 * The drag corners are in canvas (zoomed) pixels. All four set to zero means no drag is in
	 * progress, and updateImageInfo relies on that.
	 */
	private double startX, startY;
	private double endX, endY;
	/**
	 * Regions passed in by setOCRdata, in image pixels, indexed by type.get_value(). They are
	 * drawn in gray as the previous regions; an entry with zero width or height is treated as
	 * none.
	 */
	private Rectangle2D[] initRect =  new Rectangle2D[] {
		new Rectangle2D(0, 0, 0, 0),
		new Rectangle2D(0, 0, 0, 0),
		new Rectangle2D(0, 0, 0, 0)
	};
	/**
	 * The regions being edited, with the same units and indexing as initRect. It starts as a copy
	 * of initRect, and confirm saves these entries.
	 */
	private Rectangle2D[] previousRect =  new Rectangle2D[] {
		new Rectangle2D(0, 0, 0, 0),
		new Rectangle2D(0, 0, 0, 0),
		new Rectangle2D(0, 0, 0, 0)
	};
	private GraphicsContext gc;
	private String strProgram = "";
	private String strProcess = "";
	
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// populate search type
		cbType.getItems().addAll(Arrays.stream(OCRSearchType.values())
				.filter(type -> type != OCRSearchType.none)
				.toList());
		// color drawn on combo-box
		cbType.setCellFactory(listView -> new ListCell<OCRSearchType>() {
			@Override
            protected void updateItem(OCRSearchType item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item.get_name());
                    setBackground(new Background(new BackgroundFill(item.get_color(), CornerRadii.EMPTY, Insets.EMPTY)));
                } else {
                    setText(null);
                    setBackground(Background.EMPTY);
                }
            }
		});
        cbType.setButtonCell(new ListCell<OCRSearchType>() {
            @Override
            protected void updateItem(OCRSearchType item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item.get_name());
                    setBackground(new Background(new BackgroundFill(item.get_color(), CornerRadii.EMPTY, Insets.EMPTY)));
                } else {
                    setText(null);
                    setBackground(Background.EMPTY);
                }
            }
        });

        // These removals use the same config flags as useType, so the list and useType agree on
        // which types exist.
        if (Config.getInstance().getBoolean("mView/ocr/capturedob", false) == false)
        	cbType.getItems().remove(Enums.OCRSearchType.dob);
        if (Config.getInstance().getBoolean("mView/ocr/capturebodypart", false) == false)
        	cbType.getItems().remove(Enums.OCRSearchType.bodypart);
        // Selecting the first entry makes getType return a real type from the start.
        cbType.getSelectionModel().select(0);
        
        // selected event
        cbType.setOnAction(e -> {
        	Enums.OCRSearchType type = getType();
			if(!useType(type)) {
				endY = 0.0;
				endX = 0.0;
				startY = 0.0;
				startX = 0.0;
				return;
			}
			// On a type switch, the stored region is loaded back into the drag corners so it shows
			// as the current box. The cast applies before the multiply: minX 12.7 at zoom 1.5
			// gives 12 * 1.5 = 18.0.
			startX = (int)previousRect[type.get_value()].getMinX() * zoomFactor;
			startY = (int)previousRect[type.get_value()].getMinY() * zoomFactor;
			endX = (int)previousRect[type.get_value()].getMaxX() * zoomFactor;
			endY = (int)previousRect[type.get_value()].getMaxY() * zoomFactor;
        });
		
		// zoom in
		gc = canvas.getGraphicsContext2D();
		btnZoomin.setOnAction((e) -> {
			double prevZoom = zoomFactor;
			zoomFactor += 0.1;
			// Scaling the drag corners by the zoom ratio keeps the box on the same image area,
			// e.g. from 1.0 to 1.1 the ratio is 1.1 and startX 50 becomes 55.
			rescaleSelection(zoomFactor / prevZoom);
			Platform.runLater(() -> resizeCanvas(image));
		});
		// zoom out
		btnZoomout.setOnAction((e) -> {
			double prevZoom = zoomFactor;
			zoomFactor -= 0.1;
			// At the 0.1 floor, a further zoom out leaves the factor at 0.1, so the ratio is 1 and
			// the selection stays put.
			zoomFactor = Math.max(zoomFactor, 0.1);
			rescaleSelection(zoomFactor / prevZoom);
			Platform.runLater(() -> resizeCanvas(image));
		});
		// zoom reset
		btnZoomreset.setOnAction((e) -> {
			double prevZoom = zoomFactor;
			zoomFactor = 1.0;
			rescaleSelection(zoomFactor / prevZoom);
			Platform.runLater(() -> resizeCanvas(image));
		});
		// confirm 
		btnConfirm.setOnAction((e) -> {
			confirm();		
			if (getStage() != null)
				getStage().close();
		});
		// cancel
		btnCancel.setOnAction((e) -> {	
			if (getStage() != null)
				getStage().close();
		});
		
		// canvas events
		// mouse pressed
		canvas.setOnMousePressed(e -> {
			
			startX = e.getX();
			startY = e.getY();
			// The end corner equals the start corner, so drawCurrentRegion draws no live box until
			// the mouse moves.
			endX = startX;
			endY = startY;
			resizeCanvas(image);
			
		});
		// mouse dragged
		canvas.setOnMouseDragged(e -> {

			endX = e.getX();
			endY = e.getY();	
			resizeCanvas(image);
			
		});
		// mouse released
		canvas.setOnMouseReleased(e -> {	
			
			// With no usable type the drag coordinates are left as they are and nothing is stored.
			Enums.OCRSearchType type = getType();
			if(!useType(type))
				return;				
			
			// create region
			double selectedWidth = Math.abs(endX - startX) / zoomFactor;
			double selectedHeight = Math.abs(endY - startY) / zoomFactor;
			if(selectedWidth < MINIMUM_OCR_AREA || selectedHeight < MINIMUM_OCR_AREA) {
				MyFxAlert.showErrBox("Capture region is too small.");
				// A rejected drag restores the stored region, scaled to the canvas, so it stays
				// drawn as the current box.
				startX = (int)previousRect[type.get_value()].getMinX() * zoomFactor;
				startY = (int)previousRect[type.get_value()].getMinY() * zoomFactor;
				endX = (int)previousRect[type.get_value()].getMaxX() * zoomFactor;
				endY = (int)previousRect[type.get_value()].getMaxY() * zoomFactor;
			}else {
				// min and abs normalise the box, so any drag direction gives the same result:
				// start (200,100), end (80,40) at zoom 2 gives x 40, y 20, width 60, height 30.
				double x = Math.min(startX, endX) / zoomFactor;
				double y = Math.min(startY, endY) / zoomFactor;
				double width = Math.abs(startX - endX) / zoomFactor;
				double height = Math.abs(startY - endY) / zoomFactor;
				previousRect[type.get_value()] = new Rectangle2D(x, y, width, height);	
				
				// Clearing the corners makes drawCurrentRegion draw the stored region through its
				// loop, and makes updateImageInfo read previousRect.
				endY = 0.0;
				endX = 0.0;
				startY = 0.0;
				startX = 0.0;
			}
			resizeCanvas(image);
		});
		
	}

	@Override
	public void afterInit() {
		super.afterInit();

		// The root or its scene may not exist yet, so the Escape handler is only added when both
		// are present.
		if (this.getRoot() != null) {
			Scene scn = this.getRoot().getScene();
			if (scn != null) {

				// escape key
				scn.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
					if (e.getCode() == KeyCode.ESCAPE) {
						btnCancel.fire();
					}
				});

			}
		}

		btnConfirm.requestFocus();

	}

	public void setOCRdata(String programStr, String processStr, Image capturedimage, Rectangle2D[] initRect) {
				
		strProgram = programStr;
		strProcess = processStr;
		image = capturedimage;
		// clone gives new arrays, so replacing an entry in previousRect leaves initRect unchanged.
		// The passed array needs a slot for each type value in use.
		this.initRect = initRect.clone();
		previousRect = initRect.clone();
		
		// The canvas is sized to the unzoomed image here, and resizeCanvas() resizes it to the zoom.
		canvas.setWidth(image.getWidth());
		canvas.setHeight(image.getHeight());
		
		// All corners at zero means no drag, so only stored and initial regions are drawn.
		startX = startY = 0;
		endX = endY = 0;
		resizeCanvas(image);
		
	}
	
	
	
	
	
	
	/**
	 * Types not in use and empty regions are skipped. A region below the minimum shows an error
	 * and returns before Save, although setters already called in this loop have changed cfg.
	 */
	private void confirm() {
		
		Config cfg = Config.getInstance();
		cfg.setString("mView/ocr/capture/pid/targetprogram", strProgram);
		cfg.setString("mView/ocr/capture/pid/targetprocess", strProcess);
		
		// update config
		for(OCRSearchType type: OCRSearchType.values()){			
			if(!useType(type))
				continue;
			if(previousRect[type.get_value()].getWidth() == 0.0 || previousRect[type.get_value()].getHeight() == 0.0)
				continue;
			double width = previousRect[type.get_value()].getWidth();
			double height = previousRect[type.get_value()].getHeight();
			if(width < MINIMUM_OCR_AREA || height < MINIMUM_OCR_AREA) {
				MyFxAlert.showErrBox("Capture region is too small.");
				return;
			}
			// Only id, dob and bodypart have config setters; any other type is ignored.
			switch(type) {
				case id:
					cfg.setOCRAreaPatinetID(previousRect[type.get_value()]);
					break;
				case dob:
					cfg.setOCRAreaPatinetDOB(previousRect[type.get_value()]);
					break;
				case bodypart:
					cfg.setOCRAreaBodypart(previousRect[type.get_value()]);
					break;
				default:
					break;
			}
		}
		
		cfg.Save(null);
		
		// runLater shows the message after the current event finishes, which is after the dialog
		// is closed.
		Platform.runLater(() -> MyFxAlert.showMsgBox("Capture region setup complete", MyFxAlert.NORMAL_WAIT));
		
	}
	
	
	
	

	private void resizeCanvas(Image image) {
		
		// The image is drawn scaled and the canvas is resized to match. Initial regions are drawn
		// last, so they lie on top.
		double scalew = image.getWidth() * zoomFactor;
		double scaleh = image.getHeight() * zoomFactor;
		canvas.setWidth(scalew);
		canvas.setHeight(scaleh);
		// The clear uses the new canvas size, so the whole zoomed area is wiped before drawing.
		gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
		// image
		gc.drawImage(image, 0, 0, scalew, scaleh);
		// rectangle
		drawCurrentRegion();
		drawInitRegion();
		// info 
		updateImageInfo();
	}
	
	
	
	
	/**
	 * Draws every usable initial region in dark gray with a label below it, scaled from image
	 * pixels to canvas pixels.
	 */
	private void drawInitRegion() {

		for(Enums.OCRSearchType type: Enums.OCRSearchType.values()) {
			if(!useType(type))
				continue;
			if(initRect[type.get_value()].getWidth() == 0.0 || initRect[type.get_value()].getHeight() == 0.0)
				continue;
						
			double x = initRect[type.get_value()].getMinX() * zoomFactor;
			double y = initRect[type.get_value()].getMinY() * zoomFactor;
			double width = initRect[type.get_value()].getWidth() * zoomFactor;
			double height = initRect[type.get_value()].getHeight() * zoomFactor;
						
			gc.setStroke(Color.DARKGRAY);
			gc.setLineWidth(2.0);
			gc.strokeRect(x, y, width, height);
			
			gc.setFont(Font.font("Tahoma", FontWeight.LIGHT, 13));
			gc.setStroke(Color.LIGHTGRAY);
			gc.setLineWidth(2.0);
			// Stroking the text in a light color and then filling it in a darker one gives an
			// outlined label 18 pixels below the box.
			gc.strokeText(type.get_name() + " previous region", x + 5.0, y + height + 18.0);
			gc.setFill(Color.DIMGRAY);
			gc.fillText(type.get_name() + " previous region", x + 5.0, y + height + 18.0);
			
		}

	} 
	
	
	
	
	private void drawCurrentRegion() {
		
		Enums.OCRSearchType curtype = getType();
		if(!useType(curtype))
			return;
		
		// With no live drag, curtype becomes none, so the loop below also draws the selected
		// type's stored region.
		if(startX == endX || startY == endY) {
			curtype = Enums.OCRSearchType.none;
		}
		else {
			gc.setStroke(curtype.get_color());
			gc.setLineWidth(2.0);
			double x = Math.min(startX, endX);
			double y = Math.min(startY, endY);
			double width = Math.abs(startX - endX);
			double height = Math.abs(startY - endY);
			gc.strokeRect(x, y, width, height);
			gc.setFont(Font.font("Tahoma", FontWeight.LIGHT, 13));
			gc.setStroke(Color.WHITE);
			gc.setLineWidth(2.0);
			gc.strokeText(curtype.get_name() + " region", x + 5.0, y + height + 18.0);
			gc.setFill(Color.BLACK);
			gc.fillText(curtype.get_name() + " region", x + 5.0, y + height + 18.0);
		}
		
		for(Enums.OCRSearchType type: Enums.OCRSearchType.values()) {
			// Regions equal to their initial entry are skipped, because drawInitRegion draws those
			// in gray.
			if(!useType(type) || type == curtype || previousRect[type.get_value()].equals(initRect[type.get_value()]))
				continue;
			if(previousRect[type.get_value()].getWidth() == 0.0 || previousRect[type.get_value()].getHeight() == 0.0)
				continue;
						
			double x = previousRect[type.get_value()].getMinX() * zoomFactor;
			double y = previousRect[type.get_value()].getMinY() * zoomFactor;
			double width = previousRect[type.get_value()].getWidth() * zoomFactor;
			double height = previousRect[type.get_value()].getHeight() * zoomFactor;
						
			gc.setStroke(type.get_color());
			gc.setLineWidth(2.0);
			gc.strokeRect(x, y, width, height);
			
			gc.setFont(Font.font("Tahoma", FontWeight.LIGHT, 13));
			gc.setStroke(Color.WHITE);
			gc.setLineWidth(2.0);
			gc.strokeText(type.get_name() + " region", x + 5.0, y + height + 18.0);
			gc.setFill(Color.BLACK);
			gc.fillText(type.get_name() + " region", x + 5.0, y + height + 18.0);
			
		}

	} 
	
	
	
	

	private void updateImageInfo() {
		
		final StringJoiner sj = new StringJoiner("\n");
		sj.add(String.format("Captured image size = %d x %d", 
				(int)image.getWidth(), (int)image.getHeight()));
		sj.add(String.format("Zoom ratio = %.1f", zoomFactor));
		
		Enums.OCRSearchType type = getType();
		if(useType(type)) {
			Rectangle2D rect = previousRect[type.get_value()];
			// If any drag corner is positive, the info shows the live drag converted to image
			// pixels; otherwise it shows the stored region.
			if(startX > 0 || startY > 0 || endX > 0 || endY > 0) {
				double x = Math.min(startX, endX) / zoomFactor;
				double y = Math.min(startY, endY) / zoomFactor;
				double width = Math.abs(startX - endX) / zoomFactor;
				double height = Math.abs(startY - endY) / zoomFactor;
				rect = new Rectangle2D(x, y, width, height);
			}
			sj.add(String.format(type.get_name() + " region = %d x %d, width = %d, height = %d", 
					(int)rect.getMinX(), (int)rect.getMinY(), (int)rect.getWidth(), (int)rect.getHeight()));
		}
		
		lbInfo.setText(sj.toString());

	}
	
	
	
	
	/**
	 * Multiplies each corner by the zoom ratio so the box keeps its place on the image.
	 */
	private void rescaleSelection(double ratio) {
		startX *= ratio;
		startY *= ratio;
		endX *= ratio;
		endY *= ratio;
	}
	
	private Enums.OCRSearchType getType() {
		
		if(cbType.getSelectionModel().getSelectedIndex() < 0) {
			return Enums.OCRSearchType.none;
		}
		else {
			return (Enums.OCRSearchType)cbType.getSelectionModel().getSelectedItem();
		}
		
	}


	
	/**
	 * Reads the config flags on every call, so dob and bodypart are usable only while their flags
	 * are true; none is never usable.
	 */
	private boolean useType(Enums.OCRSearchType type) {
		if(Config.getInstance().getBoolean("mView/ocr/capturebodypart", false) == false
				&& type == Enums.OCRSearchType.bodypart)
			return false;
		if(Config.getInstance().getBoolean("mView/ocr/capturedob", false) == false
				&& type == Enums.OCRSearchType.dob)
			return false;
		
		return type != Enums.OCRSearchType.none;
	}

}

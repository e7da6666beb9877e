/*
 * Shows overlay items in a JavaFX list and lets them be dragged out as text. updateItem draws an
 * ordinary item as its name, and an item named "-----" as a separator line, split around a caption
 * when strkey is not blank. The drag handler set in the constructor puts the item's JSON on the
 * dragboard and uses a snapshot of the cell as the drag image.
 */
package elbelor.ol;

import com.google.gson.Gson;

import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;

import elbelor.util.core.JsonUtil;

public class OverlayListCell extends ListCell<OverlayItem> {

	public OverlayListCell() {
		this.getStyleClass().add("OverlayListCell");

		var thisCell = this;

		setOnDragDetected(event -> {
			// A non-draggable cell returns without consuming the event, so no drag starts.
			if(this.isDraggable() == false) return;

			Dragboard dragboard = this.startDragAndDrop(TransferMode.COPY);

			ClipboardContent content = new ClipboardContent();
			Gson gson = JsonUtil.createGson();
			String strData = gson.toJson(this.getItem().toJson());

			// The payload is "OverlayItem@", then the name, "@", then the JSON. The drop side
			// takes exactly three '@'-separated parts, so a name or JSON with '@' is refused.
			content.putString("OverlayItem@" + this.getItem().name + "@" + strData);

			dragboard.setContent(content);

			// The cell's current look is the drag image; offsets of half its width and height
			// place the cursor at the image centre.
			WritableImage img = thisCell.snapshot(null,null);
			dragboard.setDragView(img);
			dragboard.setDragViewOffsetX(img.getWidth()/2.0);
			dragboard.setDragViewOffsetY(img.getHeight()/2.0);

			event.consume();
		});
	}

	public boolean isDraggable() {
		var sm = this.getItem();
		if(sm == null) return false;

		// separator entries are not draggable
		return sm.name.compareToIgnoreCase("-----")!= 0;
	}

	@Override
	public void updateItem(OverlayItem si, boolean empty) {
		super.updateItem(si,empty);

		// Cells are reused, so an empty cell must clear both the graphic and the text left by an
		// earlier item.
		if(empty){
			this.setGraphic(null);
			this.setText(null);
		}
		else
		{
			// The same case-insensitive name test as isDraggable, so every separator row is both
			// drawn as a line and kept from dragging.
			if(si.name.compareToIgnoreCase("-----") == 0) {
				this.setText(null);

				Bounds bounds = this.getBoundsInLocal();

				HBox hbox = new HBox();
				hbox.setSpacing(5.0);
				hbox.setAlignment(Pos.CENTER_LEFT);

				if(si.strkey.isBlank()) {
					Line lineSeperate = new Line();

					lineSeperate.setStartX(bounds.getMinX());
					lineSeperate.setStartY(0.0);
					// The line runs from the cell's left edge to the list width minus 20, never
					// ending before x = 10.
					lineSeperate.setEndX(Math.max(10,this.getListView().getWidth() - 20.0));
					lineSeperate.setEndY(0.0);

					lineSeperate.setStrokeWidth(2.0);
					lineSeperate.setStrokeLineCap(StrokeLineCap.ROUND);
					lineSeperate.setFill(Color.BLACK);

					hbox.getChildren().addAll(lineSeperate);					
				} else {
					Label label = new Label(si.strkey);
					label.setAlignment(Pos.CENTER);

					Line lineSeperate1 = new Line();

					lineSeperate1.setStartX(bounds.getMinX());
					lineSeperate1.setStartY(0.0);
					lineSeperate1.setEndX(10);
					lineSeperate1.setEndY(0.0);

					lineSeperate1.setStrokeWidth(2.0);
					lineSeperate1.setStrokeLineCap(StrokeLineCap.ROUND);
					lineSeperate1.setFill(Color.BLACK);

					Line lineSeperate2 = new Line();

					// Starts after the first line, the label and the two spacing gaps, so the
					// second line follows the caption.
					lineSeperate2.setStartX(bounds.getMinX() + lineSeperate1.getBoundsInLocal().getWidth() + label.getBoundsInLocal().getWidth() + hbox.getSpacing() * 2 );
					lineSeperate2.setStartY(0.0);
					// Ends at the list width less its start and 40, with 10 as a floor for narrow
					// lists.
					lineSeperate2.setEndX(Math.max(10,this.getListView().getWidth() - lineSeperate2.getStartX() - 40.0));
					lineSeperate2.setEndY(0.0);

					lineSeperate2.setStrokeWidth(2.0);
					lineSeperate2.setStrokeLineCap(StrokeLineCap.ROUND);
					lineSeperate2.setFill(Color.BLACK);

					hbox.getChildren().addAll(lineSeperate1, label, lineSeperate2);
				}

				this.setGraphic(hbox);
			} else {
				// The graphic is cleared so a reused cell that last showed a separator shows only
				// the name.
				this.setGraphic(null);
				this.setText(si.name);
			}
		}
	}
}

/*
 * Renders one list entry for an MPR layout choice. The enum constant's ordinal picks both a label
 * and a 16-pixel icon, which are shown together with a matching tooltip, and empty cells are
 * cleared.
 */
package elbelor.abus3d.ctr;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import elbelor.vm.LayoutCellMprBase;

class MprLayoutCell extends ListCell<LayoutCellMprBase.MPRCELL_TYPE> {
	 
	 final Tooltip tooltip = new Tooltip();
	 
	 @Override
	 public void updateItem(LayoutCellMprBase.MPRCELL_TYPE item, boolean empty) {
	        super.updateItem(item, empty);
	        if (!empty && item != null) {

	        	// Both arrays are indexed by item.ordinal(), so the enum's constants must keep
	        	// this order and number at most five; ordinal 1, for example, gives "Orthogonal"
	        	// and layout_orth_24.png. All five images are created again on every call.
	        	String[] ldrType = new String[] {"Quad", "Orthogonal", "Vertical Ladder", "Horizontal Ladder", "Full"};
	        	Image[] imgs = new Image[] {
	        			new Image("/ico/layout_quad_24.png"),
	        			new Image("/ico/layout_orth_24.png"),
	        			new Image("/ico/layout_ladv_24.png"),
	        			new Image("/ico/layout_ladh.png"),
	        			new Image("/ico/layout_full_24.png")};
	        	
		        ImageView imageView = new ImageView();
		   		imageView.setImage(imgs[item.ordinal()]);
		   		imageView.setPreserveRatio(true);
		   		imageView.setFitWidth(16);
		   		imageView.setFitHeight(16);
	        	
	        	
	            // Layout
	            HBox hbox = new HBox(imageView);
	            hbox.setSpacing(10);
	            hbox.setPadding(new Insets(0, 10, 0, 0));
	            hbox.setAlignment(Pos.CENTER_LEFT);
	            setGraphic(hbox);

	            // Layout name
	            setText(ldrType[item.ordinal()]);

	            tooltip.setText(ldrType[item.ordinal()]);
	            setTooltip(tooltip);

				// Only the brightness of 0.9 alters the icon; contrast, hue and saturation of zero
				// leave those aspects unchanged.
				ColorAdjust ca = new ColorAdjust();
				ca.setBrightness(0.9);
				ca.setContrast(0.0);
				ca.setHue(0.0);
				ca.setSaturation(0.0);
				getGraphic().setEffect(ca);

	        } else {
	            // ListView reuses cells, so an empty cell must drop the text, graphic and tooltip
	            // it showed for an earlier item.
	            setText(null);
	            setGraphic(null);
	            setTooltip(null);
	        }
	    }
}

/*
 * Renders each Seg3D in a list cell as a picture with no text: a view-position icon, with a small
 * check mark on top when the segment's data exists, stacked above a label with the position name.
 * A tooltip on the cell gives the view position and the series date-time. Empty cells clear their
 * text, graphic and tooltip.
 */
package elbelor.abus3d.ctr;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import elbelor.abus3d.seg3d.Seg3D;

class Seg3DCell extends ListCell<Seg3D> {
	/**
	 * A single tooltip per cell is kept and reused; each non-empty update only replaces its text
	 * before attaching it again.
	 */
	final Tooltip tooltip = new Tooltip(); 
	
    @Override
    public void updateItem(Seg3D seg3d, boolean empty){
        super.updateItem(seg3d, empty);
        // List cells are reused for other rows, so an empty or null item must clear all three
        // values or the previous row's icon and tooltip would stay visible.
        if(empty || seg3d == null){
            setText(null);
            setGraphic(null);
            setTooltip(null);
        } else {
        	// The image order must follow the MGViewPosition constant order, because the icon is
        	// picked by ordinal; an ordinal of 7 or more would throw
        	// ArrayIndexOutOfBoundsException.
        	Image icons[] = new Image[] { 
        			new Image("/img/UNDEFINED.png"), 
        			new Image("/img/LCC.png"),
        			new Image("/img/RCC.png"),
        			new Image("/img/LMLO.png"), 
        			new Image("/img/RMLO.png"),
        			new Image("/img/LAP.png"),
        			new Image("/img/RAP.png")
        		};
        	
        	// Icon Image
        	ImageView imageView = new ImageView();
        	// Ordinal 0 takes the first image in the array, ordinal 1 the second, and so on.
        	imageView.setImage( icons[seg3d.getSegKey().getType().ordinal()] );
    		imageView.setPreserveRatio(true);
    		imageView.setFitWidth(80);
    			
        	// Icon Image : AlreadyExist Mark (check)
        	ImageView checkDone = new ImageView();
        	// Without existing data the view gets a null image, so nothing is drawn but the node
        	// stays in the pane.
        	if(seg3d.isDataExist()) 
        		checkDone.setImage(new Image("/ico/check1_24.png"));
        	else
        		checkDone.setImage(null);
        	checkDone.setPreserveRatio(true);
        	checkDone.setFitWidth(16);
        	checkDone.setFitHeight(16);
        	
        	// Canvas
        	Pane canvas = new Pane(imageView, checkDone);
    		canvas.setPadding(new Insets(0,0,0,0));
    		canvas.setPrefSize(80,45);
        	
        	// Label Seg Type
        	Label labelType = new Label(seg3d.getSegKey().getType().toString());
    		labelType.setTextAlignment(TextAlignment.CENTER);
    		labelType.setAlignment(Pos.CENTER);
    		labelType.setFont( new Font(10));
    		
    		// Label Seg SeriesDateTime
    		Label labelDateTime = new Label(seg3d.getSegKey().getSeriesDateTime());
    		labelDateTime.setTextAlignment(TextAlignment.CENTER);
    		labelDateTime.setAlignment(Pos.CENTER);
    		labelDateTime.setFont(new Font(10));
    		
        	// VBox
        	VBox vbox = new VBox(new Node[]{canvas, labelType});
        	vbox.setSpacing(0);
        	vbox.setPadding(new Insets(5,5,5,5));
    		vbox.setAlignment(Pos.CENTER);
        
            setGraphic(vbox);
            setText(null);
            
            tooltip.setText("View Position : " + seg3d.getSegKey().getType() + " - DateTime : " + seg3d.getSegKey().getSeriesDateTime());
            setTooltip(tooltip);
        }
    }
}

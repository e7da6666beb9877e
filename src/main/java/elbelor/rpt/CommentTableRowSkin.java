/*
 * Draws a CommentTableRow's selected-row content node as a strip along the bottom of the row. The
 * max and pref heights add the node's own height, except when it is a Label or EditableLabel with
 * empty text. layoutChildren then places the node at a fixed left offset and height, measured from
 * the row's base height.
 */
package elbelor.rpt;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.skin.TableRowSkin;

public class CommentTableRowSkin<T> extends TableRowSkin<T> {
	
	// layout sizes of the comment below the row
	protected final int WHOLE_HEIGHT = 0;
    protected final int PADDING_TOP = 0;
    /**
     * Pixel offsets used by layoutChildren: the content starts 75 px from the left and 8 px above
     * the base row bottom, and is 20 px tall.
     */
    protected final int COMMENT_HEIGHT = 20;
    protected final int COMMENT_BOTTOM_GAP = 8;
    protected final int COMMENT_LEFT_GAP = 75;

    protected CommentTableRow<T> row;
    
    public CommentTableRowSkin(CommentTableRow<T> row) {
        super(row);
        this.row = row;
        // Top padding is WHOLE_HEIGHT, which is 0, and bottom padding is 2.
        row.setPadding(new Insets(WHOLE_HEIGHT, 0, 2, 0));
        // Only the content that is set when the skin is built gets added as a child here.
        if (row.getSelectedRowContent() != null) {
            getChildren().add(row.getSelectedRowContent());
        }
    }

    @Override
    protected double computeMaxHeight(double width, double topInset,
            double rightInset, double bottomInset, double leftInset) {
        final double addedHeight;
        
        // A Label with null or empty text, or an EditableLabel with empty text, adds no height, so
        // a blank comment leaves the row at its base height.
        Node n = row.getSelectedRowContent();
        if (n != null) {
            if ( (n instanceof Label && (((Label)n).getText() == null || ((Label)n).getText().isEmpty()))
            	|| (n instanceof EditableLabel && ((EditableLabel)n).getText().isEmpty()) ) {
                addedHeight = 0;
            } else {
                addedHeight = row.getSelectedRowContent().maxHeight(width);
            }
        } else {
            addedHeight = 0;
        }
        return super.computeMaxHeight(width, topInset, rightInset, bottomInset, leftInset) + addedHeight;
    }
    
    @Override
    protected double computeMinHeight(double width, double topInset,
            double rightInset, double bottomInset, double leftInset) {
        int addedHeight;        
        
        Node content = row.getSelectedRowContent();
        
        if (content != null) {
        	addedHeight = 0;
        	if( content instanceof Label) {
        		String text = ((Label) content).getText();

        		if( text == null || text != null && text.isEmpty()) {
                   	addedHeight = 0;
        		}
        	}
        	
        	if( content instanceof EditableLabel) {
        		String text = ((EditableLabel) content).getText();

        		if( text == null || text != null && text.isEmpty()) {
                   	addedHeight = 0;
        		}
        	}
        } else {
            addedHeight = 0;
        }
        
        // Top padding is WHOLE_HEIGHT minus addedHeight. Both are 0 on every path above, so the
        // min height equals the base skin's.
        row.setPadding(new Insets(WHOLE_HEIGHT - addedHeight, 0, 2, 0));
        return super.computeMinHeight(width, topInset, rightInset, bottomInset, leftInset)
                + addedHeight;
    }
    
    @Override
    protected double computePrefHeight(double width, double topInset,
            double rightInset, double bottomInset, double leftInset) {
        final double addedHeight;
        
        Node n = row.getSelectedRowContent();
        if (n != null) {
            if ( (n instanceof Label && (((Label)n).getText() == null || ((Label)n).getText().isEmpty()))
            	|| (n instanceof EditableLabel && ((EditableLabel)n).getText().isEmpty()) ) {
                addedHeight = 0;
            } else {
                addedHeight = row.getSelectedRowContent().prefHeight(width);
            }
        } else {
            addedHeight = 0;
        }
        return super.computePrefHeight(width, topInset, rightInset, bottomInset, leftInset) + addedHeight;
    }
    
    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        // Uses the base pref height, without the added content, so the content is anchored to the
        // row cells. With rowHeight 24 and y 0, the content sits at x 75, y 16, with width w - 75
        // and height 20.
        double rowHeight = super.computePrefHeight(w, snappedTopInset(), snappedRightInset(), snappedBottomInset(), snappedLeftInset());
        super.layoutChildren(x, y, w, h);
        if (row.getSelectedRowContent() != null) {
            row.getSelectedRowContent().resizeRelocate(COMMENT_LEFT_GAP, y + rowHeight - COMMENT_BOTTOM_GAP, w - COMMENT_LEFT_GAP, COMMENT_HEIGHT);
        }
    }
}

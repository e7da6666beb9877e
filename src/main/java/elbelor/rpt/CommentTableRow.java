package elbelor.rpt;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.control.TableRow;

/**
 * A TableRow that carries an extra node, drawn below the row's cells by CommentTableRowSkin. The
 * node may be null.
 */
public class CommentTableRow<T> extends TableRow<T> {
	
	private final ObjectProperty<Node> selectedRowContent;
	
	 /**
     * Creates a CommentTableRow showing the given content.
     */
	public CommentTableRow(Node selectedRowContent) {
        // The property must exist before the setter runs, because the setter writes through it.
        this.selectedRowContent = new SimpleObjectProperty<>();
        setSelectedRowContent(selectedRowContent);
    }

    /**
     * Creates a CommentTableRow without content.
     */
    public CommentTableRow() {
        this(null);
    }
    
    /**
     * Defines an actual content to show when selecting an item in the row.
     * 
     * @return SelectedRowContent property
     */
    public final ObjectProperty<Node> selectedRowContentProperty() {
        return selectedRowContent;
    }
    
    /**
     * Gets actual content to show when selecting an item in the row.
     * 
     * @return SelectedRowContent
     */
    public final Node getSelectedRowContent() {
        return selectedRowContentProperty().get();
    }
    
    /**
     * Sets actual content to show when selecting an item in the row.
     * 
     * @param selectedRowContent Node
     */
    public final void setSelectedRowContent(Node selectedRowContent) {
        // Set this before the skin is created, because the skin adds the node as a child only
        // once.
        selectedRowContentProperty().set(selectedRowContent);
    }
    
    @Override
    protected Skin<?> createDefaultSkin() {
        return new CommentTableRowSkin<>(this);
    }
}

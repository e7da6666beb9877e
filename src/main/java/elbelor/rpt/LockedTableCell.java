package elbelor.rpt;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain text cell that, with freeze, stays pinned with its column header while the table
 * scrolls horizontally (the same pinning as Editing3DCell).
 */
public class LockedTableCell<S, T> extends TableCell<S, T> {
	protected static Logger log = LoggerFactory.getLogger(LockedTableCell.class);

	/**
	 * @param freeze keeps the cell pinned while scrolling horizontally
	 */
	public LockedTableCell(boolean freeze) {
		if (freeze) {
			freezeCell(this);
		}
	}

	/**
	 * Shows the item as text; nothing for an empty cell.
	 */
	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
			setGraphic(null);
		}
		else {
			setText(item.toString());
			setGraphic(null);
		}
	}

	// keeps the cell and its column header pinned while the table scrolls horizontally
	static void freezeCell(TableCell<?, ?> cell) {
		// In the constructor the cell is not yet in a table, so this lookup runs later. Any
		// failure is logged and the cell stays unpinned.
		Platform.runLater(() ->
		{
			try {
				ScrollBar scrollBar = (ScrollBar) cell.getTableView().queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
				Region headerNode = (Region) cell.getTableView().lookup('#' + cell.getTableColumn().getId());

				CelltoFront(cell, scrollBar.getValue());

				// move the header and the cell every time the scrollbar changes
				ChangeListener<Number> listener = (ob, o, n) ->
				{
					double doubleValue = n.doubleValue();
					headerNode.setTranslateX(doubleValue);
					headerNode.toFront();

					CelltoFront(cell, doubleValue);
				};
				// the cell holds the listener, the scrollbar only a weak reference to it
				cell.getProperties().put("freezeCellScrollListener", listener);
				scrollBar.valueProperty().addListener(new WeakChangeListener<>(listener));
			} catch (Exception e) {
				log.trace("freeze cell : " + e.getMessage());
			}
		});
	}

	static void CelltoFront(TableCell<?, ?> cell, double doubleValue) {
		cell.setTranslateX(doubleValue);
		cell.toFront();

		TableRow<?> row = cell.getTableRow();
		// Content drawn by a CommentTableRow for the selected row is shifted too, so it stays
		// aligned with the pinned cell.
		if (row instanceof CommentTableRow) {
			Node node = ((CommentTableRow<?>) row).getSelectedRowContent();
			if (node != null) {
				node.setTranslateX(doubleValue);
				node.toFront();
			}
		}
	}
}

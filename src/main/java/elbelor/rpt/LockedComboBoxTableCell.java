package elbelor.rpt;

import javafx.scene.control.cell.ComboBoxTableCell;

/**
 * A combo box cell over the given items that, with freeze, stays pinned while the table scrolls
 * horizontally.
 */
public class LockedComboBoxTableCell<S, T> extends ComboBoxTableCell<S, T> {

	/**
	 * @param freeze keeps the cell pinned while scrolling horizontally
	 */
	@SafeVarargs
	public LockedComboBoxTableCell(boolean freeze, T... items) {
		super(items);
		if (freeze) {
			LockedTableCell.freezeCell(this);
		}
	}
}

package elbelor.rpt;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.Callback;

/**
 * A check box cell that, with freeze, stays pinned while the table scrolls horizontally.
 */
public class LockedCheckBoxTableCell<S, T> extends CheckBoxTableCell<S, T> {

	/**
	 * @param selectedProp maps a row index to the property the check box shows and sets
	 * @param freeze keeps the cell pinned while scrolling horizontally
	 */
	public LockedCheckBoxTableCell(Callback<Integer, ObservableValue<Boolean>> selectedProp, boolean freeze) {
		super(selectedProp);
		if (freeze) {
			LockedTableCell.freezeCell(this);
		}
	}
}

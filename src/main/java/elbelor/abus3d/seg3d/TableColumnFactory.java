/*
 * Wires JavaFX table columns to row models: a check-box column reads each row's boolean property,
 * a header check box sets every row at once and switches column editability, and an edit-commit
 * handler parses cell text into an enum and stores it on the row. The checkedRows map is shared by
 * the first two setups, so both act on the same property per row.
 */
package elbelor.abus3d.seg3d;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.Callback;

public class TableColumnFactory {
	// Properties that already carry the setter listener, so re-rendering a row adds no second one.
	private static final Set<BooleanProperty> listenedProperties = Collections.newSetFromMap(new WeakHashMap<>());
	public static <T> void setupCheckBoxColumn(TableColumn<T, Boolean> column, TableView<T> tableView, CheckBox checkedAllCheckBox, Function<T, BooleanProperty> propertyGetter, BiConsumer<T, SimpleBooleanProperty> propertySetter, Map<T, BooleanProperty> checkedRows) {
		// Called with a row index whenever a cell needs its value. The returned property is cached
		// in checkedRows, and propertyGetter supplies it the first time that row is seen.
		column.setCellFactory(CheckBoxTableCell.forTableColumn((Callback<Integer, ObservableValue<Boolean>>) rowIndex -> {
			final T model = tableView.getItems().get(rowIndex);
			final BooleanProperty property = propertyGetter.apply(model);
			// add returns false when the property is already present, so each property gets only
			// one listener. Weak keys let properties that are no longer used drop out of the set.
			if (listenedProperties.add(property)) {
				property.addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
					// Each change passes the setter a new property that holds the new value.
					propertySetter.accept(model, new SimpleBooleanProperty(newValue));
				});
			}

			final boolean chk = checkedAllCheckBox.isSelected();
			column.setEditable(chk);
			// While the header box is cleared, rendering a row forces that row unchecked.
			if (!chk) {
				property.set(false);
			}

			return (ObservableValue<Boolean>) checkedRows.computeIfAbsent(model, p -> propertyGetter.apply(model));
		}));
	}

	public static <T> void setupCheckAllAction(TableColumn<T, Boolean> column, TableView<T> tableView, CheckBox checkedAllCheckBox, Function<T, BooleanProperty> propertyGetter, Map<T, BooleanProperty> checkedRows) {
		checkedAllCheckBox.setOnAction(e -> {
			final boolean chk = checkedAllCheckBox.isSelected();
			// computeIfAbsent also creates entries for rows that were never rendered, so later
			// cell callbacks find the same property.
			tableView.getItems().forEach(p -> checkedRows.computeIfAbsent(p, check -> propertyGetter.apply(check)).set(chk));
			column.setEditable(chk);
		});
		column.setGraphic(checkedAllCheckBox);
	}
	
	public static <T, E extends Enum<E>> void setupEnumEditCommit(TableColumn<T, String> column, Function<String, E> enumParser, BiConsumer<T, E> modelSetter, Function<Integer, T> rowIndexGetter) {
		column.setOnEditCommit(event -> {
			final String newValue = event.getNewValue();
			// The caller's getter maps the edited cell's row index to its model.
			final T model = rowIndexGetter.apply(event.getTablePosition().getRow());
			final E enumValue = enumParser.apply(newValue);
			modelSetter.accept(model, enumValue);
		});
	}
}

/*
 * Table cell for string columns of Mass3DModel rows, whose display depends on the column type.
 * Position text is parsed and only its text part is shown. Category text becomes a ShapeCategory
 * graphic, falling back to parsed text if that fails. Size text is reformatted. Editing swaps in a
 * TextField that commits on Enter, on loss of focus, and on cancel when its text is not blank. An
 * optional freeze keeps the cell and its column header at a fixed visible position during
 * horizontal scrolling, using a listener registered later on the FX thread.
 */
package elbelor.abus3d.seg3d;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

import elbelor.cmn.Enums;
import elbelor.etc.Pair;
import elbelor.ocr.OCRParsingUtil;
import elbelor.rpt.CommentTableRow;
import elbelor.rpt.ShapeCategory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * *{@code Abus3D Table의 editing cell}*
 * 
 */
public class Editing3DCell extends TableCell<Mass3DModel, String> {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * A new field is created on each startEdit, and the field stays null until the first edit.
	 */
	private TextField textField;
	private ColumnType columnType = ColumnType.None;
	/**
	 * The scroll bar holds this listener only through a WeakChangeListener, so this field is the
	 * strong reference that keeps it alive; without it the listener could be collected and the
	 * cell would stop following the scroll.
	 */
	private ChangeListener<Number> scrollListener;

	public enum ColumnType {
		None, Positon, Category, CategoryAI, Size
	}

	Editing3DCell() {

	}

	public Editing3DCell(ColumnType type) {
		this();

		setColumnType(type);
	}

	public Editing3DCell(ColumnType type, ObservableList<Mass3DModel> data)
	{
		this();

		setColumnType(type);
	}

	/**
	 * @param freeze keeps the cell pinned while scrolling horizontally
	 */

	public Editing3DCell(boolean freeze) {
		if (freeze) {
			freezeCell();
		}
	}

	public Editing3DCell(ColumnType type, boolean freeze) {
		this(type);

		if (freeze) {
			freezeCell();
		}
	}

	public Editing3DCell(ColumnType type, ObservableList<Mass3DModel> data, boolean freeze)
	{
		this(type, data);

		if (freeze) {
			freezeCell();
		}
	}

	@Override
	public void startEdit() {

		// Empty cells never enter edit mode.
		if (isEmpty()) {
			return;
		}
		super.startEdit();

		createTextField();
		setText(null);
		setGraphic(textField);
		textField.selectAll();
		textField.requestFocus();
	}

	@Override
	public void cancelEdit() {
		// Non-blank typed text is committed rather than discarded, so cancelling still saves the
		// edit; only blank text reverts to the stored item.
		if (!textField.getText().isBlank()) {
			updateSelected(true);
			commitEdit(textField.getText());
		}
		else {
			super.cancelEdit();
			String text = getString();
			setText(text);
			setGraphic(null);
		}
	}

	@Override
	public void updateItem(String item, boolean empty) {
		// Rendering follows the editing state: empty cells clear the graphic, editing cells show
		// the refreshed field, and other cells are formatted by columnType.
		super.updateItem(item, empty);
		if (empty) {
			setText(item);
			setGraphic(null);
		}
		else {
			if (isEditing()) {
				if (textField != null) {
					textField.setText(getString());
				}
				setText(null);
				setGraphic(textField);
			}
			else {

				String text = getString();
				if (columnType == ColumnType.Positon) {
					// OCRParsingUtil.Position returns a pair, and only its first element (getK) is
					// displayed.
					Pair<String, Enums.Category> result = OCRParsingUtil.Position(text);
					setText(result.getK());
					setGraphic(null);
				}
				else if (columnType == ColumnType.Category || columnType == ColumnType.CategoryAI) {
					// If Category.getType or ShapeCategory throws, the exception is logged and the
					// cell shows the OCRParsingUtil.Category text instead.
					try {
						Enums.Category cat = Enums.Category.getType(text);
						ShapeCategory shape = new ShapeCategory(cat);
						// The row's selection state is passed on so the shape draws to match it.
						shape.setIsSelected(isSelected());
						setGraphic(shape);
						setText(null);

					} catch (Exception e) {
						log.trace("category : " + e.getMessage());
						e.printStackTrace();
						setText(OCRParsingUtil.Category(text));
						setGraphic(null);
					}
				}
				else if (columnType == ColumnType.Size) {
					// Size일 때 추가
					setText(OCRParsingUtil.Size(text, false));
					setGraphic(null);
				}
				else {
					setText(text);
					setGraphic(null);
				}
				// Styling runs only for non-editing, non-empty cells, after the text or graphic
				// has been set.
				alertCheckText();
			}
		}

	}

	private void createTextField() {
		String text = getString();
		textField = new TextField(text);
		// The field is narrowed by the graphic gap on both sides, e.g. a 100 px cell with a 4 px
		// gap gives a minimum width of 92.
		textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
		textField.setOnAction((evt) ->
		{
			commitEdit(textField.getText());
		});
		// Committing on focus loss means clicking elsewhere saves the edit instead of dropping it.
		textField.focusedProperty().addListener((observable, oldValue, newValue) ->
		{
			if (!newValue) {
				commitEdit(textField.getText());
			}
		});
	}

	private void alertCheckText() {
		// Every column type is checked by first parsing the cell text the same way updateItem
		// displays it, and the style is taken from Table3DMaker.style.
		String style = Table3DMaker.style;
		if (columnType == ColumnType.Positon) {
			String positionText = getString();
			if (
			OCRParsingUtil.PositionDistance(positionText) != -1 &&
					OCRParsingUtil.PositionDir(positionText) != -1
			) {
				setStyle(style);
			}
			else {
				setStyle(style);
			}
		}
		else if (columnType == ColumnType.Size) {
			String sizeText = getString();
			sizeText = OCRParsingUtil.Size(sizeText, false);
			if (sizeText.isBlank()) {
				setStyle(style);
			}
			else {
				setStyle(style);
			}
		}
		else if (columnType == ColumnType.Category) {
			String categoryText = getString();
			categoryText = OCRParsingUtil.Category(categoryText);
			if (categoryText.isBlank()) {
				setStyle(style);
			}
			else {
				setStyle(style);
			}
		}
		else {
			String text = getString();
			if (text.isBlank()) {
				setStyle(style);
			}
			else {
				setStyle(style);
			}
		}
	}

	private String getString() {
		// A null item is treated as an empty string, so the parsers and the isBlank checks never
		// receive null.
		return getItem() == null ? "" : getItem();
	}

	private void setColumnType(ColumnType type) {
		this.columnType = type;
	}

	// keeps the cell and its column header pinned while the table scrolls horizontally
	private void freezeCell() {
		// The work is deferred with runLater because getTableView and getTableColumn may not be
		// set while the cell is being constructed. Any failure is only logged, which leaves the
		// cell unpinned.
		Platform.runLater(() ->
		{
			try {
				// The header is found by looking up '#' plus the column id, so the column needs an
				// id that matches its header node.
				ScrollBar scrollBar = (ScrollBar) getTableView().queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
				// get the header node
				Region headerNode = (Region) getTableView().lookup('#' + getTableColumn().getId());
				// get the current scroll position

				double scrollValue = scrollBar.getValue();
				// position actualNode as it should be

				CelltoFront(scrollValue);

				// now register a listener to move the node everytime the
				// scrollbar
				// changes
				scrollListener = (ob, o, n) ->
				{
					double doubleValue = n.doubleValue();
					// Translating by the scroll value cancels the horizontal scroll offset, and
					// toFront keeps the node drawn above the cells that slide beneath it.
					headerNode.setTranslateX(doubleValue);
					headerNode.toFront();

					CelltoFront(doubleValue);
				};
				scrollBar.valueProperty().addListener(new WeakChangeListener<>(scrollListener));
			} catch (Exception e) {
				log.trace("freeze cell : " + e.getMessage());
				e.printStackTrace();
			}
		});
	}

	/**
	 * The selected-row content of a CommentTableRow is moved together with the cell so it stays
	 * aligned with the pinned column.
	 */
	private void CelltoFront(double doubleValue) {
		this.setTranslateX(doubleValue);
		this.toFront();

		TableRow<?> row = this.getTableRow();
		if (row instanceof CommentTableRow) {
			Node node = ((CommentTableRow) this.getTableRow()).getSelectedRowContent();
			if (node != null) {
				node.setTranslateX(doubleValue);
				node.toFront();
			}
		}
	}
}

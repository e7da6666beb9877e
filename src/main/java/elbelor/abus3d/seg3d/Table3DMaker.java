/*
 * Builds and wires a JavaFX TableView of Mass3DModel rows. The table comes in through setMassTable
 * and the columns through the setters and setSegmentIDColumn. Once every column and the table are
 * set, init installs cell factories, init2 installs value factories and the shared style, and
 * init3 installs edit-commit handlers, header check-all boxes and editable flags. Edits are
 * written to the Mass3DModel at the same row index in the Seg3DSet singleton's mass list, so the
 * table items must stay in that list's order. Per-row check state lives in maps from each row
 * model to that model's own BooleanProperty, which updateChecked rebuilds from the current items.
 */
package elbelor.abus3d.seg3d;

import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import elbelor.cmn.Enums;
import elbelor.etc.Pair;
import elbelor.ocr.OCRParsingUtil;
import elbelor.rpt.LockedCheckBoxTableCell;
import elbelor.rpt.LockedComboBoxTableCell;
import elbelor.rpt.LockedTableCell;
import elbelor.rpt.TissueWindow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Table3DMaker
{
    /*
* cell , table css 설정
*/
    public static String style = "-fx-background-color: #202020;" + "-fx-text-fill: white;" + "-fx-alignment: TOP-CENTER;";
    // Logger SetUp
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    
    /**
     * Set to true by the modifiable-category edit commit in init3 and never set back to false
     * here. Calling set(true) on a property that is already true fires no change event, so a
     * listener only reacts again after other code resets the property to false.
     */
    protected BooleanProperty redrawBreastQuadrants = new SimpleBooleanProperty(false);
    
//	테이블 관련 필드 
    // 읽기전용으로 설정
    boolean freeze = false;
    
    /**
     * Set by setMassTable. The cell factories, header handlers and updateChecked read this field
     * when they run, so it must be set before any cell is built or any header box is clicked.
     */
    protected TableView<Mass3DModel> massTable = null;
    
    /**
     * Every column field stays null until its setter runs. init, init2 and init3 call methods on
     * each column without a null check, so all of them must be supplied first or those calls throw
     * NullPointerException.
     */
    protected TableColumn<Mass3DModel, String> tableIndexColumn = null;
    protected TableColumn<Mass3DModel, Boolean> lineColumnCheck = null;
    protected TableColumn<Mass3DModel, String> lineComment = null;
    
    protected TableColumn<Mass3DModel, String> segIDColumn = null;
    protected TableColumn<Mass3DModel, String> natureColumn = null;
    protected TableColumn<Mass3DModel, String> positionColumn = null;
    protected TableColumn<Mass3DModel, String> sizeColumn = null;
    protected TableColumn<Mass3DModel, String> modifiableCategoryColumn = null;
    protected TableColumn<Mass3DModel, String> categoryColumn = null;
    
    protected TableColumn<Mass3DModel, String> echopatternColumn = null;
    protected TableColumn<Mass3DModel, String> shapeColumn = null;
    protected TableColumn<Mass3DModel, String> orientationColumn = null;
    protected TableColumn<Mass3DModel, String> marginColumn = null;
    protected TableColumn<Mass3DModel, String> lesionBoundaryColumn = null;
    protected TableColumn<Mass3DModel, String> acousticPosteriorColumn = null;
    protected TableColumn<Mass3DModel, String> surroundingTissueColumn = null;
    protected TableColumn<Mass3DModel, String> calcificationsColumn = null;
    protected TableColumn<Mass3DModel, String> lymphNodesColumn = null;
    protected TableColumn<Mass3DModel, String> vascularityColumn = null;
    
    /**
     * Boolean columns paired one to one with the attribute columns above. Each row's value is the
     * model's own *_B property, and the column is editable only while the matching header box is
     * selected.
     */
    protected TableColumn<Mass3DModel, Boolean> echopatternColumnCheck = null;
    protected TableColumn<Mass3DModel, Boolean> shapeColumnCheck = null;
    protected TableColumn<Mass3DModel, Boolean> orientationColumnCheck = null;
    protected TableColumn<Mass3DModel, Boolean> marginColumnCheck = null;
    protected TableColumn<Mass3DModel, Boolean> lesionBoundaryColumnCheck = null;
    protected TableColumn<Mass3DModel, Boolean> acousticPosteriorColumnCheck = null;
    protected TableColumn<Mass3DModel, Boolean> surroundingTissueColumnCheck = null;
    protected TableColumn<Mass3DModel, Boolean> calcificationsColumnCheck = null;
    protected TableColumn<Mass3DModel, Boolean> lymphNodesColumnCheck = null;
    protected TableColumn<Mass3DModel, Boolean> vascularityColumnCheck = null;

    /**
     * Header check-all boxes, placed as column graphics in init3. Their selection sets the flag of
     * every row and decides whether the paired check column is editable.
     */
    protected CheckBox echoPatternColumnsCheckedAll = new CheckBox();
    protected CheckBox shapeColumnCheckedAll = new CheckBox();
    protected CheckBox orientationColumnCheckedAll = new CheckBox();
    protected CheckBox marginColumnCheckedAll = new CheckBox();
    protected CheckBox lesionBoundaryColumnCheckedAll = new CheckBox();
    protected CheckBox acousticPosteriorColumnCheckedAll = new CheckBox();
    protected CheckBox surroundingTissueColumnCheckedAll = new CheckBox();
    protected CheckBox calcificationsColumnCheckedAll = new CheckBox();
    protected CheckBox lymphNodesColumnCheckedAll = new CheckBox();
    protected CheckBox vascularityColumnCheckedAll = new CheckBox();
    
    /**
     * Maps each row model to its own getChecked() property, so toggling a line check writes
     * straight into the model. Entries for items removed from the table stay here until
     * updateChecked rebuilds the map.
     */
    Map<Mass3DModel, BooleanProperty> checkedRows = new HashMap<>();
    
    /**
     * Per-column caches of each row model's *_B property. The cell factories and header handlers
     * fill them lazily with computeIfAbsent, and updateChecked rebuilds them from the current
     * items.
     */
    Map<Mass3DModel, BooleanProperty> echoPatternColumnsCheckedRows = new HashMap<>();
    Map<Mass3DModel, BooleanProperty> shapeColumnCheckedRows = new HashMap<>();
    Map<Mass3DModel, BooleanProperty> orientationColumnCheckedRows = new HashMap<>();
    Map<Mass3DModel, BooleanProperty> marginColumnCheckedRows = new HashMap<>();
    Map<Mass3DModel, BooleanProperty> lesionBoundaryColumnCheckedRows = new HashMap<>();
    Map<Mass3DModel, BooleanProperty> acousticPosteriorColumnCheckedRows = new HashMap<>();
    Map<Mass3DModel, BooleanProperty> surroundingTissueColumnCheckedRows = new HashMap<>();
    Map<Mass3DModel, BooleanProperty> calcificationsColumnCheckedRows = new HashMap<>();
    Map<Mass3DModel, BooleanProperty> lymphNodesColumnCheckedRows = new HashMap<>();
    Map<Mass3DModel, BooleanProperty> vascularityColumnCheckedRows = new HashMap<>();

    public Table3DMaker(boolean _freeze)
    {
        // Fixed for the life of this object. It only reaches cells built from LockedTableCell,
        // LockedCheckBoxTableCell, LockedComboBoxTableCell and Editing3DCell. The plain
        // ComboBoxTableCell and CheckBoxTableCell columns never see it.
        freeze = _freeze;
    }

    /**
     * 카테고리가 바뀌면 유방 사분면 다시 그리기 위한 변수
     * 
     * @return BooleanProperty
     */
    public BooleanProperty getRedrawBreastQuadrants()
    {
        return redrawBreastQuadrants;
    }      
       
    public TableView<Mass3DModel> getSpecial3DTable()
    {
        // Returns the table given to setMassTable, or null before that call. The comment buttons
        // and the tissue popup use this getter to refresh the table and to find its position on
        // screen.
        return massTable;
    }

    public TableColumn<Mass3DModel, String> getTableIndexColumn()
    {
        return tableIndexColumn;
    }

    public void setTableIndexColumn(TableColumn<Mass3DModel, String> tableIndexColumn)
    {
        // Only stores the column. Cell factories are attached when init runs and value factories
        // when init2 runs, so a column replaced after that gets neither.
        this.tableIndexColumn = tableIndexColumn;
    }

    public TableColumn<Mass3DModel, Boolean> getLineColumnCheck()
    {
        return lineColumnCheck;
    }

    public void setLineColumnCheck(TableColumn<Mass3DModel, Boolean> lineColumnCheck)
    {
        this.lineColumnCheck = lineColumnCheck;
    }

    public TableColumn<Mass3DModel, String> getLineComment()
    {
        return lineComment;
    }

    public void setLineComment(TableColumn<Mass3DModel, String> lineComment)
    {
        this.lineComment = lineComment;
    }

    public TableColumn<Mass3DModel, String> getNatureColumn()
    {
        return natureColumn;
    }

    public void setNatureColumn(TableColumn<Mass3DModel, String> natureColumn)
    {
        this.natureColumn = natureColumn;
    }

    public TableColumn<Mass3DModel, String> getPositionColumn()
    {
        return positionColumn;
    }

    public void setPositionColumn(TableColumn<Mass3DModel, String> positionColumn)
    {
        this.positionColumn = positionColumn;
    }

    public TableColumn<Mass3DModel, String> getSizeColumn()
    {
        return sizeColumn;
    }

    public void setSizeColumn(TableColumn<Mass3DModel, String> sizeColumn)
    {
        this.sizeColumn = sizeColumn;
    }

    public TableColumn<Mass3DModel, String> getModifiableCategoryColumn()
    {
        return modifiableCategoryColumn;
    }

    public void setModifiableCategoryColumn(TableColumn<Mass3DModel, String> modifiableCategoryColumn)
    {
        this.modifiableCategoryColumn = modifiableCategoryColumn;
    }

    public TableColumn<Mass3DModel, String> getCategoryColumn()
    {
        return categoryColumn;
    }

    public void setCategoryColumn(TableColumn<Mass3DModel, String> categoryColumn)
    {
        this.categoryColumn = categoryColumn;
    }

    public TableColumn<Mass3DModel, String> getEchopatternColumn()
    {
        return echopatternColumn;
    }

    public void setEchopatternColumn(TableColumn<Mass3DModel, String> echopatternColumn)
    {
        this.echopatternColumn = echopatternColumn;
    }

    public TableColumn<Mass3DModel, String> getShapeColumn()
    {
        return shapeColumn;
    }

    public void setShapeColumn(TableColumn<Mass3DModel, String> shapeColumn)
    {
        this.shapeColumn = shapeColumn;
    }

    public TableColumn<Mass3DModel, String> getOrientationColumn()
    {
        return orientationColumn;
    }

    public void setOrientationColumn(TableColumn<Mass3DModel, String> orientationColumn)
    {
        this.orientationColumn = orientationColumn;
    }

    public TableColumn<Mass3DModel, String> getMarginColumn()
    {
        return marginColumn;
    }

    public void setMarginColumn(TableColumn<Mass3DModel, String> marginColumn)
    {
        this.marginColumn = marginColumn;
    }

    public TableColumn<Mass3DModel, String> getLesionBoundaryColumn()
    {
        return lesionBoundaryColumn;
    }

    public void setLesionBoundaryColumn(TableColumn<Mass3DModel, String> lesionBoundaryColumn)
    {
        this.lesionBoundaryColumn = lesionBoundaryColumn;
    }

    public TableColumn<Mass3DModel, String> getAcousticPosteriorColumn()
    {
        return acousticPosteriorColumn;
    }

    public void setAcousticPosteriorColumn(TableColumn<Mass3DModel, String> acousticPosteriorColumn)
    {
        this.acousticPosteriorColumn = acousticPosteriorColumn;
    }

    public TableColumn<Mass3DModel, String> getSurroundingTissueColumn()
    {
        return surroundingTissueColumn;
    }

    public void setSurroundingTissueColumn(TableColumn<Mass3DModel, String> surroundingTissueColumn)
    {
        this.surroundingTissueColumn = surroundingTissueColumn;
    }

    public TableColumn<Mass3DModel, String> getCalcificationsColumn()
    {
        return calcificationsColumn;
    }

    public void setCalcificationsColumn(TableColumn<Mass3DModel, String> calcificationsColumn)
    {
        this.calcificationsColumn = calcificationsColumn;
    }

    public TableColumn<Mass3DModel, String> getLymphNodesColumn()
    {
        return lymphNodesColumn;
    }

    public void setLymphNodesColumn(TableColumn<Mass3DModel, String> lymphNodesColumn)
    {
        this.lymphNodesColumn = lymphNodesColumn;
    }

    public TableColumn<Mass3DModel, String> getVascularityColumn()
    {
        return vascularityColumn;
    }

    public void setVascularityColumn(TableColumn<Mass3DModel, String> vascularityColumn)
    {
        this.vascularityColumn = vascularityColumn;
    }

    public TableColumn<Mass3DModel, Boolean> getEchopatternColumnCheck()
    {
        return echopatternColumnCheck;
    }

    public void setEchopatternColumnCheck(TableColumn<Mass3DModel, Boolean> echopatternColumnCheck)
    {
        this.echopatternColumnCheck = echopatternColumnCheck;
    }

    public TableColumn<Mass3DModel, Boolean> getShapeColumnCheck()
    {
        return shapeColumnCheck;
    }

    public void setShapeColumnCheck(TableColumn<Mass3DModel, Boolean> shapeColumnCheck)
    {
        this.shapeColumnCheck = shapeColumnCheck;
    }

    public TableColumn<Mass3DModel, Boolean> getOrientationColumnCheck()
    {
        return orientationColumnCheck;
    }

    public void setOrientationColumnCheck(TableColumn<Mass3DModel, Boolean> orientationColumnCheck)
    {
        this.orientationColumnCheck = orientationColumnCheck;
    }

    public TableColumn<Mass3DModel, Boolean> getMarginColumnCheck()
    {
        return marginColumnCheck;
    }

    public void setMarginColumnCheck(TableColumn<Mass3DModel, Boolean> marginColumnCheck)
    {
        this.marginColumnCheck = marginColumnCheck;
    }

    public TableColumn<Mass3DModel, Boolean> getLesionBoundaryColumnCheck()
    {
        return lesionBoundaryColumnCheck;
    }

    public void setLesionBoundaryColumnCheck(TableColumn<Mass3DModel, Boolean> lesionBoundaryColumnCheck)
    {
        this.lesionBoundaryColumnCheck = lesionBoundaryColumnCheck;
    }

    public TableColumn<Mass3DModel, Boolean> getAcousticPosteriorColumnCheck()
    {
        return acousticPosteriorColumnCheck;
    }

    public void setAcousticPosteriorColumnCheck(TableColumn<Mass3DModel, Boolean> acousticPosteriorColumnCheck)
    {
        this.acousticPosteriorColumnCheck = acousticPosteriorColumnCheck;
    }

    public TableColumn<Mass3DModel, Boolean> getSurroundingTissueColumnCheck()
    {
        return surroundingTissueColumnCheck;
    }

    public void setSurroundingTissueColumnCheck(TableColumn<Mass3DModel, Boolean> surroundingTissueColumnCheck)
    {
        this.surroundingTissueColumnCheck = surroundingTissueColumnCheck;
    }

    public TableColumn<Mass3DModel, Boolean> getCalcificationsColumnCheck()
    {
        return calcificationsColumnCheck;
    }

    public void setCalcificationsColumnCheck(TableColumn<Mass3DModel, Boolean> calcificationsColumnCheck)
    {
        this.calcificationsColumnCheck = calcificationsColumnCheck;
    }

    public TableColumn<Mass3DModel, Boolean> getLymphNodesColumnCheck()
    {
        return lymphNodesColumnCheck;
    }

    public void setLymphNodesColumnCheck(TableColumn<Mass3DModel, Boolean> lymphNodesColumnCheck)
    {
        this.lymphNodesColumnCheck = lymphNodesColumnCheck;
    }

    public TableColumn<Mass3DModel, Boolean> getVascularityColumnCheck()
    {
        return vascularityColumnCheck;
    }

    public void setVascularityColumnCheck(TableColumn<Mass3DModel, Boolean> vascularityColumnCheck)
    {
        this.vascularityColumnCheck = vascularityColumnCheck;
    }
        
    public void setMassTable(TableView<Mass3DModel> massTable)
    {
        // Must run before init3 and before the first cell is bound, because the factories and
        // handlers look up rows through this table's items.
        this.massTable = massTable;
    }
    
    // getter setter

    /**
     * Segment 3D Table 에서 Segment ID Column 설정
     */
    public void setSegmentIDColumn(TableColumn<Mass3DModel, String> segIDColumn)
    {
        // The only way to supply segIDColumn, which has no getter. init and init2 both configure
        // it.
        this.segIDColumn = segIDColumn;
    }

    /**
     * Segment 3D Table 에서 echo_pattern_B 체크박스 설정
     */
    public boolean getEchoPatternColumnsCheckAll()
    {
        // Reports the header box state, which the echo-pattern cell factory also reads each time
        // it binds a row.
        return echoPatternColumnsCheckedAll.isSelected();
    }

    public void setEchoPatternColumnsCheckAll(boolean s)
    {
        // Changes only the box. setSelected fires no action event, so the header handler from
        // init3 does not run. Row flags follow only when cells are rebuilt: at that point the cell
        // factory clears them and locks the column while the box is clear.
        echoPatternColumnsCheckedAll.setSelected(s);
    }

    /**
     * Segment 3D Table 에서 shape_B 체크박스 설정
     */
    public boolean getShapeColumnCheckedAll()
    {
        return shapeColumnCheckedAll.isSelected();
    }

    public void setShapeColumnCheckedAll(boolean s)
    {
        // Same behaviour as the echo-pattern setter: the box changes without running its onAction
        // handler, and rows catch up on the next cell rebuild.
        shapeColumnCheckedAll.setSelected(s);
    }

    /**
     * Segment 3D Table 에서 orientation_B 체크박스 설정
     */
    public boolean getOrientationColumnCheckedAll()
    {
        return orientationColumnCheckedAll.isSelected();
    }

    public void setOrientationColumnCheckedAll(boolean s)
    {
        // Programmatic change only. Row flags and the column's editable state follow on the next
        // rebuild of the orientation check cells.
        orientationColumnCheckedAll.setSelected(s);
    }

    /**
     * Segment 3D Table 에서 margin_B 체크박스 설정
     */
    public boolean getMarginColumnCheckedAll()
    {
        return marginColumnCheckedAll.isSelected();
    }

    public void setMarginColumnCheckedAll(boolean s)
    {
        marginColumnCheckedAll.setSelected(s);
    }

    /**
     * Segment 3D Table 에서 lesion_boundary_B 체크박스 설정
     */
    public boolean getLesionBoundaryColumnCheckedAll()
    {
        return lesionBoundaryColumnCheckedAll.isSelected();
    }

    public void setLesionBoundaryColumnCheckedAll(boolean s)
    {
        lesionBoundaryColumnCheckedAll.setSelected(s);
    }

    /**
     * Segment 3D Table 에서 acoustic_posterior_B 체크박스 설정
     */
    public boolean getAcousticPosteriorColumnCheckedAll()
    {
        return acousticPosteriorColumnCheckedAll.isSelected();
    }

    public void setAcousticPosteriorColumnCheckedAll(boolean s)
    {
        acousticPosteriorColumnCheckedAll.setSelected(s);
    }

    /**
     * Segment 3D Table 에서 surrounding_tissue_B 체크박스 설정
     */
    public boolean getSurroundingTissueColumnCheckedAll()
    {
        return surroundingTissueColumnCheckedAll.isSelected();
    }

    public void setSurroundingTissueColumnCheckedAll(boolean s)
    {
        surroundingTissueColumnCheckedAll.setSelected(s);
    }

    /**
     * Segment 3D Table 에서 calcifications_B 체크박스 설정
     */
    public boolean getCalcificationsColumnCheckedAll()
    {
        return calcificationsColumnCheckedAll.isSelected();
    }

    public void setCalcificationsColumnCheckedAll(boolean s)
    {
        calcificationsColumnCheckedAll.setSelected(s);
    }

    /**
     * Segment 3D Table 에서 lymph_nodes_B 체크박스 설정
     */
    public boolean getLymphNodesColumnCheckedAll()
    {
        return lymphNodesColumnCheckedAll.isSelected();
    }

    public void setLymphNodesColumnCheckedAll(boolean s)
    {
        lymphNodesColumnCheckedAll.setSelected(s);
    }

    /**
     * Segment 3D Table 에서 vascularity_B 체크박스 설정
     */
    public boolean getVascularityColumnCheckedAll()
    {
        return vascularityColumnCheckedAll.isSelected();
    }

    public void setVascularityColumnCheckedAll(boolean s)
    {
        vascularityColumnCheckedAll.setSelected(s);
    }

    /**
     * 체크된 row 가 있는지 파악함.
     */
    public boolean IsCheckedRows()
    {
        // Returns at the first true value. An empty map gives false. Entries left over for rows no
        // longer in the table still count until updateChecked clears them.
        for (Map.Entry<Mass3DModel, BooleanProperty> entry : getCheckedRows().entrySet())
            if (entry.getValue().get())
                return true;

        return false;
    }

    /**
     * 어떤 row 가 체크되었는지 알기위한 Map
     */
    public Map<Mass3DModel, BooleanProperty> getCheckedRows()
    {
        return checkedRows;
    }

    public void setCheckedRows(Map<Mass3DModel, BooleanProperty> checkedRows)
    {
        // The lambdas in init and init3 read this field each time they run, so a replacement map
        // is used from then on. updateChecked clears and refills whichever map is current.
        this.checkedRows = checkedRows;
    }

    /**
     * 현재 table 에 보이는 것들과 echopattern_B 열 check 들이 연동되기위한 Map.
     */
    public Map<Mass3DModel, BooleanProperty> getEchoPatternColumnsCheckedRows()
    {
        // Shares the same property objects as the models and the echo-pattern check cells, so
        // reading a value here gives the model's live flag.
        return echoPatternColumnsCheckedRows;
    }

    public Map<Mass3DModel, BooleanProperty> getShapeColumnCheckedRows()
    {
        return shapeColumnCheckedRows;
    }

    public Map<Mass3DModel, BooleanProperty> getOrientationColumnCheckedRows()
    {
        return orientationColumnCheckedRows;
    }

    public Map<Mass3DModel, BooleanProperty> getMarginColumnCheckedRows()
    {
        return marginColumnCheckedRows;
    }

    public Map<Mass3DModel, BooleanProperty> getLesionBoundaryColumnCheckedRows()
    {
        return lesionBoundaryColumnCheckedRows;
    }

    public Map<Mass3DModel, BooleanProperty> getAcousticPosteriorColumnCheckedRows()
    {
        return acousticPosteriorColumnCheckedRows;
    }

    public Map<Mass3DModel, BooleanProperty> getSurroundingTissueColumnCheckedRows()
    {
        return surroundingTissueColumnCheckedRows;
    }

    public Map<Mass3DModel, BooleanProperty> getCalcificationsColumnCheckedRows()
    {
        return calcificationsColumnCheckedRows;
    }

    public Map<Mass3DModel, BooleanProperty> getLymphNodesColumnCheckedRows()
    {
        return lymphNodesColumnCheckedRows;
    }

    public Map<Mass3DModel, BooleanProperty> getVascularityColumnCheckedRows()
    {
        return vascularityColumnCheckedRows;
    }
    
    ///////////////////////////////////////////////////////
    // 테이블 init 1,2,3 / 읽기전용 여부에 따라 값이 달라져야 함.
    // init1 : celllFactory 설정
    // init2 : cellValueFactory 설정
    // init3 : 값 설정 (edit commit 등)
    
    public void init()
    {
        // A LockedTableCell is used so that freeze also applies to the row-number column. The
        // number itself comes from the value factory in init2.
        tableIndexColumn.setCellFactory(param -> {
            return new LockedTableCell<Mass3DModel, String>(freeze) {};
        });
        
        lineColumnCheck.setCellFactory(c -> {
            // The callback receives a row index and returns the property the checkbox binds to.
            // Caching the model's getChecked() property in checkedRows lets the header checkAll in
            // init3 and IsCheckedRows work on the same objects.
            return new LockedCheckBoxTableCell<>(
                    param -> checkedRows.computeIfAbsent(massTable.getItems().get(param), p -> p.getChecked()), freeze);
        });
        
        // Default Editing3DCell for the segment ID column. The typed factories below differ only
        // in the ColumnType they pass.
        Callback<TableColumn<Mass3DModel, String>, TableCell<Mass3DModel, String>> cellFactory = (param) -> {
            return new Editing3DCell(freeze);
        };
           
        Callback<TableColumn<Mass3DModel, String>, TableCell<Mass3DModel, String>> positionCellFactory = param ->
            {
                return new Editing3DCell(Editing3DCell.ColumnType.Positon,freeze);
            };
        
        // Built with the CategoryAI cell type and attached to categoryColumn, whose values come
        // from getMalignancy.
        Callback<TableColumn<Mass3DModel, String>, TableCell<Mass3DModel, String>> categoryCellFactory =
            param ->
            {
                return new Editing3DCell(Editing3DCell.ColumnType.CategoryAI,freeze);
            };
        
        // Built with the Category cell type and attached to modifiableCategoryColumn, whose commit
        // also triggers the quadrant redraw flag.
        Callback<TableColumn<Mass3DModel, String>, TableCell<Mass3DModel, String>> categoryCellFactory2 =
            param ->
            {
                return new Editing3DCell(Editing3DCell.ColumnType.Category,freeze);
            };
         
        
        Callback<TableColumn<Mass3DModel, String>, TableCell<Mass3DModel, String>> sizeCellFactory = param ->
            {
                return new Editing3DCell(Editing3DCell.ColumnType.Size,freeze);
            };
       
        // This cell ignores its item text. It shows one of two small buttons, chosen from the row
        // model's segment comment, and edits the comment through them.
        Callback<TableColumn<Mass3DModel, String>, TableCell<Mass3DModel, String>> commentBtnCellFactory = param ->
            {
                TableCell<Mass3DModel, String> cell = new LockedTableCell<Mass3DModel, String>(freeze)
                {
                    // Each cell instance owns one add and one remove button and shows exactly one
                    // of them at a time.
                    private final Button addbtn = new Button("+");
                    private final Button delbtn = new Button("-");
                    
                    {
                        addbtn.setMaxWidth(11);
                        addbtn.setMaxHeight(11);
                        addbtn.setOnAction(e ->
                            {
                                // The row model is looked up by the cell's current index when the
                                // button is pressed, because cells are reused for different rows
                                // as the table scrolls.
                                Mass3DModel tm = getTableView().getItems().get(this.getIndex());
                                
                                // commentBtn 클릭해서 댓글창 열리게 하면 테이블에서 해당 로우가 포커싱되게 함
                                if (massTable.getSelectionModel().getSelectedItem() != tm)
                                {
                                    // Selecting the row and moving focus to it keeps the selection
                                    // on the row whose comment changes. Focus is set by the
                                    // selected index that the selection model reports after
                                    // select.
                                    massTable.getSelectionModel().select(tm);
                                    massTable.getFocusModel().focus(massTable.getSelectionModel().getSelectedIndex());
                                }
                                // Scrolls the table back to its first column, so the horizontal
                                // position is reset after the click.
                                getTableView().scrollToColumnIndex(0);
                                
                                String strCmt = tm.getSegmentComment();
                                // An empty comment becomes a single space, which no longer counts
                                // as empty. After the refresh, updateItem therefore shows the
                                // remove button. An existing comment is kept unchanged.
                                if (strCmt.isEmpty()) strCmt = " ";
                                
                                tm.setSegmentComment(strCmt);
                                // refresh rebuilds the visible cells, so updateItem runs again and
                                // swaps the button shown in this row.
                                getSpecial3DTable().refresh();
                                log.trace("Add Comment : " + tm.getSegmentComment());
                            });
                        
                        delbtn.setMaxWidth(11);
                        delbtn.setMaxHeight(11);
                        delbtn.setOnAction(e ->
                            {
                                Mass3DModel tm = getTableView().getItems().get(this.getIndex());
                                
                                // commentBtn 클릭해서 댓글창 열리게 하면 테이블에서 해당 로우가 포커싱되게 함
                                if (massTable.getSelectionModel().getSelectedItem() != tm)
                                {
                                    massTable.getSelectionModel().select(tm);
                                    massTable.getFocusModel().focus(massTable.getSelectionModel().getSelectedIndex());
                                }
                                getTableView().scrollToColumnIndex(0);
                                
                                // Clearing to the empty string makes updateItem show the add
                                // button again after the refresh.
                                tm.setSegmentComment("");
                                getSpecial3DTable().refresh();
                            });
                    }
                    
                    @Override
                    public void updateItem(String item, boolean empty)
                    {
                        super.updateItem(item, empty);
                        // Empty rows show no button. Otherwise the choice follows the comment: ""
                        // shows the + button, while " " or any other text shows the - button.
                        if (empty) setGraphic(null);
                        else
                        {
                            Mass3DModel tm = getTableView().getItems().get(this.getIndex());
                            if (tm.getSegmentComment().isEmpty()) setGraphic(addbtn);
                            else setGraphic(delbtn);
                        }
                    }
                };
                return cell;
            };
        lineComment.setCellFactory(commentBtnCellFactory);
        segIDColumn.setCellFactory(cellFactory);
        natureColumn.setCellFactory(param -> {
            // Nature is the only combo column built with the freeze-aware LockedComboBoxTableCell.
            // Its choices are the strings of Enums.Nature.
            return new LockedComboBoxTableCell<>(freeze, Enums.Nature.getStrings());
        });              
        positionColumn.setCellFactory(positionCellFactory);
        sizeColumn.setCellFactory(sizeCellFactory);
        modifiableCategoryColumn.setCellFactory(categoryCellFactory2);
        categoryColumn.setCellFactory(categoryCellFactory);
                
        // The attribute combo columns use the plain ComboBoxTableCell. Each offers the strings of
        // its enum, and the matching commit in init3 converts the chosen string back with getType.
        echopatternColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Enums.EchoPattern.getStrings()));
        shapeColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Enums.Shape.getStrings()));
        orientationColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Enums.Orientation.getStrings()));
        marginColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Enums.Margin.getStrings()));
        lesionBoundaryColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Enums.LesionBoundary.getStrings()));
        acousticPosteriorColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Enums.AcousticPosterior.getStrings()));
        // Surrounding tissue holds a set of flags rather than one choice. This cell only shows the
        // joined text from init2 and edits the flags through a popup window.
        surroundingTissueColumn.setCellFactory(param -> {
            TableCell<Mass3DModel, String> cell = new TableCell<>()
                {
                    @Override
                    public void updateItem(String item, boolean empty)
                    {
                        super.updateItem(item, empty);
                        // Clearing both text and graphic for an empty or null item stops a reused
                        // cell from showing the previous row's text.
                        if (!empty && item != null)
                        {
                            setText(item);
                        }
                        else
                        {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
            cell.setOnMouseClicked(event ->
                {
                    // Only a double-click on an editable cell opens the popup. Single clicks are
                    // left to normal row selection.
                    if (event.getClickCount() == 2 && cell.isEditable())
                    {
                        // The TissueWindow FXML supplies both the scene root and the controller. A
                        // load failure is only logged, and the code below still runs.
                        FXMLLoader loader = TissueWindow.CreateTissueWindowLoader();
                        Parent root = null;
                        try
                        {
                            root = loader.load();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            log.trace("surrounding tissue : " + e.getMessage());
                        }
                        TissueWindow tiswin = loader.getController();
                        // The row is taken from the table's selected index, not from this cell's
                        // index. The same pos is used to read the flags from the Seg3DSet mass
                        // list and later to write them back, so that list must match the table
                        // order.
                        int pos = getSpecial3DTable().getSelectionModel().getSelectedIndex();
                        tiswin.setPos(pos);
                        EnumSet<Enums.SurroundingTissue> tissues_flags =
                                Seg3DSet.getInstance().getMass().get(pos).getSurroundingTissueFlags();
                        // The popup starts from a copy of the row's current flag set as held by
                        // the model.
                        tiswin.setTissue(tissues_flags);
                        Stage stage = new Stage();
                        // getResource returns null when the icon is not on the classpath. In that
                        // case the stage keeps its default icon and a warning is logged.
                        URL url = this.getClass().getResource("/ico/Pregnant_Icon_64.png");
                        if (url != null)
                            stage.getIcons().add(new Image(url.toExternalForm()));
                        else {
                            // 필요한 폴백 동작(로그, 대체 동작 등)
                            log.warn("Icon resource not found: /ico/Pregnant_Icon_64.png");
                        }
                        // The origin of the table parent's layout bounds is converted from this
                        // cell's local coordinates to scene coordinates, truncated to int and
                        // offset by 50 pixels. For example, a scene point of (312.7, 140.2) gives
                        // x = 312 and y = 140, placing the window at (362, 190).
                        Bounds bounds = getSpecial3DTable().getParent().getLayoutBounds();
                        Point2D coordinates = cell.localToScene(bounds.getMinX(), bounds.getMinY());
                        int x = (int) coordinates.getX();
                        int y = (int) coordinates.getY();
                        log.trace("x: " + x + " / y: " + y);
                        stage.setX(x + 50);
                        stage.setY(y + 50);
                        // initStyle must be called before show, because JavaFX rejects a style
                        // change once a stage has been shown.
                        stage.initStyle(StageStyle.UNDECORATED);
                        stage.setScene(new Scene(root));
                        stage.setTitle("Select");
                        stage.show();
                        // afterInit is called only once the stage is visible, after the flags were
                        // handed over with setTissue.
                        tiswin.afterInit();
                        // Each opening adds a listener to that window's own lostFocused property.
                        // When it turns true, the chosen flags are written to the mass captured in
                        // pos, and the table is refreshed so init2's value factory redraws the
                        // joined text.
                        tiswin.lostFocused.addListener((o, oldval, newval) ->
                            {
                                if (newval)
                                {
                                    Seg3DSet.getInstance().getMass().get(pos).setSurroundingTissueFlags(tiswin.getTissue());
                                    getSpecial3DTable().refresh();
                                }
                            });
                    }
                });
            return cell;
        });
        calcificationsColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Enums.Calcification.getStrings()));
        lymphNodesColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Enums.LymphNode.getStrings()));
        vascularityColumn.setCellFactory(ComboBoxTableCell.forTableColumn(Enums.Vascularity.getStrings()));                
     
        // 전부 read / write 가 되는 checkbox table cell 로 속성 구현함. / 열 전체 선택 /취소 기능을 추가.
        echopatternColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(param -> {
            Mass3DModel tm = massTable.getItems().get(param);
            boolean chk = echoPatternColumnsCheckedAll.isSelected();
            echopatternColumnCheck.setEditable(chk);
            if (!chk)
                tm.getEcho_pattern_B().set(false);
            // computeIfAbsent stores the model's own property on first use, so later calls return
            // the same object that the header handler sets.
            return echoPatternColumnsCheckedRows.computeIfAbsent(tm, p -> tm.getEcho_pattern_B());
        }));
        
        // Same rule as the echo-pattern column, applied to the shape flag and its header box.
        shapeColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(param -> {
            Mass3DModel tm = massTable.getItems().get(param);
            boolean chk = shapeColumnCheckedAll.isSelected();
            shapeColumnCheck.setEditable(chk);
            if (!chk)
                tm.getShape_B().set(false);
            return shapeColumnCheckedRows.computeIfAbsent(tm, p -> tm.getShape_B());
        }));
        
        // Same rule for the orientation flag: the column is locked and the flag cleared while its
        // header box is clear.
        orientationColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(param -> {
            Mass3DModel tm = massTable.getItems().get(param);
            boolean chk = orientationColumnCheckedAll.isSelected();
            orientationColumnCheck.setEditable(chk);
            if (!chk)
                tm.getOrientation_B().set(false);
            return orientationColumnCheckedRows.computeIfAbsent(tm, p -> tm.getOrientation_B());
        }));
        
        // Same rule for the margin flag.
        marginColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(param -> {
            Mass3DModel tm = massTable.getItems().get(param);
            boolean chk = marginColumnCheckedAll.isSelected();
            marginColumnCheck.setEditable(chk);
            if (!chk)
                tm.getMargin_B().set(false);
            return marginColumnCheckedRows.computeIfAbsent(tm, p -> tm.getMargin_B());
        }));
        
        // Same rule for the lesion boundary flag.
        lesionBoundaryColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(param -> {
            Mass3DModel tm = massTable.getItems().get(param);
            boolean chk = lesionBoundaryColumnCheckedAll.isSelected();
            lesionBoundaryColumnCheck.setEditable(chk);
            if (!chk)
                tm.getLesion_boundary_B().set(false);
            return lesionBoundaryColumnCheckedRows.computeIfAbsent(tm, p -> tm.getLesion_boundary_B());
        }));
        
        // Same rule for the acoustic posterior flag.
        acousticPosteriorColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(param -> {
            Mass3DModel tm = massTable.getItems().get(param);
            boolean chk = acousticPosteriorColumnCheckedAll.isSelected();
            acousticPosteriorColumnCheck.setEditable(chk);
            if (!chk)
                tm.getAcoustic_posterior_B().set(false);
            return acousticPosteriorColumnCheckedRows.computeIfAbsent(tm, p -> tm.getAcoustic_posterior_B());
        }));
        
        // Same rule for the surrounding tissue flag. Here the reset runs before setEditable, but
        // both steps finish before the property is returned.
        surroundingTissueColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(param -> {
            Mass3DModel tm = massTable.getItems().get(param);
            boolean chk = surroundingTissueColumnCheckedAll.isSelected();
            if (!chk)
                tm.getSurrounding_tissue_B().set(false);
            surroundingTissueColumnCheck.setEditable(chk);
            return surroundingTissueColumnCheckedRows.computeIfAbsent(tm, p -> tm.getSurrounding_tissue_B());
        }));
        
        // Same rule for the calcifications flag.
        calcificationsColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(param -> {
            Mass3DModel tm = massTable.getItems().get(param);
            boolean chk = calcificationsColumnCheckedAll.isSelected();
            calcificationsColumnCheck.setEditable(chk);
            if (!chk)
                tm.getCalcifications_B().set(false);
            return calcificationsColumnCheckedRows.computeIfAbsent(tm, p -> tm.getCalcifications_B());
        }));
        
        // Same rule for the lymph nodes flag.
        lymphNodesColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(param -> {
            Mass3DModel tm = massTable.getItems().get(param);
            boolean chk = lymphNodesColumnCheckedAll.isSelected();
            lymphNodesColumnCheck.setEditable(chk);
            if (!chk)
                tm.getLymph_nodes_B().set(false);
            return lymphNodesColumnCheckedRows.computeIfAbsent(tm, p -> tm.getLymph_nodes_B());
        }));
        
        // Same rule for the vascularity flag.
        vascularityColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(param -> {
            Mass3DModel tm = massTable.getItems().get(param);
            boolean chk = vascularityColumnCheckedAll.isSelected();
            vascularityColumnCheck.setEditable(chk);
            if (!chk)
                tm.getVascularity_B().set(false);
            return vascularityColumnCheckedRows.computeIfAbsent(tm, p -> tm.getVascularity_B());
        }));
        // table 에서 KeyPressed Event 설정 . 키 코드와 가로 스크롤 위치를 로그로 남김
        if (massTable != null)
        {
            // Only logs the key code and, for each horizontal scroll bar, its value and the table
            // width. It consumes no event and changes no state, so normal key navigation is
            // unaffected.
            massTable.setOnKeyPressed(new EventHandler<KeyEvent>()
            {
                
                @Override
                public void handle(KeyEvent event)
                {
                    log.trace("Event chk: " + event.getCode());
                    // lookupAll finds every node with the scroll-bar style class in the table's
                    // subtree. The instanceof check keeps only real ScrollBar controls before
                    // their orientation is read.
                    for (Node n : massTable.lookupAll(".scroll-bar"))
                    {
                        if (n instanceof ScrollBar)
                        {
                            ScrollBar bar = (ScrollBar) n;
                            if (bar.getOrientation().equals(Orientation.HORIZONTAL))
                            {
                                log.trace("bar.getValue(): " + bar.getValue() + " / width: " + massTable.getWidth());
                            }
                        }
                    }
                }
            });
        }
    }
    
    public void init2()                                
    {
                
        tableIndexColumn.setCellValueFactory(cellData ->
        {
            // The number is the item's position in the current items list plus one, so the third
            // item shows "3". An item that indexOf cannot find shows "0". The number is derived
            // from position, not stored in the model.
            String num = Integer.toString(massTable.getItems().indexOf(cellData.getValue()) + 1);
            return new SimpleStringProperty(num);
        });
        
        // Text columns wrap a fresh SimpleStringProperty around the current value, so a model
        // change shows up only after the table is refreshed.
        segIDColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getSegIDString()));
        natureColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getNature().toString()));
        // The stored position text is normalised through OCRParsingUtil.Position, and only its
        // text part, getK, is shown. The category part of the pair is used by the position commit
        // in init3.
        positionColumn.setCellValueFactory(cellData -> new SimpleStringProperty(OCRParsingUtil.Position(cellData.getValue().getPosition().get()).getK()));
        // Size returns the model's own property instead of a snapshot copy. The cell therefore
        // follows that property until the model replaces it through setSizeAsMm_UserDefined.
        sizeColumn.setCellValueFactory(cellData -> cellData.getValue().getSizeAsMm_UserDefined());
        modifiableCategoryColumn
                .setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getModifiableCategory().toString()));
        // The displayed value comes from getMalignancy, while this column's commit in init3 stores
        // through setCategory.
        categoryColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getMalignancy().toString()));
        
        echopatternColumn
                .setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getEchoPattern().toString()));
        shapeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getShape().toString()));
        orientationColumn
                .setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOrientation().toString()));
        marginColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getMargin().toString()));
        lesionBoundaryColumn
                .setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getLesionBoundary().toString()));
        acousticPosteriorColumn
                .setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getAcousticPosterior().toString()));
        // Shows the model's joined text for its surrounding tissue flags, which the popup in init
        // edits.
        surroundingTissueColumn
                .setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getSurroundingTissueString()));
        calcificationsColumn
                .setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getCalcifications().toString()));
        lymphNodesColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getLymphNodes().toString()));
        vascularityColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getVascularity().toString()));
                                
        // The check columns bind straight to each model's *_B property, the same object cached in
        // the per-column maps. The checkbox, the header handler and the model therefore share one
        // state.
        echopatternColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getEcho_pattern_B());
        shapeColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getShape_B());
        orientationColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getOrientation_B());
        marginColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getMargin_B());
        lesionBoundaryColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getLesion_boundary_B());
        acousticPosteriorColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getAcoustic_posterior_B());
        surroundingTissueColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getSurrounding_tissue_B());
        calcificationsColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getCalcifications_B());
        lymphNodesColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getLymph_nodes_B());
        vascularityColumnCheck.setCellValueFactory(cellData -> cellData.getValue().getVascularity_B());
        
       
        // Styles only the columns directly in the table's column list. Nested child columns are
        // not visited.
        paintAllColumns(massTable.getColumns());

    }
    
    // 여기서 Edit commit 설정이랑 check 열 header 체크박스, Editable 설정을 한다.
    public void init3()
    {
        
        // Sorting is turned off on the row-number column because its values come from list
        // position, not from row data.
        tableIndexColumn.setSortable(false);
                        
        // Header box for the line-check column. Selecting it sets the checked property of every
        // current row to true. Clearing it sets every property in checkedRows to false, including
        // entries for rows no longer in the table.
        CheckBox checkAll = new CheckBox();
        checkAll.setOnAction(e -> {
            if (checkAll.isSelected())
            {
                massTable.getItems().forEach(p -> {
                    // computeIfAbsent adds rows that have never been drawn, so off-screen rows are
                    // checked too.
                    checkedRows.computeIfAbsent(p, check -> check.getChecked()).set(true);
                });
            }
            else checkedRows.values().stream().forEach(checked -> checked.set(false));
        });
        lineColumnCheck.setGraphic(checkAll);        
        // Edit commits look up the model by table row index in the Seg3DSet mass list, not through
        // the event's row value. The table must list the masses in that list's order.
        natureColumn.setOnEditCommit(t ->
            {
                String newValue = t.getNewValue();
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                // The chosen string is converted back with Enums.Nature.getType, the inverse of
                // the strings offered by the combo cell.
                m.setNature(Enums.Nature.getType(newValue));
            });
        
        positionColumn.setOnEditCommit(t ->
            {
                
                String newValue = t.getNewValue();
                // Parses the typed text into a pair of normalised position text and a category.
                Pair<String, Enums.Category> resPos = OCRParsingUtil.Position(newValue);
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                
                // A parsed category other than C0 updates both the position and the modifiable
                // category. Otherwise the category is left alone, and only the position text may
                // be replaced with the parsed form.
                if (resPos.getV() != Enums.Category.C0)
                {
                    m.setPosition(new SimpleStringProperty(resPos.getK()));
                    m.setModifiableCategory(resPos.getV());
                }
                else
                {
                    if (newValue != resPos.getK()) m.setPosition(new SimpleStringProperty(resPos.getK()));
                }

                // The refresh redraws the row, so the modifiable category column shows any
                // category derived from the new position.
                t.getTableView().refresh();
                                
            });
        
        // Size text is stored as typed, without parsing, wrapped in a new property object.
        sizeColumn.setOnEditCommit(t ->
            {
                String newValue = t.getNewValue();
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                m.setSizeAsMm_UserDefined(new SimpleStringProperty(newValue));
            });
        
        modifiableCategoryColumn.setOnEditCommit(t ->
            {
                // Parsing the old text first gives a fallback value. If the new text fails to
                // parse, the old category is kept; if both fail, C0 is stored. Exceptions are only
                // logged.
                Enums.Category oldCategory = Enums.Category.C0;
                try
                {
                    oldCategory = Enums.Category.getType(t.getOldValue());
                }
                catch (Exception e)
                {
                    log.trace("category type : " + e.getMessage());
                    e.printStackTrace();
                }
                Enums.Category newCategory = Enums.Category.C0;
                try
                {
                    newCategory = Enums.Category.getType(t.getNewValue());
                }
                catch (Exception e)
                {
                    log.trace("category type : " + e.getMessage());
                    e.printStackTrace();
                    newCategory = oldCategory;
                }
                
                // update Mass3DModel
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                // The new category replaces whatever the position commit may have derived earlier.
                m.setModifiableCategory(newCategory);
                
                // Tells listeners to redraw the breast quadrants. See the field comment about
                // resetting this property.
                redrawBreastQuadrants.set(true);
                
                // update view
                t.getTableView().refresh();
                
            });
        
        // Same parsing and fallback as the modifiable category commit. This one stores through
        // setCategory and neither refreshes the table nor sets redrawBreastQuadrants.
        categoryColumn.setOnEditCommit(t ->
            {
                Enums.Category oldCategory = Enums.Category.C0;
                try
                {
                    oldCategory = Enums.Category.getType(t.getOldValue());
                }
                catch (Exception e)
                {
                    log.trace("category type : " + e.getMessage());
                    e.printStackTrace();
                }
                Enums.Category newCategory = Enums.Category.C0;
                try
                {
                    newCategory = Enums.Category.getType(t.getNewValue());
                }
                catch (Exception e)
                {
                    log.trace("category type : " + e.getMessage());
                    e.printStackTrace();
                    newCategory = oldCategory;
                }
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                m.setCategory(newCategory);
            });
        
        // Each attribute commit converts the chosen combo string back to its enum with getType and
        // stores it on the model at the same row index.
        echopatternColumn.setOnEditCommit(t ->
            {
                String newValue = t.getNewValue();
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                m.setEchoPattern(Enums.EchoPattern.getType(newValue));
            });
        shapeColumn.setOnEditCommit(t ->
            {
                String newValue = t.getNewValue();
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                m.setShape(Enums.Shape.getType(newValue));
            });
        orientationColumn.setOnEditCommit(t ->
            {
                String newValue = t.getNewValue();
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                m.setOrientation(Enums.Orientation.getType(newValue));
            });
        marginColumn.setOnEditCommit(t ->
            {
                String newValue = t.getNewValue();
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                m.setMargin(Enums.Margin.getType(newValue));
            });
        lesionBoundaryColumn.setOnEditCommit(t ->
            {
                String newValue = t.getNewValue();
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                m.setLesionBoundary(Enums.LesionBoundary.getType(newValue));
            });
        acousticPosteriorColumn.setOnEditCommit(t ->
            {
                String newValue = t.getNewValue();
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                m.setAcousticPosterior(Enums.AcousticPosterior.getType(newValue));
            });
        calcificationsColumn.setOnEditCommit(t ->
            {
                String newValue = t.getNewValue();
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                m.setCalcifications(Enums.Calcification.getType(newValue));
            });
        lymphNodesColumn.setOnEditCommit(t ->
            {
                String newValue = t.getNewValue();
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                m.setLymphNodes(Enums.LymphNode.getType(newValue));
            });
        vascularityColumn.setOnEditCommit(t ->
            {
                String newValue = t.getNewValue();
                Mass3DModel m = Seg3DSet.getInstance().getMass().get(t.getTablePosition().getRow());
                m.setVascularity(Enums.Vascularity.getType(newValue));
            });
        
        // check 열 header 생성 코드
        echoPatternColumnsCheckedAll.setOnAction(e -> {
            // Runs only on user action. It copies the header state into every current row's flag
            // through the cached property, then makes the check column editable only while the
            // header is selected.
            boolean chk = echoPatternColumnsCheckedAll.isSelected();
            massTable.getItems().forEach(p -> {
                echoPatternColumnsCheckedRows.computeIfAbsent(p, check -> p.getEcho_pattern_B()).set(chk);
            });
            echopatternColumnCheck.setEditable(chk);
        });
        // Setting the box as the column graphic puts it in the header, where it replaces any
        // graphic set earlier.
        echopatternColumnCheck.setGraphic(echoPatternColumnsCheckedAll);
        
        shapeColumnCheckedAll.setOnAction(e -> {
            // Same handler pattern for the shape flags and the shape check column.
            boolean chk = shapeColumnCheckedAll.isSelected();
            massTable.getItems()
                    .forEach(p -> shapeColumnCheckedRows.computeIfAbsent(p, check -> p.getShape_B()).set(chk));
            shapeColumnCheck.setEditable(chk);
        });
        shapeColumnCheck.setGraphic(shapeColumnCheckedAll);
        
        orientationColumnCheckedAll.setOnAction(e -> {
            // Same handler pattern for the orientation flags.
            boolean chk = orientationColumnCheckedAll.isSelected();
            massTable.getItems()
                    .forEach(p -> orientationColumnCheckedRows.computeIfAbsent(p, check -> p.getOrientation_B())
                            .set(chk));
            orientationColumnCheck.setEditable(chk);
        });
        orientationColumnCheck.setGraphic(orientationColumnCheckedAll);
        
        marginColumnCheckedAll.setOnAction(e -> {
            // Same handler pattern for the margin flags.
            boolean chk = marginColumnCheckedAll.isSelected();
            massTable.getItems()
                    .forEach(p -> marginColumnCheckedRows.computeIfAbsent(p, check -> p.getMargin_B()).set(chk));
            marginColumnCheck.setEditable(chk);
        });
        marginColumnCheck.setGraphic(marginColumnCheckedAll);
        
        lesionBoundaryColumnCheckedAll.setOnAction(e -> {
            // Same handler pattern for the lesion boundary flags.
            boolean chk = lesionBoundaryColumnCheckedAll.isSelected();
            massTable.getItems()
                    .forEach(p -> lesionBoundaryColumnCheckedRows.computeIfAbsent(p, check -> p.getLesion_boundary_B())
                            .set(chk));
            lesionBoundaryColumnCheck.setEditable(chk);
        });
        lesionBoundaryColumnCheck.setGraphic(lesionBoundaryColumnCheckedAll);
        
        acousticPosteriorColumnCheckedAll.setOnAction(e -> {
            // Same handler pattern for the acoustic posterior flags.
            boolean chk = acousticPosteriorColumnCheckedAll.isSelected();
            massTable.getItems()
                    .forEach(p -> acousticPosteriorColumnCheckedRows
                            .computeIfAbsent(p, check -> p.getAcoustic_posterior_B()).set(chk));
            acousticPosteriorColumnCheck.setEditable(chk);
        });
        acousticPosteriorColumnCheck.setGraphic(acousticPosteriorColumnCheckedAll);
        
        surroundingTissueColumnCheckedAll.setOnAction(e -> {
            // Same handler pattern for the surrounding tissue flags. These are separate from the
            // tissue flag set edited in the popup.
            boolean chk = surroundingTissueColumnCheckedAll.isSelected();
            massTable.getItems().forEach(
                    p -> surroundingTissueColumnCheckedRows.computeIfAbsent(p, check -> p.getSurrounding_tissue_B())
                            .set(chk));
            surroundingTissueColumnCheck.setEditable(chk);
        });
        surroundingTissueColumnCheck.setGraphic(surroundingTissueColumnCheckedAll);
        
        calcificationsColumnCheckedAll.setOnAction(e -> {
            // Same handler pattern for the calcifications flags.
            boolean chk = calcificationsColumnCheckedAll.isSelected();
            massTable.getItems().forEach(
                    p -> calcificationsColumnCheckedRows.computeIfAbsent(p, check -> p.getCalcifications_B())
                            .set(chk));
            calcificationsColumnCheck.setEditable(chk);
        });
        calcificationsColumnCheck.setGraphic(calcificationsColumnCheckedAll);
        
        lymphNodesColumnCheckedAll.setOnAction(e -> {
            // Same handler pattern for the lymph nodes flags.
            boolean chk = lymphNodesColumnCheckedAll.isSelected();
            massTable.getItems().forEach(p -> lymphNodesColumnCheckedRows
                    .computeIfAbsent(p, check -> p.getLymph_nodes_B()).set(chk));
            lymphNodesColumnCheck.setEditable(chk);
        });
        lymphNodesColumnCheck.setGraphic(lymphNodesColumnCheckedAll);
        
        vascularityColumnCheckedAll.setOnAction(e -> {
            // Same handler pattern for the vascularity flags.
            boolean chk = vascularityColumnCheckedAll.isSelected();
            massTable.getItems().forEach(
                    p -> vascularityColumnCheckedRows.computeIfAbsent(p, check -> p.getVascularity_B()).set(chk));
            vascularityColumnCheck.setEditable(chk);
        });
        vascularityColumnCheck.setGraphic(vascularityColumnCheckedAll);

        ///////////////////////////////////////////////////////////////////////
                                                               
        /// Cell 들 Editable 설정
        lineColumnCheck.setEditable(true);
        
        // Cell Editable, Table Editable 반드시 모두 true 여야함.
        natureColumn.setEditable(true);
        positionColumn.setEditable(true);
              
        modifiableCategoryColumn.setEditable(true);
        echopatternColumn.setEditable(true);
        shapeColumn.setEditable(true);
        orientationColumn.setEditable(true);
        marginColumn.setEditable(true);
        lesionBoundaryColumn.setEditable(true);
        acousticPosteriorColumn.setEditable(true);
        surroundingTissueColumn.setEditable(true);
        calcificationsColumn.setEditable(true);
        lymphNodesColumn.setEditable(true);
        vascularityColumn.setEditable(true);
        // The table-level flag is set last. The check columns still change their own editable flag
        // later, through their header boxes and cell factories.
        massTable.setEditable(true);
        

    }
     
    public void updateChecked()
    {
        // Clearing first drops entries for rows that left the table. Because each value is the
        // model's own property, no check state is lost. Call this after the items change so that
        // IsCheckedRows and the check-all handlers see only current rows.
        checkedRows.clear();

        echoPatternColumnsCheckedRows.clear();
        shapeColumnCheckedRows.clear();
        orientationColumnCheckedRows.clear();
        marginColumnCheckedRows.clear();
        lesionBoundaryColumnCheckedRows.clear();
        acousticPosteriorColumnCheckedRows.clear();
        surroundingTissueColumnCheckedRows.clear();
        calcificationsColumnCheckedRows.clear();
        lymphNodesColumnCheckedRows.clear();
        vascularityColumnCheckedRows.clear();

        for (Mass3DModel m : massTable.getItems())
        {
            // Refills every map with the same property objects that the cell factories would
            // cache, so cells bound later share them.
            checkedRows.computeIfAbsent(m, p -> p.getChecked());

            echoPatternColumnsCheckedRows.computeIfAbsent(m, p -> p.getEcho_pattern_B());
            shapeColumnCheckedRows.computeIfAbsent(m, p -> p.getShape_B());
            orientationColumnCheckedRows.computeIfAbsent(m, p -> p.getOrientation_B());
            marginColumnCheckedRows.computeIfAbsent(m, p -> p.getMargin_B());
            lesionBoundaryColumnCheckedRows.computeIfAbsent(m, p -> p.getLesion_boundary_B());
            acousticPosteriorColumnCheckedRows.computeIfAbsent(m, p -> p.getAcoustic_posterior_B());
            surroundingTissueColumnCheckedRows.computeIfAbsent(m, p -> p.getSurrounding_tissue_B());
            calcificationsColumnCheckedRows.computeIfAbsent(m, p -> p.getCalcifications_B());
            lymphNodesColumnCheckedRows.computeIfAbsent(m, p -> p.getLymph_nodes_B());
            vascularityColumnCheckedRows.computeIfAbsent(m, p -> p.getVascularity_B());
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    ////// Table GUI에서 쓰이는 method ///////
    /////////////////////////////////////////////////////////////////////////////////
    
    private void paintAllColumns(ObservableList<TableColumn<Mass3DModel, ?>> columnlist)
    {
        for (TableColumn<Mass3DModel, ?> tc : columnlist)
        {
            // Replaces any inline style already set on the column with the shared style string.
            tc.setStyle(style);
        }
    }

}

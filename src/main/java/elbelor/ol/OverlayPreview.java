/*
 * Builds an editor for overlay text sets. A combo box picks the named set, a 3x3 grid previews its
 * items at eight screen positions, a catalog list supplies new items, and text fields edit the
 * item picked in the preview. It works on the OverlayText passed to setOverlayText. Toolbar and
 * key handlers change that model, then redraw the grid through onChangeOverlay, which rebuilds
 * every position holder from the current set. Each edit raises the changed property. The divider
 * positions of the main split pane are kept in Config, so the layout survives restarts.
 */
package elbelor.ol;

import com.google.gson.Gson;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayPreview extends HBox {

    /**
     * Becomes true after any edit to the model or to an item's text. This class never resets it to
     * false.
     */
    public BooleanProperty changed = new SimpleBooleanProperty(false);
    protected Logger log = LoggerFactory.getLogger(getClass());

    @FXML protected GridPane preview;
    @FXML protected ListView<OverlayItem> olItems;
    @FXML private Button btnDeleteOverlays;
    @FXML private ComboBox<String> cbLayouts;
    @FXML private Label selectedName;
    @FXML private HBox hboxText;
    @FXML private HBox hboxPrefix;
    @FXML private HBox hboxSuffix;
    @FXML private Label lbText;
    @FXML private TextField tfText;
    @FXML private TextField tfPrefix;
    @FXML private TextField tfSuffix;
    @FXML private Button btnUp;
    @FXML private Button btnDown;
    @FXML private Button btnDelete;
    @FXML private SplitPane spMain;

    /**
     * Null until setOverlayText is called. Most handlers use it without a null check, so the model
     * must be set before the user can act.
     */
    OverlayText overlayText = null;
    /**
     * Filled by initPreview with one holder per alignment: eight keys, with no entry for CENTER.
     * onChangeOverlay uses it to route each item to the holder matching its position.
     */
    Map<Pos, OverlayVBox> holders = new HashMap<>();

    /**
     * Config key for the comma-separated divider positions of spMain.
     */
    private static final String KEY_SPLIT = "mView/overlay/preview/split";

    public OverlayPreview() {
        // Must run first. Loading the FXML injects the @FXML fields, and every later step uses
        // them.
        initLayout();
        addShortkey();
        initPreview();

        initAllOverlayItems();
        fillAllOverlayItems();
        // Restored before the divider listeners below are attached, so setting the saved positions
        // does not immediately write them back to Config.
        restoreSplitPositions();

        // Any change of the selected set redraws the preview with nothing selected. fillLayouts
        // relies on this to refresh the grid after it reselects a set.
        cbLayouts.getSelectionModel().selectedItemProperty().addListener((e, o, n) -> {
            onChangeOverlay(null);
        });

        spMain.getDividers().forEach(d -> {
            d.positionProperty().addListener((o, ov, nv) -> {
                saveSplitPositions();
            });
        });
    }

    @FXML
    void onNewOverlayTexts() {
        TextInputDialog td = new TextInputDialog("New overlay text");
        td.setHeaderText("Please enter the name of the overlay text you want to create.");
        td.setContentText("Enter overlay text name");
        td.getEditor().setPromptText("name of the overlay text");
        td.getEditor().setText("");
        Optional<String> rs = td.showAndWait();

        if (rs.isPresent()) {
            // The duplicate check is an exact, case-sensitive match against the existing set
            // names.
            List<String> names = List.of(overlayText.getOverlayModalities());
            if (names.contains(rs.get())) {
                MyFxAlert.showWarningBox(String.format("Name of overlay text(%s) is already exist.", rs.get()), MyFxAlert.NORMAL_WAIT);
                return;
            }

            // Creates the set with an empty item list. fillLayouts then selects it by name, and
            // the combo listener draws an empty preview.
            overlayText.setOverlays(rs.get(), new ArrayList<OverlayItem>());

            fillLayouts(rs.get());

            changed.set(true);
        }
    }

    @FXML
    void onDeleteOverlayTexts() {
        String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
        // Only the exact name "Default" is protected from deletion.
        if(keySelected.compareTo("Default") == 0) {
            MyFxAlert.showWarningBox("Default set of overlay cannot be deleted", MyFxAlert.NORMAL_WAIT);
            return;
        }

        boolean result = MyFxAlert.showConfirmBox("Confirm", String.format("Delete current set of overlay(%s)\nWould you like to delete the current set of overlay(%s)?", keySelected, keySelected));
        if(result) {
            overlayText.deleteOverlays(keySelected);
            // An empty key makes fillLayouts try the previous selection. That is the set just
            // deleted, which is no longer listed, so the first remaining set is selected instead.
            fillLayouts("");
            changed.set(true);
        }
    }

    @FXML
    void onClearOverlayText() {
        String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
        boolean result = MyFxAlert.showConfirmBox("Confirm", String.format("Clear current set of overlay(%s) and make empty\nWould you like to clear overlays and make empty the current set of overlay(%s)?", keySelected, keySelected));
        if(result) {
            // Replaces the set's items with a fresh empty list rather than clearing the old one in
            // place.
            overlayText.setOverlays(keySelected, new ArrayList<OverlayItem>());
            fillLayouts(keySelected);
            changed.set(true);
        }
    }

    @FXML
    void onSetDefaultOverlayText() {
        String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
        boolean result = MyFxAlert.showConfirmBox("Confirm", String.format("Clear current set of overlay(%s) and fill default overlays\nWould you like to clear and fill default overlays the current set of overlay(%s)?", keySelected, keySelected));
        if(result) {
            // Overwrites the selected set with the list from defaultOverlays. The set keeps its
            // name.
            overlayText.setOverlays(keySelected, overlayText.defaultOverlays());
            fillLayouts(keySelected);
            changed.set(true);
        }
    }

    @FXML
    void onResetOverlayTexts() {
        // clear() itself restores the default sets (OverlayText.clear calls setDefault), so the
        // combo box then lists the default sets.
        if(!MyFxAlert.showConfirmBox("Reset Overlay Texts", "Would you like to clear ALL overlays and initialize to the default modality and layout?")) {
            return;
        }

        overlayText.clear();
        fillLayouts("");
        changed.set(true);
    }

    @FXML
    void onSelectedUp() {
        String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
        OverlayItem overlayItem = (OverlayItem)selectedName.getUserData();
        if(overlayItem != null) {
            // moveUpOverlay reports whether the item moved. The preview is redrawn only on a real
            // move, and the moved item is passed along so its holder shows it as selected.
            if(overlayText.moveUpOverlay(keySelected, overlayItem)) {
                onChangeOverlay(overlayItem);
                changed.set(true);
            }
        }
    }

    @FXML
    void onSelectedDown() {
        String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
        OverlayItem overlayItem = (OverlayItem)selectedName.getUserData();
        if(overlayItem != null) {
            // Same pattern as onSelectedUp: redraw and mark changed only if moveDownOverlay
            // actually moved the item.
            if(overlayText.moveDownOverlay(keySelected, overlayItem)) {
                onChangeOverlay(overlayItem);
                changed.set(true);
            }
        }
    }

    @FXML
    void onSelectedDelete() {
        String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
        OverlayItem overlayItem = (OverlayItem)selectedName.getUserData();
        // Null when the selected name is not a known set. Nothing is removed then.
        List<OverlayItem> curOverlays = overlayText.getOverlays(keySelected);
        if(curOverlays != null && overlayItem != null) {
            // Removes the first element equal to the picked item from the list that getOverlays
            // returned. The redraw with null then leaves nothing selected.
            curOverlays.remove(overlayItem);
            onChangeOverlay(null);
            changed.set(true);
        }
    }

    /**
     * 모든 오버레이 텍스트를 기본값으로 복원한다.
     * OverlayText.clear() + setDefault()로 메모리 설정을 초기화하고,
     * 저장(Apply/Save) 전까지는 메모리 상태이므로 Close 로 되돌릴 수 있다.
     */
    @FXML
    void onResetAllOverlays() {
        // Guarded here because this handler can run before setOverlayText.
        if(overlayText == null) {
            return;
        }
        if(!MyFxAlert.showConfirmBox("Reset All Overlays",
                "Factory reset the Overlay configuration for all modalities.\nClose to undo before saving (Apply/Save All).\n\nContinue?")) {
            return;
        }
        // 현재 선택된 모달리티가 새(기본) 구성에도 남아있으면 유지, 아니면 첫 항목으로 폴백
        String keep = cbLayouts.getSelectionModel().getSelectedItem();
        overlayText.clear();
        overlayText.setDefault();
        // If the kept name is not among the restored sets, fillLayouts falls back to index 0.
        fillLayouts(keep);
        changed.set(true);
    }

    /**
     * Entry point for the model. It fills the combo box, and the selection listener then draws the
     * grid.
     */
    public void setOverlayText(OverlayText overlayText) {
        this.overlayText = overlayText;

        fillLayouts("");
    }

    protected void initLayout() {
        // The FXML roots its scene graph at this HBox and uses this object as its controller, so
        // the @FXML fields are injected here.
        URL urlFxml = getClass().getResource("/vw/OverlayPreview.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(urlFxml);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        }catch(Exception e) {
            // A load failure is only logged at trace level. The injected fields then stay null,
            // and the constructor's later steps fail on them.
            log.trace("fxmlLoader failed. {}", e.getMessage(), e);
        }

        try {
            // The stylesheet is optional. If the resource is missing, the default look is used.
            URL res = getClass().getResource("/overlay.css");
            if(res != null) {
                String form = res.toExternalForm();
                if(form != null && form.isEmpty() == false) {
                    this.getStylesheets().add(form);
                }
            }
        } catch (Exception e) {
            log.trace("Failed to load css file : ", e);
        }
    }

    protected void addShortkey() {
        // The filter on this box sees keys before its children do. Delete is consumed unless it is
        // typed in the text, prefix or suffix field. Up
        // and Down are consumed only with Alt, so plain arrows still reach the lists and fields.
        this.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            switch (e.getCode()) {
            case DELETE:
                // Leaving the switch without consuming the event lets the text field receive
                // Delete for normal editing.
                if(e.getTarget() == tfText || e.getTarget() == tfPrefix || e.getTarget() == tfSuffix) {
                    break;
                }
                onSelectedDelete();
                e.consume();
                break;
            case UP:
                if(e.isAltDown()) {
                   onSelectedUp();
                   e.consume();
                }
                break;
            case DOWN:
                if(e.isAltDown()) {
                    onSelectedDown();
                    e.consume();
                 }
                 break;
            default:
             break;
            }
        });
    }

    protected void initPreview() {
        holders.clear();
        // The three arrays are parallel. Index n places alignment[n] at column[n], row[n]. For
        // example, n = 3 puts CENTER_LEFT in row 1, column 0. The centre cell (1,1) gets no
        // holder.
        Pos[] alignment = {Pos.TOP_LEFT, Pos.TOP_CENTER, Pos.TOP_RIGHT, Pos.CENTER_LEFT, Pos.CENTER_RIGHT, Pos.BOTTOM_LEFT, Pos.BOTTOM_CENTER, Pos.BOTTOM_RIGHT};
        int[] row = {0, 0, 0, 1, 1, 2, 2, 2};
        int[] column = {0, 1, 2, 0, 2, 0, 1, 2};

        for(int n = 0; n < alignment.length; n++) {
            OverlayVBox overlayholder = new OverlayVBox();
            overlayholder.setAlignment(alignment[n]);
            overlayholder.setOpacity(0.64);
            overlayholder.setPadding(new Insets(5,5,5,5));
            VBox.setMargin(overlayholder, new Insets(5,5,5,5));

            preview.add(overlayholder, column[n], row[n]);

            // The map key is the alignment just set on the holder, so
            // holders.get(item.getPosition()) finds the holder whose alignment equals the item's
            // position.
            holders.put(overlayholder.getAlignment(), overlayholder);
            // The holder publishes the text field clicked in its preview. Its user data carries
            // the OverlayItem, which selectedItemTextField loads into the editor. A null value is
            // ignored, so the current selection stays.
            overlayholder.selected.addListener((ob, o1, n1) -> {
                if(n1 != null) {
                    selectedItemTextField(n1);
                }
            });
            // The flag is reset to false before the redraw. A BooleanProperty notifies listeners
            // only when its value changes, so the holder's next set(true) fires again.
            overlayholder.needUpdate.addListener((ob, o1, n1) -> {
                if (n1) {
                    overlayholder.needUpdate.set(false);
                    onChangeOverlay(null);
                    changed.set(true);
                }
            });
        }

        // The three field listeners write straight into whatever item selectedName holds as user
        // data. With no item held, typing changes nothing.
        tfText.textProperty().addListener((ob, o1, n1) -> {
            OverlayItem overlayItem = (OverlayItem)selectedName.getUserData();
            if(overlayItem == null) {
                return;
            }
            overlayItem.strkey = n1;
            changed.set(true);
        });
        tfPrefix.textProperty().addListener((ob, o1, n1) -> {
            OverlayItem overlayItem = (OverlayItem)selectedName.getUserData();
            if(overlayItem == null) {
                return;
            }
            overlayItem.prefix = n1;
            changed.set(true);
        });
        tfSuffix.textProperty().addListener((ob, o1, n1) -> {
            OverlayItem overlayItem = (OverlayItem)selectedName.getUserData();
            if(overlayItem == null) {
                return;
            }
            overlayItem.suffix = n1;
            changed.set(true);
        });

        // Icons are optional. A missing resource leaves the button with its FXML text or graphic.
        URL imgurl = getClass().getResource("/ico/up_16.png");
        if(imgurl != null) {
            ImageView iv = new ImageView(imgurl.toString());
            iv.setPreserveRatio(false);
            iv.setPickOnBounds(true);
            btnUp.setGraphic(iv);
        }
        URL imgurl1 = getClass().getResource("/ico/down_16.png");
        if(imgurl1 != null) {
            ImageView iv = new ImageView(imgurl1.toString());
            iv.setPreserveRatio(false);
            iv.setPickOnBounds(true);
            btnDown.setGraphic(iv);
        }
        URL imgurl2 = getClass().getResource("/ico/remove_16.png");
        if(imgurl2 != null) {
            ImageView iv = new ImageView(imgurl2.toString());
            iv.setPreserveRatio(false);
            iv.setPickOnBounds(true);
            btnDelete.setGraphic(iv);
        }
        // Starts with the item editor hidden and the Up, Down and Delete buttons disabled.
        selectedItemTextField(null);
    }

    protected void selectedItemTextField(TextField tf) {
        // A single condition, "a field with an item was given", decides whether the editor
        // controls are shown and the buttons enabled. Up and Down are refined further below from
        // the model.
        selectedName.setVisible(tf != null && tf.getUserData() != null);
        hboxText.setVisible(tf != null && tf.getUserData() != null);
        hboxPrefix.setVisible(tf != null && tf.getUserData() != null);
        hboxSuffix.setVisible(tf != null && tf.getUserData() != null);
        btnUp.setVisible(tf != null && tf.getUserData() != null);
        btnUp.setDisable(tf == null || tf.getUserData() == null);
        btnDown.setVisible(tf != null && tf.getUserData() != null);
        btnDown.setDisable(tf == null || tf.getUserData() == null);
        btnDelete.setVisible(tf != null && tf.getUserData() != null);
        btnDelete.setDisable(tf == null || tf.getUserData() == null);
        if(tf != null && tf.getUserData() != null) {
            OverlayItem overlayItem = (OverlayItem)tf.getUserData();
            if(overlayItem == null) {
                selectedName.setVisible(false);
                selectedName.setUserData(null);
                hboxText.setVisible(false);
                hboxPrefix.setVisible(false);
                hboxSuffix.setVisible(false);
                btnUp.setVisible(true);
                btnUp.setDisable(true);
                btnDown.setVisible(true);
                btnDown.setDisable(true);
                btnDelete.setVisible(true);
                btnDelete.setDisable(true);
                return;
            }

            // Set before the fields are filled. The field listeners copy text into the item held
            // here, so filling the fields first would write this item's text into the previously
            // selected item.
            selectedName.setUserData(overlayItem);
            selectedName.setText("[" + overlayItem.name + "] ");

            if(overlayItem.type == OverlayText.OverlayType.Tag) {
                lbText.setText("Tag : ");
            }else if (overlayItem.type == OverlayText.OverlayType.Text) {
                lbText.setText("Text : ");
            }else if (overlayItem.type == OverlayText.OverlayType.Key) {
                // Key items show only prefix and suffix. hboxText was made visible above and is
                // hidden again here.
                hboxText.setVisible(false);
            }

            tfText.setText(overlayItem.strkey);
            tfPrefix.setText(overlayItem.prefix);
            tfSuffix.setText(overlayItem.suffix);

            String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
            // Up and Down are enabled only where the model says a move is possible within the
            // selected set, for example not Up for the first item.
            btnUp.setDisable(!overlayText.CanMoveUpOverlay(keySelected, overlayItem));
            btnDown.setDisable(!overlayText.CanMoveDownOverlay(keySelected, overlayItem));
        }else {
            selectedName.setUserData(null);
        }
    }

    protected void initAllOverlayItems() {
        olItems.widthProperty().addListener((v, o, n) -> {
            // Re-lays out the cells when the list width changes, since the cells are built by
            // OverlayListCell.
            olItems.refresh();
        });
        olItems.setCellFactory(p -> new OverlayListCell());
        // All rows are 30 px high.
        olItems.setFixedCellSize(30);
        olItems.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                if (olItems.getSelectionModel().getSelectedItem() != null) {
                    // A double-click copies the picked catalog entry into the TOP_LEFT holder. The
                    // entry is turned to JSON with Gson, and its name is passed alongside. The
                    // holder exists because initPreview ran first in the constructor.
                    holders.get(Pos.TOP_LEFT).AddOverlayItem(olItems.getSelectionModel().getSelectedItem().name, (new Gson()).toJson(olItems.getSelectionModel().getSelectedItem().toJson()));
                    onChangeOverlay(null);
                    changed.set(true);
                }
            }
        });
    }

    /**
     * Static catalog of items the user can add. Entries named "-----" carry a group label such as
     * "Patient" or "Study" in place of a key. All entries are created with position CENTER.
     */
    protected void fillAllOverlayItems() {
        olItems.getItems().clear();
        olItems.getItems().add(new OverlayItem("-----"        , OverlayText.OverlayType.Text, "General"               , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Text"         , OverlayText.OverlayType.Text, ""                      , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("DICOM Tag"    , OverlayText.OverlayType.Tag , ""                      , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("-----"        , OverlayText.OverlayType.Text, "Patient"               , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Patient ID"   , OverlayText.OverlayType.Key , "Patient ID"            , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Patient Name" , OverlayText.OverlayType.Key , "Patient Name"          , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Patient Birth Date"           , OverlayText.OverlayType.Key , "Patient Birth Date"          , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Patient Gender"               , OverlayText.OverlayType.Key , "Patient Gender"              , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Patient Gender + Age"         , OverlayText.OverlayType.Key , "Patient Gender + Age"        , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("-----"        , OverlayText.OverlayType.Text, "Study"                 , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Study Date"   , OverlayText.OverlayType.Tag , "Study Date"            , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Study Time"   , OverlayText.OverlayType.Key , "Study Time"            , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Study Date Time", OverlayText.OverlayType.Key , "Study Date Time"      , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Study Modality", OverlayText.OverlayType.Key , "Modality"              , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Study ID"     , OverlayText.OverlayType.Tag , "StudyID"               , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Study Bodypart"  , OverlayText.OverlayType.Key , "BodyPart"            , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Study Description", OverlayText.OverlayType.Tag, "StudyDescription"   , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Study View Position", OverlayText.OverlayType.Tag, "ViewPosition"      , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("-----"        , OverlayText.OverlayType.Text, "Series"                , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Series No", OverlayText.OverlayType.Key , "Series No"                 , "Series : "   , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Series Description"   , OverlayText.OverlayType.Key , "Series Description"   , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("-----"        , OverlayText.OverlayType.Text, "Image"                 , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Instance No", OverlayText.OverlayType.Key , "Instance No"             , "Instance : " , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Institution Name"     , OverlayText.OverlayType.Key , "Institution Name"         , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Manufacturer"         , OverlayText.OverlayType.Tag , "Manufacturer"             , ""           , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Manufacturer Model Name", OverlayText.OverlayType.Tag , "ManufacturerModelName"   , ""          , ""                 , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Referring Physician Name" , OverlayText.OverlayType.Key , "Referring Physician Name", ""         , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Operators Name"           , OverlayText.OverlayType.Key , "Operators Name"          , ""         , ""                , Pos.CENTER));
        // Brightness, Contrast and Zoom Rate come with a "Label : " string and "%". Image Size and
        // Pixel Spacing below come with " px" and " mm".
        olItems.getItems().add(new OverlayItem("Brightness"               , OverlayText.OverlayType.Key , "Brightness"              , "Brightness : ", "%"                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Contrast"                 , OverlayText.OverlayType.Key , "Contrast"                , "Contrast : " , "%"               , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Zoom Rate"                , OverlayText.OverlayType.Key , "Zoom Rate"               , "Zoom : "     , "%"               , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Image Size"               , OverlayText.OverlayType.Key , "Image Size"              , ""            , " px"             , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Pixel Spacing"            , OverlayText.OverlayType.Key , "Pixel Spacing"           , ""            , " mm"             , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("-----"                    , OverlayText.OverlayType.Text, "CT/MR"                   , ""            , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Orientation(Top)"         , OverlayText.OverlayType.Key , "Orientation(Top)"        , ""            , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Orientation(Bottom)"      , OverlayText.OverlayType.Key , "Orientation(Bottom)"     , ""            , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Orientation(Left)"        , OverlayText.OverlayType.Key , "Orientation(Left)"       , ""            , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Orientation(Right)"       , OverlayText.OverlayType.Key , "Orientation(Right)"      , ""            , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("-----"                    , OverlayText.OverlayType.Text, "MPR"                     , ""            , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Anatomical Mark(Top)"      , OverlayText.OverlayType.Key , "Anatomical Mark(Top)"    , ""            , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Anatomical Mark(Bottom)"   , OverlayText.OverlayType.Key , "Anatomical Mark(Bottom)" , ""            , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Anatomical Mark(Left)"     , OverlayText.OverlayType.Key , "Anatomical Mark(Left)"   , ""            , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Anatomical Mark(Right)"    , OverlayText.OverlayType.Key , "Anatomical Mark(Right)"  , ""            , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("-----"                    , OverlayText.OverlayType.Text, "Etc"                     , ""            , ""                , Pos.CENTER));
        olItems.getItems().add(new OverlayItem("Mammo Position"           , OverlayText.OverlayType.Key , "Mammo Position"          , ""            , ""                , Pos.CENTER));
    }

    protected void fillLayouts(String selectKey) {
        // A null or blank key means "keep the current selection". It must be read before the items
        // are cleared below.
        String prevSelectedKey = selectKey;
        if(prevSelectedKey == null || prevSelectedKey.isBlank()) {
            prevSelectedKey = cbLayouts.getSelectionModel().getSelectedItem();
        }

        cbLayouts.getItems().clear();
        // Without a model the combo box is left empty.
        if(overlayText == null) {
            return;
        }
        for(String name : overlayText.getOverlayModalities()) {
            cbLayouts.getItems().add(name);
        }

        // select(String) finds no index for a name that is not listed. In that case the index
        // stays negative, and the fallback picks the first set. Example: after "CT" is deleted,
        // "CT" is not found, so index 0 is chosen.
        cbLayouts.getSelectionModel().select(prevSelectedKey);
        if(cbLayouts.getSelectionModel().selectedIndexProperty().get() < 0 && cbLayouts.getItems().isEmpty() == false) {
            cbLayouts.getSelectionModel().select(0);
        }
    }

    protected void onChangeOverlay(OverlayItem selItem) {
        // Re-enabled first, so the early returns below leave the button enabled. It is disabled
        // only when the set named "Default" is shown.
        btnDeleteOverlays.setDisable(false);

        for(OverlayVBox holder : holders.values()) {
            // Every holder is emptied and bound to an empty key first. When the model or the
            // selected set is missing, the preview stays blank.
            holder.getChildren().clear();
            holder.setOverlayText(overlayText, "");
        }
        // Any redraw drops the item editor's selection, including a redraw caused by Up or Down.
        selectedItemTextField(null);
        if(overlayText == null) {
            return;
        }

        String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
        List<OverlayItem> overlays = overlayText.getOverlays(keySelected);
        if(overlays == null) {
            return;
        }

        btnDeleteOverlays.setDisable((keySelected != null && keySelected.compareTo("Default") == 0) ? true : false);

        for(OverlayVBox holder : holders.values()) {
            // Binds every holder to the selected set before items are placed, so holders can act
            // on that set.
            holder.setOverlayText(overlayText, keySelected);
        }

        if(overlays.isEmpty()) {
            return;
        }

        for(OverlayItem item : overlays) {
            // Items whose position has no holder, such as CENTER, are skipped and not drawn.
            OverlayVBox holder = holders.get(item.getPosition());
            if(holder == null) {
                continue;
            }
            // Only the item equal to selItem is drawn as selected. With a null selItem, none are.
            holder.SetOverlayItem(item, (selItem != null && selItem.equals(item)) ? true : false);
        }
    }

    /**
     * Lets callers listen for or bind to unsaved edits.
     */
    public BooleanProperty changedProperty() {
        return changed;
    }

    private void restoreSplitPositions() {
        // Expected form is comma-separated fractions, for example "0.2500,0.6000" for two
        // dividers.
        String s = Config.getInstance().getString(KEY_SPLIT, "");
        if (s == null || s.isBlank()) return;
        String[] parts = s.split(",");
        try {
            double[] vals = new double[parts.length];
            for (int i = 0; i < parts.length; i++) {
                vals[i] = Double.parseDouble(parts[i]);
            }
            spMain.setDividerPositions(vals);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Runs on every divider move, so Config is written repeatedly while the user drags.
     */
    private void saveSplitPositions() {
        double[] pos = spMain.getDividerPositions();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pos.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            // Locale.US forces a '.' decimal point. In a locale with a comma decimal, 0.25 would
            // be written "0,2500", and the split on ',' in restoreSplitPositions would break it
            // apart.
            sb.append(String.format(Locale.US, "%.4f", pos[i]));
        }
        Config.getInstance().setString(KEY_SPLIT, sb.toString(), "", "Overlay preivew UI에서의 2개 spliter의 위치");
    }
}

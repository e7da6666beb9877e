/*
 * Controls a window of six checkboxes for surrounding-tissue findings, built from the FXML
 * resource through the loader that CreateTissueWindowLoader returns. Each checkbox writes 1 or 0
 * into its own slot of sur_data, and getTissue and setTissue convert between that array and an
 * EnumSet of Enums.SurroundingTissue. initialize wires the checkboxes and window dragging.
 * afterInit must be called once the pane sits in a window; from then on, losing focus sets
 * lostFocused and closes the window.
 */
package elbelor.rpt;

import java.net.URL;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import elbelor.cmn.Enums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TissueWindow implements Initializable {
    protected static Logger log = LoggerFactory.getLogger(TissueWindow.class);
    /**
     * The checkbox listeners fill slots 1 to 6 only; slot 0 changes only through setTissue.
     */
    private final int[] sur_data = new int[7]; // 소견 상의 tissue 영역의 enum 값 설정 변수, 기본적으로 0으로 초기화 설정함.
    /**
     * Set to true just before the window closes on focus loss, so observers can react to the
     * closing.
     */
    public BooleanProperty lostFocused = new SimpleBooleanProperty();
    @FXML
    private CheckBox tissueChkidx0; // checkbox1 : duct changes (ductal ectasia)
    @FXML
    private CheckBox tissueChkidx1; // checkbox2 : cooper's ligament changes
    @FXML
    private CheckBox tissueChkidx2; // checkbox3 : edema
    @FXML
    private CheckBox tissueChkidx3; // checkbox4 : architectural distortion
    @FXML
    private CheckBox tissueChkidx4; // checkbox5 : skin thickening
    @FXML
    private CheckBox tissueChkidx5; // checkbox6 : skin retraction/irregularity
    @FXML
    private AnchorPane checkBoxSetPane;
    private Stage stage = null;
    /**
     * Pointer position within the scene at mouse press, kept so that dragging preserves the grab
     * point.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    /**
     * Only stored and returned here through setPos and getPos.
     */
    private int pos = 0;

    /**
     * Returns the loader without loading it; the caller loads it and gets this controller. A
     * missing resource gives a null URL, which is logged.
     */
    public static FXMLLoader CreateTissueWindowLoader() {
        URL urlResource = TissueWindow.class.getClassLoader().getResource("vw/surroundingTissue.fxml");
        log.trace("TissueWindow fxml url = {}", urlResource);
        FXMLLoader fxmlLoader = new FXMLLoader(urlResource);
        return fxmlLoader;
    }

    // 패널을 드래그하여 창을 이동함
    private void stageDragableMoveWindow() {
        // Pressing at scene x 20 and dragging to screen x 500 places the window at x 480, so the
        // grabbed point stays under the pointer. The window is 80% opaque while dragged and back
        // to opaque on release or drag done.
        this.checkBoxSetPane.setOnMousePressed(event -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });

        this.checkBoxSetPane.setOnMouseDragged(event -> {
            stage = (Stage) this.checkBoxSetPane.getScene().getWindow();

            stage.setX(event.getScreenX() - xOffset);
            stage.setY(event.getScreenY() - yOffset);
            stage.setOpacity(0.8f);
        });
        this.checkBoxSetPane.setOnDragDone(event -> {
            stage = (Stage) this.checkBoxSetPane.getScene().getWindow();
            stage.setOpacity(1.0f);
        });

        this.checkBoxSetPane.setOnMouseReleased(event -> {
            stage = (Stage) this.checkBoxSetPane.getScene().getWindow();
            stage.setOpacity(1.0f);
        });
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        stageDragableMoveWindow();
        // checkbox1 : duct changes (ductal ectasia)
        this.tissueChkidx0.selectedProperty().addListener((observable, oldVal, newVal) -> {
            sur_data[1] = newVal ? 1 : 0;
        });

        // checkbox2 : cooper's ligament changes
        this.tissueChkidx1.selectedProperty().addListener((observable, oldVal, newVal) -> {
            sur_data[2] = newVal ? 1 : 0;
        });

        // checkbox3 : edema
        this.tissueChkidx2.selectedProperty().addListener((observable, oldVal, newVal) -> {
            sur_data[3] = newVal ? 1 : 0;
        });

        // checkbox4 : architectural distortion
        this.tissueChkidx3.selectedProperty().addListener((observable, oldVal, newVal) -> {
            sur_data[4] = newVal ? 1 : 0;
        });

        // checkbox5 : skin thickening
        this.tissueChkidx4.selectedProperty().addListener((observable, oldVal, newVal) -> {
            sur_data[5] = newVal ? 1 : 0;
        });

        // checkbox6 : skin retraction/irregularity
        this.tissueChkidx5.selectedProperty().addListener((observable, oldVal, newVal) -> {
            sur_data[6] = newVal ? 1 : 0;
        });
    }

    // 창이 포커스를 잃으면 닫힘
    public void afterInit() {
        // Needs the pane already attached to a scene. The first Boolean passed to the listener is
        // the previous focus value, so the window closes when focus goes from true to false.
        Stage stage2 = (Stage) this.checkBoxSetPane.getScene().getWindow();
        if (stage2 != null) {
            stage2.focusedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, final Boolean onHidden, final Boolean onShown) {
                    if (onHidden) {
                        lostFocused.set(true);
                        stage2.close();
                    }
                }
            });
        }
    }

    /**
     * Adds the constant that getType returns for each non-zero slot, and a lookup that throws is
     * logged and skipped. When no slot is set, the result holds EMPTY alone instead of being
     * empty.
     */
    public EnumSet<Enums.SurroundingTissue> getTissue() {
        EnumSet<Enums.SurroundingTissue> tissue_flags = EnumSet.noneOf(Enums.SurroundingTissue.class);
        for (int j = 0; j < this.sur_data.length; j++) {
            try {
                if (this.sur_data[j] > 0) {
                    tissue_flags.add(Enums.SurroundingTissue.getType(j));
                }
            } catch (Exception e) {
                log.trace("surrounding tissue type : " + e.getMessage());
                e.printStackTrace();
            }
        }
        if (tissue_flags.isEmpty()) {
            tissue_flags.add(Enums.SurroundingTissue.EMPTY);
        }
        return tissue_flags;
    }

    public void setTissue(EnumSet<Enums.SurroundingTissue> tissues_flags) {
        // Clears every slot first, so a null argument leaves all slots at zero without touching
        // the checkboxes.
        for (int j = 0; j < this.sur_data.length; j++) {
            this.sur_data[j] = 0;
        }
        if (tissues_flags == null) {
            return;
        }
        // Slots are addressed by ordinal here, and an ordinal of 7 or more would fail the array
        // index.
        for (Enums.SurroundingTissue tissue : tissues_flags) {
            this.sur_data[tissue.ordinal()] = 1;
        }
        // Setting a checkbox that changes state fires its listener, which writes again to the slot
        // that checkbox owns.
        tissueChkidx0.selectedProperty().set(sur_data[Enums.SurroundingTissue.DUCT_CHANGES.getValue()] == 1);
        tissueChkidx1.selectedProperty().set(sur_data[Enums.SurroundingTissue.COOPERS_LIGAMENT_CHANGES.getValue()] == 1);
        tissueChkidx2.selectedProperty().set(sur_data[Enums.SurroundingTissue.EDEMA.getValue()] == 1);
        tissueChkidx3.selectedProperty().set(sur_data[Enums.SurroundingTissue.ARCHITECTURAL_DISTORTION.getValue()] == 1);
        tissueChkidx4.selectedProperty().set(sur_data[Enums.SurroundingTissue.SKIN_THICKENING.getValue()] == 1);
        tissueChkidx5.selectedProperty().set(sur_data[Enums.SurroundingTissue.SKIN_RETRACTION_IRREGULARITY.getValue()] == 1);
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }
}

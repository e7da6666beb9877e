/*
 * Lets the user choose how AI results are displayed. The combo box is filled from the enum's
 * strings and preselected from the config key "bus/diagnosis/displaymode", falling back to BIRADs
 * when reading or parsing throws. Apply saves the chosen string under the same key, saves the
 * config, and closes the window.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.fx.MyFxSceneController;

public class PopSetAiResultDisplayModeController extends MyFxSceneController {

    @FXML
    ComboBox<String> fxModeComboBox;

    @FXML
    Button fxApplyAndCloseBtn;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        fxModeComboBox.getItems().addAll(Enums.AIResultDisplayMode.getStrings());

        Enums.AIResultDisplayMode previousMode;
        previousMode = Enums.AIResultDisplayMode.BIRADs;

        try {
            // Any exception from the config lookup or from getType leaves BIRADs as the
            // preselected mode.
            previousMode = Enums.AIResultDisplayMode.getType(Config.getInstance().getString("bus/diagnosis/displaymode"));
        } catch (Exception e) {
            previousMode = Enums.AIResultDisplayMode.BIRADs;
        }

        fxModeComboBox.setValue(previousMode.toString());
    }

    @FXML
    private void fxApplyAndCloseBtnButtonAction() {
        String curMode = fxModeComboBox.getValue();

        Config.getInstance().setString("bus/diagnosis/displaymode", curMode);
        Config.getInstance().Save(null);

        // 이 창을 닫습니다.
        getStage().close();
    }
}

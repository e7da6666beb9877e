/*
 * Lets the user pick a program window or camera device to capture for OCR. Each entry string holds
 * a program part and a process part joined by "/Medical/". setProcessList fills the list view with
 * index strings "0", "1", and so on, plus one Select button per index whose id is that same index.
 * The cell factory parses the index to find the entry and its button. Clicking Select captures the
 * camera or window and hands the image to OCREngine with the main stage, or shows a warning if
 * capture failed, and then closes the popup.
 */
package elbelor.ctr;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.jna.WindowTools;
import elbelor.ocr.OCREngine;
import elbelor.util.core.VideoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopOCRWindowListController extends MyFxSceneController {
    protected static Logger log 	  = LoggerFactory.getLogger(elbelor.ctr.PopOCRWindowListController.class);

    @FXML
    private ListView<String> processListView;

    @FXML
    private AnchorPane pgListWindow;

    private List<String> processList = new ArrayList<>();

    /**
     * Select buttons, kept in parallel with processList by index and reused across cell updates.
     */
    private final List<Button> check = new ArrayList<>();

    private Stage mainStage = null;

    public void setMainStage(Stage mainStage)
    {
        this.mainStage = mainStage;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        processListView.setCellFactory(param -> new ListCell<String>(){
            @Override
            public void updateItem(String name, boolean empty) {
                super.updateItem(name, empty);
                // Empty cells get an empty HBox rather than a null graphic.
                if (empty) {
                    HBox hbox = new HBox();
                    setGraphic(hbox);
                }
                else {
                    // The item text is the index of the entry. For example, index 0 with entry
                    // "A/Medical/B" shows as "1. " and "A ~ B".
                    int index = Integer.parseInt(name);
                    Label listNum = new Label(index + 1 + ". ");
                    String[] programName = processList.get(index).split("/Medical/");
                    StringJoiner sj = new StringJoiner(" ~ ");
                    for (String s : programName) {
                        sj.add(s);
                    }
                    Label processName = new Label(sj.toString());
                    listNum.setPrefWidth(40);
                    processName.setPrefWidth(170);
                    processName.setMaxWidth(Double.MAX_VALUE);
                    processName.setWrapText(true);
                    // The same Button instance is placed again on each update, and its handler is
                    // reassigned each time.
                    Button processOnBtn = check.get(index);
                    processOnBtn.setOnAction(event -> {
                        Button btn = (Button) event.getSource();
                        buttonEvent(btn);
                    });
                    HBox hbox = new HBox(listNum, processName, processOnBtn);
                    HBox.setHgrow(processName, Priority.ALWAYS);
                    setGraphic(hbox);
                }
            }
        });
    }

    public void buttonEvent(Button btn)
    {
        // The button id is parsed back into the index. Each entry must contain "/Medical/",
        // because element [1] of the split is read.
        int btnId = Integer.parseInt(btn.getId());
        String processStr = processList.get(btnId);
        String program = processStr.split("/Medical/")[0];
        String process = processStr.split("/Medical/")[1];
        BufferedImage winImg = null;
        String strType = "";
        // Process names beginning with CAMERA_DEVICE are captured from the camera by program name
        // with type "camera". Any other entry uses WindowTools, and a null result leaves the image
        // null.
        if (process.startsWith("CAMERA_DEVICE")) {
            VideoUtil videoutil = new VideoUtil();
            winImg = videoutil.captureCamera(program, null);
            strType = "camera";
        }
        else {

            Pair<BufferedImage, String> captureResult = WindowTools.capture(program, process);
            if (captureResult != null) {
                winImg = captureResult.getK();
                strType = captureResult.getV();
            }
        }

        if(winImg != null){
            OCREngine.setCaptureArea(winImg, strType, program, process, mainStage);
        }
        else {
            MyFxAlert.showWarningBox("OCR Patient's ID Error - Failed capture window. Can't capture program: " + process, MyFxAlert.INFINITE_WAIT);
        }

        // The popup closes whether or not the capture succeeded.
        Stage stage = (Stage) btn.getScene().getWindow();
        stage.close();

    }

    /**
     * Appends one index item and one button per entry to whatever the list already holds, and
     * keeps the given list by reference. It needs processListView, so it is called after
     * initialize.
     */
    public void setProcessList(List<String> list)
    {
        List<String> listItems = processListView.getItems();
        for (int i=0; i<list.size(); i++) {
            listItems.add(Integer.toString(i));

            Button btn = new Button();
            btn.setId(Integer.toString(i));
            btn.setText("Select");
            check.add(btn);
        }
        processList = list;
    }
}

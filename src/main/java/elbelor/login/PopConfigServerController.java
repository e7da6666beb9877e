/*
 * Runs a settings dialog for four server groups: the login server address, the PACS AE title and
 * address, the AI server address, and the PACS database connect string, user and password.
 * initialize loads the current Config values into the fields and wires each default button to the
 * Config defaults. It also wires each test button to run a connectivity check on a daemon thread
 * and post the result back on the FX thread. onShown resets the pane heights, collapses the AI and
 * database panes, and fires all four tests. onApplyChanges requires every field to be non-blank,
 * then writes the trimmed values to Config, saves it and closes.
 */
package elbelor.login;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.MyFxVisiblePasswordFieldSkin;
import elbelor.mod.DatabaseModel;
import elbelor.net.ServerChecker;

public class PopConfigServerController extends MyFxSceneController {
    /**
     * An open pane is this tall; collapse and expand change the stage height by the difference
     * between the two constants, which is 65.
     */
    private final double expandedPaneHeight = 65;     // 확장된 상태의 판넬 높이
    private final double collapsedPaneHeight = 0;   // 축소된 상태의 판넬 높이

    @FXML
    public Button btnOK;
    @FXML
    public Button btnCancel;

    @FXML
    private AnchorPane paneLoginServer;
    @FXML
    private AnchorPane panePACSServer;
    @FXML
    private AnchorPane paneAIServer;
    @FXML
    private AnchorPane panePACSDB;

    @FXML
    public TextField newLoginServerIP;
    @FXML
    private Button btnLoginServer;
    @FXML
    private Button setDefaultLoginServer;
    @FXML
    private Button LoginServerTest;
    @FXML
    private Label LoginServerTestResult;

    @FXML
    private TextField newPACSServerAETitle;
    @FXML
    private Button setDefaultPACSServer;
    @FXML
    private TextField newPACSServerIP;
    @FXML
    private Button btnPACSServer;
    @FXML
    private Button PACSServerTest;
    @FXML
    private Label PACSServerTestResult;

    @FXML
    private TextField newAIServerIP;
    @FXML
    private Button setDefaultAIServer;
    @FXML
    private Button btnAIServer;
    @FXML
    private Button AIServerTest;
    @FXML
    private Label AIServerTestResult;


    @FXML
    private TextField newPACSDBConnect;
    @FXML
    private Button setDefaultPACSDB;
    @FXML
    private TextField newPACSDBUser;
    @FXML
    private PasswordField newPACSDBPassword;
    @FXML
    private Button btnPACSDB;
    @FXML
    private Button PACSDBTest;
    @FXML
    private Label PACSDBTestResult;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        String strIP;

        //로그인서버에 대해
        //IP표시
        strIP = Config.getInstance().getString("common/server/Login_Report/connect").trim();
        this.newLoginServerIP.setText(strIP);
        //setDefault 동작
        setDefaultLoginServer.setOnAction(e -> this.newLoginServerIP.setText(Config.getInstance().getStringDefault("common/server/Login_Report/connect").trim()));

        LoginServerTestResult.setWrapText(true);
        // Each test button follows the same pattern: show a gray placeholder, read the field, run
        // the check off the FX thread, then report.
        LoginServerTest.setOnAction(e -> {
            LoginServerTestResult.setText("Testing .....");
            LoginServerTestResult.setTextFill(Color.GRAY);

            // The field text is read on the FX thread before the background task starts, so the
            // task never touches the controls.
            String ip = newLoginServerIP.getText();
            runInBackground(() -> {
                Pair<Boolean, String> result = ServerChecker.checkLoginServerAlive(ip);

                //결과
                Platform.runLater(() -> {
                    this.LoginServerTestResult.setText((result.getK())?"Success":("Failed : " + result.getV()));
                    this.LoginServerTestResult.setTextFill(result.getK() ? Color.GREEN : Color.RED);
                    // The tooltip repeats the label text, so a long failure message stays readable
                    // even when the wrapped label cuts it off.
                    this.LoginServerTestResult.setTooltip(new Tooltip(LoginServerTestResult.getText()));
                });
            });
        });

        //PACS서버에 대하여
        //PACS AETitle 표시
        String strAETitle = Config.getInstance().getString("common/server/PACS/aetitle").trim();
        this.newPACSServerAETitle.setText(strAETitle);
        // The PACS default restores the AE title and the address together.
        this.setDefaultPACSServer.setOnAction(e -> {
            this.newPACSServerAETitle.setText(Config.getInstance().getStringDefault("common/server/PACS/aetitle").trim());
            this.newPACSServerIP.setText(Config.getInstance().getStringDefault("common/server/PACS/connect").trim());
        });

        //PACSIP표시
        String strPACSIP = Config.getInstance().getString("common/server/PACS/connect").trim();
        this.newPACSServerIP.setText(strPACSIP);
        PACSServerTestResult.setWrapText(true);
        PACSServerTest.setOnAction(e -> {
            PACSServerTestResult.setText("Testing .....");
            PACSServerTestResult.setTextFill(Color.GRAY);

            String ip = newPACSServerIP.getText();
            String aet = newPACSServerAETitle.getText();
            runInBackground(() -> {
                //MPAC이랑 통신 OK인지 테스트
                Pair<Boolean, String> result = ServerChecker.checkMPACSServerAlive(ip, aet, "dummyLocalAET");

                //결과
                Platform.runLater(() -> {
                    this.PACSServerTestResult.setText((result.getK())?"Success":("Failed : " + result.getV()));
                    this.PACSServerTestResult.setTextFill(result.getK() ? Color.GREEN : Color.RED);
                    this.PACSServerTestResult.setTooltip(new Tooltip(PACSServerTestResult.getText()));
                });
            });
        });

        //AI서버 건들기
        strIP = Config.getInstance().getString("common/server/AI/connect").trim();
        this.newAIServerIP.setText(strIP);
        setDefaultAIServer.setOnAction(e -> this.newAIServerIP.setText(Config.getInstance().getStringDefault("common/server/AI/connect").trim()));

        AIServerTestResult.setWrapText(true);
        AIServerTest.setOnAction(e -> {
            AIServerTestResult.setText("Testing .....");
            AIServerTestResult.setTextFill(Color.GRAY);

            String ip = newAIServerIP.getText();
            runInBackground(() -> {
                Pair<Boolean, String> result = ServerChecker.checAIServerAlive(ip);

                //결과
                Platform.runLater(() -> {
                    this.AIServerTestResult.setText((result.getK())?"Success":("Failed : " + result.getV()));
                    this.AIServerTestResult.setTextFill(result.getK() ? Color.GREEN : Color.RED);
                    this.AIServerTestResult.setTooltip(new Tooltip(AIServerTestResult.getText()));
                });
            });
        });

        //PACSDB서버에 대하여
        //PACS서버 Connect String표시
        String strConnect = Config.getInstance().getString("mView/mviewserver/db/connect").trim();
        this.newPACSDBConnect.setText(strConnect);
        // The database default restores all three database fields at once.
        setDefaultPACSDB.setOnAction(e -> {
            this.newPACSDBConnect.setText(Config.getInstance().getStringDefault("mView/mviewserver/db/connect").trim());
            this.newPACSDBUser.setText(Config.getInstance().getStringDefault("mView/mviewserver/db/user").trim());
            this.newPACSDBPassword.setText(Config.getInstance().getStringDefault("mView/mviewserver/db/password").trim());
        });

        //PACS유저 표시
        String strUser = Config.getInstance().getString("mView/mviewserver/db/user").trim();
        this.newPACSDBUser.setText(strUser);
        //패스워드
        newPACSDBPassword.setSkin(new MyFxVisiblePasswordFieldSkin(newPACSDBPassword, false));
        String strPassword = Config.getInstance().getString("mView/mviewserver/db/password").trim();
        this.newPACSDBPassword.setText(strPassword);

        PACSDBTestResult.setWrapText(true);
        PACSDBTest.setOnAction(e -> {
            PACSDBTestResult.setText("Testing .....");
            PACSDBTestResult.setTextFill(Color.GRAY);

            String connect = newPACSDBConnect.getText();
            String user = newPACSDBUser.getText();
            String pw = newPACSDBPassword.getText();
            runInBackground(() -> {
                DatabaseModel db = new DatabaseModel();
                Pair<Boolean, String> result = db.checkDB(connect, user, pw, 3);

                //결과
                Platform.runLater(() -> {
                    this.PACSDBTestResult.setText((result.getK())?"Success":("Failed : " + result.getV()));
                    this.PACSDBTestResult.setTextFill(result.getK() ? Color.GREEN : Color.RED);
                    this.PACSDBTestResult.setTooltip(new Tooltip(PACSDBTestResult.getText()));
                });
            });
        });

        //OK
        btnOK.setOnAction(e -> onApplyChanges());
        //취소
        btnCancel.setOnAction(e -> closePopConfig());
    }

    @Override
    public void afterInit() {
        super.afterInit();
    }

    /**
     * 화면보여질때
     */
    @Override
    public void onShown(boolean bShow) {
        super.onShown(bShow);
        //판넬 높이 조정
        //RESET높이
        paneLoginServer.setPrefHeight(expandedPaneHeight);
        panePACSServer.setPrefHeight(expandedPaneHeight);
        paneAIServer.setPrefHeight(expandedPaneHeight);
        panePACSDB.setPrefHeight(expandedPaneHeight);

        // These two panes are collapsed without animation, and each one shrinks the stage by 65;
        // for example, a 500 stage becomes 435 and then 370.
        collapsePane(this.getStage(), paneAIServer, false);
        collapsePane(this.getStage(), panePACSDB, false);

        // The glyph depends on whether the pane is visible, and it uses the same pair that
        // collapseExpand sets: the first glyph for open, the second for collapsed.
        btnLoginServer.setText((paneLoginServer.isVisible()) ? "\u2bc8" : "\u2bc6");
        btnPACSServer.setText((panePACSServer.isVisible()) ? "\u2bc8" : "\u2bc6");
        btnAIServer.setText((paneAIServer.isVisible()) ? "\u2bc8" : "\u2bc6");
        btnPACSDB.setText((panePACSDB.isVisible()) ? "\u2bc8" : "\u2bc6");
        //연결 테스트 실행
        LoginServerTest.fire();
        PACSServerTest.fire();
        AIServerTest.fire();
        PACSDBTest.fire();
    }//onShown

    /**
     * A prefHeight above zero counts as open. For example, a pane at 65 is collapsed with
     * animation, and a pane at 0 is expanded.
     */
    private void collapseExpand(AnchorPane pane, Button btn){
        if (pane.getPrefHeight() > 0.0) {
            //축소
            collapsePane(this.getStage(), pane, true);
            btn.setText("\u2bc6");
        } else {
            //expand
            expandPane(this.getStage(), pane);
            btn.setText("\u2bc8");
        }
    }

    @FXML
    void onLoginServerCollapsed() {
        collapseExpand(paneLoginServer, btnLoginServer);
    }

    @FXML
    void onPACSServerCollapsed() {
        collapseExpand(panePACSServer, btnPACSServer);
    }

    @FXML
    void onAIServerCollapsed() {
        collapseExpand(paneAIServer, btnAIServer);
    }

    //PACSDB
    @FXML
    void onPACSDBCollapsed() {
        collapseExpand(panePACSDB, btnPACSDB);
    }

    //
    //공통적인 Collapse/Expand 함수
    //
    // Method to animate the collapse of a pane
    private void collapsePane(Stage stage, Pane pane, boolean bAnimation) {
        // Hide the pane's contents
        pane.setVisible(false);
        // The content is hidden and unmanaged before the height change starts, so layout stops
        // reserving space for it during the animation.
        pane.setManaged(false);

        Timeline timeline = new Timeline();
        KeyValue paneHeightValue = new KeyValue(pane.prefHeightProperty(), collapsedPaneHeight);
        // Uses the stage height at the time of the call, for example 400 - 65 + 0 = 335. With
        // animation the stage is resized when the timeline ends; without it, the pane and stage
        // change at once.
        double newStageHeight = stage.getHeight() - expandedPaneHeight + collapsedPaneHeight;
        KeyFrame keyFrame = new KeyFrame(Duration.millis(300), paneHeightValue);
        if (bAnimation) {
            timeline.getKeyFrames().add(keyFrame);

            timeline.setOnFinished(e -> stage.setHeight(newStageHeight));
            timeline.play();
        } else {
            pane.prefHeightProperty().set(collapsedPaneHeight);
            stage.setHeight(newStageHeight);
        }
    }//func

    // expand pane
    private void expandPane(Stage stage, Pane pane) {
        Timeline timeline = new Timeline();
        KeyValue paneHeightValue = new KeyValue(pane.prefHeightProperty(), expandedPaneHeight);
        // For example, 335 + 65 - 0 = 400. The stage grows and the content becomes visible and
        // managed only when the 300 ms timeline finishes.
        double newStageHeight = stage.getHeight() + expandedPaneHeight - collapsedPaneHeight;
        KeyFrame keyFrame = new KeyFrame(Duration.millis(300), paneHeightValue);
        timeline.getKeyFrames().add(keyFrame);

        timeline.setOnFinished(e -> {
            stage.setHeight(newStageHeight); // 스테이지 크기 업데이트
            pane.setVisible(true);           // 콘텐츠를 보이게 함
            pane.setManaged(true);
        });
        timeline.play(); // 애니메이션 시작
    }

    /**
     * Fields are checked in screen order, and isBlank also rejects text made only of whitespace.
     * The first empty field gets an error box and focus, and nothing is written until every field
     * passes.
     */
    private void onApplyChanges() {
        //로그인서버
        if (this.newLoginServerIP.getText() == null || this.newLoginServerIP.getText().isBlank()) {
            MyFxAlert.showErrBox("Enter new IP");
            this.newLoginServerIP.requestFocus();
            return;
        }

        //PACS서버
        if (this.newPACSServerAETitle.getText() == null || this.newPACSServerAETitle.getText().isBlank()) {
            MyFxAlert.showErrBox("Enter new PACS Server AE-Title");
            this.newPACSServerAETitle.requestFocus();
            return;
        }

        if (this.newPACSServerIP.getText() == null || this.newPACSServerIP.getText().isBlank()) {
            MyFxAlert.showErrBox("Enter new PACS Server IP");
            this.newPACSServerIP.requestFocus();
            return;
        }
        //AI서버
        if (this.newAIServerIP.getText() == null || this.newAIServerIP.getText().isBlank()) {
            MyFxAlert.showErrBox("Enter new AI Server IP");
            this.newAIServerIP.requestFocus();
            return;
        }

        //PACSDB
        if (this.newPACSDBConnect.getText() == null || this.newPACSDBConnect.getText().isBlank()) {
            MyFxAlert.showErrBox("Enter new PACS Database Connect String");
            this.newPACSDBConnect.requestFocus();
            return;
        }

        if (this.newPACSDBUser.getText() == null || this.newPACSDBUser.getText().isBlank()) {
            MyFxAlert.showErrBox("Enter new PACS Database User");
            this.newPACSDBUser.requestFocus();
            return;
        }

        if (this.newPACSDBPassword.getText() == null || this.newPACSDBPassword.getText().isBlank()) {
            MyFxAlert.showErrBox("Enter new PACS Database Password");
            this.newPACSDBPassword.requestFocus();
            return;
        }
        // Values are trimmed before saving, while the tests use the untrimmed field text.
        Config.getInstance().setString("common/server/Login_Report/connect", this.newLoginServerIP.getText().trim());   //IP
        Config.getInstance().setString("common/server/PACS/aetitle", this.newPACSServerAETitle.getText().trim());
        Config.getInstance().setString("common/server/PACS/connect", this.newPACSServerIP.getText().trim());
        Config.getInstance().setString("common/server/AI/connect", this.newAIServerIP.getText().trim());
        Config.getInstance().setString("mView/mviewserver/db/connect", this.newPACSDBConnect.getText().trim());
        Config.getInstance().setString("mView/mviewserver/db/user", this.newPACSDBUser.getText().trim());
        Config.getInstance().setString("mView/mviewserver/db/password", this.newPACSDBPassword.getText().trim());
        // The login fail count is reset to 0 whenever these settings are saved.
        Config.getInstance().setInt("common/login/failcount", 0);

        // Config is saved before the confirmation is shown, and the dialog closes after the
        // message box call.
        Config.getInstance().Save(null);
        MyFxAlert.showMsgBoxUntilChecked("Change Completed");
        closePopConfig();
    }

    /**
     * Each test click starts a new daemon thread, which does not keep the JVM alive. Earlier
     * checks are not cancelled, so whichever check finishes last sets the label.
     */
    private void runInBackground(Runnable task) {
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    private void closePopConfig() {
        // The window is looked up from btnOK's scene rather than from getStage.
        Stage stg = (Stage) this.btnOK.getScene().getWindow();
        stg.close();
    }
}   //class

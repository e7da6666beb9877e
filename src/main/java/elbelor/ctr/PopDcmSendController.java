/*
 * Sends a study's DICOM files to the configured query/retrieve servers and checks whether those
 * servers answer a C-ECHO. initialize loads the saved servers into the list view and installs a
 * cell that shows a checkbox, the server name, an echo icon and a send-result text for each
 * server. Each ServerItem owns its ImageView and Text, so background work can update them through
 * Platform.runLater without going through the cell. The Echo button runs echoTest for every server
 * on a worker thread and then switches to "Clear". The Upload button saves the selection back to
 * the server store and passes it to uploadItemsSequentially, which sends to one server at a time
 * and uses a latch per server. setSmo or setFilelist must supply the files before uploading; until
 * then dcmFileList is the empty list created with the field.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.dcm.CEchoSCU;
import elbelor.dcm.CStoreSCU;
import elbelor.etc.TimeSpan;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.mod.StudyModel;
import elbelor.mod.UserModel;
import elbelor.net.EssentialLOG;

public class PopDcmSendController extends MyFxSceneController {

    /**
     * Starts as an empty model and is replaced only by setSmo when the study has local paths; its
     * toString goes into the success log detail.
     */
    protected StudyModel smo = new StudyModel();

    @FXML
    Label fxStdinstuidLbl;

    @FXML
    Label fxImgCntLbl;

    @FXML
    ListView<ServerItem> fxServerListView;

    @FXML
    Button fxUploadBtn;

    @FXML
    Button fxCloseBtn;

    @FXML
    ProgressBar fxUploadPrgs;

    @FXML
    Label fxStatusLbl;

    @FXML
    Button fxEchoBtn;

    @FXML
    StackPane overlay;

    @FXML
    ProgressIndicator globalProgress;

    /**
     * The sender for the transfer in progress. It is reset and nulled before a new send, when a
     * send ends, and in onHidded, so at most one sender is held at a time.
     */
    CStoreSCU cltsnd = null;

    UserModel user = null;

    List<String> dcmFileList = new ArrayList<>();
    /**
     * Counts servers whose send ended with no error. It is incremented on the FX thread and set
     * back to 0 after the summary is shown.
     */
    AtomicInteger successCount = new AtomicInteger(0);
    /**
     * Number of servers selected for the current upload run, used as the denominator in the final
     * status text.
     */
    int totalUploads = 0;

    /**
     * False means the Echo button will run echoes; true means it will clear the icons. It is
     * changed only inside Platform.runLater.
     */
    private boolean echoed = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        QRServers svrs = QRServers.getInstance();
        // The JSON is loaded before getAll so that the list shows the saved servers, and each
        // server's saved isUsed flag preselects its checkbox.
        svrs.loadJson();
        for (QRServerModel svr:svrs.getAll()) {
            // A fresh, empty ImageView and Text are created for each server and kept by the item,
            // so echo and send results survive cell re-rendering.
            ServerItem serverItem = new ServerItem(svr.getIsUsed(), svr.toString(), new ImageView(), svr, new Text());
            fxServerListView.getItems().add(serverItem);
        }

        fxCloseBtn.setOnAction(e -> {
            Stage stg = (Stage) getRoot().getScene().getWindow();
            stg.close();
        });

        fxEchoBtn.setOnAction(e -> {
            if (echoed == false) {
                overlay.setVisible(true);
                // echoTest blocks on the network, so it runs off the FX thread. The loop calls it
                // for one server after another, and each call counts the latch down once in its
                // finally block, so await returns once every server has been tried.
                new Thread(() -> {
                    List<ServerItem> items = fxServerListView.getItems();
                    CountDownLatch latch = new CountDownLatch(items.size());
                    for (ServerItem si : items) {
                        echoTest(si, latch);
                    }
                    try {
                        latch.await();
                    } catch (InterruptedException ex) {
                        log.trace("echo operation CountDownLatch failed", ex);
                    }

                    Platform.runLater(() -> {
                        overlay.setVisible(false);
                        fxEchoBtn.setText("Clear");
                        echoed = true; // 클리어 상태로 전환
                    });
                }).start();
            } else {
                // The handler already runs on the FX thread; runLater only defers clearing the
                // icons and flipping the state.
                Platform.runLater(() -> {
                    clearAllEchoes();
                    fxEchoBtn.setText("Echo");
                    echoed = false; // 에코 상태로 전환
                });
            }
        });

        fxUploadBtn.setOnAction(e -> {
            List<ServerItem> selectedServerItemList = new ArrayList<>();

            for (ServerItem listItem : fxServerListView.getItems()) {
                if (listItem.isSelected()) {
                    selectedServerItemList.add(listItem);
                }
            }

            // Every saved server is first marked unused and then marked used if its toString
            // equals a selected item's name. For example, with three servers and only the second
            // one checked, the flags saved are false, true, false.
            for (QRServerModel svr:svrs.getAll()) {
                String savedServerItemName = svr.toString();
                svr.setIsUsed(false);
                for (ServerItem selectedItem : selectedServerItemList) {
                    String selectedServerItemName = selectedItem.getServerName();
                    if (savedServerItemName.equals(selectedServerItemName)) {
                        svr.setIsUsed(true);
                    }
                }
            }
            svrs.saveJson();
            totalUploads = selectedServerItemList.size();
            // A new list is built on each click because uploadItemsSequentially empties it with
            // removeFirst.
            uploadItemsSequentially(user, selectedServerItemList, dcmFileList, successCount);
        });

        // The cell builds a new row on each update. The checkbox listener writes the state back
        // into the ServerItem, and the upload handler reads the selection from there.
        fxServerListView.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(ServerItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // 커스텀 셀의 레이아웃 설정
                    HBox row = new HBox(10); // 간격 10

                    CheckBox checkBox = new CheckBox();
                    checkBox.setSelected(item.isSelected());
                    checkBox.selectedProperty().addListener((obs, wasSelected, isSelected) -> item.setSelected(isSelected));

                    Text serverName = new Text(item.getServerName());

                    // The item's own ImageView node is placed in the row. Because a JavaFX node
                    // can have only one parent, re-rendering moves it into the new row.
                    ImageView imageView = item.echoResult; // IMG결과 상태 아이콘

                    Text text = item.getSendResult();

                    row.getChildren().addAll(checkBox, serverName, imageView, text);
                    setGraphic(row);
                }
            }
        });

        fxServerListView.setFocusTraversable(false);

    }

    /**
     * Only the images are removed; the ImageView nodes stay, so a later echo can fill them again.
     */
    void clearAllEchoes() {
        for (ServerItem serverItem : fxServerListView.getItems()) {
            serverItem.getEchoResult().setImage(null);
        }
    }

    /**
     * Echoes one server with a calling AE title from config (default "MVIEW"), using its own
     * single-thread executor and scheduler, which are shut down afterwards. Success loads the
     * green icon and any exception loads the red one. If loading the icon fails twice, the method
     * returns early: the finally block still sets a null image and counts the latch down, but
     * sp.end() is skipped.
     */
    public void echoTest(ServerItem serverItem, CountDownLatch latch) {

        QRServerModel qrsm = serverItem.getQrServerModel();
        String aet  = qrsm.getAet();
        String ip   = qrsm.getIp();
        int port    = qrsm.getPort();
        TimeSpan sp = TimeSpan.start("Echo");


        ExecutorService executor = Executors.newFixedThreadPool(1);
        ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
        Image color = null;
        try {
            String callingAET = Config.getInstance().getString("mView/qrservice/localaet", "MVIEW");
            CEchoSCU scu = new CEchoSCU(callingAET);
            scu.setExecutor(executor);
            scu.setScheduledExecutor(scheduledExecutor);

            try {
                log.trace("### try echo, server : {} {}:{}", aet, ip, port);
                scu.echo(aet, ip, port);
                try {
                    // The icon is loaded once more with the same path if the first load throws
                    // IllegalArgumentException.
                    color = new Image("/ico/green.png");
                } catch (IllegalArgumentException ex) {
                    try {
                        color = new Image("/ico/green.png");
                    } catch (IllegalArgumentException ex1) {
                        return;
                    }
                }
            } catch (Exception e) {
                try {
                    color = new Image("/ico/red.png");
                } catch (IllegalArgumentException ex) {
                    try {
                        color = new Image("/ico/red.png");
                    } catch (IllegalArgumentException ex1) {
                        return;
                    }
                }
            }
        } finally {
            // The result is copied into a final local so that the runLater lambda can capture it.
            // The countDown runs here so that the caller's await is released even after an early
            // return.
            final Image icon = color;
            Platform.runLater(() -> serverItem.getEchoResult().setImage(icon));
            executor.shutdown();
            scheduledExecutor.shutdown();
            latch.countDown();
        }
        sp.end();
    }

    @Override
    public void afterInit() {
        super.afterInit();
    }

    public void setUser(UserModel user){
        this.user = user;
    }

    /**
     * Drops any sender still active when the window is hidden.
     */
    public void onHidded() {
        if (cltsnd != null) {
            cltsnd.reset();
            cltsnd = null;
        }
    }

    /**
     * Sends the files to one server and reports progress to the bar and status label. The latch is
     * counted down in end(), after the sender is reset. Nothing is sent when the item has no
     * server model.
     */
    private void dcmSend(UserModel user, ServerItem serverItem, List<String> dcmfileList, CountDownLatch latch) {
        QRServerModel qr = serverItem.getQrServerModel();
        if (qr != null) {
            if (cltsnd != null) {
                cltsnd.reset();
                cltsnd = null;
            }
            cltsnd = new CStoreSCU(qr.getAet(), qr.getIp(), qr.getPort());
            // Every listener callback wraps its UI changes in Platform.runLater, so the callbacks
            // may be invoked from any thread.
            cltsnd.send(dcmfileList, false, new CStoreSCU.ICltFileSenderListener() {
                // Collects error messages keyed by the file index at failure. It is cleared when a
                // send begins.
                final Map<Integer, String> error_files = new HashMap<>();

                @Override
                public void beg(int total) {
                    error_files.clear();
                    Platform.runLater(() -> {
                        // A progress value of -1 puts the JavaFX bar into indeterminate mode until
                        // the first process callback.
                        fxUploadPrgs.setProgress(-1);
                        fxStatusLbl.setText("upload status : Uploading...");
                        fxStatusLbl.setEllipsisString("");
                    });
                }

                @Override
                public void process(int current, int total) {
                    Platform.runLater(() -> {
                        // The guard avoids dividing by zero. For example, current 3 of total 12
                        // gives 0.25.
                        if (total > 0) {
                            fxUploadPrgs.setProgress((double) current / total);
                        }
                        fxStatusLbl.setText(String.format("upload status : Uploading( %d / %d )", current, total));
                        fxStatusLbl.setEllipsisString("");
                    });
                }

                @Override
                public void error(int current, int total, String err) {
                    Platform.runLater(() -> {
                        if (total > 0) {
                            fxUploadPrgs.setProgress((double) current / total);
                        }
                        error_files.put(current, err);
                        fxStatusLbl.setText(String.format("upload status : failed ( %d / %d )", current, total));
                        fxStatusLbl.setEllipsisString("");
                    });
                }

                @Override
                public void end(int err, String errReason) {
                    // A positive error count marks the server "failed" in red and shows an error
                    // box. Otherwise the server is marked "succeeded" and counted.
                    if (err > 0) {
                        Platform.runLater(() -> {
                            fxUploadPrgs.setProgress(0);
                            MyFxAlert.showErrBox(String.format("File Upload Failure !!!\n\n%s (%d)", errReason, err));
                            serverItem.getSendResult().setText("failed");
                            serverItem.getSendResult().setStyle("-fx-fill: #B22222; -fx-font-weight: bold;");
                        });
                    } else {
                        Platform.runLater(() -> {
                            // This increment is queued on the FX thread before the latch is
                            // released, so it always runs before the summary that the next chain
                            // step queues.
                            successCount.incrementAndGet();
                            fxUploadPrgs.setProgress(1);
                            // Remembers the identifier of the last server that received the files
                            // successfully and saves the config.
                            Config.getInstance().setString("common/sendscu/lastqrn", qr.getQrn());
                            Config.getInstance().Save(null);

                            serverItem.getSendResult().setText("succeed");
                            serverItem.getSendResult().setStyle("-fx-fill: green; -fx-font-weight: bold;");
                            String strDetail = String.format("IP:%s,AE:%s,Port:%d,Study:%s", qr.getIp(), qr.getAet(), qr.getPort(), smo != null ? smo.toString() : "");
                            EssentialLOG.log(user, EssentialLOG.LOG_OP.sendDICOM, strDetail, dcmfileList.toString());
                        });
                    }

                    // Resetting before countDown means the next dcmSend finds no sender left over
                    // from this one.
                    if (cltsnd != null) {
                        cltsnd.reset();
                        cltsnd = null;
                    }
                    latch.countDown();
                }
            });
        }
    }

    /**
     * Sends to the servers in list order, one after another. Each call removes the head of the
     * list, starts dcmSend on the calling thread, and then starts a thread that waits on that
     * send's latch before recursing. Only the first call runs on the FX thread. An empty list ends
     * the chain with a summary such as "2/3 upload completed" and resets successCount.
     */
    protected void uploadItemsSequentially(UserModel user, List<ServerItem> serverItems, List<String> dcmfileList, AtomicInteger successCount) {
        if (serverItems.isEmpty()) {
            Platform.runLater(() -> {
                System.out.println("All uploads completed.");
                System.out.println("Success Count: " + successCount.get());

                fxStatusLbl.setText("upload status : " + successCount.get() + "/" + totalUploads + " upload completed");
                fxStatusLbl.setEllipsisString("");
                successCount.set(0);
            });
            return;
        }

        // This removes the item from the caller's list, which is why the list passed in must be a
        // private copy.
        ServerItem currentItem = serverItems.removeFirst();

        // 각 uploadItems 호출 전에 CountDownLatch를 사용하여 동기화
        CountDownLatch latch = new CountDownLatch(1);
        dcmSend(user, currentItem, dcmfileList, latch);

        // 다음 업로드 작업 시작
        new Thread(() -> {
            try {
                latch.await(); // 현재 업로드 완료 대기
            } catch (InterruptedException e) {
                log.trace("dicom send CountDownLatch failed", e);
            }

            // 다음 업로드 작업으로 이동
            uploadItemsSequentially(user, serverItems, dcmfileList, successCount);
        }).start();
    }

    public void setSmo(StudyModel smo) {
        // Null models and studies without local paths are ignored, so the previous labels and file
        // list stay.
        if (smo != null && smo.getLocalPaths() != null && !smo.getLocalPaths().isEmpty()) {
            fxStdinstuidLbl.setText("Study Instance UID : " + smo.getStdinstuid());
            fxImgCntLbl.setText("Image Count : " + smo.getLocalPaths().size());
            this.smo = smo;
            dcmFileList = smo.getLocalPaths();
        } else {
            log.trace("setSmo : StudyModel is empty or local file list is empty.");
        }
    }

    /**
     * Both a non-blank UID and a non-empty list are required; otherwise only a trace is logged.
     * The list is stored by reference.
     */
    public void setFilelist(String studyInstUid, List<String> dcmfilelist) {

        if (studyInstUid == null || studyInstUid.isBlank()) {
            log.trace("setFilelist : study Instance UID is empty.");
            return;
        }

        if (dcmfilelist == null || dcmfilelist.isEmpty()) {
            log.trace("setFilelist : dicom file list is empty.");
            return;
        }

        fxStdinstuidLbl.setText("Study Instance UID : " + studyInstUid);
        fxImgCntLbl.setText("Image Count : " + dcmfilelist.size());

        dcmFileList = dcmfilelist;
    }

    /**
     * One row of the server list: its checked state, display name, server model, and the two nodes
     * that show echo and send results.
     */
    public static class ServerItem {
        private boolean selected;
        private String serverName;
        /**
         * Package-private because the cell factory reads it directly, while other code uses
         * getEchoResult.
         */
        ImageView echoResult;
        private QRServerModel qrServerModel;
        private Text sendResult;

        public ServerItem(boolean selected, String serverName, ImageView echoResult, QRServerModel qrServerModel, Text sendResult) {
            this.selected = selected;
            this.serverName = serverName;
            this.echoResult = echoResult;
            this.qrServerModel = qrServerModel;
            this.sendResult = sendResult;
        }

        // Getter and Setter methods
        public boolean isSelected() { return selected; }
        public void setSelected(boolean selected) { this.selected = selected; }

        public String getServerName() { return serverName; }
        public void setServerName(String serverName) { this.serverName = serverName; }

        public ImageView getEchoResult() { return echoResult; }
        public void setEchoResult(ImageView echoResult) { this.echoResult = echoResult; }

        public QRServerModel getQrServerModel() { return qrServerModel; }
        public void setQrServerModel(QRServerModel qrServerModel) { this.qrServerModel = qrServerModel; }

        public Text getSendResult() { return sendResult; }
        public void setSendResult(Text sendResult) { this.sendResult = sendResult; }
    }
}

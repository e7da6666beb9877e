package elbelor.fx;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.WeakHashMap;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import elbelor.util.ui.JavaFXUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFx의 알림대화창 class<br>
 * 코드로 메시지, 에러, 경고, 확인, 자동닫힘기능의 알림대화창을 보여줍니다.
 */
@SuppressWarnings("unused")
public class MyFxAlert {

    // 현재 열려 있는 토스트 창 리스트 (WeakReference로 관리하여 메모리 누수 방지)
    private static final Set<Stage> openToasts = Collections.newSetFromMap(new WeakHashMap<>());

    public static int NORMAL_WAIT = 20;
    public static int SHORT_WAIT = 2;
    /**
     * The values are seconds passed as nSec. setAutoClose treats 0 or less as no auto close.
     */
    public static int INFINITE_WAIT = 0;
    /**
     * This is read on every initAlert call, so a change affects only alerts created afterwards.
     */
    public static boolean USE_CSS = true;
    protected static Logger log = LoggerFactory.getLogger(MyFxAlert.class);

    /**
     * 커스텀 알림창을 초기화합니다.<br>
     * style, 소유자, 아이콘을 처리합니다.<br>
     * 
     * @param alert 알림창
     * @return 알림창에 연결된 Stage
     */
    private static Stage initAlert(Alert alert) {

        // 알림창의 style을 적용합니다.
        if (USE_CSS) {
            apply_css(alert);
        }
        
        // 알림창의 성질을 바뀝니다.
        alert.setResizable(true);

        // 알림창의 소유자를 정합니다. 기본적으로 가장 관심을 둔 창으로 합니다.
        if(JavaFXUtil.getFocusedWindow() != null) {
            // The owner is the focused window when one exists; otherwise the alert has no owner.
            alert.initOwner(JavaFXUtil.getFocusedWindow());
        }

        // 알림창의 Stage를 얻어냅니다.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();

        // 알림창의 아이콘을 세팅합니다.
        try {
            stage.getIcons().add(new Image("/ico/msg.png"));
        } catch (IllegalArgumentException e) {
            // 실패하면 한 번 더 시도합니다.
            try {
                stage.getIcons().add(new Image("/ico/msg.png"));
            } catch (IllegalArgumentException exp) {
              // 아이콘 없이 진행합니다.
            }
        }

        // The stage style must be set before the dialog is shown. Every caller shows it only after
        // initAlert.
        alert.initStyle(StageStyle.UTILITY);
        stage.setAlwaysOnTop(true);
        stage.toFront();

        return stage;
    }

    /**
     * 알림창의 style을 적용합니다.
     * @param alert 알림창
     */
    protected static void apply_css(Alert alert) {
        if (alert == null) {
            return;
        }

        try {
            DialogPane dialogPane = alert.getDialogPane();
            // A missing stylesheet throws here and is logged at trace, so the alert shows
            // unstyled.
            String css = Objects.requireNonNull(MyFxAlert.class.getResource("/alert.css")).toExternalForm();
            dialogPane.getStylesheets().add(css);
        } catch (Exception e) {
            log.trace("apply_css error :", e);
        }
    }

    /**
     * 일정 시간이 지나면 알림창이 자동으로 닫히도록 설정합니다.<br>
     * thread에서 1초 단위로 시간을 세고 시간이 지나면 알림창을 닫습니다.
     * @param alert 알림창
     * @param msg 알림창의 alert 메시지
     * @param nSec alert 닫기까지 남은 동안(초)
     */
    private static void setAutoClose(Alert alert, String msg, int nSec) {

        if (alert == null) {
            return;
        }
        
        // 초단위로 자동 닫기 합니다. nSec가 0일 경우는 자동닫기 하지 않습니다.
        if(nSec > 0) {
            // 기존 대화창 구조에 닫기까지 초를 세는 Label 추가함
            VBox vbox = new VBox();
            vbox.setSpacing(15.0);
            Label labelmsg = new Label(msg);
            labelmsg.setWrapText(true);
            // The wrap width follows the dialog width minus 50px, so long text rewraps when the
            // dialog is resized.
            labelmsg.maxWidthProperty().bind(alert.getDialogPane().widthProperty().subtract(50));
            labelmsg.setMaxHeight(Double.MAX_VALUE);
            labelmsg.setTextAlignment(TextAlignment.LEFT);
            labelmsg.setAlignment(Pos.TOP_LEFT);
            VBox.setVgrow(labelmsg, Priority.SOMETIMES);
            vbox.getChildren().add(labelmsg);
            vbox.getChildren().add(new Separator());

            Label label = new Label("close in " + nSec + " second(s).");
            label.setFont(new Font(11.0));
            label.setAlignment(Pos.CENTER_RIGHT);
            label.setTextAlignment(TextAlignment.RIGHT);
            label.setMaxWidth(Double.MAX_VALUE);
            label.setWrapText(true);
            vbox.getChildren().add(label);

            // Replacing the content hides the contentText set by the caller, which is why msg is
            // shown again in labelmsg.
            alert.getDialogPane().setContent(vbox);
            VBox.setMargin(vbox, new Insets(5, 5, 5, 5));

            // 1초마다 남은 시간을 갱신하고 시간이 다 되면 닫는 thread를 구동합니다.
            Thread thread = new Thread(() -> {
                try {
                    for (int sec = 0; sec < nSec; sec++) {
                        // This sleeps on the worker thread. Label and focus changes go through
                        // runLater, because JavaFX nodes must be changed on the FX thread.
                        Thread.sleep(1000);
                        // Counting stops once the user has closed the alert.
                        if (!alert.isShowing()) {
                            break; // 이미 닫혔으면 종료
                        }
                        // Seconds left after this tick. With nSec 3 the label shows 2, 1, 0.
                        final int nRemains = nSec - sec - 1;
                        Platform.runLater(() -> {
                            label.setText("close in " + nRemains + " second(s).");
                            alert.getDialogPane().requestFocus();
                        });
                    }
                    if (alert.isShowing()) {
                        // Closing runs on the FX thread and fades out first.
                        Platform.runLater(() -> fadeOutAndClose(alert));
                    }
                } catch(Exception exp) {
                    log.trace("MyFxAlert - setAutoClose failed : {}", exp.getMessage(), exp);
                }
            });

            // Daemon, so a pending countdown never keeps the JVM alive at exit.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * 쉬운 메시지 박스 생성
     * @param title 타이틀
     * @param msg 메시지
     * @param nSec 초(second) 단위 표시 시간
     */
    public static void showMsgBox(String title, String msg, int nSec) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        initAlert(alert);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(msg);
        // The countdown thread starts before show(). Its first isShowing() check comes one second
        // later, after show() below.
        setAutoClose(alert, msg, nSec);
        // The fade-in starts at opacity 0 before show(), so the first frame is not fully opaque.
        fadeIn(alert.getDialogPane());
        alert.show();
    }

    /**
     * 쉬운 메시지 박스 생성
     * @param msg 메시지
     * @param nSec 초(second) 단위 표시 시간
     */
    public static void showMsgBox(String msg, int nSec) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        initAlert(alert);
        alert.setTitle("Infomation");
        alert.setHeaderText(null);
        alert.setContentText(msg);
        setAutoClose(alert, msg, nSec);
        fadeIn(alert.getDialogPane());
        alert.show();
    }

    public static void showMsgBoxUntilChecked(String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        initAlert(alert);
        alert.setTitle("Infomation");
        alert.setHeaderText(null);
        alert.setContentText(msg);
        fadeIn(alert.getDialogPane());
        // showAndWait() blocks the caller until the box is closed and must be called on the FX
        // thread.
        alert.showAndWait();
    }

    /**
     * error box 생성
     * @param title 타이틀
     * @param err error 메시지
     */
    public static void showErrBox(String title, String err) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        initAlert(alert);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(err);
        fadeIn(alert.getDialogPane());
        alert.showAndWait();
    }

    /**
     * error box 생성
     * @param err error 메시지
     */
    public static void showErrBox(String err) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        initAlert(alert);
        alert.setTitle("Error!!!");
        alert.setHeaderText(null);
        alert.setContentText(err);
        fadeIn(alert.getDialogPane());
        alert.showAndWait();
    }

    /**
     * warning box 생성
     * @param title 타이틀
     * @param msg 메시지
     * @param nSec 초(second) 단위 표시 시간
     */
    public static void showWarningBox(String title, String msg, int nSec) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        initAlert(alert);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(msg);
        setAutoClose(alert, msg, nSec);
        fadeIn(alert.getDialogPane());
        alert.show();
    }

    /**
     * warning box 생성
     * @param wng 경고 메시지
     * @param nSec 초(second) 단위 표시 시간
     */
    public static void showWarningBox(String wng, int nSec) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        initAlert(alert);
        alert.setTitle("Warning!!!");
        alert.setHeaderText(null);
        alert.setContentText(wng);
        setAutoClose(alert, wng, nSec);
        fadeIn(alert.getDialogPane());
        alert.show();
    }

    /**
     * confirm box 생성
     * @param title 타이틀
     * @param conf 확인 메시지
     * @return 예 > true  아니오 > false
     */
    public static boolean showConfirmBox(String title, String conf) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, conf, ButtonType.OK, ButtonType.CANCEL);
        initAlert(alert);
        alert.setTitle(title);
        fadeIn(alert.getDialogPane());
        Optional<ButtonType> rs = alert.showAndWait();
        // Any result other than OK, including closing the window, returns false.
        return rs.filter(buttonType -> buttonType == ButtonType.OK).isPresent();
    }

    /**
     * 폴더열기 메시지 박스 생성
     * @param msg 메시지
     * @param filepath 상위 폴더를 열 파일 경로
     * @param nSec 초(second) 단위 표시 시간
     */
    public static void showOpenBox(String msg, String filepath, int nSec) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        initAlert(alert);

        // Add buttons
        ButtonType okButtonType = ButtonType.OK;
        ButtonType openButtonType = new ButtonType("Open folder", ButtonBar.ButtonData.OTHER);
        // Replaces the default buttons with OK and the folder button.
        alert.getButtonTypes().setAll(okButtonType, openButtonType);

        alert.setTitle("Infomation");
        alert.setHeaderText(null);
        alert.setContentText(msg);

        setAutoClose(alert, msg, nSec);
        fadeIn(alert.getDialogPane());
        alert.show();

        // Open 버튼 이벤트
        DialogPane dialogPane = alert.getDialogPane();
        Button btnOpen = (Button) dialogPane.lookupButton(openButtonType);
        btnOpen.setOnAction(event -> {
            log.trace("Open clicked. path = {}", filepath);

            // Opens the folder containing filepath, not the file itself.
            File parentfolder = new File(filepath).getAbsoluteFile().getParentFile();
            try {
                // 파일의 상위 폴더 열기
                Desktop.getDesktop().open(parentfolder);
            } catch (IOException e) {
                StringJoiner sj = new StringJoiner(System.lineSeparator());
                sj.add("Failed to open directory : " + parentfolder.getAbsolutePath());
                sj.add("Error : " + e.getMessage());
                // A failure is reported in a new warning box that closes after NORMAL_WAIT
                // seconds.
                MyFxAlert.showWarningBox(sj.toString(), NORMAL_WAIT);
            }
        });
    }

    /**
     * 화면 모서리에 떠오르는 토스트 창을 표시합니다. (페이드 인/아웃 적용, 드래그 가능)
     *
     * @param msg       메시지
     * @param nSec      자동 닫힘까지 시간(초)
     * @param position  표시 위치(Pos.TOP_LEFT, Pos.BOTTOM_RIGHT 등)
     * @param alertType 경고창 종류(null이면 아이콘 없음)
     */
    public static void showToast(String msg, int nSec, Pos position, Alert.AlertType alertType) {
        showToast(msg, nSec, position, alertType, true);
    }

    /**
     * 화면 모서리에 떠오르는 토스트 창을 표시합니다. (페이드 인/아웃 적용, 드래그 가능)
     *
     * @param msg       메시지
     * @param nSec      자동 닫힘까지 시간(초)
     * @param position  표시 위치(Pos.TOP_LEFT, Pos.BOTTOM_RIGHT 등)
     * @param alertType 경고창 종류(null이면 아이콘 없음)
     * @param isDarkTheme 다크 테마 여부 (True: 어두운 배경/밝은 글씨, False: 밝은 배경/어두운 글씨)
     */
    public static void showToast(String msg, int nSec, Pos position, Alert.AlertType alertType, boolean isDarkTheme) {
        final int PADDING = 20;

        // 1. 기존에 열려 있는 모든 토스트 창 닫기
        for (Stage open : openToasts) {
            // Only one toast is kept on screen; earlier visible ones close first.
            if (open.isShowing()) {
                open.close();
            }
        }

        // 2. 경고창 종류에 따라 아이콘을 얻습니다. (null이면 아이콘 없음)
        ImageView iconView = null;
        if (alertType != null) {
            // 임시 Alert 객체에 CSS와 layout을 적용해서 아이콘을 얻습니다.
            Alert tmp = new Alert(alertType);
            // The alert icon comes from the stylesheet, so CSS and layout must be applied before
            // getGraphic() returns it. The temporary alert is never shown.
            tmp.getDialogPane().applyCss();
            tmp.getDialogPane().layout();
            Node graphic = tmp.getDialogPane().getGraphic();
            // Any graphic that is not an ImageView leaves the toast without an icon.
            if (graphic instanceof ImageView) {
                Image img = ((ImageView) graphic).getImage();
                iconView = new ImageView(img);
                iconView.setFitWidth(32);
                iconView.setFitHeight(32);
            }
            tmp.close();
        }

        // 3. 테마에 따른 색상 설정
        String backgroundColor, textColor, subTextColor, borderColor;
        if (isDarkTheme) {
            // Dark Theme: 어두운 배경, 밝은 글씨
            backgroundColor = "rgba(0,0,0,0.75)";
            textColor = "white";
            subTextColor = "lightgrey";
            borderColor = "yellow";
        } else {
            // Light Theme: 밝은 배경, 어두운 글씨
            backgroundColor = "rgba(255,255,255,0.95)";
            textColor = "black";
            subTextColor = "dimgray";
            borderColor = "orange";
        }

        // 4. 토스트 내부 UI 구성
        Label label = new Label(msg);
        label.setStyle(String.format("-fx-text-fill: %s; -fx-font-size: 16px;", textColor));

        // 4.1 레이아웃 구성화
        HBox contentMain = (iconView != null)
                ? new HBox(20, iconView, label)
                : new HBox(label);

        Label labelInfo = new Label("Click the X button in the upper right corner or double-click the window to close the window.");
        labelInfo.setStyle(String.format("-fx-text-fill: %s; -fx-font-size: 10px;", subTextColor));
        labelInfo.setMaxWidth(Double.MAX_VALUE);
        labelInfo.setAlignment(Pos.BASELINE_RIGHT);

        Label labelTimer = new Label();
        labelTimer.setStyle(String.format("-fx-text-fill: %s; -fx-font-size: 10px;", subTextColor));
        labelTimer.setMaxWidth(Double.MAX_VALUE);
        labelTimer.setAlignment(Pos.BASELINE_RIGHT);

        VBox contentSub = new VBox(labelInfo, labelTimer);
        VBox content = new VBox(contentMain, contentSub);
        VBox.setMargin(contentMain, new Insets(10));
        VBox.setMargin(contentSub, new Insets(10));

        // 4.2 닫기 버튼(✕) 추가
        Button closeBtn = new Button("\u2715"); // ✕
        closeBtn.setPadding(new Insets(10));
        closeBtn.setStyle(String.format("-fx-background-color: transparent; -fx-text-fill: %s; -fx-font-size: 12px;", textColor));
        closeBtn.setFocusTraversable(false);
        Tooltip.install(closeBtn, new Tooltip("Close"));

        StackPane.setAlignment(closeBtn, Pos.TOP_RIGHT);
        StackPane.setMargin(closeBtn, new Insets(5));
        StackPane root = new StackPane(content, closeBtn);

        content.setAlignment(Pos.CENTER_LEFT);
        content.setStyle(String.format(
                "-fx-background-radius: 20px;\n" // 내부 모서리 둥근 효과
                        + "-fx-background-color: %s;\n" // 배경색
                        + "-fx-border-color: %s;\n" // 테두리 색
                        + "-fx-border-width: 1px;\n" // 테두리 두께
                        + "-fx-border-radius: 20px;\n" // 테두리 둥근 효과
                        + "-fx-padding: %dpx;\n" // 내부 여백
                        + "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.8), 10, 0, 0, 10);\n",
                backgroundColor, borderColor, PADDING));
        content.setOpacity(0.9);

        // 4.3 둥근 모서리 적용
        Rectangle clip = new Rectangle();
        // The clip follows root's size, so the rounded corners track layout changes. An arc of 40
        // is the diameter that matches the 20px radius in the style.
        clip.widthProperty().bind(root.widthProperty());
        clip.heightProperty().bind(root.heightProperty());
        clip.setArcWidth(40); // 둥근 정도 (필요에 따라 조절)
        clip.setArcHeight(40); // 둥근 정도 (필요에 따라 조절)
        root.setClip(clip); // 모서리 둥근 적용

        // 5. 창 생성 및 설정
        final Stage toastStage = new Stage();
        if (JavaFXUtil.getFocusedWindow() != null) {
            toastStage.initOwner(JavaFXUtil.getFocusedWindow());
        }

        // 리소스 null 체크 처리
        URL url = MyFxAlert.class.getResource("/ico/Pregnant_Icon_64.png");
        if (url != null) {
            toastStage.getIcons().add(new Image(url.toExternalForm()));
        } else {
            log.warn("Icon resource not found: /ico/Pregnant_Icon_64.png");
        }
        
        // A transparent stage together with a transparent scene fill lets the rounded corners and
        // shadow show over the desktop. Both are needed.
        toastStage.initStyle(StageStyle.TRANSPARENT); // 그림자 배경 투명
        toastStage.setAlwaysOnTop(true);
        toastStage.setResizable(false);

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT); // Scene 백그라운드 투명
        toastStage.setScene(scene);

        // 6. 클릭 이벤트엔 닫기 적용
        closeBtn.setOnAction(e -> fadeOutAndClose(toastStage, root));

        // 7. 드래그 기능
        final double[] dragDelta = new double[2];
        content.setOnMousePressed(e -> {
            // The pointer offset is recorded at press, so dragging moves the window without
            // jumping.
            dragDelta[0] = e.getScreenX() - toastStage.getX();
            dragDelta[1] = e.getScreenY() - toastStage.getY();
        });
        content.setOnMouseDragged(e -> {
            toastStage.setX(e.getScreenX() - dragDelta[0]);
            toastStage.setY(e.getScreenY() - dragDelta[1]);
        });
        // 8. 더블 클릭 이벤트엔 닫기 적용 (선택)
        content.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                fadeOutAndClose(toastStage, root);
            }
        });

        // 9. Timer 설정
        Timeline timer = new Timeline(
                new KeyFrame(Duration.seconds(1), e -> {
                    // The remaining seconds live in the stage's userData, decremented on each
                    // 1-second tick. With nSec 3 the label shows 2, then 1, and the third tick
                    // closes the toast.
                    int remain = (int) toastStage.getUserData();
                    if (--remain <= 0) {
                        fadeOutAndClose(toastStage, root);
                    } else {
                        toastStage.setUserData(remain);
                        labelTimer.setText(String.format("The window will automatically close after %d seconds.", remain));
                    }
                }));
        // This must be set before play(), because every tick casts userData to int.
        toastStage.setUserData(nSec);
        // The timeline runs exactly nSec ticks, so the closing tick is its last.
        timer.setCycleCount(nSec);
        timer.play();

        // 10. 토스트를 표시하고 페이드 인 및 위치 보정 수행
        toastStage.show();
        openToasts.add(toastStage);

        // The size and position are computed after show(), once root has been laid out and its
        // width and height are known.
        Platform.runLater(() -> {
            Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
            // With an owner, the toast is placed inside the owner window rather than on the
            // primary screen. The cast assumes the owner is a Stage.
            if (toastStage.getOwner() != null) {
                Stage owner = (Stage) toastStage.getOwner();
                bounds = new Rectangle2D(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
            }

            double w = root.getWidth();
            double h = root.getHeight();
            double x, y;

            switch (position) {
                case TOP_LEFT:
                    x = bounds.getMinX() + PADDING;
                    y = bounds.getMinY() + PADDING;
                    break;
                case TOP_CENTER:
                    x = bounds.getMinX() + (bounds.getWidth() - w) / 2;
                    y = bounds.getMinY() + PADDING;
                    break;
                case TOP_RIGHT:
                    // Right-aligned inside the bounds. For example, maxX 1920, width 300 and
                    // PADDING 20 give x = 1600.
                    x = bounds.getMaxX() - w - PADDING;
                    y = bounds.getMinY() + PADDING;
                    break;
                case BOTTOM_LEFT:
                    x = bounds.getMinX() + PADDING;
                    y = bounds.getMaxY() - h - PADDING;
                    break;
                case BOTTOM_CENTER:
                    x = bounds.getMinX() + (bounds.getWidth() - w) / 2;
                    y = bounds.getMaxY() - h - PADDING;
                    break;
                case BOTTOM_RIGHT:
                    x = bounds.getMaxX() - w - PADDING;
                    y = bounds.getMaxY() - h - PADDING;
                    break;
                // Other Pos values centre the toast both horizontally and vertically.
                default:
                    x = bounds.getMinX() + (bounds.getWidth() - w) / 2;
                    y = bounds.getMinY() + (bounds.getHeight() - h) / 2;
                    break;
            }

            toastStage.setX(x);
            toastStage.setY(y);
            fadeIn(root);
        });

        // 11. 창이 닫힐 때 openToasts 목록에서 자동 제거
        toastStage.setOnHidden(e -> openToasts.remove(toastStage));

    }

    // 페이드 인
    private static void fadeIn(Node node) {
        FadeTransition fadeIn = new FadeTransition(Duration.seconds(0.5), node);
        // Starts fully transparent.
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        fadeIn.play();
    }

    // 페이드 아웃 후 Alert 창 닫기
    private static void fadeOutAndClose(Alert alert) {
        // Without a scene there is no window to close.
        if (alert == null || alert.getDialogPane() == null || alert.getDialogPane().getScene() == null) {
            return;
        }
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        Region root = alert.getDialogPane();
        fadeOutAndClose(stage, root);
    }

    // 페이드 아웃 후 주어진 Stage 창 닫기
    private static void fadeOutAndClose(Stage stage, Node node) {
        if (stage == null || node == null) {
            return;
        }
        FadeTransition fadeOut = new FadeTransition(Duration.seconds(0.5), node);
        // Starting from the current opacity avoids a jump when closing during the fade-in.
        fadeOut.setFromValue(node.getOpacity());
        fadeOut.setToValue(0.0);
        // The window closes only after the 0.5 second fade ends.
        fadeOut.setOnFinished(ev -> stage.close());
        fadeOut.play();
    }

} // End of class MyFxAlert

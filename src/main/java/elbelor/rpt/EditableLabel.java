/*
 * A text field placed at given coordinates whose preferred width tracks its text: each text change
 * measures the string in the field's font and sets the width to that plus a 15-pixel margin. Enter
 * is intercepted and ends editing by dropping focus. A single primary click can switch editing on
 * when the field holds text.
 */
package elbelor.rpt;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

public class EditableLabel extends TextField {

    /**
     * Also serves as the starting width while the field is still empty.
     */
    private final double RIGHT_MARGIN = 5.0 * 3;
    protected MassBaseModel curModel = null;

    // 마우스 클릭으로 수정모드 진입. 수정완료 후 logic 부분이 구현되어야 한다.
    public EditableLabel(double x, double y) {
        relocate(x, y);
        getStyleClass().add("editable-label");
        setPrefWidth(RIGHT_MARGIN);
        // Starts hidden when empty; the text listener makes it visible on the first change.
        setVisible(!getText().isEmpty());
        setEditable(true);

        setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 1) {
                    boolean bEditable = isEditable();
                    // An already editable field has nothing to switch, so the click passes on
                    // unconsumed.
                    if (bEditable == true)
                        return;
                    setEditable(!getText().isEmpty());
                    if (bEditable != isEditable()){
                        mouseEvent.consume();
                        positionCaret(getText().length());
                    }
                }
            }
        });

        textProperty().addListener((observable, oldTextString, newTextString) -> {
            setVisible(true);
            Text theText = new Text(newTextString);
            theText.setFont(this.getFont());
            double width = theText.getBoundsInLocal().getWidth();
            setPrefWidth(width + RIGHT_MARGIN);
            Platform.runLater(() -> {
                layout();
                // Runs after layout; when the text goes from empty to blank, for example from ""
                // to " ", the field takes focus and selects everything so the next keystroke
                // replaces it.
                if (oldTextString.isEmpty() && newTextString.isBlank()){
                    requestFocus();
                    selectAll();
                }
            });
        });

        addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER){
                // Consumed in a filter so the field's own key handling never sees Enter.
                e.consume();
                Platform.runLater(() ->{
                    setFocused(false);
                });
            }
        });
        Platform.runLater(this::requestFocus);
    }

    public MassBaseModel getCurModel() {
        return curModel;
    }

    public void setCurModel(MassBaseModel curModel) {
        this.curModel = curModel;
    }
}

/*
 * Shows report text in a wrapping label and, when the editable flag is on, lets the user replace
 * it through a modal dialog. setOriginalText stores the raw text and renders it through
 * convertIndent. That method prefixes spaces, returns the text unchanged, or hands it to
 * convertFirstlineIndent, which rewraps lines so that each line after the first carries an indent.
 * A primary click looks up the matching item in the attached BaseReportMaker by the node's user
 * data and shows the item's original and additional text; on OK it writes the result back and
 * raises the maker's needUpdate flag.
 */
package elbelor.rpt;

import java.util.Optional;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/*
 * 입력받을 필요가 있을 때 수정 가능한 Label을 출력한다.
 *
 */

public class EditableArea extends Label {

    /**
     * Must be set before clicks do anything; while it is null the click handler returns without
     * opening the dialog.
     */
    protected BaseReportMaker reportMaker = null;
    double WIDTH_CORRECTION_VALUE = 1.1;
    /**
     * Toggled by the listener on editable, so style sheets can style the editable state through
     * the :editable pseudo-class.
     */
    private static final PseudoClass EDITABLE_PSEUDO_CLASS = PseudoClass.getPseudoClass("editable");

    /**
     * Starts false, so a new area ignores clicks until setEditable(true) is called.
     */
    BooleanProperty editable = new SimpleBooleanProperty(false);
    SimpleStringProperty originaltext = new SimpleStringProperty("");
    /**
     * The sign selects the mode in convertIndent: positive prefixes that many spaces, zero leaves
     * the text alone, and negative rewraps with a hanging indent of its absolute value, so the
     * default -2 gives later lines two leading spaces.
     */
    SimpleDoubleProperty firstlineIndent = new SimpleDoubleProperty(-2);


    public EditableArea(){
        this.getStyleClass().add("editable-area");

        editable.addListener((e) -> pseudoClassStateChanged(EDITABLE_PSEUDO_CLASS, editable.get()));
        setWrapText(true);

        // gui 수정
        // 수정 텍스트 작성할 수 있도록 Dialog 표시
        setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Returning here without consuming lets a click on a read-only area reach other
                // handlers.
                if (isEditable() == false)
                    return;
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    if (reportMaker == null)
                        return;
                    // The user data string is the same key later passed to UpdateAdditionalText,
                    // so both calls address one item; an unknown key silently aborts the edit.
                    RMItem ri = reportMaker.Find(getUserData().toString());
                    if (ri == null)
                        return;
                    Dialog<String> dialog = new Dialog<>();
                    dialog.setTitle("Edit report content");
                    DialogPane dialogPane = dialog.getDialogPane();
                    dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
                    Label textOrigin = new Label("Original content");
                    TextArea textAreaOrigin = new TextArea(ri.getOriginalText());
                    textAreaOrigin.setPrefHeight(50);
                    textAreaOrigin.setEditable(false);

                    // Starts from the item's additional text and falls back to the original text
                    // just below when that is blank, so pressing OK without changes stores a copy
                    // of the original.
                    TextArea textArea = new TextArea(ri.additional_text.get());

                    HBox hbox = new HBox();
                    Label textChanged = new Label("Modified Content");
                    final Button btnReset = new Button("Reset");
                    // Reset only refills the field; nothing is written back unless the dialog then
                    // closes with OK.
                    btnReset.setOnAction(e -> textArea.setText(ri.getOriginalText()));

                    Region rgnSpacer = new Region();
                    HBox.setHgrow(rgnSpacer, Priority.ALWAYS);

                    hbox.getChildren().addAll(textChanged, rgnSpacer, btnReset);

                    if (textArea.getText().isBlank()) {
                        textArea.setText(ri.getOriginalText());
                    }
                    textArea.setPrefHeight(50);
                    textArea.positionCaret(textArea.getText().length());

                    dialogPane.setContent(new VBox(10, textOrigin, textAreaOrigin, hbox, textArea));
                    // Focus the editable text area by default.
                    Platform.runLater(() -> textArea.requestFocus());
                    // Return the edited text when the OK button is clicked.
                    dialog.setResultConverter(button -> {
                        if (button == ButtonType.OK) {
                            return textArea.getText();
                        }
                        // Cancel or closing the window yields null, which showAndWait turns into
                        // an empty Optional, so the report is left untouched.
                        return null;
                    });
                    Optional<String> optionalResult = dialog.showAndWait();
                    optionalResult.ifPresent(text -> {
                        // This label's own text is not changed here; only the maker is updated and
                        // flagged.
                        reportMaker.UpdateAdditionalText(getUserData().toString(), text);
                        reportMaker.needUpdate.set(true);
                    });
                    mouseEvent.consume();
                }
            }
        });
    }

    public EditableArea(String strText){
        this();
        // Renders at once, so the indent, font and maxWidth in effect now are used; later changes
        // to them take effect only on the next setOriginalText call.
        setOriginalText(strText);
    }

    public int getFirstlineIndent() {
        return (int) firstlineIndent.get();
    }

    public void setFirstlineIndent(int indent) {
        this.firstlineIndent.set(indent);
    }

    public boolean isEditable() {
        return editable.get();
    }

    public void setEditable(boolean editable) {
        this.editable.set(editable);
    }

    public BaseReportMaker getReportMaker() {
        return reportMaker;
    }

    public void setReportMaker(BaseReportMaker reportMaker) {
        this.reportMaker = reportMaker;
    }

    /**
     * The raw text is kept apart from the displayed text so the indent can be reapplied from
     * scratch each time.
     */
    public void setOriginalText(String strText){
        originaltext.set(strText);
        setText(convertIndent());
    }

    protected String convertIndent(){
        String ori = this.originaltext.get();
        // Example: indent 3 and text "ab" give "   ab", with no rewrapping.
        if (getFirstlineIndent() > 0){
            String strIndent = "";
            for (int n = 0; n < getFirstlineIndent(); n++){
                strIndent = strIndent + " ";
            }
            return strIndent + ori;
        }
        else if (getFirstlineIndent() < 0){
            return convertFirstlineIndent(ori, Math.abs(getFirstlineIndent()));
        }
        else{
            return ori;
        }
    }

    // 문단의 전체길이를 보정하며 첫 줄 들여쓰기 적용한다
    protected String convertFirstlineIndent(final String strText, final int indent){
        double WIDTH_CORRECTION_VALUE = 1.10;
        // A negative maxWidth, which is a Region sizing constant, means no limit, so no line is
        // rewrapped and later lines only get the indent prefix.
        double limitWidthFirst = getMaxWidth() < 0 ? Double.MAX_VALUE : getMaxWidth();
        double limitWidthSecond = limitWidthFirst;
        String strIndent = "";
        for (int n = 0; n < Math.abs(indent); n++){
            strIndent = strIndent + " ";
        }
        javafx.scene.text.Text theTextSpace = new Text(strIndent);
        theTextSpace.setFont(this.getFont());
        theTextSpace.maxWidth(limitWidthFirst);
        Bounds tb = theTextSpace.getBoundsInLocal();
        // Later lines must fit in what remains after the indent's rendered width in the current
        // font; for example, a maximum of 300 with spaces measuring 8 leaves 292.
        limitWidthSecond = limitWidthFirst - tb.getWidth();

        // Each source line is wrapped on its own, and the pieces are rejoined with the platform
        // line separator.
        final String[] lines = strText.split("\\R");
        StringJoiner sj = new StringJoiner(System.lineSeparator());
        // 각 줄이 설정된 길이보다 크면 단어 단위로 줄을 재구성하고 그렇지 않으면 입력한대로 처리한다
        for (int n = 0; n  < lines.length; n++){
            double limitWidth = (n==0)?limitWidthFirst:limitWidthSecond;

            javafx.scene.text.Text theText = new javafx.scene.text.Text(lines[n]);
            theText.setFont(this.getFont());
            theText.maxWidth(limitWidth);
            Bounds textBounds = theText.getBoundsInLocal();
            double width = textBounds.getWidth();
            // The whole-line check uses the raw measured width, while word packing below inflates
            // each candidate by 10 percent, so a line just under the limit passes untouched but a
            // rewrapped line breaks earlier.
            if (width > limitWidth ){
                final String words[] = lines[n].split(" ");
                String tempString = (n==0) ? "" : strIndent;
                int linec = 0;
                for (String word : words){
                    // Only the first output line of the first source line gets the full width;
                    // every wrapped line after it uses the reduced width.
                    limitWidth = (n==0 && linec==0)?limitWidthFirst:limitWidthSecond;

                    theText.maxWidth(limitWidth);
                    theText.setText(tempString + word + " ");
                    // Example: a limit of 200 and a candidate measuring 190 give 209, so the word
                    // starts a new line.
                    double calcwidth = theText.getBoundsInLocal().getWidth() * WIDTH_CORRECTION_VALUE;
                    if (calcwidth > limitWidth){
                        linec++;
                        // 기존 문장 추가
                        // 바로 true값이 나오는 경우 blank line이 추가되는 문제가 발생한다.
                        if (!tempString.isBlank()){
                            sj.add(tempString);
                        }
                        // 새로운 문장 첫단장 문구 추가
                        tempString = strIndent;
                        tempString = tempString + word;
                        tempString = tempString + " ";
                    }
                    else{
                        tempString = tempString + word;
                        tempString = tempString + " ";
                    }
                }
                // Drops the separator space appended after the last word.
                if (tempString.endsWith(" ")){
                    tempString = tempString.substring(0, tempString.length()-1);
                }
                if (!tempString.isBlank()){
                    sj.add(tempString);
                }
            }
            else{
                // Lines that fit are kept verbatim, with the indent added to each line but the
                // first.
                if (n == 0){
                    sj.add(lines[n]);
                }
                else{
                    sj.add(strIndent + lines[n]);
                }
            }
        }
        return sj.toString();
    }

}

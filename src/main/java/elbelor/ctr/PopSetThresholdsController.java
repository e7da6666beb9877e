/*
 * Builds a settings screen for numeric diagnosis thresholds that are stored as strings in the
 * shared Config singleton under keys beginning with bus/diagnosis. initialize calls one helper per
 * section (seven in all), and each helper loads the stored values into its controls and attaches
 * listeners plus Default and Save handlers. Slider sections keep a slider and a text field in
 * step: moving the slider rewrites the text, and pressing Enter or leaving the field pushes the
 * typed text back into the slider. Spinner sections revert any change that would break a strict
 * ordering between neighbouring spinners. Default buttons pull values from Config's default
 * lookup, and Save buttons write the keys back and then call Save on Config.
 */
package elbelor.ctr;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.util.core.NumberUtil;

public class PopSetThresholdsController extends MyFxSceneController {


    /**
     * Malignancy FXML
     */
    @FXML ScrollPane fxScrollPane;
    /**
     * Limited to 0..1 in setMalignancyThreshold; its value drives the text shown in
     * fxMalignancyTextField.
     */
    @FXML Slider fxMalignancySlider;
    @FXML TextField fxMalignancyTextField;
    @FXML Button fxMalignancyDefaultBtn;
    @FXML Button fxMalignancySaveBtn;

    /**
     * BiRads FXML
     */
    @FXML Spinner<Double> C5;
    /**
     * Together with C5 above, these spinners are kept strictly descending, C5 > C4C > C4B > C4A,
     * each within 0.01..0.99 in steps of 0.01.
     */
    @FXML Spinner<Double> C4C;
    @FXML Spinner<Double> C4B;
    @FXML Spinner<Double> C4A;
    @FXML Button fxBiRadsDefaultBtn;
    @FXML Button fxBiRadsSaveBtn;

    /**
     * EchoPattern FXML
     */
    @FXML Spinner<Double> fxAnEchoic;
    /**
     * Together with fxAnEchoic above, these spinners are kept strictly ascending, anechoic <
     * hypoechoic < isoechoic, each within 0.01..2.00.
     */
    @FXML Spinner<Double> fxHypoEchoic;
    @FXML Spinner<Double> fxIsoEchoic;
    @FXML Button fxEchoPatternDefaultBtn;
    @FXML Button fxEchoPatternSaveBtn;

    /**
     * Shape FXML
     */
    @FXML Slider fxIrregularitySlider;
    /**
     * Both shape sliders get a max of 1 and keep the Slider default min of 0.
     */
    @FXML Slider fxOvalitySlider;
    @FXML TextField fxIrregularityTextField;
    @FXML TextField fxOvalityTextField;
    @FXML Button fxShapeDefaultBtn;
    @FXML Button fxShapeSaveBtn;

    /**
     * Orientation FXML
     */
    @FXML Slider fxSizeRatioSlider;
    /**
     * Limited to 0..5, a wider range than the 0..1 sliders of the other sections.
     */
    @FXML TextField fxSizeRatioTextField;
    @FXML Button fxOrientationDefaultBtn;
    @FXML Button fxOrientationSaveBtn;

    /**
     * Margin FXML
     */
    @FXML Slider fxSharpnessSlider;
    @FXML TextField fxSharpnessTextField;
    /**
     * Margin values are whole numbers (sharpness 0..100, the three counts 0..10), so their text is
     * read with Integer.parseInt rather than safeCastDouble.
     */
    @FXML Slider fxLobulateCountSlider;
    @FXML TextField fxLobulateCountTextField;
    @FXML Slider fxAngularCountSlider;
    @FXML TextField fxAngularCountTextField;
    @FXML Slider fxSpicularCountSlider;
    @FXML TextField fxSpicularCountTextField;
    @FXML Button fxMarginDefaultBtn;
    @FXML Button fxMarginSaveBtn;

    /**
     * LesionBoundary FXML
     */
    @FXML Slider fxHaloIntensitySlider;
    /**
     * Limited to 0..1, wired the same way as the malignancy pair.
     */
    @FXML TextField fxHaloIntensityTextField;
    @FXML Button fxLesionBoundaryDefaultBtn;
    @FXML Button fxLesionBoundarySaveBtn;

    /**
     * Common FXML
     */
    @FXML Button fxCloseBtn;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Resizes the section content to the viewport width so the layout follows the window
        // width.
        fxScrollPane.setFitToWidth(true);

        // The helpers share no state and touch disjoint controls and keys, so their order does not
        // matter; all of them must run before the user can interact.
        setMalignancyThreshold();

        setBiRadsThresholds();

        setEchoPatternThresholds();

        setShapeThresholds();

        setOrientationThresholds();

        setMarginThresholds();

        setLesionBoundaryThresholds();

        // Only the Save buttons write to Config, so closing drops any edits that were not saved.
        fxCloseBtn.setOnAction(e -> getStage().close());

    }

    /**
     * Wires the slider/text pair for one threshold. The slider is the single source of truth:
     * every edit path ends in fxMalignancySlider.setValue, and the slider listener rewrites the
     * text.
     */
    private void setMalignancyThreshold() {
        // The stored string is shown exactly as stored; it is only reformatted once the slider
        // value changes.
        String malignancy = Config.getInstance().getString("bus/diagnosis/benignormalignant/malignancy");
        fxMalignancyTextField.setText(malignancy);
        fxMalignancySlider.setValue(NumberUtil.safeCastDouble(malignancy));
        fxMalignancySlider.setMax(1);
        fxMalignancySlider.setMin(0);
        // The listener is added after the initial setValue, so loading does not overwrite the raw
        // config text. Example: dragging to 0.456 shows "0.46", and 1.0 shows "1".
        fxMalignancySlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            DecimalFormat df = new DecimalFormat("#.##");
            fxMalignancyTextField.setText(df.format(newValue));
        });

        // Enter commits the typed text to the slider. If the value changes, the listener replaces
        // the text, so the caret is moved back to the end of the new text.
        fxMalignancyTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxMalignancySlider.setValue(NumberUtil.safeCastDouble(fxMalignancyTextField.getText()));
                fxMalignancyTextField.positionCaret(fxMalignancyTextField.getText().length());
            }
        });
        // Losing focus commits the text in the same way, so a value typed without pressing Enter
        // still reaches the slider.
        fxMalignancyTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxMalignancySlider.setValue(NumberUtil.safeCastDouble(fxMalignancyTextField.getText()));
            }
        });

        // The default is looked up at click time. A null default leaves both controls unchanged
        // and only logs at trace level.
        fxMalignancyDefaultBtn.setOnAction(e -> {
            String malignancyDefault = Config.getInstance().getStringDefault("bus/diagnosis/benignormalignant/malignancy");
            if (malignancyDefault != null){
                fxMalignancyTextField.setText(malignancyDefault);
                fxMalignancySlider.setValue(NumberUtil.safeCastDouble(malignancyDefault));
            } else {
                log.trace("get default from config is null");
            }

        });

        // Saves the text field rather than the slider value. After any slider move that text is
        // the "#.##" form, for example "0.46", and that is what gets stored.
        fxMalignancySaveBtn.setOnAction(e -> {
            if (fxMalignancyTextField.getText() != null) {
                Config.getInstance().setString("bus/diagnosis/benignormalignant/malignancy", fxMalignancyTextField.getText());
                Config.getInstance().Save(null);
            } else {
                log.trace("textField.getText() null");
            }
        });
    }

    /**
     * Sets up four spinners whose listeners enforce C5 > C4C > C4B > C4A. A change that breaks the
     * order is undone by writing the old value back into the factory.
     */
    private void setBiRadsThresholds() {
        // The spinner accepts 0.01..0.99 in 0.01 steps, starting from the stored C5 value.
        SpinnerValueFactory.DoubleSpinnerValueFactory c5Vf = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 0.99, NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C5")),0.01);
        C5.setValueFactory(c5Vf);
        // The listener is attached after the factory is set, so the stored values are not checked
        // against each other at load. Writing oldValue back fires the listener again with a value
        // that already met the rule, so the revert settles after one extra call.
        C5.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue <= C4C.getValue()) {
                C5.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory c4cVf = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 0.99, NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4C")),0.01);
        C4C.setValueFactory(c4cVf);
        // A middle spinner is checked against both neighbours: it must stay below C5 and above
        // C4B. Either violation restores the previous value.
        C4C.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue >= C5.getValue()) {
                C4C.getValueFactory().setValue(oldValue);
            }
            if (newValue <= C4B.getValue()) {
                C4C.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory c4bVf = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 0.99, NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4B")),0.01);
        C4B.setValueFactory(c4bVf);
        // Same two-sided check one level down: below C4C and above C4A.
        C4B.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue >= C4C.getValue()) {
                C4B.getValueFactory().setValue(oldValue);
            }
            if (newValue <= C4A.getValue()) {
                C4B.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory c4aVf = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 0.99, NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4A")),0.01);
        C4A.setValueFactory(c4aVf);
        // C4A is the lowest spinner, so only its upper neighbour C4B limits it.
        C4A.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue >= C4B.getValue()) {
                C4A.getValueFactory().setValue(oldValue);
            }
        });

        // Unlike the slider sections, these defaults are read once when the screen is built and
        // then captured by the button handler.
        double c5Default = NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/birads/C5"));
        double c4cDefault = NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/birads/C4C"));
        double c4bDefault = NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/birads/C4B"));
        double c4aDefault = NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/birads/C4A"));
        fxBiRadsDefaultBtn.setOnAction(e->{
            // Example: current values 0.9/0.8/0.7/0.6 and defaults 0.5/0.4/0.3/0.2. In pass 1 only
            // C4A takes 0.2, in pass 2 C4B takes 0.3, in pass 3 C4C takes 0.4 and in pass 4 C5
            // takes 0.5. A full reversal needs one pass per spinner.
            for(int i=0;i<4;i++)// repeated so values rejected by the ordering listeners get applied on a later pass
            {
                c5Vf.setValue(c5Default);
                c4cVf.setValue(c4cDefault);
                c4bVf.setValue(c4bDefault);
                c4aVf.setValue(c4aDefault);
            }
        });

        // Writes each spinner value with Double.toString, then saves once. The listeners have
        // already kept the four values in order.
        fxBiRadsSaveBtn.setOnAction(e->{
            Config.getInstance().setString("bus/diagnosis/birads/C5",C5.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/birads/C4C",C4C.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/birads/C4B",C4B.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/birads/C4A",C4A.getValue().toString());
            Config.getInstance().Save(null);
        });

    }

    /**
     * Same scheme as the BiRads spinners, but ascending and over 0.01..2.00: anechoic < hypoechoic
     * < isoechoic.
     */
    private void setEchoPatternThresholds() {
        SpinnerValueFactory.DoubleSpinnerValueFactory anEchoicVf = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 2.00, NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/echopattern/anechoic")),0.01);
        fxAnEchoic.setValueFactory(anEchoicVf);
        fxAnEchoic.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue >= fxHypoEchoic.getValue()) {
                fxAnEchoic.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory hypoEchoicVf = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 2.00, NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/echopattern/hypoechoic")),0.01);
        fxHypoEchoic.setValueFactory(hypoEchoicVf);
        // The middle spinner must stay above anechoic and below isoechoic; either violation
        // restores the previous value.
        fxHypoEchoic.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue <= fxAnEchoic.getValue()) {
                fxHypoEchoic.getValueFactory().setValue(oldValue);
            }
            if (newValue >= fxIsoEchoic.getValue()) {
                fxHypoEchoic.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory isoEchoicVf = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 2.00, NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/echopattern/isoechoic")),0.01);
        fxIsoEchoic.setValueFactory(isoEchoicVf);
        fxIsoEchoic.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue <= fxHypoEchoic.getValue()) {
                fxIsoEchoic.getValueFactory().setValue(oldValue);
            }
        });

        // As in the BiRads section, these defaults are captured once at setup rather than read on
        // each click.
        double anEchoicDefault = NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/echopattern/anechoic"));
        double hypoEchoicDefault = NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/echopattern/hypoechoic"));
        double isoEchoicDefault = NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/echopattern/isoechoic"));
        fxEchoPatternDefaultBtn.setOnAction(e->{
            // Example: current 0.5/0.6/0.7 and defaults 0.2/0.3/0.4. Pass 1 applies only
            // isoechoic... no, since 0.4 <= 0.6 it is rejected too, along with the other two.
            // Worst case: current 1.0/1.1/1.2 and defaults 0.1/0.2/0.3. Pass 1 sets anechoic to
            // 0.1, pass 2 sets hypoechoic to 0.2, and pass 3 sets isoechoic to 0.3.
            for(int i=0;i<3;i++)// repeated so values rejected by the ordering listeners get applied on a later pass
            {
                anEchoicVf.setValue(anEchoicDefault);
                hypoEchoicVf.setValue(hypoEchoicDefault);
                isoEchoicVf.setValue(isoEchoicDefault);
            }
        });

        // Stores all three spinner values as Double.toString strings and saves once.
        fxEchoPatternSaveBtn.setOnAction(e->{
            Config.getInstance().setString("bus/diagnosis/echopattern/anechoic",fxAnEchoic.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/echopattern/hypoechoic",fxHypoEchoic.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/echopattern/isoechoic",fxIsoEchoic.getValue().toString());
            Config.getInstance().Save(null);
        });

    }

    /**
     * Wires two independent slider/text pairs, irregularity and ovality, with the same commit
     * rules as the malignancy section.
     */
    private void setShapeThresholds() {
        String irregularity = Config.getInstance().getString("bus/diagnosis/shape/irregular");
        fxIrregularityTextField.setText(irregularity);
        fxIrregularitySlider.setValue(NumberUtil.safeCastDouble(irregularity));
        fxIrregularitySlider.setMax(1);
        // Formats to at most two decimals, for example 0.333 becomes "0.33".
        fxIrregularitySlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            DecimalFormat df = new DecimalFormat("#.##");
            fxIrregularityTextField.setText(df.format(newValue));

        });

        fxIrregularityTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxIrregularitySlider.setValue(NumberUtil.safeCastDouble(fxIrregularityTextField.getText()));
                fxIrregularityTextField.positionCaret(fxIrregularityTextField.getText().length());
            }
        });
        fxIrregularityTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxIrregularitySlider.setValue(NumberUtil.safeCastDouble(fxIrregularityTextField.getText()));
            }
        });

        // The ovality pair repeats the irregularity wiring with its own key and controls.
        String ovality = Config.getInstance().getString("bus/diagnosis/shape/ovality");
        fxOvalityTextField.setText(ovality);
        fxOvalitySlider.setValue(NumberUtil.safeCastDouble(ovality));
        fxOvalitySlider.setMax(1);
        fxOvalitySlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            DecimalFormat df = new DecimalFormat("#.##");
            fxOvalityTextField.setText(df.format(newValue));

        });

        fxOvalityTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxOvalitySlider.setValue(NumberUtil.safeCastDouble(fxOvalityTextField.getText()));
                fxOvalityTextField.positionCaret(fxOvalityTextField.getText().length());
            }
        });
        fxOvalityTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxOvalitySlider.setValue(NumberUtil.safeCastDouble(fxOvalityTextField.getText()));
            }
        });

        // Both defaults must be non-null; if either is missing, neither pair is changed.
        fxShapeDefaultBtn.setOnAction(e -> {
            String irregularityDefault = Config.getInstance().getStringDefault("bus/diagnosis/shape/irregular");
            String ovalityDefault = Config.getInstance().getStringDefault("bus/diagnosis/shape/ovality");
            if (irregularityDefault != null && ovalityDefault != null){
                fxIrregularityTextField.setText(irregularityDefault);
                fxOvalityTextField.setText(ovalityDefault);
                fxIrregularitySlider.setValue(NumberUtil.safeCastDouble(irregularityDefault));
                fxOvalitySlider.setValue(NumberUtil.safeCastDouble(ovalityDefault));
            } else {
                log.trace("get default from config is null");
            }

        });

        // Both keys are written together only when both fields have text, followed by a single
        // Save.
        fxShapeSaveBtn.setOnAction(e -> {
            if (fxIrregularityTextField.getText() != null && fxOvalityTextField.getText() != null) {
                Config.getInstance().setString("bus/diagnosis/shape/irregular", fxIrregularityTextField.getText());
                Config.getInstance().setString("bus/diagnosis/shape/ovality", fxOvalityTextField.getText());
                Config.getInstance().Save(null);
            } else {
                log.trace("textField.getText() null");
            }
        });

    }

    /**
     * Same slider/text wiring for one value in 0..5, formatted to two decimals, for example 2.345
     * shows "2.35".
     */
    private void setOrientationThresholds() {
        String sizeRatio = Config.getInstance().getString("bus/diagnosis/orientation/sizeratio");
        fxSizeRatioTextField.setText(sizeRatio);
        fxSizeRatioSlider.setValue(NumberUtil.safeCastDouble(sizeRatio));
        fxSizeRatioSlider.setMax(5);
        fxSizeRatioSlider.setMin(0);
        fxSizeRatioSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            DecimalFormat df = new DecimalFormat("#.##");
            fxSizeRatioTextField.setText(df.format(newValue));
        });

        fxSizeRatioTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxSizeRatioSlider.setValue(NumberUtil.safeCastDouble(fxSizeRatioTextField.getText()));
                fxSizeRatioTextField.positionCaret(fxSizeRatioTextField.getText().length());
            }
        });
        fxSizeRatioTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxSizeRatioSlider.setValue(NumberUtil.safeCastDouble(fxSizeRatioTextField.getText()));
            }
        });

        // The default is read at click time; when it is null the controls keep their current
        // values.
        fxOrientationDefaultBtn.setOnAction(e -> {
            String sizeRatioDefault = Config.getInstance().getStringDefault("bus/diagnosis/orientation/sizeratio");
            if (sizeRatioDefault != null){
                fxSizeRatioTextField.setText(sizeRatioDefault);
                fxSizeRatioSlider.setValue(NumberUtil.safeCastDouble(sizeRatioDefault));
            } else {
                log.trace("get default from config is null");
            }

        });

        // Stores the field text as shown, which after a slider move is the two-decimal form.
        fxOrientationSaveBtn.setOnAction(e -> {
            if (fxSizeRatioTextField.getText() != null) {
                Config.getInstance().setString("bus/diagnosis/orientation/sizeratio", fxSizeRatioTextField.getText());
                Config.getInstance().Save(null);
            } else {
                log.trace("textField.getText() null");
            }
        });
    }

    /**
     * Wires four integer slider/text pairs that share one "##" formatter. The formatter rounds to
     * a whole number with DecimalFormat's default HALF_EVEN mode, for example 3.7 becomes "4" and
     * 2.5 becomes "2".
     */
    private void setMarginThresholds() {
        DecimalFormat df = new DecimalFormat("##");
        String sharpness = Config.getInstance().getString("bus/diagnosis/margin/sharpness");
        fxSharpnessTextField.setText(sharpness);
        // The stored value must be an integer string; Integer.parseInt throws
        // NumberFormatException on text such as "3.5" or an empty string. The same applies to text
        // committed from the field.
        fxSharpnessSlider.setValue(Integer.parseInt(sharpness));
        fxSharpnessSlider.setMax(100);
        fxSharpnessSlider.setMin(0);
        // A dragged slider can sit between whole numbers, but the field always shows the rounded
        // whole number.
        fxSharpnessSlider.valueProperty().addListener((observable, oldValue, newValue) -> fxSharpnessTextField.setText(df.format(newValue)));

        fxSharpnessTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxSharpnessSlider.setValue(Integer.parseInt(fxSharpnessTextField.getText()));
                fxSharpnessTextField.positionCaret(fxSharpnessTextField.getText().length());
            }
        });
        fxSharpnessTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue){
                fxSharpnessSlider.setValue(Integer.parseInt(fxSharpnessTextField.getText()));
            }
        });

        // Each count pair repeats the sharpness wiring over 0..10 with its own key.
        String lobulateCount = Config.getInstance().getString("bus/diagnosis/margin/lobulatecount");
        fxLobulateCountTextField.setText(lobulateCount);
        fxLobulateCountSlider.setValue(Integer.parseInt(lobulateCount));
        fxLobulateCountSlider.setMax(10);
        fxLobulateCountSlider.setMin(0);
        fxLobulateCountSlider.valueProperty().addListener((observable, oldValue, newValue) -> fxLobulateCountTextField.setText(df.format(newValue)));

        fxLobulateCountTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxLobulateCountSlider.setValue(Integer.parseInt(fxLobulateCountTextField.getText()));
                fxLobulateCountTextField.positionCaret(fxLobulateCountTextField.getText().length());
            }
        });
        fxLobulateCountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue){
                fxLobulateCountSlider.setValue(Integer.parseInt(fxLobulateCountTextField.getText()));
            }
        });

        String angularCount = Config.getInstance().getString("bus/diagnosis/margin/angularcount");
        fxAngularCountTextField.setText(angularCount);
        fxAngularCountSlider.setValue(Integer.parseInt(angularCount));
        fxAngularCountSlider.setMax(10);
        fxAngularCountSlider.setMin(0);
        fxAngularCountSlider.valueProperty().addListener((observable, oldValue, newValue) -> fxAngularCountTextField.setText(df.format(newValue)));

        fxAngularCountTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxAngularCountSlider.setValue(Integer.parseInt(fxAngularCountTextField.getText()));
                fxAngularCountTextField.positionCaret(fxAngularCountTextField.getText().length());
            }
        });
        fxAngularCountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue){
                fxAngularCountSlider.setValue(Integer.parseInt(fxAngularCountTextField.getText()));
            }
        });

        String spicularCount = Config.getInstance().getString("bus/diagnosis/margin/spicularcount");
        fxSpicularCountTextField.setText(spicularCount);
        fxSpicularCountSlider.setValue(Integer.parseInt(spicularCount));
        fxSpicularCountSlider.setMax(10);
        fxSpicularCountSlider.setMin(0);
        fxSpicularCountSlider.valueProperty().addListener((observable, oldValue, newValue) -> fxSpicularCountTextField.setText(df.format(newValue)));

        fxSpicularCountTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxSpicularCountSlider.setValue(Integer.parseInt(fxSpicularCountTextField.getText()));
                fxSpicularCountTextField.positionCaret(fxSpicularCountTextField.getText().length());
            }
        });
        fxSpicularCountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue){
                fxSpicularCountSlider.setValue(Integer.parseInt(fxSpicularCountTextField.getText()));
            }
        });

        // Default text goes into the fields first, then into the sliders. The slider listeners
        // then rewrite each field in "##" form. No null check is made here, unlike the other
        // sections.
        fxMarginDefaultBtn.setOnAction(e -> {
            String sharpnessDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/sharpness");
            String lobulateCountDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/lobulatecount");
            String angularCountDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/angularcount");
            String spicularCountDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/spicularcount");
            fxSharpnessTextField.setText(sharpnessDefault);
            fxLobulateCountTextField.setText(lobulateCountDefault);
            fxAngularCountTextField.setText(angularCountDefault);
            fxSpicularCountTextField.setText(spicularCountDefault);

            // Defaults are converted with safeCastDouble, not Integer.parseInt as at load and
            // commit time.
            fxSharpnessSlider.setValue(NumberUtil.safeCastDouble(sharpnessDefault));
            fxLobulateCountSlider.setValue(NumberUtil.safeCastDouble(lobulateCountDefault));
            fxAngularCountSlider.setValue(NumberUtil.safeCastDouble(angularCountDefault));
            fxSpicularCountSlider.setValue(NumberUtil.safeCastDouble(spicularCountDefault));
        });

        // Saves the four slider values as whole numbers, in the same format the fields show,
        // then saves the config.
        fxMarginSaveBtn.setOnAction(e -> {
            // The slider, not the text field, is the source here, so field text that was never
            // committed to its slider is not what gets stored.
            Config.getInstance().setString("bus/diagnosis/margin/sharpness", df.format(fxSharpnessSlider.getValue()));
            Config.getInstance().setString("bus/diagnosis/margin/lobulatecount", df.format(fxLobulateCountSlider.getValue()));
            Config.getInstance().setString("bus/diagnosis/margin/angularcount", df.format(fxAngularCountSlider.getValue()));
            Config.getInstance().setString("bus/diagnosis/margin/spicularcount", df.format(fxSpicularCountSlider.getValue()));
            Config.getInstance().Save(null);
        });
    }

    /**
     * Same slider/text wiring for a single 0..1 value, formatted to two decimals.
     */
    private void setLesionBoundaryThresholds() {
        String haloIntensity = Config.getInstance().getString("bus/diagnosis/lesionboundary/halointensity");
        fxHaloIntensityTextField.setText(haloIntensity);
        fxHaloIntensitySlider.setValue(NumberUtil.safeCastDouble(haloIntensity));
        fxHaloIntensitySlider.setMax(1);
        fxHaloIntensitySlider.setMin(0);
        fxHaloIntensitySlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            DecimalFormat df = new DecimalFormat("#.##");
            fxHaloIntensityTextField.setText(df.format(newValue));
        });

        fxHaloIntensityTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxHaloIntensitySlider.setValue(NumberUtil.safeCastDouble(fxHaloIntensityTextField.getText()));
                fxHaloIntensityTextField.positionCaret(fxHaloIntensityTextField.getText().length());
            }
        });
        fxHaloIntensityTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxHaloIntensitySlider.setValue(NumberUtil.safeCastDouble(fxHaloIntensityTextField.getText()));
            }
        });

        // The default is read at click time; a null default leaves the controls unchanged and is
        // logged at trace level.
        fxLesionBoundaryDefaultBtn.setOnAction(e -> {
            String haloIntensityDefault = Config.getInstance().getStringDefault("bus/diagnosis/lesionboundary/halointensity");
            if (haloIntensityDefault != null) {
                fxHaloIntensityTextField.setText(haloIntensityDefault);
                fxHaloIntensitySlider.setValue(NumberUtil.safeCastDouble(haloIntensityDefault));
            } else {
                log.trace("get default from config is null");
            }

        });

        // Saves the field text as it stands, for example "0.46" after the slider was moved to
        // 0.456.
        fxLesionBoundarySaveBtn.setOnAction(e -> {
            if (fxHaloIntensityTextField.getText() != null) {
                Config.getInstance().setString("bus/diagnosis/lesionboundary/halointensity", fxHaloIntensityTextField.getText());
                Config.getInstance().Save(null);
            } else {
                log.trace("textField.getText() null");
            }
        });
    }

}

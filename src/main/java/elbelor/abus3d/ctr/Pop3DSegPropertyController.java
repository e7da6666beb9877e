/*
 * Runs a popup that shows and edits the properties of the current 3D segmentation item and its
 * mass description. initialize prepares the controls when the FXML is loaded. afterInit then takes
 * the current Seg3D from the Seg3DSet singleton, stores its key and item, keeps a backup of the
 * mass, binds the mass to the controls and calls update. Because the mass is bound in both
 * directions, edits reach the model at once: OK only closes the window, while Cancel and Reset
 * hand the backup back to the item's mass. Every handler checks curItem, which stays null when the
 * segmentation has no current item.
 */
package elbelor.abus3d.ctr;

import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import elbelor.abus3d.seg3d.BreastQuadrants;
import elbelor.abus3d.seg3d.Mass3DModel;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DCaptured;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.fx.MyFxSceneController;
import elbelor.rpt.TissueWindow;

public class Pop3DSegPropertyController extends MyFxSceneController {

    /**
     * Quadrant drawing placed in paneBreast by initialize; update rebuilds its set of types from
     * the view type of key.
     */
    BreastQuadrants breastImages = new BreastQuadrants();

	/**
	 * Filled in afterInit from the item's mass (or replaced by a fresh model when there is no
	 * item), and given back to the mass by onCancel and onReset.
	 */
	Mass3DModel backupMassData = new Mass3DModel();

	Seg3DItem curItem = null;
	/**
	 * Replaced in afterInit only when a current segmentation exists; update and update_infomation
	 * read its type.
	 */
	SegKey key = SegKey.EMPTY;
	
	
	public void setSegKey(SegKey key) {this.key = key;}
	
    @Override
    public void initialize(URL fxmlFileLocation, ResourceBundle resources) {
    	// The name is committed when the field loses focus (n is false), not on every keystroke.
    	nameSeg.focusedProperty().addListener((ov, o, n) -> {        	
            if (!n) {
				onChangeSegName();
            }
        });
    	 
    	listCaptured.setOrientation(Orientation.VERTICAL);
    	// Each row of the captured list is drawn by a CapturedCell.
    	listCaptured.setCellFactory(new Callback<ListView<Seg3DCaptured>, ListCell<Seg3DCaptured>>() {
            @Override
            public ListCell<Seg3DCaptured> call(ListView<Seg3DCaptured> listView) {
                return new CapturedCell();
            }
        });
    	
		// The quadrant view copies the pane's min and pref sizes so it starts at the size the FXML
		// gives the pane.
		breastImages.setInverse(true);
		breastImages.setDisplay_type(BreastQuadrants.QuadrantsDisplay.current);
		breastImages.setDisplay_color(BreastQuadrants.QuadrantsColor.mass);
		breastImages.setMinWidth(paneBreast.getMinWidth());
		breastImages.setMinHeight(paneBreast.getMinHeight());
		breastImages.setPrefWidth(paneBreast.getPrefWidth());
		breastImages.setPrefHeight(paneBreast.getPrefHeight());
    	
    	paneBreast.getChildren().add(breastImages);
    	StackPane.setAlignment(breastImages, Pos.CENTER);
    	 
        // Keeps the drawing the same size as the pane; a pane laid out at 200 x 300 resizes
        // breastImages to 200 x 300.
        paneBreast.layoutBoundsProperty().addListener((ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) -> {
            double w = newValue.getWidth();
            double h = newValue.getHeight();
            breastImages.resize(w, h);
        });
        
        // Only the combo items are filled here; the binding waits for afterInit, because the item
        // is not known yet.
        initialize_mass();
    }

	@Override
	public void afterInit() {
		super.afterInit();
    	 
    	// With no current segmentation nothing below runs, so the controls keep their FXML state
    	// and update is never called.
    	Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
    	seg.ifPresent(s -> {
        	SegKey key = s.getSegKey();
        	setSegKey(key);

			curItem = s.getCurItem();
			if (curItem == null) {
				backupMassData = new Mass3DModel();
			} else {
				// The backup is taken before binding, so it holds the mass as it was when the
				// popup opened.
				backupMassData.set(curItem.getMass(), true);
			}
			
			// Passing null disables every mass control, and bind_mass then returns without binding
			// anything.
			if (curItem != null)
				bind_mass(curItem.getMass());
			else
				bind_mass(null);
			
			update();
		});
	}

    
    
    
    /* ******************************************************************
     * 
     * INITIALIZE ELEMENTS
     * 
     * *****************************************************************
     */
    @FXML
	private ColorPicker colorSeg;
    
    @FXML
	private TextField nameSeg;
    
    @FXML
	private Label area;
    
    @FXML
	private Label volume;
    
    @FXML
    private Label shortAxis;
    
    @FXML
    private Label idSeg;
    
    @FXML
    private Label longAxis;
    
    @FXML
    private Label viewPosition;
    
    @FXML
    private Label distanceNipple;
    
    @FXML
    private Label position;
    
    @FXML
    private StackPane paneBreast;
    
    @FXML
    private ListView<Seg3DCaptured> listCaptured;
    
    @FXML
    private TextField tfSize;
    
    @FXML
    private ComboBox<Enums.Nature> cbNature;
    
    @FXML
    private TextField tfPosition;
    
    @FXML
    private ComboBox<Enums.Category> cbCategory;
    
    @FXML
    private CheckBox enableEcho;
    
    @FXML
    private Label labelEcho;
    
    @FXML
    private ComboBox<Enums.EchoPattern> cbEcho;
    
    @FXML
    private CheckBox enableShape;
    
    @FXML
    private Label labelShape;
    
    @FXML
    private ComboBox<Enums.Shape> cbShape;
    
    @FXML
    private CheckBox enableOrientation;
    
    @FXML
    private Label labelOrientation;
    
    @FXML
    private ComboBox<Enums.Orientation> cbOrientation;
    
    @FXML
    private CheckBox enableMargin;
    
    @FXML
    private Label labelMargin;
    
    @FXML
    private ComboBox<Enums.Margin> cbMargin;
    
    @FXML
    private CheckBox enableLesion;
    
    @FXML
    private Label labelLesion;
    
    @FXML
    private ComboBox<Enums.LesionBoundary> cbLesion;
    
    @FXML
    private CheckBox enableCalcifications;
    
    @FXML
    private Label labelCalcifications;
    
    @FXML
    private ComboBox<Enums.Calcification> cbCalcifications;
    
    @FXML
    private CheckBox enableAcoustic;
    
    @FXML
    private Label labelAcoustic;
    
    @FXML
    private ComboBox<Enums.AcousticPosterior> cbAcoustic;
    
    @FXML
    private CheckBox enableSurrounding;
    
    @FXML
    private Label labelSurrounding;
    
    @FXML
    private TextField tfSurrounding;
    
    @FXML
    private CheckBox enableLymph;
    
    @FXML
    private Label labelLymph;
    
    @FXML
    private ComboBox<Enums.LymphNode> cbLymph;
    
    @FXML
    private CheckBox enableVascularity;
    
    @FXML
    private Label labelVascularity;
    
    @FXML
    private ComboBox<Enums.Vascularity> cbVascularity;
    
    
    
    
    /* ******************************************************************
     * 
     * FUNCTIONS
     * 
     * *****************************************************************
     */
    protected void initialize_mass() {
    	cbNature.getItems().addAll(Enums.Nature.values());
    	cbCategory.getItems().addAll(Enums.Category.values());
    	cbEcho.getItems().addAll(Enums.EchoPattern.values());
    	cbShape.getItems().addAll(Enums.Shape.values());
    	cbOrientation.getItems().addAll(Enums.Orientation.values());
    	cbMargin.getItems().addAll(Enums.Margin.values());
    	cbLesion.getItems().addAll(Enums.LesionBoundary.values());
    	cbCalcifications.getItems().addAll(Enums.Calcification.values());
    	cbAcoustic.getItems().addAll(Enums.AcousticPosterior.values());
    	cbLymph.getItems().addAll(Enums.LymphNode.values());
    	cbVascularity.getItems().addAll(Enums.Vascularity.values());
    }
    
    /**
     * Enables the mass controls only when mass is non-null. It then ties each control to the
     * matching model property, so the model needs no copy-back step.
     */
    protected void bind_mass(Mass3DModel mass) {
    	
    	tfSize.setDisable(mass == null);
    	cbNature.setDisable(mass == null);
    	tfPosition.setDisable(mass == null);
    	cbCategory.setDisable(mass == null);
    	enableEcho.setDisable(mass == null);
    	labelEcho.setDisable(mass == null);
    	cbEcho.setDisable(mass == null);
    	enableShape.setDisable(mass == null);
    	labelShape.setDisable(mass == null);
    	cbShape.setDisable(mass == null);
    	enableOrientation.setDisable(mass == null);
    	labelOrientation.setDisable(mass == null);
    	cbOrientation.setDisable(mass == null);
    	enableMargin.setDisable(mass == null);
    	labelMargin.setDisable(mass == null);
    	cbMargin.setDisable(mass == null);
    	enableLesion.setDisable(mass == null);
    	labelLesion.setDisable(mass == null);
    	cbLesion.setDisable(mass == null);
    	enableCalcifications.setDisable(mass == null);
    	labelCalcifications.setDisable(mass == null);
    	cbCalcifications.setDisable(mass == null);
    	enableAcoustic.setDisable(mass == null);
    	labelAcoustic.setDisable(mass == null);
    	cbAcoustic.setDisable(mass == null);
    	enableSurrounding.setDisable(mass == null);
    	labelSurrounding.setDisable(mass == null);
    	tfSurrounding.setDisable(mass == null);
    	enableLymph.setDisable(mass == null);
    	labelLymph.setDisable(mass == null);
    	cbLymph.setDisable(mass == null);
    	enableVascularity.setDisable(mass == null);
    	labelVascularity.setDisable(mass == null);
    	cbVascularity.setDisable(mass == null);
    	
    	// With no mass, the controls stay disabled and keep whatever values they showed.
    	if (mass == null) return;
    	
    	// Size
    	tfSize.setText(mass.getSizeAsMm_UserDefined().get());
    	// Typing in the field writes the size into the model, and model changes show up in the
    	// field.
    	tfSize.textProperty().bindBidirectional(mass.getSizeAsMm_UserDefined());
    	
    	// Nature
    	cbNature.valueProperty().bindBidirectional(mass.getNatureProperty());
    	
    	// Position
    	tfPosition.setText(mass.getPosition().get());
    	tfPosition.textProperty().bindBidirectional(mass.getPosition());
    	
    	// Category
    	cbCategory.valueProperty().bindBidirectional(mass.getModifiableCategoryProperty());
    	
    	// Echo pattern
    	enableEcho.setSelected(mass.getEcho_pattern_B().get());
    	// The checkbox and flag move together. The label and combo are disabled whenever the flag
    	// is false, and this binding overrides the setDisable call above for those two controls.
    	// The same scheme repeats for each optional property below.
    	enableEcho.selectedProperty().bindBidirectional(mass.getEcho_pattern_B());
    	labelEcho.disableProperty().bind(mass.getEcho_pattern_B().not());
    	cbEcho.disableProperty().bind(mass.getEcho_pattern_B().not());
    	cbEcho.valueProperty().bindBidirectional(mass.getEchoPatternProperty());
    	
    	// Shape
    	enableShape.setSelected(mass.getShape_B().get());
    	enableShape.selectedProperty().bindBidirectional(mass.getShape_B());
    	labelShape.disableProperty().bind(mass.getShape_B().not());
    	cbShape.disableProperty().bind(mass.getShape_B().not());
    	cbShape.valueProperty().bindBidirectional(mass.getShapeProperty());

    	// Orientation
    	enableOrientation.setSelected(mass.getOrientation_B().get());
    	enableOrientation.selectedProperty().bindBidirectional(mass.getOrientation_B());
    	labelOrientation.disableProperty().bind(mass.getOrientation_B().not());
    	cbOrientation.disableProperty().bind(mass.getOrientation_B().not());
    	cbOrientation.valueProperty().bindBidirectional(mass.getOrientationProperty());
    	
    	// Margin
    	enableMargin.setSelected(mass.getMargin_B().get());
    	enableMargin.selectedProperty().bindBidirectional(mass.getMargin_B());
    	labelMargin.disableProperty().bind(mass.getMargin_B().not());
    	cbMargin.disableProperty().bind(mass.getMargin_B().not());
    	cbMargin.valueProperty().bindBidirectional(mass.getMarginProperty());

    	// Lesion boundary
    	enableLesion.setSelected(mass.getLesion_boundary_B().get());
    	enableLesion.selectedProperty().bindBidirectional(mass.getLesion_boundary_B());
    	labelLesion.disableProperty().bind(mass.getLesion_boundary_B().not());
    	cbLesion.disableProperty().bind(mass.getLesion_boundary_B().not());
    	cbLesion.valueProperty().bindBidirectional(mass.getLesionBoundaryProperty());

    	// Calcifications
    	enableCalcifications.setSelected(mass.getCalcifications_B().get());
    	enableCalcifications.selectedProperty().bindBidirectional(mass.getCalcifications_B());
    	labelCalcifications.disableProperty().bind(mass.getCalcifications_B().not());
    	cbCalcifications.disableProperty().bind(mass.getCalcifications_B().not());
    	cbCalcifications.valueProperty().bindBidirectional(mass.getCalcificationsProperty());

    	// Acoustic posterior
    	enableAcoustic.setSelected(mass.getAcoustic_posterior_B().get());
    	enableAcoustic.selectedProperty().bindBidirectional(mass.getAcoustic_posterior_B());
    	labelAcoustic.disableProperty().bind(mass.getAcoustic_posterior_B().not());
    	cbAcoustic.disableProperty().bind(mass.getAcoustic_posterior_B().not());
    	cbAcoustic.valueProperty().bindBidirectional(mass.getAcousticPosteriorProperty());

    	// Surrounding tissue
    	enableSurrounding.setSelected(mass.getSurrounding_tissue_B().get());
    	enableSurrounding.selectedProperty().bindBidirectional(mass.getSurrounding_tissue_B());
    	labelSurrounding.disableProperty().bind(mass.getSurrounding_tissue_B().not());
    	// Surrounding tissue follows the same disable rule as the other properties.
    	tfSurrounding.disableProperty().bind(mass.getSurrounding_tissue_B().not());
    	// The tissue text is not bound. It is rebuilt from the tissue property on every change,
    	// and the tissue itself is chosen in the popup opened by onTissueClicked.
    	tfSurrounding.setText(mass.getSurroundingTissueString());
    	mass.getSurroundingTissueProperty().addListener((ov, o, n) -> {
    		tfSurrounding.setText(mass.getSurroundingTissueString());
    	});
    	
    	// Lymph node
    	enableLymph.setSelected(mass.getLymph_nodes_B().get());
    	enableLymph.selectedProperty().bindBidirectional(mass.getLymph_nodes_B());
    	labelLymph.disableProperty().bind(mass.getLymph_nodes_B().not());
    	cbLymph.disableProperty().bind(mass.getLymph_nodes_B().not());
    	cbLymph.valueProperty().bindBidirectional(mass.getLymphNodesProperty());

    	// Vascularity
    	enableVascularity.setSelected(mass.getVascularity_B().get());
    	enableVascularity.selectedProperty().bindBidirectional(mass.getVascularity_B());
    	labelVascularity.disableProperty().bind(mass.getVascularity_B().not());
    	cbVascularity.disableProperty().bind(mass.getVascularity_B().not());
    	cbVascularity.valueProperty().bindBidirectional(mass.getVascularityProperty());

    }
    
    
    
    /* ******************************************************************
     * 
     * EVENTS
     * 
     * *****************************************************************
     */
    @FXML
    void onTissueClicked() {
    	
		// Without an item there is no mass whose tissue could be edited.
		if (curItem == null) {
			return;
		}
    	
		FXMLLoader loader = TissueWindow.CreateTissueWindowLoader();

		Parent root = null;
		try {
			root = (Parent) loader.load();
		} catch (IOException e) {
			e.printStackTrace();
			log.trace("surrounding tissue : " + e.getMessage());
		}

		TissueWindow tiswin = loader.getController();
		// The popup starts from the mass's current tissue flags.
		EnumSet<Enums.SurroundingTissue> tissues_flags = curItem.getMass().getSurroundingTissueFlags();

		tiswin.setTissue(tissues_flags);
		Stage stage = new Stage();

		// Open the popup just below the surrounding tissue field
		Bounds bounds = tfSurrounding.getLayoutBounds();
		// Screen position of the field's bottom-left corner. If that corner sits at screen point
		// (400, 250), the popup opens at (405, 255).
		Point2D ptScrn = tfSurrounding.localToScreen(bounds.getMinX(), bounds.getMaxY()); 
		int x = (int) ptScrn.getX();
		int y = (int) ptScrn.getY();

		log.trace("x: " + x + " / y: " + y);

		stage.setX(x + 5);
		stage.setY(y + 5);

		// The window has no title bar or frame, so the title set below is not drawn on the window.
		stage.initStyle(StageStyle.UNDECORATED);
		stage.setScene(new Scene(root));

		stage.setTitle("Select");

		java.net.URL url = getClass().getResource("/ico/Pregnant_Icon_64.png");
		// A missing icon only logs a warning; the popup still opens.
		if (url != null) {
			Image icoImg = new Image(url.toExternalForm());		
			stage.getIcons().add(icoImg);
		}
		else {
			log.warn("Icon resource not found: /ico/Pregnant_Icon_64.png");
		}

		stage.show();
		// afterInit is called after show, so the popup's controller sees a stage that is already
		// visible.
		tiswin.afterInit();
		// The chosen tissues are written back when lostFocused turns true. That change in the mass
		// fires the listener set up in bind_mass, which refreshes tfSurrounding.
		tiswin.lostFocused.addListener((o, oldval, newval) -> {
			if (newval)
				curItem.getMass().setSurroundingTissueFlags(tiswin.getTissue());
		});
    }
    
    @FXML
    protected void onOK() {
    	// No saving is needed, because the bindings have already stored every edit in the mass.
    	getStage().close();
    }

    @FXML
    protected void onCancel() {
		// Edits are undone by handing backupMassData back to the item's mass before the window
		// closes.
		if (curItem != null)
			curItem.getMass().set(backupMassData, true);
		getStage().close();
    }

    @FXML
    protected void onDefault() {
		if (curItem != null) {
			// Only the mass is reset here. Bound controls follow the model by themselves, while
			// update refreshes the unbound labels and the list.
			curItem.getMass().setDefault();
		}
		update();
    }

    @FXML
    protected void onReset() {
		// Same restore as onCancel, but the window stays open.
		if (curItem != null)
			curItem.getMass().set(backupMassData, true);
		update();
    }
    
    @FXML
    void onChangeSegName() {
        // Leading and trailing spaces are dropped, so "  Mass A " is stored as "Mass A". Blank
        // input is ignored and the item keeps its old name.
        String name = nameSeg.getText().trim();
        if (curItem != null && !name.isBlank())
            curItem.setName(name);
    }
    
    @FXML
    void onChangeSegColor() {
		// Without an item, the chosen color is not stored anywhere.
		if (curItem != null)
			curItem.setSegmentationColor(colorSeg.getValue());
    }
    

    /* ******************************************************************
     * 
     * QUADRANT 
     * 
     * *****************************************************************
     */
    protected void update() {
		// Refreshes the labels first, then rebuilds the quadrant types from the view type.
		update_infomation();
		
		// Types are cleared first so that repeated calls do not pile them up. A CC or AP view adds
		// front and side; an MLO view adds mlo_front and mlo_side.
		breastImages.clearTypes();
    	if (key.getType().isCC() || key.getType().isAP()) {    		
			breastImages.addType(BreastQuadrants.QuadrantsType.front);
			breastImages.addType(BreastQuadrants.QuadrantsType.side);    		
    	}

    	if (key.getType().isMLO()) {
			breastImages.addType(BreastQuadrants.QuadrantsType.mlo_front);
			breastImages.addType(BreastQuadrants.QuadrantsType.mlo_side);
    	}
    	
		// A null item list empties the captured list view.
		if (curItem == null)
			listCaptured.setItems(null);
		else
			listCaptured.setItems(curItem.getMass().getCaptured());

    }
    
    
    /**
     * Fills each label from curItem, or with a placeholder when there is no item. String.format
     * follows the default locale, so the decimal separator may vary; a long axis of 12.3 is shown
     * as "12.30 mm", and area and volume end in mm² and mm³.
     */
    protected void update_infomation() {    	
        boolean bItemExist = curItem != null;

		viewPosition.setText(key.getType().toString());
		nameSeg.setText(bItemExist ? curItem.getName() : "- Undefined -");
		// Name and color can be edited only when an item exists.
		nameSeg.setEditable(bItemExist);
		idSeg.setText(bItemExist ? String.format("ID : %d", curItem.getSegID()) : " - ");
    	colorSeg.setValue(bItemExist ? curItem.getSegmentationColor() : Color.GRAY);
    	colorSeg.setEditable(bItemExist);
    	longAxis.setText(bItemExist ? String.format("%.2f mm", curItem.getLongAxis()) : " - ");
    	shortAxis.setText(bItemExist ? String.format("%.2f mm", curItem.getShortAxis()) : " - ");
    	distanceNipple.setText(bItemExist ? String.format("%.2f mm", curItem.getDistanceFromNipple(null)) : " - ");
    	area.setText(bItemExist ? String.format("%.2f mm\u00B2", curItem.getMeasureArea()) : " - ");
    	volume.setText(bItemExist ? String.format("%.2f mm\u00B3", curItem.getMeasureVolume()) : " - ");
    	position.setText(bItemExist ? curItem.getPositionString(null) : " - ");

    }
    
    
    
    
    
    
    
    
	/**
	 * Draws one captured image as a row holding a checkbox, the image and a label that marks its
	 * origin.
	 */
	static class CapturedCell extends ListCell<Seg3DCaptured> {
		 
		 final Tooltip tooltip = new Tooltip();
		 
		 @Override
		 public void updateItem(Seg3DCaptured item, boolean empty) {
			        super.updateItem(item, empty);
			 
			        if (!empty && item != null) {

					   	// A new checkbox is built on each update. Ticking it writes the inserted
					   	// flag straight to the captured item.
					   	CheckBox check = new CheckBox();
					   	check.setId(item.getName());
					   	check.setSelected(item.isInserted());
					   	check.setOnAction(event -> {
							CheckBox chBox = (CheckBox) event.getSource();
							item.setInserted(chBox.isSelected());
					   	});
					   	
					   	
					   	// Converts the captured Swing image to a new JavaFX image on every update,
					   	// because null is passed as the target.
					   	Image img = SwingFXUtils.toFXImage(item.getCaptured(), null);

					   	ImageView imageView = new ImageView();
					   	imageView.setImage(img);
					   	imageView.setPreserveRatio(true);
					   	// Only the height is bounded, so a 600 x 400 capture is shown at 450 x
					   	// 300.
					   	imageView.setFitHeight(300);
			        	
			            // Layout
			            HBox hbox = new HBox(check, imageView);
			            hbox.setSpacing(10);
			            hbox.setPadding(new Insets(0, 10, 0, 0));
			            hbox.setAlignment(Pos.CENTER_LEFT);
			            setGraphic(hbox);
			 
			            // Capture name with its origin
			            String strType = " [auto]";
			            if (item.getType() == Seg3DCaptured.CaptureType.userappended)
			            	strType = " [user]";
			            setText(item.getName() + strType);
			 
			           
			            tooltip.setText(item.getName() + strType);
			            setTooltip(tooltip);
			        } else {
			            // ListView reuses cells, so an empty cell must drop its earlier text,
			            // graphic and tooltip.
			            setText(null);
			            setGraphic(null);
			            setTooltip(null);
			        }
			    }
		}

}

/*
 * Runs a report window over the 3D segmentation data held in the Seg3DSet singleton, with an edit
 * page and a preview page that showPage switches between. On the edit page, a tree of segmentation
 * items grouped by view type feeds a mass table (built through Table3DMaker), a breast-quadrant
 * drawing and a list of captured images, while radio groups and text areas write into the shared
 * report data. The preview page has ReportMaker3D publish the report either as editable VBox pages
 * or as a temporary PDF rendered through PreviewPDFModel, paged with a Pagination control.
 * Clipboard copy, PDF or DICOM file export, DICOM upload and printing all first set the maker's
 * showBound, showImage and showEmptystring flags from the checkboxes and purpose, then publish.
 * Raising the maker's needUpdate flag makes the preview listener republish.
 */
package elbelor.abus3d.ctr;

import java.awt.print.PrinterJob;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Pagination;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import elbelor.abus3d.seg3d.BreastQuadrants;
import elbelor.abus3d.seg3d.Mass3DModel;
import elbelor.abus3d.seg3d.ReportMaker3D;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DCaptured;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.abus3d.seg3d.Table3DMaker;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.ctr.CommentWriteController;
import elbelor.ctr.PopDcmSendController;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.StudyModel;
import elbelor.rpt.BaseReportData;
import elbelor.rpt.CommentTableRow;
import elbelor.rpt.EditableLabel;
import elbelor.rpt.PreviewPDFModel;
import elbelor.util.system.SysUtil;
import elbelor.util.ui.JavaFXUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Uses log, getStage and create from MyFxSceneController; the FXML fields below are injected
 * before initialize runs.
 */
public class Pop3DSegReportController extends MyFxSceneController {
	/**
	 * The two pages map onto apEdit and apPreview, and showPage makes exactly one of them visible.
	 */
	enum PAGE {
		pageEdit,
		pagePreview
	}

	/**
	 * Receives every FXML column in initialize_pageEdit; its checked-row map drives onDeleteAction
	 * and its redraw flag triggers quadrant redraws.
	 */
	private final Table3DMaker tableMaker = new Table3DMaker(true);
	private final float zoomPDF = 1.0f;
	private final int cur_page = 0;
	/**
	 * Its boolean properties are read at publish time, so every export path sets them before
	 * calling a Publish method.
	 */
	private final ReportMaker3D rmaker = new ReportMaker3D();
	/**
	 * Inserted into breastQuadrantsHolder in initialize_pageEdit; its view types and focused item
	 * change with the tree selection.
	 */
	private final BreastQuadrants breastQuadrants = new BreastQuadrants();
	/**
	 * Set only by makePatientModel; while null, export file names and print job names use the
	 * unknown-patient text, and makePreview passes null to Make.
	 */
	StudyModel smo = null;
	/**
	 * Guards printStart so that a second start is ignored until the first has finished.
	 */
	boolean bIsPrinting = false;
	@FXML
	private TableColumn<Mass3DModel, Boolean> echopatternColumnCheck;
	@FXML
	private TableColumn<Mass3DModel, String> segIDColumn;

	@FXML
	private TableColumn<Mass3DModel, String> natureColumn;
	@FXML
	private TableColumn<Mass3DModel, Boolean> lesionBoundaryColumnCheck;
	@FXML
	private TableColumn<Mass3DModel, String> lymphNodesColumn;
	@FXML
	private TableColumn<Mass3DModel, String> echopatternColumn;
	@FXML
	private TableColumn<Mass3DModel, String> positionColumn;
	@FXML
	private TableColumn<Mass3DModel, Boolean> vascularityColumnCheck;
	@FXML
	private TableColumn<Mass3DModel, Boolean> orientationColumnCheck;
	@FXML
	private TableColumn<Mass3DModel, String> shapeColumn;
	@FXML
	private TableColumn<Mass3DModel, Boolean> acousticPosteriorColumnCheck;
	@FXML
	private TableColumn<Mass3DModel, String> calcificationsColumn;
	@FXML
	private TableColumn<Mass3DModel, Boolean> calcificationsColumnCheck;
	@FXML
	private TableColumn<Mass3DModel, Boolean> lineColumnCheck;
	@FXML
	private TableColumn<Mass3DModel, Boolean> shapeColumnCheck;
	@FXML
	private TableColumn<Mass3DModel, Boolean> lymphNodesColumnCheck;
	@FXML
	private TableColumn<Mass3DModel, String> surroundingTissueColumn;
	@FXML
	private TableColumn<Mass3DModel, Boolean> surroundingTissueColumnCheck;
	@FXML
	private TableColumn<Mass3DModel, String> marginColumn;
	@FXML
	private TableColumn<Mass3DModel, String> modifiableCategoryColumn;
	@FXML
	private TableColumn<Mass3DModel, String> orientationColumn;
	@FXML
	private TableColumn<Mass3DModel, String> sizeColumn;
	@FXML
	private TableColumn<Mass3DModel, String> vascularityColumn;
	@FXML
	private TableColumn<Mass3DModel, Boolean> marginColumnCheck;
	@FXML
	private TableColumn<Mass3DModel, String> acousticPosteriorColumn;
	@FXML
	private TableColumn<Mass3DModel, String> lineComment;
	@FXML
	private TableColumn<Mass3DModel, String> tableIndexColumn;
	@FXML
	private Label patient_label;
	@FXML
	private Label physician_label;
	@FXML
	private Label comment_label;
	@FXML
	private Label report_date_label;
	@FXML
	private Label study_date_label;
	@FXML
	private Button btnDelete;
	@FXML
	private TableView<Mass3DModel> massTable;
	@FXML
	private TableColumn<Mass3DModel, String> lesionBoundaryColumn;
	@FXML
	private TableColumn<Mass3DModel, String> categoryColumn;
	@FXML
	private Label body_part_label;
	@FXML
	private Button btnAdd;
	@FXML
	private Label modality_label;
	@FXML
	private AnchorPane apEdit;
	@FXML
	private AnchorPane apPreview;
	@FXML
	private TreeView<Seg3DItem> fxSegList;
	@FXML
	private StackPane breastQuadrantsHolder;
	@FXML
	private ListView<Seg3DCaptured> listCaptured;
	@FXML
	private ToggleGroup fxTgBreastcomposition;
	@FXML
	private RadioButton homogeneous_fibroglandular_radio_button;
	@FXML
	private RadioButton homogeneous_fat_radio_button;
	@FXML
	private RadioButton heterogeneous_radio_button;
	@FXML
	private Label breast_composition_label;
	@FXML
	private Label purpose_of_study_label;
	@FXML
	private ToggleGroup fxTgPurpose;
	@FXML
	private RadioButton target_radio_button;
	@FXML
	private RadioButton screening_radio_button;
	@FXML
	private RadioButton duct_left_radio_button;
	@FXML
	private ToggleGroup fxTgDuctdilatration;
	@FXML
	private RadioButton duct_right_radio_button;
	@FXML
	private RadioButton duct_bilateral_radio_button;
	@FXML
	private RadioButton duct_none_radio_button;
	@FXML
	private TextField breast_radius_value;
	@FXML
	private ScrollPane scrollStack;
	@FXML
	private VBox stackBox;
	@FXML
	private Button previous_button;
	@FXML
	private ToggleButton edit_button;
	@FXML
	private Pagination fxPreviewPagination;
	@FXML
	private ImageView printImage;
	@FXML
	private CheckBox checkattachCapture;
	@FXML
	private CheckBox showBoundChkBox;
	@FXML
	private CheckBox showBreastCompositionChkBox;
	@FXML
	private TextArea taComment;
	@FXML
	private TextArea taLAxilla;
	@FXML
	private TextArea taRBreast;
	@FXML
	private TextArea taRAxilla;
	@FXML
	private TextArea taLBreast;
	/**
	 * Starts as an empty model and is replaced on each PDF-mode updateReport; if loading the new
	 * PDF throws, the previous model stays in place.
	 */
	private PreviewPDFModel previewPDFModel;
	/**
	 * Pages built by rmaker in editable mode, indexed by the pagination's current page index.
	 */
	private ObservableList<VBox> mass_page = FXCollections.observableArrayList();

	/**
	 * Adds the selected tree item to the report's mass list; it is also called on a double click
	 * in the tree.
	 */
	@FXML
	void onAddAction() {
		TreeItem<Seg3DItem> ti = fxSegList.getSelectionModel().getSelectedItem();
		if (ti == null) {
			return;
		}
		Seg3DItem curItem = ti.getValue();
		if (curItem == null)
			return;
		// Root and branch tree items carry ids -3 and -4, so only real segmentation leaves with a
		// positive id get this far.
		if (curItem.getSegID() > 0) {
			if (curItem.isValid()) {
				// When addMass reports false, the table, drawing and selection are left untouched;
				// on success the new mass is also selected and focused in the table.
				if (Seg3DSet.getInstance().addMass(curItem)) {
					tableMaker.updateChecked();
					massTable.refresh();
					breastQuadrants.updateBreastImages();
					tableMaker.getSpecial3DTable().getSelectionModel().select(curItem.getMass());
					tableMaker.getSpecial3DTable().requestFocus();
				}
			}
		}
	}

	/**
	 * Deletes every mass whose row checkbox is ticked, rather than the one that is selected.
	 */
	@FXML
	void onDeleteAction() {
		// Checked rows go into their own list first, so the deletion loop below does not iterate
		// the checked-row map while masses are removed.
		List<Mass3DModel> selectedModels = new ArrayList<>();
		for(Map.Entry<Mass3DModel, BooleanProperty> entry : tableMaker.getCheckedRows().entrySet()) {
			if(entry.getValue().get()) {
				selectedModels.add(entry.getKey());
			}
		}
		boolean bUpdate = false;
		for(Mass3DModel selectedModel : selectedModels) {
			// Ids of zero or below, and keys or ids that no longer resolve to a Seg3D item, are
			// skipped quietly.
			if (selectedModel.getSegID() <= 0)
				continue;
			Optional<Seg3D> seg = Seg3DSet.getInstance().get(selectedModel.getSegKey());
			if(seg.isEmpty())
				continue;
			Seg3D seg3D = seg.get();

			Seg3DItem item = seg3D.findItem(selectedModel.getSegID());
			if (item != null) {
				if (item.isValid()) {
					if (Seg3DSet.getInstance().deleteMass(item)) {
						bUpdate = true;
					}
				}
			}
		}
		// The table and drawing refresh once, after all deletions, and only if at least one delete
		// succeeded.
		if(bUpdate){
			massTable.refresh();
			breastQuadrants.updateBreastImages();
		}
	}

	/**
	 * The text areas are copied into the report data first, because makePreview builds the report
	 * from that data.
	 */
	@FXML
	void onPreviewAction() {
		setAllComments();
		showPage(PAGE.pagePreview);
	}

	/**
	 * Entering the preview rebuilds the whole report each time, while returning to the edit page
	 * does no extra work.
	 */
	protected void showPage(PAGE page) {
		apEdit.setVisible(page == PAGE.pageEdit);
		apPreview.setVisible(page == PAGE.pagePreview);
		if (page == PAGE.pagePreview) {
			makePreview();
		}
	}

	/**
	 * Rebuilds the report from scratch: it clears old pages, sets the flags, makes the content
	 * from the report data, the live mass list and smo, adds the extra text, then publishes.
	 */
	void makePreview() {
		ClearPreview();

		Seg3DSet seg3Dset = Seg3DSet.getInstance();

		rmaker.showBound.set(this.showBoundChkBox.isSelected());
		rmaker.showImage.set(this.checkattachCapture.isSelected());
		// Empty-field text is shown only when the purpose of study is SCREENING; TARGET hides it.
		rmaker.showEmptystring.set(seg3Dset.getReportData().getProposeOfStudy() == Enums.ProposeOfStudy.SCREENING);

		rmaker.Make(seg3Dset.getReportData(), seg3Dset.getMass(), smo);
		rmaker.setAdditionalText(seg3Dset.getReportAdditional());

		updateReport();
	}

	/**
	 * Publishes in one of two forms, chosen by the edit toggle: editable node pages kept in
	 * mass_page, or a PDF that is written to disk and rendered as images.
	 */
	protected void updateReport() {
		if (edit_button.isSelected()) {
			// Passing null builds in-memory pages rather than writing a file; getPages then
			// returns them.
			rmaker.Publish(null);
			mass_page = rmaker.getPages();
		} else {
			rmaker.showBound.set(showBoundChkBox.isSelected());
			// The path is fixed under the working directory, so each call overwrites the same
			// preview.pdf.
			rmaker.PublishPDF(System.getProperty("user.dir") + "\\data\\temp\\preview.pdf",
					Enums.DigitalCertification.uncertified);
			try {
				previewPDFModel = new PreviewPDFModel(System.getProperty("user.dir") + "\\data\\temp\\preview.pdf");
			} catch (Exception e) {
				log.trace("PreviewPDFModel : " + e.getMessage());
				e.printStackTrace();
			}
		}
		// The page count and index are reset before drawing, so previewPaginationChanged always
		// reads page 0 of the new page set.
		updatePageNum();
		previewPaginationChanged();
	}

	/**
	 * Reads ten column check-all flags from Config and hands them to tableMaker; the first three
	 * default to true and the rest to false.
	 */
	public void load_properties() {
		tableMaker.setEchoPatternColumnsCheckAll(
				Config.getInstance().getBoolean("abus3d/reportdata/echopatterncolumnscheckall", true));
		tableMaker.setShapeColumnCheckedAll(
				Config.getInstance().getBoolean("abus3d/reportdata/shapecolumnscheckall", true));
		tableMaker.setOrientationColumnCheckedAll(
				Config.getInstance().getBoolean("abus3d/reportdata/orientationcolumnscheckall", true));
		tableMaker.setMarginColumnCheckedAll(
				Config.getInstance().getBoolean("abus3d/reportdata/margincolumnscheckall", false));
		tableMaker.setLesionBoundaryColumnCheckedAll(
				Config.getInstance().getBoolean("abus3d/reportdata/lesionboundarycolumnscheckall", false));
		tableMaker.setAcousticPosteriorColumnCheckedAll(
				Config.getInstance().getBoolean("abus3d/reportdata/acousticposteriorcolumnscheckall", false));
		tableMaker.setSurroundingTissueColumnCheckedAll(
				Config.getInstance().getBoolean("abus3d/reportdata/surroundingtissuecolumnscheckall", false));
		tableMaker.setCalcificationsColumnCheckedAll(
				Config.getInstance().getBoolean("abus3d/reportdata/calcificationscolumnscheckall", false));
		tableMaker.setLymphNodesColumnCheckedAll(
				Config.getInstance().getBoolean("abus3d/reportdata/lymphNodescolumnscheckall", false));
		tableMaker.setVascularityColumnCheckedAll(
				Config.getInstance().getBoolean("abus3d/reportdata/vascularitycolumnscheckall", false));
		// This is the live list shown in massTable, so the resets below change flags on the masses
		// already displayed.
		ObservableList<Mass3DModel> data = Seg3DSet.getInstance().getMass();
		// For each flag that is off, every mass gets a fresh false property for that column; a
		// flag that is on leaves the masses' own values alone.
		if (!tableMaker.getEchoPatternColumnsCheckAll()) {
			for (Mass3DModel tm : data) {
				tm.setEcho_pattern_B(new SimpleBooleanProperty(false));
			}
		}
		if (!tableMaker.getShapeColumnCheckedAll()) {
			for (Mass3DModel tm : data) {
				tm.setShape_B(new SimpleBooleanProperty(false));
			}
		}
		if (!tableMaker.getOrientationColumnCheckedAll()) {
			for (Mass3DModel tm : data) {
				tm.setOrientation_B(new SimpleBooleanProperty(false));
			}
		}
		if (!tableMaker.getMarginColumnCheckedAll()) {
			for (Mass3DModel tm : data) {
				tm.setMargin_B(new SimpleBooleanProperty(false));
			}
		}
		if (!tableMaker.getLesionBoundaryColumnCheckedAll()) {
			for (Mass3DModel tm : data) {
				tm.setLesion_boundary_B(new SimpleBooleanProperty(false));
			}
		}
		if (!tableMaker.getAcousticPosteriorColumnCheckedAll()) {
			for (Mass3DModel tm : data) {
				tm.setAcoustic_posterior_B(new SimpleBooleanProperty(false));
			}
		}
		if (!tableMaker.getSurroundingTissueColumnCheckedAll()) {
			for (Mass3DModel tm : data) {
				tm.setSurrounding_tissue_B(new SimpleBooleanProperty(false));
			}
		}
		if (!tableMaker.getCalcificationsColumnCheckedAll()) {
			for (Mass3DModel tm : data) {
				tm.setCalcifications_B(new SimpleBooleanProperty(false));
			}
		}
		if (!tableMaker.getLymphNodesColumnCheckedAll()) {
			for (Mass3DModel tm : data) {
				tm.setLymph_nodes_B(new SimpleBooleanProperty(false));
			}
		}
		if (!tableMaker.getVascularityColumnCheckedAll()) {
			for (Mass3DModel tm : data) {
				tm.setVascularity_B(new SimpleBooleanProperty(false));
			}
		}
	}

	/**
	 * Writes the same ten keys back; they must match load_properties letter for letter, including
	 * the capitalised lymphNodes key.
	 */
	public void save_properties() {
		try {
			Config.getInstance().setBoolean("abus3d/reportdata/echopatterncolumnscheckall",
					tableMaker.getEchoPatternColumnsCheckAll());
			Config.getInstance().setBoolean("abus3d/reportdata/shapecolumnscheckall",
					tableMaker.getShapeColumnCheckedAll());
			Config.getInstance().setBoolean("abus3d/reportdata/orientationcolumnscheckall",
					tableMaker.getOrientationColumnCheckedAll());
			Config.getInstance().setBoolean("abus3d/reportdata/margincolumnscheckall",
					tableMaker.getMarginColumnCheckedAll());
			Config.getInstance().setBoolean("abus3d/reportdata/lesionboundarycolumnscheckall",
					tableMaker.getLesionBoundaryColumnCheckedAll());
			Config.getInstance().setBoolean("abus3d/reportdata/acousticposteriorcolumnscheckall",
					tableMaker.getAcousticPosteriorColumnCheckedAll());
			Config.getInstance().setBoolean("abus3d/reportdata/surroundingtissuecolumnscheckall",
					tableMaker.getSurroundingTissueColumnCheckedAll());
			Config.getInstance().setBoolean("abus3d/reportdata/calcificationscolumnscheckall",
					tableMaker.getCalcificationsColumnCheckedAll());
			Config.getInstance().setBoolean("abus3d/reportdata/lymphNodescolumnscheckall",
					tableMaker.getLymphNodesColumnCheckedAll());
			Config.getInstance().setBoolean("abus3d/reportdata/vascularitycolumnscheckall",
					tableMaker.getVascularityColumnCheckedAll());
			// Any failure while setting or saving is only logged, so closing the window goes ahead
			// regardless.
			Config.getInstance().Save(null);
		} catch (Exception e) {
			log.trace("config2 save : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * In editable mode the border is toggled directly on the existing page nodes without
	 * republishing; in PDF mode the border is part of the rendered file, so the report is
	 * republished.
	 */
	@FXML
	void onShowBound() {
		if (edit_button.isSelected()) {
			if (showBoundChkBox.isSelected()) {
				for (VBox page : mass_page) {
					page.setBorder((new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID,
							CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS))));
				}
			} else {
				for (VBox page : mass_page) {
					page.setBorder((Border.EMPTY));
				}
			}
		} else {
			updateReport();
		}
	}

	/**
	 * Raising needUpdate triggers the listener set in initialize_pagePreview. That listener resets
	 * the flag to false before republishing, so each later set(true) counts as a change again.
	 */
	@FXML
	void onShowComposition() {
		rmaker.showBreastComposition.set(showBreastCompositionChkBox.isSelected());
		rmaker.needUpdate.set(true);
	}

	/**
	 * Switching the toggle changes the publish form, so updateReport rebuilds the pages in the new
	 * mode.
	 */
	@FXML
	void onEditable(ActionEvent event) {
		ToggleButton btnEditable = (ToggleButton) event.getSource();
		rmaker.editable.set(btnEditable.isSelected());
		updateReport();
	}

	/**
	 * The confirmation is shown only when PublishClipboard reports success; a failed copy shows
	 * nothing.
	 */
	@FXML
	void preview_clipboard_export() {
		Dialog<ButtonType> copiedSuccessDialog = new Dialog<ButtonType>();
		copiedSuccessDialog.setTitle("Copy success");
		copiedSuccessDialog.setContentText("Finding text copied!");
		ButtonType type = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
		copiedSuccessDialog.getDialogPane().getButtonTypes().add(type);

		boolean chk = copyContentsToClipboard();
		if (chk) {
			// closes the confirmation dialog automatically after a second
			Thread thread = new Thread(() -> {
				try {
					Thread.sleep(1000);
					if (copiedSuccessDialog.isShowing()) {
						// Closing goes through runLater because the dialog must be changed on the
						// FX application thread, not on this sleeping thread.
						Platform.runLater(() -> copiedSuccessDialog.close());
					}
				} catch (Exception ex) {
					log.trace("copiedSuccessDialog close : " + ex.getMessage());
					ex.printStackTrace();
				}
			});
			// Made a daemon so that this short timer thread cannot keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
			// showAndWait blocks until the timer or the user closes the dialog.
			copiedSuccessDialog.showAndWait();
		}
	}

	/**
	 * Saves the report to a file picked by the user, as PDF or DICOM depending on the extension.
	 */
	@FXML
	void preview_file_export() {
		try {
			FileChooser fc = new FileChooser();
			FileChooser.ExtensionFilter filterPDF = new FileChooser.ExtensionFilter("PDF files (*.pdf)", "*.pdf");
			fc.getExtensionFilters().add(filterPDF);
			FileChooser.ExtensionFilter filterDICOM = new FileChooser.ExtensionFilter("DICOM files (*.dcm)", "*.dcm");
			fc.getExtensionFilters().add(filterDICOM);

			// The default file name ends in a stamp in yyMMdd_HHmm form, after the patient id and
			// full name when smo is set.
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyMMdd_HHmm", Locale.KOREA);
			Date currentTime = new Date();
			String s = mSimpleDateFormat.format(currentTime);
			if (smo == null) {
				fc.setInitialFileName("Report_unknownPatientIDandName_" + s + ".pdf");
			} else {
				fc.setInitialFileName("Report_" + smo.getPid() + "_" + smo.getFullPatientName() + "_" + s + ".pdf");
			}

			File f = null;
			try {
				f = fc.showSaveDialog(null);
			} catch (IllegalArgumentException ex) {
				log.trace("preview_pdf_export : " + ex.getMessage());
				ex.printStackTrace();
				fc.setInitialDirectory(null);
				f = fc.showSaveDialog(null);
			}
			// A cancelled dialog returns null and ends the export with no message; this return
			// also skips the needUpdate raise at the end.
			if (f == null) {
				return;
			}

			String filePath = f.getPath();

			// The lower-cased extension picks the output. For example, "x.DCM" becomes "dcm" and
			// is converted to DICOM, while "x.pdf", "x.txt" or no extension all get PDF content at
			// that exact path.
			String extension = SysUtil.getExtension(filePath).toLowerCase();
			switch (extension) {
			case "dcm":
				if (!createDICOMContents(filePath)) {
					// A failed conversion is turned into an exception, so it reaches the same
					// error alert as any other failure.
					throw new Exception("Pdf2dcm returned false");
				}
				break;
			case "pdf":
			default:
				createPDFContents(filePath);
				break;
			}

			Dialog<ButtonType> successdialog = new Dialog<ButtonType>();
			successdialog.setTitle("Save report pdf file");
			successdialog.setContentText("Your report has been saved successfully!");
			ButtonType type = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
			successdialog.getDialogPane().getButtonTypes().add(type);

			// Same one-second auto-close pattern as the clipboard confirmation.
			Thread thread = new Thread(() -> {
				try {
					Thread.sleep(1000);
					if (successdialog.isShowing()) {
						Platform.runLater(() -> successdialog.close());
					}
				} catch (Exception ex) {
					log.trace("successdialog close : " + ex.getMessage());
					ex.printStackTrace();
				}
			});
			thread.setDaemon(true);
			thread.start();
			successdialog.showAndWait();
		} catch (Exception ex) {
			log.trace("Failed to save report pdf file : " + ex.getMessage());
			ex.printStackTrace();

			// Every failure shows the same generic message, owned by the focused window when there
			// is one; details go only to the log.
			Alert alert = new Alert(Alert.AlertType.ERROR);

			if (JavaFXUtil.getFocusedWindow() != null) {
				alert.initOwner(JavaFXUtil.getFocusedWindow());
			}

			alert.setResizable(true);

			alert.setTitle("Save report pdf file");
			alert.setHeaderText("Failed to save report pdf file!");

			alert.setContentText("error of unknown cause");
			alert.showAndWait();
		}
		// Raising needUpdate makes the preview republish after an export, whether it succeeded or
		// failed.
		rmaker.needUpdate.set(true);
	}

	/**
	 * Converts the current report to DICOM and hands it to the DICOM send window, using the study
	 * model from Seg3DSet rather than the smo field.
	 */
	@FXML
	void preview_upload_export() {
		Seg3DSet seg3Dset = Seg3DSet.getInstance();
		StudyModel smo = null;
		try {
			smo = seg3Dset.getStudyModel();
		} catch (Exception e) {
			log.trace("error while getting studyModel : " + e.getMessage());
			e.printStackTrace();
		}
		assert (smo != null);
		if (smo == null) {
			log.warn("preview_dicom_export : studyModel is null");
			return;
		}

		// The same preview.pdf path that updateReport uses, so an upload overwrites that file and
		// later deletes it.
		String pathPDF = System.getProperty("user.dir") + "\\data\\temp\\preview.pdf";
		String pathDCM = System.getProperty("user.dir") + "\\data\\temp\\preview.dcm";

		try {
			rmaker.PublishPDF(pathPDF, Enums.DigitalCertification.uncertified);

			// Only the first series UID is used, and an empty string is passed when there are
			// none.
			List<String> seriesuids = seg3Dset.getListSeriesInstUid();
			String strSeriesUid = "";
			if (seriesuids != null && seriesuids.size() > 0)
				strSeriesUid = seriesuids.get(0);

			int nMaxSeriesNo = seg3Dset.getMaxSeriesNo();

			if (!PreviewPDFModel.Pdf2dcm(smo, strSeriesUid, nMaxSeriesNo, pathPDF, pathDCM)) {
				// 실패하면 preview용 파일 제거하고 리턴
				File filetoDelete = new File(pathPDF);
				if(filetoDelete.exists()) {
					filetoDelete.delete();
				}
				File filetoDelete1 = new File(pathDCM);
				if(filetoDelete1.exists()) {
					filetoDelete1.delete();
				}

				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setResizable(true);

				if(JavaFXUtil.getFocusedWindow() != null)
					alert.initOwner(JavaFXUtil.getFocusedWindow());

				alert.setResizable(true);

				alert.setTitle("Convert report pdf to DICOM");
				alert.setHeaderText("Failed to convert report pdf DICOM!");

				alert.setContentText("error of unknown cause");
				alert.showAndWait();

				return;
			}

			// The send window is owned by this window's stage and sized 600 by 280 to match the
			// create call below.
			Stage popDcmSendStg = new Stage();
			popDcmSendStg.initOwner(getStage());
			popDcmSendStg.setTitle("Report DICOM Upload");
			popDcmSendStg.setWidth(600.0);
			popDcmSendStg.setHeight(280.0);
			// The icon is optional: a missing resource is logged and the window opens without it.
			URL url = getClass().getResource("/ico/Pregnant_Icon_64.png");
			if(url != null) {
				popDcmSendStg.getIcons().add(new Image(url.toExternalForm()));
			} else {
				log.warn("Icon resource not found: /ico/Pregnant_Icon_64.png");
			}

			URL css = getClass().getResource("/dialogbox.css");
			URL fxml = getClass().getResource("/vw/PopDcmSend.fxml");
			MyFxSceneController ctr = create(fxml, popDcmSendStg, 600.0, 280.0, css, false);
			// If create returns another controller type, the cast throws and the outer catch shows
			// the upload error alert.
			PopDcmSendController popDcmSendCtr = (PopDcmSendController) ctr;
			popDcmSendCtr.setUser(null);

			popDcmSendStg.setOnHidden(e -> {
				popDcmSendCtr.onHidded();
			});

			// The send list holds the single converted DICOM file, filed under the study instance
			// UID.
			popDcmSendCtr.setFilelist(smo.getStdinstuid(), List.of(pathDCM));

			// showAndWait blocks until the send window closes, so the temp files are deleted only
			// after sending is done or abandoned.
			popDcmSendStg.showAndWait();
			File filetoDelete = new File(pathPDF);
			if(filetoDelete.exists()) {
				filetoDelete.delete();
			}
			filetoDelete = new File(pathDCM);
			if(filetoDelete.exists()) {
				filetoDelete.delete();
			}
		} catch (Exception ex) {
			log.trace("save report pdf to dicom error : " + ex.getMessage());
			ex.printStackTrace();

			Alert alert = new Alert(Alert.AlertType.ERROR);

			if (JavaFXUtil.getFocusedWindow() != null) {
				alert.initOwner(JavaFXUtil.getFocusedWindow());
			}

			alert.setResizable(true);

			alert.setTitle("Save report pdf file");
			alert.setHeaderText("Failed to upload report pdf DICOM!");

			alert.setContentText("error of unknown cause");
			alert.showAndWait();
		}
		rmaker.needUpdate.set(true);
	}

	@FXML
	void onPrevious() {
		showPage(PAGE.pageEdit);
	}

	/**
	 * Edits the stored signature text in an undecorated dialog prefilled from Config.
	 */
	@FXML
	void onSignatureAction() {
		try {
			Dialog<String> dialog = new Dialog<>();
			dialog.setTitle("Signature write content");
			DialogPane dialogPane = dialog.getDialogPane();
			dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

			Label textChanged = new Label("Signature write content");
			String getText = Config.getInstance().getString("bus/reportdata/signature");
			log.trace("getText ok: " + getText);
			TextArea textArea = new TextArea(getText);
			textArea.setPrefHeight(50);

			dialogPane.setContent(new VBox(10, textChanged, textArea));
			dialog.initStyle(StageStyle.UNDECORATED);

			// Queued with runLater so that the focus request runs once the dialog is on screen,
			// after showAndWait has started.
			Platform.runLater(() -> textArea.requestFocus());

			// Only OK writes and saves the text; Cancel saves nothing, and the dialog result is
			// null either way.
			dialog.setResultConverter(button -> {
				if (button == ButtonType.OK) {
					String insertText = textArea.getText();
					log.trace("insertText ok: " + insertText);
					Config.getInstance().setString("bus/reportdata/signature", insertText);
					Config.getInstance().Save(null);
					return null;
				}
				return null;
			});

			dialog.showAndWait();
		} catch (Exception e) {
			log.trace("signature : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The text areas go into the report data and the column flags into Config before the stage
	 * closes, so neither is lost on close.
	 */
	@FXML
	public void onClose() {
		setAllComments();

		save_properties();
		getStage().close();
	}

	/**
	 * Order matters here: the edit page wires the table, tree and radios; the preview page then
	 * adds listeners and flags; the edit page is shown; and last, the comment-template focus hooks
	 * are attached.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		initialize_pageEdit();
		initialize_pagePreview();
		showPage(PAGE.pageEdit);

		allocateCommentAction();
	}

	/**
	 * Binds every edit-page control to the shared report data and mass list, and hooks up the
	 * tree, quadrant drawing and captured-image list.
	 */
	protected void initialize_pageEdit() {
		tableMaker.setMassTable(massTable);
		tableMaker.setTableIndexColumn(tableIndexColumn);
		tableMaker.setLineColumnCheck(lineColumnCheck);
		tableMaker.setLineComment(lineComment);
		tableMaker.setSegmentIDColumn(segIDColumn);
		tableMaker.setNatureColumn(natureColumn);
		tableMaker.setPositionColumn(positionColumn);
		tableMaker.setSizeColumn(sizeColumn);
		tableMaker.setModifiableCategoryColumn(modifiableCategoryColumn);
		tableMaker.setCategoryColumn(categoryColumn);
		tableMaker.setEchopatternColumn(echopatternColumn);
		tableMaker.setShapeColumn(shapeColumn);
		tableMaker.setOrientationColumn(orientationColumn);
		tableMaker.setMarginColumn(marginColumn);
		tableMaker.setLesionBoundaryColumn(lesionBoundaryColumn);
		tableMaker.setAcousticPosteriorColumn(acousticPosteriorColumn);
		tableMaker.setSurroundingTissueColumn(surroundingTissueColumn);
		tableMaker.setCalcificationsColumn(calcificationsColumn);
		tableMaker.setLymphNodesColumn(lymphNodesColumn);
		tableMaker.setVascularityColumn(vascularityColumn);
		tableMaker.setEchopatternColumnCheck(echopatternColumnCheck);
		tableMaker.setShapeColumnCheck(shapeColumnCheck);
		tableMaker.setOrientationColumnCheck(orientationColumnCheck);
		tableMaker.setMarginColumnCheck(marginColumnCheck);
		tableMaker.setLesionBoundaryColumnCheck(lesionBoundaryColumnCheck);
		tableMaker.setAcousticPosteriorColumnCheck(acousticPosteriorColumnCheck);
		tableMaker.setSurroundingTissueColumnCheck(surroundingTissueColumnCheck);
		tableMaker.setCalcificationsColumnCheck(calcificationsColumnCheck);
		tableMaker.setLymphNodesColumnCheck(lymphNodesColumnCheck);
		tableMaker.setVascularityColumnCheck(vascularityColumnCheck);
		// The three init steps run after all the columns have been handed over, and in this order.
		tableMaker.init();
		tableMaker.init2();
		tableMaker.init3();

		// A true value redraws the quadrants, then the flag is set back to false so the next
		// request is again a change and fires.
		tableMaker.getRedrawBreastQuadrants().addListener((o, oldval, newval) -> {
			if (newval == true) {
				breastQuadrants.updateBreastImages();
				tableMaker.getRedrawBreastQuadrants().set(false);
			}
		});

		breastQuadrants.setInverse(true);
		// The drawing takes its size limits from the holder, and it then follows the holder's
		// layout bounds through the listener below.
		breastQuadrants.setMinWidth(breastQuadrantsHolder.getMinWidth());
		breastQuadrants.setMinHeight(breastQuadrantsHolder.getMinHeight());
		breastQuadrants.setPrefWidth(breastQuadrantsHolder.getPrefWidth());
		breastQuadrants.setPrefHeight(breastQuadrantsHolder.getPrefHeight());
		breastQuadrantsHolder.getChildren().add(breastQuadrants);
		StackPane.setAlignment(breastQuadrants, Pos.CENTER);

		breastQuadrantsHolder.layoutBoundsProperty().addListener((observable, oldValue, newValue) -> {
			double w = newValue.getWidth();
			double h = newValue.getHeight();
			breastQuadrants.resize(w, h);
		});

		breastQuadrants.setQuadrantsAlignment(BreastQuadrants.QuadrantsAlign.vertical);
		breastQuadrants.setDisplay_type(BreastQuadrants.QuadrantsDisplay.mass);
		breastQuadrants.setDisplay_color(BreastQuadrants.QuadrantsColor.category);

		fillTreeview();

		listCaptured.setOrientation(Orientation.VERTICAL);
		listCaptured.setCellFactory(new Callback<ListView<Seg3DCaptured>, ListCell<Seg3DCaptured>>() {
			@Override
			public ListCell<Seg3DCaptured> call(ListView<Seg3DCaptured> arg0) {
				return new CapturedCell();
			}
		});


		// Items are set before load_properties, so its flag resets apply to the masses this table
		// shows.
		massTable.setItems(Seg3DSet.getInstance().getMass());
		load_properties();

		// Only TARGET and SCREENING preselect a radio; any other value leaves the group empty
		// until the user picks one.
		Enums.ProposeOfStudy propose = Seg3DSet.getInstance().getReportData().getProposeOfStudy();
		if (propose == Enums.ProposeOfStudy.TARGET) {
			target_radio_button.setSelected(true);
		} else if (propose == Enums.ProposeOfStudy.SCREENING) {
			screening_radio_button.setSelected(true);
		}
		// The toggle's position in the group is turned into an enum through getType, so the toggle
		// order in the FXML must match that mapping; if the lookup throws, SCREENING is kept.
		fxTgPurpose.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null) {
				// If the group ends up with nothing selected, screening is reselected, which fires
				// this listener again with a real toggle.
				screening_radio_button.setSelected(true);
			} else {
				int selectedIndexValue = fxTgPurpose.getToggles().indexOf(newValue);
				Enums.ProposeOfStudy propose1 = Enums.ProposeOfStudy.SCREENING;
				try {
					propose1 = Enums.ProposeOfStudy.getType(selectedIndexValue);
				} catch (Exception e) {
					log.trace("ProposeOfStudy.getType : " + e.getMessage());
					e.printStackTrace();
				}

				Seg3DSet.getInstance().getReportData().setProposeOfStudy(propose1);

				log.trace("target: " + selectedIndexValue + " / target_s: "
						+ Seg3DSet.getInstance().getReportData().getProposeOfStudyString());
			}
		});

		Enums.BreastComposition breastcomposition = Seg3DSet.getInstance().getReportData().getBreastComposition();
		if (breastcomposition == Enums.BreastComposition.HEREROGENEOUS) {
			heterogeneous_radio_button.setSelected(true);
		} else if (breastcomposition == Enums.BreastComposition.HOMOGENEOUS_FIBROGLANDULAR) {
			homogeneous_fibroglandular_radio_button.setSelected(true);
		} else if (breastcomposition == Enums.BreastComposition.HOMOGENEOUS_FAT) {
			homogeneous_fat_radio_button.setSelected(true);
		}
		// Same index-to-enum pattern; a null selection falls back to the heterogeneous button, and
		// a failed lookup keeps HEREROGENEOUS.
		fxTgBreastcomposition.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == null) {
				heterogeneous_radio_button.setSelected(true);
			} else {
				int selectedIndexValue = fxTgBreastcomposition.getToggles().indexOf(newValue);
				Enums.BreastComposition breastcomposition1 = Enums.BreastComposition.HEREROGENEOUS;
				try {
					breastcomposition1 = Enums.BreastComposition.getType(selectedIndexValue);
				} catch (Exception e) {
					log.trace("BreastComposition.getType : " + e.getMessage());
					e.printStackTrace();
				}
				Seg3DSet.getInstance().getReportData().setBreastComposition(breastcomposition1);

				System.out.println("breast compo: " + selectedIndexValue + " / breast_s: "
						+ Seg3DSet.getInstance().getReportData().getBreastCompositionString());
			}
		});

		Enums.DuctDilatration ductdilatration = Seg3DSet.getInstance().getReportData().getDuctDilatration();
		// All four buttons are set from equality with the stored value, so at most one ends up
		// selected.
		duct_left_radio_button.setSelected(ductdilatration == Enums.DuctDilatration.LEFT);
		duct_right_radio_button.setSelected(ductdilatration == Enums.DuctDilatration.RIGHT);
		duct_bilateral_radio_button.setSelected(ductdilatration == Enums.DuctDilatration.BILATERAL);
		duct_none_radio_button.setSelected(ductdilatration == Enums.DuctDilatration.NONE);
		fxTgDuctdilatration.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			// With no selection the none button is forced on, which fires the listener again and
			// stores the value for that toggle.
			if (newValue == null) {
				duct_left_radio_button.setSelected(false);
				duct_right_radio_button.setSelected(false);
				duct_bilateral_radio_button.setSelected(false);
				duct_none_radio_button.setSelected(true);
			} else {
				int selectedIndexValue = fxTgDuctdilatration.getToggles().indexOf(newValue);
				Enums.DuctDilatration ductdilatration1 = Enums.DuctDilatration.NONE;
				try {
					ductdilatration1 = Enums.DuctDilatration.getType(selectedIndexValue);
				} catch (Exception e) {
					log.trace("DuctDilatration.getType : " + e.getMessage());
					e.printStackTrace();
				}
				Seg3DSet.getInstance().getReportData().setDuctDilatration(ductdilatration1);

				log.trace("Duct Dilatration: " + selectedIndexValue + " / ductdilatration_s: "
						+ Seg3DSet.getInstance().getReportData().getDuctDilatrationString());
			}
		});

		// The text areas are loaded from the report data here and written back only by
		// setAllComments.
		taRBreast.setText(Seg3DSet.getInstance().getReportData().getRightBreastTextArea());
		taLBreast.setText(Seg3DSet.getInstance().getReportData().getLeftBreastTextArea());
		taRAxilla.setText(Seg3DSet.getInstance().getReportData().getRightAxillaTextArea());
		taLAxilla.setText(Seg3DSet.getInstance().getReportData().getLeftAxillaTextArea());
		taComment.setText(Seg3DSet.getInstance().getReportData().getComment());

		AppendCommentRow(massTable);

		// Locks the table's columns into their current order.
		moveableFalse(massTable);
	}

	public void setAllComments() {
		Seg3DSet.getInstance().getReportData().setRightBreastTextArea(taRBreast.getText());
		Seg3DSet.getInstance().getReportData().setLeftBreastTextArea(taLBreast.getText());
		Seg3DSet.getInstance().getReportData().setRightAxillaTextArea(taRAxilla.getText());
		Seg3DSet.getInstance().getReportData().setLeftAxillaTextArea(taLAxilla.getText());
		Seg3DSet.getInstance().getReportData().setComment(taComment.getText());
	}

	/**
	 * One template controller is shared by all five areas, and it is activated whenever one of
	 * them gains focus. Breast and axilla use the same left or right target, and
	 * getAllTypeOfTextArea and setCommentAllType tell them apart by the "breast" or "axilla" node
	 * string.
	 */
	public void allocateCommentAction() {
		CommentWriteControllerAbus cwc = new CommentWriteControllerAbus();// 3d에서 직접 호출 제어
		// The listener arguments are the observable, the old value and the new value, so onShown
		// being true means focus was just gained.
		taRBreast.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (onShown) {
				cwc.activateTemplate(CommentWriteController.Target.right, taRBreast, this);
			}
		});
		taLBreast.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (onShown) {
				cwc.activateTemplate(CommentWriteController.Target.left, taLBreast, this);
			}
		});
		taRAxilla.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (onShown) {
				cwc.activateTemplate(CommentWriteController.Target.right, taRAxilla, this);
			}
		});
		taLAxilla.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (onShown) {
				cwc.activateTemplate(CommentWriteController.Target.left, taLAxilla, this);
			}
		});
		taComment.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (onShown) {
				cwc.activateTemplate(CommentWriteController.Target.comment, taComment, this);
			}
		});
	}

	/**
	 * Sets up the quadrant view types and preview controls, and the listeners that keep the
	 * preview current.
	 */
	protected void initialize_pagePreview() {
		Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
		// CC or AP views add the front and side outlines, and MLO views add the MLO pair; nothing
		// is added when no current segmentation exists.
		seg.ifPresent(s -> {
			Enums.MGViewPosition type = s.getSegKey().getType();
			if (type.isCC() || type.isAP()) {
				breastQuadrants.addType(BreastQuadrants.QuadrantsType.front);
				breastQuadrants.addType(BreastQuadrants.QuadrantsType.side);
			}
			if (type.isMLO()) {
				breastQuadrants.addType(BreastQuadrants.QuadrantsType.mlo_front);
				breastQuadrants.addType(BreastQuadrants.QuadrantsType.mlo_side);
			}
		});

		previewPDFModel = new PreviewPDFModel();
		// The initial page count comes from an empty PDF model, before any report has been
		// published.
		fxPreviewPagination.setPageCount(previewPDFModel.numPages());
		fxPreviewPagination.currentPageIndexProperty()
				.addListener((Observable, oldValue, newValue) -> previewPaginationChanged());
		// Both checkboxes start ticked and the maker starts editable, whatever the FXML defaults
		// are.
		showBoundChkBox.setSelected(true);
		showBreastCompositionChkBox.setSelected(true);
		rmaker.editable.set(true);
		rmaker.showBreastComposition.set(showBreastCompositionChkBox.isSelected());
		rmaker.needUpdate.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldValue, Boolean newValue) {
				if (newValue == true) {
					rmaker.needUpdate.set(false);
					updateReport();
				}
			}
		});
		// The printer icon is brightened through ColorAdjust, and clicking it runs printStart.
		Image img = new Image("/ico/printer_icon.png");
		printImage.setImage(img);
		ColorAdjust ca = new ColorAdjust();
		ca.setBrightness(0.9);
		printImage.setEffect(ca);
		printImage.setOnMouseClicked(e -> {
			printStart();
		});

		// scrolling past the top or bottom of a page moves to the previous or next page
		scrollStack.addEventFilter(ScrollEvent.SCROLL, event -> {
			// For example, at the top of page 2 (vvalue equal to vmin), an upward scroll (deltaY
			// above zero) moves to page 1 and jumps to its bottom; the page-index listener then
			// rebuilds stackBox.
			if (scrollStack.getVvalue() == scrollStack.getVmin() && event.getDeltaY() > 0
					&& fxPreviewPagination.getCurrentPageIndex() > 0) {
				fxPreviewPagination.setCurrentPageIndex(fxPreviewPagination.getCurrentPageIndex() - 1);
				scrollStack.setVvalue(scrollStack.getVmax());
			}

			if (scrollStack.getVvalue() == scrollStack.getVmax() && event.getDeltaY() < 0
					&& fxPreviewPagination.getCurrentPageIndex() < fxPreviewPagination.getPageCount() - 1) {
				fxPreviewPagination.setCurrentPageIndex(fxPreviewPagination.getCurrentPageIndex() + 1);
				scrollStack.setVvalue(scrollStack.getVmin());
			}
		});
	}

	/**
	 * Gives each table row an editable comment label bound to that row's mass.
	 */
	protected void AppendCommentRow(TableView<Mass3DModel> tableview) {
		tableview.setRowFactory(tv -> {
			EditableLabel label = new EditableLabel(0.0, 0.0);
			label.setId("labelComment");
			label.setStyle("-fx-background-color : #202020;");
			// The listener's second argument is the old focus value, so lostFocus being true means
			// focus just left the label. The text is then stored in the mass, a blank text is
			// stored as an empty string with a table refresh, and editing is switched off.
			label.focusedProperty().addListener((ov, lostFocus, gainFocus) -> {
				if (lostFocus) {
					if (label.getCurModel() != null) {
						label.getCurModel().setSegmentComment(label.getText());
						if(label.getText().isBlank()){
							label.getCurModel().setSegmentComment("");
							tableview.refresh();
						}
					}
					label.setEditable(false);
				}
			});

			TableRow<Mass3DModel> row = new CommentTableRow<Mass3DModel>(label) {
				@Override
				protected void updateItem(Mass3DModel tm, boolean empty) {
					super.updateItem(tm, empty);
					// The label is pointed at the row's mass later, through runLater; when the row
					// becomes empty, nothing is changed here.
					Platform.runLater(()-> {
						if (tm != null) {
							label.setCurModel(tm);
							label.setText(tm.getSegmentComment());
						}
					});
				}
			};
			return row;
		});
	}

	/**
	 * Builds a three-level tree: a hidden root holding the patient name (empty without a study
	 * model), one branch per key whose Seg3D has data, and one leaf per Seg3DItem.
	 */
	protected void fillTreeview() {
		Seg3DSet seg3dset = Seg3DSet.getInstance();

		String patientName = "";
		if (seg3dset.getStudyModel() != null) {
			patientName = seg3dset.getStudyModel().getPnm();
		}
		TreeItem<Seg3DItem> root = new TreeItem<>(new Seg3DItem(null, -3, patientName));
		root.setExpanded(true);

		for (SegKey key : seg3dset.getAllKey()) {
			Optional<Seg3D> seg3d = seg3dset.get(key);
			if (seg3d != null && !seg3d.isEmpty() &&seg3d.get().isDataExist()) {
				// Branch names are view-type enum names, so the selection listener can turn a
				// leaf's parent name back into an MGViewPosition.
				TreeItem<Seg3DItem> branchSeg3D = new TreeItem<>(new Seg3DItem(null, -4, key.getType().toString()));
				branchSeg3D.setExpanded(true);
				root.getChildren().add(branchSeg3D);

				for (Seg3DItem segitem : seg3d.get().getAllItems()) {
					TreeItem<Seg3DItem> branchSegItem = new TreeItem<>(segitem);
					branchSeg3D.getChildren().add(branchSegItem);
				}
			}
		}

		fxSegList.setRoot(root);
		fxSegList.setShowRoot(false);

		fxSegList.getSelectionModel().selectedItemProperty().addListener((v, ov, nv) -> {
			if (nv == null) {
				onSeg3DItemSelected(Enums.MGViewPosition.Undefined, null, true);
				return;
			}

			// For a branch item, the parent is the root and its name is the patient name; valueOf
			// throws, so the type stays Undefined and the negative id then clears the view.
			Enums.MGViewPosition type = Enums.MGViewPosition.Undefined;
			if (nv.getParent() != null) {
				try {
					String typeString = nv.getParent().getValue().getName();
					type = Enums.MGViewPosition.valueOf(typeString);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Seg3DItem item = nv.getValue();
			onSeg3DItemSelected(type, item, true);
		});
		// Any click selects the clicked item's mass in the table, and a primary double click also
		// adds it to the report.
		fxSegList.setOnMouseClicked(e -> {
			TreeItem<Seg3DItem> selected = fxSegList.getSelectionModel().getSelectedItem();
			if (selected != null && selected.getValue() != null) {
				tableMaker.getSpecial3DTable().getSelectionModel().select(selected.getValue().getMass());
			}

			if (e.getButton().equals(MouseButton.PRIMARY) && e.getClickCount() == 2) {
				onAddAction();
			}
		});
	}

	/**
	 * Redraws the quadrants and the captured-image list for one tree item. A null item, a negative
	 * id or an invalid item all clear both views.
	 */
	void onSeg3DItemSelected(Enums.MGViewPosition type, Seg3DItem item, boolean calledByMassTreelist) {
		if (item == null) {
			breastQuadrants.clearTypes();
			breastQuadrants.setFocusedItem(null);
			breastQuadrants.updateBreastImages();
			listCaptured.setItems(null);
			return;
		}

		if (item.getSegID() < 0) {
			log.trace("Type에 해당하는 모든 data들을 보여주는 건 어떨까? 일단 지금은 그냥 clear");
			breastQuadrants.clearTypes();
			breastQuadrants.setFocusedItem(null);
			breastQuadrants.updateBreastImages();
			listCaptured.setItems(null);
			return;
		}

		if( !item.isValid()){
			breastQuadrants.clearTypes();
			breastQuadrants.setFocusedItem(null);
			breastQuadrants.updateBreastImages();
			listCaptured.setItems(null);
			return;
		}

		// The view types are rebuilt from the branch's view position on every selection, so they
		// replace the ones set in initialize_pagePreview.
		breastQuadrants.clearTypes();

		if (type.isCC() || type.isAP()) {
			breastQuadrants.addType(BreastQuadrants.QuadrantsType.front);
			breastQuadrants.addType(BreastQuadrants.QuadrantsType.side);
		}
		if (type.isMLO()) {
			breastQuadrants.addType(BreastQuadrants.QuadrantsType.mlo_front);
			breastQuadrants.addType(BreastQuadrants.QuadrantsType.mlo_side);
		}
		breastQuadrants.setFocusedItem(item);

		breastQuadrants.updateBreastImages();

		// The list shows the captured images of this item's mass, and their checkboxes change
		// those objects directly.
		listCaptured.setItems(item.getMass().getCaptured());
	}


	// restores the original column order whenever columns are rearranged
	public void moveableFalse(TableView tableView) {
		// The snapshot is taken once, when this runs, and any later replace change is undone by
		// restoring exactly this list.
		List<TableColumn<?, ?>> columns = new ArrayList<>(tableView.getColumns());
		tableView.getColumns().addListener(new ListChangeListener() {
			// setAll itself raises a replace change, so this flag stops the listener from
			// re-entering its own restore.
			public boolean suspended;

			@Override
			public void onChanged(ListChangeListener.Change change) {
				// Only the first sub-change of each event is inspected.
				change.next();
				if(change.wasReplaced() && !suspended) {
					this.suspended = true;
					tableView.getColumns().setAll(columns);
					tableView.refresh();
					this.suspended = false;
				}
			}
		});
	}

	/**
	 * Shows only the current page: the node page with a white background and a margin of 20, or
	 * the PDF page image at scale 1.0.
	 */
	protected void previewPaginationChanged() {
		int curPage = fxPreviewPagination.currentPageIndexProperty().get();
		log.trace("previewPaginationChanged : current page = " + curPage);
		stackBox.getChildren().clear();
		if (edit_button.isSelected()) {
			// The index comes from the pagination, whose page count updatePageNum set to
			// mass_page.size().
			stackBox.getChildren().add(mass_page.get(curPage));
			stackBox.setStyle("-fx-background-color:white;");
			VBox.setMargin(mass_page.get(curPage), new Insets(20));
		} else {
			stackBox.getChildren().add(previewPDFModel.getImageViewer(curPage, 1.0f));
		}
	}

	/**
	 * Either way, the count is set from the current page source and the view returns to the first
	 * page.
	 */
	protected void updatePageNum() {
		if (edit_button.isSelected()) {
			fxPreviewPagination.setPageCount(mass_page.size());
			fxPreviewPagination.setCurrentPageIndex(0);
		} else {
			fxPreviewPagination.setPageCount(previewPDFModel.numPages());
			fxPreviewPagination.setCurrentPageIndex(0);
		}
	}

	/**
	 * Returns whatever PublishClipboard reports, which decides whether the success dialog appears.
	 */
	public boolean copyContentsToClipboard() {
		rmaker.showBound.set(showBoundChkBox.isSelected());
		rmaker.showImage.set(checkattachCapture.isSelected());
		rmaker.showEmptystring.set(Seg3DSet.getInstance().getReportData().getProposeOfStudy() == Enums.ProposeOfStudy.SCREENING);

		return rmaker.PublishClipboard();
	}

	public void createPDFContents(String filePath) {
		rmaker.showBound.set(showBoundChkBox.isSelected());
		rmaker.showImage.set(checkattachCapture.isSelected());
		rmaker.showEmptystring.set(Seg3DSet.getInstance().getReportData().getProposeOfStudy() == Enums.ProposeOfStudy.SCREENING);
		rmaker.PublishPDF(filePath, Enums.DigitalCertification.uncertified);
	}

	/**
	 * Publishes to the shared temp preview.pdf and converts it into the chosen path, using the
	 * first series UID (empty when none) and the maximum series number.
	 */
	public boolean createDICOMContents(String fielpath) {
		rmaker.showBound.set(showBoundChkBox.isSelected());
		rmaker.showImage.set(checkattachCapture.isSelected());
		rmaker.showEmptystring.set(Seg3DSet.getInstance().getReportData().getProposeOfStudy() == Enums.ProposeOfStudy.SCREENING);
		String pathPDF = System.getProperty("user.dir") + "\\data\\temp\\preview.pdf";
		rmaker.PublishPDF(pathPDF, Enums.DigitalCertification.uncertified);

		List<String> seriesuids = Seg3DSet.getInstance().getListSeriesInstUid();
		String strSeriesUid = "";
		if (seriesuids != null && seriesuids.size() > 0)
			strSeriesUid = seriesuids.get(0);

		// If getStudyModel throws, smo stays null and is passed on to Pdf2dcm unchanged.
		StudyModel smo = null;
		try {
			smo = Seg3DSet.getInstance().getStudyModel();
		} catch (Exception e) {
			log.trace("error while getting studyModel : " + e.getMessage());
			e.printStackTrace();
		}

		int nMaxSeriesNo = Seg3DSet.getInstance().getMaxSeriesNo();

		return PreviewPDFModel.Pdf2dcm(smo, strSeriesUid, nMaxSeriesNo, pathPDF, fielpath);
	}

	/**
	 * Prints through a fresh temporary PDF of the report, picked from the system print dialog with
	 * the default printer preselected.
	 */
	public void printStart() {
		if (bIsPrinting)
			return;
		bIsPrinting = true;
		// A stamp down to the second gives each print its own temp file name, so the PDF is not
		// overwritten while PDFBox has it open.
		SimpleDateFormat format1 = new SimpleDateFormat("yyMMdd_HHmmss");
		Date time = new Date();
		String strTime = format1.format(time);

		File isExistedFolder;
		// The temp folder is created on demand, since PDF publishing writes into it.
		isExistedFolder = new File(System.getProperty("user.dir") + "\\data\\temp");
		if (!isExistedFolder.exists()) {
			isExistedFolder.mkdirs();
		}

		String tempPrint = System.getProperty("user.dir") + "\\data\\temp\\temp_" + strTime + ".pdf";
		rmaker.showBound.set(showBoundChkBox.isSelected());
		rmaker.showImage.set(checkattachCapture.isSelected());
		rmaker.showEmptystring.set(Seg3DSet.getInstance().getReportData().getProposeOfStudy() == Enums.ProposeOfStudy.SCREENING);
		rmaker.PublishPDF(tempPrint, Enums.DigitalCertification.uncertified);
		// try-with-resources closes the loaded document once printing finishes or fails.
		try (PDDocument document = PDDocument.load(new File(tempPrint))) {
			PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
			PrinterJob pjob = PrinterJob.getPrinterJob();

			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyMMdd_HHmm", Locale.KOREA);
			Date currentTime = new Date();
			String s = mSimpleDateFormat.format(currentTime);

			String strJobname = (smo == null) ? "Report_unknownPatientIDandName_" + s
					: "Report_" + smo.getPid() + "_" + smo.getFullPatientName() + "_" + s;
			// Spaces are removed from the job name, so a patient name "A B" appears as "AB".
			strJobname = strJobname.replace(" ", "");
			pjob.setJobName(strJobname);

			pjob.setPageable(new PDFPageable(document));
			pjob.setPrintService(printService);
			// printDialog returns false when the user cancels, and then nothing is printed.
			if (pjob.printDialog()) {
				try {
					pjob.print();
				} catch (Exception exc) {
					log.trace("PrintJob : " + exc.getMessage());
					exc.printStackTrace();
				}
			}

		} catch (Exception ex) {
			log.trace("Print Document : " + ex.getMessage());
			ex.printStackTrace();
		}
		// Reset after every path, including failures, because the exceptions above are all caught.
		bIsPrinting = false;
	}

	@FXML
	public void onAttachCapturedImage(ActionEvent event) {
		// Reacts only to checkbox events, then republishes through needUpdate.
		if (event.getSource() instanceof CheckBox) {
			rmaker.showImage.set(checkattachCapture.isSelected());
			rmaker.needUpdate.set(true);
		}

	}

	/**
	 * Empties each old page's children before dropping the list, then clears the visible stack and
	 * the maker's own state.
	 */
	void ClearPreview() {
		for (int i = 0; i < mass_page.size(); i++) {
			mass_page.get(i).getChildren().clear();
		}

		mass_page.clear();

		stackBox.getChildren().clear();

		rmaker.Clear();
	}

	/**
	 * A null model is ignored, and the previous patient and labels stay as they were.
	 */
	public void makePatientModel(StudyModel smo) {
		if (smo == null)
			return;

		this.smo = smo;

		patient_label.setText("Patient: " + smo.getFullPatientName() + " (" + smo.getPid() + ")");
		modality_label.setText("Modality: " + smo.getModality());
		body_part_label.setText("Body Part: " + smo.getBodypart());
		// The study date is formatted through BaseReportData, while the report date is taken as
		// stored in the report data.
		String strStudyDataFormat = BaseReportData.studyDataFormat(smo.getStddt());
		study_date_label.setText("Study Date: " + strStudyDataFormat);
		report_date_label.setText("Report Date: " + Seg3DSet.getInstance().getReportData().getReportDate());
		physician_label.setText("Physician: " + smo.getRefPhysicianName());
	}

	/**
	 * Maps a target and node string to a text area. For example, (left, "axilla") returns
	 * taLAxilla, while (right, "comment") falls through the right branch and reaches the comment
	 * check; unknown pairs return "".
	 */
	public String getAllTypeOfTextArea(CommentWriteController.Target type, String focusedNode) {
		if (type == CommentWriteController.Target.right) {
			if (focusedNode.equals("breast")) {
				return taRBreast.getText();
			} else if (focusedNode.equals("axilla")) {
				return taRAxilla.getText();
			}
		} else if (type == CommentWriteController.Target.left) {
			if (focusedNode.equals("breast")) {
				return taLBreast.getText();
			} else if (focusedNode.equals("axilla")) {
				return taLAxilla.getText();
			}
		}
		if (focusedNode.equals("comment")) {
			return taComment.getText();
		}
		return "";
	}

	/**
	 * Uses the same mapping as getAllTypeOfTextArea, and an unmatched pair changes nothing.
	 */
	public void setCommentAllType(CommentWriteController.Target type, String focusedNode, String result) {
		if (type == CommentWriteController.Target.right) {
			if (focusedNode.equals("breast")) {
				taRBreast.setText(result);
			} else if (focusedNode.equals("axilla")) {
				taRAxilla.setText(result);
			}
		} else if (type == CommentWriteController.Target.left) {
			if (focusedNode.equals("breast")) {
				taLBreast.setText(result);
			} else if (focusedNode.equals("axilla")) {
				taLAxilla.setText(result);
			}
		}
		if (focusedNode.equals("comment")) {
			taComment.setText(result);
		}
	}

	/**
	 * Draws a captured image with an inclusion checkbox; ticking the box sets the captured item's
	 * inserted flag directly.
	 */
	static class CapturedCell extends ListCell<Seg3DCaptured> {
		/**
		 * One tooltip per cell is reused across its updates, and only its text changes.
		 */
		final Tooltip tooltip = new Tooltip();

		@Override
		public void updateItem(Seg3DCaptured item, boolean empty) {
			super.updateItem(item, empty);
			// Cells are reused, so an empty update must clear the text, graphic and tooltip left
			// from a previous item.
			if (!empty && item != null) {
				CheckBox check = new CheckBox();
				check.setId(item.getName());
				check.setSelected(item.isInserted());

				check.setOnAction(chEvent -> {
					CheckBox chBox = (CheckBox) chEvent.getSource();
					item.setInserted(chBox.isSelected());
				});
				Image img = SwingFXUtils.toFXImage(item.getCaptured(), null);
				ImageView imageView = new ImageView();
				imageView.setImage(img);
				imageView.setPreserveRatio(true);
				// Images are scaled to a height of 300 with their aspect ratio kept.
				imageView.setFitHeight(300);

				HBox hbox = new HBox(check, imageView);
				hbox.setSpacing(10);
				hbox.setPadding(new Insets(0, 10, 0, 0));
				hbox.setAlignment(Pos.CENTER_LEFT);
				this.setGraphic(hbox);

				// User-appended captures are labelled "[user]", and every other capture type is
				// labelled "[auto]".
				String strType = " [auto]";
				if (item.getType() == Seg3DCaptured.CaptureType.userappended) {
					strType = " [user]";
				}
				setText(item.getName() + strType);
				tooltip.setText(item.getName() + strType);
				this.setTooltip(tooltip);

			} else {
				setText(null);
				setGraphic(null);
				setTooltip(null);
			}
		}
	}
}

/*
 * Builds the report window over the sample volume with two hand-made masses. It checks what
 * reaches the tree, table, PDF, DICOM and clipboard outputs, and it exercises the radio groups,
 * text areas, check-all header and template popup. open points user.dir to a temp folder before
 * anything starts, and close restores it. All tests share one controller, volume and mass pair,
 * and they carry no @Order. Changes such as a row comment, the check-all state or the composition
 * box therefore persist into whichever test runs next.
 */
package elbelor.abus3d.ctr;

import static elbelor.FxThread.fx;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeView;
import javafx.scene.control.ListView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.FxThread;
import elbelor.SampleVolume;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Mass3DModel;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.fx.MyFxSceneController;

/**
 * The report window as the mass panel's Report button opens it, over two masses on the sample
 * volume.
 */
class Pop3DSegReportControllerTest {

	@TempDir
	static Path tmp;
	static String userDir;
	static Pop3DSegReportController ctr;

	/** A mass of five parallel lines around (x, y, z) in the volume's coordinates. */
	static Seg3DItem mass(Seg3D seg, double x, double y, double z, double r, Enums.Category cat) {
		Seg3DItem item = seg.addNew();
		// dz takes five values, -1, -0.5, 0, 0.5 and 1, each exact in binary. For x=20, y=10,
		// z=20, r=3, the lines run from x 17 to 23 at z 17, 18.5, 20, 21.5 and 23.
		for (double dz = -1; dz <= 1; dz += 0.5)
			item.addData(new double[] { x - r, y, z + dz * r }, new double[] { x + r, y, z + dz * r });
		// The segmentation is made from the lines already added; only then does the mass get its
		// category and join the shared set that the report reads.
		item.makeSegmentation(seg.getVolume());
		item.getMass().setModifiableCategory(cat);
		Seg3DSet.getInstance().addMass(item);
		return item;
	}

	@BeforeAll
	static void open() throws Exception {
		// the report writes its temporary PDFs and the settings beside the working folder
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", tmp.toString());
		FxThread.start();
		fx(() -> Seg3DSet.getInstance().clearSeg3ds());
		SampleVolume s = SampleVolume.open(800, 600);
		// as Abus3DCtr.OpenFile_Step1 records the opened series
		Seg3DSet.getInstance().setListSeriesInstUid(new ArrayList<>(List.of(s.key.getSrsInstUID())));
		Seg3D seg = s.seg;
		ctr = fx(() -> {
			// Masses and report are built in one fx call, so the report starts with both masses in
			// the set.
			mass(seg, 20, 10, 20, 3, Enums.Category.C3);
			mass(seg, 30, 15, 25, 2, Enums.Category.C4A);
			// as SideMassCtr.onReport opens it
			Stage rs = new Stage();
			Pop3DSegReportController c = (Pop3DSegReportController) MyFxSceneController.create(
					Pop3DSegReportController.class.getResource("/vw/Pop3DSegReport.fxml"), rs, 0, 0,
					Pop3DSegReportController.class.getResource("/reportview.css"), false);
			// afterInit and makePatientModel both run before the stage is shown.
			c.afterInit();
			c.makePatientModel(Seg3DSet.getInstance().getStudyModel());
			rs.show();
			return c;
		});
	}

	@AfterAll
	static void close() {
		System.setProperty("user.dir", userDir);
	}

	static <T> T node(String id) {
		@SuppressWarnings("unchecked")
		T n = (T) ctr.getStage().getScene().lookup(id);
		return n;
	}

	static String pdfText(String path) throws Exception {
		// try-with-resources closes the PDF document even when text extraction fails.
		try (PDDocument doc = PDDocument.load(new File(path))) {
			return new PDFTextStripper().getText(doc);
		}
	}

	@Test
	void treeAndTableListTheMassesAndThePdfHasTheirRows() throws Exception {
		TreeView<?> tree = node("#fxSegList");
		// The root's first child is the view's group row; its two children are the two masses.
		assertEquals(2, tree.getRoot().getChildren().get(0).getChildren().size());
		assertEquals(2, ((TableView<?>) node("#massTable")).getItems().size());
		// a click on the view's group row, which is no mass, goes through
		fx(() -> { tree.getSelectionModel().select(0); click(tree, 1); return null; });
		String pdf = tmp.resolve("r.pdf").toString();
		// Export sits on the preview page, which builds the report
		fx(() -> { ctr.onPreviewAction(); ctr.createPDFContents(pdf); return null; });
		String text = pdfText(pdf);
		assertTrue(text.contains("Ultrasound Examination Report"), text);
		// (?s) lets . cross line breaks, so the number, "mass at" and the category may sit on
		// different lines.
		assertTrue(text.matches("(?s).*1\\. .*mass at .*category 3\\..*"), text);
		assertTrue(text.matches("(?s).*2\\. .*mass at .*category 4a\\..*"), text);
	}

	@Test
	void aRowCommentReachesTheReport() throws Exception {
		TableView<Mass3DModel> table = node("#massTable");
		Mass3DModel m = table.getItems().get(0);
		// as the row's comment label stores what was typed when it loses focus
		fx(() -> { m.setSegmentComment("check again"); ctr.onPreviewAction(); return null; });
		assertTrue(fx(() -> ctr.copyContentsToClipboard()));
		// The report adds its own period after the comment text.
		assertTrue(fx(() -> Clipboard.getSystemClipboard().getString()).contains("check again."));
	}

	/** The toggles' order in each group is the enum's index order. */
	@Test
	void radioGroupsAndTextAreasGoIntoTheReportData() throws Exception {
		// The same report-data object is read after setAllComments, which writes the controls'
		// state into it.
		var rd = Seg3DSet.getInstance().getReportData();
		fx(() -> {
			((RadioButton) node("#target_radio_button")).setSelected(true);
			((RadioButton) node("#homogeneous_fibroglandular_radio_button")).setSelected(true);
			((RadioButton) node("#duct_bilateral_radio_button")).setSelected(true);
			((TextArea) node("#taRBreast")).setText("right finding");
			((TextArea) node("#taComment")).setText("follow-up");
			ctr.setAllComments();
			return null;
		});
		assertEquals(Enums.ProposeOfStudy.TARGET, rd.getProposeOfStudy());
		assertEquals(Enums.BreastComposition.HOMOGENEOUS_FIBROGLANDULAR, rd.getBreastComposition());
		assertEquals(Enums.DuctDilatration.BILATERAL, rd.getDuctDilatration());
		assertEquals("right finding", rd.getRightBreastTextArea());
		assertEquals("follow-up", rd.getComment());
		// clearing a group's selection falls back to its default toggle
		fx(() -> { ((ToggleGroup) ((RadioButton) node("#duct_left_radio_button")).getToggleGroup()).selectToggle(null); return null; });
		assertEquals(Enums.DuctDilatration.NONE, rd.getDuctDilatration());
	}

	@Test
	void checkAllHeaderSetsEveryRowAndIsSavedOnClose() throws Exception {
		TableView<?> table = node("#massTable");
		// The check-all box is the graphic of the column with that id.
		CheckBox echoAll = (CheckBox) table.getColumns().stream().filter(c -> "echopatternColumnCheck".equals(c.getId()))
				.findFirst().get().getGraphic();
		fx(() -> { echoAll.fire(); return null; });
		// The state is read after the fire, so the check holds whichever state the box started in.
		boolean on = echoAll.isSelected();
		Seg3DSet.getInstance().getMass().forEach(m -> assertEquals(on, m.getEcho_pattern_B().get()));
		fx(() -> { ctr.save_properties(); return null; });
		// The default !on makes the assertion pass only if a stored value exists.
		assertEquals(on, Config.getInstance().getBoolean("abus3d/reportdata/echopatterncolumnscheckall", !on));
	}

	@Test
	void compositionOffStaysOffWhenThePreviewIsRebuilt() throws Exception {
		CheckBox comp = node("#showBreastCompositionChkBox");
		fx(() -> {
			// Fires only when ticked, so the box ends up off either way.
			if (comp.isSelected())
				comp.fire();
			ctr.onPreviewAction();
			return null;
		});
		assertTrue(fx(() -> ctr.copyContentsToClipboard()));
		String text = fx(() -> Clipboard.getSystemClipboard().getString());
		assertTrue(text.contains("Duct Dilatration"), text);
		assertFalse(text.contains("Breast Composition"), text);
		// The next copy has no onPreviewAction before it, so the box change must reach the report
		// by itself.
		fx(() -> { comp.fire(); return null; });
		assertTrue(fx(() -> ctr.copyContentsToClipboard()));
		assertTrue(fx(() -> Clipboard.getSystemClipboard().getString()).contains("Breast Composition"));
	}

	@Test
	void dicomExportCarriesThePdfAndTheStudy() throws Exception {
		String dcm = tmp.resolve("r.dcm").toString();
		assertTrue(fx(() -> { ctr.onPreviewAction(); return ctr.createDICOMContents(dcm); }));
		// The preview PDF sits under data\temp inside user.dir, which is the temp folder.
		byte[] pdf = Files.readAllBytes(Path.of(tmp + "\\data\\temp\\preview.pdf"));
		byte[] all = Files.readAllBytes(Path.of(dcm));
		String s = new String(all, "ISO-8859-1");
		// ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets. The
		// embedded bytes from the first "%PDF" must equal the preview file.
		assertEquals(new String(pdf, "ISO-8859-1"), s.substring(s.indexOf("%PDF"), s.indexOf("%PDF") + pdf.length));
		assertTrue(s.contains(Seg3DSet.getInstance().getStudyModel().getStdinstuid()));
	}

	static void click(javafx.scene.Node n, int count) {
		// A primary-button click at (1, 1) with the given click count, marked as still since the
		// press.
		n.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, count, false, false, false,
				false, true, false, false, false, false, false, null));
	}

	@Test
	void focusingAFindingOpensTheTemplatesAndADoubleClickAppendsOne() throws Exception {
		// "//" separates the templates; the second holds a line break of its own.
		Config.getInstance().setString("abus3d/reportdata/breasttemplete", "Simple cyst.//Fibro\nadenoma.//");
		TextArea ta = node("#taRBreast");
		// the popup shows on every second focus (CommentWriteControllerAbus.activateTemplate)
		Stage pop = fx(() -> {
			ta.setText("");
			ctr.onPrevious();	// back to the edit page
			ctr.getStage().requestFocus();
			for (int i = 0; i < 2; i++) {
				((TreeView<?>) node("#fxSegList")).requestFocus();
				ta.requestFocus();
				var shown = Window.getWindows().stream()
						.filter(w -> w.isShowing() && w instanceof Stage s && "Comment Report".equals(s.getTitle())).findFirst();
				if (shown.isPresent())
					return (Stage) shown.get();
			}
			return null;
		});
		ListView<?> breast = (ListView<?>) pop.getScene().lookup("#breast_listView");
		// The stored templates keep their line breaks; only the text appended to the area drops
		// them.
		assertEquals(List.of("Simple cyst.", "Fibro\nadenoma."), breast.getItems());
		fx(() -> {
			javafx.scene.Node second = breast.lookupAll(".text-area").stream()
					.filter(n -> ((TextArea) n).getText().startsWith("Fibro")).findFirst().orElseThrow();
			click(second, 1);
			// A single click and then a double click, as a user's double click delivers them.
			click(second, 2);
			return null;
		});
		// one line a template, its own line breaks dropped
		assertEquals("Fibroadenoma.\n", ta.getText());
		// Delete with no template selected keeps the templates (a click on a template makes its list the target)
		javafx.scene.Node first = fx(() -> breast.lookupAll(".text-area").stream()
				.filter(n -> ((TextArea) n).getText().startsWith("Simple")).findFirst().orElseThrow());
		fx(() -> {
			click(first, 1);
			// The click made this list the target; clearing the selection leaves Delete with no
			// template chosen.
			breast.getSelectionModel().clearSelection();
			click(pop.getScene().lookup("#delete_comment_btn"), 1);
			return null;
		});
		assertEquals(List.of("Simple cyst.", "Fibro\nadenoma."), breast.getItems());
		// Enter in an edited template commits it without a line break of its own
		fx(() -> {
			click(first, 1);
			click(pop.getScene().lookup("#edit_comment_btn"), 1);
			// The editing cell exists only after this layout, so the lookup below depends on it.
			breast.layout();	// the cells are remade on the next layout
			TextArea edit = (TextArea) breast.lookup("#text_edit");
			// The caret goes to the end so that Enter would add its break after the text.
			edit.positionCaret(edit.getLength());
			edit.fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "",
					javafx.scene.input.KeyCode.ENTER, false, false, false, false));
			return null;
		});
		assertEquals("Simple cyst.", breast.getItems().get(0));
		fx(() -> { click(pop.getScene().lookup("#cancel_btn"), 1); return null; });
		assertFalse(pop.isShowing());
	}
}

/*
 * Exercises the mass panel against the sample volume in a quad layout. Mouse events fired on the
 * anchor pane draw lines in Add, Append and Edit modes, and panel buttons are fired directly. open
 * builds the volume, adds the 3D pane and actors, and shows the SideMass controller in its own
 * stage. The tests share one Seg3D and keep adding masses to it, so counts are compared with
 * values read at each test's start. Dialogs are handled by queueing work with runLater before
 * pressing the button that opens them.
 */
package elbelor.abus3d.ctr;

import static elbelor.FxThread.fx;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.stage.Window;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elbelor.SampleVolume;
import elbelor.abus3d.seg3d.Mass3DModel;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DCaptured;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.abus3d.vm.LayoutCellMpr3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.dcm.DcmVtkLib;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxSceneController;
import elbelor.vm.LayoutCellMprBase.MPRCELL_TYPE;
import elbelor.vm.StageModeMgr;
import elbelor.vtk.vtk3DUtil;

/**
 * The mass panel on the small sample volume as Abus3DCtr opens it: a line drawn on a plane in Add
 * mode becomes a 3D segmentation, which Capture 3D, Edit and Remove then work on.
 */
class SideMassCtrTest {

	/**
	 * In an 800-wide pane, the x values below from 130 to 220 fall in the left half and 500 to 600
	 * in the right half.
	 */
	static final double W = 800, H = 600;
	static Seg3D seg;
	static ViewportMpr3d mvp;
	static AnchorPane apn;
	static LayoutCellMpr3d lc;
	static SideMassCtr ctr;

	@BeforeAll
	static void open() throws Exception {
		SampleVolume s = SampleVolume.open(W, H);
		seg = s.seg;
		mvp = s.mvp;
		apn = s.apn;
		fx(() -> {
			s.lvm.changeMprCellType(MPRCELL_TYPE.MPR_QUAD);
			// The 3D pane is added to the same anchor pane that receives the fired mouse events.
			apn.getChildren().add(mvp.get3DPane());
			Seg3DSet.getInstance().addActors(mvp);
			lc = (LayoutCellMpr3d) s.lvm.getLcCur();
			// The main stage is passed to the panel's controller.
			ctr = (SideMassCtr) MyFxController.create(SideMassCtr.class.getResource("/vw/SideMass.fxml"), s.stage, null);
			Stage side = new Stage();
			side.setScene(new Scene(ctr.getRoot(), 240, 500));
			side.show();
		});
	}

	static void mouse(EventType<MouseEvent> t, double x, double y) {
		// apn is the scene's root, so the given x and y serve as scene, local and screen
		// coordinates alike.
		apn.fireEvent(new MouseEvent(t, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false,
				true, false, false, false, false, false, null));
	}

	/** Fires the panel's button with that fx:id, as a click does. */
	static void press(String id) {
		((ButtonBase) ctr.getRoot().lookup(id)).fire();
	}

	/** Closes the first Alert that shows after this point. */
	static void closeNextDialog() {
		// Queued, so it runs after the current FX work. It closes the first window whose root is a
		// DialogPane and does nothing when none shows.
		Platform.runLater(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
				.findFirst().ifPresent(w -> ((Stage) w).close()));
	}

	/** Add on, a line dragged on the XY plane, Add off: the new mass, current and made. */
	static Seg3DItem addMass() throws Exception {
		fx(() -> press("#fxToggleAdd"));
		fx(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, 150, 150);	// the first press on another plane only selects it
			mouse(MouseEvent.MOUSE_PRESSED, 150, 150);
			mouse(MouseEvent.MOUSE_DRAGGED, 180, 160);
			mouse(MouseEvent.MOUSE_DRAGGED, 220, 170);
			mouse(MouseEvent.MOUSE_RELEASED, 220, 170);
		});
		fx(() -> press("#fxToggleAdd"));
		// Reads the current item after Add is turned off, which is the mass just made.
		return seg.getCurItem();
	}

	@Test
	void addDrawsALineThatBecomesAMassWithCaptures() throws Exception {
		int n = seg.size();
		Seg3DItem item = addMass();
		assertEquals(n + 1, seg.size());
		assertEquals(1, item.getAllData().size());
		assertNotNull(item.getSegmentation());
		assertTrue(item.getMeasureVolume() > 0);
		// Add off makes the segmentation and switches to editing, with the four automatic captures
		assertEquals(StageModeMgr.StageMode.SGE, StageModeMgr.getInstance().getStageMode());
		assertTrue(((ToggleButton) ctr.getRoot().lookup("#fxToggleEdit")).isSelected());
		assertEquals(List.of("Sagittal", "Axial", "Coronal", "3D"), item.getMass().getCaptured().stream().map(Seg3DCaptured::getName).toList());
		ListView<?> list = (ListView<?>) ctr.getRoot().lookup("#fxMassList");
		assertTrue(list.getItems().contains(item));

		// closeNextDialog is queued before the press, so it runs after the press on a later turn
		// of the FX queue.
		fx(() -> { closeNextDialog(); press("#btnCapture3D"); });
		assertEquals(5, item.getMass().getCaptured().size());

		// a line released over the next plane is drawn on its own plane, which stays in place
		fx(() -> press("#fxToggleAdd"));
		fx(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, 150, 150);
			mouse(MouseEvent.MOUSE_PRESSED, 150, 150);
			mouse(MouseEvent.MOUSE_DRAGGED, 220, 170);
			// The press and drag stay in the left half, and the release at x 500 falls in the
			// right half.
			mouse(MouseEvent.MOUSE_RELEASED, 500, 170);
		});
		fx(() -> press("#fxToggleAdd"));
		// After the cross-plane drag, the XY plane keeps order 0 and the new current mass has one
		// line.
		assertEquals(0, lc.getPlaneOrderXy());
		assertEquals(1, seg.getCurItem().getAllData().size());
	}


	@Test
	void appendEditSelectAndRemove() throws Exception {
		Seg3DItem item = addMass();
		// The clone keeps the starting point for comparison after the edit moves it.
		double[] k0 = item.getAllData().get(0).getK().clone();
		// Append: a second line across the ZY plane joins the same mass
		fx(() -> press("#fxToggleAppend"));
		assertEquals(StageModeMgr.StageMode.SGA, StageModeMgr.getInstance().getStageMode());
		fx(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, 560, 150);
			mouse(MouseEvent.MOUSE_PRESSED, 560, 150);
			mouse(MouseEvent.MOUSE_DRAGGED, 600, 200);
			mouse(MouseEvent.MOUSE_RELEASED, 600, 200);
		});
		fx(() -> press("#fxToggleAppend"));
		// The ZY line joins the same mass, which now holds two lines.
		assertEquals(2, item.getAllData().size());
		assertEquals(StageModeMgr.StageMode.SGE, StageModeMgr.getInstance().getStageMode());

		// Edit: the start of the XY line dragged 20 px left remakes the mass
		fx(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, 150, 150);
			mouse(MouseEvent.MOUSE_PRESSED, 150, 150);
			// The line's start moves 20 px left. Its x must drop by more than 1 while its y stays
			// within 1e-6.
			mouse(MouseEvent.MOUSE_DRAGGED, 130, 150);
			mouse(MouseEvent.MOUSE_RELEASED, 130, 150);
		});
		double[] k1 = item.getAllData().get(0).getK();
		assertTrue(k1[0] < k0[0] - 1, k0[0] + " -> " + k1[0]);
		assertEquals(k0[1], k1[1], 1e-6);
		fx(() -> press("#fxToggleEdit"));
		// Turning Edit off leaves selection mode.
		assertEquals(StageModeMgr.StageMode.SEL, StageModeMgr.getInstance().getStageMode());

		// Selecting the list entry moves the planes to the mass centre
		ListView<Seg3DItem> list = massList();
		// Sections are reset to 0 first, so any position seen afterwards comes from the selection.
		fx(() -> { lc.setSectionPos(0, 0, 0); list.getSelectionModel().select(item); });
		fx(() -> ctr.onSegListClicked());
		// The segmentation centre times the resample scale must match the slice index within 1.
		// For example, c[2]=12.3 with scale 2 gives 24.6, which rounds to 25, so zpos 24 to 26
		// passes.
		double sc = vtk3DUtil.getResampleScale(mvp.getPixelSpacingX(), mvp.getPixelSpacingY(), mvp.getSliceThickness());
		double[] c = item.getSegmentation().GetCenter();
		assertEquals(Math.round(c[2] * sc), mvp.getZpos(), 1);
		assertEquals(Math.round(c[0] * sc), mvp.getXpos(), 1);

		// The button with fx:id onToggleAdd is the panel's Remove button.
		fx(() -> press("#onToggleAdd"));	// the Remove button
		assertFalse(seg.getAllItems().contains(item));
		assertFalse(list.getItems().contains(item));
	}

	@SuppressWarnings("unchecked")
	static ListView<Seg3DItem> massList() {
		return (ListView<Seg3DItem>) ctr.getRoot().lookup("#fxMassList");
	}

	/** Opens Property and runs body on its window once it shows; body must close it. */
	static void property(Consumer<Parent> body) throws Exception {
		fx(() -> {
			// The queued body runs after the press and receives the root of the window holding
			// #nameSeg. orElseThrow fails when no such window is up.
			Platform.runLater(() -> body.accept(Window.getWindows().stream().map(w -> w.getScene().getRoot())
					.filter(r -> r.lookup("#nameSeg") != null).findFirst().orElseThrow()));
			press("#btnProperty");
		});
	}

	static void button(Parent root, String text) {
		// The first button whose text matches exactly is fired; orElseThrow throws when none
		// matches.
		root.lookupAll(".button").stream().map(n -> (Button) n).filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire();
	}

	@SuppressWarnings("unchecked")
	static <T> T node(Parent root, String id) {
		return (T) root.lookup(id);
	}

	@Test
	void propertyDialogEditsTheMassModel() throws Exception {
		Seg3DItem item = addMass();
		Mass3DModel m = item.getMass();
		Enums.Category cat = m.getModifiableCategory();
		List<Object> seen = new ArrayList<>();
		// The body runs on the FX queue, outside the test thread, so values are collected in seen
		// and checked together afterwards.
		property(root -> {
			TextField name = node(root, "#nameSeg");
			seen.add(name.getText());
			// The name is set with spaces; the model stores it trimmed as "Lump".
			name.setText(" Lump ");
			name.fireEvent(new ActionEvent());
			ColorPicker color = node(root, "#colorSeg");	// a pick in the palette sets the value and fires
			color.setValue(Color.RED);
			color.fireEvent(new ActionEvent());
			// unticking the enable box greys its combo; both write to the model
			ComboBox<Enums.Shape> shape = node(root, "#cbShape");
			// Recorded before and after unticking: enabled first, then greyed out.
			seen.add(shape.isDisabled());
			((CheckBox) node(root, "#enableShape")).fire();
			seen.add(shape.isDisabled());
			shape.setValue(Enums.Shape.OVAL);
			seen.add(m.getShape());
			// Reset brings the shape back to EMPTY with its flag set to true.
			button(root, "Reset");
			seen.add(m.getShape());
			seen.add(m.getShape_B().get());
			((ComboBox<Enums.Category>) node(root, "#cbCategory")).setValue(Enums.Category.C5);
			// Default brings the category to C3, away from the C5 just chosen.
			button(root, "Default");
			seen.add(m.getModifiableCategory());
			// the captures with their insert boxes
			ListView<Seg3DCaptured> caps = node(root, "#listCaptured");
			seen.add(caps.getItems().size());
			// CSS and layout must run before the list cells, and their check boxes, can be looked
			// up.
			root.applyCss();
			root.layout();
			((CheckBox) caps.lookup(".list-cell .check-box")).fire();
			seen.add(caps.getItems().get(0).isInserted());
			button(root, "Cancel");
		});
		// The expected list follows the order of the adds. The default name pads the id to two
		// digits, so id 3 gives "Mass 03".
		assertEquals(List.of("Mass %02d".formatted(item.getSegID()), false, true, Enums.Shape.OVAL, Enums.Shape.EMPTY, true,
				Enums.Category.C3, 4, true), seen);
		assertEquals("Lump", item.getName());
		assertTrue(fx(() -> {	// the list shows the new name
			ctr.getRoot().applyCss();
			ctr.getRoot().layout();
			return ctr.getRoot().lookupAll(".list-cell").stream().anyMatch(c -> "Lump".equals(((ListCell<?>) c).getText()));
		}));
		assertEquals(Color.RED, item.getSegmentationColor());
		// After Cancel, name and colour stay changed while the category returns to its earlier
		// value.
		assertEquals(cat, m.getModifiableCategory());		// Cancel puts the model back

		property(root -> {
			((ComboBox<Enums.Margin>) node(root, "#cbMargin")).setValue(Enums.Margin.CIRCUMSCRIBED);
			button(root, "OK");
		});
		assertEquals(Enums.Margin.CIRCUMSCRIBED, m.getMargin());
	}

	@Test
	void propertyWithoutAMassShowsAnEmptyDialog() throws Exception {
		// No mass is current, so the dialog opens with nothing to edit.
		fx(() -> seg.setCurItem_force(null));
		List<Object> seen = new ArrayList<>();
		property(root -> {
			TextField name = node(root, "#nameSeg");
			seen.add(name.getText());
			seen.add(name.isEditable());
			seen.add(((ComboBox<?>) node(root, "#cbShape")).isDisabled());
			seen.add(((ListView<?>) node(root, "#listCaptured")).getItems());
			int n = Window.getWindows().size();
			root.lookup("#tfSurrounding").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, false, false, false, null));
			// A difference of 0 windows means the click opened no popup.
			seen.add(Window.getWindows().size() - n);	// no tissue popup
			button(root, "OK");
		});
		// Arrays.asList is used because the list holds a null, which List.of rejects.
		assertEquals(Arrays.asList("- Undefined -", false, true, null, 0), seen);
		assertNull(seg.getCurItem());
	}

	@Test
	void saveAndLoadBringTheMassBack(@TempDir Path dir) throws Exception {
		Seg3DItem item = addMass();
		Mass3DModel m = item.getMass();
		fx(() -> {
			item.setName("Keep");
			item.setSegmentationColor(Color.BLUE);
			m.setSurroundingTissueFlags(EnumSet.of(Enums.SurroundingTissue.EDEMA));
		});
		m.getShapeProperty().set(Enums.Shape.ROUND);
		m.getModifiableCategoryProperty().set(Enums.Category.C4A);
		m.getMargin_B().set(false);
		double[] k = item.getAllData().get(0).getK();
		// The mass file goes in the test's own temp folder.
		String file = dir.resolve("SEG3D_1.2.3.json").toString();
		assertTrue(Seg3DSet.getInstance().Save(file));

		// a file that is not JSON is refused and the masses stay
		Files.writeString(dir.resolve("bad.json"), "not json");
		int n = seg.size();
		// The failed load must leave the mass count unchanged.
		assertFalse(Seg3DSet.getInstance().Load(dir.resolve("bad.json").toString()));
		assertEquals(n, seg.size());

		assertTrue(fx(() -> Seg3DSet.getInstance().Load(file)));
		// The loaded masses replace the current ones, so the count stays n.
		assertEquals(n, seg.size());
		Seg3DItem back = seg.getAllItems().stream().filter(i -> i.getName().equals("Keep")).findFirst().orElseThrow();
		// The loaded mass is a new object with the same id.
		assertNotSame(item, back);
		assertEquals(item.getSegID(), back.getSegID());
		assertEquals(Color.BLUE, back.getSegmentationColor());
		assertArrayEquals(k, back.getAllData().get(0).getK(), 1e-6);
		assertNotNull(back.getSegmentation());
		Mass3DModel mb = back.getMass();
		assertEquals(Enums.Shape.ROUND, mb.getShape());
		assertEquals(Enums.Category.C4A, mb.getModifiableCategory());
		assertFalse(mb.getMargin_B().get());
		assertEquals(EnumSet.of(Enums.SurroundingTissue.EDEMA), mb.getSurroundingTissueFlags());
		assertEquals(List.of("Sagittal", "Axial", "Coronal", "3D"), mb.getCaptured().stream().map(Seg3DCaptured::getName).toList());
		assertNotNull(mb.getCaptured().get(3).getCaptured());
		// the nipple made anew by Load keeps its look
		assertArrayEquals(new double[] {1, 1, 0}, seg.getNippleActor().GetProperty().GetDiffuseColor(), 1e-6);
		assertEquals(0, seg.getNippleActor().GetPickable());

		// a volume whose Seg3D Load made before it was opened still opens, with its masses
		File rmlo = new File(getClass().getResource("/samples/abus_R_MLO.dcm").toURI());
		DcmVtkLib lib = new DcmVtkLib();
		lib.setFile(rmlo);
		SegKey other = SegKey.fromDS(lib.loadDataSet());
		JsonObject json = JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject();
		// The first Seg3D entry is copied and re-keyed to the R MLO series, so Load creates a
		// Seg3D before that volume is open.
		JsonObject copy = json.getAsJsonArray("Seg3Ds").get(0).getAsJsonObject().deepCopy();
		copy.addProperty("SegKey", other.toString());
		json.getAsJsonArray("Seg3Ds").add(copy);
		Path both = dir.resolve("SEG3D_both.json");
		Files.writeString(both, json.toString());
		assertTrue(fx(() -> Seg3DSet.getInstance().Load(both.toString())));
		Seg3D loaded = Seg3DSet.getInstance().get(other).orElseThrow();
		// A second main controller on a new stage opens the R MLO file.
		Abus3DCtr main = fx(() -> (Abus3DCtr) MyFxSceneController.create(Abus3DCtr.class.getResource("/vw/Abus3D.fxml"), new Stage(), W, H, null, true));
		fx(() -> ((Stage) main.getStage()).show());
		fx(() -> main.OpenFiles(List.of(rmlo)));
		Label info = (Label) main.getRoot().lookup("#lvInformation");
		// Waits up to 120 × 250 ms, about 30 s; the tooltip may still be null at first.
		for (int i = 0; i < 120 && !fx(() -> info.getTooltip() != null && info.getTooltip().getText().contains("Load done")); i++)
			Thread.sleep(250);
		assertTrue(fx(() -> ((ListView<?>) main.getRoot().lookup("#lvSeg3D")).getItems().contains(loaded)));
		assertNotNull(loaded.getLayoutViewModel());
		// The re-keyed copy carries the same n masses as the saved sample.
		assertEquals(n, loaded.size());
		// Restores the shared set's current key to the sample volume for the other tests.
		Seg3DSet.getInstance().setCurKey(seg.getSegKey());
	}
}

package elbelor.abus3d.ctr;

import static elbelor.FxThread.fx;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import javax.swing.SwingUtilities;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

import elbelor.abus3d.Abus3DApp;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.Enums.MGViewPosition;
import elbelor.cmn.Config;
import elbelor.geom.Rc;
import elbelor.mview.plugin.PluginStubClt;
import elbelor.vm.LayoutCellMprBase.MPRCELL_TYPE;
import elbelor.vm.StageModeMgr;
import elbelor.vm.StageModeMgr.MouseMode;
import elbelor.vtk.MyFxVtkPane;
import mviewhost.MViewHostStandIn;

/**
 * The main window as Abus3DApp starts it; files go in through OpenFiles / OpenDirectory as the
 * file and directory choosers hand them on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Abus3DCtrTest {
	/**
	 * Set once in start from Seg3DSet's controller and shared by all ordered tests.
	 */
	static Abus3DCtr ctr;
	static Stage stage;

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(String query) {
		// Looks up a CSS selector in the current stage's scene and returns null when nothing
		// matches. The cast is unchecked, so a wrong type only fails where the caller uses the
		// result.
		return (T) stage.getScene().lookup(query);
	}

	static Button button(String text) {
		// Matches the exact button text and takes the first hit; orElseThrow throws when no button
		// has that text.
		return (Button) stage.getScene().getRoot().lookupAll(".button").stream()
				.filter(n -> text.equals(((Button) n).getText())).findFirst().orElseThrow();
	}

	/** History of the info bar (its tooltip). */
	static String infos() throws Exception {
		// The tooltip keeps earlier messages, so a contains check also passes on text left there
		// by a previous load.
		return fx(() -> { Label l = node("#lvInformation"); return l.getTooltip().getText(); });
	}

	static int listSize() throws Exception {
		// Returns -1 when the node is missing or is not a ListView, which keeps that case apart
		// from an empty list (0).
		return fx(() -> node("#lvSeg3D") instanceof ListView<?> lv ? lv.getItems().size() : -1);
	}

	/** Opens the files and waits until the info bar tells the end of the load. */
	static void open(List<File> files, String end) throws Exception {
		fx(() -> ctr.OpenFiles(files));
		// Polls at most 240 times, 250 ms apart, which is about 60 s, before the assertion reports
		// the whole history.
		for (int i = 0; i < 240 && !infos().contains(end); i++)
			Thread.sleep(250);
		assertTrue(infos().contains(end), infos());
		Thread.sleep(1000);
	}

	static File sample(String name) throws Exception {
		return new File(Abus3DCtrTest.class.getResource("/samples/" + name).toURI());
	}

	static MyFxVtkPane pane3d() {
		// Follows the current key, so it returns a different pane after the list selection
		// changes.
		return Seg3DSet.getInstance().get3DPane(Seg3DSet.getInstance().getCurKey());
	}

	static double[] camera() throws Exception {
		Thread.sleep(500);
		double[][] pos = new double[1][];
		// VTK objects are read on Swing's event thread; invokeAndWait blocks until then, and the
		// one-element array carries the position out of the lambda.
		SwingUtilities.invokeAndWait(() -> pos[0] = pane3d().getCanvas3D().GetRenderer().GetActiveCamera().GetPosition());
		return pos[0];
	}

	@BeforeAll
	static void start() throws Exception {
		// settings are written as user.dir + "\config.json": keep them in the build folder
		Path run = Path.of(Abus3DCtrTest.class.getResource("/").toURI()).resolveSibling("run");
		run.toFile().mkdirs();
		System.setProperty("user.dir", run.toString());
		// Registers the toolkit's primary stage; stage is replaced at the end of start by the
		// application's own window.
		stage = FxToolkit.registerPrimaryStage();
		// volumes other tests of this JVM left in the shared set
		fx(() -> Seg3DSet.getInstance().clearSeg3ds());
		// the start shows the "No library" alert (no real dcm4che jars) and waits for OK
		Thread ok = new Thread(() -> {
			try {
				while (!fx(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof Stage s && "ABUS 3D : No library".equals(s.getTitle())
								&& s.getScene().getRoot() instanceof DialogPane dp) {
							((Button) dp.lookupButton(ButtonType.OK)).fire();
							return true;
						}
					return false;
				})) Thread.sleep(200);
			} catch (Exception e) { }
		});
		// As a daemon, the thread never keeps the JVM alive if the alert does not show.
		ok.setDaemon(true);
		ok.start();
		// setupApplication returns only after the application's start, so the watcher must already
		// be running.
		FxToolkit.setupApplication(Abus3DApp.class);
		ctr = Seg3DSet.getInstance().getCtr();
		stage = (Stage) ctr.getStage();
		assertTrue(stage.isShowing());
		assertEquals("ABUS 3D", stage.getTitle());
	}

	@Test @Order(1)
	void openFileLoadsBothVolumes() throws Exception {
		open(List.of(sample("abus_L_CC.dcm"), sample("abus_R_MLO.dcm")), "] Load done");
		assertEquals(2, listSize());
		assertEquals("ABUS 3D - DOEJANE (P0001)", fx(() -> stage.getTitle()));
		assertTrue(pane3d().isRenderStarted());
		assertFalse(fx(() -> node("#progressMain").isVisible()));
		// selecting the other entry makes it the current volume
		var key = Seg3DSet.getInstance().getCurKey();
		// Toggles between the two entries: index 0 gives 1, and 1 gives 0.
		fx(() -> { ListView<?> lv = node("#lvSeg3D"); lv.getSelectionModel().select(1 - lv.getSelectionModel().getSelectedIndex()); });
		assertNotEquals(key, Seg3DSet.getInstance().getCurKey());
		assertTrue(pane3d().isRenderStarted());
	}

	@Test @Order(2)
	void eachLayoutFillsTheMainPaneAndKeepsTheInfoBarInTheWindow() throws Exception {
		ComboBox<MPRCELL_TYPE> cb = node("#cbLayout");
		Node main = node("#mainPane");
		// Checks values()[1] and four named layouts. For each, the current cell must match the
		// main pane within half a pixel, and the close button must stay more than 10 px above the
		// scene's bottom.
		for (MPRCELL_TYPE t : List.of(MPRCELL_TYPE.values()[1], MPRCELL_TYPE.MPR_LADV, MPRCELL_TYPE.MPR_LADH,
				MPRCELL_TYPE.MPR_FULL, MPRCELL_TYPE.MPR_QUAD)) {
			fx(() -> cb.getSelectionModel().select(t));
			Thread.sleep(300);
			var lvm = Seg3DSet.getInstance().getCur().get().getLayoutViewModel();
			assertEquals(t, fx(() -> lvm.getCellType()));
			// the cell takes the main pane's size, no larger
			Rc d = fx(() -> lvm.getLcCur().getDrc());
			assertEquals(fx(() -> main.getLayoutBounds().getHeight()), d.h, 0.5);
			assertEquals(fx(() -> main.getLayoutBounds().getWidth()), d.w, 0.5);
			assertTrue(fx(() -> node("#bnCloseInformation").localToScene(0, 0).getY() + 10 < stage.getScene().getHeight()));
		}

		// a pan drag on the ZY plane (top right in Quad, away from its section lines) moves its image, not the cell in the main pane
		ComboBox<MouseMode> left = node("#cbMouseMode");
		fx(() -> left.getSelectionModel().select(MouseMode.PAN));
		var lc = Seg3DSet.getInstance().getCur().get().getLayoutViewModel().getLcCur();
		// Takes the last visible child of the main pane, since reduce keeps b each time.
		Node cell = fx(() -> ((javafx.scene.layout.Pane) main).getChildren().stream().filter(Node::isVisible).reduce((a, b) -> b).orElseThrow());
		Rc d = fx(() -> lc.getDrc());
		for (var type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED)) {
			// The press lands at 60% of the cell's width and 12% of its height; drag and release
			// land 40 px further on both axes. For an 800x600 cell, that is a press at (480, 72),
			// then (520, 112).
			double off = type == MouseEvent.MOUSE_PRESSED ? 0 : 40;
			fx(() -> { Point2D p = cell.localToScene(d.w * 0.6 + off, d.h * 0.12 + off);
				cell.fireEvent(new MouseEvent(type, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, false, false, false, null)); });
		}
		Thread.sleep(300);
		assertNotEquals(0.0, fx(() -> lc.getPanX()));
		// The pan shows in the cell's own offset while the cell node keeps layoutX 0.
		assertEquals(0.0, fx(() -> cell.getLayoutX()), 0.5);
		fx(() -> left.getSelectionModel().select(MouseMode.DFT));
	}

	@Test @Order(3)
	void mouseModesAndZoomFit() throws Exception {
		ComboBox<MouseMode> l = node("#cbMouseMode"), r = node("#cbRMouseMode");
		fx(() -> l.getSelectionModel().select(MouseMode.ZOOM));
		// An empty modifier set asks for the plain left-button mode.
		assertEquals(MouseMode.ZOOM, StageModeMgr.getInstance().getLeftMouseMode(EnumSet.noneOf(StageModeMgr.Modifier.class)));
		assertEquals(MouseMode.PAN, fx(() -> r.getValue()));
		fx(() -> r.getSelectionModel().select(MouseMode.BRT));
		assertEquals(MouseMode.BRT, StageModeMgr.getInstance().getRightMouseMode(EnumSet.noneOf(StageModeMgr.Modifier.class)));
		fx(() -> l.getSelectionModel().select(MouseMode.DFT));

		ToggleButton zf = node("#tbZoomFit");
		boolean was = fx(() -> zf.isSelected());
		fx(() -> zf.fire());
		// `was` is passed as the default, so the assertion only passes if the key was actually
		// written with the flipped value.
		assertEquals(!was, Config.getInstance().getBoolean("abus3d/toolbar/zoomfit", was));
		// The second fire restores the toggle for later tests.
		fx(() -> zf.fire());

		// keys reach the current cell through the scene's filter: Up shows the previous slice (no plane starts at its first)
		var mvp = (elbelor.abus3d.vm.ViewportMpr3d) Seg3DSet.getInstance().getCur().get().getLayoutViewModel().getIvpCur();
		// A single sum detects a move on whichever plane is current.
		int pos = mvp.getXpos() + mvp.getYpos() + mvp.getZpos();
		fx(() -> node("#mainPane").fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "",
				javafx.scene.input.KeyCode.UP, false, false, false, false)));
		assertNotEquals(pos, mvp.getXpos() + mvp.getYpos() + mvp.getZpos());

		// the divider is kept between 0.85 and 0.92
		javafx.scene.control.SplitPane sp = node("#splitPane");
		fx(() -> sp.setDividerPositions(0.5));
		fx(() -> sp.setDividerPositions(0.6));
		Thread.sleep(300);
		// Both requested positions are below the range, so the divider ends at the lower bound of
		// 0.85 (within 0.01).
		assertEquals(0.85, fx(() -> sp.getDividerPositions()[0]), 0.01);
	}

	@Test @Order(4)
	void sidePanel3dMovesTheCameraAndShowsParts() throws Exception {
		// the camera moves around the main actors: the breast model, which only the L CC sample carries
		fx(() -> { ListView<Seg3D> lv = node("#lvSeg3D");
			lv.getSelectionModel().select(lv.getItems().stream().filter(s -> s.getSegKey().getType() == MGViewPosition.LCC).findFirst().orElseThrow()); });
		double[] c0 = camera();
		fx(() -> button("+X").fire());
		double[] c1 = camera();
		// +X must move the camera's x by more than 1e-6.
		assertNotEquals(c0[0], c1[0], 1e-6);
		// it looks along -X at the main actors' centre
		double[][] dir = new double[1][];
		SwingUtilities.invokeAndWait(() -> dir[0] = pane3d().getCanvas3D().GetRenderer().GetActiveCamera().GetDirectionOfProjection());
		// An x component of -1 means the projection direction is the unit vector along -X.
		assertEquals(-1, dir[0][0], 1e-6);
		fx(() -> button("Default").fire());
		// Arrays.equals compares exactly, so any change in position passes.
		assertFalse(java.util.Arrays.equals(c1, camera()));
		double[] c2 = camera();
		fx(() -> button("Nipple").fire());
		assertFalse(java.util.Arrays.equals(c2, camera()));

		ChoiceBox<String> view = node("#fxcbView3D");
		fx(() -> view.getSelectionModel().select("Volume Only"));
		assertTrue(Seg3DSet.getInstance().getVisibleVolume());
		assertFalse(Seg3DSet.getInstance().getVisibleModel());
		fx(() -> view.getSelectionModel().select("Volume & Model"));
		assertTrue(Seg3DSet.getInstance().getVisibleModel());

		for (String id : List.of("#fxCb3DCursorVisible", "#fxCbNavigatorVisible", "#fxCbOverlayTextVisible"))
			fx(() -> ((CheckBox) node(id)).fire());
		assertFalse(Seg3DSet.getInstance().getVisible3DCursor());
		assertFalse(Seg3DSet.getInstance().getVisibleNavigator());
		assertFalse(Seg3DSet.getInstance().getVisibleOverlayText());
	}

	@Test @Order(5)
	void refusedFilesEndInTheFailureText() throws Exception {
		// Here the end text that open waits for is the failure message itself.
		open(List.of(sample("not_dicom.dcm")), "Load failed : not_dicom.dcm is no DICOM file.");
		open(List.of(sample("not_abus.dcm")), "Load failed : not_abus.dcm is no MammouS2 DICOM file. (Unknown body part");
		// Refused files add no entries; the two volumes from test 1 remain.
		assertEquals(2, listSize());
		fx(() -> ((Button) node("#bnCloseInformation")).fire());
		Thread.sleep(300);
		assertFalse(fx(() -> node("#lvInformation").isVisible()));
	}

	@Test @Order(6)
	void newEmptiesTheListAndOpenDirectoryLoadsAgain() throws Exception {
		fx(() -> button("New").fire());
		assertEquals(0, listSize());
		assertEquals("ABUS 3D", fx(() -> stage.getTitle()));
		File dir = sample("abus_L_CC.dcm").getParentFile();
		fx(() -> ctr.OpenDirectory(dir));
		// Waits up to about 60 s for two entries; the folder also holds the two refused samples,
		// and the exact count of 2 shows they add none.
		for (int i = 0; i < 240 && listSize() < 2; i++)
			Thread.sleep(250);
		assertEquals(2, listSize());
	}

	@Test @Order(7)
	void theHostsSelectionOpens(@TempDir Path selection) throws Exception {
		fx(() -> button("New").fire());
		for (String f : List.of("abus_L_CC.dcm", "abus_R_MLO.dcm"))
			Files.copy(sample(f).toPath(), selection.resolve(f));
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		MViewHostStandIn host = MViewHostStandIn.serve(selection.toFile(), "MVWCTRTEST", port);
		try {
			PluginStubClt stub = PluginStubClt.getInstance();
			assertTrue(Abus3DApp.rmiLookup(stub, "MVWCTRTEST", String.valueOf(port)));
			// The controller asks the host over RMI for its selection, which is the temp folder
			// holding the two copies.
			fx(() -> ctr.checkIsMammousNAndOpenFile(stub));
			for (int i = 0; i < 240 && listSize() < 2; i++)
				Thread.sleep(250);
			assertEquals(2, listSize());
		} finally {
			host.stop();
		}
	}
}

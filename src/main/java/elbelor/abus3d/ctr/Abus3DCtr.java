/*
 * Loads DICOM volumes from local files, a directory tree or a plugin host reached over RMI, and
 * shows each one as a Seg3D kept in the shared Seg3DSet singleton, with the current one displayed
 * inside mainPane. OpenFiles starts one thread per file running OpenFile, which checks the tags,
 * builds a SegKey and then runs three steps: creating the layout view model and loading instances,
 * loading the MPR view, and attaching panes on the FX thread. Progress and status text come back
 * through ProgressListener callbacks and are posted to the bottom toolbar with Platform.runLater.
 * The list view, the layout and mouse-mode combo boxes and the zoom-fit toggle act on whatever
 * Seg3DSet reports as current, which onSeg3DSelected sets. The last directory, divider position,
 * window position and zoom-fit state are read from and saved to the Config singleton.
 */
package elbelor.abus3d.ctr;

import java.io.File;
import java.net.URL;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import elbelor.abus3d.Abus3DApp;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.abus3d.vm.LayoutViewModel3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.ams.AmGlobal;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Enums.MGViewPosition;
import elbelor.cmn.SegKey;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.ProgressListener;
import elbelor.etc.TimeSpan;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxSceneController;
import elbelor.geom.Rc;
import elbelor.mod.StudyModel;
import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.mview.plugin.PluginStubClt;
import elbelor.util.core.NumberUtil;
import elbelor.util.ui.JavaFXUtil;
import elbelor.util.ui.ScreenPositionUtil;
import elbelor.vm.IBaseLayoutCell;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellMprBase.MPRCELL_TYPE;
import elbelor.vm.StageModeMgr;
import elbelor.vm.StageModeMgr.IModeChangeListener;
import elbelor.vm.StageModeMgr.Modifier;
import elbelor.vm.StageModeMgr.MouseMode;
import elbelor.vm.StageModeMgr.StageMode;
import elbelor.vm.StageModeMgr.WheelMode;
import elbelor.vtk.MyFxVtkPane;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overrides the initialize and afterInit hooks of MyFxSceneController; initialize wires controls
 * before a scene exists, and afterInit, which calls the superclass first, does the work that needs
 * the scene and stage.
 */
public class Abus3DCtr extends MyFxSceneController {
	@FXML private StackPane mainPane;
	@FXML private Button openFromMView;  
	@FXML private SplitPane splitPane;
	@FXML private ListView<Seg3D> lvSeg3D;
	@FXML private ComboBox<MPRCELL_TYPE> cbLayout;
	@FXML private ComboBox<MouseMode> cbMouseMode;
	@FXML private ComboBox<MouseMode> cbRMouseMode;
	@FXML private Accordion accordionMain;
	@FXML private ProgressBar progressMain;
	@FXML private Label lbProgressTitle;
	@FXML private Label lbProgressPercent;
	@FXML private Separator sepInformation;
	@FXML private Label lvInformation;
	@FXML private ImageView ivInformation;
	@FXML private Button bnCloseInformation;
	@FXML private ToggleButton tbZoomFit;
	/**
	 * Timestamped history of status messages, shown joined as the information label's tooltip;
	 * ShowInformation appends and trims it, onCloseInformation empties it.
	 */
	final private List<String> listInfos = new ArrayList<String>();
	/**
	 * Placeholder page added hidden to mainPane in initialize_main and shown by onSeg3DSelected
	 * when there is no valid Seg3D with a layout view on this stage to display.
	 */
	final private AnchorPane noneMprPage = new AnchorPane();
    protected Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Created in initialize_leftside from Side3D.fxml with this controller passed as parent.
	 */
	private Side3DCtr side3DCtr = null;
	/**
	 * Created in initialize_leftside; onSeg3DSelected asks it to refresh its mass list after each
	 * switch.
	 */
	private SideMassCtr sideMassCtrl = null;
	/**
	 * Set by fillSeg3DList to the last Seg3D it adds, which that method then selects in the list.
	 */
	private Seg3D lastSeg3D = null;
	/**
	 * Read and written only through getSeg3D and setSeg3D; it is separate from the current Seg3D
	 * that Seg3DSet tracks.
	 */
	private Seg3D s3d = null;
	
	public Seg3D getLastSeg3D() {
		return lastSeg3D;
	}

	public void setLastSeg3D(Seg3D s3d) {
		this.lastSeg3D = s3d;
	}
	
	public Seg3D getSeg3D() {
		return s3d;
	}

	public void setSeg3D(Seg3D s3d) {
		this.s3d = s3d;
	}
	
	/**
	 * Empties the shared set, then rebuilds the list and title. Clearing the list items drops the
	 * selection, so onSeg3DSelected receives null and shows the placeholder page.
	 */
	@FXML void onNew() {
		Seg3DSet.getInstance().clearSeg3ds();
		fillSeg3DList();
		updateTitle();
	}
	
	/**
	 * Opens a multi-file chooser at the saved last directory and hands the choice to OpenFiles; a
	 * cancelled dialog gives null, which OpenFiles treats as nothing to load. Afterwards the
	 * parent directory of the first chosen file becomes the saved last directory.
	 */
	@FXML void onOpenFile() {
		final Config cfg = Config.getInstance();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Local File...");
        // A missing key or a path that no longer exists falls back to the working directory below.
        String sdir = cfg.getString("abus3d/lastpath/lastopendir"); 
        File fdir = new File(sdir);
        if(!fdir.exists()) { 
        	// On Windows a working directory such as C:\work becomes /C:/work/ here.
        	sdir = "/" + System.getProperty("user.dir").replace("\\", "/") + "/";
        	fdir = new File(sdir);
        }
        fileChooser.setInitialDirectory(fdir);
		// Blocks until the dialog closes; the loaders OpenFiles starts run after that on their own
		// threads.
		List<File> files = fileChooser.showOpenMultipleDialog(getScene().getWindow());
		OpenFiles(files);
        if(files != null && files.size() > 0) {
        	if(cfg.getString("abus3d/lastpath/lastopendir") != files.get(0).getParentFile().getPath()) {
        		cfg.setString("abus3d/lastpath/lastopendir", files.get(0).getParentFile().getPath());
        		cfg.Save(null);
        	}
        }
	}
	/**
	 * Same starting-directory fallback as onOpenFile, but one directory is chosen and every file
	 * beneath it is collected by OpenDirectory; a cancelled dialog gives null, which
	 * OpenDirectory_Recursive turns into a null list that OpenFiles ignores.
	 */
	@FXML void onOpenDirectory() {
        DirectoryChooser dirChooser = new DirectoryChooser(); 
        dirChooser.setTitle("Select Local Directory..."); 
        final Config cfg = Config.getInstance();
        String sdir = cfg.getString("abus3d/lastpath/lastopendir"); 
        File fdir = new File(sdir);
        if(!fdir.exists()) { 
        	sdir = "/" + System.getProperty("user.dir").replace("\\", "/") + "/";
        	fdir = new File(sdir);
        }
        dirChooser.setInitialDirectory(fdir);		
        File fdirsel = dirChooser.showDialog(getScene().getWindow());
        OpenDirectory(fdirsel);
        if(fdirsel != null) {
        	if(cfg.getString("abus3d/lastpath/lastopendir") != fdirsel.getPath()) {
        		cfg.setString("abus3d/lastpath/lastopendir", fdirsel.getPath());
        		cfg.Save(null);
        	}
        }
	}
	
	/**
	 * Looks up the plugin host over RMI and, when the stub is connected afterwards, checks the
	 * host's data and opens it; otherwise shows a modal error alert and posts an error to the
	 * status strip.
	 */
	@FXML void onOpenFromMView() {
		PluginStubClt stub = PluginStubClt.getInstance();
		Abus3DApp.rmiLookup(stub, null, null);
		if(stub.isConnected()) {
			checkIsMammousNAndOpenFile(stub);
		}
		else {
			Alert alert = new Alert(AlertType.ERROR);
			if(JavaFXUtil.getFocusedWindow() != null) {
				alert.initOwner(JavaFXUtil.getFocusedWindow());
			}
			alert.setResizable(true);
			alert.setHeaderText("데이터를 받아올 mView 인스턴스가 존재하지 않습니다.\nmView에서 스터디 선택 후 다시 실행해 주세요.");
			ShowInformation(AlertType.ERROR, "rmi not binded");				
			alert.showAndWait();
		}
	}
	/**
	 * Unlike onOpenFromMView this does no lookup: it opens host data only when a connection
	 * already exists and stays silent otherwise.
	 */
	public void onFirstShown() {
		PluginStubClt stub = PluginStubClt.getInstance();
		if(stub.isConnected()) {
			checkIsMammousNAndOpenFile(stub);
		}
	}
	/**
	 * Marks this window as open on the host, then branches on the host's integer answer: 1 opens
	 * the host's selected files, -1 asks the user to select a study first, and any other value
	 * reports that the data cannot be read here. A RemoteException from any of these calls shows a
	 * lost-connection alert instead.
	 */
	public void checkIsMammousNAndOpenFile(PluginStubClt stub) {
		try {	
			IRmiStubPduPlugin ipdu = stub.getPduObj();
			// closeApp sets this flag back to false on the host when the window closes.
			ipdu.plugin_isABUSOpened(true);
			int isMammousN = ipdu.plugin_isMammousN();
			if(isMammousN == 1) {
				OpenFilesFromMView(); // select된 첫번째 데이터만 열게한다.
			}
			else if(isMammousN == -1) {
				Alert alert = new Alert(AlertType.INFORMATION);
				if(JavaFXUtil.getFocusedWindow() != null) {
					alert.initOwner(JavaFXUtil.getFocusedWindow());
				}
				alert.setResizable(true);
				alert.setHeaderText("mView의 데이터 로드를 위해 study를 선택 후 Open from mView를 실행해 주세요.");
				alert.showAndWait();				
			}
			else {
				Alert alert = new Alert(AlertType.ERROR);
				if(JavaFXUtil.getFocusedWindow() != null) {
					alert.initOwner(JavaFXUtil.getFocusedWindow());
				}
				alert.setResizable(true);
				alert.setTitle("mView - plugin execute");
				alert.setHeaderText("mammous-N DICOM 파일이 아니므로, ABUS를 사용하여 읽을 수 없습니다.");
				alert.showAndWait();				
				ShowInformation(AlertType.INFORMATION, "binded with mView, but not displaying becacuse the data is not from mammous-N");
			}
		}
		catch (RemoteException e) {
			Alert alert = new Alert(AlertType.ERROR);
			if(JavaFXUtil.getFocusedWindow() != null) {
				alert.initOwner(JavaFXUtil.getFocusedWindow());
			}
			alert.setResizable(true);
			alert.setHeaderText("mView와의 연결이 유실되었습니다.");
			alert.showAndWait();
			ShowInformation(AlertType.ERROR, "connection with mView refused");				
			e.printStackTrace();
		}
	}	
	
	/**
	 * Fits the current Seg3D's current viewport, doing nothing when there is no current Seg3D,
	 * layout view or viewport. The fit is queued with runLater, so when called on the FX thread
	 * the segment-edit update and drawLcs below run before it.
	 */
	public void setZoomFit() {
		  Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
		  seg.ifPresent( s -> { 
			LayoutViewModel3d lvm = s.getLayoutViewModel();
			if(lvm == null) return;
			IFinalViewport ivp = lvm.getIvpCur();
			if(ivp == null) return;
			// The current viewport of a LayoutViewModel3d is expected to be a ViewportMpr3d, since
			// Abus3dFit is only on that type.
			ViewportMpr3d vmp3d = (ViewportMpr3d)ivp;
			if(vmp3d!=null) {
				Platform.runLater(() -> {
					vmp3d.Abus3dFit();
				});
			}
			s.getDisplay().updateSegEdit();
			lvm.drawLcs(true);
		  });
	}
	
	/**
	 * Hides the whole information strip and empties its history, so the next ShowInformation
	 * tooltip starts with one entry. Posted with runLater, so loader threads may call it as well
	 * as the FX thread.
	 */
	@FXML public void onCloseInformation() {
		Platform.runLater(() -> {
			sepInformation.setVisible(false);
			ivInformation.setVisible(false);
			lvInformation.setVisible(false);
			bnCloseInformation.setVisible(false);
			this.listInfos.clear();
			lvInformation.setTooltip(new Tooltip(""));
		});
	}
	
	/**
	 * Called once FXML injection is done, before the root has a scene; the order is main pane,
	 * side panels, top toolbar, then bottom toolbar.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		initialize_main();
		initialize_leftside();
		initialize_topToolbar();
		initialize_bottomToolbar();
		
		// Switches on measurement display in the process-wide AmGlobal settings.
		AmGlobal.getInstance().setMeasuresVisible(true);
	}
	
	/**
	 * Selecting a different item fires the cbLayout listener, so this also changes the current
	 * Seg3D's MPR layout through onChangedMPRLayout; selecting the item already selected fires
	 * nothing.
	 */
	public void changeLayoutCombobox_force(MPRCELL_TYPE type) {
		cbLayout.getSelectionModel().select(type);
	}
	
	/**
	 * Adds the placeholder page, hooks resize and list-selection handling, and clamps the
	 * split-pane divider.
	 */
	protected void initialize_main() {
	    Label lbEmpty = new Label();
    	lbEmpty.setText("Select View Position");
    	
    	// The placeholder starts hidden; onSeg3DSelected shows it when nothing can be displayed.
    	noneMprPage.getChildren().add(lbEmpty);
		mainPane.getChildren().add(noneMprPage);
		noneMprPage.setVisible(false);
		
		// Width and height each trigger a relayout, so a resize that changes both runs
		// onMainpaneResized twice.
		mainPane.widthProperty().addListener((v,ov,nv)->{ onMainpaneResized(); });
		mainPane.heightProperty().addListener((v,ov,nv)->{ onMainpaneResized(); });
		lvSeg3D.setCellFactory(v -> new Seg3DCell());
		// Every selection change, including the change to null when the list is cleared, goes
		// through onSeg3DSelected.
		lvSeg3D.getSelectionModel().selectedItemProperty().addListener((v,ov,nv)->{ onSeg3DSelected(ov,nv,true); });
		
		// keep the divider between 0.85 and 0.92
		((SplitPane.Divider)splitPane.getDividers().get(0)).positionProperty().addListener((v,ov,nv)->{
			// The check uses the new position. The reset is deferred so it runs
			// after the current change notification.
			if(nv.doubleValue() < 0.85) {
				Platform.runLater(() -> this.splitPane.setDividerPositions(0.85));
			}
			else if(nv.doubleValue() > 0.92) {
				Platform.runLater(() -> this.splitPane.setDividerPositions(0.92));					
			}
		});
	}
	/**
	 * Fills the layout and mouse-mode combo boxes, links them to StageModeMgr in both directions,
	 * and restores the zoom-fit toggle from config.
	 */
	protected void initialize_topToolbar () {
		cbLayout.setCellFactory(v -> new MprLayoutCell());
		cbLayout.setButtonCell(new MprLayoutCell());
		// The layout box offers every MPRCELL_TYPE; its listener applies the choice to the current
		// Seg3D.
		cbLayout.getItems().addAll(MPRCELL_TYPE.values());
		cbLayout.getSelectionModel().selectedItemProperty().addListener((v,ov,nv)->{ onChangedMPRLayout(nv); });

		cbMouseMode.setCellFactory(v -> new MouseModeCell());
		cbMouseMode.setButtonCell(new MouseModeCell());
		cbMouseMode.getItems().addAll(MouseMode.values());
		// MAG and SRL are removed from both mouse boxes, so neither mode can be chosen from this
		// toolbar.
		cbMouseMode.getItems().remove(MouseMode.MAG);
		cbMouseMode.getItems().remove(MouseMode.SRL);
		// Left and right buttons keep ZOOM and PAN paired: choosing ZOOM on the left selects PAN
		// on the right. The right box's listener then selects ZOOM on the left, which is already
		// selected, so no further change event fires and the exchange stops.
		cbMouseMode.getSelectionModel().selectedItemProperty().addListener((v,ov,nv)->{ 
			StageModeMgr.getInstance().setLeftMouseMode(nv);
			if(nv == MouseMode.ZOOM) cbRMouseMode.getSelectionModel().select(MouseMode.PAN);
			else if(nv == MouseMode.PAN) cbRMouseMode.getSelectionModel().select(MouseMode.ZOOM);
		});
		// The first selection fires the listener above, which writes the manager's unmodified left
		// mode back to it.
		cbMouseMode.getSelectionModel().select(StageModeMgr.getInstance().getLeftMouseMode(EnumSet.noneOf(Modifier.class)));
		
		cbRMouseMode.setCellFactory(v -> new MouseModeCell());
		cbRMouseMode.setButtonCell(new MouseModeCell());
		cbRMouseMode.getItems().addAll(MouseMode.values());
		cbRMouseMode.getItems().remove(MouseMode.MAG);
		cbRMouseMode.getItems().remove(MouseMode.SRL);
		cbRMouseMode.getSelectionModel().selectedItemProperty().addListener((v,ov,nv)->{ 
			StageModeMgr.getInstance().setRightMouseMode(nv);
			if(nv == MouseMode.ZOOM) cbMouseMode.getSelectionModel().select(MouseMode.PAN);
			else if(nv == MouseMode.PAN) cbMouseMode.getSelectionModel().select(MouseMode.ZOOM);
		});
		cbRMouseMode.getSelectionModel().select(StageModeMgr.getInstance().getRightMouseMode(EnumSet.noneOf(Modifier.class)));

        // Makes this window the manager's mode listener so changes made elsewhere show up in the
        // two combo boxes; only left and right mouse changes are acted on.
        StageModeMgr msmode = StageModeMgr.getInstance();
        msmode.setListener(new IModeChangeListener() {
			@Override
			public void onStageModeChanged(StageMode mode) {
				return;
			}

			@Override
			public void onLeftMouseModeChanged(MouseMode mode) {
				// Re-enters the combo listener, which sets the same mode on the manager; selecting
				// a value that is already selected fires nothing, which ends the round trip.
				cbMouseMode.getSelectionModel().select(mode);
				return;
			}

			@Override
			public void onMiddleMouseModeChanged(MouseMode mode) {
				return;
			}

			@Override
			public void onRightMouseModeChanged(MouseMode mode) {
				cbRMouseMode.getSelectionModel().select(mode);
				return;
			}

			@Override
			public void onMouseWheelModeChanged(WheelMode mode) {
				return;
			}
        });
        
        //zoomFit
        boolean toggle = Config.getInstance().getBoolean("abus3d/toolbar/zoomfit", false);
        // Restored before the listener is added below, so loading the saved value neither saves
        // config nor fits the view.
        tbZoomFit.setSelected(toggle);
        // Each toggle change is stored and saved at once; switching it on also fits the current
        // view straight away.
        InvalidationListener dslBuslAny = o -> {
        	Config.getInstance().setBoolean("abus3d/toolbar/zoomfit", tbZoomFit.isSelected());
        	Config.getInstance().Save(null);
        	if(tbZoomFit.isSelected()) setZoomFit();
        };
        tbZoomFit.selectedProperty().addListener(dslBuslAny);
	}

    protected void initialize_bottomToolbar () {
		// Shows progress to one decimal: 0.4567 gives round(456.7) = 457, divided by 10.0 gives
		// 45.7%.
		lbProgressPercent.textProperty().bind(Bindings.createStringBinding(
			() -> (Math.round(progressMain.progressProperty().get()*1000.0)/10.0) + "%", 
			progressMain.progressProperty()));
		
		// Scales whichever status icon ShowInformation sets to fit a 24 by 24 box, keeping its
		// aspect ratio.
		ivInformation.setPreserveRatio(true);
		ivInformation.setFitWidth(24.0);
		ivInformation.setFitHeight(24.0);
    }
    /**
     * Loads the two side views with this controller as parent and puts them into the first and
     * second accordion panes, expanding the second. The accordion must already hold at least two
     * panes from the FXML, or get(1) throws.
     */
    protected void initialize_leftside() {
    	URL abus3dcss = this.getClass().getResource("/abus3d.css");
	  
    	//3D
	  	side3DCtr = (Side3DCtr) MyFxController.create(this.getClass().getResource("/vw/Side3D.fxml"), getStage(), this);  
	  	TitledPane pane3d = accordionMain.getPanes().get(0);
	  	pane3d.setContent(side3DCtr.getRoot());

	  	//mass
	  	sideMassCtrl = (SideMassCtr) MyFxController.create(this.getClass().getResource("/vw/SideMass.fxml"), getStage(), this);  
	  	TitledPane panemass = accordionMain.getPanes().get(1);
	  	panemass.setContent(sideMassCtrl.getRoot());
		accordionMain.setExpandedPane(panemass);
    }
    
    /**
     * Installs a scene-wide key filter so each key event, before any node handles it, is passed to
     * the current layout cell of the current Seg3D. It needs the root to be in a scene, which is
     * why afterInit calls it rather than initialize.
     */
    protected void afterInit_hotkey() {
    	final Scene scn = this.getRoot().getScene();
	    EventHandler<KeyEvent> keyEventHdlr = new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
            	Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
    		  	seg.ifPresent( s -> {
	    			LayoutViewModel3d lvm = s.getLayoutViewModel();
					if(lvm == null) return;
	    			IBaseLayoutCell lcc = lvm.getLcCur();
	            	if(lcc != null) {
	            		lcc.onKeyDn(ke);
	            	}
    		  	});
            }
        };
        // KeyEvent.ANY covers presses, releases and typed events, so onKeyDn sees all three kinds.
        scn.addEventFilter(KeyEvent.ANY, keyEventHdlr);

    	
    }
	/**
	 * Runs once the scene exists: styles the accordion panes' scenes, fills the list, hides
	 * progress and the information strip, restores the divider and installs hotkeys.
	 */
	@Override
	public void afterInit() {
		log.trace("after Init");
		super.afterInit();
		updateTitle();
		
		URL css = this.getClass().getResource("/abus3d.css");
		for(TitledPane pane : accordionMain.getPanes()) { 
			if(pane.getScene() != null) {
				pane.getScene().getStylesheets().add(css.toExternalForm());
			}
		}
		
		fillSeg3DList();
		EndProgress();
		onCloseInformation();
		// The restored value passes through the divider listener from initialize_main, so a saved
		// position outside 0.85 to 0.92 is pulled back into that range.
		double splitPaneDividerPosition = Config.getInstance().getDouble("abus3d/geometry/splitpanedividerposition", 0.85);
		((SplitPane.Divider)splitPane.getDividers().get(0)).setPosition(splitPaneDividerPosition);
		
		afterInit_hotkey();
	}
	
	/**
	 * Saves the window position when ScreenPositionUtil returns a non-blank string, then the
	 * divider position, tells a connected host this window has closed, and ends the JVM with
	 * status 0, which also stops any loader threads still running.
	 */
	public void closeApp() {
		log.trace("Stage is closing");
		String strPosition = ScreenPositionUtil.getStagePosition(getStage());
		if(!strPosition.isBlank()) {
    		Config.getInstance().setString("abus3d/geometry/position", strPosition);
    		Config.getInstance().Save(null);
		}
		double splitPaneDividerPosition = ((SplitPane.Divider)splitPane.getDividers().get(0)).getPosition();
		Config.getInstance().setDouble("abus3d/geometry/splitpanedividerposition", splitPaneDividerPosition);
		Config.getInstance().Save(null);
		
		PluginStubClt stub = PluginStubClt.getInstance();
		if(stub.isConnected()) {
			IRmiStubPduPlugin ipdu = stub.getPduObj();
			try {
				ipdu.plugin_isABUSOpened(false); // mView의 isAbusOpened 값을 false로 되돌림
			} catch (RemoteException e) { 
				e.printStackTrace();
			}
		}
		Runtime.getRuntime().exit(0);
	}
	/**
	 * Shows the progress widgets at the given value; unlike ProcessProgress it may move the bar
	 * backwards.
	 */
	protected void StartProgress(double value, String Message) {
		Platform.runLater(() -> {
			lbProgressTitle.setText(Message);
			lbProgressTitle.setVisible(true);
			progressMain.setVisible(true);
			progressMain.setProgress(value);
			lbProgressPercent.setVisible(true);
		});
	}
	
	/**
	 * Loader threads post values that can arrive in any order, so the bar only moves forward: a
	 * value at or below the current one is dropped. A null message keeps the current title.
	 */
	protected void ProcessProgress(double value, String Message) {
		Platform.runLater(() -> {
			if(Message!=null) {
				lbProgressTitle.setText(Message);
			}
			if(progressMain.getProgress() < value) {
				progressMain.setProgress(value);
			}
		});			
	}
	
	/**
	 * Hides the progress widgets but leaves the bar's value, so the next StartProgress must set
	 * it; also refreshes the window title.
	 */
	protected void EndProgress() {
		Platform.runLater(() -> {
			lbProgressTitle.setVisible(false);
			progressMain.setVisible(false);
			lbProgressPercent.setVisible(false);
		});
		updateTitle();
	}	
	
	/**
	 * Returns at once for a null type or blank text; info must not be null. On the FX thread it
	 * sets an icon per alert type, shows the text and adds a timestamped entry to the tooltip
	 * history.
	 */
	protected void ShowInformation(AlertType type, String info) {
		if(type == null || info.isBlank()) return;
		Platform.runLater(() -> {
			switch(type) {
			case CONFIRMATION: ivInformation.setImage(new Image("/ico/confirm.png")); break;
			case ERROR: ivInformation.setImage(new Image("/ico/error.png")); break;
			case INFORMATION: ivInformation.setImage(new Image("/ico/information.png")); break;
			case NONE: ivInformation.setImage(null); break;
			case WARNING: ivInformation.setImage(new Image("/ico/warning.png")); break;
			default: ivInformation.setImage(new Image("/ico/default.png")); break;
			}
			sepInformation.setVisible(true);
			ivInformation.setVisible(true);
			lvInformation.setText(info);
			lvInformation.setVisible(true);
			bnCloseInformation.setVisible(true);
			// Removal happens only when the size is above 10 before adding, so the history holds
			// at most 11 entries: at 11 one is removed and one added.
			if(listInfos.size() > 10) listInfos.remove(0);
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss"); 
			LocalDateTime now = LocalDateTime.now();  
			// An error reads like 14:03:07 [E] Load failed : reason, using the first letter of the
			// alert type's name.
			listInfos.add(dtf.format(now) + " [" + type.toString().charAt(0) + "] " + info);
			lvInformation.setTooltip(new Tooltip(listInfos.stream().collect(Collectors.joining("\r\n"))));
		});
	}
	/**
	 * Starts one loader thread per file, each with its own hidden AnchorPane added to mainPane on
	 * the calling thread, and merges their progress into one bar. A null or empty list only clears
	 * the title tooltip.
	 */
	protected void OpenFiles(List<File> files) {
		if(files == null || files.isEmpty()) { 
			lbProgressTitle.setTooltip(null);
			return;
		}
		// Each file owns a 1/tot share of the bar. With 4 files, a file at 50% adds 0.125. The bar
		// closes only when all shares sum to 1.0.
		final double tot = files.size();
		// The threads each write their own slot and read the whole list at the same time, hence
		// the copy-on-write list; every slot starts at 0.0.
		final List<Double> curlist = new CopyOnWriteArrayList<Double>(Collections.nCopies(files.size(), 0.0));
		StringJoiner sj = new StringJoiner(",");
		for(final File file : files) {
			sj.add(file.getName());
		}
	    // The title tooltip lists the chosen names joined by commas, such as a.dcm,b.dcm.
	    lbProgressTitle.setTooltip(new Tooltip(sj.toString()));
	    for(int n=0;n<files.size();n++) {
			final File f = files.get(n);
			final int idx = n;
			final AnchorPane mprMain = new AnchorPane();
			mprMain.setVisible(false);
			mainPane.getChildren().add(mprMain);
			// Each thread runs OpenFile with a listener that maps that file's progress into slot
			// idx of curlist.
			new Thread(() -> OpenFile(f, mprMain, new ProgressListener() {
				@Override
				public void beg() {
					// Starts the bar at the sum made so far, so a later file's start does not drop
					// the bar below progress already made by other files.
					final double cursum = curlist.stream().reduce(0.0, Double::sum);
				    StartProgress(cursum, "Loading...");
				}
				@Override
				public boolean run(double cur) {
					// Each file owns its slot from the start.
					curlist.set(idx, cur / tot);
					// With 4 files, cur 0.6 stores 0.15 in this file's slot before the sum is
					// posted.
					final double cursum = curlist.stream().reduce(0.0, Double::sum);
					ProcessProgress(cursum, "Loading...");
					return false;
				}
				@Override
				public void succeeded(Object result) {
					// Any end, success, failure or cancel, fills the slot to its whole share. The
					// bar is closed by whichever file's end brings the sum to exactly 1.0
					// (tolerance 0.0), and only that file's outcome picks the final message.
					curlist.set(idx, 1.0 / tot);
					final double cursum = curlist.stream().reduce(0.0, Double::sum);
					if(NumberUtil.doubleEquals(cursum,1.0,0.0)) {
						EndProgress();
						ShowInformation(AlertType.INFORMATION, "Load done");
					}
				}
				@Override
				public void failed(String reason) {
					curlist.set(idx, 1.0 / tot);
					final double cursum = curlist.stream().reduce(0.0, Double::sum);
					if(NumberUtil.doubleEquals(cursum,1.0,0.0)) {
						EndProgress();
						ShowInformation(AlertType.ERROR, "Load failed : " + reason);
					}
				}
				@Override
				public void cancelled() {
					curlist.set(idx, 1.0 / tot);
					final double cursum = curlist.stream().reduce(0.0, Double::sum);
					if(NumberUtil.doubleEquals(cursum,1.0,0.0)) {
						EndProgress();
						ShowInformation(AlertType.WARNING, "Cancelled");
					}
				}
				@Override
				public void information(String message) {
					ShowInformation(AlertType.INFORMATION, message);
				}
			})).start();
		}
		
	}

	/**
	 * Runs on a loader thread, and lsnr may be null. Rejects, through lsnr.failed and false, a
	 * file that is not DICOM, whose tags cannot be loaded, whose body part is not the expected
	 * value, that is not video DICOM, or whose laterality and view position give Undefined. A
	 * volume already shown on this stage succeeds without reloading; otherwise the three steps run
	 * in order and any false ends the chain.
	 */
	protected boolean OpenFile(File file, AnchorPane mprMain, ProgressListener lsnr) {
		final TimeSpan ts = TimeSpan.start("Abus3DCtr OpenFile " + file.getName());
		log.trace("Abus3DCtr OpenFile " + file.getName());
		if(lsnr != null) { 
			lsnr.beg();
			lsnr.information("Read DICOM tags");
		}
  	  	DcmVtkLib dcmVtk = new DcmVtkLib();
  	  	dcmVtk.setFile(file);
		if(!dcmVtk.isDcmFile()) {
			if(lsnr != null) {
				lsnr.failed(file.getName() + " is no DICOM file.");
			}
			return false;
		}
  	  	DcmDataSet dds = dcmVtk.loadDataSet();
		if(dds == null) {
			if(lsnr != null) { 
				lsnr.failed("Can not load DICOM tags from " + file.getName());
			}
			return false;
		}

		String laterality = dds.findValue("ImageLaterality","");
		String position = dds.findValue("ViewPosition", "");
		String srsinstuid = dds.findValue("SeriesInstanceUID", "NoValue");
		// Laterality and view position together pick the MGViewPosition; empty tags fall through
		// to the Undefined check below.
		MGViewPosition mgViewPosition = vtk3DUtil.getmgViewPosition(laterality, position);

		// bodypart module
		String strBodypart = dds.findValue("BodyPartExamined","");  
        // The comparison ignores case, so upper- and lower-case spellings both pass; a missing tag
        // gives an empty string and the file is rejected.
        boolean bIsMammous2Data = (strBodypart.compareToIgnoreCase("BREAST-MAMMOUS") == 0) ? true : false;
        if(!bIsMammous2Data) {
			if(lsnr != null) { 
				lsnr.failed(file.getName() + " is no MammouS2 DICOM file. (Unknown body part : " + strBodypart + ")");
			}
        	return false;
        }
        
        if(!dds.IsVideoDicom()) {
        	if(lsnr != null) {
        		String transferSyntax = dds.findValue("TransferSyntaxUID","");
            	lsnr.failed(file.getName() + " is no MammouS2 DICOM file. (Unsupported TransferSyntaxUID : " + transferSyntax + ")");
        	}
        	return false;
        }
        
        if (mgViewPosition == Enums.MGViewPosition.Undefined) {
			if(lsnr != null) { 
				lsnr.failed(file.getName() + " is no MammouS2 DICOM file. (Unknown view position)");
			}
			return false;
		}
		
        // build the segment key
  	  	String srsdatetime = dds.findValue("SeriesDate","") + " " + dds.findValue("SeriesTime", "");
        // When both series date and time are missing the string is a single space, which isBlank
        // treats as blank, so study date and time are used; if either series value exists it is
        // kept.
        if(srsdatetime.isBlank()) {
      	  	srsdatetime = dds.findValue("StudyDate","") + " " + dds.findValue("StudyTime", "");
        }
        // A missing InstanceNumber is read as "0" before conversion.
        int instanceNo = NumberUtil.safeCastInt(dds.findValue("InstanceNumber", "0"));
        // The key joins view position, series UID, series date-time and instance number; every
        // Seg3DSet lookup in the three steps uses it.
        final SegKey key = new SegKey(mgViewPosition, srsinstuid, srsdatetime, instanceNo);
        
        // A Seg3D that already exists for this key but has no layout view on this stage is not
        // rejected here; step 1 gives it one.
        Optional<Seg3D> seg3d = Seg3DSet.getInstance().get(key);
        // A volume already opened on this stage (its Seg3D has a layout view here) reports success
        // without reloading. The hidden pane created for this file in OpenFiles is not used. A
        // Seg3D that Load made without a layout view goes on through the steps below.
        if(seg3d != null && seg3d.isPresent() && seg3d.get().getLayoutViewModel() != null && seg3d.get().getLayoutViewModel().getStage() == getStage()) {
			if(lsnr != null) { 
				lsnr.information("Already loaded!");
				lsnr.succeeded(null);
			}
			ts.end();
      	  	return true;
        }

        /*********************************************************************
         * Step 1. load instances
         *********************************************************************/
        ts.elapsed("Before step1");
        // A false here has already been reported through lsnr by step 1.
        if(!OpenFile_Step1(file, dds, key, lsnr)) {
        	return false;
        }
        ts.elapsed("After step1");
        /*********************************************************************
         * Step 2. load MPR
         *********************************************************************/
        if(!OpenFile_step2(file, dds, mprMain, key, lsnr)) {
        	return false;
        }
        ts.elapsed("After step2");
        /*********************************************************************
         * Step 3. attach mpr view
         *********************************************************************/
        
        if(!OpenFile_step3(mprMain, key, lsnr)) {
        	return false;
        }
        ts.elapsed("After step3");
        log.trace("Abus3DCtr OpenFile " + file.getName() + " - end " + mprMain);
		if(lsnr != null) {
			lsnr.information("Read DICOM OK!");
			lsnr.succeeded(null);
		}
		ts.end();
		return true;
	}

    /**
     * Creates and registers a Seg3D for the key when none exists. If its layout view is missing or
     * belongs to another stage, builds a StudyModel from the tags and a new LayoutViewModel3d
     * bound to this controller, and updates the set-wide highest series number and series UID
     * list. Then loads the instances through loadDcm, mapping its progress onto the first half (0
     * to 0.5) of this file's range, and returns loadDcm's result.
     */
    protected boolean OpenFile_Step1(File file, DcmDataSet dds, SegKey key, ProgressListener lsnr) {
        Optional<Seg3D> seg3d = Seg3DSet.getInstance().get(key);
        if(seg3d == null || seg3d.isEmpty()) {
			  log.trace("Seg3D create : " + key);
			  Seg3D newseg3d = new Seg3D(key);
			  Seg3DSet.getInstance().set(newseg3d);
			  // Read back from the set so the steps below use the instance the set holds.
			  seg3d = Seg3DSet.getInstance().get(key);
        }
        if(seg3d != null && !seg3d.isEmpty()) {
			// A layout view made for another stage is replaced, so this window always gets its
			// own.
			if(seg3d.get().getLayoutViewModel() == null || seg3d.get().getLayoutViewModel().getStage() != getStage()) {
				if(lsnr != null) lsnr.information("Create Layout View");
						
				StudyModel smo = new StudyModel();
				String stdinstuid = dds.findValue("StudyInstanceUID","");  
				smo.setStdinstuid(stdinstuid);
				
				// Accession number and age fall back to "0"; the other study fields fall back to
				// an empty string.
				smo.setAcsno(dds.findValue("AccessionNumber", "0"));
				smo.setPid(dds.findValue("PatientID", ""));
				smo.setPnm(dds.findValue("PatientName", ""));
				smo.setSex(dds.findValue("PatientSex", ""));
				smo.setAge(dds.findValue("PatientAge", "0"));
				smo.setStddt(dds.findValue("StudyDate", ""));
				smo.setStdtm(dds.findValue("StudyTime", ""));
				smo.setModality(dds.findValue("Modality", ""));
				smo.setBodypart(dds.findValue("BodyPartExamined", ""));
				smo.setRefPhysicianName(dds.findValue("ReferringPhysicianName", ""));
				smo.setOperatorName(dds.findValue("OperatorsName", ""));					
				smo.setInstitutionName(dds.findValue("InstitutionName", ""));
				smo.setManufacturer(dds.findValue("Manufacturer", ""));					
				smo.setManufacturerModelName(dds.findValue("ManufacturerModelName", ""));					
				smo.getLocalPaths().add(file.getAbsolutePath()); 										

				seg3d.get().setLayoutViewModel(new LayoutViewModel3d(this));
				seg3d.get().getLayoutViewModel().setStudyModel(smo);

  	            int srn = NumberUtil.safeCastInt(dds.findValue("SeriesNumber", ""));
                // Keeps the highest series number seen across all files loaded into the set.
                if(srn > Seg3DSet.getInstance().getMaxSeriesNo()) Seg3DSet.getInstance().setMaxSeriesNo(srn);

            	String srsinstuid = dds.findValue("SeriesInstanceUID", "NoValue"); 
        		// "NoValue" is the default used when the tag is missing, so a missing series UID
        		// is never added to the list.
        		if(srsinstuid.compareToIgnoreCase("NoValue") != 0) {
        			List<String> list_suid = Seg3DSet.getInstance().getListSeriesInstUid();
        			// A null list from the set is replaced by a new one, which is then stored
        			// back.
        			if(list_suid == null) list_suid = new ArrayList<String>();
        			list_suid.add(srsinstuid);
        			
        			Seg3DSet.getInstance().setListSeriesInstUid(list_suid);
        		}
			}		    		    		
			// Step 1. Load to Instances
			return seg3d.get().getLayoutViewModel().loadDcm(seg3d.get().getSegKey(), Enums.ImageSortType.none, Enums.MGSortType.none, new ProgressListener() {
				@Override
				public void beg() {
			        log.trace("loadDcm - begin");
					if(lsnr != null) { 
						lsnr.beg();
						lsnr.information("Load DICOMs");
					}
				}
				@Override
				public boolean run(double cur) {
					// loadDcm's cur 0.4 becomes 0.2 here, which OpenFiles then divides by the file
					// count.
					if(lsnr != null) return lsnr.run(cur * 0.5);
					return false;
				}
				@Override
				public void succeeded(Object result) {
					// Only reports text; success of the whole file is reported by OpenFile after
					// step 3.
					if(lsnr != null) lsnr.information("Load DICOMs OK");
				}
				@Override
				public void failed(String reason) {
					if(lsnr != null) lsnr.failed(reason);
				}
				@Override
				public void cancelled() {
					if(lsnr != null) lsnr.cancelled();
				}
				@Override
				public void information(String message) {
					if(lsnr != null) lsnr.information(message);
				}
		   });
        }
		// Reached only when the set still holds no Seg3D for the key after set.
		if(lsnr != null) lsnr.failed("Cannot create Seg3D instance : " + key.getType());
		log.trace("Cannot create Seg3D instance : " + key.getType());
		return false;
    }

  	/**
  	 * Loads the MPR view into mprMain through loadMpr and maps its progress onto the second half
  	 * of this file's range: beg reports 0.5 and cur 0.6 becomes 0.8. It relies on step 1 having
  	 * left a Seg3D with a layout view for key, and returns true once loadMpr returns.
  	 */
  	protected boolean OpenFile_step2(File file, DcmDataSet dds, AnchorPane mprMain, SegKey key, ProgressListener lsnr) {
        Optional<Seg3D> seg3d = Seg3DSet.getInstance().get(key);
        if(seg3d == null) return false;
  		// Step 2. Load Mpr View
        String strSrnno = dds.findValue("SeriesNumber", null);
  		// SeriesNumber defaults to null here, unlike the empty default step 1 uses.
  		int srn = NumberUtil.safeCastInt(strSrnno);
  	  	log.trace("loadMpr : " + seg3d.get().getSegKey() + " mprMain : " + mprMain);
  		seg3d.get().getLayoutViewModel().loadMpr(file, mprMain, srn, key, dds, mprMain, new ProgressListener() {
			@Override
			public void beg() {
				// Step 1 has reached 0.5 by now, so the start of this step reports that same
				// point.
				if(lsnr != null) lsnr.run(0.5);					
			}
			@Override
			public boolean run(double cur) {
				if(lsnr != null) lsnr.run(0.5 + cur * 0.5);
				return false;
			}
			@Override
			public void succeeded(Object result) {
			}
			@Override
			public void failed(String reason) {
				if(lsnr != null) lsnr.failed(reason);
			}

			@Override
			public void cancelled() {
				if(lsnr != null) lsnr.cancelled();
			}

			@Override
			public void information(String message) {
				if(lsnr != null) lsnr.information(message);
			}    		  
  	  	});
  		

	  	return true;
	}
	  
  	/**
  	 * Queues the attach on the FX thread and returns at once with whether a Seg3D exists for key,
  	 * so the FX work, including fillSeg3DList, can finish after OpenFile has already reported
  	 * success.
  	 */
  	protected boolean OpenFile_step3(AnchorPane mprMain, SegKey key, ProgressListener lsnr) {
		// Step 3. Attach MPR Layout
  		if(lsnr != null) lsnr.information("Attach MPR view");
		Optional<Seg3D> seg3d2 = Seg3DSet.getInstance().get(key);
		seg3d2.ifPresent( s -> { 
			Platform.runLater(() -> {
				// The viewport is looked up when the queued work runs, after loadMpr in step 2 has
				// returned.
				ViewportMpr3d mprvp3d = Seg3DSet.getInstance().getViewportMpr(key);
				
				// Attaches the MPR view in mprMain at mainPane's current position and size.
				s.getLayoutViewModel().attachMprView(mprMain, s.getLayoutViewModel().getSmo(), "Abus3D", mainPane.getLayoutX(), mainPane.getLayoutY(), mainPane.getWidth(), mainPane.getHeight());
					
				long ms_beg = System.currentTimeMillis();
				// Without a viewport only the list refresh below happens; with one, the layout is
				// notified, sized to mainPane, fitted and drawn, and its 3D pane and actors are
				// added.
				if(mprvp3d != null) {
					s.getLayoutViewModel().onLoadMpr(mprvp3d);
					s.getLayoutViewModel().resizeRelocate(mainPane.getLayoutX(), mainPane.getLayoutY(), mainPane.getWidth(), mainPane.getHeight());
					
					IFinalViewport ivp = s.getLayoutViewModel().getIvpCur();
					if(ivp != null) ivp.finalImpl_fit();
					s.getLayoutViewModel().drawLcs(true);
					
					MyFxVtkPane pn3d = mprvp3d.get3DPane();
					mprMain.getChildren().add(pn3d);

			        Seg3DSet.getInstance().addActors(mprvp3d);
					
					log.trace("Add 3dPane");
					if(lsnr != null) lsnr.information("Add 3D Pane");

					// Picking an actor in the 3D pane forwards it to the Seg3D; a pick cleared to
					// null is ignored.
					pn3d.getPickedActor().addListener((v,o,n)->{
						if(n != null) s.pickFromEvent(n);
					});
					// Names the pane with the view position and the last five characters of the
					// series UID, so a UID ending in 12345 gives TYPE,12345; Math.max keeps a UID
					// shorter than five characters whole.
					pn3d.setName(key.getType().toString() + "," + key.getSrsInstUID().substring(Math.max(0,key.getSrsInstUID().length() - 5)));
					// With this fixed 100 by 100 rectangle and a 5-pixel gap, the pane becomes 90
					// by 90 at (5, 5).
					Optional<Rc> rcvp = Optional.of(new Rc(0,0,(double)100,(double)100));
					if(rcvp.isPresent()) {
						final Rc rc = rcvp.get();
						final double GAP_3D = 5; 
						pn3d.setSize((int) (rc.w - GAP_3D * 2), (int)(rc.h - GAP_3D * 2));
						pn3d.setLayoutX(rc.x + GAP_3D);
						pn3d.setLayoutY(rc.y + GAP_3D);
						pn3d.setPrefWidth(rc.w - GAP_3D * 2);
						pn3d.setPrefHeight(rc.h - GAP_3D * 2);
					}
				}
				// Measures only the work from onLoadMpr on, not attachMprView.
				double sec_elps = (System.currentTimeMillis() - ms_beg) / 1000.0;
				log.trace(String.format("onLoadMpr takes %.03f sec.",sec_elps));
				// Rebuilds the list, which selects the last-added Seg3D and so switches the
				// display to it.
				fillSeg3DList();
				log.trace("fillSeg3DList done");
			});
		});
		return seg3d2.isPresent();
	}

	/**
	 * A null or invalid directory gives a null list, which OpenFiles treats as nothing to open.
	 */
	protected void OpenDirectory(File dir) {
		List<File> files = OpenDirectory_Recursive(dir);
		OpenFiles(files);
	}
	
	/**
	 * Collects every non-directory entry under dir, recursing into subdirectories in listFiles
	 * order, which the File API leaves unspecified. Files of any type are included; OpenFile
	 * rejects non-DICOM ones later. Returns null for a null, missing or non-directory argument.
	 */
	protected List<File> OpenDirectory_Recursive(File dir) {
		if(dir == null || !dir.exists() || !dir.isDirectory()) return null; 
		List<File> result = new ArrayList<File>();  
		File[] files = dir.listFiles();
		if(files == null) return result; // unreadable directory
		for(File f : files) {
			if(f.isDirectory()) {
				List<File> subresult = OpenDirectory_Recursive(f);
				result.addAll(subresult);
			} else {
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * Asks the host for its path list and opens each path of the first map with its own OpenFiles
	 * call, so each file gets separate progress tracking with a share of 1.
	 */
	protected void OpenFilesFromMView() {
		PluginStubClt stub = PluginStubClt.getInstance();
		if(stub.isConnected()) {
			IRmiStubPduPlugin ipdu = stub.getPduObj();
			// A failed remote call leaves this empty list in place, so the empty-list warning
			// follows the failure warning.
			List<Map<Object,Object>> paths = new ArrayList<Map<Object,Object>>();
			try {
				paths = ipdu.plugin_getDicomPathList();
			} catch (RemoteException e) { 
				ShowInformation(AlertType.WARNING, "plugin_getListFilePath failed.");
				e.printStackTrace();
			} // 로컬 경로 받아오기!
			if(paths==null || paths.size()==0) {
				ShowInformation(AlertType.WARNING, "plugin connection was succesful, but the list from mView is Empty.");
				return;
			} 
			// Map entries are fetched with boxed Integer keys 0 to size-1 and their values cast to
			// String; backslashes become forward slashes.
			for(int i=0; i<paths.get(0).size(); i++) {
				File dcmFile = new File(((String)paths.get(0).get(i)).replace("\\", "/")); // 첫번째 selected된 파일 경로만 갖고 온다.
				List<File> files = new ArrayList<File>();
				files.add(dcmFile);
				OpenFiles(files);
			}
		}
	}

	/**
	 * Rebuilds the list from every key in Seg3DSet, remembering the last Seg3D it adds, then on
	 * the FX thread selects that one and fits its current viewport.
	 */
	protected void fillSeg3DList() {
		Seg3DSet seg3dset = Seg3DSet.getInstance();
		// Clearing the items fires the selection listener with null before the new items are
		// added.
		lvSeg3D.getItems().clear();
		for(SegKey key : seg3dset.getAllKey()) {
			Optional<Seg3D> seg3d = seg3dset.get(key);
			if(seg3d != null && !seg3d.isEmpty()) {
				lvSeg3D.getItems().add(seg3d.get());
				this.setLastSeg3D(seg3d.get());
			}
		}
		// Deferred with runLater so the selection happens after the current FX work, including any
		// in progress from OpenFile_step3.
		Platform.runLater( () -> {
			for(int i=0;i<lvSeg3D.getItems().size();i++) {
				if(lvSeg3D.getItems().get(i).equals(this.getLastSeg3D())) {
					lvSeg3D.getSelectionModel().select(i);
					
					LayoutViewModel3d layout = this.getLastSeg3D().getLayoutViewModel();
					IFinalViewport ivp = layout.getIvpCur();
					if(ivp != null) ivp.finalImpl_fit();
				}
			}
		});
	}
	
	/**
	 * Hides every mainPane child, then shows either noneMprPage, clearing the current key, or the
	 * selected layout's pane. The current key is set before the 3D pane, layout box and zoom fit
	 * are handled, so setZoomFit at the end finds the new Seg3D as current.
	 */
	protected void onSeg3DSelected(Seg3D oldSeg3d, Seg3D newSeg3d, boolean calledByList) {
		if(oldSeg3d == newSeg3d) return;
		// Pages of all loaded volumes share mainPane, so everything is hidden first and one page
		// is shown.
		for(Node page : mainPane.getChildren()) page.setVisible(false);
		// A null selection comes from clearing the list in onNew or fillSeg3DList.
		if(newSeg3d ==null || !newSeg3d.isValid()) {
			noneMprPage.setVisible(true);
  		  	Seg3DSet.getInstance().setCurKey(SegKey.EMPTY);
			return;
		}
		LayoutViewModel3d layout = newSeg3d.getLayoutViewModel();
		// A Seg3D whose layout view belongs to another stage is not shown in this window.
		if(layout == null || layout.getStage() != getStage()) {
			noneMprPage.setVisible(true);
	  	  	Seg3DSet.getInstance().setCurKey(SegKey.EMPTY);
			return;
		}
  	  	Seg3DSet.getInstance().setCurKey(newSeg3d.getSegKey());
	  		 
		// Resizing here keeps the newly shown page in step with the pane size, since resizes only
		// relayout the Seg3D that was current at the time.
		if(layout.getApn()!=null) {
			layout.getApn().setVisible(true);
			layout.resizeRelocate(mainPane.getLayoutX(), mainPane.getLayoutY(), mainPane.getWidth(), mainPane.getHeight());
		}
		
        /*3D Pane이 렌더링 블록을 해제합니다*/
  		MyFxVtkPane pane3d =  Seg3DSet.getInstance().get3DPane(newSeg3d.getSegKey());
		// Resumes rendering when the 3D pane has started before; on the first selection it starts
		// rendering and fits and draws the current viewport once.
		if(pane3d.isRenderStarted()) pane3d.renderResume(); 
		else {
			pane3d.renderStart();
			IFinalViewport ivp = layout.getIvpCur();
			if(ivp != null) {
				ivp.finalImpl_fit();
				layout.drawLcs(true);
			}
		}

		// If this differs from the box's selection it fires onChangedMPRLayout, which applies the
		// same type to the now-current Seg3D.
		cbLayout.getSelectionModel().select(layout.getCellType());
		
		if(sideMassCtrl != null) {
			sideMassCtrl.updateMassList();
		}
		if(tbZoomFit.isSelected()) {
			setZoomFit();
		}
	}
	
	/**
	 * Applies the chosen MPR cell arrangement to the current Seg3D only; the other loaded Seg3Ds
	 * keep theirs.
	 */
	protected void onChangedMPRLayout(MPRCELL_TYPE type) {
		Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
		seg.ifPresent( s -> {
			LayoutViewModel3d lvm = s.getLayoutViewModel();
			lvm.changeMprCellType(type);
		});
		
		if(tbZoomFit.isSelected())
			setZoomFit();
	}
	
	/**
	 * Keeps the current layout view matched to mainPane's bounds; hidden Seg3Ds are resized when
	 * next selected.
	 */
	protected void onMainpaneResized() {
		Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
		seg.ifPresent( s -> {
			LayoutViewModel3d lvm = s.getLayoutViewModel();
			if(lvm != null) {
				lvm.resizeRelocate(mainPane.getLayoutX(), mainPane.getLayoutY(), mainPane.getWidth(), mainPane.getHeight());
			}
		});
		
        if(tbZoomFit.isSelected())
        	setZoomFit();		
	}
	
	/**
	 * Without a stage, as during initialize, nothing is set; afterInit and EndProgress call this
	 * again later.
	 */
	protected void updateTitle() {
		if(getStage() == null) return;
		
		StudyModel smo = Seg3DSet.getInstance().getStudyModel();
		if(smo == null) {
			Platform.runLater( () -> getStage().setTitle("ABUS 3D"));
			return;
		}
  		// The title shows the patient's full name and ID from the set's study model, for example
  		// ABUS 3D - name (id).
  		String strTitle = String.format("ABUS 3D - %s (%s)",  smo.getFullPatientName(), smo.getPid());
  		Platform.runLater( () -> getStage().setTitle(strTitle));
	}
}

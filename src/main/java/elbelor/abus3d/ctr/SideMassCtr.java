/*
 * Side-panel controller for editing the 3D mass segmentations of the current Seg3D, which it reads
 * from the Seg3DSet singleton on each call instead of holding it. Add, append and edit toggles
 * switch the global StageModeMgr mode: SGA for drawing, SGE for editing and SEL otherwise. After
 * each switch, updateCellMPR and updateToggleButton bring the MPR cell and the buttons back in
 * line with that mode. The list view shows the Seg3D's items, and selecting a row makes that item
 * current. Other handlers open the property and report windows and save or load the segmentation
 * set as JSON, remembering the last folder in Config.
 */
package elbelor.abus3d.ctr;

import java.io.File;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.abus3d.vm.LayoutCellMpr3d;
import elbelor.ams.AmGlobal;
import elbelor.cmn.Config;
import elbelor.cmn.SegKey;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.StudyModel;
import elbelor.util.ui.JavaFXUtil;
import elbelor.vm.StageModeMgr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SideMassCtr extends MyFxController {
	protected Logger		log			= LoggerFactory.getLogger(this.getClass());
	
    @FXML
    private ListView<Seg3DItem> fxMassList;
    @FXML
    private ToggleButton fxToggleAppend;
    @FXML
    private Button btnProperty;
    @FXML
    private ToggleButton fxToggleAdd;
    @FXML
    private Button btnCapture3D;
    @FXML
    private ToggleButton fxToggleEdit;   
	@FXML
	private Button onToggleAdd;	
	/**
	 * Kept so updateMassList can detach the old listener before binding a new one; otherwise every
	 * refresh would add another listener, and each would call setCurItem on a selection change.
	 */
	private ChangeListener<Seg3DItem> massListListener;
    
    /**
     * Clicking the row that is already selected fires no selectedItemProperty change, so this
     * handler is what pushes the clicked item to the Seg3D in that case; with no selection the
     * index is -1 and is passed on as is.
     */
    @FXML
    public void onSegListClicked() {    	
        int selIdx = fxMassList.getSelectionModel().getSelectedIndex();        
        Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();        
        seg.ifPresent( s-> {	
        	Seg3DItem item = s.getItem(selIdx);
            s.setCurItem_force(item);    
        });
    } 
    
	@FXML
	void onToggleAdd() {
		if (fxToggleAdd.isSelected()) { // 신규 curve 등록
			// Fills an empty list first, so the view shows the Seg3D's items and carries the
			// selection listener before the new item is created.
			if ( fxMassList.getItems().isEmpty())
				updateMassList();
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SGA);
			AmGlobal.getInstance().setAmShape(AmGlobal.AM_SHAPE.LINE4SEG3D);
            Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();                   
            seg.ifPresent( s-> {	
            	Seg3DItem item = s.addNew();
                s.setCurItem(item, true);
            	s.getDisplay().segAppendStart();
            });
		}
		else {		
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
            Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();                   
            seg3d.ifPresent( s-> s.getDisplay().segAppendDone());	
		}
			
		updateCellMPR();
		// The mode is now SGA or SEL, so updateToggleButton either leaves the add toggle on or
		// clears both add and append.
		updateToggleButton();
	}
	  
	@FXML
	void onBtnRemove() {		
		Optional<Seg3D> seg  = Seg3DSet.getInstance().getCur();   
		seg.ifPresent( s-> {			
			// Passes every selected item, although the list is set to single selection; the
			// current item and the mode are only changed when Remove reports success.
			if ( s.Remove( fxMassList.getSelectionModel().getSelectedItems() ) ) {
				// The selected item is read again after Remove, so the current item follows
				// whatever the list selects now, which may be null.
				s.setCurItem_force( fxMassList.getSelectionModel().getSelectedItem() );
				
				StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
				updateToggleButton();
				updateCellMPR();		
			}
		});
	}
	
	@FXML
	void onToggleEdit() {
		
		// setSelected alone does not fire a toggle's action handler, so the add and append
		// handlers are called directly to run their off paths (SEL mode and segAppendDone); the
		// edit mode is set after them because those paths reset the mode to SEL.
		if (fxToggleAdd.isSelected()) {
			fxToggleAdd.setSelected(false);
			onToggleAdd();
		}
		if (fxToggleAppend.isSelected()) {
			fxToggleAppend.setSelected(false);
			onToggleAppend();
		}			
		if (fxToggleEdit.isSelected())
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SGE);
		else {			
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
		}
		
		updateCellMPR();
		updateToggleButton();
	} 
	
	@FXML
	void onToggleAppend() {
		if (fxToggleAppend.isSelected()) {
			if ( fxMassList.getItems().isEmpty())
				updateMassList();
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SGA);
			AmGlobal.getInstance().setAmShape(AmGlobal.AM_SHAPE.LINE4SEG3D);
                    
            Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();                   
            seg.ifPresent( s-> {
            	// Appending needs an existing current item; without one the toggle and mode are
            	// reverted, and the return leaves only the lambda, so the MPR and toggle updates
            	// below still run.
            	if ( s.getCurItem() == null ) {
            		fxToggleAppend.setSelected(false);
            		StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
            		return;
            	}
            	
            	s.getDisplay().segAppendStart();
            });
		}
		else {
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
            Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();                   
            seg3d.ifPresent( s-> s.getDisplay().segAppendDone());	
		}
			
		updateCellMPR();
		updateToggleButton();
	}
    
    
    
	@FXML
	void onCapture3D() {
        Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();                   
        seg.ifPresent( s-> {
        	// Only a true result from capture3D shows the confirmation; false shows nothing.
        	if (s.capture3D()) {
    			MyFxAlert.showConfirmBox("Capture 3D cell", "done");
        	}
        });
	}
	
    
    
    
	@FXML
	void onProperty() {
		final URL dlgCssUrl = getClass().getResource("/dialogbox.css");

		Stage Pop3DSegPropertyStg = new Stage();
		Pop3DSegPropertyStg.setTitle("Breast3D Mass Property");
		Pop3DSegPropertyStg.initOwner(JavaFXUtil.getFocusedWindow());
		
		URL url = this.getClass().getResource("/ico/Pregnant_Icon_64.png");
	    if (url != null) {
			Pop3DSegPropertyStg.getIcons().add(new Image(url.toExternalForm()));
	    } 
	    else {
	        // A missing icon only logs a warning; the window still opens without it.
	        log.warn("Icon resource not found: /ico/Pregnant_Icon_64.png");
	    }  

		URL Pop3DSegPropertyFxml = this.getClass().getResource("/vw/Pop3DSegProperty.fxml");
		
		Pop3DSegPropertyController popBreast3DSegmentCtr = (Pop3DSegPropertyController) MyFxSceneController.create(
				Pop3DSegPropertyFxml, 
				Pop3DSegPropertyStg, 0, 0, dlgCssUrl, false
				);
		
		popBreast3DSegmentCtr.afterInit();

		// showAndWait blocks until the property window closes, so the list refresh, MPR update and
		// autoCapture below see the edited properties.
		Pop3DSegPropertyStg.showAndWait();
	
		// Reloading the list picks up items whose names were changed in the dialog.
		updateMassList();
		updateCellMPR();
        Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();                   
        seg.ifPresent( s-> {
        		s.autoCapture();
        });
	}
	
	
	@FXML
	void onReport() {
		StudyModel sm = Seg3DSet.getInstance().getStudyModel();
		// Reports need a loaded study; without one the error is shown through the owner
		// controller, if there is one, and nothing opens.
		if ( sm == null) {
			Abus3DCtr mainCtr = (Abus3DCtr) getOwnerController();
			if ( mainCtr != null)
				mainCtr.ShowInformation(Alert.AlertType.ERROR, "Load the DICOM files first");
			return;			
		}		
				
		final URL dlgCssUrl = getClass().getResource("/reportview.css");

		Stage Pop3DSegReportStg = new Stage();
		Pop3DSegReportStg.setTitle("Breast3D Report");
		Pop3DSegReportStg.initOwner(JavaFXUtil.getFocusedWindow());
		
		URL url = this.getClass().getResource("/ico/Pregnant_Icon_64.png");
	    if (url != null) {
			Pop3DSegReportStg.getIcons().add(new Image(url.toExternalForm()));
	    } 
	    else {
	        log.warn("Icon resource not found: /ico/Pregnant_Icon_64.png");
	    }  

		URL Pop3DSegReportFxml = this.getClass().getResource("/vw/Pop3DSegReport.fxml");
		
		Pop3DSegReportController pop3DSegReportCtr = (Pop3DSegReportController) MyFxSceneController.create(
				Pop3DSegReportFxml, 
				Pop3DSegReportStg, 0, 0, dlgCssUrl, false
				);
		if ( pop3DSegReportCtr ==null)
			return;
		
		pop3DSegReportCtr.afterInit();
		pop3DSegReportCtr.makePatientModel( sm );
		
		Pop3DSegReportStg.setMaximized(true);
		// show() does not block, so the method returns while the report stays open; cleanup is
		// left to the hidden handler.
		Pop3DSegReportStg.show();		
		
		// Registering after show() still works, because the window can only be closed after this
		// handler has returned to the event loop.
		Pop3DSegReportStg.setOnHidden( e -> {
			// 보고서 창이 닫힐 때..			
			pop3DSegReportCtr.onClose();
		});		
	}
	
	@FXML
	void onSaveSeg3D() {
		StudyModel sm = Seg3DSet.getInstance().getStudyModel();
		if ( sm == null) {
			
			Abus3DCtr mainCtr = ((Abus3DCtr) getOwnerController());
			if (mainCtr != null )
				mainCtr.ShowInformation(Alert.AlertType.ERROR, "Load the DICOM files first");			
			return;
		}
		
        Config cfg = Config.getInstance();
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save file");
		FileChooser.ExtensionFilter stlFileFilter = new FileChooser.ExtensionFilter("JSon File", "*.json");
		fileChooser.getExtensionFilters().add(stlFileFilter);
		fileChooser.setSelectedExtensionFilter(stlFileFilter);

		// The default file name is built from the study instance UID, for example
		// SEG3D_<uid>.json.
		fileChooser.setInitialFileName("SEG3D_" + sm.getStdinstuid() + ".json");
		// The remembered folder is used only when it is set and still exists on disk.
		if ( !cfg.getString("abus3d/lastpath/seg3d", "").isBlank() ) {
			File f = new File( cfg.getString("abus3d/lastpath/seg3d", "") );
			if ( f.exists() )
				fileChooser.setInitialDirectory( f );		
		}
		
		File selectedFile = null;
		try {
			selectedFile = fileChooser.showSaveDialog(JavaFXUtil.getFocusedWindow());
		} catch (IllegalArgumentException ex) { // 유효하지 않은 filepath가 쓰여진 경우..
			log.trace("fileChooser.showSaveDialog : " + ex.getMessage());
			ex.printStackTrace();
			fileChooser.setInitialDirectory(null);
			selectedFile = fileChooser.showSaveDialog(JavaFXUtil.getFocusedWindow());
		}
		
		// A null file means the user cancelled, so nothing is written.
		if (selectedFile != null) {
			boolean result = Seg3DSet.getInstance().Save(selectedFile.getAbsolutePath());
			if (result ) {
				// Config is written only when the folder differs from the stored one, so repeated
				// saves to the same folder do not rewrite it.
				if ( !cfg.getString("abus3d/lastpath/seg3d", "").equals(selectedFile.getParentFile().getPath())) {
					cfg.setString( "abus3d/lastpath/seg3d", selectedFile.getParentFile().getPath() );
					cfg.Save(null);	
				}
				
		        MyFxAlert.showMsgBox("Save OK!", MyFxAlert.NORMAL_WAIT);
		        
			}
			else {
		        MyFxAlert.showErrBox("Save Failed." );
			}
	
		}
	}	
	
	@FXML
	void onLoadSeg3D() {
		StudyModel sm = Seg3DSet.getInstance().getStudyModel();
		if ( sm == null) {
			Abus3DCtr mainCtr = ((Abus3DCtr) getOwnerController());
			if (mainCtr != null )
				mainCtr.ShowInformation(Alert.AlertType.ERROR, "Load the DICOM files first");			
			return;
		}
		
        Config cfg = Config.getInstance();
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save file");
		FileChooser.ExtensionFilter stlFileFilter = new FileChooser.ExtensionFilter("JSon File", "*.json");
		fileChooser.getExtensionFilters().add(stlFileFilter);
		fileChooser.setSelectedExtensionFilter(stlFileFilter);

		fileChooser.setInitialFileName("SEG3D_" + sm.getStdinstuid() + ".json");
		if ( !cfg.getString("abus3d/lastpath/seg3d", "").isBlank() ) {
			File f = new File( cfg.getString("abus3d/lastpath/seg3d", "") );
			if ( f.exists() )
				fileChooser.setInitialDirectory( f );		
		}
		
		File selectedFile = null;
		try {
			selectedFile = fileChooser.showOpenDialog(JavaFXUtil.getFocusedWindow());
		} catch (IllegalArgumentException ex) { // 유효하지 않은 filepath가 쓰여진 경우..
			log.trace("fileChooser.showOpenDialog : " + ex.getMessage());
			ex.printStackTrace();
			fileChooser.setInitialDirectory(null);
			selectedFile = fileChooser.showOpenDialog(JavaFXUtil.getFocusedWindow());
		}
		
		if (selectedFile != null) {
			// Same chooser setup and folder handling as onSaveSeg3D, but with an open dialog;
			// after a successful load, the list, MPR cell and toggles are refreshed before the
			// message.
			boolean result = Seg3DSet.getInstance().Load(selectedFile.getAbsolutePath());
			if (result ) {
				updateMassList();
				updateCellMPR();
				updateToggleButton();
				
				if ( !cfg.getString("abus3d/lastpath/seg3d", "").equals(selectedFile.getParentFile().getPath())) {
					cfg.setString( "abus3d/lastpath/seg3d", selectedFile.getParentFile().getPath() );
					cfg.Save(null);	
				}
				
		        MyFxAlert.showMsgBox("Load OK!", MyFxAlert.NORMAL_WAIT);
			}
			else {
		        MyFxAlert.showErrBox("Load Failed." );
			}
		}
	}	

	

    
	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	@Override
	public void afterInit() {
	}    
	
	/**
	 * Refreshes the list and toggles every time the panel is shown, since the current Seg3D or
	 * mode may have changed while it was hidden.
	 */
	public void onShow() {
		log.trace("sideMassCtr - show");
		updateMassList();
		updateToggleButton();
	}
	
	
	protected void updateMassList() {
        Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();                   
        seg.ifPresent( s-> {
        	// Remembered so that the same row index can be selected again after the items are
        	// replaced.
        	int nPrevSelected = fxMassList.getSelectionModel().getSelectedIndex();
        	if ( massListListener != null )
        		fxMassList.getSelectionModel().selectedItemProperty().removeListener(massListListener);
    		// Cleared after the listener is removed, so the reset does not send a null item to
    		// setCurItem.
    		fxMassList.getSelectionModel().clearSelection();
    		
    		fxMassList.setItems( s.getAllItems() ); // list 초기화
    		fxMassList.refresh();	// the same list again changes nothing, so renamed items would keep their old text
    		fxMassList.getSelectionModel().setSelectionMode( SelectionMode.SINGLE );
        	// The listener captures this Seg3D, so the list must be rebuilt through this method
        	// whenever the current Seg3D changes.
        	massListListener = (arg, oldVal, newVal) -> {
        		s.setCurItem(newVal, true);
        	};
        	fxMassList.getSelectionModel().selectedItemProperty().addListener(massListListener);
        	// Selecting after the listener is attached makes the remembered row the Seg3D's
        	// current item again, e.g. row 2 before the reload is reselected and passed to
        	// setCurItem.
        	fxMassList.getSelectionModel().select(nPrevSelected);
        });
	}	
	
	protected void updateToggleButton() {
		// Toggle states are derived from the mode, and setSelected does not fire the action
		// handlers, so this cannot loop back into onToggleAdd or onToggleAppend.
		if ( StageModeMgr.getInstance().getStageMode() != StageModeMgr.StageMode.SGA ) {
			fxToggleAdd.setSelected(false);
			fxToggleAppend.setSelected(false);
		}
		
		// Edit stays on exactly while the mode is SGE.
		fxToggleEdit.setSelected( StageModeMgr.getInstance().getStageMode() == StageModeMgr.StageMode.SGE );
		
		Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();                   
		seg3d.ifPresent( s-> s.getDisplay().updateSegEdit());
	}	
	
	public void setSelect( final int segID ) {
		// Runs later on the FX thread, so callers on any thread can use it, and it takes effect
		// after pending UI events.
		Platform.runLater( new Runnable() {

			@Override
			public void run() {
				Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();                   
				seg.ifPresent( s-> {
					
					// Maps the segment ID to its list position; for example, an ID found at order
					// 3 selects, scrolls to and focuses row 3.
					int idx = s.findOrder(segID);
					log.trace("PnSegSegListController::setSelect segID=" + segID + ", " + "Index(order)=" + idx);

					// During SGA drawing, or when the ID is not found (idx < 0), the selection is
					// cleared instead.
					if (StageModeMgr.getInstance().getStageMode() != StageModeMgr.StageMode.SGA && idx >= 0) { 
						fxMassList.getSelectionModel().clearAndSelect(idx);
						fxMassList.scrollTo(idx); // 선택된 curve가 보이도록 스크롤
						fxMassList.getFocusModel().focus(idx);
					}
					else
						fxMassList.getSelectionModel().clearSelection();        				
				});

			}
		});
	}
	
	boolean IsEditmode() {
		// Reads the toggle rather than the mode; both agree after updateToggleButton has run.
		return fxToggleEdit.isSelected();
	}	
	
	// cell이 보여지도록 설정 
	protected void updateCellMPR() {		
		// Looks up the layout cell for the current key on each call; when no cell exists for that
		// key, nothing happens.
		SegKey key = Seg3DSet.getInstance().getCurKey();
		LayoutCellMpr3d lcmp = Seg3DSet.getInstance().getLayoutCellMpr( key );
		if ( lcmp != null)
			lcmp.setSectionPos(-1, -1, -1);		
	}
	
	protected void redrawMPR() {
		// Same lookup as updateCellMPR, but redraws the cell instead of resetting its section
		// position.
		SegKey key = Seg3DSet.getInstance().getCurKey();
		LayoutCellMpr3d lcmp = Seg3DSet.getInstance().getLayoutCellMpr( key );
		if ( lcmp != null)
			lcmp.draw( true );
	}
	
}

/*
 * FXML controller for the 3D side panel. The camera buttons act on the 3D pane of the current
 * segment from the Seg3DSet singleton. Each of these handlers returns without effect when that
 * segment has no 3D pane. The check boxes and the choice box send visibility flags to the same
 * singleton. Default cameras are kept in a flat array of six doubles per view position. They are
 * saved to and loaded from the config key "mView/mpr/3d/defaultcamera" as one comma-separated
 * string.
 */
package elbelor.abus3d.ctr;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;

import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.abus3d.vm.LayoutCellMpr3d;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.util.core.NumberUtil;
import elbelor.vtk.MyFxVtkPane;

import vtk.vtkCamera;

public class Side3DCtr extends MyFxController {
	// 3D Default Camera Position & View up (6 values per view position)
	double[] camera_default = new double[Enums.MGViewPosition.values().length*6]; 
	double[] camera_pos = new double[]{ 50.6, -147.7, -181.5 };
	double[] camera_viewup = new double[]{ -0.0, -0.9, 0.4 };
	
    @FXML
    private ChoiceBox<String> fxcbView3D;
    @FXML
    private CheckBox fxCb3DCursorVisible;
    @FXML
    private CheckBox fxCbNavigatorVisible;
    @FXML
    private CheckBox fxCbOverlayTextVisible;
    

    /**
     * The six axis handlers all follow this pattern: they look up the current key, set a fixed
     * camera direction on its pane, then call updateImage on that pane.
     */
    @FXML
    void onCameraX() {
		SegKey key = Seg3DSet.getInstance().getCurKey();
		MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane( key );
		if( pane3d == null )	return;
		pane3d.setCamera( MyFxVtkPane.CameraDir.PX );
		pane3d.updateImage();
    }
    @FXML
    void onCameraRevX() {
		SegKey key = Seg3DSet.getInstance().getCurKey();
		MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane( key );
		if( pane3d == null )	return;
		pane3d.setCamera( MyFxVtkPane.CameraDir.NX );
		pane3d.updateImage();
    }
    @FXML
    void onCameraY() {
		SegKey key = Seg3DSet.getInstance().getCurKey();
		MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane( key );
		if( pane3d == null )	return;
		pane3d.setCamera( MyFxVtkPane.CameraDir.PY );
		pane3d.updateImage();
    }
    @FXML
    void onCameraRevY() {
		SegKey key = Seg3DSet.getInstance().getCurKey();
		MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane( key );
		if( pane3d == null )	return;
		pane3d.setCamera( MyFxVtkPane.CameraDir.NY );
		pane3d.updateImage();
    }
    @FXML
    void onCameraZ() {
		SegKey key = Seg3DSet.getInstance().getCurKey();
		MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane( key );
		if( pane3d == null )	return;
		pane3d.setCamera( MyFxVtkPane.CameraDir.PZ );
		pane3d.updateImage();
    }
    @FXML
    void onCameraRevZ() {
		SegKey key = Seg3DSet.getInstance().getCurKey();
		MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane( key );
		if( pane3d == null )	return;
		pane3d.setCamera( MyFxVtkPane.CameraDir.NZ );
		pane3d.updateImage();
    }

    @FXML
    void onCameraDefault() {
    	Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
    	seg.ifPresent( s -> {
			MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane( s.getSegKey() );
			if( pane3d == null )	return;
			
			Config cfg = Config.getInstance();
			// toDefaultCamera fills camera_default from the config. If the stored string is blank
			// or has the wrong count, every position gets the reset constants instead.
			setDefaultCameraReset();
			toDefaultCamera( cfg.getString( "mView/mpr/3d/defaultcamera", "" ) );
			// Only the six slots for the current segment's view position are applied to the
			// camera.
			double[] pos = getDefaultCameraPos( s.getSegKey().getType() );
			double[] viewup = getDefaultCameraViewup( s.getSegKey().getType() );
			pane3d.setCamera( pos, viewup );
			pane3d.updateImage();
    	});
    }

    @FXML
    void onCameraSetDefault() {
    	Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
    	seg.ifPresent( s -> {
			// When the user declines, the handler returns before the camera is read or anything is
			// written to the config.
			if( ! MyFxAlert.showConfirmBox("Set Camera position", "Save current 3D camera position and set default position?" ) )
				return;
			MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane( s.getSegKey() );
			if( pane3d == null )	return;
			// The position and view-up saved are those of the renderer's active camera at this
			// moment.
			vtkCamera cam = pane3d.getCanvas3D().GetRenderer().GetActiveCamera();
			double[] pos = cam.GetPosition();
			double[] viewup = cam.GetViewUp();
			// Only the current view position's six slots change. The saved string also writes
			// every other position as it stands in camera_default, loaded from the config first.
			Config cfg = Config.getInstance();
			toDefaultCamera( cfg.getString( "mView/mpr/3d/defaultcamera", "" ) );
			setDefaltCamera( s.getSegKey().getType(), pos, viewup );
			
			cfg.setString( "mView/mpr/3d/defaultcamera", fromDefaultCamera() );
			cfg.Save(null);
    	});
    }

    @FXML
    void onCameraNipplePos() {
    	Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
    	seg.ifPresent( s -> {
			MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane( s.getSegKey() );
			if( pane3d == null )	return;
			vtkCamera cam = pane3d.getCanvas3D().GetRenderer().GetActiveCamera();
			double[] viewup = cam.GetViewUp();
			// The nipple position is used both as the MPR section point and as the new camera
			// position. The view-up is taken from the current camera, so the roll stays the same
			// before the zoom by 2.0.
			double pos[] = s.getNipplePos();
			
			LayoutCellMpr3d layoutMpr = Seg3DSet.getInstance().getLayoutCellMpr( s.getSegKey() );
			if(layoutMpr != null )
				layoutMpr.setSectionPos(pos[0], pos[1], pos[2]);	// MPR eco section
			
			// Camera rotate
			double[] rotate = new double[]{0.0, 0.0, -90.0};
			if( s.getSegKey().getType() == Enums.MGViewPosition.RCC || s.getSegKey().getType() == Enums.MGViewPosition.RMLO )
				rotate[1] = 180.0;
			if( s.getSegKey().getType() == Enums.MGViewPosition.LAP || s.getSegKey().getType() == Enums.MGViewPosition.RAP )
				rotate[2] = 0.0;
			pane3d.setCamera( pos, viewup );
			pane3d.zoomCamera(2.0);
			pane3d.updateImage();
    	});
    }

    @FXML
    void onChange3DCursorVisible(ActionEvent event) {
		// The event source is the check box wired to this handler in FXML; its selected state is
		// copied to the singleton as it is.
		CheckBox cb = (CheckBox) event.getSource();
		if( cb != null ) {
			Seg3DSet.getInstance().setVisible3DCursor(cb.isSelected());
		}
    }

    @FXML
    void onChangeNavigatorVisible(ActionEvent event) {
		CheckBox cb = (CheckBox) event.getSource();
		if( cb != null ) {
			Seg3DSet.getInstance().setVisibleNavigator(cb.isSelected());
		}
    }

    @FXML
    void onChangeOverlayTextVisible(ActionEvent event) {
		CheckBox cb = (CheckBox) event.getSource();
		if( cb != null ) {
			Seg3DSet.getInstance().setVisibleOverlayText(cb.isSelected());
		}
    }
    
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// 3D display
		fxcbView3D.setItems( FXCollections.observableArrayList( "Volume & Model", "Volume Only", "Model Only" ) );
		// The first choice is selected when both flags are set, otherwise volume only or model
		// only; when neither is set, no value is selected.
		if( Seg3DSet.getInstance().getVisibleVolume() && Seg3DSet.getInstance().getVisibleModel() )
			fxcbView3D.setValue( fxcbView3D.getItems().get(0) );	// Volume & Model
		else if( Seg3DSet.getInstance().getVisibleVolume() )
			fxcbView3D.setValue( fxcbView3D.getItems().get(1) );	// Volume Only
		else if( Seg3DSet.getInstance().getVisibleModel() )
			fxcbView3D.setValue( fxcbView3D.getItems().get(2) );	// Model Only
		// The listener is added after the initial value is set, so that value is not written back.
		// Index 0 sets both flags true, 1 only volume, 2 only model, and -1 (no selection) sets
		// both false.
		fxcbView3D.getSelectionModel().selectedIndexProperty().addListener( (obsv, ov, lv ) -> {
			Seg3DSet.getInstance().setVisibleVolume( lv.intValue()==0 || lv.intValue()==1 );
			Seg3DSet.getInstance().setVisibleModel( lv.intValue()==0 || lv.intValue()==2 );
		});
		fxCb3DCursorVisible.setSelected( Seg3DSet.getInstance().getVisible3DCursor() );
		fxCbNavigatorVisible.setSelected( Seg3DSet.getInstance().getVisibleNavigator() );
		fxCbOverlayTextVisible.setSelected( Seg3DSet.getInstance().getVisibleOverlayText() );
	}

	@Override public void afterInit() {
	}
	
	
	/**
	 * The asserts run only when assertions are enabled; with them disabled, a shorter array throws
	 * ArrayIndexOutOfBoundsException while reading.
	 */
	public void setDefaltCamera(Enums.MGViewPosition type, double[] pos, double[] viewup) {
		assert( pos!=null && pos.length==3);
		assert( viewup!=null && viewup.length==3);
		camera_default[type.ordinal()*6 + 0] = pos[0];
		camera_default[type.ordinal()*6 + 1] = pos[1];
		camera_default[type.ordinal()*6 + 2] = pos[2];
		camera_default[type.ordinal()*6 + 3] = viewup[0];
		camera_default[type.ordinal()*6 + 4] = viewup[1];
		camera_default[type.ordinal()*6 + 5] = viewup[2];
	}
	public double[] getDefaultCameraPos(Enums.MGViewPosition type) {
		// The literal values are all overwritten by the three slots read below.
		double[] pos = new double[]{ 50.6, -147.7, -181.5 };
		pos[0] = camera_default[type.ordinal()*6 + 0];
		pos[1] = camera_default[type.ordinal()*6 + 1];
		pos[2] = camera_default[type.ordinal()*6 + 2];
		return pos;
	}
	public double[] getDefaultCameraViewup(Enums.MGViewPosition type) {
		double[] viewup = new double[]{ -0.0, -0.9, 0.4 };
		viewup[0] = camera_default[type.ordinal()*6 + 3];
		viewup[1] = camera_default[type.ordinal()*6 + 4];
		viewup[2] = camera_default[type.ordinal()*6 + 5];
		return viewup;
	}
	
	/**
	 * Every view position receives the same six constants, so after a reset all positions share
	 * one camera.
	 */
	public void setDefaultCameraReset() {
		for(int type=0; type<Enums.MGViewPosition.values().length; type++) {
			camera_default[type*6 + 0] =  206.8;	// pos.x
			camera_default[type*6 + 1] =  -230.3;	// pos.y
			camera_default[type*6 + 2] =  -74.8;	// pos.z
			camera_default[type*6 + 3] =  -0.1;		// viewup.x
			camera_default[type*6 + 4] =  -0.7;		// viewup.y
			camera_default[type*6 + 5] =  0.7;		// viewup.z
		}
	}
	/**
	 * Writes all six values per position in index order; with N view positions the string holds 6N
	 * numbers.
	 */
	private String fromDefaultCamera() {
		StringJoiner sj = new StringJoiner(",");
		for(int n=0; n<camera_default.length; n++) {
			sj.add( Double.toString( camera_default[n] ) );
		}
		return sj.toString();
	}
	/**
	 * Returns false and resets the whole array when the string is blank or the count differs from
	 * positions times six. So one missing value discards every stored position, not just one. Each
	 * remaining entry is converted through NumberUtil.safeCastDouble.
	 */
	private boolean toDefaultCamera(String data) {
		if( data == null || data.isBlank() ) {
			setDefaultCameraReset();
			return false;
		}
		String[] datas = data.split(",");
		if(datas.length != Enums.MGViewPosition.values().length*6) {
			setDefaultCameraReset();
			return false;
		}
		for( int n=0; n<datas.length; n++) 
			camera_default[n] = NumberUtil.safeCastDouble(datas[n]);
		
		return true;
	}
}

package elbelor.abus3d.seg3d;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Pos;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

import elbelor.abus3d.vm.LayoutViewModel3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.cmn.Enums.MGViewPosition;
import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.StageModeMgr;
import elbelor.vm.StageModeMgr.StageMode;
import elbelor.vm.ViewportMpr.MPRPLANE;
import elbelor.vtk.MyFxVtkNaviMarker;
import elbelor.vtk.MyFxVtkPane;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkCleanPolyData;
import vtk.vtkCursor3D;
import vtk.vtkImageBlend;
import vtk.vtkImageData;
import vtk.vtkMatrix4x4;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkProp3D;
import vtk.vtkProperty;
import vtk.vtkSTLReader;
import vtk.vtkTransform;
import vtk.vtkTransformPolyDataFilter;

/**
 * Seg3D holds the 3d segmentation items of one view (nipple, masses, breast model)
 * and their display settings.
 */
public class Seg3D
{
	/**
	 * breast model opacity
	 */
	public static final double MODEL_OPACITY = 0.4;
	/**
	 * breast model color
	 */
	public static final double[] MODEL_COLOR = new double[] {0.909, .745, 0.674};

	/**
	 *  breast model back color
	 */
	public static final double[] MODEL_BACKCOLOR = new double[] { 0.529, 0.403, 0.353 };
	
	/**
	 * nipple opacity
	 */
	public static final double NIPPLE_OPACITY = 1.0;
	
	/**
	 *  nipple back color
	 */
	public static final double[] NIPPLE_BACKCOLOR = new double[] { 0.529, 0.403, 0.353 };

	
	// navigation marker
	private final MyFxVtkNaviMarker navi = new MyFxVtkNaviMarker();

	/**
	 * sync position cursor 
	 */
	private final vtkCursor3D cursor = new vtkCursor3D();
	
	private final vtkActor cursorActor = new vtkActor();

	// next segmentation ID
	private final AtomicInteger newID = new AtomicInteger(1);

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	protected ObservableList<Seg3DItem> items = FXCollections.observableArrayList();

	// current segmentation item
	Seg3DItem curItem = null;
	
	/**
	 * key of the view this segmentation set belongs to
	 */
	SegKey key = SegKey.EMPTY;

	/**
	 * ViewModel 
	 */
	LayoutViewModel3d layout = null;
	
	/**
	 *  nipple 3d pos
	 */
	double[] nipplePos = null;
	
	/**
	 * the breast bound
	 */
	double[] breastBound =null;
	
	/**
	 * pos of Axilla, used in MLO views
	 */
	double[] axillaPos = null;
	
	//nipple, nipple actor
	Seg3DItem nipple = newNipple();
	
	/**
	 * breast model
	 */	
	vtkPolyData modelBreast = new vtkPolyData();
	vtkActor breastModelActor = new vtkActor();
	
	/**
	 * this is how it is displayed on the MPR panels
	 */	
	Seg3DDisplay seg3dDisplay = null;

	/**
	 * create a segmentation viewer.
	 */
	public Seg3D(SegKey key)
	{
		this.key = key;

		// The display keeps the key given here; setSegKey later changes only this object's key.
		seg3dDisplay = new Seg3DDisplay(key);
		getNavigator().updateType(key.getType());
		

		// Unpickable so picks only reach mass actors.
		breastModelActor.PickableOff();
		
		
		// AllOff then AxesOn leaves only the three axis lines of the cursor.
		cursor.AllOff();
		cursor.AxesOn();
		vtkPolyDataMapper mapper = new vtkPolyDataMapper();
		mapper.SetInputConnection(cursor.GetOutputPort());
		cursorActor.SetMapper(mapper);
		cursorActor.GetProperty().SetColor(0.5,0.5,0.5);
		
		
	}

	/**
	 * return current segmentation object
	 * @return
	 */
	public Seg3DItem getCurItem() {
		return this.curItem;
	}
	

	/**
	 * atomically increment get
	 */
	private int getNewSegmentID() 
	{
		// The counter alone can lag behind IDs already in the list, so the result is checked
		// against the largest existing ID. Example: with the counter at 1 and items with IDs 3 and
		// 5, this returns 6 and the counter moves on to 7. IDs below the largest one are never
		// reused.
		int newIndex = this.newID.getAndIncrement();
		Optional<Seg3DItem> maxIndex = this.items.stream().max(Comparator.comparingInt(Seg3DItem::getSegID));
		if (maxIndex.isPresent())
			if (newIndex <= maxIndex.get().getSegID()) {
				// the ID may already be in use; continue after the largest existing one
				this.newID.set(maxIndex.get().getSegID() + 1);
				newIndex = this.newID.getAndIncrement();
			}
		return newIndex;
	}

	/**
	 * @return true if the SegKey is not EMPTY
	 */
	public boolean isValidSegKey()
	{
		return !this.getSegKey().equals(SegKey.EMPTY);		
	}
	
	/**
	 * Checks that the SegKey is valid and the 3d pane is attached to the layout's pane.
	 * 
	 * @return
	 */
	public boolean isValid() {
		if (!isValidSegKey())
			return false;
		if (this.getLayoutViewModel() == null)
			return false;
		AnchorPane mainApn = this.getLayoutViewModel().getApn();
		if (mainApn == null)
			return false;
		MyFxVtkPane pn3d = Seg3DSet.getInstance().get3DPane(this.getSegKey());
		if (pn3d == null)
			return false;
		// The pane must be a direct child of the layout's AnchorPane.
		return mainApn.getChildren().contains(pn3d);
	}
	
	public boolean isDataExist()
	{
		return this.items.size() != 0;
	}
	
	/**
	 * Sets the current item. Outside the SGE/SGA stages the MPR section is moved
	 * to the center of the item's segmentation.
	 * 
	 * @param item
	 */
	public void setCurItem_force(Seg3DItem item)
	{
		this.curItem = item;
		// curItem is already assigned, so in the SGE and SGA stages the item still becomes
		// current; only the section move is skipped.
		if (StageModeMgr.getInstance().getStageMode() == StageMode.SGE || StageModeMgr.getInstance().getStageMode() == StageMode.SGA)
			return;
		if (item == null)
			return;
		else if (item.getSegmentation() == null)
			return;
		else if (item.getSegmentationActor() == null)
			return; 
		
		// move cursor
		LayoutCellMprBase lmpr = Seg3DSet.getInstance().getLayoutCellMpr(getSegKey());
		if (lmpr != null) {
			double[] center = item.getSegmentation().GetCenter();
			lmpr.setSectionPos(center[0], center[1], center[2]);
		}		
	}
	
	/**
	 * Sets the current item only if it differs from the present one.
	 * 
	 * @param item
	 * @param fromEvent true if the update is from event.
	 */
	public void setCurItem(Seg3DItem item, boolean fromEvent) {
		// Compared by reference; passing the current item again does nothing, while
		// setCurItem_force always moves the section.
		if (this.curItem == item)
			return;
		setCurItem_force(item);
	}
	

	/**
	 * get navigator
	 */
	public MyFxVtkNaviMarker getNavigator() {
		return this.navi;
	}
	
	public vtkCursor3D getCursor()
	{
		return this.cursor;
	}

	public vtkActor getCursorActor()
	{
		return this.cursorActor;
	}
	public Seg3DDisplay getDisplay() {
		return this.seg3dDisplay;
	}

	public LayoutViewModel3d getLayoutViewModel() {
		return this.layout;
	}
	
	/**
	 * set the view model and read the private tags of its current viewport
	 * @param vm
	 */
	public void setLayoutViewModel(LayoutViewModel3d vm) {
		this.layout = vm;
		if (vm != null) {
			IFinalViewport ivp = vm.getIvpCur();
			// Tags are read only when the current viewport is a ViewportMpr3d.
			if (ivp instanceof ViewportMpr3d) {
				((ViewportMpr3d)ivp).readMammuS2PrivateTags(this);
			}
		}
	}

	public int size() {
		return this.items.size();
	}

	/**
	 * return all items.
	 */
	public ObservableList<Seg3DItem> getAllItems() {
		return this.items;
	}
	
	/**
	 * get indexed item
	 */
	public Seg3DItem getItem(int nOrder) {
		// Out-of-range indices return null instead of throwing.
		if (nOrder < 0 || nOrder >= items.size()) {
			log.trace("Seg3DItem::getItem failed. nOrder ({} <= {} < {} is out of range", 0, nOrder, items.size());
			return null;
		}
		return items.get(nOrder);
	}

	/**
	 * find the Item with the specified segID
	 */
	public Seg3DItem findItem(int segID)
	{
		FilteredList<Seg3DItem> find = this.items.filtered( (x) -> x.getSegID() == segID);
		if (find.isEmpty())
			return null;
		return find.get(0);
	}

	/**
	 * find the item order.
	 * @param segID
	 * @return -1 if not found
	 */
	public int findOrder(int segID)
	{
		OptionalInt result = IntStream.range(0,this.items.size())
		  .filter(i -> this.items.get(i).getSegID() == segID)
		  .findFirst();
		if (result.isEmpty())
			return -1;
		return result.getAsInt();
	}
	
	/** The nipple item: ID 0, yellow, never picked. */
	private Seg3DItem newNipple()
	{
		Seg3DItem item = new Seg3DItem(this, 0, "nipple");
		item.setSegmentationColor(Color.YELLOW);
		item.getSegmentationActor().PickableOff();
		return item;
	}

	/**
	 * remove all. and reset newID.
	 */
	public void clear()
	{
		getDisplay().detachSegEdit();
		
		items.clear();
		curItem = null;
		// The nipple is replaced by a new item with ID 0; nipplePos and breastBound keep their
		// values.
		nipple = newNipple();
		axillaPos = null;
		// After clear the next mass gets ID 1 again.
		newID.set(1);
		
		ViewportMpr3d vmp = Seg3DSet.getInstance().getViewportMpr(this.getSegKey());
		if (vmp != null) {
			vmp.readMammuS2PrivateTags(this);
		
			MyFxVtkPane pane3d = vmp.get3DPane();
			if (pane3d != null)
				pane3d.clearAllActor();
		}
		
	}

	/**
	 * Add new Segmentation and its actor to the 3d pane
	 * @return
	 */
	public Seg3DItem addNew() {
		int segID = getNewSegmentID();
		// "%02d" pads to two digits: ID 7 gives "Mass 07", ID 123 gives "Mass 123".
		Seg3DItem newone = new Seg3DItem(this, segID, String.format("Mass %02d", segID));
		items.add(newone);
		
		MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane(getSegKey());
		if (pane3d != null) {
			ViewportMpr3d vmp = Seg3DSet.getInstance().getViewportMpr(getSegKey());
			// The actor is added only when the viewport found for this key reports the same key;
			// the item joins the list either way.
			if (vmp != null && vmp.getSegKey().equals(this.getSegKey()))
				vmp.get3DPane().addActor(newone.getSegmentationActor());
		}

		return newone;
	}

	/**
	 * Removes the first item of the given set.
	 * @param itemset
	 * @return
	 */
	public boolean Remove(ObservableList<Seg3DItem> itemset) {
		if (itemset.isEmpty())
			return false;
		Seg3DItem item = itemset.get(0);
		
		//remove the 3d view
		MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane(getSegKey());
		pane3d.removeActor(item.getSegmentationActor());
		
		return Remove(item);
	}	
	public boolean Remove(Seg3DItem item)
	{
		//remove the 3d view
		MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane(getSegKey());
		// Needs a 3D pane registered for this key, since it is used without a null check.
		pane3d.removeActor(item.getSegmentationActor());
		
		if (item.equals(this.curItem))
			this.curItem = null;
		// Removes every element equal to item by equals, not just the first.
		return this.items.removeIf(x -> item.equals(x));// only works for hashcode / equal
	}
	
	/**
	 * Makes the item owning the picked actor the current item.
	 * @param pickedActor
	 */
	public void pickFromEvent(vtkActor pickedActor)
	{
		if (pickedActor == null)
			return; 

		// picking is disabled in the SGA stage
		if (StageModeMgr.getInstance().getStageMode() == StageMode.SGA)
			return; // prohibited. 
		
		// Matched by actor identity among the mass items only; the nipple is not in items, and it
		// and the breast model are made unpickable in the constructor.
		Optional<Seg3DItem> item = this.items.stream().filter( a -> a.getSegmentationActor() == pickedActor).findAny();
		if (item.isEmpty())
			return;
		else
			this.setCurItem_force(item.get());
	}
	
	/**
	 * apply mask
	 * param pos 0-base
	 */
	public BufferedImage applyMask(MPRPLANE plane, int pos, vtkImageData volume) {
		// if volum is null
		if ((volume == null) || volume.GetNumberOfPoints() == 0)
			return null;

		vtkMatrix4x4 m = vtk3DUtil.CreateSliceMatrix(this.getSegKey().getType(), plane, pos, volume);
		vtkImageBlend blend = new vtkImageBlend();

		// get the data
		vtkImageData slicedata = vtk3DUtil.sliceImage(volume, m);
		if (slicedata == null)
			return null;
		// Input 0 is the slice at full opacity. Each non-empty mask is layered on top at 0.6,
		// nipple first, then items in list order, so later items cover earlier ones.
		blend.AddInputData(slicedata);
		blend.SetOpacity(0, 1.0);

		// get the mask
		// 0 : original
		vtkMatrix4x4 mmask = vtk3DUtil.CreateMaskMatrix(this.getSegKey().getType(), plane, pos, volume);
		vtkImageData bimaskdata = vtk3DUtil.sliceMask(nipple.getMask(), volume, mmask, nipple.getSegmentationColor());
		if (bimaskdata != null && bimaskdata.GetNumberOfPoints() > 0) {
			blend.AddInputData(bimaskdata);
			// The input just added is at index count - 1.
			blend.SetOpacity(blend.GetNumberOfInputs() - 1, 0.6);
		}
		
			
		// then the mask of every item
		for (int n = 0; n < items.size(); n++) {
			bimaskdata = vtk3DUtil.sliceMask(items.get(n).getMask(), volume, mmask,
					items.get(n).getSegmentationColor());

			if (bimaskdata != null && bimaskdata.GetNumberOfPoints() > 0) {
				blend.AddInputData(bimaskdata);
				blend.SetOpacity(blend.GetNumberOfInputs() - 1, 0.6);
			}
		}

		blend.Update();

		BufferedImage slice = vtk3DUtil.vtkImageData2BufferedImage(blend.GetOutput(), volume);
		return slice;
	}

	public SegKey getSegKey() {
		return this.key;
	}

	public void setSegKey(SegKey key) {
		this.key = key;
	}

	/**
	 * set the nipple pos to the center of the volume
	 * @param vol if null, the current volume is used
	 */
	public void setDefaultNipple(vtkImageData vol)
	{
		if (vol == null)
			vol = getVolume();
		if (vol != null) {
			double[] pos = vol.GetCenter();
			setNipplePos(pos, vol);
		}
	}

	/**
	 * initialize nipple mask 
	 * @param pos null or not 3 values resets the nipple pos
	 * @param vol
	 */
	public void setNipplePos(double[] pos, vtkImageData vol)
	{
		// reset
		if (pos == null || pos.length != 3) {
			// A null or wrong-length position clears the stored value but leaves the nipple actor
			// where it was.
			nipplePos = null;
			return;
		}

		// The copy keeps later changes to the caller's array out. It is stored even when the key
		// is invalid and the nipple is not placed.
		nipplePos = new double[] {pos[0],pos[1],pos[2]}; // deep copy
		
		// rotation depends on the view type:
		// RCC/RMLO are flipped around Y, AP views get no Z rotation, MLO views are tilted -45 degrees around X
		
		double[] rotate = new double[] {0.0,0.0,-90.0}; 
		
		// Angles by type: RCC gives (0, 180, -90), LAP and RAP give (0, 0, 0), and a type whose
		// isMLO() is true gets -45 added on X, so RMLO gives (-45, 180, -90).
		if (this.getSegKey().getType() == MGViewPosition.RCC || this.getSegKey().getType() == MGViewPosition.RMLO)
			rotate[1] = 180.0;
		if (this.getSegKey().getType() == MGViewPosition.LAP || this.getSegKey().getType() == MGViewPosition.RAP)
			rotate[2] = 0.0;
		
		if (this.getSegKey().getType().isMLO())
			rotate[0] -= 45; // -45 degree
		
		setNipplePos(pos,rotate,vol);
	}
	
	/**
	 * place the nipple with the given rotation angles
	 */
	protected void setNipplePos(double[] pos, double[] rotAngle, vtkImageData vol) {
		if (!isValidSegKey())
			return;
		this.nipple.setNipplePosition(pos,rotAngle,vol);
		this.nipple.getSegmentationActor().GetProperty().BackfaceCullingOff();
		this.nipple.getSegmentationActor().SetBackfaceProperty(new vtkProperty());
		this.nipple.getSegmentationActor().GetBackfaceProperty().SetColor(NIPPLE_BACKCOLOR);
		this.nipple.getSegmentationActor().GetBackfaceProperty().SetOpacity(1.0);
	}

	public double[] getNipplePos() {
		return this.nipplePos;
	}
	
	public vtkActor getNippleActor()
	{
		return this.nipple.getSegmentationActor();
	}
	
	
	public double[] getAxillaPos() {
		return this.axillaPos;
	}

	/**
	 * set axilla pos
	 * @param pos can be null; then nothing is changed
	 */
	public void setAxillaPos(double[] pos)
	{
		// Unlike setNipplePos, a null or wrong-length argument keeps the previous axilla position.
		if (pos == null || pos.length != 3) {
			return;
		}
		
		axillaPos = new double[] {pos[0],pos[1],pos[2]}; // deep copy
		
	}
	
	
	/**
	 * Load the breast model from an STL file. If the file name can't be set, the model is reset.
	 */
	public void setBreastModel(String strfilepath, double[] volumeCenter)
	{
		//Load the STL.
		vtkSTLReader reader = new vtkSTLReader();
		try {
			reader.SetFileName(strfilepath);
		} catch (Exception e) {
			e.printStackTrace();
			// reset, so no stale model remains
			modelBreast = new vtkPolyData();
			return;
		}
		
		reader.Update();
		
		modelBreast = reader.GetOutput();

		makeBreastModel(volumeCenter);
	}
	
	/**
	 * Transforms the loaded breast model into the volume's coordinates according to the view type,
	 * sets up the model actor and computes the breast bound.
	 * @param volCenter
	 * @return false if there is no model, the center is invalid or the view type is not supported
	 */
	protected boolean makeBreastModel(double[] volCenter)
	{
		if (modelBreast.GetNumberOfPoints() == 0)
			return false;
		if (volCenter == null || volCenter.length != 3)
			return false;
		
		double[] breastCenter = modelBreast.GetCenter();
	
		vtkTransform trans = new vtkTransform();
		trans.Identity();
		switch (this.getSegKey().getType())
		{
			case RMLO:
			case RCC:	{
				// Right side: x' = cx - x, y' = z, z' = cz - y, where (cx, cy, cz) is the volume
				// center and cy is not used. Example: model point (10, 20, 30) with center (100,
				// 50, 80) maps to (90, 30, 60).
				double[] rightElements = new double[] {
						-1.0, 0,0,volCenter[0],
						0, 0.0,1.0,0,
						0, -1.0,0.0, volCenter[2],
						0,0,0,1};
				trans.SetMatrix(rightElements); 
				break;
			}
			case LMLO:
			case LCC:	{
				// Left side: x' = cx + x, y' = z, z' = cz + y. The same point (10, 20, 30) with
				// center (100, 50, 80) maps to (110, 30, 100).
				double[] leftElements = new double[] {
						1.0, 0.0,0.0,volCenter[0],
						0, 0.0, 1.0, 0,
						0.0, 1.0,0.0, volCenter[2],
						0,0,0,1};
				trans.SetMatrix(leftElements); 
				break;
			}
			case RAP:	{
				// vtkTransform concatenates in pre-multiply mode by default, so points get the
				// last call first: RotateY(180), then RotateX(-90), then the translation.
				trans.Translate(volCenter[0], volCenter[1]*2,volCenter[2]);
				trans.RotateX(-90);				
				trans.RotateY(180);
				break;
			}
			case LAP: {
				// Applied to points in reverse order: rotate 180 around Y, shift by the model's
				// center Y, rotate -90 around X, then translate by (2cx, 2cy, cz). breastCenter is
				// taken from the model before any transform.
				trans.Translate(volCenter[0]*2, volCenter[1]*2, volCenter[2]);
				trans.RotateX(-90);
				trans.Translate(0,-breastCenter[1],0);
				trans.RotateY(180);
				break;
			}
			default:
				return false;
		}
		vtkTransformPolyDataFilter tf = new vtkTransformPolyDataFilter();
		tf.SetInputData(modelBreast);
		tf.SetTransform(trans);
		

		// STL stores each triangle with its own vertices; merging duplicates lets the normals be
		// shared across neighbouring triangles.
		vtkCleanPolyData cleanfilter = new vtkCleanPolyData();
		cleanfilter.SetInputConnection(tf.GetOutputPort());
		cleanfilter.Update();
		
		vtkPolyDataNormals skinNormals = new vtkPolyDataNormals();
		skinNormals.SetInputConnection(cleanfilter.GetOutputPort());
		// Auto-orientation makes the normals point outward consistently, which VTK only guarantees
		// for a closed, manifold surface.
		skinNormals.SetAutoOrientNormals(1);
		skinNormals.SetComputeCellNormals(1);
		skinNormals.SetComputePointNormals(1);
		skinNormals.SetFeatureAngle(60.0);		
		skinNormals.Update();

		vtkPolyDataMapper mapper = new vtkPolyDataMapper();
		mapper.SetInputConnection(skinNormals.GetOutputPort());
		breastModelActor.SetMapper(mapper);
		breastModelActor.GetProperty().SetColor(MODEL_COLOR);
		breastModelActor.GetProperty().SetOpacity(MODEL_OPACITY);
		breastModelActor.GetProperty().BackfaceCullingOff(); 
		breastModelActor.GetProperty().SetAmbient(0.8);
		breastModelActor.GetProperty().SetDiffuse(0.8); 
		breastModelActor.GetProperty().SetSpecular(0.8);
		breastModelActor.GetProperty().SetSpecularColor(1.0, 1.0, 1.0);
		breastModelActor.GetProperty().SetSpecularPower (20.0);
		breastModelActor.SetBackfaceProperty(new vtkProperty());
		breastModelActor.GetBackfaceProperty().SetColor(MODEL_BACKCOLOR);
		breastModelActor.GetBackfaceProperty().SetOpacity(MODEL_OPACITY);
	
		// The bound is read through the actor's mapper input, the transformed model, so it must
		// follow SetMapper above.
		this.breastBound = calcBreastBound();
		
		return true; 
	}
	

	/**
	 * null = not initialized
	 * @return
	 */
	public vtkProp3D getBreastModelActor()
	{
		// With an empty model this returns null even though the actor object exists.
		if (modelBreast.GetNumberOfPoints() == 0)
			return null;
		return this.breastModelActor;
	}
	
	/**
	 * the last computed or loaded breast bound, null if none
	 */
	public double[] getBreastBound()
	{
		return this.breastBound;
	}
	
	/**
	 * calc breast bound from the model, adjusted by the axilla pos for MLO and extended forward for AP.
	 * @return
	 */
	protected double[] calcBreastBound() {
		
		
		vtkActor modelactor = (vtkActor) this.getBreastModelActor();
		if (modelactor == null)
		{
			modelactor = (vtkActor) this.getBreastModelActor();
			if (modelactor == null)
			{
				log.trace("getBreastBound : modelActor is null");
				return null;
			}
		}
		
		vtkPolyDataMapper modelmapper = (vtkPolyDataMapper) modelactor.GetMapper();
		if (modelmapper == null)
		{
			log.trace("getBreastBound : modelMapper is null");
			return null;
		}
					
		vtkPolyData modeldata = modelmapper.GetInput();
		if (modeldata == null)
		{
			log.trace("getBreastBound : model is null");
			return null;
		}
	
		// Bounds are [xmin, xmax, ymin, ymax, zmin, zmax] of the transformed model. The axilla
		// limit uses axillaPos as it is at this call; setting the axilla later does not recompute
		// the bound.
		double[] bounds = modeldata.GetBounds(); 
		// limit [4] [5] by the axilla pos
		if (this.getSegKey().getType() == MGViewPosition.RMLO && this.axillaPos != null)
		{
			// RMLO only raises zmin up to the axilla's z, never lowers it.
			if (bounds[4] < this.axillaPos[2])
				bounds[4] = this.axillaPos[2]; 
		}
		else if (this.getSegKey().getType() == MGViewPosition.LMLO && this.axillaPos != null)
		{
			// LMLO only lowers zmax down to the axilla's z, never raises it.
			if (this.axillaPos[2] < bounds[5])
				bounds[5] = this.axillaPos[2];
		}
		else if (this.getSegKey().getType().isAP())
		{
			// AP: extend forward by the Y extent
			bounds[3] = bounds[3] + (bounds[3] - bounds[2]); 
		}
		
		// For AP views ymax was pushed out by the Y extent, e.g. y from 10 to 50 gives ymax 90.
		return bounds; 
	}

	/**
	 * capture 3D of the current item
	 * @return
	 */
	public boolean capture3D() {
		if (this.curItem == null)
			return false;

		return this.curItem.capture3D(this.getSegKey());
	}

	/**
	 * volume of the current viewport, null if none
	 * @return
	 */
	public vtkImageData getVolume() {
		LayoutViewModel3d vm = this.getLayoutViewModel();
		if (vm == null)
			return null;
		IFinalViewport ivp = vm.getIvpCur();
		if (ivp instanceof ViewportMpr3d)
			return ((ViewportMpr3d) ivp).getVolume();
		else
			return null;
	}

	/**
	 * Captures the three MPR slices through the current item's center and the 3D view
	 * into the item's automatic captures.
	 */
	public boolean autoCapture() {
		if (this.curItem == null)
			return false;

		vtkImageData vol = this.getVolume();
		if (vol == null)
			return false;

		double[] spacing = vol.GetSpacing();
		double[] center = this.curItem.getCenter();

		double resampleScale = vtk3DUtil.getResampleScale(spacing[0], spacing[1], spacing[2]);

		// to pixel
		BufferedImage biX = this.applyMask(MPRPLANE.ZY, (int) Math.round(center[0] * resampleScale), vol);
		BufferedImage biY = this.applyMask(MPRPLANE.XZ, (int) Math.round(center[1] * resampleScale), vol);
		BufferedImage biZ = this.applyMask(MPRPLANE.XY, (int) Math.round(center[2] * resampleScale), vol);

		// Needs a 3D pane registered for this key.
		BufferedImage bi3D = Seg3DSet.getInstance().get3DPane(this.getSegKey()).capture();

		// Only earlier automatic captures are cleared.
		this.curItem.getMass().clearCapture(Seg3DCaptured.CaptureType.automatic);
		// Labels by plane: the XY slice is stored as "Sagittal", ZY as "Axial" and XZ as
		// "Coronal".
		this.curItem.getMass().addCapture("Sagittal", biZ, Seg3DCaptured.CaptureType.automatic);
		this.curItem.getMass().addCapture("Axial", biX, Seg3DCaptured.CaptureType.automatic);
		this.curItem.getMass().addCapture("Coronal", biY, Seg3DCaptured.CaptureType.automatic);
		this.curItem.getMass().addCapture("3D", bi3D, Seg3DCaptured.CaptureType.automatic);
		
		return true;
	}

	public JsonObject toJson() {
		JsonObject object = new JsonObject();
		
		object.addProperty("SegKey", this.key.toString()); // human-readable format. 
		
		object.addProperty("NipplePos", vtk3DUtil.point3d2str(this.getNipplePos()));
		if (this.getAxillaPos() != null)
			object.addProperty("AxillaPos", vtk3DUtil.point3d2str(this.getAxillaPos()));
		if (breastBound != null)
			object.addProperty("BreastBound", vtk3DUtil.bound2str(breastBound));
		
		JsonArray array = new JsonArray();
		for (Seg3DItem item : items)
			array.add(item.toJson());
		object.add("Seg3DItems", array);
		
		// Stored as the segment ID, not the list index; fromJson looks it up with findItem.
		if (this.curItem != null)
			object.addProperty("CurItem", this.curItem.getSegID());
	
		return object;
	}
	
	/**
	 * pass fromJson json object
	 * @param data can be null (i.e. Seg data are not exist)
	 * @return
	 */
	public boolean fromJson(JsonObject data) {
		if (data == null) {
			this.log.trace("Seg3D fromJson : JsonObject is null");
			return false;
		}
		
		//clear all items.
		this.clear();
		
		// Checked only when assertions are enabled.
		assert(getVolume() != null);
		
		if (data.has("SegKey")) {
			this.key = SegKey.str2key(data.get("SegKey").getAsString());
		}
		if (data.has("NipplePos"))
		{
			String strNipplePos = data.get("NipplePos").getAsString();
			double[] nipplePos = vtk3DUtil.str2point3d(strNipplePos);
			if (nipplePos != null && nipplePos.length >= 3)
				this.setNipplePos(nipplePos, getVolume());
		}
		if (data.has("AxillaPos"))
		{
			String strAxillaPos = data.get("AxillaPos").getAsString();
			double[] axillaPos = vtk3DUtil.str2point3d(strAxillaPos);
			if (axillaPos != null && axillaPos.length >= 3)
				this.setAxillaPos(axillaPos);
		}
		if (data.has("BreastBound"))
		{
			String strBreastBound = data.get("BreastBound").getAsString();
			this.breastBound = vtk3DUtil.str2bound(strBreastBound);
		}
		if (data.has("Seg3DItems")) {
			JsonArray array = data.get("Seg3DItems").getAsJsonArray();
			for (int n=0;n<array.size();n++) {
				// addNew assigns an ID from the counter reset by clear() and adds the actor before
				// the item's JSON is read. On a failure the method returns at once and the items
				// already added stay in the list.
				Seg3DItem item = this.addNew();
				JsonObject itemData = array.get(n).getAsJsonObject();
				if (!item.fromJson(itemData))
				{
					this.log.trace("Seg3D fromJson : Seg3DItem fromJson failed");
					return false;
				}
			}
			
			if (this.size() > 0)
				this.setCurItem(this.getItem(this.size()-1),false);
		}
		// The last item selected above is replaced here; without CurItem no item is current.
		if (data.has("CurItem"))
		{
			int curSegId = data.get("CurItem").getAsInt();
			// An ID not in the list gives null, so no item becomes current.
			Seg3DItem curitem = this.findItem(curSegId);
			this.setCurItem_force(curitem);	
		}
		else {
			this.setCurItem_force(null);
		}
		
		return true;
	}

	/**
	 * fit the viewport of the given plane. The breast model bound is not used.
	 * @param plane
	 * @return false if not found
	 */
	public boolean setZoomfit(MPRPLANE plane) {
		
		double[] bBound = this.getBreastBound();
		return setZoomfit_no_breastmodel(plane); 
	}

	/**
	 * Zooms the viewport of the given plane to the projected breast bound.
	 * @return
	 */
	protected boolean setZoomfit_breastmodel(MPRPLANE plane) {
	
		ViewportMpr3d vpmpr = Seg3DSet.getInstance().getViewportMpr(key);
		if (vpmpr == null)
			return false;
	
		Viewport vp = null;
		switch (plane) {
		case XY:
			vp = vpmpr.getVpXy();
			break;
		case XZ:
			vp = vpmpr.getVpZx();
			break;
		case ZY:
			vp = vpmpr.getVpYz();
			break;
		default:
			return false;
		}
	
		if (vp == null)
			return false;
		
		MGViewPosition type = this.getSegKey().getType();
	
		// Needs a six-value bound, set by makeBreastModel or fromJson.
		double[] bBound = this.getBreastBound();
        
        double[] tl = new double[] {bBound[0],bBound[2],bBound[4]};
        double[] br = new double[] {bBound[1],bBound[3],bBound[5]};
        
        // Fitting first makes the corners convert against the fitted viewport; the zoom area is
        // the rectangle between the two projected corners.
        vp.finalImpl_fit(); 
       
        
        Pt ptTopLeft = this.getDisplay().convert(tl, plane);
        Pt ptBottomRight = this.getDisplay().convert(br, plane);
        
        double zZoomRatioH = (ptBottomRight.y - ptTopLeft.y) / vp.getOrgH();
		double zZoomRatioW = (ptBottomRight.x - ptTopLeft.x)  / vp.getOrgW()  ;
		double maxzoom = Math.max(zZoomRatioH,zZoomRatioW);
        log.trace("setZoomfit({}) x {}~{} / {}, y {}~{} / {}", plane, ptTopLeft.x, ptBottomRight.x, vp.getDstW(), ptTopLeft.y, ptBottomRight.y, vp.getDstH()); 
      
        vp.setZoomArea(ptTopLeft.x, ptTopLeft.y, ptBottomRight.x 
								- ptTopLeft.x,
						ptBottomRight.y - ptTopLeft.y);
       
		return false;
	}

	
	/**
	 * Zooms and pans the viewport of the given plane according to the view type.
	 * @param plane
	 * @return
	 */
	protected boolean setZoomfit_no_breastmodel(MPRPLANE plane) {
		ViewportMpr3d vpmpr = Seg3DSet.getInstance().getViewportMpr(key);
		if (vpmpr == null)
			return false;
		
		Viewport vp = null;
		switch (plane) {
		case XY:
			vp = vpmpr.getVpXy();
			break;
		case XZ:
			vp = vpmpr.getVpZx();
			break;
		case ZY:
			vp = vpmpr.getVpYz();
			break;
		default:
			return false;
		}
		
		if (vp == null)
			return false;
		
		// Example: destination 800 x 600 over original 400 x 400 gives H 1.5 and W 2.0. XY uses
		// the larger, 2.0; XZ the height ratio, 1.5; ZY the width ratio, 2.0.
		double zZoomRatioH = vp.getDstH() / vp.getOrgH();
		double zZoomRatioW = vp.getDstW()  / vp.getOrgW()  ;
		// use the larger ratio for the XY plane
		double zZoomRatio = Math.max(zZoomRatioH,zZoomRatioW);
		
		// The pan is reset before the type-dependent anchor is applied; view types not handled
		// below return false with only this reset done.
		vp.setPan(0.0, 0.0);
		
		MGViewPosition type = this.getSegKey().getType();
		
		switch (type) {
		case RMLO:
			switch (plane) {
			case XY:					
				vp.setZoomRate(zZoomRatio);					
				vp.setPan(Pos.TOP_RIGHT);
				return true;
			case XZ:
				vp.setZoomRate(zZoomRatioH);					
				vp.setPan(Pos.CENTER_RIGHT);
				return true;
			case ZY:
				vp.setZoomRate(zZoomRatioW);
				vp.setPan(Pos.BOTTOM_LEFT);
				return true;
			default:
				break;
			}
			break;
		case RCC:
			switch (plane) {
			case XY:
				vp.setZoomRate(zZoomRatio);					
				vp.setPan(Pos.BOTTOM_RIGHT);
				return true;
			case XZ:
				vp.setZoomRate(zZoomRatioH);					
				vp.setPan(Pos.CENTER_RIGHT);
				return true;
			case ZY:
				vp.setZoomRate(zZoomRatioW);						
				vp.setPan(Pos.BOTTOM_CENTER);
				return true;
			default:
				break;
			}
			break;
		case LMLO:
			switch (plane) {
			case XY:
				vp.setZoomRate(zZoomRatio);					
				vp.setPan(Pos.TOP_LEFT);
				return true;
			case XZ:
				vp.setZoomRate(zZoomRatioH);					
				vp.setPan(Pos.TOP_LEFT);
				return true;
			case ZY:
				vp.setZoomRate(zZoomRatioW);					
				vp.setPan(Pos.BOTTOM_LEFT);
				return true;
			default:
				break;
			}
			break;
		case LCC:
			switch (plane) {
			case XY:
				vp.setZoomRate(zZoomRatio);					
				vp.setPan(Pos.BOTTOM_LEFT);
				log.trace("plane {} zoom {} {}", plane, zZoomRatioW, zZoomRatioH);
				log.trace("current coordinate : {}",vp);
				return true;
			case XZ:
				vp.setZoomRate(zZoomRatioH);
				vp.setPan(Pos.CENTER_LEFT);				
				return true;
			case ZY:
				vp.setZoomRate(zZoomRatioW);					
				vp.setPan(Pos.BOTTOM_CENTER);
				return true;
			default:
				break;
			}
			break;
		case RAP:
			switch (plane) {
			case XY:
				vp.setZoomRate(zZoomRatio);
				vp.setPan(Pos.BOTTOM_RIGHT);
				return true;
			case XZ:
				vp.setZoomRate(zZoomRatioH);
				vp.setPan(Pos.CENTER);
				return true;
			case ZY:
				vp.setZoomRate(zZoomRatioW);
				vp.setPan(Pos.BOTTOM_CENTER);
				return true;
			default:
				break;
			}
			break;
		case LAP:
			switch (plane) {
			case XY:
				vp.setZoomRate(zZoomRatio);					
				vp.setPan(Pos.BOTTOM_LEFT);
				return true;
			case XZ:
				vp.setZoomRate(zZoomRatioH);					
				vp.setPan(Pos.CENTER);
				return true;
			case ZY:
				vp.setZoomRate(zZoomRatioW);					
				vp.setPan(Pos.BOTTOM_CENTER);
				return true;
			default:
				break;
			}
			break;
		default:
			break;
		}

		return false;
	}

}

/*
 * Builds an orientation marker for a render window from three PNG resources. A view image and a
 * base image are each resliced into a 40-slice slab, and a marker image is added; all three sit in
 * one assembly with an outline and three colored position planes. updateType loads the images for
 * a view position, places the marker, and rebuilds the shared transforms and calc_ext.
 * updateMaxFrames sets the data size, and updatePos then moves the planes within calc_ext, so both
 * should run before updatePos. attach and detach switch the widget on and off on the Swing thread.
 */
package elbelor.vtk;

import java.awt.Color;
import java.io.File;

import javax.swing.SwingUtilities;

import elbelor.cmn.Enums;
import elbelor.util.system.FileUtil;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkImageActor;
import vtk.vtkImageData;
import vtk.vtkImageReslice;
import vtk.vtkMatrix4x4;
import vtk.vtkOrientationMarkerWidget;
import vtk.vtkOutlineFilter;
import vtk.vtkPNGReader;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkTransform;

public class MyFxVtkNaviMarker {
	/**
	 * Colors for planes[0..2]; java.awt.Color channels run 0..255, which is why makepipeline
	 * divides them by 255.0.
	 */
	final Color[] colorPlanes = new Color[] { Color.CYAN, Color.MAGENTA, Color.YELLOW };
	/**
	 * ZMIN and ZMAX replace the z range of each PNG's extent, giving a slab of 20 - (-19) + 1 = 40
	 * slices.
	 */
	final int ZMIN = -19;
	final int ZMAX = 20;

	vtkOrientationMarkerWidget widget = new vtkOrientationMarkerWidget();

	vtkAssembly assemble = new vtkAssembly();
	vtkImageActor imageActor = new vtkImageActor();
	vtkImageReslice imageReslice = new vtkImageReslice();
	/**
	 * Shared by the view image, marker and outline actors, so one rotation moves them together.
	 */
	vtkTransform trans = new vtkTransform();

	vtkImageActor markerActor = new vtkImageActor();

	vtkImageActor baseActor = new vtkImageActor();

	vtkImageReslice baseReslice = new vtkImageReslice();

	/**
	 * Starts as a copy of trans and adds a z shift, so the base slab sits apart from the view
	 * slab.
	 */
	vtkTransform transbase = new vtkTransform();

	vtkOutlineFilter[] planes = new vtkOutlineFilter[] { new vtkOutlineFilter(), new vtkOutlineFilter(),
			new vtkOutlineFilter() };

	int[] extent = new int[6];
	/**
	 * Extent of the view slab after trans, with each min/max pair put in order; updatePos draws
	 * the planes inside it.
	 */
	int[] calc_ext = new int[6];
	/**
	 * Data size per axis, set by updateMaxFrames; updatePos divides it by calc_ext's size to map
	 * positions to slices.
	 */
	double[] maxframes = new double[3];

	/**
	 * Set true by makepipeline; updateType only ever clears it.
	 */
	boolean isValid = false;

	public MyFxVtkNaviMarker() {
		makepipeline();
	}

	public boolean isValid() {
		return isValid;
	}

	public void updateType(Enums.MGViewPosition type) {
		// read corresponding images
		String imgpath = "";
		// An unknown position falls back to the base image and marks the marker invalid, but
		// loading still goes on.
		switch (type) {
		case LAP:
			imgpath = "img/navigation-LAP.png";
			break;
		case LCC:
			imgpath = "img/navigation-LCC.png";
			break;
		case LMLO:
			imgpath = "img/navigation-LMLO.png";
			break;
		case RAP:
			imgpath = "img/navigation-RAP.png";
			break;
		case RCC:
			imgpath = "img/navigation-RCC.png";
			break;
		case RMLO:
			imgpath = "img/navigation-RMLO.png";
			break;
		default:
			isValid = false;
			imgpath = "img/navigation-Base.png";
			break;
		}
		vtkPNGReader pngReader = new vtkPNGReader();
		try {
			File fileSliceImg = FileUtil.getResourceAsFile(imgpath);
			pngReader.SetFileName(fileSliceImg.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			isValid = false;
			return;
		}

		pngReader.Update();
		vtkImageData image = pngReader.GetOutput();

		if (image == null || image.GetNumberOfPoints() == 0) {
			// empty image
			isValid = false;
			return;
		}

		// Keeps the PNG's x/y extent and overwrites z, so a 200x100 image yields extent
		// (0,199,0,99,-19,20).
		extent = image.GetExtent();
		extent[4] = ZMIN;
		extent[5] = ZMAX;
		imageReslice.SetInputConnection(pngReader.GetOutputPort());
		imageReslice.SetInputData(image);
		imageReslice.SetOutputExtent(extent);
		imageReslice.Modified();
		imageReslice.Update();

		String baseimgpath = "img/navigation-Base.png";
		vtkPNGReader pngBaseReader = new vtkPNGReader();
		try {
			File fileBaseImg = FileUtil.getResourceAsFile(baseimgpath);
			pngBaseReader.SetFileName(fileBaseImg.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			isValid = false;
			return;
		}

		pngBaseReader.Update();
		vtkImageData imageBase = pngBaseReader.GetOutput();

		if (imageBase == null || imageBase.GetNumberOfPoints() == 0) {
			isValid = false;
			return;
		}

		baseReslice.SetInputConnection(pngBaseReader.GetOutputPort());
		// Reuses the view image's extent, so the base slab has the same size as the view slab.
		baseReslice.SetOutputExtent(extent);
		baseReslice.Modified();
		baseReslice.Update();

		String markimgpath = "img/marker.png";
		vtkPNGReader pngMarkerReader = new vtkPNGReader();
		try {
			File fileMarkImg = FileUtil.getResourceAsFile(markimgpath);
			pngMarkerReader.SetFileName(fileMarkImg.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			isValid = false;
			return;
		}

		pngMarkerReader.Update();
		vtkImageData imageMarker = pngMarkerReader.GetOutput();

		if (imageMarker == null || imageMarker.GetNumberOfPoints() == 0) {
			isValid = false;
			return;
		}
		markerActor.GetMapper().SetInputConnection(pngMarkerReader.GetOutputPort());

		double[] markBounds = markerActor.GetBounds();
		double[] pos = new double[3];

		switch (type) {
		case LAP: {
			// Centers the marker on a corner of the slab: x and y are a slab edge minus half the
			// marker's size, so with extent[0] = 0 and a 20-wide marker, pos[0] is -10; z selects
			// the front face (extent[5]) or the back face (extent[4]) for each view.
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[2] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[5];
		}
			break;
		case LCC: {
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[3] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[4];
		}
			break;
		case LMLO: {
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[3] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[4];
		}

			break;
		case RAP: {
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[3] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[5];
		}
			break;
		case RCC: {
			pos[0] = extent[1] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[2] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[4];
		}
			break;
		case RMLO: {
			pos[0] = extent[1] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[2] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[4];
		}

			break;
		default: {
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[2] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[4];
		}

			break;
		}

		markerActor.SetPosition(pos);

		// Must come after extent is set, since makeTransform reads extent for the center and for
		// calc_ext.
		makeTransform(type);
	}



	protected void makeTransform(Enums.MGViewPosition type) {
		// Half the span on each axis, not the midpoint of extent: for (0,199,0,99,-19,20) it is
		// (99.5, 49.5, 19.5).
		double[] center = new double[] { (extent[1] - extent[0]) / 2.0, (extent[3] - extent[2]) / 2.0,
				(extent[5] - extent[4]) / 2.0 };
		
		trans.Identity();
		// PostMultiply makes each later call act after the earlier ones, so the steps run
		// translate, rotate, then translate back.
		trans.PostMultiply();

		// The outgoing z shift includes -ZMIN while the shift back adds only center[2], so with
		// the example numbers the slab moves -0.5 in z before rotating and +19.5 after.
		trans.Translate(-center[0], -center[1], -center[2] - ZMIN);

		switch (type) {
		case LAP:
			trans.RotateX(90);
			break;
		case LCC:
			trans.RotateX(90);
			break;
		case LMLO:
			trans.RotateX(-90);
			break;
		case RAP:
			trans.RotateX(90);
			break;
		case RCC:
			trans.RotateX(90);
			trans.RotateY(180);
			break;
		case RMLO:
			trans.RotateX(-90);
			trans.RotateY(180);
			break;
		default:
			break;
		}

		trans.Translate(center[0], center[1], center[2]);
		trans.Modified();
		trans.Update();

		// Copies trans's current matrix, so transbase has to be rebuilt after every change to
		// trans; CC and AP views then shift by -center[2] and MLO views by +center[2].
		transbase.SetMatrix(trans.GetMatrix());
		if (type == Enums.MGViewPosition.LCC || type == Enums.MGViewPosition.RCC || type == Enums.MGViewPosition.RAP
				|| type == Enums.MGViewPosition.LAP) {
			transbase.Translate(0, 0, -center[2]);
		} else if (type == Enums.MGViewPosition.RMLO || type == Enums.MGViewPosition.LMLO) {
			transbase.Translate(0, 0, center[2]);
		} else {
			transbase.Translate(0, 0, -center[2]);
		}
		transbase.Modified();
		transbase.Update();

		// calcurate extent
		vtkMatrix4x4 mat = trans.GetMatrix();
		// Maps the slab's min and max corners through trans and rounds them. A rotation can put a
		// max below its min: RotateX(90) sends z to -y, so the larger z gives the smaller y, and
		// the swaps below reorder each pair.
		double[] org = new double[] { extent[0], extent[2], extent[4], 1 };
		double[] trg = mat.MultiplyPoint(org);
		calc_ext[0] = (int) Math.round(trg[0]);
		calc_ext[2] = (int) Math.round(trg[1]);
		calc_ext[4] = (int) Math.round(trg[2]);
		org = new double[] { extent[1], extent[3], extent[5], 1 };
		trg = mat.MultiplyPoint(org);
		calc_ext[1] = (int) Math.round(trg[0]);
		calc_ext[3] = (int) Math.round(trg[1]);
		calc_ext[5] = (int) Math.round(trg[2]);
		if (calc_ext[1] < calc_ext[0]) {
			int temp = calc_ext[0];
			calc_ext[0] = calc_ext[1];
			calc_ext[1] = temp;
		}
		if (calc_ext[3] < calc_ext[2]) {
			int temp = calc_ext[2];
			calc_ext[2] = calc_ext[3];
			calc_ext[3] = temp;
		}
		if (calc_ext[5] < calc_ext[4]) {
			int temp = calc_ext[4];
			calc_ext[4] = calc_ext[5];
			calc_ext[5] = temp;
		}

	}

	protected void makepipeline() {
		// The view image, marker and outline all use trans, so the new matrix built by updateType
		// moves them without rebuilding the pipeline.
		imageActor.GetMapper().SetInputConnection(imageReslice.GetOutputPort());
		imageActor.SetUserTransform(trans);

		markerActor.SetUserTransform(trans);

		baseActor.GetMapper().SetInputConnection(baseReslice.GetOutputPort());
		baseActor.SetUserTransform(transbase);

		// Draws the bounding box of the resliced view slab in grey.
		vtkOutlineFilter outline = new vtkOutlineFilter();
		outline.SetInputConnection(imageReslice.GetOutputPort());
		vtkPolyDataMapper outlineMapper = new vtkPolyDataMapper();
		outlineMapper.SetInputConnection(outline.GetOutputPort());
		vtkActor outlineActor = new vtkActor();
		outlineActor.SetMapper(outlineMapper);
		outlineActor.GetProperty().SetColor(0.5, 0.5, 0.5);
		outlineActor.SetUserTransform(trans);
		outlineActor.Modified();

		assemble.AddPart(baseActor);
		assemble.AddPart(imageActor);
		assemble.AddPart(outlineActor);
		assemble.AddPart(markerActor);

		// The plane actors get no user transform, because updatePos builds their points directly
		// in calc_ext, which is already in transformed coordinates.
		for (int n = 0; n < planes.length; n++) {
			vtkPolyDataMapper planeMapper = new vtkPolyDataMapper();
			planeMapper.SetInputConnection(planes[n].GetOutputPort());
			vtkActor planeActor = new vtkActor();
			planeActor.SetMapper(planeMapper);
			planeActor.GetProperty().SetColor(colorPlanes[n].getRed() / 255.0, colorPlanes[n].getGreen() / 255.0,
					colorPlanes[n].getBlue() / 255.0);
			planeActor.GetProperty().SetLineWidth(1.2f);
			planeActor.Modified();
			assemble.AddPart(planeActor);
		}

		widget.SetOrientationMarker(assemble);
		// Fractions of the render window: the marker fills x 0..0.25 and y 0.02..0.25.
		widget.SetViewport(0.0, 0.02, 0.25, 0.25);
		
		widget.SetOutlineColor(0.0, 0.0, 0.0);
		
		if (widget.GetInteractor() != null) {
			widget.SetEnabled(0);
			widget.InteractiveOff();
		}
		
		isValid = true;
	}

	public void updateMaxFrames(double mx, double my, double mz) {
		maxframes[0] = mx;
        maxframes[1] = my;
        maxframes[2] = mz;
	}

	public void updatePos(double x, double y, double z) {
		int width = calc_ext[1] - calc_ext[0] + 1;
	    int height = calc_ext[3] - calc_ext[2] + 1;
	    int depth = calc_ext[5] - calc_ext[4] + 1;
	    // Guards the divisions below against a zero or negative size.
	    if (width <= 0 || height <= 0 || depth <= 0) {
	        return;
	    }
	    // Data units per marker cell on each axis. With maxframes[0] = 400 and width 200, step[0]
	    // is 2, so x = 150 clamps to slice 75, while x = 1000 is held at calc_ext[1]. Each index
	    // is clamped first and then truncated.
	    double step[] = new double[] {maxframes[0] / width, maxframes[1] / height, maxframes[2] / depth};
	    {
	        // planes[0] direction X
	    	int sliceIndex = (int) (Math.min(calc_ext[1], Math.max(calc_ext[0], x / step[0])));
	        // The four points span the full y-z face at that x, and the outline filter draws their
	        // bounding box as a rectangle.
	        vtkPoints point = new vtkPoints();
	        point.InsertNextPoint(sliceIndex, calc_ext[2], calc_ext[4]);
	        point.InsertNextPoint(sliceIndex, calc_ext[3], calc_ext[4]);
	        point.InsertNextPoint(sliceIndex, calc_ext[3], calc_ext[5]);
	        point.InsertNextPoint(sliceIndex, calc_ext[2], calc_ext[5]);
	        vtkPolyData polyData = new vtkPolyData();
	        polyData.SetPoints(point);
	        planes[0].SetInputData(polyData);
	        planes[0].Update();
	    }
	    {
	        // planes[1] direction Y
	    	int sliceIndex = (int) (Math.min(calc_ext[3], Math.max(calc_ext[2], y / step[1])));
	        // The same clamp on the y range gives an x-z rectangle at that row.
	        vtkPoints point = new vtkPoints();
	        point.InsertNextPoint(calc_ext[0], sliceIndex, calc_ext[4]);
	        point.InsertNextPoint(calc_ext[1], sliceIndex, calc_ext[4]);
	        point.InsertNextPoint(calc_ext[1], sliceIndex, calc_ext[5]);
	        point.InsertNextPoint(calc_ext[0], sliceIndex, calc_ext[5]);
	        vtkPolyData polyData = new vtkPolyData();
	        polyData.SetPoints(point);
	        planes[1].SetInputData(polyData);
	        planes[1].Update();
	    }
	    {
	        // planes[2] direction Z
	    	int sliceIndex = (int) (Math.min(calc_ext[5], Math.max(calc_ext[4], z / step[2])));
	        // calc_ext[4] can be negative here, so the clamped z slice may be negative; the int
	        // cast truncates toward zero.
	        vtkPoints point = new vtkPoints();
	        point.InsertNextPoint(calc_ext[0], calc_ext[2], sliceIndex);
	        point.InsertNextPoint(calc_ext[1], calc_ext[2], sliceIndex);
	        point.InsertNextPoint(calc_ext[1], calc_ext[3], sliceIndex);
	        point.InsertNextPoint(calc_ext[0], calc_ext[3], sliceIndex);
	        vtkPolyData polyData = new vtkPolyData();
	        polyData.SetPoints(point);
	        planes[2].SetInputData(polyData);
	        planes[2].Update();
	    }
	}
	
	public void attach(vtkRenderWindowInteractor iren) {
		// Runs later on the Swing thread; InteractiveOff keeps the marker from being moved or
		// resized with the mouse.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				widget.SetInteractor(iren);
				widget.SetEnabled(1);
				widget.InteractiveOff();
			}
		});
	}

	public void detach() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Only disables the widget; its interactor stays set, so attach can enable it
				// again.
				widget.SetEnabled(0);
			}
		});
	}
}

/*
 * Builds and edits a 3D segmentation that is defined by a set of 3D line segments shown on three
 * MPR planes. The static createOval fits a colored ellipsoid mesh to an item's lines. The instance
 * side holds, in segEdit, one array of three plane lines (xy, zy, xz) for each 3D line. The two
 * convert methods map between plane points and volume coordinates. setSegEdit and segAdd fill
 * segEdit, attachSegEdit shows it, and segClick, segDrag and segUnclick select, move and write the
 * edits back into the item. The viewport and layout are fetched from the Seg3DSet singleton by key
 * on every call.
 */
package elbelor.abus3d.seg3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.paint.Color;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmLine4Seg3D;
import elbelor.ams.AmLine4Seg3D.L4S3D_STYLE;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.etc.Pair;
import elbelor.geom.Pt;
import elbelor.util.core.NumberUtil;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.StageModeMgr;
import elbelor.vm.ViewportMpr;
import elbelor.vm.ViewportMpr.MPRPLANE;
import elbelor.vtk.vtk3DUtil;

import vtk.vtkCleanPolyData;
import vtk.vtkMath;
import vtk.vtkPolyData;
import vtk.vtkPolyDataNormals;
import vtk.vtkSphereSource;
import vtk.vtkTransform;
import vtk.vtkTransformPolyDataFilter;
import vtk.vtkUnsignedCharArray;

public class Seg3DDisplay {

	/**
	 * Each entry holds three lines at indices 0 = XY, 1 = ZY and 2 = XZ, for one 3D segment.
	 * segUnclick pairs entries with item.getAllData() by position, so this list must keep the
	 * item's data order.
	 */
	private final List<AmLine4Seg3D[]> segEdit = new ArrayList<>();

	/**
	 * These are array indices into each segEdit entry, not layout plane orders; getPlaneOrder maps
	 * them to the layout's panel numbers.
	 */
	private final int xy=0;
	private final int zy=1;
	private final int xz=2;
	/**
	 * The key picks the viewport and layout from Seg3DSet, and its view position type decides
	 * which axes convert mirrors.
	 */
	SegKey key = SegKey.EMPTY;


	public Seg3DDisplay(SegKey key)
	{
		this.key = key;
	}
	
	
	
	/**
	 * Returns null for a null item, an item with no lines, or lines that all have zero length. The
	 * longest line sets the ellipsoid's Y axis and its half-length is the Y radius, with a floor
	 * of 0.1. The other lines, rotated into that frame, set the X and Z radii. A unit sphere is
	 * scaled, rotated back and moved to the longest line's midpoint, and every polygon gets the
	 * given color.
	 */
	public static vtkPolyData createOval(Seg3DItem item, Color color)
	{
		final double	MINIMUM_SEGMENTATION_SIZE = 0.1;
		if(item==null)
			return null;
		// The copy lets the longest line be removed below without changing the list held by the
		// item.
		List<Pair<double[], double[]>> lines = new ArrayList<>(item.getAllData());
		if(lines.size()<1)
			return null;
		
		// find longest
		vtkMath		math	= new vtkMath();
		double[]	vecAxisY				= new double[] {0.0, 1.0, 0.0};
		Pair<double[], double[]> lineLongest	= null;
		double 		longest=0.0;
		for(Pair<double[], double[]> line:lines)
		{
			// Squared distances are compared, which avoids a square root. The strict comparison
			// keeps the first of several equal-length lines and never picks a zero-length one.
			double distance = math.Distance2BetweenPoints(line.getK(), line.getV());
			if(longest<distance)
			{
				lineLongest	= line;
				longest		= distance;
			}
		}
		if(lineLongest==null)
			return null;
		// The longest line is dropped so that only the remaining lines shape the X and Z radii.
		lines.remove(lineLongest);
		
		// Oval transformation matrix
		double[] vecDir=new double[] {lineLongest.getV()[0]-lineLongest.getK()[0], lineLongest.getV()[1]-lineLongest.getK()[1], lineLongest.getV()[2]-lineLongest.getK()[2]};
		math.Normalize(vecDir);
		// trans rotates about Y x dir by minus the angle between dir and the Y axis, so it maps
		// dir onto Y. When dir is parallel to Y the angle is 0.
		double	angle	= math.AngleBetweenVectors(vecDir, vecAxisY);
		vtkTransform		trans	= new vtkTransform();
		double[] calc=new double[3];
		math.Cross(vecAxisY, vecDir, calc);
		// Example: for dir = (1,0,0) the angle is 90 degrees and Y x dir = (0,0,-1), so rotating
		// by -90 about that axis turns (1,0,0) onto (0,1,0).
		trans.RotateWXYZ(-Math.toDegrees(angle), calc);
		
		// start with a sphere whose radius is half the longest line
		calc[0]=Math.sqrt(math.Distance2BetweenPoints(lineLongest.getK(), lineLongest.getV()))*0.5;	// radius
		if(calc[0]<MINIMUM_SEGMENTATION_SIZE)
			calc[0]=MINIMUM_SEGMENTATION_SIZE;
		calc[1]=calc[0];
		calc[2]=calc[0];
		double[] ovalcenter=new double[3];
		ovalcenter[0]=(lineLongest.getK()[0]+lineLongest.getV()[0])*0.5;
		ovalcenter[1]=(lineLongest.getK()[1]+lineLongest.getV()[1])*0.5;
		ovalcenter[2]=(lineLongest.getK()[2]+lineLongest.getV()[2])*0.5;

		// x and z radii from the extents of the other lines in the oval frame
		double	rX=0.0, rZ=0.0;
		// The center goes through the same rotation, so the differences below are offsets along
		// the rotated X and Z axes.
		double[] transCenter=trans.TransformDoubleVector(ovalcenter);	// project to oval matrix
		for(Pair<double[], double[]> line:lines)
		{
			// Transform to Oval Matrix
			double[]	pt	= trans.TransformDoubleVector(line.getK());
			double[]	pt2	= trans.TransformDoubleVector(line.getV());
			if(rX<Math.abs(pt[0]-transCenter[0]))
				rX=Math.abs(pt[0]-transCenter[0]);
			if(rX<Math.abs(pt2[0]-transCenter[0]))
				rX=Math.abs(pt2[0]-transCenter[0]);
			if(rZ<Math.abs(pt[2]-transCenter[2]))
				rZ=Math.abs(pt[2]-transCenter[2]);
			if(rZ<Math.abs(pt2[2]-transCenter[2]))
				rZ=Math.abs(pt2[2]-transCenter[2]);
		}
		// If no other line has extent, the sphere keeps the Y radius on every axis. Otherwise the
		// fallback for X and Z is the larger extent, at least 0.1 and at most the Y radius, and
		// each axis keeps its own extent when that exceeds 0.1. Example: rX=3, rZ=0.05 and Y
		// radius 5 give max=3, so X=3 and Z=3. The cap applies only to the fallback, so rX alone
		// can exceed the Y radius.
		if(rX>0.0 || rZ>0.0)
		{
			double max=Math.min(Math.max(Math.max(rX, rZ), MINIMUM_SEGMENTATION_SIZE), calc[1]);
			calc[0]=max;
			calc[2]=max;
			if(rX>MINIMUM_SEGMENTATION_SIZE)
				calc[0]=rX;
			if(rZ>MINIMUM_SEGMENTATION_SIZE)
				calc[2]=rZ;
		}
		
		
		
		vtkSphereSource oval = new vtkSphereSource();
		oval.SetRadius(1.0);
		oval.SetThetaResolution(10);
		oval.SetPhiResolution(10);
		vtkTransform scale = new vtkTransform();
		// PostMultiply applies the steps in call order: scale the unit sphere, undo the rotation
		// so its Y axis points along the longest line, then translate it to the center.
		scale.PostMultiply();
		scale.Scale(calc[0],calc[1],calc[2]);
		scale.Concatenate(trans.GetLinearInverse().GetMatrix());
		scale.Translate(ovalcenter);
		vtkTransformPolyDataFilter filter = new vtkTransformPolyDataFilter();
		filter.SetInputConnection(oval.GetOutputPort());
		filter.SetTransform(scale);
		filter.Update();
		
		//setColor
		vtkPolyData				polydata	= filter.GetOutput();
		vtkUnsignedCharArray	scalarColor	= new vtkUnsignedCharArray();
		scalarColor.SetNumberOfComponents(3);
		// One RGB tuple is written per polygon cell; the JavaFX color components in 0..1 are
		// multiplied by 255.
		int cellcount	= (int) polydata.GetPolys().GetNumberOfCells();
		for(int n=0;n<cellcount;n++)
			scalarColor.InsertNextTuple3(color.getRed()*255.0, color.getGreen()*255.0, color.getBlue()*255.0);
		polydata.GetCellData().SetScalars(scalarColor);
		polydata.Modified();
		// The colored mesh is cleaned and then given normals, and the normals filter's output is
		// what the method returns.
		vtkCleanPolyData clean = new vtkCleanPolyData();
		clean.SetInputData(polydata);
		vtkPolyDataNormals normal = new vtkPolyDataNormals();
		normal.SetInputConnection(clean.GetOutputPort());
		normal.Update();
		return normal.GetOutput();
	}	
	
	
	
	
	/**
	 * Both lookups go through Seg3DSet on each call and can yield null. Callers either assert or
	 * return early.
	 */
	private ViewportMpr getMpr()
	{
		return Seg3DSet.getInstance().getViewportMpr(key);
	}
	private LayoutCellMprBase getLayout()
	{
		return Seg3DSet.getInstance().getLayoutCellMpr(key);
	}
		
	// converts a point on a single plane to 3D volume coordinates
	public double[] convert(double dx, double dy, MPRPLANE plane, double pos)
	{
		ViewportMpr mvp = getMpr();
		assert mvp!=null;
		
		double[] result = new double[3];
		Pt pt=new Pt(dx, dy);		
		double resampleScale = vtk3DUtil.getResampleScale(mvp.getPixelSpacingX(), mvp.getPixelSpacingY(), mvp.getSliceThickness());			
		Enums.MGViewPosition type = key.getType();
		switch(plane)
		{
		case XY:
		{
			Viewport vp = mvp.getVpXy();
			// For even counts dst2src undoes the rotation itself. For odd counts the screen axes
			// swap and one axis is mirrored against the volume length. Example for count 1: screen
			// y gives volume x, and volume y = Ylen minus the unrotated screen x.
			if(vp.getRotate90Count()%2==0) {
				result[0] = vp.dst2src(pt.x, 0, vp.getRotate90Count()).x;
				result[1] = vp.dst2src(0, pt.y, vp.getRotate90Count()).y;
			}
			else if(vp.getRotate90Count()==1) {
				result[0] = vp.dst2src(0,pt.y,0).y;
				result[1] = mvp.getYlen() - vp.dst2src(pt.x,0,0).x;
			}
			else if(vp.getRotate90Count()==-1) {
				result[0] = mvp.getXlen()-vp.dst2src(0,pt.y,0).y;
				result[1] = vp.dst2src(pt.x,0,0).x;
			}
			// Right-side views mirror x before scaling. Example: with Xlen 200, x 50 and scale 2,
			// the result is (200-50)/2 = 75. Xlen is subtracted before dividing, so it is in
			// resampled units.
			if (type == Enums.MGViewPosition.RCC || type == Enums.MGViewPosition.RMLO || type==Enums.MGViewPosition.RAP)  /* right x dir reversed */
			{
				result[0] = (mvp.getXlen() - result[0])/resampleScale;
			}
			else
				result[0] = result[0]/resampleScale;
			result[1] = result[1]/resampleScale;
			result[2] = pos/resampleScale;
		}
			break;
		case ZY:	
		{
			Viewport vp = mvp.getVpYz();
			if(vp.getRotate90Count()%2==0) {
				result[2] = vp.dst2src(pt.x, 0, vp.getRotate90Count()).x;
				result[1] = vp.dst2src(0, pt.y, vp.getRotate90Count()).y;
			}
			else if(vp.getRotate90Count()==1) {
				result[2] = vp.dst2src(0,pt.y,0).y;
				result[1] = mvp.getYlen() - vp.dst2src(pt.x,0,0).x;
			}
			else if(vp.getRotate90Count()==-1) {
				result[2] = mvp.getZlen()-vp.dst2src(0,pt.y,0).y;
				result[1] = vp.dst2src(pt.x,0,0).x;
			}
			
			result[0] = pos/resampleScale;
			result[1] = result[1]/resampleScale;
			// On the ZY plane only RAP mirrors z.
			if (type == Enums.MGViewPosition.RAP)
				result[2] = (mvp.getZlen() - result[2])/resampleScale;
			else
				result[2] = result[2]/resampleScale;	
		}
			break;
		case XZ:
		{
			Viewport vp = mvp.getVpZx();			
			if(vp.getRotate90Count()%2==0) {
				result[0] = vp.dst2src(pt.x, 0, vp.getRotate90Count()).x;
				result[2] = vp.dst2src(0, pt.y, vp.getRotate90Count()).y;
			}
			else if(vp.getRotate90Count()==1) {
				result[0] = vp.dst2src(0,pt.y,0).y;
				result[2] = mvp.getZlen() - vp.dst2src(pt.x,0,0).x;
			}
			else if(vp.getRotate90Count()==-1) {
				result[0] = mvp.getXlen()-vp.dst2src(0,pt.y,0).y;
				result[2] = vp.dst2src(pt.x,0,0).x;
			}
			if (type == Enums.MGViewPosition.RCC || type == Enums.MGViewPosition.RMLO || type==Enums.MGViewPosition.RAP)  /* right x dir reversed */
			{
				result[0] = (mvp.getXlen() - result[0])/resampleScale;		
			}
			else
				result[0] = result[0]/resampleScale;
			result[1] = pos/resampleScale;
			// On the XZ plane z is mirrored for LCC, RAP and LMLO, a different set from the x
			// mirror above.
			if (type == Enums.MGViewPosition.LCC || type == Enums.MGViewPosition.RAP  || type == Enums.MGViewPosition.LMLO)
				result[2] = (mvp.getZlen() - result[2])/resampleScale;
			else
				result[2] = result[2]/resampleScale;	
		}	
			break;
		default:
			return null;
		}
		return result;
	}
	
	/**
	 * Does the inverse of the other convert. It scales the 3D point up by resampleScale, applies
	 * the same mirrors for the view type, swaps and mirrors axes for odd rotation counts, and maps
	 * the result with src2dst. Example: XY plane, left view, count 0, scale 2: volume x 75 becomes
	 * 150 before src2dst. It returns null for other rotation counts or planes.
	 */
	public Pt convert(double[] pt3d, MPRPLANE plane)
	{
		assert pt3d!=null && pt3d.length==3;
		ViewportMpr mvp = getMpr();
		assert mvp!=null;
		double resampleScale = vtk3DUtil.getResampleScale(mvp.getPixelSpacingX(), mvp.getPixelSpacingY(), mvp.getSliceThickness());	
		
		double[] pt3dPos = new double[3];
		pt3dPos[0]=pt3d[0]*resampleScale;
		pt3dPos[1]=pt3d[1]*resampleScale;
		pt3dPos[2]=pt3d[2]*resampleScale;		
		Enums.MGViewPosition type = key.getType();
		
		switch(plane)
		{
		case XY:
		{
			Viewport vp = mvp.getVpXy();
			if (type == Enums.MGViewPosition.RCC || type == Enums.MGViewPosition.RMLO || type==Enums.MGViewPosition.RAP)
				pt3dPos[0] = mvp.getXlen()-pt3dPos[0];

			if(vp.getRotate90Count()%2==0) 
				return vp.src2dst(pt3dPos[0], pt3dPos[1], vp.getRotate90Count());
			
			if(vp.getRotate90Count()==1) 
				return vp.src2dst(mvp.getYlen()-pt3dPos[1], pt3dPos[0], 0);	
			
			if(vp.getRotate90Count()==-1) 
				return vp.src2dst(pt3dPos[1], mvp.getXlen()-pt3dPos[0], 0);
			
		}
			break;
			
		case ZY:
		{
			Viewport vp = mvp.getVpYz();
			if (type == Enums.MGViewPosition.RAP) 
				pt3dPos[2] = mvp.getZlen()-pt3dPos[2];
			
			if(vp.getRotate90Count()%2==0) 
				return vp.src2dst(pt3dPos[2], pt3dPos[1], vp.getRotate90Count());
			
			if(vp.getRotate90Count()==1) 
				return vp.src2dst(mvp.getYlen()-pt3dPos[1], pt3dPos[2], 0);				
			
			if(vp.getRotate90Count()==-1) 
				return vp.src2dst(pt3dPos[1], mvp.getZlen()-pt3dPos[2], 0);	
		}
			break;
			
		case XZ:
		{
			Viewport vp = mvp.getVpZx();
			if (type == Enums.MGViewPosition.LCC || type == Enums.MGViewPosition.RAP ||  type==Enums.MGViewPosition.LMLO)
				pt3dPos[2] = mvp.getZlen() - pt3dPos[2];
			if (type == Enums.MGViewPosition.RCC || type == Enums.MGViewPosition.RMLO || type==Enums.MGViewPosition.RAP)  /* right x dir reversed */
				pt3dPos[0] = mvp.getXlen()-pt3dPos[0];
			
			if(vp.getRotate90Count()%2==0) 
				return vp.src2dst(pt3dPos[0], pt3dPos[2], vp.getRotate90Count());
			
			if(vp.getRotate90Count()==1) 
				return vp.src2dst(mvp.getZlen()-pt3dPos[2], pt3dPos[0], 0);	
			
			if(vp.getRotate90Count()==-1) 
				return vp.src2dst(pt3dPos[2], mvp.getXlen()-pt3dPos[0], 0);	
		}	
			break;
			
		default:
			break;
		}
		
		return null;
	}
	
	
	// 3d 좌표를 입력받으면, 그 좌표를 평면 좌표로 바꿔서 평면라인으로 만듦. 즉, 3개의 평면라인으로 만든다.
	// row = 3, xy, zy, xz
	protected AmLine4Seg3D[] convert3dtoplanelines(double[] p1, double[] p2)
	{
		assert p1!=null;
		assert p1.length==3;
		assert p2!=null;
		assert p2.length==3;
		
		vtkMath	vtkmath=new vtkMath();
		double	distance	= Math.sqrt(vtkmath.Distance2BetweenPoints(p1, p2));
		// convert to
		ViewportMpr mvp = getMpr();
		assert mvp!=null;
		// The array order XY, ZY, XZ must match getPlaneOrder and attachSegEdit, which attach
		// index 0, 1 and 2 to those planes' panes.
		AmLine4Seg3D[] lines = new AmLine4Seg3D[3];
		// x-y
		lines[0] = new AmLine4Seg3D(p1[2]==p2[2]);
		Pt pt1 = convert(p1, MPRPLANE.XY);
		Pt pt2 = convert(p2, MPRPLANE.XY);
		lines[0].setDestData(pt1.x, pt1.y, pt2.x, pt2.y, mvp.getVpXy());
		// z-y
		lines[1] = new AmLine4Seg3D(p1[0]==p2[0]);
		pt1 = convert(p1, MPRPLANE.ZY);
		pt2 = convert(p2, MPRPLANE.ZY);
		lines[1].setDestData(pt1.x, pt1.y, pt2.x, pt2.y, mvp.getVpYz());
		// x-z
		lines[2] = new AmLine4Seg3D(p1[1]==p2[1]);
		pt1 = convert(p1, MPRPLANE.XZ);
		pt2 = convert(p2, MPRPLANE.XZ);
		lines[2].setDestData(pt1.x, pt1.y, pt2.x, pt2.y, mvp.getVpZx());
		for(AmLine4Seg3D line:lines)
			line.setMeasureText(String.format("%.1f mm", distance), AmLine4Seg3D.L4S3D_STYLE.NORMAL);
		return lines;
	}
	
	/**
	 * Each plane line's endpoints are converted with pos 0, so the perpendicular coordinate of
	 * each plane is not used. x and y come from the XY line and z from the ZY line. The XZ line is
	 * only used by the assertions that check the three planes agree, and the -1.0 argument is
	 * passed to doubleEquals as it stands.
	 */
	protected Pair<double[], double[]> convert3dfromplanelines(AmLine4Seg3D[] lines)
	{
		assert lines!=null;
		assert lines.length==3;
		ViewportMpr mvp = getMpr();
		assert mvp!=null;
		Pt ptxy1 = lines[0].getPt1();
		Pt ptxy2 = lines[0].getPt2();
		double[] pt_xy1 = convert(ptxy1.x, ptxy1.y, MPRPLANE.XY, 0.0);
		double[] pt_xy2 = convert(ptxy2.x, ptxy2.y, MPRPLANE.XY, 0.0);
		Pt ptzy1 = lines[1].getPt1();
		Pt ptzy2 = lines[1].getPt2();
		double[] pt_zy1 = convert(ptzy1.x, ptzy1.y, MPRPLANE.ZY, 0.0);
		double[] pt_zy2 = convert(ptzy2.x, ptzy2.y, MPRPLANE.ZY, 0.0);
		Pt ptxz1 = lines[2].getPt1();
		Pt ptxz2 = lines[2].getPt2();
		double[] pt_zx1 = convert(ptxz1.x, ptxz1.y, MPRPLANE.XZ, 0.0);
		double[] pt_zx2 = convert(ptxz2.x, ptxz2.y, MPRPLANE.XZ, 0.0);
		
		// just checking assert(xy.x==zx.x && xy.y==zy.y && zy.z==zx.z)    
		assert NumberUtil.doubleEquals(pt_xy1[0], pt_zx1[0], -1.0);
		assert NumberUtil.doubleEquals(pt_xy1[1], pt_zy1[1], -1.0);
		assert NumberUtil.doubleEquals(pt_zy1[2], pt_zx1[2], -1.0);
		assert NumberUtil.doubleEquals(pt_xy2[0], pt_zx2[0], -1.0);
		assert NumberUtil.doubleEquals(pt_xy2[1], pt_zy2[1], -1.0);
		assert NumberUtil.doubleEquals(pt_zy2[2], pt_zx2[2], -1.0);
		
		double[] pt1 = new double[] {pt_xy1[0], pt_xy1[1], pt_zy1[2]};
		double[] pt2 = new double[] {pt_xy2[0], pt_xy2[1], pt_zy2[2]};
		return new Pair<>(pt1,pt2);
	}
	
	/**
	 * Returns the 3D endpoints of the first set that has a line both editable and selected, or
	 * null if there is none.
	 */
	public Pair<double[], double[]> getSelected()
	{
		for(AmLine4Seg3D[] lines:segEdit)
		{
			for(int n=0;n<lines.length;n++)
			{
				if(lines[n].isEditable() && lines[n].isSelected())
				{
					return convert3dfromplanelines(lines);
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Rebuilds the plane lines from the current item only when Seg3DSet has a Seg3D for the key.
	 */
	public void updateSegEdit() {
		Optional<Seg3D> s = Seg3DSet.getInstance().get(key);
		if(s!=null && s.isPresent())
			setSegEdit(s.get().getCurItem());
	}
	
	/**
	 * Existing lines are detached before segEdit is cleared, so no annotation is left on a pane. A
	 * null item falls back to the current item of the key's Seg3D. If neither exists, the method
	 * returns with the old entries detached but still in segEdit.
	 */
	protected void setSegEdit(Seg3DItem item)
	{
		detachSegEdit();
		if(item == null)
		{
			Optional<Seg3D> seg3d = Seg3DSet.getInstance().get(key);
			if(seg3d==null || seg3d.isEmpty())
				return;
			item = seg3d.get().getCurItem();
			
			if(item==null)
				return;
		}
		
		segEdit.clear();

		Pair<double[], double[]> minLine=null;
		Pair<double[], double[]> maxLine=null;
		Pair<Pair<double[], double[]>, Pair<double[], double[]>> minmax = item.getMinMax();
		if(minmax!=null)
		{
			minLine=minmax.getK();
			maxLine=minmax.getV();
		}
			
		
		vtkMath vtkmath = new vtkMath();
		for(Pair<double[], double[]> oneline:item.getAllData())
		{
			L4S3D_STYLE style = L4S3D_STYLE.NORMAL;
			// The shortest test runs first, so a line matching both the min and the max line is
			// styled SHORTEST. With no min/max pair, every line stays NORMAL.
			if(Seg3DItem.isSameline(minLine, oneline))
				style = L4S3D_STYLE.SHORTEST;
			else if(Seg3DItem.isSameline(maxLine, oneline))
				style = L4S3D_STYLE.LONGEST;

			double[] p1 = oneline.getK();
			double[] p2 = oneline.getV();
			double distance	= Math.sqrt(vtkmath.Distance2BetweenPoints(p1, p2));
			AmLine4Seg3D[] lines = convert3dtoplanelines(p1, p2);
			for(AmLine4Seg3D line:lines)
				line.setMeasureText(String.format("%.1f mm", distance), style);
			segEdit.add(lines);
		}
		attachSegEdit();
	}
	
	
	/**
	 * Outside the SGA and SGE stage modes the lines are detached and kept in segEdit. Otherwise
	 * each array index is reattached to the pane given by the layout's order for that plane.
	 */
	public void attachSegEdit()
	{	// 현재 item과 attach
		// 모든 평면에 추가해 줌.
		
		if(StageModeMgr.getInstance().getStageMode()!=StageModeMgr.StageMode.SGA && StageModeMgr.getInstance().getStageMode()!=StageModeMgr.StageMode.SGE)	// 등록 또는 수정 도중일때만 segEdit가 유효
		{
			detachSegEdit();
			return;
		}
		
		ViewportMpr mvp = getMpr();
		assert mvp!=null;
		LayoutCellMprBase layout = getLayout();
		assert layout!=null;
		for(AmLine4Seg3D[] lines:segEdit)
		{
			assert lines!=null;
			assert lines.length==3;
			
			lines[0].reattach(layout.getPn(layout.getPlaneOrderXy()));
			lines[1].reattach(layout.getPn(layout.getPlaneOrderYz()));
			lines[2].reattach(layout.getPn(layout.getPlaneOrderZx()));
		}
	}
	
	public void detachSegEdit()
	{
		for(AmLine4Seg3D[] lines:segEdit)
		{
			for(int n=0;n<lines.length;n++)
				lines[n].detach();
		}
	}
	
	/**
	 * Moves the MPR crosshair to a line drawn on the plane given by curPlane, which is a layout
	 * plane order. The axis perpendicular to that plane takes the line's own coordinate and the
	 * other two take its midpoint, each multiplied by resampleScale and rounded. Example on XY
	 * with scale 2: (10,20,5) to (30,40,5) gives z=10, x=40, y=60. Each setter runs only when the
	 * value differs.
	 */
	protected void setPositionOfLine(double[] pt1, double[] pt2, int curPlane)
	{
		ViewportMpr mvp = getMpr();
		if(mvp==null)
			return;
		assert pt1!=null && pt1.length==3;
		assert pt2!=null && pt2.length==3;
		final double resampleScale = vtk3DUtil.getResampleScale(mvp.getPixelSpacingX(), mvp.getPixelSpacingY(), mvp.getSliceThickness());
		LayoutCellMprBase layout = getLayout();
		if(layout==null)
			return;
		if(curPlane==layout.getPlaneOrderXy())
		{
			assert pt1[2]==pt2[2];
			int posz =(int) Math.round(pt1[2]*resampleScale);
			if(mvp.getZpos()!=posz)
				mvp.setZpos(posz);
				
			int posx =(int) Math.round((pt1[0]+pt2[0])*0.5*resampleScale);
			int posy =(int) Math.round((pt1[1]+pt2[1])*0.5*resampleScale);
			if(mvp.getXpos()!=posx)
				mvp.setXpos(posx);
			if(mvp.getYpos()!=posy)
				mvp.setYpos(posy);
		}
		else if(curPlane==layout.getPlaneOrderYz())
		{
			assert pt1[0]==pt2[0];
			int posx =(int) Math.round(pt1[0]*resampleScale);
			if(mvp.getXpos()!=posx)
				mvp.setXpos(posx);
			int posy =(int) Math.round((pt1[1]+pt2[1])*0.5*resampleScale);
			int	posz =(int) Math.round((pt1[2]+pt2[2])*0.5*resampleScale);
			if(mvp.getYpos()!=posy)
				mvp.setYpos(posy);
			if(mvp.getZpos()!=posz)
				mvp.setZpos(posz);
		}
		else if(curPlane==layout.getPlaneOrderZx())
		{
			assert pt1[1]==pt2[1];
			int posy =(int) Math.round(pt1[1]*resampleScale);
			if(mvp.getYpos()!=posy)
				mvp.setYpos(posy);
			int posx =(int) Math.round((pt1[0]+pt2[0])*0.5*resampleScale);
			int posz =(int) Math.round((pt1[2]+pt2[2])*0.5*resampleScale);
			if(mvp.getXpos()!=posx)
				mvp.setXpos(posx);
			if(mvp.getZpos()!=posz)
				mvp.setZpos(posz);
		}
	}
	
	/**
	 * Index 0 maps to the XY order and 1 to the YZ order; any other index, including 2, maps to
	 * the ZX order.
	 */
	private int getPlaneOrder(int plane)
	{
		LayoutCellMprBase layout = getLayout();
		assert layout!=null;
		if(plane==xy)
			return layout.getPlaneOrderXy();
		if(plane==zy)
			return layout.getPlaneOrderYz();
		return layout.getPlaneOrderZx();
	}
	
	/**
	 * Only lines whose array index matches the clicked plane's order can be hit. The second pass
	 * deselects every line except curSel and refreshes each line's selection state. With no hit,
	 * curSel stays null and all lines are deselected.
	 */
	public void segClick(double x, double y, int curPlane)
	{
		AmLine4Seg3D curSel=null;
		for(AmLine4Seg3D[] lines:segEdit)
		{
			for(int plane=0;plane<lines.length;plane++)
			{
				// curPlane is compared with the layout plane order of the array index. If
				// several sets hit, the last one becomes curSel, but setPositionOfLine runs for
				// each hit.
				if(curPlane==getPlaneOrder(plane) && lines[plane].select(x, y))
				{
					curSel = lines[plane];
					Pair<double[], double[]> pt3D = convert3dfromplanelines(lines);
					double[] pt1 = pt3D.getK();
					double[] pt2 = pt3D.getV();
					setPositionOfLine(pt1, pt2, curPlane);
				}
			}
		}
		for(AmLine4Seg3D[] lines:segEdit)
		{
			for(int plane=0;plane<lines.length;plane++)
			{
				if(lines[plane]!=curSel)
					lines[plane].deselect();
				lines[plane].updateSelection();
			}
		}
	}
	
	/**
	 * Only selected lines on the dragged plane move. Their copies on the other two planes are not
	 * changed here; segUnclick writes the moved line back and then rebuilds all three.
	 */
	public void segDrag(double x, double y, int curPlane)
	{
	
		ViewportMpr mvp = getMpr();
		if(mvp==null)
			return;
		for(AmLine4Seg3D[] lines:segEdit)
		{
			for(int plane=0;plane<lines.length;plane++)
			{
				if(curPlane==getPlaneOrder(plane) && lines[plane].isSelected())
				{
					lines[plane].move(x, y);
				}
			}
		}
	}
	
	/**
	 * Compares each plane line with the item's stored endpoints, matched by index, and writes
	 * changed coordinates into the arrays returned by getAllData. XY covers x and y, ZY covers z
	 * and y, and XZ covers x and z. ZY and XZ are checked only while bModified is false. Because
	 * bModified is shared across entries, after any change later entries are compared only on
	 * their XY line.
	 */
	public void segUnclick()
	{
		// 현재 mode에 update
		Optional<Seg3D> seg3d  = Seg3DSet.getInstance().get(key);
		if(seg3d==null || seg3d.isEmpty())
			return;
		Seg3DItem item = seg3d.get().getCurItem();
		if(item==null)
			return;
		ViewportMpr mvp = getMpr();
		assert item.getAllData().size()==segEdit.size() : "item의 segmentation data와 segEdit data 갯수가 서로 틀리면 안됨";
		
		
		// Differences up to 1e-5 are ignored, e.g. 10.000004 against 10.0 counts as unchanged.
		final double DELTA = 0.00001;
		boolean	bModified=false;
		for(int n=0;n<segEdit.size();n++)
		{			
			AmLine4Seg3D[] segone = segEdit.get(n);
			Pair<double[], double[]> segdataone=item.getAllData().get(n);
			
			//check x-y
			AmLine4Seg3D line = segone[0];
			Pt ptxy1 = line.getPt1();
			Pt ptxy2 = line.getPt2();
			// pos 0 is passed because only the two in-plane coordinates of each result are
			// compared.
			double[] pt1 = convert(ptxy1.x, ptxy1.y, MPRPLANE.XY, 0.0);
			double[] pt2 = convert(ptxy2.x, ptxy2.y, MPRPLANE.XY, 0.0);
			// if diff is greater than tolereance DELTA, then modified. Then, detach this mesh, and update it
			if(Math.abs(segdataone.getK()[0]-pt1[0])>DELTA)
			{
				segdataone.getK()[0]=pt1[0];
				bModified=true;
			}
			if(Math.abs(segdataone.getK()[1]-pt1[1])>DELTA)
			{
				segdataone.getK()[1]=pt1[1];
				bModified=true;
			}
			if(Math.abs(segdataone.getV()[0]-pt2[0])>DELTA)
			{
				segdataone.getV()[0]=pt2[0];
				bModified=true;
			}
			if(Math.abs(segdataone.getV()[1]-pt2[1])>DELTA)
			{
				segdataone.getV()[1]=pt2[1];
				bModified=true;
			}
			
			// check z-y
			if(bModified==false)
			{
				AmLine4Seg3D line1 = segone[1];
				
				Pt ptyz1 = line1.getPt1();
				Pt ptyz2 = line1.getPt2();
				double[] pt11 = convert(ptyz1.x, ptyz1.y, MPRPLANE.ZY, 0.0);
				double[] pt21 = convert(ptyz2.x, ptyz2.y, MPRPLANE.ZY, 0.0);
				// if diff is greater than tolereance DELTA, then modified. Then, detach this mesh, and update it
				if(Math.abs(segdataone.getK()[2]-pt11[2])>DELTA)
				{
					segdataone.getK()[2]=pt11[2];
					bModified=true;
				}
				if(Math.abs(segdataone.getK()[1]-pt11[1])>DELTA)
				{
					segdataone.getK()[1]=pt11[1];
					bModified=true;
				}
				if(Math.abs(segdataone.getV()[2]-pt21[2])>DELTA)
				{
					segdataone.getV()[2]=pt21[2];
					bModified=true;
				}
				if(Math.abs(segdataone.getV()[1]-pt21[1])>DELTA)
				{
					segdataone.getV()[1]=pt21[1];
					bModified=true;
				}
			}
				
			// check x-z
			if(bModified==false)
			{
				AmLine4Seg3D line2 = segone[2];
				
				Pt ptzx1 = line2.getPt1();
				Pt ptzx2 = line2.getPt2();
				double[] pt11 = convert(ptzx1.x, ptzx1.y, MPRPLANE.XZ, 0.0);
				double[] pt21 = convert(ptzx2.x, ptzx2.y, MPRPLANE.XZ, 0.0);
				// if diff is greater than tolereance DELTA, then modified. Then, detach this mesh, and update it
				if(Math.abs(segdataone.getK()[0]-pt11[0])>DELTA)
				{
					segdataone.getK()[0]=pt11[0];
					bModified=true;
				}
				if(Math.abs(segdataone.getK()[2]-pt11[2])>DELTA)
				{
					segdataone.getK()[2]=pt11[2];
					bModified=true;
				}
				if(Math.abs(segdataone.getV()[0]-pt21[0])>DELTA)
				{
					segdataone.getV()[0]=pt21[0];
					bModified=true;
				}
				if(Math.abs(segdataone.getV()[2]-pt21[2])>DELTA)
				{
					segdataone.getV()[2]=pt21[2];
					bModified=true;
				}
			}
		}
		
		// mvp is dereferenced only here, so a missing viewport matters only once something
		// changed. The segmentation is rebuilt from the edited data, the three crosshair positions
		// are set to their current values, the Seg3D auto-captures, and updateSegEdit rebuilds all
		// plane lines from the new endpoints.
		if(bModified)
		{
			// make segmentaion
			item.makeSegmentation(mvp.getVolume());
			
			// update segEdit
			mvp.setXpos(mvp.getXpos());
			mvp.setYpos(mvp.getYpos());
			mvp.setZpos(mvp.getZpos());
			Seg3DSet.getInstance().get(key).ifPresent(Seg3D::autoCapture);
			updateSegEdit();
		}
		
	}

	/**
	 * Needs SGA mode, a layout, a viewport and an object still being drawn. It finishes the
	 * drawing on the pane of curPlane and uses the crosshair position on the perpendicular axis as
	 * pos: Zpos for XY, Xpos for YZ and Ypos for ZX. Both endpoints become 3D, three plane lines
	 * are added to segEdit, and the temporary line is detached. If no Seg3D exists for the key,
	 * the new entry stays in segEdit and is not written to any item.
	 */
	public void segAdd(int curPlane)
	{
		assert StageModeMgr.getInstance().getStageMode()==StageModeMgr.StageMode.SGA;
		AmGlobal amg=AmGlobal.getInstance();
		
		ViewportMpr mvp = getMpr();
		LayoutCellMprBase layout = getLayout();
		if(layout==null || mvp==null || amg.isDrawingPreCreateObj()==false)
			return;

		Viewport vp = null;
		int		pos=0;

		double resampleScale = vtk3DUtil.getResampleScale(mvp.getPixelSpacingX(),mvp.getPixelSpacingY(),mvp.getSliceThickness());
		// pixelSpacingScale is the reciprocal of the resample scale, and ratio stays 1.0 for every
		// plane.
		double pixelSpacingScale = 1.0/resampleScale;
		double ratio = 1.0;		
		if(curPlane==layout.getPlaneOrderXy()) {
			vp = mvp.getVpXy();
			pos = mvp.getZpos();
			AmLine4Seg3D line = (AmLine4Seg3D)amg.preCreateObjDrawEnd(layout.getPn(curPlane), vp.getZoomRate(), pixelSpacingScale, ratio, pos);
			if(line==null)
				return;
			line.resetSorc(vp);
			double[] pt1 = convert(line.getPt1().x, line.getPt1().y, MPRPLANE.XY, pos);
			double[] pt2 = convert(line.getPt2().x, line.getPt2().y, MPRPLANE.XY, pos);
			segEdit.add(convert3dtoplanelines(pt1, pt2));
			line.detach();
		}
		else if(curPlane==layout.getPlaneOrderYz()) {
			vp = mvp.getVpYz();
			pos = mvp.getXpos();
			AmLine4Seg3D line = (AmLine4Seg3D)amg.preCreateObjDrawEnd(layout.getPn(curPlane), vp.getZoomRate(), pixelSpacingScale, ratio, pos);
			if(line==null)
				return;
			line.resetSorc(vp);
			double[] pt1 = convert(line.getPt1().x, line.getPt1().y, MPRPLANE.ZY, pos);
			double[] pt2 = convert(line.getPt2().x, line.getPt2().y, MPRPLANE.ZY, pos);
			segEdit.add(convert3dtoplanelines(pt1, pt2));
			line.detach();			
		}
		else if(curPlane==layout.getPlaneOrderZx()) {
			vp = mvp.getVpZx();
			pos = mvp.getYpos(); 
			AmLine4Seg3D line = (AmLine4Seg3D)amg.preCreateObjDrawEnd(layout.getPn(curPlane), vp.getZoomRate(), pixelSpacingScale, ratio, pos);
			if(line==null)
				return;
			line.resetSorc(vp);
			double[] pt1 = convert(line.getPt1().x, line.getPt1().y, MPRPLANE.XZ, pos);
			double[] pt2 = convert(line.getPt2().x, line.getPt2().y, MPRPLANE.XZ, pos);
			segEdit.add(convert3dtoplanelines(pt1, pt2));
			line.detach();				
		}
		
		// item과 update
		Optional<Seg3D> seg3d  = Seg3DSet.getInstance().get(key);
		if(seg3d==null || seg3d.isEmpty())
			return;
		Seg3DItem item = seg3d.get().getCurItem();
		if(item!=null)
		{
			// The item data is replaced by every entry in segEdit, in list order, so earlier lines
			// and the new one are all kept. segEdit is then emptied, so its plane lines have to be
			// rebuilt from the item before they can be edited again.
			item.clearData();
			for(AmLine4Seg3D[] lines:segEdit)
			{
				Pair<double[], double[]> pts = convert3dfromplanelines(lines);
				item.addData(pts.getK(), pts.getV());
			}
			detachSegEdit();
			segEdit.clear();
			item.makeSegmentation(mvp.getVolume());
			layout.setSectionPos(-1, -1, -1);	// prohibit showing section plane
		}
		
	}
	
	
	/**
	 * Only hides the section plane; segEdit is left as it is.
	 */
	public void segAppendStart()
	{
		LayoutCellMprBase layout = getLayout();
		assert layout!=null;
		layout.setSectionPos(-1, -1, -1);	// prohibit showing section plane
	}

	// append done
	public void segAppendDone()
	{
		ViewportMpr mvp = getMpr();
		assert mvp!=null;
		LayoutCellMprBase layout = getLayout();
		assert layout!=null;
		if(segEdit.size()==0)
		{
			layout.setSectionPos(-1, -1, -1);
			return;
		}
		
		// item과 update
		Optional<Seg3D> seg3d  = Seg3DSet.getInstance().get(key);
		if(seg3d==null || seg3d.isEmpty())
			return;
		Seg3DItem item = seg3d.get().getCurItem();
		if(item!=null)
		{
			item.clearData();
			for(AmLine4Seg3D[] lines:segEdit)
			{
				Pair<double[], double[]> pts = convert3dfromplanelines(lines);
				item.addData(pts.getK(), pts.getV());
			}
			detachSegEdit();
			segEdit.clear();			
			item.makeSegmentation(mvp.getVolume());
			
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SGE);
			seg3d.get().setCurItem(item, false);
			seg3d.get().autoCapture();
			
			double[] center = item.getCenter();
			layout.setSectionPos(center[0], center[1], center[2]);
		}
	}
	
	
	
}

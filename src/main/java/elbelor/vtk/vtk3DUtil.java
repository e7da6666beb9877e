/*
 * Turns 3D image volumes into oriented 2D slices and coloured mask overlays, converts between VTK
 * images and Java or JavaFX images, builds surfaces from stacked contours, and parses point and
 * bound strings. A slice starts with CreateSliceMatrix or CreateMaskMatrix. Each picks a 4x4
 * reslice-axes matrix from per-view tables and sets its translation from an integer slice index.
 * sliceImage or sliceMask then cut the volume with that matrix, and vtkImageData2BufferedImage or
 * convert turn the result into a displayable image. Slice positions and resample factors all go
 * through getResampleScale, so changing it shifts them together.
 */
package elbelor.vtk;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import elbelor.cmn.Enums;
import elbelor.etc.TimeSpan;
import elbelor.geom.Pt;
import elbelor.util.core.NumberUtil;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkAlgorithmOutput;
import vtk.vtkAppendPolyData;
import vtk.vtkCellArray;
import vtk.vtkCleanPolyData;
import vtk.vtkCylinderSource;
import vtk.vtkDataArray;
import vtk.vtkImageData;
import vtk.vtkImageResample;
import vtk.vtkImageReslice;
import vtk.vtkImageResliceToColors;
import vtk.vtkImageStencil;
import vtk.vtkImageStencilData;
import vtk.vtkIntArray;
import vtk.vtkLine;
import vtk.vtkLookupTable;
import vtk.vtkMatrix4x4;
import vtk.vtkPNGWriter;
import vtk.vtkPointData;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataNormals;
import vtk.vtkPolyDataToImageStencil;
import vtk.vtkRuledSurfaceFilter;
import vtk.vtkSTLWriter;
import vtk.vtkTransform;
import vtk.vtkTransformFilter;
import vtk.vtkUnsignedCharArray;

/**
 * All members are static, so the class is used without instances and shares only the logger across
 * calls.
 */
public class vtk3DUtil
{
	public static final Color TRANSPARENT_COLOR = Color.black;
	/**
	 * Equals VTK's numeric type id for unsigned char; convert_abgr passes it to AllocateScalars to
	 * request byte scalars.
	 */
	public static final int VTK_UNSIGNED_CHAR = 3;
	static final int VTK_LINEAR_INTERPOLATION = 1;
	
	
	protected static Logger log = LoggerFactory.getLogger(vtk3DUtil.class);

	/**
	 * The label depends only on whether a view position is known. For any defined position, XY is
	 * Sagittal, XZ Axial and ZY Coronal; for Undefined, XY is Axial, XZ Coronal and ZY Sagittal.
	 * Any other plane falls through to "Undefined".
	 */
	public static String getPlaneName(Enums.MGViewPosition type , ViewportMpr.MPRPLANE plane)
	{
		if(type != Enums.MGViewPosition.Undefined)
		{
			if(plane == ViewportMpr.MPRPLANE.XY) return "Sagittal(XY)";
			else if(plane == ViewportMpr.MPRPLANE.XZ) return "Axial(ZX)";
			else if(plane == ViewportMpr.MPRPLANE.ZY) return "Coronal(YZ)";
		}
		else
		{
			if(plane == ViewportMpr.MPRPLANE.XY) return "Axial(XY)";
			else if(plane == ViewportMpr.MPRPLANE.XZ) return "Coronal(ZX)";
			else if(plane == ViewportMpr.MPRPLANE.ZY) return "Sagittal(YZ)";
		}
		return "Undefined";
	}
	
	/*
	 * xy 인경우 해부학적 모양을
	 * axial(xy) slice모양(즉 xy평면)
	 * Sagittal(ZY) slice 모양임(즉 yz평면이 잘리고 x시작점을 가진 형태) 
	 * Coronal(ZX) slice모양임(즉 xz평면이 잘리고 y시작점을 가진 형태)
	 * 
	 * xz인 경우 해부학적 모양을
	 * axial(xy) slice모양(즉 xz평면이 잘리고 xy가 시작점을 가진형태)
	 * Sagittal(ZY) slice 모양임(즉 yz평면이 잘리고 x시작점을 가진 형태) 
	 * Coronal(zx slice모양임(즉 xz평면이 잘리고 y시작점을 가진 형태)
	 * 
	 * Axial(zy) slice 모양임(즉 yz평면이 잘리고 xy 시작점을 가지는 형태 )
	 * Sagittal(xy)slice 모양임(즉 xy평면이 잘리고 x시작점을 가진 형태 )
	 * coronal(xz)slice 모양임(즉 xz평면이 잘리고 y시작점을 가진 형태 )
	 */
			
	public static String getAnatomicalMark(Enums.MGViewPosition type, ViewportMpr.MPRPLANE plane, Pos pos)
	{
		// Nested switches map view and plane to the letter shown at one of the four edge-centre
		// positions; corners, Pos.CENTER and the Undefined view fall through to the empty string.
		// Example: LMLO, plane ZY, Pos.CENTER_LEFT returns "I". Switching on a null type or plane
		// throws NullPointerException.
		switch(type)
		{
		case LAP:
			switch(plane)
			{
			case XZ:
				if(pos==Pos.TOP_CENTER) return "S";
				else if(pos==Pos.BOTTOM_CENTER) return "I";
				else if(pos==Pos.CENTER_LEFT) return "M";
				else if(pos==Pos.CENTER_RIGHT) return "L";
				break;
			case ZY:
				if(pos==Pos.TOP_CENTER) return "P";
				else if(pos==Pos.BOTTOM_CENTER) return "A";
				else if(pos==Pos.CENTER_LEFT) return "S";
				else if(pos==Pos.CENTER_RIGHT) return "I";
				break;
			case XY:
				if(pos==Pos.TOP_CENTER) return "P";
				else if(pos==Pos.BOTTOM_CENTER) return "A";
				else if(pos==Pos.CENTER_LEFT) return "M";
				else if(pos==Pos.CENTER_RIGHT) return "L";
				break;
			default:
				break;
			}
			break;
		case LCC:
			switch(plane)
			{
			case XZ:
				if(pos==Pos.TOP_CENTER) return "L";
				else if(pos==Pos.BOTTOM_CENTER) return "M";
				else if(pos==Pos.CENTER_LEFT) return "A";
				else if(pos==Pos.CENTER_RIGHT) return "P";
				break;
			case ZY:
				if(pos==Pos.TOP_CENTER) return "S";
				else if(pos==Pos.BOTTOM_CENTER) return "I";
				else if(pos==Pos.CENTER_LEFT) return "M";
				else if(pos==Pos.CENTER_RIGHT) return "L";
				break;
			case XY:
				if(pos==Pos.TOP_CENTER) return "S";
				else if(pos==Pos.BOTTOM_CENTER) return "I";
				else if(pos==Pos.CENTER_LEFT) return "P";
				else if(pos==Pos.CENTER_RIGHT) return "A";
				break;
			default:
				break;
			}
			
			break;
		case LMLO:
			switch(plane)
			{
			case XZ:
				if(pos==Pos.TOP_CENTER) return "S";
				else if(pos==Pos.BOTTOM_CENTER) return "I";
				else if(pos==Pos.CENTER_LEFT) return "P";
				else if(pos==Pos.CENTER_RIGHT) return "A";
				break;
			case ZY:
				if(pos==Pos.TOP_CENTER) return "M";
				else if(pos==Pos.BOTTOM_CENTER) return "L";
				else if(pos==Pos.CENTER_LEFT) return "I";
				else if(pos==Pos.CENTER_RIGHT) return "S";
				break;
			case XY:
				if(pos==Pos.TOP_CENTER) return "M";
				else if(pos==Pos.BOTTOM_CENTER) return "L";
				else if(pos==Pos.CENTER_LEFT) return "P";
				else if(pos==Pos.CENTER_RIGHT) return "A";
				break;
			default:
				break;
			}
			
			break;
		case RAP:
			switch(plane)
			{
			case XZ:
				if(pos==Pos.TOP_CENTER) return "S";
				else if(pos==Pos.BOTTOM_CENTER) return "I";
				else if(pos==Pos.CENTER_LEFT) return "L";
				else if(pos==Pos.CENTER_RIGHT) return "M";
				break;
			case ZY:
				if(pos==Pos.TOP_CENTER) return "P";
				else if(pos==Pos.BOTTOM_CENTER) return "A";
				else if(pos==Pos.CENTER_LEFT) return "S";
				else if(pos==Pos.CENTER_RIGHT) return "I";
				break;
			case XY:
				if(pos==Pos.TOP_CENTER) return "P";
				else if(pos==Pos.BOTTOM_CENTER) return "A";
				else if(pos==Pos.CENTER_LEFT) return "L";
				else if(pos==Pos.CENTER_RIGHT) return "M";
				break;
			default:
				break;
			}
			
			break;
		case RCC:
			switch(plane)
			{
			case XZ:
				if(pos==Pos.TOP_CENTER) return "L";
				else if(pos==Pos.BOTTOM_CENTER) return "M";
				else if(pos==Pos.CENTER_LEFT) return "A";
				else if(pos==Pos.CENTER_RIGHT) return "P";
				break;
			case ZY:
				if(pos==Pos.TOP_CENTER) return "S";
				else if(pos==Pos.BOTTOM_CENTER) return "I";
				else if(pos==Pos.CENTER_LEFT) return "L";
				else if(pos==Pos.CENTER_RIGHT) return "M";
				break;
			case XY:
				if(pos==Pos.TOP_CENTER) return "S";
				else if(pos==Pos.BOTTOM_CENTER) return "I";
				else if(pos==Pos.CENTER_LEFT) return "A";
				else if(pos==Pos.CENTER_RIGHT) return "P";
				break;
			default:
				break;
			}
			
			break;
		case RMLO:
			switch(plane)
			{
			case XZ:
				if(pos==Pos.TOP_CENTER) return "S";
				else if(pos==Pos.BOTTOM_CENTER) return "I";
				else if(pos==Pos.CENTER_LEFT) return "A";
				else if(pos==Pos.CENTER_RIGHT) return "P";
				break;
			case ZY:
				if(pos==Pos.TOP_CENTER) return "M";
				else if(pos==Pos.BOTTOM_CENTER) return "L";
				else if(pos==Pos.CENTER_LEFT) return "I";
				else if(pos==Pos.CENTER_RIGHT) return "S";
				break;
			case XY:
				if(pos==Pos.TOP_CENTER) return "M";
				else if(pos==Pos.BOTTOM_CENTER) return "L";
				else if(pos==Pos.CENTER_LEFT) return "A";
				else if(pos==Pos.CENTER_RIGHT) return "P";
				break;
			default:
				break;
			}
			
			break;
		default:
			break;
		}
		return "";
	}
	
	public static vtkMatrix4x4 CreateSliceMatrix(Enums.MGViewPosition type , ViewportMpr.MPRPLANE plane, int pos, vtkImageData img)
	{
		// Returns null for a missing image, an unsupported plane, or a missing table; otherwise
		// returns a new matrix that the caller owns.
		if(img== null ) return null;
		
		double[] spacing = img.GetSpacing();
		double[] origin = img.GetOrigin();
		
		// pos is counted in resampled units, so dividing by this scale turns it back into volume
		// coordinates.
		double resampleScale = getResampleScale(spacing[0], spacing[1], spacing[2]);
		
		// Only the component on the slice normal is overwritten below; the other two stay 1.0 and
		// become the translation for those axes. The fourth entry is never read.
		double[] slicePosition = {1.0f , 1.0f , 1.0f,1.0f};
		
		vtkMatrix4x4 returnMat = getMetrix(type,plane);
		if(returnMat ==null) return null;		
		
		switch(plane)
		{
		// Example: spacing (0.1, 0.1, 1.0) gives scale 3/1.2 = 2.5, so plane XY with pos 50 and
		// origin z 0 puts the slice at z = 0 + 50/2.5 = 20. pos is an int, but the division is
		// done in double.
		case XZ:slicePosition[1] = origin[1]+pos / resampleScale;break;
		case ZY:slicePosition[0] = origin[0]+pos / resampleScale;break;
		case XY:slicePosition[2] = origin[2]+pos / resampleScale;break;
		default:
			return null;
		}
		
		
		// Column 3 of a reslice-axes matrix is the output plane's origin in volume coordinates, so
		// these three calls place the slice.
		returnMat.SetElement(0, 3, slicePosition[0]);
		returnMat.SetElement(1, 3, slicePosition[1]);
		returnMat.SetElement(2, 3, slicePosition[2]);
		// Marks the matrix as changed so a reslice filter already holding it re-executes on its
		// next update.
		returnMat.Modified();
		
		return returnMat;
	}
	
	/**
	 * Picks the per-view table; Undefined and any unlisted value use getMetrix_undefined. Each
	 * call allocates a fresh matrix, so callers can overwrite its translation freely.
	 */
	protected static vtkMatrix4x4 getMetrix(Enums.MGViewPosition type ,ViewportMpr.MPRPLANE plane)
	{		
		switch(type)
		{
		case LAP:return getMetrix_lap(plane);
		case LCC:return getMetrix_lcc(plane);
		case LMLO:return getMetrix_lmlo(plane);
		case RAP:return getMetrix_rap(plane);
		case RCC:return getMetrix_rcc(plane);
		case RMLO:return getMetrix_rmlo(plane);
		default:break;
		}
		return getMetrix_undefined(plane);
	}
	
	/**
	 * Each 16-element array is row-major. In a reslice-axes matrix, columns 0 and 1 give the
	 * output image's x and y directions and column 2 gives the slice normal. For zxElements here,
	 * the columns are (-1,0,0), (0,0,1) and (0,1,0): image x runs along -X, image y along +Z, and
	 * the normal along Y. That is why the XZ case moves the slice along Y.
	 */
	protected static vtkMatrix4x4 getMetrix_rcc(ViewportMpr.MPRPLANE plane)
	{	
		double[] xyElements = {-1,0,0,0,0,1,0,0,0,0,-1,0,0,0,0,1};		
		double[] zxElements = {-1,0,0,0,0,0,1,0,0,1,0,0,0,0,0,1};
		double[] yzElements = {0,0,-1,0,0,1,0,0,1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}
				
		return returnMat;
	}
	
	/**
	 * Left CC: XY is the identity, XZ runs image y along -Z, and ZY runs image x along -Z with the
	 * normal along +X.
	 */
	protected static vtkMatrix4x4 getMetrix_lcc(ViewportMpr.MPRPLANE plane)
	{	
		double[] xyElements = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};		
		double[] zxElements = {1,0,0,0,0,0,1,0,0,-1,0,0,0,0,0,1};
		double[] yzElements = {0,0,1,0,0,1,0,0,-1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}	
		
		return returnMat;
	}
	
	/**
	 * Right MLO mirrors image x along -X for XY. It shares its XZ table with getMetrix_rcc and its
	 * ZY table with getMetrix_lcc.
	 */
	protected static vtkMatrix4x4 getMetrix_rmlo(ViewportMpr.MPRPLANE plane)
	{	
		double[] xyElements = {-1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};		
		double[] zxElements = {-1,0,0,0,0,0,1,0,0,1,0,0,0,0,0,1};
		double[] yzElements = {0,0,1,0,0,1,0,0,-1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}
				
		return returnMat;
	}
	
	/**
	 * Left MLO: XZ runs image y along -Z with the normal along -Y; ZY runs image x along +Z with
	 * the normal along +X.
	 */
	protected static vtkMatrix4x4 getMetrix_lmlo(ViewportMpr.MPRPLANE plane)
	{	
		double[] xyElements = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};		
		double[] zxElements = {1,0,0,0,0,0,-1,0,0,-1,0,0,0,0,0,1};
		double[] yzElements = {0,0,1,0,0,1,0,0,1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}
		
		return returnMat;		
	}
	
	/**
	 * Right AP mirrors image x along -X in both XY and XZ. XZ runs image y along -Z, and ZY reuses
	 * the LCC table.
	 */
	protected static vtkMatrix4x4 getMetrix_rap(ViewportMpr.MPRPLANE plane)
	{	
		
		
		double[] xyElements = {-1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};		
		double[] zxElements = {-1,0,0,0,0,0,1,0,0,-1,0,0,0,0,0,1};
		double[] yzElements = {0,0,1,0,0,1,0,0,-1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}
		
				
		return returnMat;
	}
	
	/**
	 * Left AP leaves XY and XZ unflipped (XZ image y along +Z). ZY runs image x along +Z with the
	 * normal along -X.
	 */
	protected static vtkMatrix4x4 getMetrix_lap(ViewportMpr.MPRPLANE plane)
	{	
		
		
		double[] xyElements = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};		
		double[] zxElements = {1,0,0,0,0,0,1,0,0,1,0,0,0,0,0,1};
		double[] yzElements = {0,0,-1,0,0,1,0,0,1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}
				
		return returnMat;
	}
	
	
	/**
	 * Holds the same three arrays as getMetrix_lap, and it also serves getMaskMetrix when the view
	 * is undefined.
	 */
	protected static vtkMatrix4x4 getMetrix_undefined(ViewportMpr.MPRPLANE plane)
	{	
		
		
		double[] xyElements = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};		
		double[] zxElements = {1,0,0,0,0,0,1,0,0,1,0,0,0,0,0,1};
		double[] yzElements = {0,0,-1,0,0,1,0,0,1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}
				
		return returnMat;
	}
	
	
	/**
	 * Uses the same null rules and translation arithmetic as CreateSliceMatrix: pos is divided by
	 * getResampleScale, and the untouched axes stay at 1.0. Only the rotation differs, coming from
	 * getMaskMetrix, whose tables differ from the slice tables for some views.
	 */
	public static vtkMatrix4x4 CreateMaskMatrix(Enums.MGViewPosition type , ViewportMpr.MPRPLANE plane, int pos, vtkImageData img)
	{
		if(img== null ) return null;
		
		double[] spacing = img.GetSpacing();
		double[] origin = img.GetOrigin();
		
		double[] slicePosition = {1.0f , 1.0f , 1.0f,1.0f};
		
		double resampleScale = getResampleScale(spacing[0], spacing[1], spacing[2]);
		
		vtkMatrix4x4 returnMat = getMaskMetrix(type,plane);
		if(returnMat ==null) return null;		
		
		switch(plane)
		{
		case XZ:slicePosition[1] = origin[1]+pos / resampleScale;break;
		case ZY:slicePosition[0] = origin[0]+pos / resampleScale;break;
		case XY:slicePosition[2] = origin[2]+pos / resampleScale;break;
		default:
			return null;
		}
		
		returnMat.SetElement(0, 3, slicePosition[0]);
		returnMat.SetElement(1, 3, slicePosition[1]);
		returnMat.SetElement(2, 3, slicePosition[2]);
		returnMat.Modified();
		
		return returnMat;
	}
	
	/**
	 * Undefined views fall back to the slice table getMetrix_undefined rather than a separate mask
	 * table.
	 */
	protected static vtkMatrix4x4 getMaskMetrix(Enums.MGViewPosition type ,ViewportMpr.MPRPLANE plane)
	{		
		switch(type)
		{
		case LAP:return getMaskMetrix_lap(plane);
		case LCC:return getMaskMetrix_lcc(plane);
		case LMLO:return getMaskMetrix_lmlo(plane);
		case RAP:return getMaskMetrix_rap(plane);
		case RCC:return getMaskMetrix_rcc(plane);
		case RMLO:return getMaskMetrix_rmlo(plane);
		default:break;
		}
		return getMetrix_undefined(plane);
	}
	
	/**
	 * Matches getMetrix_rcc except for XY, whose normal here points along +Z instead of -Z.
	 */
	protected static vtkMatrix4x4 getMaskMetrix_rcc(ViewportMpr.MPRPLANE plane)
	{	
		
		double[] xyElements = {-1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};		
		double[] zxElements = {-1,0,0,0,0,0,1,0,0,1,0,0,0,0,0,1};
		double[] yzElements = {0,0,-1,0,0,1,0,0,1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}
				
		return returnMat;
	}
	
	/**
	 * Matches getMetrix_lcc except for ZY, which runs image x along +Z with the normal along -X.
	 */
	protected static vtkMatrix4x4 getMaskMetrix_lcc(ViewportMpr.MPRPLANE plane)
	{	
		
		double[] xyElements = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};		
		double[] zxElements = {1,0,0,0,0,0,1,0,0,-1,0,0,0,0,0,1};
		double[] yzElements = {0,0,-1,0,0,1,0,0,1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}
				
		return returnMat;
	}
	
	/**
	 * Matches getMetrix_rmlo except for ZY, where image x runs along +Z and the normal along +X.
	 */
	protected static vtkMatrix4x4 getMaskMetrix_rmlo(ViewportMpr.MPRPLANE plane)
	{	
		
		
		double[] xyElements = {-1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};		
		double[] zxElements = {-1,0,0,0,0,0,1,0,0,1,0,0,0,0,0,1};
		double[] yzElements = {0,0,1,0,0,1,0,0,1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}
				
		return returnMat;
	}
	
	/**
	 * Matches getMetrix_lmlo except for XZ, whose normal points along +Y rather than -Y.
	 */
	protected static vtkMatrix4x4 getMaskMetrix_lmlo(ViewportMpr.MPRPLANE plane)
	{	
		
		
		double[] xyElements = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};		
		double[] zxElements = {1,0,0,0,0,0,1,0,0,-1,0,0,0,0,0,1};
		double[] yzElements = {0,0,1,0,0,1,0,0,1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}
				
		return returnMat;
	}
	
	/**
	 * Holds the same three arrays as getMetrix_rap.
	 */
	protected static vtkMatrix4x4 getMaskMetrix_rap(ViewportMpr.MPRPLANE plane)
	{	
		
		
		double[] xyElements = {-1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};		
		double[] zxElements = {-1,0,0,0,0,0,1,0,0,-1,0,0,0,0,0,1};
		double[] yzElements = {0,0,1,0,0,1,0,0,-1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}
				
		return returnMat;
	}
	
	/**
	 * Holds the same three arrays as getMetrix_lap.
	 */
	protected static vtkMatrix4x4 getMaskMetrix_lap(ViewportMpr.MPRPLANE plane)
	{	
		
		
		double[] xyElements = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};		
		double[] zxElements = {1,0,0,0,0,0,1,0,0,1,0,0,0,0,0,1};
		double[] yzElements = {0,0,-1,0,0,1,0,0,1,0,0,0,0,0,0,1};
				
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		
		switch(plane)
		{
		case XZ:returnMat.DeepCopy(zxElements);break;
		case ZY:returnMat.DeepCopy(yzElements);break;
		case XY:returnMat.DeepCopy(xyElements);break;
		default:
			return null;
		}
				
		return returnMat;
	}
	
	/**
	 * Cuts one 2D RGBA slice from the volume along the given axes with cubic interpolation.
	 * Returns null when either argument is null or the volume has no points.
	 */
	protected static vtkImageData CreateToolOfCuttingVolume(vtkImageData vol, vtkMatrix4x4 inputMat)
	{
		if(vol== null )return null;
		if(inputMat== null )return null;
		if(vol == null || vol.GetNumberOfPoints() == 0)  return null; 
		
		vtkImageResliceToColors toolOfSlice = new vtkImageResliceToColors();
		toolOfSlice.SetInputData(vol);
		
		double[] spacing = vol.GetSpacing();
		// Output pixels keep the volume's spacing, so the slice stays at volume resolution until
		// vtkImageData2BufferedImage resamples it.
		toolOfSlice.SetOutputSpacing(spacing);
		
		toolOfSlice.SetResliceAxes(inputMat);
		toolOfSlice.SetOutputDimensionality(2);
		toolOfSlice.SetInterpolationModeToCubic();
		toolOfSlice.SetOutputFormatToRGBA();	
		// Update runs the pipeline now, so GetOutput returns filled data instead of an empty
		// object.
		toolOfSlice.Update();
		
		return toolOfSlice.GetOutput();
	}
	
	public static vtkImageData sliceMask(vtkImageStencilData mask,vtkImageData vol, vtkMatrix4x4 mat,javafx.scene.paint.Color maskColor)
	{
		// Builds a coloured overlay of the mask on one slice. Voxels inside the stencil keep their
		// volume values and everything else becomes 0; the lookup table then shows 0 as
		// transparent and other values in maskColor. Returns null for a null mask or matrix or an
		// empty volume; maskColor must not be null.
		if(mask== null )return null;
		if(mat== null )return null;
		if(vol == null || vol.GetNumberOfPoints() == 0)  return null; 	
		
		// JavaFX colour channels are already doubles in 0..1, the range vtkLookupTable takes; the
		// alpha is forced to fully opaque.
		double[] maskcolor4 = { 
				maskColor.getRed() ,
				maskColor.getGreen(), 
				maskColor.getBlue() , 1};
		double[] transparent4 = { 0, 0, 0 , 0};
		                       		
		vtkImageStencil imgstenc = new vtkImageStencil();		
		imgstenc.SetInputData(vol);	
		imgstenc.SetStencilData(mask);
		// With the stencil not reversed, voxels inside the mask pass through and those outside get
		// the background value 0.
		imgstenc.ReverseStencilOff();		
		imgstenc.SetBackgroundColor(0, 0, 0 , 0);
				
		//via vtkImageReslice (stencil generate must be on
		vtkImageReslice slice = new vtkImageReslice();
		slice.SetInputConnection(imgstenc.GetOutputPort());  //(slice maskvol)
		// Output spacing comes from the mask, which matches the volume when the mask was built by
		// addPolydata2Volume.
		double[] spacing = mask.GetSpacing(); //해당 볼륨의 해상도값
		slice.SetOutputSpacing(spacing);		
		slice.SetResliceAxes(mat);
		slice.SetOutputDimensionality(2);
		slice.SetInterpolationModeToLinear();
		// Makes the reslice also emit a stencil of the pixels that fell inside its input;
		// slicecolor uses it so pixels outside the volume take the transparent background.
		slice.GenerateStencilOutputOn();
		
		//change visualization color      
		vtkLookupTable table = new vtkLookupTable();
		// Range 0..1 means scalar 0 maps to entry 0 and values at or above 1 clamp to the last
		// entry. After the overrides below, background zeros come out transparent and stencilled
		// voxel values come out in maskColor.
		table.SetRange(0,1);
		table.SetRampToLinear();			
		table.Build();
				
		table.SetTableValue(0, transparent4);  //배경
		// Starts at 1 so that only entry 0 keeps the transparent colour; every later entry gets
		// the mask colour.
		for(int n = 1 ; n < table.GetNumberOfTableValues(); n++)
		{
			table.SetTableValue(n, maskcolor4);
		}
				
		vtkImageResliceToColors slicecolor = new vtkImageResliceToColors(); 	
		slicecolor.SetLookupTable(table);  // 칼라팔레트 설정
		slicecolor.SetOutputFormatToRGBA();      	
		slicecolor.SetInputConnection(slice.GetOutputPort()); 
		// The stencil from the reslice step limits coloured output to pixels inside the volume;
		// the rest take the 0,0,0,0 background.
		slicecolor.SetStencilData(slice.GetStencilOutput());
		slicecolor.SetBackgroundColor(0,0,0 , 0); 	
		slicecolor.Update();
		
		return slicecolor.GetOutput();
	}
	
	// data is null => do nothing
	public static vtkImageData sliceImage(vtkImageData vol, vtkMatrix4x4 mat)
	{		
		//slice
		vtkImageData img = CreateToolOfCuttingVolume(vol, mat);
	
		// Returns the result of CreateToolOfCuttingVolume, which is null when vol or mat is null
		// or vol has no points.
		return img;
	}
	
	
	// volume과 slice단면의 정보를 취합하여 2d출력
		public static BufferedImage vtkImageData2BufferedImage(vtkImageData img, vtkImageData vol)
		{
			// Resamples the slice so its pixel size follows the volume spacing times the resample
			// scale, then copies the scalars straight into a BufferedImage. The image type is
			// picked from the array type and length. Returns null when either image is null, the
			// scalars are empty, or the array is neither int nor unsigned char.
			if( vol == null || img == null) return null;
			BufferedImage bi = null;
			
			double[] volSpacing = vol.GetSpacing();
			double resampleScale = getResampleScale(volSpacing[0], volSpacing[1], volSpacing[2]);
			
			vtkImageResample resample = new vtkImageResample();
			resample.SetInputData(img);
			// Example: spacing (0.1, 0.1, 1.0) gives scale 2.5 and magnification factors 0.25,
			// 0.25 and 2.5 for the three axes.
			resample.SetAxisMagnificationFactor(0, volSpacing[0]*resampleScale);
			resample.SetAxisMagnificationFactor(1, volSpacing[1]*resampleScale);
			resample.SetAxisMagnificationFactor(2, volSpacing[2]*resampleScale);
			
			resample.Update();
			
			vtkImageData changedImg = resample.GetOutput();
			
			// Spacing is reset to 1 after resampling; from here on, only the dimensions and the
			// raw scalars are used.
			changedImg.SetSpacing(1,1,1);
			int[] dims = changedImg.GetDimensions();
			vtkPointData vpd = changedImg.GetPointData();
			vtkDataArray data = vpd.GetScalars();
		
			if(data == null || data.GetNumberOfTuples() == 0)
			{
				return null;
			}
					
			// An int array is taken as one packed RGB int per pixel, the layout setDataElements
			// expects for TYPE_INT_RGB.
			if(data instanceof vtkIntArray)
			{
				int[] array = ((vtkIntArray)data).GetJavaArray();
				bi = new BufferedImage(dims[0],dims[1],BufferedImage.TYPE_INT_RGB);
				
				bi.getRaster().setDataElements(0,0,dims[0],dims[1],array);
			}			
			else if(data instanceof vtkUnsignedCharArray)
			{
				byte[] array = ((vtkUnsignedCharArray) data).GetJavaArray();
				// The component count is inferred from the byte count: 3 per pixel gives a 3-byte
				// colour image, 4 an image with alpha, and anything else a one-byte grey image.
				// Example: a 100x80 RGBA slice holds 32000 bytes, so TYPE_4BYTE_ABGR is chosen.
				if(array.length == dims[0]*dims[1] * 3)
					bi = new BufferedImage(dims[0],dims[1],BufferedImage.TYPE_3BYTE_BGR);
				else if(array.length == dims[0]*dims[1] * 4)
					bi = new BufferedImage(dims[0],dims[1],BufferedImage.TYPE_4BYTE_ABGR);
				else
					bi = new BufferedImage(dims[0],dims[1],BufferedImage.TYPE_BYTE_GRAY);
				
				bi.getRaster().setDataElements(0,0,dims[0],dims[1],array);
			}			
			else
			{
				log.warn("Not supported. Not implemented yet");
				return null;
			}
			
			// Releases the native scalars, the point data and the caller's img, so img must not be
			// used after a successful call. The early-return paths leave img untouched.
			data.Delete();
			vpd.Delete();
			img.Delete();
			return bi;
		}
		
	
		// mammous좌표계 포인트를  view스페이스 좌표로 포인트를 변환
		// pt 실제 스페이스 영역의 좌표(mm단위)
		public static double[] convertFromMammouS(Enums.MGViewPosition type , double[] pt , double[] volumeBound)
		{
			// volCenter holds half of each extent, which equals the midpoint only when the minimum
			// bound is 0.
			double[] volCenter = {
			(volumeBound[1] - volumeBound[0])*0.5 ,
			(volumeBound[3] - volumeBound[2])*0.5,
			(volumeBound[5] - volumeBound[4])*0.5};
			
			double[] volSize = {volumeBound[1] - volumeBound[0],
					volumeBound[3] - volumeBound[2],
					volumeBound[5] - volumeBound[4]};
			
			// Result x comes from pt x, result y from pt z, and result z from pt y; non-LAP views
			// offset x and z by the half extents. Example: bounds (0,100,0,50,0,40), LCC, pt
			// (10,5,20) gives x 10+50 = 60, y 20 and z 5+20 = 25. The y flip below then makes y
			// 50-20 = 30, so the result is (60,30,25).
			double[] resultPos = new double[3];
			//y좌표 z좌표계(MAMMOUS)를 변환
			
			if(type == Enums.MGViewPosition.LAP) resultPos[0] = pt[0];
			else resultPos[0] = pt[0] + volCenter[0];
			
			
			resultPos[1] = pt[2];
			
			if(type == Enums.MGViewPosition.LAP) resultPos[2] = pt[1];
			else resultPos[2] = pt[1] + volCenter[2];	
				
			// Right-side views mirror x across the volume width.
			if( type == Enums.MGViewPosition.RAP || 
					type == Enums.MGViewPosition.RMLO || 
					type == Enums.MGViewPosition.RCC) resultPos[0] = volSize[0] - resultPos[0];
			
			// Every defined view mirrors y; only Undefined leaves it equal to pt z.
			if( type == Enums.MGViewPosition.RAP || 
					type == Enums.MGViewPosition.LAP ||
					type == Enums.MGViewPosition.RMLO ||
					type == Enums.MGViewPosition.LMLO ||
					type == Enums.MGViewPosition.RCC ||
					type == Enums.MGViewPosition.LCC ) resultPos[1] = volSize[1] - resultPos[1];
					
			// Only RMLO, LAP and RCC mirror z.
			if( type == Enums.MGViewPosition.RMLO || 
					type == Enums.MGViewPosition.LAP ||
					type == Enums.MGViewPosition.RCC) resultPos[2] = volSize[2] - resultPos[2];
					
			log.trace(String.format("convertFromMammouS source point : %.1f,%.1f,%.1f converted : %.1f,%.1f,%.1f", 
					pt[0] , pt[1] , pt[2] , resultPos[0] , resultPos[1] , resultPos[2]));
			
			return resultPos;			
		}
		
		public static Image convert(vtkImageData imgdata) {
	        // The assert fires only when assertions are enabled; otherwise the null check returns
	        // null.
	        assert imgdata != null;
			if (imgdata == null) return null;

	        vtkPNGWriter writer = new vtkPNGWriter();
	        writer.SetInputData(imgdata);
	        // Writing to memory puts the encoded PNG into GetResult instead of a file. The bytes
	        // are then decoded through ImageIO so SwingFXUtils receives an ordinary BufferedImage.
	        writer.SetWriteToMemory(1);
	        writer.Write();
	        vtkUnsignedCharArray result = writer.GetResult();
	        byte[] ret_ja = result.GetJavaArray();

	        InputStream is = new ByteArrayInputStream(ret_ja);

	        try {
	            BufferedImage newBi = ImageIO.read(is);
	            Image img = SwingFXUtils.toFXImage(newBi, null);
	            return img;
	        } catch (IOException e) {
	            // A decode failure is printed, and the method returns null.
	            e.printStackTrace();
	        }

	        return null;
	    }

	    /**
	     * Converts only TYPE_BYTE_GRAY and TYPE_4BYTE_ABGR; any other type returns null, and a
	     * null img throws NullPointerException.
	     */
	    public static vtkImageData convert(BufferedImage img) {
	        if (img.getType() == BufferedImage.TYPE_BYTE_GRAY)
	            return convert_gray(img);
	        if (img.getType() == BufferedImage.TYPE_4BYTE_ABGR) //gray가 아님
	            return convert_abgr(img);

	        return null;
	    }

	    private static vtkImageData convert_gray(BufferedImage img) {

	        if (img.getType() != BufferedImage.TYPE_BYTE_GRAY) {
	            log.warn("BufferedImage -> vtkImageData : only gray implemented. color not implemented yet");
	            return null;
	        }

	        int w = img.getWidth();
	        int h = img.getHeight();

	        Raster rasterSource = img.getRaster();


	        //read pixel data from BufferedImage (TYPE_BYTE_GRAY (8bit grayscale))
	        int px[] = new int[1];  //GRAY image는 값이 하나(0~255)뿐이므로 사이즈는 1
	        // One byte per pixel in row-major order, with x varying fastest as in VTK's point
	        // order.
	        byte[] pxd = new byte[w * h]; //gray has 1 pixel = 1 byte
	        for (int y = 0; y < h; y++) {
	            for (int x = 0; x < w; x++) {
	                px = rasterSource.getPixel(x, y, px);
	                // Example: with w = 4, pixel (x 1, y 2) goes to index 2*4+1 = 9. Grey values
	                // 128..255 become negative Java bytes, but VTK reads them as unsigned.
	                pxd[(y * w) + x] = (byte) px[0];
	            }
	        }


	        vtkUnsignedCharArray pxdata = new vtkUnsignedCharArray();
	        // The array keeps its default single component, so each byte is one grey scalar.
	        pxdata.SetJavaArray(pxd);


	        vtkImageData data = new vtkImageData();
	        data.GetPointData().SetScalars(pxdata);


	        // Dimensions and extent are set after the scalars; both describe a w by h single-slice
	        // image whose point count equals the array length.
	        data.SetDimensions(w, h, 1);
	        data.SetExtent(0, w - 1, 0, h - 1, 0, 0);

	        return data;
	    }

	    private static vtkImageData convert_abgr(BufferedImage img) {

	        if (img.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
	            log.warn("BufferedImage -> vtkImageData : only gray implemented. color not implemented yet");
	            return null;
	        }

	        int w = img.getWidth();
	        int h = img.getHeight();

	        Raster rasterSource = img.getRaster();


	        //read pixel data from BufferedImage (TYPE_4BYTE_ABGR (1 by a, 1 by b, 1byte g, 1 byte r))
	        int px[] = new int[4];  //ABGR image는 4개 밴드 값을 가지므로 사이즈는 4
	        byte[] pxd = new byte[w * h * 4]; //abgr has 1 pixel = 4 byte
	        int index;
	        for (int y = 0; y < h; y++) {
	            for (int x = 0; x < w; x++) {
	                // getPixel returns the bands in R, G, B, A order. They are written in the same
	                // order, so (r 10, g 20, b 30, a 255) becomes bytes 10, 20, 30, 255.
	                px = rasterSource.getPixel(x, y, px);

	                // Example: with w = 4, pixel (1, 2) starts at (2*4+1)*4 = 36 and fills bytes
	                // 36 to 39.
	                index = (y*w + x) * 4;
	                pxd[index] = (byte) px[0];
	                pxd[index+1] = (byte) px[1];
	                pxd[index+2] = (byte) px[2];
	                pxd[index+3] = (byte) px[3];
	            }
	        }

	        vtkUnsignedCharArray pxdata = new vtkUnsignedCharArray();
	        // The component count is set before the array is attached, so the w*h*4 bytes form w*h
	        // four-component tuples.
	        pxdata.SetNumberOfComponents(4);
	        pxdata.SetJavaArray(pxd);

	        vtkImageData data = new vtkImageData();
	        // Sets the scalar type and component count on the image; the next line then replaces
	        // the scalar array with pxdata.
	        data.AllocateScalars(VTK_UNSIGNED_CHAR,4);
	        data.GetPointData().SetScalars(pxdata);
	        data.SetDimensions(w, h, 1);
	        data.SetExtent(0, w - 1, 0, h - 1, 0, 0);

	        return data;
	    }
	    
	    /**
	     * copyData(null) creates a new raster holding the pixels, so writes to the copy leave bi
	     * unchanged. The ColorModel instance is shared, and image properties are not carried over.
	     */
	    static BufferedImage deepCopy(BufferedImage bi) {
	    	 ColorModel cm = bi.getColorModel();
	    	 boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
	    	 WritableRaster raster = bi.copyData(null);
	    	 return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	    	}
	    
	    //polydata를 만들어주는 함수
	  	public static vtkAlgorithmOutput createRuledSurface(Map<Double,List<Pt>> input)
	  	{
	  		// A TreeMap orders the contours by ascending z, so consecutive lines are neighbouring
	  		// slices, which the ruled surface joins pair by pair. A null input map throws
	  		// NullPointerException here.
	  		TreeMap<Double, List<Pt>> data = new TreeMap<>();
	  		data.putAll(input);
	  		
	  		//input을 더이상 사용하지 않으므로 메모리 절약을 위해 null처리
	  		input = null;
	  		//manual call gc which may not released immedeatly
			//gc = time consumming
	  		System.gc();
	  		
	  		//insert points
	  		vtkPoints points = new vtkPoints();
	  		// All contours share one point list, and each line cell stores indices into it.
	  		vtkCellArray lines = new vtkCellArray();
	  		
	  		Iterator<Double> keys = data.keySet().iterator();
	  		while(keys.hasNext())
	  		{
	  			Double z = keys.next();
	  			List<Pt> pts = data.get(z);
	  			vtkLine oneline = new vtkLine();
	  			oneline.GetPointIds().Reset();
	  			
	  			//외곽선이 짧은것이 포함될경우 너비가 좁은 surface모델로 출력이 된다. 이럴경우 최소 20포인트 이상으로 라인 생성
	  			int nMaxSize = Math.max(pts.size(),20);
	  			
	  			// Each contour yields at least 20 points: shorter ones repeat points evenly, and
	  			// longer ones keep every point once. Example: 5 points gives nMaxSize 20 and
	  			// indices n*5/20, so each point appears four times in order. The long cast keeps
	  			// n*size from overflowing int. An empty list throws IndexOutOfBoundsException.
	  			for(int n= 0 ;n < nMaxSize;n++ )
	  			{
	  				Pt p = pts.get((int) ((long) n * pts.size() / nMaxSize));
	  				// z comes from the map key, so every point of a contour lies on that slice's
	  				// plane.
	  				int ptID = (int) points.InsertNextPoint(p.x , p.y, z);
	  				oneline.GetPointIds().InsertNextId(ptID);
	  			}
	  			
	  			lines.InsertNextCell(oneline);
	  			//더이상 사용하지 않으므로 메모리 절약을 위해 null처리
	  			oneline = null;
	  			//manual call gc which may not released immedeatly
	  			//gc = time consumming
	  			System.gc();
	  		}

	  		vtkPolyData polydata = new vtkPolyData();
	  		polydata.SetPoints(points);
	  		polydata.SetLines(lines);

	  		vtkRuledSurfaceFilter ruledSurfaceFilter = new vtkRuledSurfaceFilter();
	  		ruledSurfaceFilter.SetInputData(polydata);
	  		// Resample mode rebuilds the strip between each pair of neighbouring lines on a 10 by
	  		// 10 grid, so output density does not depend on how many points each contour had.
	  		ruledSurfaceFilter.SetResolution(10,10);
	  		ruledSurfaceFilter.SetRuledModeToResample();
	  		
	  		// Returns the output port without executing it; the surface is computed only when a
	  		// consumer, such as the STL writer below, updates it.
	  		return ruledSurfaceFilter.GetOutputPort();
	  	}
	  	
	  	//ruled surface를 binary stl 파일로 저장
	  	public static boolean createRuledSurface(Map<Double,List<Pt>> input, String stlPath)
	  	{
	  		// Writes the surface from the other overload as a binary STL and returns true only
	  		// when Write reports 1.
	  		vtkSTLWriter stlWriter = new vtkSTLWriter();
	       	stlWriter.SetFileTypeToBinary();
	       	stlWriter.SetFileName(stlPath);
	       	stlWriter.SetInputConnection(createRuledSurface(input));
	  		return stlWriter.Write() == 1;
	  	}
	  	
	  	public static vtkImageStencilData addPolydata2Volume(vtkPolyData polydata, vtkImageData volume)
	  	{
	  		// Rasterises the surface into a stencil on the volume's grid. Returns null with a
	  		// trace message when either argument is null.
	  		if(polydata == null)
	  		{
	  			log.trace("addPolydata2Volume failed : polydata is null");
	  			return null;
	  		}
	  		
	  		if(volume == null)
	  		{
	  			log.trace("addPolydata2Volume failed : volume is null");
	  			return null;
	  		}
	  		
			TimeSpan ts = TimeSpan.start("addPolydata2Volume");
			
			vtkPolyDataToImageStencil pol2stenc = new vtkPolyDataToImageStencil();
			// Zero tolerance adds no margin when deciding whether a voxel lies inside the surface.
			pol2stenc.SetTolerance(0);
			pol2stenc.SetInputData(polydata);

			pol2stenc.SetOutputOrigin(volume.GetOrigin());
			// This spacing is overwritten by the next call, so the volume's spacing is what takes
			// effect.
			pol2stenc.SetOutputSpacing(1,1,1);
			pol2stenc.SetOutputSpacing(volume.GetSpacing());					
			pol2stenc.SetOutputWholeExtent(volume.GetExtent());
			// The information input is the same volume, so origin, spacing and extent all agree
			// with it. The stencil then lines up voxel for voxel with the volume that sliceMask
			// stencils.
			pol2stenc.SetInformationInput(volume);			
			pol2stenc.Update();
			ts.elapsed("make stencil");
			ts.end();
			return pol2stenc.GetOutput();
	  		
	  	}
	  	
	  	public static vtkPolyData makeNipple()
	  	{
	  		// Builds a flat disc (radius 5, height 0.07) with a smaller cylinder (radius 2, height
	  		// 2) standing on it. vtkCylinderSource centres each cylinder at the origin along the y
	  		// axis.
	  		vtkCylinderSource base = new vtkCylinderSource();
	  		base.SetRadius(5.0);
	  		base.SetHeight(0.07);
	  		base.SetResolution(20);
	  		base.CappingOn();
	  		
			vtkCylinderSource nipple = new vtkCylinderSource();
			nipple.SetRadius(2.0);
			nipple.SetHeight(2.0);
			nipple.SetResolution(20);
			nipple.CappingOn();
			
			vtkTransform trans = new vtkTransform();
			// Lifting by (2.0 + 0.07) / 2 = 1.035 puts the small cylinder's bottom face exactly on
			// the disc's top face.
			trans.Translate(0.0,(nipple.GetHeight()+ base.GetHeight()) / 2.0,0.0);
			vtkTransformFilter trfilter = new vtkTransformFilter();
			trfilter.SetInputConnection(nipple.GetOutputPort());
			trfilter.SetTransform(trans);
			trfilter.Update();
						
			vtkAppendPolyData append = new vtkAppendPolyData();
			append.AddInputConnection(base.GetOutputPort());
			append.AddInputConnection(trfilter.GetOutputPort());
			
			// Cleaning merges coincident points from the two appended pieces, so normals are
			// computed on one combined mesh.
			vtkCleanPolyData clean = new vtkCleanPolyData();
			clean.SetInputConnection(append.GetOutputPort());
			
			vtkPolyDataNormals normal = new vtkPolyDataNormals();
			normal.SetInputConnection(clean.GetOutputPort());
			normal.Update();
			
			return normal.GetOutput();
	  	}
	  	
	  	public static double[] str2point3d(String pt3dString)
	  	{
	  		// Parses "x,y,z" after stripping double quotes and ignores parts beyond the third.
	  		// Returns null for a blank string, fewer than three parts, or an exception during
	  		// conversion; a null string throws before any check. Example: "\"1.5,2,-3\"" splits
	  		// into "1.5", "2" and "-3", and each goes to NumberUtil.safeCastDouble.
	  		assert(!pt3dString.isBlank());
	  		if(pt3dString.isBlank()) return null;
	  		pt3dString= pt3dString.replace("\"", "");
	  		String[] splits = pt3dString.split(",");
	  		//strpt : point str : "22.01,33.22,-32.33"
	  		assert splits.length >= 3;
	  		if(splits.length < 3 ) return null;
			double[] pt = new double[3];
			try
			{
				pt[0] = NumberUtil.safeCastDouble(splits[0]);
				pt[1] = NumberUtil.safeCastDouble(splits[1]);
				pt[2] = NumberUtil.safeCastDouble(splits[2]);	
				return pt;
			}
			catch(Exception pe)
			{
				log.trace("str2point3d parseDouble failed. : "  + pe.getMessage());
				pe.printStackTrace();
				return null;
			}
	  	}
	  	
	  	public static String point3d2str(double[] pt3d)
	  	{
	  		// Returns "" for null or any length other than 3, so the asserts below cannot fail. %f
	  		// prints six decimals in the default locale; for example, {1.5, 2, -3} gives
	  		// "1.500000,2.000000,-3.000000".
	  		if(pt3d == null || pt3d.length != 3) return "";
	  		assert(pt3d!=null);
	  		assert(pt3d.length == 3);
	  		return String.format("%f,%f,%f", pt3d[0] , 
	  				pt3d[1] ,
	  				pt3d[2] );
	  	}
	  	
	  	public static double[] str2bound(String boundString)
	  	{
	  		// Parses like str2point3d, but takes six comma-separated values in the order
	  		// xmin,xmax,ymin,ymax,zmin,zmax. Fewer than six returns null, and extras are ignored.
	  		assert(!boundString.isBlank());
	  		if(boundString.isBlank()) return null;
	  		boundString= boundString.replace("\"", "");
	  		String[] splits = boundString.split(",");
	  		//bound str : "xmin,xmax,ymin,ymax,zmin,zmax"
	  		assert splits.length >= 6;
	  		if(splits.length < 6 ) return null;
			double[] bound = new double[6];
			try
			{
				for(int n = 0 ;n < 6 ; n++)
				{
					bound[n] = NumberUtil.safeCastDouble(splits[n]);
				}
				return bound;
			}
			catch(Exception pe)
			{
				log.trace("str2bound parseDouble failed. : "  + pe.getMessage());
				pe.printStackTrace();
				return null;
			}
	  	}
	  	
	  	public static String bound2str(double[] bound)
	  	{
	  		// Writes the six-value format that str2bound reads; anything but a six-element array
	  		// gives "".
	  		if(bound == null || bound.length != 6) return "";
	  		assert(bound!=null);
	  		assert(bound.length == 6);
	  		return String.format("%f,%f,%f,%f,%f,%f", bound[0] ,bound[1] , bound[2] , bound[3] ,bound[4] , bound[5]);
	  	}
	  	
	  	public static Enums.MGViewPosition getmgViewPosition(String imageLaterality , String viewPosition)
		{
			// Matching is a case-insensitive substring search. Laterality must contain exactly one
			// of L or R, or the result is Undefined. View codes are tested in the order CC, MLO,
			// AP, and the first match wins. Example: ("l", "mlo") gives LMLO, and ("LR", "CC")
			// gives Undefined.
			if(imageLaterality == null || viewPosition == null) return Enums.MGViewPosition.Undefined;
			
			imageLaterality = imageLaterality.toUpperCase();
			viewPosition = viewPosition.toUpperCase();
			
			if(imageLaterality.contains("L") && !(imageLaterality.contains("R")))
			{
				if(viewPosition.contains("CC")) return elbelor.cmn.Enums.MGViewPosition.LCC;
				else if(viewPosition.contains("MLO")) return elbelor.cmn.Enums.MGViewPosition.LMLO;
				else if(viewPosition.contains("AP")) return elbelor.cmn.Enums.MGViewPosition.LAP;
			}
			if(imageLaterality.contains("R") && !(imageLaterality.contains("L")))
			{
				if(viewPosition.contains("CC")) return elbelor.cmn.Enums.MGViewPosition.RCC;
				else if(viewPosition.contains("MLO")) return elbelor.cmn.Enums.MGViewPosition.RMLO;
				else if(viewPosition.contains("AP")) return elbelor.cmn.Enums.MGViewPosition.RAP;
			}
			return Enums.MGViewPosition.Undefined;
		}
	  	
	  	
	//세 값의 합을 분모로 한다.
	//기본이 300% 즉 1 픽셀이 3배로 보인다 판단하여 3
	  	public static double getResampleScale(double pixelspacing_x,double pixelspacing_y,double sliceThickness)
		{
			// Example: spacings 0.1, 0.1 and 1.0 sum to 1.2, giving 3/1.2 = 2.5. A zero or
			// negative sum returns 1.0, so callers that divide a slice index by this value never
			// divide by zero.
			double calc = pixelspacing_x+pixelspacing_y+sliceThickness;
			if(calc<=0.0) return 1.0;
			return 3.0 / calc;
		}
}

/*
 * Shows a series as three orthogonal slice views. It collects the series' slice images, has
 * MprVtkLib build a volume from them, and cuts XY, YZ and ZX images from that volume into three
 * child Viewports sized to their layout cells. createMpr runs prepare, volume creation and
 * postprocess in that order and stops at the first step that returns false. setXpos, setYpos and
 * setZpos clamp a slice index, extract the plane, rotate it by the child's rotation count and hand
 * it to that child. Resizing, fitting, spacing updates and release are forwarded to whichever
 * children exist.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.MprVtkLib;
import elbelor.etc.ProgressListener;
import elbelor.geom.Rc;
import elbelor.img.ImgProc;
import elbelor.mod.StudyModel;
import elbelor.vtk.vtk3DUtil;

import vtk.vtkImageData;

public class ViewportMpr extends Viewport{
	
	public enum MPRPLANE{XY,ZY,XZ,Undefined};
	
	
	/**
	 * Owns the volume. Every slice extraction, length query and volume release goes through this
	 * object.
	 */
	protected MprVtkLib mprVtk = new MprVtkLib();
	
	// one sub viewport per plane
	protected Viewport vpXy = null;
	protected Viewport vpYz = null;
	protected Viewport vpZx = null;
	
	// layout cell rectangle of each sub viewport
	protected Rc rcXy = null;
	protected Rc rcYz = null;
	protected Rc rcZx = null;
	
	// current slice index along each axis
	protected int xpos = 0;
	protected int ypos = 0;
	protected int zpos = 0;
	
	@Override
	public void updateFromDS(DcmDataSet ds) {
		super.updateFromDS(ds);		

		// Each child gets one uniform spacing, the reciprocal of the resample scale, for X, Y and
		// thickness, set before its own updateFromDS runs. finalImpl_resize and finalImpl_fit
		// later overwrite these values with this viewport's own spacing.
		double v = vtk3DUtil.getResampleScale(
				getPixelSpacingX(), getPixelSpacingY(), getSliceThickness());
		v = 1.0 / v;
		if(getVpXy() != null) {
			getVpXy().setPixelSpacingX(v);
			getVpXy().setPixelSpacingY(v);
			getVpXy().setSliceThickness(v);
			getVpXy().updateFromDS(ds);
		}
		if(getVpYz() != null) {
			getVpYz().setPixelSpacingX(v);
			getVpYz().setPixelSpacingY(v);
			getVpYz().setSliceThickness(v);
			getVpYz().updateFromDS(ds);
		}
		if(getVpZx() != null) {
			getVpZx().setPixelSpacingX(v);
			getVpZx().setPixelSpacingY(v);
			getVpZx().setSliceThickness(v);
			getVpZx().updateFromDS(ds);
		}
	}
	
	@Override
	public void setCoordinateAnchor(int n) {
		if(bIsMammous2Data)
			super.setCoordinateAnchor(0);
		else
			super.setCoordinateAnchor(n);
	}
	
	public ViewportMpr(StudyModel smo
			, int vpn
			, int srn
			, Rc rcxy, Rc rcyz, Rc rczx) {
		super(smo, 1.0, 1.0); /*base class is not that meaningfull.*/
		this.smo = smo;
		this.vpn = vpn;
		this.srn = srn;
		this.rcXy = rcxy;
		this.rcYz = rcyz;
		this.rcZx = rczx;
		
		// All three cell rectangles must be non-null here, because their w and h are read
		// directly. Each child gets its cell's width and its height less the caption height; with
		// a caption height of 20, a 400 by 300 cell gives 400 by 280.
		vpXy = new Viewport(smo, rcXy.w, rcXy.h - LayoutCellCaption.getCaptionHeight());
		vpYz = new Viewport(smo, rcYz.w, rcYz.h - LayoutCellCaption.getCaptionHeight());
		vpZx = new Viewport(smo, rcZx.w, rcZx.h - LayoutCellCaption.getCaptionHeight());		
		
	}
	
	public Rc getRcXy() {
		return rcXy;
	}	
	public Rc getRcYz() {
		return rcYz;
	}	
	public Rc getRcZx() {
		return rcZx;
	}
	public Viewport getVpXy() {
		return vpXy;
	}	
	public Viewport getVpYz() {
		return vpYz;
	}	
	public Viewport getVpZx() {
		return vpZx;
	}

	/**
	 * Returns null until mprVtk reports that it has a volume.
	 */
	public vtkImageData getVolume() {
		if(mprVtk.hasVolume() == false)
			return null;
		
		return mprVtk.getVolume();
	}
	
	/**
	 * Takes the centre data set from smo's getSis(). If either is missing, it logs a trace and
	 * returns null.
	 */
	public DcmDataSet getDs() {
		if(smo != null && smo.getSis() != null)
			return smo.getSis().getCenterDs();
		log.trace("DcmDataSet is null. smo is null");
		return null;
	}
	
	public int getXlen() {
		return mprVtk.xlen();
	}
	public int getYlen() {
		return mprVtk.ylen();
	}
	public int getZlen() {
		return mprVtk.zlen();
	}
	
	public int getXpos() {
		return xpos;
	}
	
	/**
	 * Clamps pos into 0..xlen-1: with xlen 100, 150 becomes 99 and -3 becomes 0. It then extracts
	 * the YZ plane at that x and shows it in vpYz.
	 */
	public void setXpos(int pos) {
		int xlen = mprVtk.xlen();
		xpos = pos;
		if(xpos < 0)
			xpos = 0;
		else if(xpos > xlen - 1)
			xpos = xlen - 1;
		
		BufferedImage bi = mprVtk.x2yz(xpos);
		
		// A rotation count of -1 turns the image counter-clockwise, 1 turns it clockwise and 0
		// leaves it as is. Any other value, such as 2 or -2, gives a half turn.
		switch(vpYz.getRotate90Count()) {
		case -1 : bi = ImgProc.rotate_90ccw(bi);			break;
		case 0 	: 											break;
		case 1 	: bi = ImgProc.rotate_90cw(bi);				break;
		default : bi = ImgProc.rotate_180(bi);
		}
		vpYz.changeDcmImage(new DicomImage(bi, mprVtk.getDs(), null));
	}

	/*****************************************
	 * dicom image - y position based : xz image
	 ****************************************/
	public int getYpos() {
		return ypos;
	}
	/**
	 * Clamps against ylen in the same way as setXpos; the ZX plane goes to vpZx.
	 */
	public void setYpos(int pos) {
		int ylen = mprVtk.ylen();
		ypos = pos;
		if(ypos < 0)
			ypos = 0;
		else if(ypos > ylen - 1)
			ypos = ylen - 1;
		
		BufferedImage bi = mprVtk.y2zx(ypos);
		
		switch(vpZx.getRotate90Count()) {
		case -1 : bi = ImgProc.rotate_90ccw(bi);			break;
		case 0 	: 											break;
		case 1 	: bi = ImgProc.rotate_90cw(bi);				break;
		default : bi = ImgProc.rotate_180(bi);
		}
		vpZx.changeDcmImage(new DicomImage(bi, mprVtk.getDs(), null));
	}

	/*****************************************
	 * dicom image - z position based : xy image
	 ****************************************/
	public int getZpos() {
		return zpos;
	}
	
	/**
	 * Clamps against zlen in the same way. The XY plane goes to vpXy, and the stored zpos is the
	 * clamped value rather than pos.
	 */
	public void setZpos(int pos) {
		int zlen = mprVtk.zlen();
		zpos = pos;
		if(zpos < 0)
			zpos = 0;
		else if(zpos > zlen - 1)
			zpos = zlen - 1;
		
		BufferedImage bi = mprVtk.z2xy(zpos);		

		switch(vpXy.getRotate90Count()) {
		case -1 : bi = ImgProc.rotate_90ccw(bi);			break;
		case 0 	: 											break;
		case 1 	: bi = ImgProc.rotate_90cw(bi);				break;
		default : bi = ImgProc.rotate_180(bi);
		}
		vpXy.changeDcmImage(new DicomImage(bi, mprVtk.getDs(), null));
		
	}
	
	@Override
	public void release() {
		// Children are released before the volume. The child fields keep their references, so a
		// later resetVpsByRcs resizes those same objects instead of creating new ones.
		clearVps();
		mprVtk.release();
	}
	
	private void clearVps() {
		if(vpXy != null)
			vpXy.release();
		if(vpYz != null)
			vpYz.release();
		if(vpZx != null)
			vpZx.release();
	}
	
	/**
	 * A null rectangle leaves that child as it is. Otherwise an existing child is resized to its
	 * cell and a missing child is created. All three slices are then extracted again, which also
	 * re-clamps the stored positions against the current volume lengths.
	 */
	public void resetVpsByRcs(Rc rcxy, Rc rcyz, Rc rczx) {
		
		rcXy = rcxy; 
		rcYz = rcyz;
		rcZx = rczx;
		
		if(rcXy != null) {
			if(vpXy != null)
				vpXy.setDest(rcXy.w, rcXy.h - LayoutCellCaption.getCaptionHeight());
			else 
				vpXy=new Viewport(smo,rcXy.w, rcXy.h - LayoutCellCaption.getCaptionHeight() );
			}
		if(rcYz != null) {
			if(vpYz != null)
				vpYz.setDest(rcYz.w, rcYz.h - LayoutCellCaption.getCaptionHeight());
			else
				vpYz =new Viewport(smo,rcYz.w, rcYz.h - LayoutCellCaption.getCaptionHeight() );
		}
		if(rcZx != null) {
			if(vpZx != null)
				vpZx.setDest(rcZx.w, rcZx.h - LayoutCellCaption.getCaptionHeight());
			else 
				vpZx= new Viewport(smo,rcZx.w, rcZx.h - LayoutCellCaption.getCaptionHeight() );
		}
		setZpos(zpos);
		setXpos(xpos);
		setYpos(ypos);
	}

	
	@Override
	public void fit(boolean fitVertOnly) {
		// Only the children are fitted; nothing is fitted on this viewport itself.
		if(vpXy != null)
			vpXy.fit(fitVertOnly);
		if(vpYz != null)
			vpYz.fit(fitVertOnly);
		if(vpZx != null)
			vpZx.fit(fitVertOnly);
	}
	
	/**
	 * Calls succeeded only when all three steps return true. Prepare reports failed itself when
	 * the list is empty; for the later steps, nothing is reported from this method when they
	 * return false.
	 */
	public void createMpr(ProgressListener lsnr) {
		if(!createMpr_prepare(lsnr)) return;
		if(!mprVtk.createVolume(getSegKey().getType(), lsnr)) return;
		if(!createMpr_postprocess(lsnr)) return;
		if(lsnr != null)
			lsnr.succeeded(this);
	}
	
	
	protected boolean createMpr_prepare(ProgressListener lsnr) {
		List<DicomImage> dcmImgs = smo.getSis().getDcmImgs(srn,getSegKey().getType());
		if(dcmImgs.isEmpty() == true){
			if(lsnr != null)
				lsnr.failed("image is empty");
			return false;
		}
		
		// keep only slices of the dominant image size
		this.dcmImages = dcmImgs;
		// The loop counts images whose size equals the previous image's size and stops at the
		// fourth such match, keeping that size; if it never breaks, the last image's size is kept.
		// For sizes 256, 512, 512, 512, 512, 512 it breaks at the sixth image with w and h at 512.
		double w = 0, h = 0, n= 0;
		for(DicomImage dcmImg : dcmImgs) {
			if(w == dcmImg.getBi().getWidth() && h == dcmImg.getBi().getHeight()) {
				if(n > 2)
					break;
				++n;
			}
			w = dcmImg.getBi().getWidth();
			h = dcmImg.getBi().getHeight();
		}
		final double constw = w, consth = h;
		dcmImgs = dcmImgs.stream()
				.filter(dcmImg->dcmImg.getBi().getWidth() == constw &&
				dcmImg.getBi().getHeight() == consth)
				.collect(Collectors.toList());
		
		// The product is computed in double, so it cannot overflow. Above Integer.MAX_VALUE,
		// slices at indices 0, 2, 4… are kept and the slice thickness is doubled; 512×512×9000 ≈
		// 2.36e9 keeps 4500 slices. Only one halving is applied.
		double size = w * h * dcmImgs.size();
		if(size > ((long)Integer.MAX_VALUE)) {
			log.warn("volume size is too big");
			int[] index = {0};		// array so the lambda can update the counter
			dcmImgs = dcmImgs.stream()
					.filter(c->index[0]++%2==0)
					.collect(Collectors.toList());
			setSliceThickness(getSliceThickness() * 2);
		}
		
		mprVtk.setSliceImages(dcmImgs);

		mprVtk.setAspect(pxlspc_x, pxlspc_y, thickness);
		
		return true;
	}
	
	/**
	 * Runs after the volume is built. Returning true lets createMpr report success; an override
	 * that returns false stops it there.
	 */
	protected boolean createMpr_postprocess(ProgressListener lsnr) {
		return true;
	}
	
	@Override
	public void finalImpl_release() {
		clearVps();
		mprVtk.release();
	}
	
	@Override
	public void finalImpl_resize(double w, double h, boolean fit) {
		// The w and h arguments are not used. Each child that has both an object and a rectangle
		// first takes this viewport's spacing, then is sized to its cell less the caption height,
		// with fitVertOnly read from the field.
		double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();
		
		if(vpXy != null && rcXy != null) {
			vpXy.setPixelSpacingX(super.getPixelSpacingX());
			vpXy.setPixelSpacingY(super.getPixelSpacingY());
			vpXy.setSliceThickness(super.getSliceThickness());

			vpXy.resize(rcXy.w, rcXy.h - CAPTION_HEIGHT, fit, fitVertOnly);
		}
		if(vpYz != null && rcYz != null) {
			vpYz.setPixelSpacingX(super.getPixelSpacingX());
			vpYz.setPixelSpacingY(super.getPixelSpacingY());
			vpYz.setSliceThickness(super.getSliceThickness());
			vpYz.resize(rcYz.w, rcYz.h - CAPTION_HEIGHT, fit, fitVertOnly);
		}
		if(vpZx != null && rcZx != null) {
			vpZx.setPixelSpacingX(super.getPixelSpacingX());
			vpZx.setPixelSpacingY(super.getPixelSpacingY());
			vpZx.setSliceThickness(super.getSliceThickness());
			vpZx.resize(rcZx.w, rcZx.h - CAPTION_HEIGHT, fit, fitVertOnly);
		}
	}
	
	@Override
	public void finalImpl_fit() {
		log.trace("ViewportMpr.finalImpl_fit");
		
		// Each child takes this viewport's spacing before fitting, so the fit uses the current
		// scale. Unlike finalImpl_resize, a null rectangle does not cause the child to be skipped.
		if(vpXy != null) {
			vpXy.setPixelSpacingX(super.getPixelSpacingX());
			vpXy.setPixelSpacingY(super.getPixelSpacingY());
			vpXy.setSliceThickness(super.getSliceThickness());
			
			vpXy.fit(fitVertOnly);
		}
		if(vpYz != null) {
			vpYz.setPixelSpacingX(super.getPixelSpacingX());
			vpYz.setPixelSpacingY(super.getPixelSpacingY());
			vpYz.setSliceThickness(super.getSliceThickness());
			
			vpYz.fit(fitVertOnly);
		}
		if(vpZx != null) {
			vpZx.setPixelSpacingX(super.getPixelSpacingX());
			vpZx.setPixelSpacingY(super.getPixelSpacingY());
			vpZx.setSliceThickness(super.getSliceThickness());
			vpZx.fit(fitVertOnly);
		}
	}
}

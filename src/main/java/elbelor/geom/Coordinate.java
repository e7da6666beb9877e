/*
 * Keeps the zoom, pan and viewport that map a source image of size ow×oh onto a destination area
 * of size dw×dh, where the image is drawn at z times its size. setSorc, setDest or resize supply
 * the two sizes; fit, original, zoom, pan and setPan then change z or the pan offset (px, py).
 * Each of those ends in coordinate(), which recomputes the zoomed size and viewport and clamps the
 * pan, so the getters only hold current values after one of them has run. dst2src and src2dst turn
 * points between destination and source space, including quarter-turn rotations about the image
 * centre.
 */
package elbelor.geom;

import javafx.geometry.Pos;

import elbelor.mod.SeriesImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 좌표계 (source와 destination의 좌표계를 포함한다.)
 */
public class Coordinate implements Cloneable {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Source image size; setSorc forces it to zero or more, and zero makes isValid false.
	 */
	protected double ow = 0; protected double oh = 0;				//원래 크기 
	protected double vx = 0; protected double vy = 0;				//view port
	protected double vw = 0; protected double vh = 0;				//view port
	protected double px = 0; protected double py = 0;				//pan x, y degree
	/**
	 * Destination (painted area) size, also never negative.
	 */
	protected double dw = 0; protected double dh = 0;				//destination width height
	/**
	 * Image size after zoom, z·ow by z·oh, recomputed by coordinate().
	 */
	protected double zw = 0; protected double zh = 0;				//zoomed width height

	//width/height ration
	protected double	shpw		= 0;							//source fit ratio (vertical / horizontal)
	/**
	 * Height/width of the destination; compared with shpw to choose between fitting the width or
	 * the height.
	 */
	protected double	dhpw		= 0;							//destination (test: vertical / horizontal)
	protected double	MAX_ZOOM	= 10;							// Maximum Zoom
	protected double	MIN_ZOOM	= 0.1;							// Minimum Zoom
	/**
	 * Share of the zoomed image that must stay inside the destination while panning, clamped to
	 * 0..1 in coordinate(); 0.1 means at least 10% stays visible on each axis.
	 */
	protected double	PANNING_LIMIT	= 0.1;							// Panning Limitation - 0.5: 50%까지 panning, 1.0: 전체 panning가능.
	/**
	 * When true, zoom() will not go below the fit zoom for the current sizes.
	 */
	protected boolean	enforceFitMinZoom	= false;
	protected double	z			= 1;							// zoom rate
	
	//Anchor
	public static final int COORD_ANCHOR_N = 0;
	public static final int COORD_ANCHOR_R = 1;
	public static final int COORD_ANCHOR_L = 2;
	/**
	 * Selects how px maps to the image's left edge in coordinate(), vx and the R/L range: centred,
	 * right edge pinned, or left edge pinned.
	 */
	private int coordAnchor = 0;	//0: Normal, 1: anchor(0,0) from right-bottom, 2: anchor(0,0) form top-left
	
	
	final public double getPosX(){return	px;}
	final public double getPosY(){return	py;}
	final public double getDstW(){return	dw;}
	final public double getDstH(){return	dh;}
	final public double getVwpX() { return vx; }
	final public double getVwpY() { return vy; }
	final public double getVwpW() { return vw; }
	final public double getVwpH() { return vh; }
	final public double getOrgW() { return ow; }
	final public double getOrgH() { return oh; }
	final public double getZoomW() { return zw; }
	final public double getZoomH() { return zh; }

	final public Sz  getOrgSz()	{ return new Sz(ow, oh);		}
	final public Sz  getDstSz()	{ return new Sz(dw, dh);		}
	final public Pt  getVwpXy() { return new Pt(vx, vy); }
	final public Sz  getVwpSz() { return new Sz(vw, vh); }
	final public double	getZoomRate() { return this.z; }
	public int getCoordinateAnchor() { return coordAnchor; }
	public void setCoordinateAnchor(int n) { coordAnchor = n; }
	
	/**
	 * False until both setDest/resize and setSorc have given non-zero sizes.
	 */
	public boolean isValid() {	//유효성 체크
		if( dw == 0 || dh == 0 ) return false;
		if( ow == 0 || oh == 0 ) return false;
		return true;
	}
	/**
	 * Only stores the size; unlike resize it does not call coordinate(), so zoom and viewport stay
	 * stale until another call recomputes them.
	 */
	public void setDest(double w, double h) {
		this.dw = Math.max(0, w );
		this.dh = Math.max(0, h );
		this.dhpw = (dw == 0) ? 0 : (this.dh / this.dw);
	}
	
	/**
	 * set source screen
	 * 
	 */
	public void setSorc(double imgW, double imgH, boolean isFit) {
		this.ow = Math.max(0, imgW );
		this.oh = Math.max(0, imgH );
		
		this.shpw = (ow == 0) ? 0 : (this.oh / this.ow);
		// Either branch resets pan and calls coordinate(), so a new source always leaves
		// consistent derived values.
		if ( isFit ) fit(false); 
		else original();
	}
	
	public boolean isSuitableFitHor() {
		return (this.dhpw > this.shpw);
	}

	/**=========================================================================================================
	 * 모니터에 최적으로 Fit한다.
	 * @param is_vert_only
	 * ========================================================================================================*/
	public void fit(boolean is_vert_only) {
		if (is_vert_only)
			fitVer();
		else {
			// A destination relatively taller than the image (dhpw > shpw) is limited by width, so
			// width is fitted; e.g. 1000×500 into 800×600 gives 0.75 > 0.5 and z = 0.8.
			if (this.dhpw > this.shpw)	fitHor();
			else						fitVer();
		}
	}

	/**=========================================================================================================
	 * 모니터에 수평으로 Fit한다.
	 * ========================================================================================================*/
	public void fitHor() {
		px = 0;
		py = 0;
		// The result is clamped to MIN_ZOOM..MAX_ZOOM, so even a zero source width ends with z =
		// MIN_ZOOM rather than 0.
		this.z = (this.ow == 0) ? 0 : (Math.max(0, this.dw) / this.ow);
		this.z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, this.z)); // Zoom Limitation
		this.coordinate();
	}

	/**=========================================================================================================
	 * 모니터에 수직으로 Fit한다.
	 * ========================================================================================================*/
	public void fitVer() {
		px = 0;
		py = 0;
		this.z = (this.oh == 0) ? 0 : (Math.max(0, this.dh) / this.oh);
		this.z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, this.z)); // Zoom Limitation
		this.coordinate();
	}

	/** 모니터기준 확대 비율을 return */
	public double getRelativeZoomRate() {
		// Equals zh/dh, the share of destination height the zoomed image fills; 500 high at z =
		// 0.8 into 600 gives 500/750 ≈ 0.667.
		return (this.vh == 0) ? 0 : (this.oh / this.vh);
	}

	/**================================================================================================== 
	 * zoom을 1:1로 설정한다. */
	public void original() {
		px = 0;
		py = 0;
		this.z = 1;
		this.coordinate();
	}

	public void zoom(double new_zoom) {
		// The fit floor below is applied after this clamp, so with enforceFitMinZoom it can lift z
		// above MAX_ZOOM.
		new_zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, new_zoom));
		
		//Zoomout일때, 축소할 떄, 화면 크기 맞춤보다 커지는 경우 방지 옵션값
		if ( this.enforceFitMinZoom ) {
			// Same width/height choice as fit(), so minVar is the zoom fit() would pick, but
			// without the MIN/MAX clamp.
			double minVar = (this.dhpw > this.shpw)
							? ((this.ow == 0) ? new_zoom : this.dw / this.ow)	//가로 맞춤일 경우
							: ((this.oh == 0) ? new_zoom : this.dh / this.oh);	//세로 맞춤일 경우.
			//만일 최초 창크기 기준보다 작은 경우.
			if ( minVar > 0 && new_zoom < minVar )
				new_zoom = minVar;
		}
		this.z = new_zoom;
		this.coordinate();
	}

	public void pan(double dox, double doy) {
		// Subtracting moves the image's left edge in the destination by +dox under every anchor,
		// so the image follows a drag.
		px -= dox;
		py -= doy;
		this.coordinate();
	}

	public void setPan(double dox, double doy) {
		px = dox;
		py = doy;
		this.coordinate();
	}

	/**
	 * Each value puts the image against the named side: e.g. CENTER_LEFT sets px = (dw − zw)/2,
	 * which makes the image's left edge 0 under the centred anchor; coordinate() may then clamp
	 * it. Unlisted values return without recomputing.
	 */
	public void setPan(Pos align) {
		switch (align) {
		case BOTTOM_CENTER:	px = 0;					py = (zh - dh) * 0.5;	break;
		case BOTTOM_LEFT:	px = (dw - zw) * 0.5;	py = (zh - dh) * 0.5;	break;
		case BOTTOM_RIGHT:	px = (zw - dw) * 0.5;	py = (zh - dh) * 0.5;	break;
		case BASELINE_CENTER:
		case CENTER:		px = 0;					py = 0;					break;
		case BASELINE_LEFT:	
		case CENTER_LEFT:	px = (dw - zw) * 0.5;	py = 0;					break;
		case BASELINE_RIGHT:
		case CENTER_RIGHT:	px = (zw - dw) * 0.5;	py = 0;					break;
		case TOP_CENTER:	px = 0;					py = (dh - zh) * 0.5;	break;
		case TOP_LEFT:		px = (dw - zw) * 0.5;	py = (dh - zh) * 0.5;	break;
		case TOP_RIGHT:		px = (zw - dw) * 0.5;	py = (dh - zh) * 0.5;	break;
		default:			return;
		}
		this.coordinate();
	}

	public double getPanX() {
		return this.px;
	}

	public double getPanY() {
		return this.py;
	}

	/** =================================================================================================
	 * paint컨트롤의 크기가 변경 될 경우. */
	public void  resize(double w, double h, boolean is_fit, boolean is_vert_only) {
		// Same as setDest plus a recompute, either refitting (which resets pan) or keeping z and
		// re-clamping the current pan.
		this.dw = Math.max(0, w );
		this.dh = Math.max(0, h );
		this.dhpw = (this.dw == 0) ? 0 : (this.dh / this.dw);

		if (is_fit)
			this.fit(is_vert_only);
		else
			this.coordinate();
	}

	/**
	 * zoom과 pan으로부터 zoomed 크기, view port를 계산하고 pan 범위를 제한한다.
	 */
	private void coordinate() {
		//view port 좌표 추출
		this.zw = (z * this.ow);
		this.zh = (z * this.oh);

		if (this.z != 0) {
			this.vw = Math.max(0, this.dw / this.z);
			this.vh = Math.max(0, this.dh / this.z);
		}else {
			this.vw = 0;
			this.vh = 0;
		}

		//100%를 PANNING_LIMIT율의 size까지 pan을 허락한다. 
		double L = Math.max(0, Math.min(1, PANNING_LIMIT));
		// The required visible share is capped at dw/zw, so an image narrower than the destination
		// only has to stay wholly inside it rather than leave a fixed share showing.
		double Lx = (this.zw > 0) ? Math.min(L, this.dw / this.zw) : 0;
		double Ly = (this.zh > 0) ? Math.min(L, this.dh / this.zh) : 0;
		// Allowed range of the image's left edge in destination space: its right edge must stay at
		// least Lx·zw right of 0 and its left edge at least Lx·zw left of dw. For zw = dw = 800
		// and L = 0.1 this is −720..720.
		double xLmin = -(1 - Lx) * this.zw;
		double xR = this.dw - Lx * this.zw;
		double xLmax = xR;
		double yTopMin = -(1 - Ly) * this.zh;
		double yTopMax = this.dh - Ly * this.zh;
		
		double pxA = 0;
		double pxB = 0;
		if ( coordAnchor == COORD_ANCHOR_R ) {
			// Turns the edge range into a px range through that anchor's mapping, left edge = (dw
			// − zw) − px.
			pxA = (this.dw - this.zw) - xLmin;
			pxB = (this.dw - this.zw) - xLmax;
		}else if ( coordAnchor == COORD_ANCHOR_L ) {
			pxA = -xLmin;
			pxB = -xLmax;
		}else {
			// Centred anchor: left edge = (dw − zw)/2 − px, so in the 800-wide example px runs
			// from 720 down to −720.
			pxA = (this.dw - this.zw) * 0.5 - xLmin;									// x 시작 점
			pxB = (this.dw - this.zw) * 0.5 - xLmax;									// x 끝 점
		}
		
		// min/max are taken because pxA and pxB are reversed images of the edge limits and their
		// order is not fixed.
		double minPx = Math.min(pxA, pxB); // px 변경가능한 범위
		double maxPx = Math.max(pxA, pxB); // px 변경가능한 범위
		double pyA = (this.dh - this.zh) * 0.5 - yTopMin;						// y 시작 점
		double pyB = (this.dh - this.zh) * 0.5 - yTopMax;						// y 끝 점
		
		double minPy = Math.min(pyA, pyB); // py 변경가능한 범위
		double maxPy = Math.max(pyA, pyB); // py 변경가능한 범위

		// pan 영역제한
		if (this.px < minPx)
			this.px = minPx;
		if (this.px > maxPx)
			this.px = maxPx;
		if (this.py < minPy)
			this.py = minPy;
		if (this.py > maxPy)
			this.py = maxPy;

		// Viewport origin in source pixels: the image offset hidden past the destination's left
		// edge divided by z; for zw = dw, px = 0, vx = 0, and for zh = 400, dh = 600, vy = −125.
		if ( coordAnchor == COORD_ANCHOR_R )
			vx = ((this.zw - this.dw) + px) / this.z;
		else if ( coordAnchor == COORD_ANCHOR_L )
			vx = ((px) / this.z);
		else
			vx = ((this.zw - this.dw) * 0.5 + px) / this.z;
		
		vy = ((this.zh - this.dh) * 0.5 + py) / this.z;
	}

	
	/**
	 * 표시 영역의 Rotation 좌표 얻어오기
	 * @param ptCenter 중심점
	 * @param ptSource 회전중심으로부터 변환할 Point
	 * @param dRotateDeg 회전 각 (degree)
	 * @return
	 */
	private static Pt rotateAroundPt(Pt ptCenter, Pt ptSource, double dRotateDeg) {
		if(ptCenter == null || ptSource == null)
			return null;
		double x1, y1, x2, y2;
		double dRotateRad = Math.toRadians(dRotateDeg);
		
		x1 = ptSource.x - ptCenter.x;
		y1 = ptSource.y - ptCenter.y;
		x2 = x1 * Math.cos(dRotateRad) - y1 * Math.sin(dRotateRad);
		y2 = x1 * Math.sin(dRotateRad) + y1 * Math.cos(dRotateRad);
		return new Pt(x2 + ptCenter.x, y2 + ptCenter.y);
	}

	public Pt dst2src(double x, double y, int iRotate90Count) {
		// 1. translate
		double sx = x / this.z + this.vx;
		double sy = y / this.z + this.vy;
		
		// 2. rotate
		double	dRotateDeg = -(iRotate90Count * 90.0);
		Pt s =  rotateAroundPt(new Pt(this.ow/2, this.oh/2), new Pt(sx, sy), dRotateDeg);
		return	s;
	}

	/** - 회전(90도 간격)에 대한 Translate를 대신하여 rotate한다. */
	public Pt src2dst(double x, double y, int iRotate90Count) {
		// 2. rotate
		double	dRotateDeg = iRotate90Count * 90.0;
		Pt		c = new Pt(this.ow / 2, this.oh / 2);
		Pt		sr = rotateAroundPt(c, new Pt(x, y), dRotateDeg);
		
		// 1. translate
		double dx = (sr.x - this.vx) * this.z;
		double dy = (sr.y - this.vy) * this.z;
		return	new Pt(dx, dy);
	}

	/** viewport의 우측 x pos를 얻어옴 */
	public double getSrcRight() {
		// Equal to vx + vw under the centred anchor only, capped at ow; for ow = dw = 1000 at z =
		// 1 and px = 0 this is 1000.
		double w = ((this.zw + this.dw) * 0.5 + px) / this.z;
		return Math.min(w, this.ow);
	}

	/** viewport의 하단 y pos를 얻어옴 */
	public double getSrcBottom() {
		double h = ((this.zh + this.dh) * 0.5 + py) / this.z;
		return Math.min(h, this.oh); // 영상크기를 넘지않도록
	}
	
	public boolean isEnforceFitMinZoom() {
		return enforceFitMinZoom;
	}
	public void setEnforceFitMinZoom(boolean enforceFitMinZoom) {
		this.enforceFitMinZoom = enforceFitMinZoom;
	}

	public double getMaxZoom() {
		return MAX_ZOOM;
	}
	public void setMaxZoom(double mAX_ZOOM) {
		MAX_ZOOM = mAX_ZOOM;
	}

	public double getMinZoom() {
		return MIN_ZOOM;
	}
	public void setMinZoom(double mIN_ZOOM) {
		MIN_ZOOM = mIN_ZOOM;
	}
	
	public double getPanningLimit() {
		return PANNING_LIMIT;
	}
	public void setPanningLimit(double pANNING_LIMIT) {
		PANNING_LIMIT = pANNING_LIMIT;
	}

	/**
	 * Field-by-field copy; the numbers are independent afterwards but the logger reference is
	 * shared.
	 */
	@Override public Object clone() throws CloneNotSupportedException {	return super.clone(); }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("org("); sb.append(ow); sb.append(":"); sb.append(oh); sb.append(")");
		sb.append(", viewport("); sb.append(vx); sb.append(","); sb.append(vy); sb.append(","); sb.append(vw); sb.append(":"); sb.append(vh); sb.append(")");
		sb.append(", pan("); sb.append(px); sb.append(","); sb.append(py); sb.append(")");
		sb.append(", zoom("); sb.append(z); sb.append(")");
		sb.append(", dest("); sb.append(dw); sb.append(":"); sb.append(dh); sb.append(")");
		if ( isSuitableFitHor() )	sb.append(", hor");
		else						sb.append(", ver");
		return sb.toString();
	}
	
	/**
	 * 기본 구현은 null을 반환한다.
	 * @param iin
	 * @return
	 */
	public SeriesImageModel getSi(int iin) {	return null;	}
}

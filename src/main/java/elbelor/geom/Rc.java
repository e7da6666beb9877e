/*
 * Holds an axis-aligned rectangle as origin plus width and height, which may be negative, with
 * helpers that grow it, flip negative sizes to positive, clip it to another rectangle and test or
 * move points. getCroppedRC clamps each edge into the crop area, then passes the result through
 * getRcCorrection so the returned width and height are never negative. equals compares the four
 * fields within a small tolerance, which is why hashCode is constant.
 */
package elbelor.geom;

import java.io.Serializable;

import elbelor.util.core.NumberUtil;

/** =================================================================================================
    Rectangle(x,y,w,h) structure
================================================================================================== */
/**
 * 유의사항: w, h가 양수 또는 음수일 수 있으므로 우측 보이는 사각형을 계산하려면 다음과 같이 코딩해야 한다.
 * right = x + w, bottom = y + h
 *
 */
public class Rc implements Cloneable, Serializable {
	//this member is dedication for saving Rc to file. Nobody deletes this!!!
	private static final long serialVersionUID = 1L;
	public	double	x = 0;
	public	double	y = 0;
	public	double	w = 0;
	public	double	h = 0;
	//////////////////////////////////////////////////////////////////////////////
	public Rc(double a, double b, double c, double d) {
		x = 0;
		y = 0;
		w = 0;
		h = 0;
		// Both constructors zero the fields and then call resize, so the fields are set only in
		// resize.
		resize(a, b, c, d);
	}
	public Rc(Rc ref) {
		x = 0;
		y = 0;
		w = 0;
		h = 0;
		
		resize(ref.x, ref.y, ref.w, ref.h);
	}
	//////////////////////////////////////////////////////////////////////////////
	public static Rc Inflate(Rc rc, double dGapX, double dGapY) {
		// Returns a new rectangle grown by the gap on every side; the instance Inflate below
		// changes this one in place instead.
		double dX = rc.x - dGapX;
		double dY = rc.y - dGapY;
		double dW = rc.w + (dGapX * 2);
		double dH = rc.h + (dGapY * 2);
		
		return new Rc(dX, dY, dW, dH);
	}
	/*======================================================================================
	rect에서 음수가 있을 경우 대비.
	======================================================================================*/
	static public Rc getRcCorrection(Rc rc) {
		double x = rc.x;
		double y = rc.y;
		double w = rc.w;
		double h = rc.h;

		// Moves the origin to the far corner and flips the sign, e.g. (10,10,−4,6) becomes
		// (6,10,4,6).
		if ( w < 0 ) { x += w; w *= -1; }
		if ( h < 0 ) { y += h; h *= -1; }
		return	new Rc(x, y, w, h);
	}

	/*======================================================================================
	sourceRc를 cropArea 범위 안으로 잘라낸 사각형을 가져온다.
	======================================================================================*/
	static public Rc getCroppedRC(Rc sourceRc, Rc cropArea) {
		double l = sourceRc.x;
		double r = sourceRc.x + sourceRc.w;

		double t = sourceRc.y;
		double b = sourceRc.y + sourceRc.h;

		double cropl = cropArea.x;
		double cropr = cropArea.x + cropArea.w;
		
		double cropt = cropArea.y;
		double cropb = cropArea.y + cropArea.h;
		
		// Each edge is held within the crop's edges; source (0,0,100,50) in crop (20,10,50,100)
		// gives l = 20, r = 70, t = 10, b = 50, i.e. (20,10,50,40). A source fully outside gives
		// zero width or height.
		l = NumberUtil.clamp(cropl, l, cropr);
		r = NumberUtil.clamp(cropl, r, cropr);
		t = NumberUtil.clamp(cropt, t, cropb);
		b = NumberUtil.clamp(cropt, b, cropb);
		
		return getRcCorrection(new Rc(l, t, r - l, b - t));
	}
	
	//////////////////////////////////////////////////////////////////////////////
	public	void	resize(double iX, double iY, double iW, double iH) {
		x = iX;
		y = iY;
		w = iW;
		h = iH;
	}
	public boolean	ptInRc(double ix, double iy) {
		// Half-open test: the left and top edges count as inside, the right and bottom do not, and
		// a negative w or h matches no point.
		return	( ix >= this.x && ix < this.x + this.w && iy >= this.y && iy < this.y + this.h );
	}
	/**
	 * ptToOut turns a point relative to the origin into outer coordinates; ptToIn does the
	 * reverse.
	 */
	public	Pt	ptToOut(double px, double py) {	return	new Pt(this.x + px, this.y + py);	}
	public	Pt	ptToIn (double px, double py) {	return	new Pt(px - this.x, py - this.y);	}
	//////////////////////////////////////////////////////////////////////////////
	@Override
	public	Object	clone() throws CloneNotSupportedException {		return	super.clone();	}
	@Override
	public	String	toString() { return String.format("(%d,%d) w=%d, h=%d", (int)x, (int)y, (int)w, (int)h); }
	@Override
	public	boolean equals(Object obj) {
		// Each field must match within 1e-6; anything that is not an Rc is unequal.
		double	ERR = 0.000001;
		if( obj instanceof Rc ) {
			Rc o = (Rc)obj;
			if ( !NumberUtil.doubleEquals(this.x, o.x, ERR) ) return false;
			if ( !NumberUtil.doubleEquals(this.y, o.y, ERR) ) return false;
			if ( !NumberUtil.doubleEquals(this.w, o.w, ERR) ) return false;
			return NumberUtil.doubleEquals(this.h, o.h, ERR);
		}
		return false;
	}
	@Override
	public	int hashCode() {
		// equals allows a tolerance, so any value-derived hash could split equal rectangles; a constant stays consistent.
		return	0;
	}

	//////////////////////////////////////////////////////////////////////////
	public void Inflate(double dGapX, double dGapY) { x -= dGapX; y -= dGapY; w += (dGapX * 2); h += (dGapY * 2); }


};

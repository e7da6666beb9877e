package elbelor.geom;

import java.io.Serializable;

/** =================================================================================================
	Point(x,y) structure
 ================================================================================================== */
public class Pt implements Cloneable, Serializable {
	//this member is dedication for saving Pt to file. Nobody deletes this!!!
	private static final long serialVersionUID = 1L;
	public	double	x = 0;
	public	double	y = 0;
	//////////////////////////////////////////////////////////////////////////////
	public	Pt(){}
	public	Pt(double a, double b) {
		x	= a;
		y	= b;
	}	//Constructor
	
	public static double distance(Pt pt1, Pt pt2){
		double dx = Math.abs(pt1.x - pt2.x);
		double dy = Math.abs(pt1.y - pt2.y);
		
		return Math.sqrt((dx*dx) + (dy*dy));		
	}
	
	/**
	 * x,y 좌표가 rc 영역에 있는지 여부를 리턴한다.
	 * @param iX
	 * @param iY
	 * @param iW
	 * @param iH
	 * @return True: rc영역 내에 있는.
	 */
	public boolean	ptInRc(double iX, double iY, double iW, double iH) {
		// Half-open: left and top edges count as inside, right and bottom do not; a negative iW or
		// iH contains nothing.
		return	( x >= iX && x < iX + iW && y >= iY && y < iY + iH );
	}
	
	//////////////////////////////////////////////////////////////////////////////
	@Override public	Object	clone() throws CloneNotSupportedException {		return	super.clone();	}
	/**
	 * One decimal per axis, e.g. "3.0,4.5".
	 */
	public	String	toString() { return String.format("%.1f,%.1f", x, y); }
};

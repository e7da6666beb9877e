package elbelor.geom;

import java.io.Serializable;

/** =================================================================================================
	Size(w,h) structure
 ================================================================================================== */
public class Sz implements Cloneable, Serializable {
	//this member is dedication for saving Sz to file. Nobody deletes this!!!
	private static final long serialVersionUID = 1L;
	public	double	w = 0;
	public	double	h = 0;
	//////////////////////////////////////////////////////////////////////////////
	public	Sz(){}
	public	Sz(double a, double b) {
		w	= a;
		h	= b;
	}	//Constructor

	//////////////////////////////////////////////////////////////////////////////
	@Override public	Object	clone() throws CloneNotSupportedException {		return	super.clone();	}
	/**
	 * One decimal per axis, e.g. "3.0,4.5".
	 */
	public	String	toString() { return String.format("%.1f,%.1f", w, h); }
};

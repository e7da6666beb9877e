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
	public	Sz(double a, double b) {
		w	= a;
		h	= b;
	}	//Constructor
};

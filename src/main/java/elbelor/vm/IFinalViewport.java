/*
 * Declares the per-viewport data that a layout cell reaches through getIvp: study and series
 * models, the vpn, srn and iin values, fit and segmentation settings, pixel spacing and slice
 * thickness, and finalImpl_ hooks for release, resize and fit.
 */
package elbelor.vm;

import elbelor.cmn.SegKey;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;

public interface IFinalViewport {
	StudyModel getSmo();

	SeriesImageModel getSi(int vpn);

	SeriesImageModel getCurrentSi();

	/**
	 * Changes iin by a signed delta instead of setting it outright, unlike setVpn and setSrn.
	 */
	void addIin(int delta);

	int getVpn();

	///////////		2.EXTEND
	void setVpn(int _vpn);

	int getSrn();

	void setSrn(int _srn);

	int getIin();

	int getIin(int _iin);

	boolean getFitVertOnly();

	void setFitVertOnly(boolean _fitVertOnly);

	SegKey getSegKey();

	void setSegKey(SegKey _fk);

	boolean isMammous2Data();

	double getPixelSpacingX();
	void setPixelSpacingX(double v);

	double getPixelSpacingY();
	void setPixelSpacingY(double v);

	double getSliceThickness();
	void setSliceThickness(double v);

	void finalImpl_release();

	void finalImpl_resize(double ReferenceImageWidth2, double ReferenceImageHeight2, boolean ex);

	void finalImpl_fit();

}

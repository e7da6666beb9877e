package elbelor.cmn;

import java.awt.image.BufferedImage;

import elbelor.dcm.DcmDataSet;
import elbelor.img.ImgProc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One decoded frame with the data set of the file it came from. biBack holds the copy made by
 * backup(). SerializableDicomImage is its serial form.
 */
public class DicomImage {
	protected static Logger log = LoggerFactory.getLogger(DicomImage.class);

	private BufferedImage bi = null;
	private BufferedImage biBack = null;
	private DcmDataSet ds = null;
	private String filepath = null;

	/**
	 * filepath may be null, for images that have no file of their own.
	 */
	public DicomImage(BufferedImage bi, DcmDataSet ds, String filepath) {
		this.bi = bi;
		this.ds = ds;
		this.filepath = filepath;
	}

	public BufferedImage getBi() {
		return bi;
	}

	public void setBi(BufferedImage bi) {
		this.bi = bi;
	}

	public BufferedImage getBiBack() {
		return biBack;
	}

	public void setBiBack(BufferedImage biBack) {
		this.biBack = biBack;
	}

	public DcmDataSet getDs() {
		return ds;
	}

	public String getFilePath() {
		return filepath;
	}

	/**
	 * True when an image is held.
	 */
	public boolean isValid() {
		return bi != null;
	}

	/**
	 * Keeps a copy of the current image for restore().
	 */
	public void backup() {
		if (bi != null) {
			biBack = ImgProc.copyImage(bi);
		}
	}

	/**
	 * Puts a copy of the backed-up image back. Without a backup nothing changes.
	 */
	public void restore() {
		if (biBack != null) {
			bi = ImgProc.copyImage(biBack);
		}
	}

	public void invert() {
		if (bi != null) {
			bi = ImgProc.invert(bi);
		}
	}

	public void histoEqual() {
		if (bi != null) {
			bi = ImgProc.histogramEqualization(bi);
		}
	}
}

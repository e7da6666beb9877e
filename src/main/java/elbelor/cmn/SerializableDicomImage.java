/*
 * Holds a DICOM image in serializable form: the main image and an optional back image wrapped in
 * SerializableBi, the data set flattened to one string per element, and the file path. The
 * constructor flattens a valid DicomImage. getDcmImg rebuilds a new DicomImage from those parts
 * and returns null when the main image or the data set is absent. Pixel data elements are left out
 * of the flattened data set.
 */
package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import elbelor.dcm.DcmDataElement;
import elbelor.dcm.DcmDataSet;
import elbelor.img.SerializableBi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializableDicomImage implements Serializable {
	private static final long serialVersionUID = 4786586609656316465L;
	protected static Logger log = LoggerFactory.getLogger(SerializableDicomImage.class);

	/**
	 * Separates the six fields of a flattened element; a value that contains it splits into more
	 * than six parts and is skipped on rebuild.
	 */
	final String DS_SEPERATOR = "-DS_SEP-";
	
	// data elements as tag, group, element, VR, VL and value joined by DS_SEPERATOR
	private List<String> sdes = null;
	private SerializableBi sbi= null;
	private SerializableBi sbiBack = null;
	private String filepath = null;

	public SerializableDicomImage(DicomImage dcmImg) {
		// A null or invalid image leaves every field null, so getDcmImg later returns null.
		if(dcmImg == null || !dcmImg.isValid()) {
			return;
		}
		sbi = new SerializableBi(dcmImg.getBi());
		if( dcmImg.getBiBack() !=null) {
			sbiBack = new SerializableBi(dcmImg.getBiBack());
		}
		DcmDataSet ds = dcmImg.getDs();
		if(ds !=null) {
			sdes = new ArrayList<>();
			List<DcmDataElement> des = ds.getDataElements();
			for(final DcmDataElement de: des) {
				try {
					// Any element whose tag name contains "PixelData" is skipped and not stored.
					if(de.getTg().contains("PixelData")) {
						log.trace("DS contains pixelData");
						continue;
					}	
					StringJoiner sj = new StringJoiner(DS_SEPERATOR);
					sj.add(de.getTg());
					sj.add(de.getGr());
					sj.add(de.getEl());
					sj.add(de.getVr());
					sj.add(Integer.toString(de.getVl()));
					sj.add(de.getVa());
					sdes.add(sj.toString());
				}catch(Exception e) {
					// A failing element is only logged and dropped, so the rest of the data set is
					// still kept.
					log.trace("SerializableDicomImage DcmDataElement to string failed", e);
				}
			}
		}
		filepath = dcmImg.getFilePath();
	}
		
	public DicomImage getDcmImg() {
		BufferedImage bi = null;
		BufferedImage biBack = null;
		if(sbi != null) {
			bi = sbi.getBi();
		}
		if(sbiBack != null) {
			biBack = sbiBack.getBi();
		}
		
		DcmDataSet ds = null;
		// A null or empty list leaves the data set null, which makes this method return null.
		if(sdes != null && !sdes.isEmpty()) {
			List<DcmDataElement> des = new ArrayList<>();
			for(final String onesdes: sdes) {
				if(onesdes.isBlank()){
					continue;
				}
				// A negative limit keeps trailing empty strings, so an element with an empty value
				// still gives six parts.
				String[] split = onesdes.split(DS_SEPERATOR, -1);
				// Lines that don't split into exactly tag, group, element, VR, VL and value are
				// skipped.
				if(split.length != 6) {
					continue;
				}
				try {
					DcmDataElement dde = new DcmDataElement();
					dde.setTg(split[0]);
					dde.setGr(split[1]);
					dde.setEl(split[2]);
					dde.setVr(split[3]);
					dde.setVl(Integer.parseInt(split[4]));
					dde.setVa(split[5]);
					des.add(dde);
				}catch(Exception e) {
					log.trace("SerializableDicomImage string to DcmDataElement failed", e);
				}
				
			}
			ds = new DcmDataSet();
			ds.setDataElements(des);
		}
		
		// The main image and data set are both required; the data set may still hold no elements
		// if every line failed, while the back image is optional.
		if(bi == null || ds == null) {
			return null;
		}
		DicomImage dcmImg = new DicomImage(bi, ds, filepath);
		if(biBack != null) {
			dcmImg.setBiBack(biBack);
		}
		return dcmImg;
	}
}

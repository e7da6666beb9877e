/*
 * Converts a PDF file into a DICOM Encapsulated PDF object that also carries a raster of its pages
 * as pixel data, and separately renders PDF pages for on-screen preview. Pdf2dcm checks its
 * inputs, fills patient, study, series and equipment attributes from a StudyModel, embeds the raw
 * PDF bytes, then calls the rasterizer chosen by pixelDataType. That rasterizer reloads the PDF
 * and writes the image attributes into the same Attributes before the dataset is written with file
 * meta information. On the instance side, loadPDF opens a document and renderer kept in fields,
 * the render methods return null until then, and close releases them.
 */
package elbelor.rpt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

import elbelor.dcm.DcmDataSet;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;
import elbelor.util.core.VideoUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewPDFModel {
	/**
	 * At 300 DPI a 612x792-point page renders to 2550x3300 pixels, since PDF units are 72 per inch
	 * (612/72*300 = 2550).
	 */
	final static float DEFAULT_CAPTURE_DPI = 300.f;
	protected static Logger log = LoggerFactory.getLogger(PreviewPDFModel.class);
	
	/**
	 * Chooses how rendered pages become DICOM pixel data: page 0 only, all pages stacked into one
	 * tall frame, or one frame per page.
	 */
	enum PIXEL_DATA_TYPE {
		firstPageSingleFrame,
		verticalSingleFrame,	// 모든 페이지를 합쳐서 수직으로 붙임.
		MultiFrame
	}
	
	/**
	 * Fixed at compile time, so Pdf2dcm always takes the vertical stacking path.
	 */
	private static final PIXEL_DATA_TYPE pixelDataType = PIXEL_DATA_TYPE.verticalSingleFrame; 
	
	/**
	 * One PDF point per pixel at zoom 1.0, so a zoom of 2.0 renders at 144 DPI.
	 */
	final float DEFAULT_DPI = 72;
	/**
	 * Set true by loadPDF only after both document and renderer exist, and reset by close.
	 */
	boolean bLoaded = false;
	
	/**
	 * Owned by this instance and closed by close; while renderer is null every render method
	 * returns null.
	 */
	private PDDocument document = null;
	private PDFRenderer renderer = null;
	
	/**
	 * Renders page index 0 at capture DPI and stores it as one 8-bit interleaved RGB frame;
	 * returns false and leaves dcm untouched if dcm is null or loading or rendering fails. The
	 * document is closed by try-with-resources, but the rendered image stays usable.
	 */
	private static boolean Pdf2BufferdImage_firstPage(String strPDFpath, Attributes dcm) {		
		if (dcm == null) return false;
		
		int rows = 0;	// height
		int cols = 0; 	// width 
		
		BufferedImage img = null;
		try (PDDocument pdf = PDDocument.load(new File(strPDFpath)))
		{
			PDFRenderer renderer = new PDFRenderer(pdf);
			img = renderer.renderImageWithDPI(0, DEFAULT_CAPTURE_DPI);
		} catch (IOException e) {
			return false;
		}
		
		if (img == null) return false;
		
		rows = img.getHeight();
		cols = img.getWidth();
		
		// extract pixel data (RGB interleaved)
		byte[] pixels = new byte[rows * cols * 3];
		// getRGB returns packed ARGB; alpha is dropped and R, G, B are written in that order, row
		// by row, so 0xFF336699 becomes bytes 0x33, 0x66, 0x99.
		int p = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				int rgb = img.getRGB(x, y);
				pixels[p++] = (byte)((rgb >> 16) & 0xFF);
				pixels[p++] = (byte)((rgb >> 8) & 0xFF);
				pixels[p++] = (byte)(rgb & 0xFF);
			}
		}
				
		// DICOM metadata
		dcm.setInt(Tag.Rows, VR.US, rows);
		dcm.setInt(Tag.Columns, VR.US, cols);
		// Three samples with 8 bits allocated and stored and high bit 7 describe exactly the byte
		// layout packed above.
		dcm.setInt(Tag.SamplesPerPixel, VR.US, 3);
		dcm.setString(Tag.PhotometricInterpretation, VR.CS, "RGB");
		dcm.setInt(Tag.BitsAllocated, VR.US, 8);
		dcm.setInt(Tag.BitsStored, VR.US, 8);
		dcm.setInt(Tag.HighBit, VR.US, 7);
		dcm.setBytes(Tag.PixelData, VR.OB, pixels);
		
		return true;
	}
	
	// Convert PDF to Multi-Frame buffered images
	private static boolean Pdf2BufferdImage_multiframe(String strPDFpath, Attributes dcm) {		
		// Renders every page as a separate frame and concatenates them into one multi-frame
		// PixelData; returns false without touching dcm on null input or any load or render
		// failure.
		if (dcm == null) return false;
		
		PDDocument pdf = null; 
		try {
			pdf = PDDocument.load(new File(strPDFpath));
		} catch (Exception e) {
			return false;
		}
		
		int rows = 0;	// height
		int cols = 0; 	// width 
		// NumberOfFrames is set to this page count, so a frame is produced for each page.
		int numPages = pdf.getNumberOfPages();
		PDFRenderer renderer = new PDFRenderer(pdf);
		List<byte[]> frames = new ArrayList<>();
		
		for (int i=0; i < numPages; i++) {			
			BufferedImage img = null;
			try {
				img = renderer.renderImageWithDPI(i, DEFAULT_CAPTURE_DPI);
			} catch (IOException e) {	
				// Close the document before the early return so a render failure does not leave it
				// open.
				try { pdf.close(); } catch (IOException ce) { }
				return false;
			}			
			// Rows and Columns come from the first page only; every frame is read and stored at
			// that size so frames can sit at fixed offsets.
			if (i == 0) {
				rows = img.getHeight();
				cols = img.getWidth();
			}			
			// extract pixel data (RGB interleaved)
			byte[] pixels = new byte[rows * cols * 3];
			int p = 0;
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols; x++) {
					int rgb = img.getRGB(x, y);
					pixels[p++] = (byte)((rgb >> 16) & 0xFF);
					pixels[p++] = (byte)((rgb >> 8) & 0xFF);
					pixels[p++] = (byte)(rgb & 0xFF);
				}
			}
			frames.add(pixels);			
		}
		
		try {
			pdf.close();
		} catch(Exception e) {
			return false;
		}
		
		dcm.setInt(Tag.Rows, VR.US, rows);
		dcm.setInt(Tag.Columns, VR.US, cols);
		dcm.setInt(Tag.SamplesPerPixel, VR.US, 3);
		dcm.setString(Tag.PhotometricInterpretation, VR.CS, "RGB");
		dcm.setInt(Tag.BitsAllocated, VR.US, 8);
		dcm.setInt(Tag.BitsStored, VR.US, 8);
		dcm.setInt(Tag.HighBit, VR.US, 7);
		dcm.setInt(Tag.NumberOfFrames, VR.IS, numPages);
		// Replaces the Encapsulated PDF SOP Class that Pdf2dcm sets before calling this method.
		dcm.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7.4");	// Multi-frame True Color Secondary Capture Image Storage
		
		// Frame i starts at i*frameSize; a 2550x3300 page gives 25,245,000 bytes per frame, so
		// three pages need 75,735,000 bytes.
		int frameSize = rows * cols * 3;
		byte[] allFrames = new byte[frameSize * numPages];
		for (int i= 0; i < numPages; i++) {
			System.arraycopy(frames.get(i), 0, allFrames, i * frameSize, frameSize);
		}
		
		dcm.setBytes(Tag.PixelData, VR.OB, allFrames);
		
		return true;
	}
		
	/**
	 * Renders all pages and draws them one under another into a single RGB frame; returns false
	 * with dcm untouched on null input, failure, or a stacked height too tall for Rows.
	 */
	private static boolean Pdf2BufferdImage_verticalimage(String strPDFpath, Attributes dcm) {		
		if (dcm == null) return false;
		
		PDDocument pdf = null; 
		try {
			pdf = PDDocument.load(new File(strPDFpath));
		} catch(IOException e) {
			return false;
		}
		
		PDFRenderer renderer = new PDFRenderer(pdf);
		int numPages = pdf.getNumberOfPages();
		List<BufferedImage> pages = new ArrayList<>(numPages);
		int width = 0;
		int totalHeight = 0;

		for (int i = 0; i < numPages; i++) {
			BufferedImage img = null;
			try {
				img = renderer.renderImageWithDPI(i, DEFAULT_CAPTURE_DPI);
			} catch (IOException e) {	
				try { pdf.close(); } catch (IOException ce) { }
				return false;
			}
			// Rendered pages are kept in this list until stacking, so memory grows with the page
			// count.
			pages.add(img);
			// The frame is as wide as the widest page; narrower pages leave the right side of
			// their band at the new image's zero value, black.
			width = Math.max(width, img.getWidth());
			totalHeight += img.getHeight();
		}
		
		try {	// release the memory
			pdf.close();
		} catch(IOException e) {
			return false;
		}
		
		// Rows is stored as US, so a taller stacked image cannot be represented.
		if (totalHeight > 0xFFFF) return false;
		BufferedImage longImage = new BufferedImage(width, totalHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = longImage.createGraphics();
		
		// Each page is drawn at the left edge, starting where the previous page ended.
		int yOffset = 0;
		for (BufferedImage page : pages) {
			g.drawImage(page, 0, yOffset, null);
			yOffset += page.getHeight();
		}
		g.dispose();
		
		int rows = longImage.getHeight();
		int cols = longImage.getWidth();
		
		byte[] pixels = new byte[rows * cols * 3];
		int idx = 0;
		for (int y = 0; y < rows; y++) {
		    for (int x = 0; x < cols; x++) {
		        int rgb = longImage.getRGB(x, y);
		        pixels[idx++] = (byte)((rgb >> 16) & 0xFF); // R
		        pixels[idx++] = (byte)((rgb >> 8) & 0xFF);  // G
		        pixels[idx++] = (byte)(rgb & 0xFF);         // B
		    }
		}
		
		dcm.setInt(Tag.Rows, VR.US, rows);
		dcm.setInt(Tag.Columns, VR.US, cols);
		dcm.setInt(Tag.SamplesPerPixel, VR.US, 3);
		dcm.setString(Tag.PhotometricInterpretation, VR.CS, "RGB");
		dcm.setInt(Tag.BitsAllocated, VR.US, 8);
		dcm.setInt(Tag.BitsStored, VR.US, 8);
		dcm.setInt(Tag.HighBit, VR.US, 7);
		
		dcm.setBytes(Tag.PixelData, VR.OB, pixels);
		
		return true;
	}
		
	
	/**
	 * Writes strDCMpath as an Encapsulated PDF DICOM file and returns true only if the dataset was
	 * written; null StudyModel, blank series UID, blank or missing PDF path, or any exception
	 * gives false. SeriesNumber is maxSeriesNo + 1 but at least 1, so 4 gives 5 and -3 gives 1; a
	 * new SOP Instance UID is made on each call.
	 */
	public static boolean Pdf2dcm(StudyModel smo, String strSeriesUid, int maxSeriesNo, String strPDFpath, String strDCMpath) {
		if (smo == null) {
			log.trace("pdf2dcm : smo is null");
			return false;
		}
		if (strSeriesUid == null || strSeriesUid.isBlank()) {
			log.trace("pdf2dcm : series uid is empty");
			return false;
		}
		if (strPDFpath == null || strPDFpath.isBlank()) {
			log.trace("pdf2dcm : pdf file path is empty");
			return false;
		}
		
		File srcFile = new File(strPDFpath);
		if (!srcFile.exists()) {
			log.trace("pdf2dcm : pdf file is not exist");
			return false;
		}
		
		File destFile = new File(strDCMpath);
				
		File destDir = destFile.getParentFile();
		// Missing parent folders are created and any existing target is deleted so the stream
		// starts a new file.
		if (destDir != null) destDir.mkdirs();
		
		if (destFile.exists()) destFile.delete();
		
		try (DicomOutputStream dos = new DicomOutputStream(destFile)) { 
			Attributes dcm =new Attributes();

			// ======== DICOM header			
			dcm.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 149");
			
			// ======== Patient module
			dcm.setString(Tag.PatientID, VR.LO, smo.getPid());	// Patient ID 
			dcm.setString(Tag.PatientName, VR.PN, smo.getPnm());	// Patient Name
			dcm.setString(Tag.PatientBirthDate, VR.DA, smo.getBirthdate());	// Patient Birth Date
			dcm.setString(Tag.PatientSex, VR.CS, smo.getSex());	// Patient Sex
			
			// ======== Study Module
			String sdate = smo.getStddt();
			// Study date is expected as yyyy-MM-dd and time as HH:mm; if parsing fails, including
			// on null, the raw string is stored unchanged.
			String stime = smo.getStdtm();
			
			// Patient Study Date
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMdd");
			
			try {
				Date date;
				date = format.parse(sdate);	// YYYY-MM-DD
			    dcm.setString(Tag.StudyDate, VR.DA, format2.format(date));	// DA 필드 = 1자리 이상 ~ 8자리 이내
			} catch (Exception e) {
				e.printStackTrace();
				dcm.setString(Tag.StudyDate, VR.DA, sdate);
			}
			
			// Study Time
			SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");	
			// The fraction is a literal, and seconds are always 00 because the input has only
			// minutes: "09:30" becomes "093000.000000".
			SimpleDateFormat format21 = new SimpleDateFormat("HHmmss.000000");
			try {
				Date time;
				time = format1.parse(stime);	// HH:mm
			    dcm.setString(Tag.StudyTime, VR.TM, format21.format(time));
			} catch (Exception e) {
				e.printStackTrace();
				dcm.setString(Tag.StudyTime, VR.TM, stime);
			}
			
			// Referring Physician's Name			
			dcm.setString(Tag.ReferringPhysicianName, VR.PN, smo.getRefPhysicianName());	// Referring Physician's Name
			dcm.setString(Tag.AccessionNumber, VR.SH, smo.getAcsno());	// Accession Number
			// Study ID reuses the patient ID and is omitted when that is null.
			if (smo.getPid() != null) dcm.setString(Tag.StudyID, VR.SH, smo.getPid());			//	Study ID
			dcm.setString(Tag.StudyInstanceUID, VR.UI, smo.getStdinstuid());		// Study Instance UID			
			// Optional descriptive fields are written only when non-blank.
			if (smo.getStudyDescription() != null && !smo.getStudyDescription().isBlank()) dcm.setString(Tag.StudyDescription, VR.LO, smo.getStudyDescription());
										
			// ======== Series Module			
			dcm.setString(Tag.SeriesInstanceUID, VR.UI, strSeriesUid);			
			String strSeriesDesc = smo.getSeriesDescription();
			if (strSeriesDesc != null && !strSeriesDesc.isBlank()) dcm.setString(Tag.SeriesDescription, VR.LO, strSeriesDesc);
			
			// Equipment
			String instName = smo.getInstitutionName();
			if (instName != null && !instName.isBlank()) 
				dcm.setString(Tag.InstitutionName, VR.LO, instName);
			String manufacturer = smo.getManufacturer();
			if (manufacturer != null && !manufacturer.isBlank())
				dcm.setString(Tag.Manufacturer, VR.LO, manufacturer);
			String modelName = smo.getManufacturerModelname();
			if (modelName != null && !modelName.isBlank())
				dcm.setString(Tag.ManufacturerModelName, VR.LO, modelName);
			
			// SOP Instance UID
			String strSopIUid = UIDUtils.createUID();
			dcm.setString(Tag.SOPInstanceUID, VR.UI, strSopIUid);
			
			// Series Number
			dcm.setString(Tag.SeriesNumber, VR.IS, Integer.toString(Math.max(maxSeriesNo + 1, 1)));
			
			// ======== Image Module
			dcm.setString(Tag.Modality, VR.CS, smo.getModality());
			dcm.setString(Tag.OperatorsName, VR.PN, smo.getOperatorName());
			// Manufacturer is written again unconditionally, replacing the value set above even
			// when blank or null.
			dcm.setString(Tag.Manufacturer, VR.LO, smo.getManufacturer());
			dcm.setString(Tag.ConversionType, VR.CS, "SD");	// Conversion Type (Scanned Document)
			dcm.setString(Tag.MIMETypeOfEncapsulatedDocument, VR.LO, "application/pdf");
			// The multi-frame rasterizer replaces this SOP Class with its own; the other two keep
			// it.
			dcm.setString(Tag.SOPClassUID, VR.UI, UID.EncapsulatedPDFStorage);
			dcm.setString(Tag.InstanceNumber, VR.IS, "1");
			
			// ======== Encapsulated document module
			// Document Title
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			// String concatenation turns null ID or name into the text "null"; the timestamp is
			// the local time of conversion.
			String strTitle = "BUS Report " + smo.getPid() + " " + smo.getPnm() + " " + timeStamp;
			dcm.setString(Tag.DocumentTitle, VR.ST, strTitle);
			
			// Burned In Annotation
			dcm.setString(Tag.BurnedInAnnotation, VR.CS, "YES");
			
			// Referenced series and images
			if (smo.getSis() != null && smo.getSis().getSims() != null) {
				// Consecutive images with the same series UID share one Referenced Series item;
				// the "Undefined" start value forces the first image to open an item. Series order
				// A, A, B, A yields three items: A with two images, B with one, A with one.
				String prevSrsUID = "Undefined";
				Sequence seqRefSrs = dcm.newSequence(Tag.ReferencedSeriesSequence, 0);
				Sequence seqRefImg = dcm.newSequence(Tag.ReferencedImageSequence, 0);
				Attributes attRefImgItem;
				Attributes attRefSrsItem = new Attributes();
				for (SeriesImageModel sim : smo.getSis().getSims()) {
					DcmDataSet ds = sim.getDs();
					// Missing tags fall back to empty strings, which are still written into the
					// references.
					String srsUID = ds.findValue("SeriesInstanceUID", "");
					if (srsUID.equals(prevSrsUID) == false) {
						prevSrsUID = srsUID;
						attRefSrsItem = new Attributes();
						attRefSrsItem.setString(Tag.SeriesInstanceUID, VR.UI, srsUID);

						seqRefImg = attRefSrsItem.newSequence(Tag.ReferencedImageSequence, 0);
						seqRefSrs.add(attRefSrsItem);
					}
					
					attRefImgItem = new Attributes();
					attRefImgItem.setString(Tag.SOPClassUID, VR.UI, ds.findValue("SOPClassUID", ""));
					attRefImgItem.setString(Tag.SOPInstanceUID, VR.UI, ds.findValue("SOPInstanceUID", ""));
					seqRefImg.add(attRefImgItem);
				}
				
				// Also builds a top-level Referenced Image Sequence listing every image in list
				// order, regardless of series.
				seqRefImg = dcm.newSequence(Tag.ReferencedImageSequence, 0);
				for (SeriesImageModel sim : smo.getSis().getSims()) {
					DcmDataSet ds = sim.getDs();
					attRefImgItem = new Attributes();
					attRefImgItem.setString(Tag.SOPClassUID, VR.UI, ds.findValue("SOPClassUID", ""));
					attRefImgItem.setString(Tag.SOPInstanceUID, VR.UI, ds.findValue("SOPInstanceUID", ""));
					seqRefImg.add(attRefImgItem);					
				}		
			}
			
			// Encapsulated PDF
			dcm.setBytes(Tag.EncapsulatedDocument, VR.OB, Files.readAllBytes(srcFile.toPath())); // pdf file contents
			
			// Convert PDF to buffered Images
			switch (pixelDataType) {
			// Each rasterizer reopens the PDF from its path and adds image attributes to dcm; the
			// boolean result is not checked, so on failure the file is still written without pixel
			// attributes.
			case firstPageSingleFrame:
				Pdf2BufferdImage_firstPage(strPDFpath, dcm);
				break;
			case verticalSingleFrame:
				Pdf2BufferdImage_verticalimage(strPDFpath, dcm);
				break;
			case MultiFrame:
				Pdf2BufferdImage_multiframe(strPDFpath, dcm);
				break;
			}
			
			//=============== Write object to stream
			String tsuid = UID.ExplicitVRLittleEndian;
			
			// File meta information must be built from the finished dataset and is written before
			// it.
			Attributes fmi = dcm.createFileMetaInformation(tsuid);
			
			dos.writeDataset(fmi, dcm);
			dos.close();
	     
		} catch (Exception e) {
			e.printStackTrace();
			log.warn("pdf2dcm : DicomOutputStream erro. {}", e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Leaves nothing loaded; call loadPDF before rendering.
	 */
	public PreviewPDFModel() {}
	
	/**
	 * Loads immediately, so an unreadable path surfaces here as UncheckedIOException.
	 */
	public PreviewPDFModel(String path) {
		loadPDF(path);
	}
	
	/**
	 * Returns 0 while no document is loaded.
	 */
	public int numPages() {
		if (document == null) return 0; 
		return document.getPages().getCount();
	}
	
	/**
	 * Can be called repeatedly: each resource is nulled after release, so a second call only
	 * resets the flag. A close failure is printed and the document is still dropped.
	 */
	public void close() {
		if(renderer != null) {
			renderer = null;
		}
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			document = null;
		}
		
		bLoaded = false;
	}
	
	/**
	 * pageNumber is PDFBox's zero-based page index, rendered at scale 1 (72 DPI); render failures
	 * are rethrown unchecked.
	 */
	public BufferedImage getBufferedImage(int pageNumber) {
		if(renderer == null) return null;

		try {
			BufferedImage pageImage = renderer.renderImage(pageNumber);
			return pageImage;
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new UncheckedIOException("PreviewPDFModel throws IOException : " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Renders page 0 and stamps a bundled icon at its center plus a hint text below; for a 612x792
	 * page and a 64x64 icon the icon lands at (274, 364).
	 */
	public BufferedImage getFirstpageBufferedImage() {
		if(renderer == null) return null;

		try {
			BufferedImage pageImage = renderer.renderImage(0);
		    Graphics2D g = (Graphics2D) pageImage.getGraphics();
		    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        g.setColor(Color.black);
	        
	        final URL urlImage = this.getClass().getResource("/img/pdf.png");
	        BufferedImage imgPlayIcon = ImageIO.read(urlImage);
			int centerx = (int)(((double)pageImage.getWidth() - (double)imgPlayIcon.getWidth(null))/2.0);
			int centery = (int)(((double)pageImage.getHeight() - (double)imgPlayIcon.getHeight(null))/2.0);
	        g.drawImage(imgPlayIcon, centerx, centery, null);	
	        // The text box starts two icon heights from the top and spans the full width and
	        // remaining height.
	        VideoUtil.drawCenteredString(g, "Use the right-click menu \nto open with external viewer",
	        		new Rectangle(0,imgPlayIcon.getHeight(null)*2,pageImage.getWidth(),pageImage.getHeight()-imgPlayIcon.getHeight(null)*2), 
	        		new Font("Arial", Font.PLAIN, 24));
	        g.dispose();		
			return pageImage;
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new UncheckedIOException("PreviewPDFModel throws IOException : " + ex.getMessage(), ex);
		}
	}

	/**
	 * DPI is 72 times zoom, and the Swing image is converted to a JavaFX Image with a fresh
	 * buffer.
	 */
	public Image getImage(int pageNumber, float zoom) {			
		if(renderer == null) return null;
		BufferedImage pageImage;
		
		try {
			pageImage = renderer.renderImageWithDPI(pageNumber, DEFAULT_DPI * zoom);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new UncheckedIOException("PreviewPDFModel throws IOException : " + ex.getMessage(), ex);
		}
		return SwingFXUtils.toFXImage(pageImage, null);
	}
	
	/**
	 * Fit width and height are set to the image's own size, so the page shows at its rendered
	 * resolution inside a VBox.
	 */
	public VBox getImageViewer(int pageNumber, float zoom) {	
		ImageView imageView = new ImageView();
		imageView.setPreserveRatio(true);
		
		Image image = getImage(pageNumber, zoom);
		imageView.setImage(image);
		imageView.setFitWidth(image.getWidth());
        imageView.setFitHeight(image.getHeight());
				
		VBox vbox = new VBox();
		vbox.getChildren().add(imageView);

		return vbox;
	}

	/**
	 * On failure close resets all fields and the flag before the exception is rethrown with the
	 * path.
	 */
	public void loadPDF(String path) {
		try {
			document = PDDocument.load( new File(path) );
			renderer = new PDFRenderer(document);
			bLoaded = true;
		} catch (IOException ex) {
			close();
			throw new UncheckedIOException(String.format("PreviewPDFModel throws IOException. path = %s", path), ex);
		}
	}

}

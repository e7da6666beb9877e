package elbelor.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import elbelor.cmn.DicomImage;
import elbelor.etc.ProgressListener;
import elbelor.util.core.NumberUtil;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoCapture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkNativeLibrary;

/**
 * Reads one DICOM file: the DICM check, the tags as a DcmDataSet and, for video DICOM, the frames.
 * The encapsulated MPEG stream is written to a file (the external path) and decoded with OpenCV.
 */
public class DcmVtkLib {
	protected static Logger log = LoggerFactory.getLogger(DcmVtkLib.class);

	private static boolean bCvLoaded = false;

	private File file = null;
	private Attributes attrs = null;
	private String externalPath = null;

	/**
	 * Loads VTK's native libraries, then the vtkgdcm ones. A library that does not load is only
	 * logged, so the program still starts; the vtkgdcm wrappers are not used by the program.
	 */
	public static void vtkgdcmLibInit() {
		try {
			if (!vtkNativeLibrary.LoadAllNativeLibraries()) {
				for (vtkNativeLibrary lib : vtkNativeLibrary.values()) {
					if (!lib.IsLoaded()) {
						log.trace(lib.GetLibraryName() + " not loaded");
					}
				}
			}
			vtkNativeLibrary.DisableOutputWindow(null);
		} catch (Throwable e) {
			log.warn("vtk native libraries not loaded. {}", e.toString());
		}

		for (String lib : new String[] { "vtkgdcmJava", "gdcmJNI" }) {
			try {
				System.loadLibrary(lib);
			} catch (Throwable e) {
				log.trace("{} not loaded. {}", lib, e.toString());
			}
		}
	}

	private static synchronized void loadCvLibrary() {
		if (bCvLoaded) return;
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		bCvLoaded = true;
	}

	public void setFile(File file) {
		this.file = file;
		this.attrs = null;
		this.externalPath = null;
	}

	public boolean isDcmFile() {
		return isDcmFile(file);
	}

	/**
	 * True when the file has the Part-10 preamble: "DICM" at byte 128.
	 */
	public boolean isDcmFile(File f) {
		if (f == null || !f.isFile()) {
			return false;
		}
		byte[] b = new byte[132];
		try (InputStream in = new FileInputStream(f)) {
			if (in.readNBytes(b, 0, b.length) < b.length) {
				return false;
			}
		} catch (IOException e) {
			log.trace("isDcmFile : {}", e.getMessage());
			return false;
		}
		return "DICM".equals(new String(b, 128, 4, StandardCharsets.US_ASCII));
	}

	/**
	 * A file is set and it is a DICOM file.
	 */
	public boolean isValid() {
		return file != null && isDcmFile(file);
	}

	/**
	 * File meta information and data set as one DcmDataSet, or null when the file can't be read.
	 */
	public DcmDataSet loadDataSet() {
		try (DicomInputStream din = new DicomInputStream(file)) {
			Attributes fmi = din.readFileMetaInformation();
			attrs = din.readDataset();
			DcmDataSet dds = DcmDataSet.retrieveDataSet(fmi, null);
			return DcmDataSet.retrieveDataSet(attrs, dds);
		} catch (Exception e) {
			log.trace("loadDataSet failed : {}", file, e);
			return null;
		}
	}

	/**
	 * Writes the encapsulated video of the pixel data into tmpDir (see getExternalPath) and decodes
	 * every frame. bGray gives TYPE_BYTE_GRAY frames, otherwise TYPE_3BYTE_BGR. Returns one
	 * DicomImage a frame, each with ds, or null when the pixel data is not encapsulated.
	 */
	public List<DicomImage> loadVideo(DcmDataSet ds, String tmpDir, boolean bGray, ProgressListener lsnr) throws IOException {
		if (attrs == null) {
			try (DicomInputStream din = new DicomInputStream(file)) {
				attrs = din.readDataset();
			}
		}
		if (!(attrs.getValue(Tag.PixelData) instanceof Fragments frags)) {
			log.trace("loadVideo : no encapsulated pixel data in {}", file);
			return null;
		}

		if (lsnr != null) lsnr.information("Extract video");
		String ts = ds.findValue("TransferSyntaxUID", "");
		String ext = (ts.equals("1.2.840.10008.1.2.4.100") || ts.equals("1.2.840.10008.1.2.4.101")) ? ".mpg" : ".h264";
		String name = file.getName().replaceFirst("\\.[^.]*$", "");
		File video = new File(tmpDir, name + ext);
		// The first item is the basic offset table; the stream is the other items in order.
		try (OutputStream out = new FileOutputStream(video)) {
			for (int i = 1; i < frags.size(); i++) {
				out.write((byte[]) frags.get(i));
			}
		}
		externalPath = video.getAbsolutePath();

		try {
			loadCvLibrary();
		} catch (UnsatisfiedLinkError e) {
			throw new IOException("OpenCV library not loaded. " + e.getMessage(), e);
		}

		if (lsnr != null) lsnr.information("Decode video");
		int total = NumberUtil.safeCastInt(ds.findValue("NumberOfFrames", "0"));
		List<DicomImage> dcmImgs = new ArrayList<>();
		VideoCapture cap = new VideoCapture(externalPath);
		Mat frame = new Mat();
		Mat gray = new Mat();
		try {
			if (!cap.isOpened()) {
				throw new IOException("can't open video " + externalPath);
			}
			while (cap.read(frame) && !frame.empty()) {
				Mat m = frame;
				int type = BufferedImage.TYPE_3BYTE_BGR;
				if (bGray) {
					Imgproc.cvtColor(frame, gray, Imgproc.COLOR_BGR2GRAY);
					m = gray;
					type = BufferedImage.TYPE_BYTE_GRAY;
				}
				BufferedImage bi = new BufferedImage(m.cols(), m.rows(), type);
				m.get(0, 0, ((DataBufferByte) bi.getRaster().getDataBuffer()).getData());
				dcmImgs.add(new DicomImage(bi, ds, file.getPath()));
				if (lsnr != null && total > 0) lsnr.run(Math.min(1.0, (double) dcmImgs.size() / total));
			}
		} finally {
			cap.release();
			frame.release();
			gray.release();
		}
		log.trace("loadVideo : {} frames from {}", dcmImgs.size(), file);
		return dcmImgs;
	}

	/**
	 * The video file written by the last loadVideo, or null.
	 */
	public String getExternalPath() {
		return externalPath;
	}
}

/*
 * Base for OCR backends that read text from captured screen regions through a remote service.
 * doOCR4Search checks the capture triple, passes the source and the cropped images to the
 * subclass's doOCR4Search_Process, and requires exactly one text per image. It then stores the
 * first text in config and wraps the list into an OCREngine.OCRargument. The storeCaptured and
 * trimString helpers are used by subclasses to dump debug images and to strip wrapper characters
 * from service output.
 */
package elbelor.ocr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.etc.Triple;
import elbelor.img.ImgProc;
import elbelor.util.system.FileUtil;
import elbelor.util.system.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OCR_Base {
	static Logger log = LoggerFactory.getLogger(OCR_Base.class);
	/**
	 * Shared by every storeCaptured call in the process; because it is atomic, concurrent calls
	 * still get distinct suffixes.
	 */
	private static final AtomicInteger captureSeq = new AtomicInteger();

	/**
	 * OCR 대상 이미지를 로컬 캐시 폴더에 저장하기 위한 함수
	 */
	static void storeCaptured(String prefix, String strRecogText, BufferedImage source, BufferedImage captured,
			BufferedImage preProcessed, BufferedImage binarized) {
		try {
			// Paths are built with backslashes, so images go to an OcrCapture subfolder of the
			// configured cache directory in Windows form.
			String storedir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + "\\OcrCapture";
			// The timestamp has one-second resolution, so a running sequence number is appended to
			// keep calls in the same second from sharing file names.
			String curdate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
					+ "_" + captureSeq.incrementAndGet();
			// The caller's prefix and the recognized text both become part of each file name, so
			// they pass through SysUtil.validPathname first.
			String pre = SysUtil.validPathname(prefix);
			String ocr = SysUtil.validPathname(strRecogText);

			File theDir = new File(storedir);
			theDir.mkdirs();

			// All images of one call share the same timestamp, prefix and text and differ only by
			// suffix; a null image is not written.
			if (source != null) {
				String storeFile = storedir + "\\" + curdate + "_" + pre + "_" + ocr + "_source.jpg";
				ImgProc.save(source, storeFile);
			}
			if (captured != null) {
				String storeFile = storedir + "\\" + curdate + "_" + pre + "_" + ocr + "_captured.png";
				ImgProc.save(captured, storeFile);
			}
			if (binarized != null) {
				String storeFile = storedir + "\\" + curdate + "_" + pre + "_" + ocr + "_binarized.png";
				ImgProc.save(binarized, storeFile);
			}
			if (Config.getInstance().getBoolean("mView/ocr/preprocess", false)) {
				if (preProcessed != null) {
					String storeFile = storedir + "\\" + curdate + "_" + pre + "_" + ocr + "_preprocessed.png";
					ImgProc.save(preProcessed, storeFile);
				}
			}
			FileUtil.removeOldDateFiles(storedir + "\\", 30);

		} catch (Exception e) {
			// Any failure, including one during cleanup, is logged at trace level and swallowed,
			// so storing captures never stops recognition.
			log.trace("doOCR - store capture failed.", e);
		}
	}
     
	/**
	 * Strips whitespace, then at most one leading '[' and one trailing ']', then one leading and
	 * one trailing quote, in that order. For example, ' ["123"] ' becomes 123, but '"[1]"' becomes
	 * [1]. The input must not be null.
	 */
	static String trimString(String org) {
		String result = org.strip();
		if(result.startsWith("[")) result = result.substring(1);
		if(result.endsWith("]")) result = result.substring(0, result.length()-1);
		
		if(result.startsWith("\"")) result = result.substring(1);
		if(result.endsWith("\"")) result = result.substring(0, result.length()-1);
		
		return result;
	}

	/**
	 * ocr search - screen capture 영상을 대상으로 OCR 실행
	 * 
	 * @param type
	 * @param user_id
	 * @param captured
	 * @return
	 */
	public OCREngine.OCRargument doOCR4Search(Enums.OCRType type, String user_id, Triple<BufferedImage, String, List<BufferedImage>> captured) {
		Config cfg = Config.getInstance();
		try {
			if (captured == null || captured.getFirst() == null || captured.getThird() == null
					|| captured.getThird().isEmpty()) {
				log.warn("Failed to capture screen for OCR.");
				return null;
			}

			List<BufferedImage> capturedImages = captured.getThird();
			BufferedImage source = captured.getFirst();

			// OCR
			List<String> strRecogText = doOCR4Search_Process(user_id, source, capturedImages);
			if (strRecogText == null || strRecogText.isEmpty()) {
				log.warn("Failed to OCR : OCR search failed");
				return null;
			}
			// There must be one string per captured image; a result with any other count is
			// rejected as a whole.
			if (strRecogText.size() != capturedImages.size()) {
				log.warn("Failed to OCR : OCR search results do not match in size");
				return null;
			}

			log.trace("{} read text - {}", type.toString(), strRecogText);

			// The first text is stored as the search patient id, and the configuration is saved
			// before the result is built.
			cfg.setString("mView/search/patientid", strRecogText.getFirst());
			cfg.Save(null);
			return OCREngine.OCRargument.from(type, strRecogText);
		} catch (Exception e) {
			log.trace("doOCR4Search failed", e);
		}
		return null;
	}

// search
// --------------------------------------------
	abstract List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured);

	abstract List<String> doOCRBatched(String user_id, List<BufferedImage> list);

	abstract boolean checkConnection();

	abstract String geturl();
}

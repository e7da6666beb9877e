package elbelor.ocr;

/**
 * The single instance OCREngine holds in {@link OCREngine#watch}. It is not an OCR engine and is
 * not put in the engine list; nothing in the program reads from it.
 */
public class OCR_Watch {

	public OCR_Watch() {
	}
}

/*
 * Runs local Tesseract OCR over captured image regions and returns one cleaned string per region.
 * Optional preprocessing crops the image to the area with pixel variation, doubles its size and
 * pads it with a 50-pixel border in the colour of its top-left pixel. For search, every image is
 * read as a single text line, and only the first may be limited to digits. Batched reads use
 * automatic page segmentation and try a binarized copy before the original. Keys under mView/ocr
 * switch preprocessing, digit filtering and the storing of captures, and each read builds a fresh
 * Tesseract instance.
 */
package elbelor.ocr;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.List;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;

import net.sourceforge.tess4j.Tesseract;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_Tesseract extends OCR_Base {
    /**
     * initTesseract maps these to page segmentation modes: singleLine to 7, singleWord to 8, and
     * fullAuto or anything else to 3.
     */
    public enum OCRTYPE {
        singleLine,
        singleWord,
        fullAuto
    }

    protected static Logger log = LoggerFactory.getLogger(OCR_Tesseract.class);

    /**
     * Null or zero-area input comes back unchanged. Cropping is best-effort: if getTextArea throws
     * or returns null, the uncropped image goes on. Example: a 100x20 crop becomes 200x40 after
     * scaling and 300x140 after the border.
     */
    private static BufferedImage preProcess(BufferedImage bi) {
        if (bi == null || bi.getWidth() * bi.getHeight() <= 0) {
            return bi;
        }

        try {
            BufferedImage biArea = getTextArea(bi);
            if (biArea != null) {
                bi = biArea;
            }
        } catch (Exception ex) {
            log.trace("Preprocess failed.", ex);
        }

        if (bi == null) {
            return null;
        }

        // 2배 확대
        bi = ImgProc.resize(bi, bi.getWidth() * 2, bi.getHeight() * 2);

        // 테두리를 50픽셀 확장
        bi = expandBorder(bi, 50);

        return bi;
    }

    /**
     * Works on a grayscale copy. A row counts as flat when the sum of absolute differences between
     * horizontally adjacent pixels is zero. A column counts as flat when the same holds for
     * vertically adjacent pixels. Exceptions thrown here, for example from getSubimage, are caught
     * by preProcess.
     */
    private static BufferedImage getTextArea(BufferedImage bi) {
        log.trace("getTextArea");
        if (bi == null) {
            log.trace("getTextArea : input image is null.");
            return null;
        }

        if (bi.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
        }
        Raster raster = bi.getRaster();

        int iFlatY = 0;
        int width = bi.getWidth();
        int height = bi.getHeight();

        // Single-element arrays hold the one gray band, and getPixel fills them in place on each
        // call.
        int[] arrColorPrev = {0};
        int[] arrColor = {0};

        // 세로 검사 : 그라디언트합이 0인 첫 단색 행을 찾는다
        for (int y = 0; y < height; y++) {
            int gradSum = 0;
            for (int x = 1; x < width; x++) {
                arrColorPrev = raster.getPixel(x - 1, y, arrColorPrev);
                arrColor = raster.getPixel(x, y, arrColor);
                int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]); // 명암 그레이 컬러사용
                gradSum += iGrad;
            }
            // If no row is flat, iFlatY stays 0 and nothing is cut. A flat first row also gives 0.
            if (gradSum == 0) {
                iFlatY = y;
                break;
            }
        }

        // Y 만큼 제거
        bi = bi.getSubimage(0, iFlatY, width, height - iFlatY);

        // 높이가 달라졌으므로 재계산
        raster = bi.getRaster();
        width = bi.getWidth();
        height = bi.getHeight();

        // 텍스트 영역 위치 검색
        int iTextY = 0;
        // The scans below run on the image left by the first cut, so their coordinates are
        // relative to it.
        for (int y = 0; y < height; y++) {
            int gradSum = 0;
            for (int x = 1; x < width; x++) {
                arrColorPrev = raster.getPixel(x - 1, y, arrColorPrev);
                arrColor = raster.getPixel(x, y, arrColor);
                int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]); // 명암 그레이 컬러사용
                gradSum += iGrad;
            }
            // y > 0 stops a varying row 0 from ending the search, and y - 1 keeps one flat row
            // above the text. Example: rows 0-3 flat and row 4 varying gives iTextY = 3.
            if (gradSum != 0 && y > 0) {
                iTextY = y - 1; // 한칸 위 를 찾게된다. 컬러영역은 여기부터이므로
                break;
            }
        }

        int iTextX = 0;
        for (int x = 0; x < width; x++) {
            int gradSum = 0;
            for (int y = 1; y < height; y++) {
                arrColorPrev = raster.getPixel(x, y - 1, arrColorPrev);
                arrColor = raster.getPixel(x, y, arrColor);
                int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]); // 명암 그레이 컬러사용
                gradSum += iGrad;
            }
            // The same rule applies to columns: with columns 0-5 flat and column 6 varying, iTextX
            // = 5.
            if (gradSum != 0 && x > 0) {
                iTextX = x - 1; // 한칸 왼쪽 을 찾게된다. 컬러영역은 여기서부터이므로
                break;
            }
        }

        // This cuts only the top and left sides. The bottom and right edges are found next on the
        // result.
        bi = bi.getSubimage(iTextX, iTextY, width - iTextX, height - iTextY);

        // 잘라낸 이미지 기준으로 재계산
        raster = bi.getRaster();
        width = bi.getWidth();
        height = bi.getHeight();

        // 텍스트 하단부 좌표 일단 최대로, 그라디언트합이 0인 아래구간을 찾아 사용할 높이 재설정
        int iTextBottom = height - 1;
        for (int y = height - 1; y >= 0; y--) {
            int gradSum = 0;
            for (int x = 1; x < width; x++) {
                arrColorPrev = raster.getPixel(x - 1, y, arrColorPrev);
                arrColor = raster.getPixel(x, y, arrColor);
                int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]); // 명암 그레이 컬러사용
                gradSum += iGrad;
            }
            // The scan runs upward and skips the last row. Example: height 40 with row 29 as the
            // last varying row gives iTextBottom = 31, keeping rows 0-30.
            if (gradSum != 0 && y < height - 1) {
                iTextBottom = y + 2; // 한칸 아래 만 찾게된다. 컬러영역 끝을 포함해야하므로.
                break;
            }
        }

        // 텍스트 오른쪽부 좌표 , 그라디언트합이 0인 오른쪽 구간을 찾아 사용할 너비 재설정
        int iTextRight = width - 1;
        for (int x = width - 1; x >= 0; x--) {
            int gradSum = 0;
            for (int y = 1; y < height; y++) {
                arrColorPrev = raster.getPixel(x, y - 1, arrColorPrev);
                arrColor = raster.getPixel(x, y, arrColor);
                int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]); // 명암 그레이 컬러사용
                gradSum += iGrad;
            }
            // The value becomes the width from column 0. Example: width 80 with column 60 as the
            // last varying column keeps columns 0-61.
            if (gradSum != 0 && x < width - 1) {
                iTextRight = x + 2; // 한칸 오른쪽 틈 을 남기고 찾게된다. 컬러영역 끝을 포함해야하므로.
                break;
            }
        }

        // iTextRight and iTextBottom are passed as width and height measured from the origin, not
        // as end coordinates.
        bi = bi.getSubimage(0, 0, iTextRight, iTextBottom);

        return bi;
    }

    /**
     * Makes two copies, never the input itself. The image is drawn into an 8-bit gray image and
     * then into a 1-bit image, and Java2D performs both conversions while drawing.
     */
    public static BufferedImage binarizeImage(BufferedImage img_param) {
        if (img_param == null) {
            return null;
        }
        BufferedImage img_grey = new BufferedImage(img_param.getWidth(), img_param.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D greyGraphics = img_grey.createGraphics();
        greyGraphics.drawImage(img_param, 0, 0, null);
        greyGraphics.dispose();

        BufferedImage image = new BufferedImage(img_grey.getWidth(), img_grey.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D binaryGraphics = image.createGraphics();
        binaryGraphics.drawImage(img_grey, 0, 0, null);
        binaryGraphics.dispose();
        return image;
    }

    /**
     * The BufferedImage constructor rejects TYPE_CUSTOM, so the input must have a standard type.
     * The canvas is filled with the colour of pixel (0,0) and the original is drawn offset by the
     * thickness on each side.
     */
    private static BufferedImage expandBorder(BufferedImage img, int thickness) {
        BufferedImage biResult = new BufferedImage(img.getWidth() + thickness * 2, img.getHeight() + thickness * 2, img.getType());
        Graphics graphics = biResult.getGraphics();
        graphics.setColor(new Color(img.getRGB(0, 0)));
        graphics.fillRect(0, 0, biResult.getWidth(), biResult.getHeight());
        graphics.drawImage(img, thickness, thickness, null);
        graphics.dispose();
        return biResult;
    }

    /**
     * Digit stripping needs both bNumberOnly and the numberonly key. Example: " 12a3\n" becomes
     * "123". Blank or null input gives "".
     */
    protected String postProcess(String result, boolean bNumberOnly) {
        if (result == null || result.isBlank()) {
            return "";
        }
        result = result.trim();

        if (bNumberOnly) {

            if (Config.getInstance().getBoolean("mView/ocr/numberonly", false)) {
                result = result.replaceAll("[^0-9]", "");
            }
        }
        return result;
    }

    /**
     * Null entries keep their slot, so preProcessed, captured and the results stay index-aligned.
     * When preprocessing is off, the captured list itself is used.
     */
    @Override
    public List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured) {
        Config cfg = Config.getInstance();
        List<BufferedImage> preProcessed =  new ArrayList<>(captured.size());

        // preprocess
        if (Config.getInstance().getBoolean("mView/ocr/preprocess", false)) {
            for(BufferedImage bufferedImage : captured) {
                if (bufferedImage == null) {
                    preProcessed.add(null);
                    continue;
                }
                preProcessed.add(preProcess(bufferedImage));
            }
        } else {
            preProcessed = captured;
        }

        // Empty input returns an empty list before any engine is built.
        if (preProcessed == null || preProcessed.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> strRecogText = process4Search(preProcessed, Config.getInstance().getBoolean("mView/ocr/numberonly", false));
        for(int idx=0;idx<strRecogText.size();idx++) {
            // postprocess
            strRecogText.set(idx, postProcess(strRecogText.get(idx), idx == 0));
            // Both branches store the capture when storecapture is on. Only the label differs,
            // with _OCRfailed marking an empty result.
            if (strRecogText.get(idx).isEmpty()) {
                if (cfg.getBoolean("mView/ocr/storecapture", false)) {
                    OCR_Base.storeCaptured("tesseract(" + strRecogText.get(idx) + ")_doOCR4Search_OCRfailed", strRecogText.get(idx), source, captured.get(idx), preProcessed.get(idx), binarizeImage(preProcessed.get(idx)));
                }
            } else {
                if (cfg.getBoolean("mView/ocr/storecapture", false)) {
                    OCR_Base.storeCaptured("tesseract(" + strRecogText.get(idx) + ")_doOCR4Search", strRecogText.get(idx), source, captured.get(idx), preProcessed.get(idx), binarizeImage(preProcessed.get(idx)));
                }
            }
        }
        return strRecogText;
    }

    /**
     * Returns one entry per input, in order. Null or zero-size images yield "" without being read.
     */
    public List<String> process4Search(List<BufferedImage> bis, boolean bNumberOnly) {
        if (bis == null || bis.isEmpty()) {
            log.warn("OCR_Tesseract doOCR failed. bis is empty");
            return new ArrayList<>();
        }

        List<String> result = new ArrayList<>();
        for(BufferedImage bi : bis) {
            Tesseract tesseract = initTesseract("eng", OCRTYPE.singleLine);
            // This is an identity comparison, so any later entry that is the same object as the
            // first also gets the digit whitelist.
            if (bNumberOnly && (bi == bis.getFirst())) {
                tesseract.setVariable("tessedit_char_whitelist", "0123456789");
            }
            if (bi == null || bi.getWidth() == 0 || bi.getHeight() == 0) {
                result.add("");
                continue;
            }

            String strResult = "";
            try {
                // The image is read as given first, and a blank result triggers a read of its
                // binarized copy. On an exception, strResult keeps its last assigned value.
                strResult = tesseract.doOCR(bi);
                if (strResult == null || strResult.isBlank()) {
                    BufferedImage data = binarizeImage(bi);
                    if (data != null) {
                        strResult = tesseract.doOCR(data);
                        log.trace("tesseract binarized result = {}", strResult);
                    }
                }
            } catch (Exception ex) {
                log.warn("OCR_Tesseract doOCR failed.", ex);
            }

            if (strResult == null) {
                strResult = "";
            }
            // If both attempts are still blank, the unmodified image is read once more.
            if (strResult.isBlank() && bi != null) {
                try {
                    strResult = tesseract.doOCR(bi);
                    log.trace("tesseract result = {}", strResult);
                } catch (Exception ex) {
                    log.warn("OCR_Tesseract doOCR (binarized) failed.", ex);
                }
            }
            if (strResult == null) {
                strResult = "";
            }

            // Every space and newline is removed. Example: "12 34\n" becomes "1234". Other
            // whitespace such as tabs stays.
            String strTrim = strResult.replace(" ", "");
            strTrim = strTrim.replace("\n", "");
            log.trace("tesseract trimmed result = {}", strTrim);

            result.add(strTrim);
        }
        return result;
    }

    /**
     * Uses automatic page segmentation and reads the binarized copy first, then the original if
     * the result is blank. Only newlines are removed, so "AB CD\nEF" becomes "AB CDEF".
     */
    private String process4Batched(BufferedImage bi) {
        if (bi == null || bi.getWidth() * bi.getHeight() <= 0) {
            log.warn("OCR_Tesseract doOCR failed. bi is empty");
            return "";
        }

        Tesseract tesseract = initTesseract("eng", OCRTYPE.fullAuto);

        String strResult = "";
        try {
            BufferedImage data = binarizeImage(bi);
            if (data != null) {
                strResult = tesseract.doOCR(data);
                log.trace("tesseract binarized result = {}", strResult);
            }
        } catch (Exception ex) {
            log.warn("OCR_Tesseract doOCR failed.", ex);
        }

        // 이진화 결과가 없으면 원본으로 재시도
        if (strResult == null) {
            strResult = "";
        }
        if (strResult.isBlank() && bi != null) {
            try {
                strResult = tesseract.doOCR(bi);
                log.trace("tesseract result = {}", strResult);
            } catch (Exception ex) {
                log.warn("OCR_Tesseract doOCR (binarized) failed.", ex);
            }
        }
        if (strResult == null) {
            strResult = "";
        }

        String strTrim = strResult.replace("\n", "");
        log.trace("tesseract trimmed result = {}", strTrim);

        return strTrim;
    }

    /**
     * Builds a new engine on each call, reading tessdata from the working directory and using a
     * backslash path separator.
     */
    private Tesseract initTesseract(String strLeng, OCRTYPE type) {
        Tesseract tesseract = new Tesseract();

        log.trace("initTesseract tessdata path = {}", System.getProperty("user.dir") + "\\tessdata");
        tesseract.setDatapath(System.getProperty("user.dir") + "\\tessdata");
        tesseract.setLanguage(strLeng);
        switch(type) {
            case singleLine:
                tesseract.setPageSegMode(7); // 7:한줄, 8:한단어
                break;
            case singleWord:
                tesseract.setPageSegMode(8);
                break;
            case fullAuto:
            default:
                tesseract.setPageSegMode(3);
        }
        // These two variables stop Tesseract from loading its system and frequent-word
        // dictionaries.
        tesseract.setTessVariable("load_system_dawg", "F");
        tesseract.setTessVariable("load_freq_dawg", "F");
        return tesseract;
    }

    /**
     * 목록의 항목이 모두 이미지인 경우에 사용
     */
    @Override
    public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
        // Adds one entry per input, in order. Preprocessing that yields null, a blank OCR result
        // or any exception adds "". Failures are stored with a null source when storecapture is
        // on.
        List<String> results = new ArrayList<>();

        Config cfg = Config.getInstance();
        for(BufferedImage captured : list) {
            try {
                BufferedImage preProcessed;
                if (Config.getInstance().getBoolean("mView/ocr/preprocess", false)) {
                    preProcessed = preProcess(captured);
                } else {
                    preProcessed = captured;
                }

                if (preProcessed == null) {
                    log.warn("Failed to preprocess for OCR.");
                    results.add("");
                    continue;
                }

                String strRecogText = process4Batched(preProcessed);

                if (strRecogText == null || strRecogText.isBlank()) {
                    if (cfg.getBoolean("mView/ocr/storecapture", false)) {
                        OCR_Base.storeCaptured("Tesseract(subimage)_doOCRBatched_OCRfailed", strRecogText, null, captured, preProcessed, binarizeImage(preProcessed));
                    }
                    log.warn("Failed to OCR.");
                    results.add("");
                    continue;
                }

                results.add(strRecogText);
            } catch (Exception ex) {
                log.trace("doOCRBatched failed", ex);
                results.add("");
            }
        }
        return results;
    }

    /**
     * The engine runs in-process, so there is no connection to test.
     */
    @Override
    public boolean checkConnection() {
        return true;
    }

    @Override
    public String geturl() {
        return "local";
    }
}

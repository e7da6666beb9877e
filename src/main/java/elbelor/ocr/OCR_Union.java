/*
 * Sends images by HTTP POST to a remote OCR service whose base address comes from configuration,
 * and reads recognised text from the "Text" array of the JSON reply. The search path sends each
 * image in its own request and joins the pieces of the first Text element. The batched path sends
 * the whole list in one request and turns each Text element into one result.
 */
package elbelor.ocr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import elbelor.cmn.Config;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_Union extends OCR_Base {
    protected static Logger log = LoggerFactory.getLogger(OCR_Union.class);

    /**
     * The address is read from configuration when the object is created. Every request goes to
     * this address plus apiOcr.
     */
    String addressOCR = Config.getInstance().getString("common/server/OCR/union/connect");
    String apiOcr = "/ocr/batched-oneline";


    /**
     * One request per image. An exception is logged at trace level and leaves "" for that slot, so
     * the result has one entry per captured image.
     */
    @Override
    public List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured) {
        Config cfg = Config.getInstance();
        List<String> result = new ArrayList<>();

        for(BufferedImage capturedBI : captured) {
            String strRecogText = "";

            try {
                strRecogText = process(capturedBI);
            } catch (Exception ex) {
                log.trace("OCR process failed.", ex);
            }

            strRecogText = postProcess(strRecogText);

            if (cfg.getBoolean("mView/ocr/storecapture", false)) {
                if (strRecogText.isBlank()) {
                    OCR_Base.storeCaptured("unionOCR(" + strRecogText + ")_doOCR4Search_OCRfailed", strRecogText, source, capturedBI, null, null);
                } else {
                    OCR_Base.storeCaptured("unionOCR(" + strRecogText + ")_doOCR4Search", strRecogText, source, capturedBI, null, null);
                }
            }

            result.add(strRecogText);
        }
        return result;
    }

    /**
     * Only the first element of Text is used. String pieces are trimmed, passed through trimString
     * and joined with no separator. Objects and primitives go in through toString, so JSON string
     * quotes stay. If Text is not an array, getAsJsonArray throws and the exception reaches the
     * caller.
     */
    protected String process(BufferedImage img) throws Exception {
        HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
        JsonObject response = _iPostOcr.requestPostFiless(Collections.singletonList(img)).getResultAsJsonObject();
        log.trace("union ocr response : {}", response);
        if (response != null && response.has("Text")) {
            JsonArray strings = response.get("Text").getAsJsonArray();
            if (!strings.isEmpty()) {
                StringJoiner sj = new StringJoiner("");
                if (strings.isJsonArray()) {
                    JsonElement elmStrings = strings.get(0);
                    if (elmStrings.isJsonArray()) {
                        JsonArray jsaString = elmStrings.getAsJsonArray();
                        for (int n = 0; n < jsaString.size(); n++) {
                            sj.add(trimString(jsaString.get(n).getAsString().trim()));
                        }
                    } else if (elmStrings.isJsonObject()) {
                        JsonObject jsoString = elmStrings.getAsJsonObject();
                        sj.add(trimString(jsoString.toString()));
                    } else if (elmStrings.isJsonPrimitive()) {
                        sj.add(trimString(elmStrings.toString()));
                    }
                }
                return sj.toString();
            }
        }
        log.warn("union ocr failed. response is empty");
        return "";
    }

    /**
     * Maps null or blank to "", otherwise trims.
     */
    protected String postProcess(String result) {
        if (result == null || result.isBlank()) {
            return "";
        }
        result = result.trim();

        return result;
    }

    /**
     * 목록의 항목이 모두 이미지인 경우에 사용
     */
    @Override
    public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
        // All images go in a single request, and exceptions are not caught here. Elements that are
        // neither array, object nor primitive, such as JSON null, add nothing, so the result can
        // be shorter than the input. A missing Text field gives an empty list.
        List<String> result = new ArrayList<>();

        HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
        JsonObject response = _iPostOcr.requestPostFiless(list).getResultAsJsonObject();
        log.trace("union ocr doOCRBatched response : {}", response);
        if (response != null && response.has("Text")) {
            JsonArray strings = response.get("Text").getAsJsonArray();
            if (!strings.isEmpty() && strings.isJsonArray()) {
                for(int m=0;m<strings.size();m++) {
                    JsonElement elmStrings = strings.get(m);
                    if (elmStrings.isJsonArray()) {
                        StringJoiner sj = new StringJoiner("");
                        JsonArray jsaString = elmStrings.getAsJsonArray();
                        for (int n = 0; n < jsaString.size(); n++) {
                            sj.add(trimString(jsaString.get(n).getAsString().trim()));
                        }
                        result.add(sj.toString());
                    } else if (elmStrings.isJsonObject()) {
                        JsonObject jsoString = elmStrings.getAsJsonObject();
                        result.add(trimString(jsoString.toString()));
                    } else if (elmStrings.isJsonPrimitive()) {
                        result.add(trimString(elmStrings.toString()));
                    }
                }
                return result;
            }
        }
        log.warn("union ocr doOCRBatched failed. response is empty");
        return result;
    }

    @Override
    public boolean checkConnection() {
        HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
        // Both timeouts are set to 1000 so the probe returns quickly.
        _iPostOcr.setTimeout(1000, 1000);
        return _iPostOcr.checkConnection();
    }

    @Override
    public String geturl() {
        // Reports the full endpoint used for requests.
        return addressOCR + apiOcr;
    }
}

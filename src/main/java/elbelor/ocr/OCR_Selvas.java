/*
 * Sends captured image regions to a configured OCR server and turns the "Text" array of its JSON
 * reply into recognized strings. doOCR4Search_Process posts each capture in its own request
 * through process, cleans each text with postProcess and can store the capture, while doOCRBatched
 * posts a whole list in one request and reads one string per element of "Text". The server address
 * is read from Config when an instance is created. Each request builds a new HttpPostMessenger, so
 * calls share no connection state.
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

public class OCR_Selvas extends OCR_Base{
    protected static Logger log = LoggerFactory.getLogger(OCR_Selvas.class);

    /**
     * Read once per instance at construction, so later Config changes are not seen by an existing
     * object; geturl appends apiOcr to it.
     */
    String addressOCR = Config.getInstance().getString("common/server/OCR/selvas/connect");
    String apiOcr = "/ocr/mvcad/batched-selvasocr-file";

    /**
     * Filter the doOCR result string by following rules :
     * <pre>
     *  1. trim left, right spaces
     *  2. if bNumberOnly=true and mView/ocr/numberonly is set, remove nonnumeric characters
     * </pre>
     * @param result source text
     * @param bNumberOnly target is number series or not
     * @return postprocessed text
     */
    protected String postProcess(String result, boolean bNumberOnly){
        // Null or whitespace-only input yields "", so callers can rely on a non-null result.
        if( result == null || result.isBlank() ){
            return "";
        }
        result = result.trim();
        // Digits are kept only when both the caller flag and the config flag are set, e.g. " A12-3
        // " trims to "A12-3" and becomes "123".
        if( bNumberOnly && Config.getInstance().getBoolean("mView/ocr/numberonly", false)){
            result = result.replaceAll("[^0-9]", "");
        }
        return result;
    }

    @Override
    public List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured) {
        Config cfg = Config.getInstance();
        List<String> result = new ArrayList<>();
        for(BufferedImage bi : captured){
            String strRecogText = "";
            try {
                // A failed request is logged at trace level and swallowed, leaving "", so every
                // capture still adds exactly one entry to result, in input order.
                strRecogText = this.process(bi);
            } catch (Exception e) {
                log.trace("OCR process failed.", e);
            }
            // Only the first capture, matched by object identity, is treated as a number series.
            strRecogText = this.postProcess(strRecogText, bi == captured.getFirst());

            //capture store
            if( cfg.getBoolean("mView/ocr/storecapture", false) ){
                // Blank texts are stored under a name ending in "_OCRfailed", so failed captures
                // can be told apart from recognized ones.
                if( strRecogText.isBlank() ) {
                    OCR_Base.storeCaptured("selvasOCR("+strRecogText+")_doOCR4Search_OCRfailed", strRecogText, source, bi, null, null);
                }else{
                    OCR_Base.storeCaptured("selvasOCR("+strRecogText+")_doOCR4Search", strRecogText, source, bi, null, null);
                }
            }
            result.add(strRecogText);
        }
        return result;
    }

    protected String process(BufferedImage img) throws Exception {
        HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
        // "Text" holds one entry per image; only the first entry is joined into the result
        JsonObject response = _iPostOcr.requestPostFiless(Collections.singletonList(img)).getResultAsJsonObject();
        log.trace("selvas ocr response : {}", response);
        // A null reply, a missing "Text" key or an empty "Text" array all end in the warning below
        // and return "".
        if(response != null && response.has("Text")){
            JsonArray strings = response.get("Text").getAsJsonArray();
            if( !strings.isEmpty() ){
                StringJoiner sj = new StringJoiner("");
                if( strings.isJsonArray() ) {
                    JsonElement elmStrings = strings.get(0);
                    // Only element 0 is used; when it is an array, each piece is trimmed, passed
                    // through trimString and joined with no separator, so ["12"," 34 "] gives the
                    // outputs for "12" and "34" run together.
                    if( elmStrings.isJsonArray() ){
                        JsonArray jsaString = elmStrings.getAsJsonArray();
                        for(int n = 0 ; n < jsaString.size() ; n++){
                            sj.add(OCR_Base.trimString(jsaString.get(n).getAsString().trim()));
                        }
                    }else if( elmStrings.isJsonObject() ){
                        JsonObject jsoString = elmStrings.getAsJsonObject();
                        sj.add(OCR_Base.trimString(jsoString.toString()));
                    }else if( elmStrings.isJsonPrimitive() ){
                        // Gson's toString serializes the element as JSON, so a string primitive
                        // keeps its surrounding quotes before trimString.
                        sj.add(OCR_Base.trimString(elmStrings.toString()));
                    }
                }
                return sj.toString();
            }
        }
        log.warn("selvas ocr failed. response is empty");
        return "";
    }

    @Override
    public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
        List<String> result = new ArrayList<>();
        HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
        // All images go in one request, and element m of "Text" becomes one entry of result; JSON
        // null elements match none of the branches and are skipped, so result can be shorter than
        // list.
        JsonObject response = _iPostOcr.requestPostFiless(list).getResultAsJsonObject();
        log.trace("selvas ocr doOCRBatched response : {}", response);
        if(response != null && response.has("Text")){
            JsonArray strings = response.get("Text").getAsJsonArray();
            if( !strings.isEmpty() ){
                if( strings.isJsonArray() ){
                    for(int m = 0 ; m < strings.size() ; m++) {
                        JsonElement elmStrings = strings.get(m);
                        if( elmStrings.isJsonArray() ){
                            JsonArray jsaString = elmStrings.getAsJsonArray();
                            StringJoiner sj = new StringJoiner("");
                            for(int n = 0 ; n < jsaString.size() ; n++){
                                sj.add(OCR_Base.trimString(jsaString.get(n).getAsString().trim()));
                            }
                            result.add(sj.toString());
                        }else if( elmStrings.isJsonObject() ){
                            JsonObject jsoString = elmStrings.getAsJsonObject();
                            result.add(OCR_Base.trimString(jsoString.toString()));
                        }else if( elmStrings.isJsonPrimitive() ){
                            result.add(OCR_Base.trimString(elmStrings.toString()));
                        }
                    }
                    return result;
                }
            }
        }
        log.warn("selvas ocr doOCRBatched failed. response is empty");
        // Failure returns the empty list, never null.
        return result;
    }

    @Override
    public boolean checkConnection() {
        HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
        // Timeouts are set only on this messenger, not on those used for OCR requests.
        _iPostOcr.setTimeout(1000,1000);
        return _iPostOcr.checkConnection();
    }

    @Override
    public String geturl() {
        return addressOCR + apiOcr;
    }

}

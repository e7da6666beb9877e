/*
 * Sends batches of captured images, converted to grayscale, to an OCR server in one of two JSON
 * request formats. The choice comes from the "bus/ocr/apiversion" setting: "0" selects a flat list
 * of encoded images under "imgData", and any other value selects the indexed format built and
 * parsed by SelvyOcrV1. doOCR4Search_Process runs doOCRBatched once for all captures, then cleans
 * each text with trimString and postProcess and can store each capture. checkConnection and geturl
 * use the same version test as doOCRBatched, so they target the same endpoint.
 */
package elbelor.ocr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_SelvasLegacy extends OCR_Base{
    protected static Logger log = LoggerFactory.getLogger(OCR_SelvasLegacy.class);

    static String apiOcrV0 = "/ocr/batchedSelvyocr";
    static String apiOcrV1 = "/v1/common/ocr/ocr-batch";
    String addressOCR = Config.getInstance().getString("common/server/AI/connect");
    /**
     * Defaults to "1" and is compared with "0" exactly, so any other value, such as "2" or "",
     * selects the v1 format.
     */
    String ocrapiVersion = Config.getInstance().getString("bus/ocr/apiversion", "1");



    protected static List<String> getStrByBatchedSelvyOcr_v0( List<BufferedImage> list, String address) {
        HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, address, apiOcrV0);
        JsonArray base64List = new JsonArray();
        for(BufferedImage bi : list){
            // Each image is converted to grayscale and encoded with bi2str; the encoded strings
            // keep input order in "imgData".
            bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
            base64List.add(ImgProc.bi2str(bi));
        }
        JsonObject jsoRequest = new JsonObject();
        jsoRequest.add("imgData", base64List);
        JsonObject strResponse = _iPostOcr.requestPost(jsoRequest).getResultAsJsonObject();
        log.trace("batchedSelvyocr response : {}", strResponse);

        List<String> texts = new ArrayList<>();
        // A null reply returns an empty list, and the first image is stored under the text "NONE"
        // when capture storing is on.
        if( strResponse == null ) {
            if (Config.getInstance().getBoolean("mView/ocr/storecapture", false)) {
                if(!list.isEmpty()){
                    OCR_Base.storeCaptured("selvasLegacy_doOCRBatched_OCRfailed", "NONE", null, list.getFirst(), null, null);
                }
            }
            return texts;
        }
        JsonElement jeResult = strResponse.get("result");
        // "result" must be a JSON array; anything else is handled like an empty one.
        JsonArray ret = (jeResult != null && jeResult.isJsonArray()) ? jeResult.getAsJsonArray() : null;
        if(ret != null && !ret.isEmpty()){
            for(int i = 0 ; i < Objects.requireNonNull(ret).size() ; i++){
                // Text i is paired with image i, so with capture storing on, the reply must not
                // hold more texts than there were images; an entry that is not a primitive makes
                // getAsString throw.
                String text = ret.get(i).getAsString();
                if (Config.getInstance().getBoolean("mView/ocr/storecapture", false)) {
                    OCR_Base.storeCaptured("selvasLegacy_doOCRBatched", text, null, list.get(i), null, null);
                }
                texts.add(text);
            }
            return texts;
        }
        if (Config.getInstance().getBoolean("mView/ocr/storecapture", false)) {
            if( !list.isEmpty() ) {
                OCR_Base.storeCaptured("selvasLegacy_doOCRBatched_OCRfailed", "EMPTY", null, list.getFirst(), null, null);
            }
        }
        // A missing or empty "result" returns null rather than an empty list; doOCR4Search_Process
        // turns that null into an empty list, but direct callers of doOCRBatched receive it.
        return null;
    }

    protected static List<String> getStrByBatchedSelvyOcr_v1(String user_id, List<BufferedImage> list, String address)
    {
        HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, address, apiOcrV1);
        JsonObject jsoRequest = SelvyOcrV1.request(user_id, list);
        JsonObject jsoResponse = _iPostOcr.requestPost(jsoRequest).getResultAsJsonObject();
        List<String> result = SelvyOcrV1.response(jsoResponse);
        // Null or empty parsed output is reported as null, matching the v0 path's "no result"
        // value.
        if( result == null || result.isEmpty()){
            return null;
        }
        if (Config.getInstance().getBoolean("mView/ocr/storecapture", false)) {
            // Text n is paired with image n, which needs result.size() to be no larger than
            // list.size().
            for(int n = 0 ; n < result.size() ; n++) { //1 source -- 1 text
                OCR_Base.storeCaptured("selvasLegacy("+result.get(n)+")_doOCRBatched", result.get(n), null, list.get(n), null, null);
            }
        }
        return result;
    }


    static class SelvyOcrV1 {
        static JsonObject request(String user_id, List<BufferedImage> list){
            // These checks run only when assertions are enabled.
            assert (user_id != null);
            assert (!user_id.isBlank());

            JsonObject jsoRequest = new JsonObject();
            jsoRequest.addProperty("user_id", user_id);
            String client_version = Config.getInstance().getVersion();
            jsoRequest.addProperty("client_version", client_version);
            // image_count together with each item's index lets the reply be matched back to input
            // positions.
            int image_count = list.size();
            jsoRequest.addProperty("image_count", image_count);

            JsonArray jsaImageList = new JsonArray();
            jsoRequest.add("image_list", jsaImageList );
            for(int n = 0 ; n < list.size() ; n++){
                BufferedImage bi = list.get(n);
                bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY );
                String bistr = ImgProc.bi2str(bi);

                JsonObject jsoImageItem = new JsonObject();
                jsoImageItem.addProperty("check_character", false);
                jsoImageItem.addProperty("index", n);
                // Width and height are taken after the grayscale conversion, so they describe the
                // image that is actually encoded.
                jsoImageItem.addProperty("columns", bi.getWidth());
                jsoImageItem.addProperty("rows", bi.getHeight());
                jsoImageItem.addProperty("image_type", "ConvertToGray");
                jsoImageItem.addProperty("image_data", bistr);

                jsaImageList.add(jsoImageItem);
            }
            return jsoRequest;
        }

        /**
         * Expects {"results":[{"index":n,"results":[{"ocr_index":m,"result":{"txt":...}}]}]} and
         * returns one string per outer entry, or an empty list when the reply or its "results" key
         * is missing.
         */
        static List<String> response(JsonObject jsoResponse ) {
            List<String> result = new ArrayList<>();
            if(jsoResponse == null || !jsoResponse.has("results")){
                return result;
            }
            JsonArray jsaResultList =  jsoResponse.get("results").getAsJsonArray();
            for(int n = 0 ; n < jsaResultList.size() ; n++) {
                JsonObject jsoResultOne = jsaResultList.get(n).getAsJsonObject();
                // The empty if-body means only failing entries act: an entry without a non-empty
                // "results" array adds "", keeping output positions aligned with the request.
                if ((jsoResultOne != null && jsoResultOne.has("results"))
                         && (jsoResultOne.get("results").isJsonArray()
                             && !jsoResultOne.get("results").getAsJsonArray().isJsonNull()
                             && !jsoResultOne.get("results").getAsJsonArray().isEmpty()
                           )
                     ) {
                }else{
                    result.add("");
                    continue;
                }
                assert (!jsoResultOne.has("index") || n == jsoResultOne.get("index").getAsInt());
                JsonArray jsaResultValue =  jsoResultOne.get("results").getAsJsonArray();
                StringBuilder sb = new StringBuilder();
                for(int m = 0 ; m < jsaResultValue.size(); m++){
                    JsonObject jsoOcrOne = jsaResultValue.get(m).getAsJsonObject();
                    assert (!jsoOcrOne.has("ocr_index") || m == jsoOcrOne.get("ocr_index").getAsInt());
                    if( jsoOcrOne.has("result") ){
                        JsonObject jsoOcrResult = jsoOcrOne.get("result").getAsJsonObject();
                        if( jsoOcrResult.has("txt") ){
                            String strOcrResult = jsoOcrResult.get("txt").getAsString();
                            // Each recognized piece is bracketed and appended, e.g. "12" and "AB"
                            // give "[12][AB]"; with number-only filtering, postProcess later
                            // reduces that to "12".
                            sb.append("[").append(strOcrResult).append("]");
                        }
                    }
                }
                result.add(sb.toString());
            }
            assert (jsaResultList.size() == result.size());
            return result;
        }
    } //classSelvyOcrV1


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
        if( result == null || result.isBlank() ){
            return "";
        }
        result = result.trim();
        if( bNumberOnly && Config.getInstance().getBoolean("mView/ocr/numberonly", false)){
            result = result.replaceAll("[^0-9]", "");
        }
        return result;
    }

    @Override
    public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
        // compareTo returning 0 means the strings are equal, so only the exact version "0" takes
        // the v0 path.
        if( ocrapiVersion.compareTo("0") == 0 ){
            return getStrByBatchedSelvyOcr_v0( list, addressOCR);
        }else{
            return getStrByBatchedSelvyOcr_v1(user_id, list, addressOCR);
        }
    }

    @Override
    public List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured) {
        // The reply list is edited in place and returned, holding one cleaned string per text from
        // the server.
        List<String> result = doOCRBatched(user_id, captured);
        if( result == null ){
            return new ArrayList<>();
        }
        Config cfg = Config.getInstance();

        for(int idx = 0 ; idx < result.size() ; idx++) {
            String strRecogText = result.get(idx);

            //trimString control character from string
            strRecogText = OCR_Base.trimString(strRecogText);

            // Only index 0 is treated as a number series, matching the first capture.
            strRecogText = this.postProcess(strRecogText, idx == 0);

            //capture store
            if( cfg.getBoolean("mView/ocr/storecapture", false) ){
                if( strRecogText.isBlank() ) {
                    // captured.get(idx) assumes the server returned no more texts than there were
                    // captures.
                    OCR_Base.storeCaptured("selvasLegacy("+strRecogText+")_doOCR4Search_OCRfailed", strRecogText, source, captured.get(idx), null, null);
                }else{
                    OCR_Base.storeCaptured("selvasLegacy("+strRecogText+")_doOCR4Search", strRecogText, source, captured.get(idx), null, null);
                }
            }
            result.set(idx, strRecogText);
        }
        return result;
    }

    @Override
    public boolean checkConnection() {
        if( ocrapiVersion.compareTo("0") == 0 ){
            // The timeouts apply only to this probe, which targets the same version endpoint that
            // doOCRBatched would call.
            HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcrV0);
            _iPostOcr.setTimeout(1000,1000);
            return _iPostOcr.checkConnection();
        }else{
            HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcrV1);
            _iPostOcr.setTimeout(1000,1000);
            return _iPostOcr.checkConnection();
        }
    }

    @Override
    public String geturl() {
        // Uses the same version test as doOCRBatched, so the reported URL is the one requests are
        // sent to.
        if( ocrapiVersion.compareTo("0") == 0 ){
            return addressOCR + apiOcrV0;
        }else{
            return addressOCR + apiOcrV1;
        }
    }

}

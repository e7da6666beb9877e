/*
 * Uses two request styles against the /ocr path of common/server/OCR/paddletest/connect. For each
 * image, process sends a JSON body with the base64-encoded image under "image_base64" and returns
 * the "raw_text" string. doOCRBatched instead posts the images as files and parses a "Text" array
 * of items whose first element is the string. doOCR4Search_Process loops over the captures,
 * calling process and then postProcess for each image.
 */
package elbelor.ocr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;
import elbelor.net.APIResult;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_PaddleTest extends OCR_Base {
	protected static Logger log = LoggerFactory.getLogger(OCR_PaddleTest.class);
	String addressOCR =  Config.getInstance().getString("common/server/OCR/paddletest/connect");
	String apiOcr = "/ocr";
	
	@Override
	public List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured) {
		Config cfg = Config.getInstance();
		List<String> result = new ArrayList<String>();

		for (BufferedImage capturedBI : captured) {
			String strRecogText = "";

			try {
				// If the request fails the text stays empty, so the result keeps one entry per
				// image.
				strRecogText = process(capturedBI);
			} catch (Exception e) {
				log.trace("OCR process failed.", e);
			}

			// Only the first image, matched by reference, can have its non-digits stripped.
			strRecogText = postProcess(strRecogText, (capturedBI == captured.getFirst()) ? true:false);

			if (cfg.getBoolean("mView/ocr/storecapture", false)) {
				if (strRecogText.isBlank()) {
					// Blank results add _OCRfailed to the dump prefix; no preprocessed or
					// binarized image is passed.
					storeCaptured("paddleOCR(" + strRecogText + ")_doOCR4Search_OCRfailed", strRecogText, source,
							capturedBI, null, null);
				} else {
					storeCaptured("paddleOCR(" + strRecogText + ")_doOCR4Search", strRecogText,
							source, capturedBI, null, null);
				}
			}
			result.add(strRecogText);
		}

		return result;
	}
 

	/**
	 * ImgProc.bi2str supplies the base64 text. A null result body gives ""; otherwise "raw_text"
	 * is returned unchanged and postProcess does the trimming. A body without "raw_text" also
	 * gives "".
	 */
	protected String process(BufferedImage img) throws Exception {
		log.warn("paddle ocr process ---- start");
		HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
		
		String img_b64 = ImgProc.bi2str(img); 
		
		JsonObject request = new JsonObject();
		request.addProperty("image_base64", img_b64);
		
		log.trace("request = {}", request);
		
		APIResult response = _iPostOcr.requestPost(request);
		
		log.trace("paddle ocr (test) response : {}", response);
		
		JsonObject result = response.getResultAsJsonObject();
		if(result == null) return "";
		
		if(result.has("raw_text")) {
			return result.get("raw_text").getAsString();
		}
		
		log.warn("paddle test ocr failed. response is empty");
		return "";
	}	
	
	/**
	 * Null or blank gives "". With bNumberOnly and mView/ocr/numberonly both on, "PID 7-01"
	 * becomes "701".
	 */
	protected String postProcess(String result, boolean bNumberOnly) {
		if ((result == null) || result.isBlank())
			return "";
		
		result = result.trim();
		if(bNumberOnly) {
			if (Config.getInstance().getBoolean("mView/ocr/numberonly", false)) {
				result = result.replaceAll("[^0-9]", "");
			}
		}
		
		return result;
	}
	


	@Override
	public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
		List<String> result = new ArrayList<String>();
		
		HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR , apiOcr);
		JsonObject response = _iPostOcr.requestPostFiless(list).getResultAsJsonObject();
		
		log.trace("paddle ocr doOCRBatched response : {}", response);
		
		if (response	!= null && response.has("Text")) {
			JsonArray strings = response.get("Text").getAsJsonArray();
			if(!strings.isEmpty() && strings.isJsonArray()) {
				for(int m=0;m<strings.size();m++) {
					JsonElement elmStrings = strings.get(m);
					if(elmStrings.isJsonArray()) {
						StringJoiner sj = new StringJoiner("");
						JsonArray jsaString = elmStrings.getAsJsonArray();							
						for(int n =0;n<jsaString.size();n++) {
							JsonArray jsaOneString = jsaString.get(n).getAsJsonArray();
							sj.add(trimString(jsaOneString.get(0).getAsString().trim()));						
						}
						result.add(sj.toString());
					}
					else if(elmStrings.isJsonObject()) {
						JsonObject jsoString = elmStrings.getAsJsonObject();
						result.add(trimString(jsoString.toString()));
					}
					else if(elmStrings.isJsonPrimitive()) {											
						result.add(trimString(elmStrings.toString()));
					}
				}
				return result;					
			}
		}
		
		log.warn("paddle ocr doOCRBatched failed. response is empty");
		return result;		
	}

	@Override
	public boolean checkConnection() {
		HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR , apiOcr);
		// Timeouts are applied to this messenger before the probe so the check uses them.
		_iPostOcr.setTimeout(1000, 1000);
		
		return _iPostOcr.checkConnection();
	}

	@Override
	public String geturl() {
		// Address and path are joined directly with no separator handling.
		return addressOCR + apiOcr;
	}
	
}

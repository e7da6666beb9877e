/*
 * Reads text by posting images to the endpoint from common/server/OCR/paddle/connect plus a fixed
 * batched path. doOCR4Search_Process calls process once per captured image and postProcess on each
 * result, and can dump debug images; doOCRBatched sends the list in one request. Responses carry a
 * "Text" array whose entries are lists of items. Each item is itself an array whose first element
 * is the recognized string, and these strings are trimmed and joined without separators.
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

public class OCR_Paddle extends OCR_Base {
	protected static Logger log = LoggerFactory.getLogger(OCR_Paddle.class);
	String addressOCR =  Config.getInstance().getString("common/server/OCR/paddle/connect");
	String apiOcr = "/ocr/batched-paddleocr-en";
	
	@Override
	public List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured) {
		Config cfg = Config.getInstance();
		List<String> result = new ArrayList<String>();

		for (BufferedImage capturedBI : captured) {
			String strRecogText = "";

			try {
				// A failed request leaves the text empty, which keeps one entry per image for the
				// size check in doOCR4Search.
				strRecogText = process(capturedBI);
			} catch (Exception e) {
				log.trace("OCR process failed.", e);
			}

			// Digits-only filtering can apply only to the first captured image, which is found by
			// comparing references.
			strRecogText = postProcess(strRecogText, (capturedBI == captured.getFirst()) ? true:false);

			if (cfg.getBoolean("mView/ocr/storecapture", false)) {
				if (strRecogText.isBlank()) {
					// Debug dumps use the "paddleOCR(...)" prefix, with _OCRfailed added when the
					// result is blank.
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
	 * Reads only the first "Text" entry. For an array entry, element 0 of each item is trimmed and
	 * joined, so [["12", ...], ["34", ...]] gives "1234". An item that is not an array makes
	 * getAsJsonArray throw, and the caller then keeps an empty text.
	 */
	protected String process(BufferedImage img) throws Exception {
		log.warn("paddle ocr process ---- start");
		HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
		
		JsonObject response = _iPostOcr.requestPostFiless(Collections.singletonList(img)).getResultAsJsonObject();
		
		log.trace("paddle ocr response : {}", response);
		
		if (response != null && response.has("Text")) {
			JsonArray strings = response.get("Text").getAsJsonArray();			
			if(!strings.isEmpty()) {
				StringJoiner sj = new StringJoiner("");
				
				if(strings.isJsonArray()) {
					JsonElement elmStrings = strings.get(0);
					if(elmStrings.isJsonArray()) {
						JsonArray jsaString = elmStrings.getAsJsonArray();							
						for(int n =0;n<jsaString.size();n++) {							
							JsonArray jsaOneString = jsaString.get(n).getAsJsonArray();
							sj.add(trimString(jsaOneString.get(0).getAsString().trim()));						
						}
					}
					else if(elmStrings.isJsonObject()) {
						JsonObject jsoString = elmStrings.getAsJsonObject();
						sj.add(trimString(jsoString.toString()));
					}
					else if(elmStrings.isJsonPrimitive()) {											
						sj.add(trimString(elmStrings.toString()));
					}
				}
				return sj.toString();
			}
		}
		
		log.warn("paddle ocr failed. response is empty");
		return "";
	}	
	
	/**
	 * Null or blank input gives "". When bNumberOnly and mView/ocr/numberonly are both set, "No.
	 * 0042" becomes "0042", keeping its leading zeros.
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
		// The timeouts are set on the new messenger before the probe, so checkConnection runs with
		// them.
		_iPostOcr.setTimeout(1000, 1000);
		
		return _iPostOcr.checkConnection();
	}

	@Override
	public String geturl() {
		// Address and path are joined directly, so an address ending in '/' yields a double slash.
		return addressOCR + apiOcr;
	}
	
}

/*
 * Reads text by posting images to the endpoint formed from config key
 * common/server/OCR/easy/connect and a fixed batched path. doOCR4Search_Process sends each
 * captured image in its own request through process, cleans the result with postProcess and can
 * dump debug images. doOCRBatched sends the whole list in one request. Both read the response's
 * "Text" array, whose entries hold string fragments that are trimmed and joined without
 * separators.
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

public class OCR_Easy extends OCR_Base {
	protected static Logger log = LoggerFactory.getLogger(OCR_Easy.class);
	String addressOCR =  Config.getInstance().getString("common/server/OCR/easy/connect");
	String apiOcr = "/ocr/common/batched-easyocr-en";
	
	
	
	
	@Override
	public List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured) {
		Config cfg = Config.getInstance();
		List<String> result = new ArrayList<String>();
		
		for (BufferedImage capturedBI : captured) {
			String strRecogText = "";

			try {
				// On any failure the text stays empty, so the list still gets one entry per image
				// and the size check in doOCR4Search holds.
				strRecogText = process(capturedBI);
			} catch (Exception e) {
				log.trace("OCR process failed.", e);
			}

			// Only the first image is treated as a digits-only field; the test compares object
			// references.
			strRecogText = postProcess(strRecogText, (capturedBI == captured.getFirst()) ? true:false);

			if (cfg.getBoolean("mView/ocr/storecapture", false)) {
				// Blank results get an _OCRfailed marker in the file name prefix. There is no
				// preprocessed or binarized image here, so null is passed for both.
				if (strRecogText.isBlank()) {
					storeCaptured("easyOCR(" + strRecogText + ")_doOCR4Search_OCRfailed", strRecogText, source,
							capturedBI, null, null);
				} else {
					storeCaptured("easyOCR(" + strRecogText + ")_doOCR4Search", strRecogText,
							source, capturedBI, null, null);
				}
			}
			result.add(strRecogText);		
		}
		
		return result;
	}
 
	
	/**
	 * Only the first entry of "Text" is read. An array entry is joined from its trimmed fragments,
	 * so ["12"," 34"] gives "1234". An object or primitive is turned into JSON text, so a string
	 * primitive keeps its quotes until trimString drops them. A non-array "Text" makes
	 * getAsJsonArray throw, and the caller keeps an empty text.
	 */
	protected String process(BufferedImage img) throws Exception {
		HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
		
		JsonObject response = _iPostOcr.requestPostFiless(Collections.singletonList(img)).getResultAsJsonObject();
		
		log.trace("easy ocr response : {}", response);
		
		if (response != null && response.has("Text")) {
			JsonArray strings = response.get("Text").getAsJsonArray();			
			if(!strings.isEmpty()) {
				StringJoiner sj = new StringJoiner("");
				if(strings.isJsonArray()) {
					JsonElement elmStrings = strings.get(0);
					if(elmStrings.isJsonArray()) {
						JsonArray jsaString = elmStrings.getAsJsonArray();							
						for(int n =0;n<jsaString.size();n++) {
							sj.add(trimString(jsaString.get(n).getAsString().trim()));						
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
		
		log.warn("easy ocr failed. response is empty");
		return "";

	}	
	
	/**
	 * Null or blank input gives "". Non-digits are removed only when the caller asks and
	 * mView/ocr/numberonly is on, so "ID: 12-34" becomes "1234".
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
		
		log.trace("easy ocr doOCRBatched response : {}", response);
		
		if (response	!= null && response.has("Text")) {
			JsonArray strings = response.get("Text").getAsJsonArray();
			if(!strings.isEmpty() && strings.isJsonArray()) {
				for(int m=0;m<strings.size();m++) {
					JsonElement elmStrings = strings.get(m);
					if(elmStrings.isJsonArray()) {
						StringJoiner sj = new StringJoiner("");
						JsonArray jsaString = elmStrings.getAsJsonArray();							
						for(int n =0;n<jsaString.size();n++) {
							sj.add(trimString(jsaString.get(n).getAsString().trim()));						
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
		
		log.warn("easy ocr doOCRBatched failed. response is empty");
		return null;		
	}

	@Override
	public boolean checkConnection() {
		HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR , apiOcr);
		_iPostOcr.setTimeout(1000, 1000);
		
		return _iPostOcr.checkConnection();
	}

	@Override
	public String geturl() {
		// Address and path are joined with no separator handling, so an address that ends in '/'
		// produces a double slash.
		return addressOCR + apiOcr;
	}
	
	
}

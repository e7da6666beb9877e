/*
 * Fetches, stores, lists, checks and deletes reports for a study instance UID by posting JSON
 * requests to a report server, and turns server replies into LoadedReport objects built from
 * string maps. One HttpPostMessenger is created per archiver from the configured server URL. Each
 * request method first overwrites the messenger's sub-path and then posts a body carrying the
 * stored session id, so the sub-path set just before requestPost decides the endpoint. Three
 * static converters read the legacy, v1 and general-report reply shapes. The list download methods
 * accept a reply that is either one object or an array of objects and pass each object through the
 * matching converter. getResponseCode and getLastError read back the messenger's state after the
 * most recent request.
 */
package elbelor.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.net.APIResult;
import elbelor.net.HttpPostMessenger;
import elbelor.net.ServerChecker;
import elbelor.rpt.LoadedReport;
import elbelor.util.core.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one session id and one messenger for its whole life; the static converters use neither and
 * can be called without an instance.
 */
public class ReportArchiver {
	protected static Logger log = LoggerFactory.getLogger(ReportArchiver.class);
	/**
	 * Set only by initPostMessenger; it stays null when the configured URL starts with neither
	 * "http:" nor "https", compared case-insensitively.
	 */
	private HttpPostMessenger _iPostReport = null;
	/**
	 * Copied into the "sessionId" field of every request body this class builds.
	 */
	private String _strSessionId = "";

	public ReportArchiver(String strSessionId) {
		this._strSessionId = strSessionId;

		// The URL comes from the config key "common/server/Login_Report/connect", falling back to
		// the literal default, and passes through cfg.convertUrl before use; the sub-path starts
		// empty because each request sets its own.
		Config cfg = Config.getInstance();
		String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect", "http://192.168.0.202:7393"));
		initPostMessenger(strUrl, "");
	}

	// legacy
	private static LoadedReport downloadReportAsString_imp(JsonObject jsonResp) {
		// entire report structure
		if (jsonResp == null)
			return null;

		// Legacy reply converter: a reply without "ReportData" yields null, and the optional
		// "user" becomes the writer. ReportData is stored as the raw string and is parsed only to
		// look for a date.
		JsonElement jeReport = jsonResp.get("ReportData");
		JsonElement jeWriter = jsonResp.get("user");

		if (jeReport == null)
			return null;

		// A missing "user" gives an empty writer rather than null, so the map always holds a
		// string under this key.
		String strWriter = (jeWriter == null) ? ("") : (jeWriter.getAsString());
		String strReportData = (jeReport == null) ? ("") : (jeReport.getAsString());

		// Every converter fills the same keys (version, writer, ReportData, status, created,
		// certSignature, certPem), using "" as the default so no key is left absent.
		HashMap<String, String> mapUserReport = new HashMap<String, String>();
		mapUserReport.put("version", "legacy");
		mapUserReport.put("writer", strWriter);
		mapUserReport.put("ReportData", strReportData);
		mapUserReport.put("status", "load saved");

		// A top-level "created" is stored as sent, without the JsonUtil.jsondatestr2str conversion
		// that the v1 converters apply.
		if (jsonResp.has("created")) {
			String strDate = jsonResp.get("created").getAsString();
			mapUserReport.put("created", strDate);
		} else {
			// Otherwise the date is read from ReportData itself. Any failure lands in the catch
			// and leaves created empty: text that is not JSON, a JSON array that fails the cast,
			// or a missing reportDate whose null get() throws.
			JsonObject jsonobject;
			try {
				jsonobject = (JsonObject) JsonParser.parseString(strReportData);
				String reportDate = jsonobject.get("reportDate").getAsString();
				mapUserReport.put("created", reportDate);
			} catch (Exception e) {
				mapUserReport.put("created", "");
			}
		}

		// Legacy replies keep the certificate fields at the top level, whereas v1 replies nest
		// them under "report_certification".
		if (jsonResp.has("certSignature")) {
			String certSignature = jsonResp.get("certSignature").getAsString();
			mapUserReport.put("certSignature", certSignature);
		} else {
			mapUserReport.put("certSignature", "");
		}

		if (jsonResp.has("certPem")) {
			String certPem = jsonResp.get("certPem").getAsString();
			mapUserReport.put("certPem", certPem);
		} else {
			mapUserReport.put("certPem", "");
		}

		return new LoadedReport(mapUserReport);
	}


	// v1
	private static LoadedReport downloadReport_v1_imp(JsonObject jsonResp) {	 // JsonObject -> LoadedReport 
		// v1 converter for replies shaped as {"_id", "created", "report": {"report_data": {...}},
		// "report_certification": {...}}. It rewrites date fields in place inside the passed-in
		// JSON, so the caller's object changes and the stored ReportData carries the converted
		// dates.
		if (jsonResp == null)
			return null;

		// entire report structure
		JsonObject joReport = null;
		JsonElement jeWriter = null;

		// When "report" is missing or is not an object, joReport stays null and the method returns
		// null after the id is read, so no partial report is built.
		if (jsonResp.has("report") && jsonResp.get("report").isJsonObject()) {
			joReport = jsonResp.get("report").getAsJsonObject();

			if (joReport.has("report_data") && joReport.get("report_data").isJsonObject()) {
				JsonObject joReportData = joReport.get("report_data").getAsJsonObject();

				if (joReportData.has("writer")) {
					jeWriter = joReportData.get("writer");
				}

				// reportDate is replaced under the same key by the output of
				// JsonUtil.jsondatestr2str. Adding report_data back puts the same object into the
				// tree, so the tree's shape does not change.
				if (joReportData.has("reportDate")) {
					String strDate = joReportData.get("reportDate").getAsString();
					joReportData.addProperty("reportDate", JsonUtil.jsondatestr2str(strDate));
					joReport.add("report_data", joReportData);
					log.trace("reportDate = {}", joReportData.get("reportDate").getAsString());
				}
				// The "patient" value must be a JSON object here, because getAsJsonObject throws
				// on any other element and that exception leaves this method.
				if (joReportData.has("patient") && joReportData.get("patient").getAsJsonObject().has("studyDate")) {
					JsonObject joPatient = joReportData.get("patient").getAsJsonObject();
					String strDate = joPatient.get("studyDate").getAsString();
					joPatient.addProperty("studyDate", JsonUtil.jsondatestr2str(strDate));
					joReportData.add("patient", joPatient);
					joReport.add("report_data", joReportData);
					log.trace("studyDate = {}", joPatient.get("studyDate").getAsString());
				}
			}
		}

		// report id
		String _id = null;
		if (jsonResp.has("_id")) {
			// A primitive id is read as its value, so a string id "abc" is stored as "abc". Any
			// other element is serialized with toString(), and a missing "_id" is stored as a
			// null value.
			_id = jsonResp.get("_id").isJsonPrimitive() ? jsonResp.get("_id").getAsString() : jsonResp.get("_id").toString();
		}

		// The id has already been computed at this point, but it is dropped when there is no
		// report object.
		if (joReport == null)
			return null;

		String strWriter = (jeWriter == null) ? ("") : (jeWriter.getAsString());
		HashMap<String, String> mapUserReport = new HashMap<String, String>();
		mapUserReport.put("_id", _id);
		mapUserReport.put("version", "v1");
		mapUserReport.put("writer", strWriter);
		// ReportData holds the whole "report" object serialized, not only report_data, and the
		// dates inside it are already converted.
		mapUserReport.put("ReportData", joReport.toString());
		mapUserReport.put("status", "load saved");
		mapUserReport.put("created", "");

		// created stays empty unless the reply has a top-level "created", which is converted the
		// same way as reportDate.
		if (jsonResp.has("created")) {
			String strDate = jsonResp.get("created").getAsString();
			mapUserReport.put("created", JsonUtil.jsondatestr2str(strDate));
		}

		// Both certificate fields default to empty strings, and each is overwritten only when
		// report_certification holds that key. report_certification itself must be an object, or
		// getAsJsonObject throws.
		mapUserReport.put("certSignature", "");
		mapUserReport.put("certPem", "");

		if (jsonResp.has("report_certification")) {
			JsonObject jsoCerti = jsonResp.get("report_certification").getAsJsonObject();
			if (jsoCerti.has("certSignature")) {
				String certSignature = jsoCerti.get("certSignature").getAsString();
				mapUserReport.put("certSignature", certSignature);
			}
			if (jsoCerti.has("certPem")){
				String certPem = jsoCerti.get("certPem").getAsString();
				mapUserReport.put("certPem", certPem);
			}
		}

		return new LoadedReport(mapUserReport);
	}

	/**
	 * Public entry to the general-report converter; a null input gives null through the
	 * converter's own check.
	 */
	public static LoadedReport convertGeneralReport(JsonObject jsonObj) {
		return downloadGeneralReport_v1_imp(jsonObj);
	}

	/**
	 * General-report converter with the same reply shape and in-place date rewriting as
	 * downloadReport_v1_imp. It also reads "fromIView" from report_data and does not store "_id".
	 */
	private static LoadedReport downloadGeneralReport_v1_imp(JsonObject jsonResp) {	 // JsonObject -> LoadedReport
		if (jsonResp == null)
			return null;

		// entire report structure
		JsonObject joReport = null;
		JsonElement jeWriter = null;
		JsonElement jeFromIView = null;

		if (jsonResp.has("report") && jsonResp.get("report").isJsonObject()) {
			joReport = jsonResp.get("report").getAsJsonObject();

			if (joReport.has("report_data") && joReport.get("report_data").isJsonObject()) {
				JsonObject joReportData = joReport.get("report_data").getAsJsonObject();

				if (joReportData.has("writer")) {
					jeWriter = joReportData.get("writer");
				}

				if (joReportData.has("fromIView")) {
					jeFromIView = joReportData.get("fromIView");
				}

				if (joReportData.has("reportDate")) {
					String strDate = joReportData.get("reportDate").getAsString();
					joReportData.addProperty("reportDate", JsonUtil.jsondatestr2str(strDate));
					joReport.add("report_data", joReportData);
					log.trace("reportDate = {}", joReportData.get("reportDate").getAsString());
				}

				if (joReportData.has("patient") && joReportData.get("patient").getAsJsonObject().has("studyDate")) {
					JsonObject joPatient = joReportData.get("patient").getAsJsonObject();
					String strDate = joPatient.get("studyDate").getAsString();
					joPatient.addProperty("studyDate", JsonUtil.jsondatestr2str(strDate));
					joReportData.add("patient", joPatient);
					joReport.add("report_data", joReportData);
					log.trace("studyDate = {}", joPatient.get("studyDate").getAsString());
				}
			}
		}

		if (joReport == null)
			return null;

		String strWriter = (jeWriter == null) ? ("") : (jeWriter.getAsString());
		// A missing fromIView counts as false. A present one goes through Gson's getAsBoolean,
		// which also accepts the string "TRUE" as true.
		boolean bFromIView = (jeFromIView == null) ? (false) : (jeFromIView.getAsBoolean());
		HashMap<String, String> mapUserReport = new HashMap<String, String>();
		mapUserReport.put("version", "v1");
		mapUserReport.put("writer", strWriter);
		// Stored as the text "true" or "false" because the map holds only strings.
		mapUserReport.put("fromIView", (bFromIView)? ("true"):("false"));
		mapUserReport.put("ReportData", joReport.toString());
		mapUserReport.put("status", "load saved");
		mapUserReport.put("created", "");

		if (jsonResp.has("created")) {
			String strDate = jsonResp.get("created").getAsString();
			mapUserReport.put("created", JsonUtil.jsondatestr2str(strDate));
		}

		mapUserReport.put("certSignature", "");
		mapUserReport.put("certPem", "");

		if (jsonResp.has("report_certification")) {
			JsonObject jsoCerti = jsonResp.get("report_certification").getAsJsonObject();
			if (jsoCerti.has("certSignature")) {
				String certSignature = jsoCerti.get("certSignature").getAsString();
				mapUserReport.put("certSignature", certSignature);
			}
			if (jsoCerti.has("certPem")){
				String certPem = jsoCerti.get("certPem").getAsString();
				mapUserReport.put("certPem", certPem);
			}
		}

		return new LoadedReport(mapUserReport);
	}

	/**
	 * Public entry to the v1 converter for JSON obtained elsewhere; it checks for null here, and
	 * the converter would also return null on null input.
	 */
	public static LoadedReport convertReport(JsonObject jsonObj) {
		if(jsonObj == null){
			return null;
		}
		LoadedReport result = downloadReport_v1_imp(jsonObj);

		return result;
	}

	private void initPostMessenger(String strUrlMain, String strUrlSub) {
		// 1. check http
		String strUrlLeft5 = strUrlMain.substring(0, 5);
		strUrlLeft5 = strUrlLeft5.toLowerCase();

		log.trace("strUrlMain: {}", strUrlMain);
		if (strUrlLeft5.equals("http:")) {
			this._iPostReport = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrlMain, strUrlSub);
		} else if (strUrlLeft5.equals("https")) {
			this._iPostReport = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrlMain, strUrlSub);
		}

		ServerChecker.checkLoginServerAlive();
	}

	/**
	 로그인 서버에서 레포트를 업로드 하는 함수
	 @param strStdInstUid
	 @param strJsonReport
	 @return
	 */
	@Deprecated
	public JsonObject uploadReport_legacy(String strStdInstUid, String strJsonReport) {
		// Older upload: posts the report as a string under "ReportData" to "/add". A null or empty
		// UID or report returns null before any request is made.
		if (strStdInstUid == null || strStdInstUid.isEmpty()) {
			log.trace("uploadReport failed. : Study Instaince UID is null or empty");
			return null;
		}

		if (strJsonReport == null || strJsonReport.isEmpty()) {
			log.trace("uploadReport failed. : Report data is null or empty");
			return null;
		}

		// The sub-path is set on the shared messenger right before posting, because earlier calls
		// leave their own path there.
		_iPostReport.setUrlSub("/add");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		jsonReq.addProperty("ReportData", strJsonReport);

		return _iPostReport.requestPost(jsonReq).getResultAsJsonObject();
	}

	/**
	 유저가 작성한 레포트를 업로드 하는 함수
	 @param strStdInstUid
	 @param jsoJsonReport
	 @return
	 */
	public JsonObject uploadReport(String strStdInstUid, JsonObject jsoJsonReport, String certSignature, String certPem) {
		// A null or empty UID, or a null report, returns null without sending any request.
		if (strStdInstUid == null || strStdInstUid.isEmpty()) {
			log.trace("uploadReport failed. : Study Instaince UID is null or empty");
			return null;
		}

		if (jsoJsonReport == null || !jsoJsonReport.isJsonObject()) {
			log.trace("uploadReport failed. : Report data is null or empty");
			return null;
		}

		_iPostReport.setUrlSub("/v1/report/save-report");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", this._strSessionId);
		// The save endpoints take lowercase "studyInstanceUID", while the load, delete and exist
		// requests send "StudyInstanceUID"; keep each spelling with its endpoint.
		jsonReq.addProperty("studyInstanceUID", strStdInstUid);
		jsonReq.add("report", jsoJsonReport);

		// The certificate values are wrapped in their own object. Gson's addProperty writes a JSON
		// null for a null value, so both keys are always sent.
		JsonObject jsonCerti = new JsonObject();
		jsonCerti.addProperty("certSignature", certSignature);
		jsonCerti.addProperty("certPem", certPem);
		jsonReq.add("report_certification", jsonCerti);

		return _iPostReport.requestPost(jsonReq).getResultAsJsonObject();
	}

	/**
	 * Builds the same request as uploadReport but posts it to the general-report save path.
	 */
	public JsonObject uploadGeneralReport(String strStdInstUid, JsonObject jsoJsonReport, String certSignature, String certPem) {
		if (strStdInstUid == null || strStdInstUid.isEmpty()) {
			log.trace("uploadGeneralReport failed. : Study Instaince UID is null or empty");
			return null;
		}

		if (jsoJsonReport == null || !jsoJsonReport.isJsonObject()) {
			log.trace("uploadGeneralReport failed. : Report data is null or empty");
			return null;
		}

		_iPostReport.setUrlSub("/v1/general-report/save-report");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("studyInstanceUID", strStdInstUid);
		jsonReq.add("report", jsoJsonReport);

		JsonObject jsonCerti = new JsonObject();
		jsonCerti.addProperty("certSignature", certSignature);
		jsonCerti.addProperty("certPem", certPem);
		jsonReq.add("report_certification", jsonCerti);

		return _iPostReport.requestPost(jsonReq).getResultAsJsonObject();
	}

	/**
	 * 해당 문서에 대해서 유저가 작성한 레포트를 전부 가져오는 함수
	 * @param strStdInstUid
	 * @return
	 */
	public List<LoadedReport> downloadReport(String strStdInstUid) {
		// Merges both stores: v1 reports come first, then legacy ones, and a list is skipped when
		// its request returned null. The sort below then reorders the whole list by created.
		List<LoadedReport> listUserReport = new ArrayList<>();
		List<LoadedReport> listUserReportV1 = downloadReport_v1(strStdInstUid);
		List<LoadedReport> listUserReportLegacy = downloadReportAsString(strStdInstUid);

		if ((listUserReportV1 != null)) {
			listUserReport.addAll(listUserReportV1);
		}
		if ((listUserReportLegacy != null)) {
			listUserReport.addAll(listUserReportLegacy);
		}

		// Ordering: entries with a blank created come first, and the rest follow in descending
		// case-insensitive string order. For example, created values "a" and "B" sort as "B", "a".
		// Two blank values compare equal and keep their relative order, because List.sort is
		// stable.
		class LoadedReportComparator implements Comparator<LoadedReport> {
			@Override
			public int compare(LoadedReport arg0, LoadedReport arg1) {

				if(arg0.getCreated().isBlank() && arg1.getCreated().isBlank() ){
					return 0;
				}
				// Returning 1 for the pair (non-blank, blank) places the non-blank entry after the
				// blank one.
				if(!arg0.getCreated().isBlank() && arg1.getCreated().isBlank() ){
					return 1;
				}
				if(arg0.getCreated().isBlank() && !arg1.getCreated().isBlank() ){
					return -1;
				}

				String date1 = arg0.getCreated();
				String date2 = arg1.getCreated();
				// Comparing strings gives chronological order only when every created value uses
				// the same fixed-width, most-significant-first format.
				return -1 * date1.compareToIgnoreCase(date2);
			}
		}

		listUserReport.sort(new LoadedReportComparator());

		return listUserReport;
	}

	/**
	 * 해당 문서에 대해서 유저가 작성한 일반 object 레포트를 전부 가져오는 함수
	 * @param strStdInstUid
	 * @return
	 */
	public List<LoadedReport> downloadGeneralReport(String strStdInstUid) {
		// General reports come from one store. A null list, from a failed request or an
		// unrecognized reply, becomes an empty list, so this method does not return null.
		List<LoadedReport> listGeneralReport = downloadGeneralReport_v1(strStdInstUid);

		if (listGeneralReport == null) {
			return new ArrayList<LoadedReport>();
		}

		// Uses the same ordering as downloadReport: blank created values first, then descending
		// string order.
		class LoadedReportComparator implements Comparator<LoadedReport> {
			@Override
			public int compare(LoadedReport arg0, LoadedReport arg1) {

				if(arg0.getCreated().isBlank() && arg1.getCreated().isBlank() ){
					return 0;
				}
				if(!arg0.getCreated().isBlank() && arg1.getCreated().isBlank() ){
					return 1;
				}
				if(arg0.getCreated().isBlank() && !arg1.getCreated().isBlank() ){
					return -1;
				}

				String date1 = arg0.getCreated();
				String date2 = arg1.getCreated();
				return -1 * date1.compareToIgnoreCase(date2);
			}
		}
		listGeneralReport.sort(new LoadedReportComparator());

		return listGeneralReport;
	}



	/**
	 StudyInstanceUID로 도메인에서 생성된 report들의 id를 구하는 함수
	 생성일시 기준 최신순으로 정렬하여 반환한다

	 @param strStdInstUid
	 @return
	 Map<String,Object>
	 */
	public List<Map<String, Object>> getReportIdsByStdInstUid(String strStdInstUid) {
		// Lists report metadata for a UID as maps of "_id", "created" and "writer", newest first,
		// and returns null when the request has no result. Each array element must be an object
		// holding all three keys; a missing key makes obj.get return null, and the getAsString
		// call on it throws.
		List<Map<String, Object>> reports = new ArrayList<>();

		this._iPostReport.setUrlSub("/v1/report/load-meta-reports");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);

		APIResult result = _iPostReport.requestPost(jsonReq);

		if (!result.hasResult()) {
			return null;
		}

		JsonArray jsonResult = result.getResultAsJsonArray();

		for (JsonElement element : jsonResult) {
			JsonObject obj = element.getAsJsonObject();
			Map<String, Object> map = new HashMap<>();

			map.put("_id", obj.get("_id").getAsString());
			map.put("created", obj.get("created").getAsString());
			map.put("writer", obj.get("writer").getAsString());

			reports.add(map);
		}

		// Every created value must parse as ISO_LOCAL_DATE_TIME, a date and time with no offset. A
		// value that fails to parse throws DateTimeParseException out of the sort, so the method
		// returns no list.
		DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

		// LocalDateTime 기준 내림차순 정렬
		reports.sort(Comparator.<Map<String, Object>, LocalDateTime>comparing(
				m -> LocalDateTime.parse((String) m.get("created"), formatter)).reversed());

		return reports;
	}

	/**
	 도메인에서 전부다 문서의 레포트를 가져오는 함수

	 @param strStdInstUid
	 @return
	 */
	protected List<LoadedReport> downloadReport_v1(String strStdInstUid) {

		// v1 load: a reply that is one object or an array becomes a list. Non-object array
		// elements, and objects the converter rejects, are skipped. No result, or a reply that is
		// neither an object nor an array, gives null.
		this._iPostReport.setUrlSub("/v1/report/load-reports");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);

		APIResult result = _iPostReport.requestPost(jsonReq);

		if (!result.hasResult()) {
			return null;
		}

		if (result.isResponseJsonObject()) {
			List<LoadedReport> listUserReport = new ArrayList<>();

			JsonObject jsonResp = result.getResultAsJsonObject();
			LoadedReport mapUserReport = downloadReport_v1_imp(jsonResp);
			if (mapUserReport != null) {
				listUserReport.add(mapUserReport);
			}

			return listUserReport;
		}

		if (result.isResponseJsonArray()) {
			List<LoadedReport> listUserReport = new ArrayList<>();

			JsonArray jsaResp = result.getResultAsJsonArray();
			for (int n = 0; n < jsaResp.size(); n++) {


				if (jsaResp.get(n).isJsonObject()) {
					JsonObject jsonResp = jsaResp.get(n).getAsJsonObject();
					LoadedReport mapUserReport = downloadReport_v1_imp(jsonResp);
					if (mapUserReport != null) {
						listUserReport.add(mapUserReport);
					}
				}
			}

			return listUserReport;
		}

		return null;
	}

	/**
	 * Follows the same flow as downloadReport_v1 on the general-report load path, using the
	 * general converter so that fromIView is kept and _id is not.
	 */
	protected List<LoadedReport> downloadGeneralReport_v1(String strStdInstUid) {
		this._iPostReport.setUrlSub("/v1/general-report/load-reports");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);

		APIResult result = _iPostReport.requestPost(jsonReq);

		if (!result.hasResult()) {
			return null;
		}

		if (result.isResponseJsonObject()) {
			List<LoadedReport> listUserReport = new ArrayList<>();

			JsonObject jsonResp = result.getResultAsJsonObject();
			LoadedReport mapUserReport = downloadGeneralReport_v1_imp(jsonResp);
			if (mapUserReport != null) {
				listUserReport.add(mapUserReport);
			}

			return listUserReport;
		}

		if (result.isResponseJsonArray()) {
			List<LoadedReport> listUserReport = new ArrayList<>();

			JsonArray jsaResp = result.getResultAsJsonArray();
			for (int n = 0; n < jsaResp.size(); n++) {


				if (jsaResp.get(n).isJsonObject()) {
					JsonObject jsonResp = jsaResp.get(n).getAsJsonObject();
					LoadedReport mapUserReport = downloadGeneralReport_v1_imp(jsonResp);
					if (mapUserReport != null) {
						listUserReport.add(mapUserReport);
					}
				}
			}

			return listUserReport;
		}

		return null;
	}

	/**
	 * Legacy load from "/get", with the same object-or-array handling and each object passed
	 * through the legacy converter.
	 */
	protected List<LoadedReport> downloadReportAsString(String strStdInstUid) {
		this._iPostReport.setUrlSub("/get");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);

		APIResult result = _iPostReport.requestPost(jsonReq);

		if (!result.hasResult()) {
			return null;
		}

		if (result.isResponseJsonObject()) {
			List<LoadedReport> listUserReport = new ArrayList<>();

			JsonObject jsonResp = result.getResultAsJsonObject();
			LoadedReport mapUserReport = downloadReportAsString_imp(jsonResp);
			if (mapUserReport != null) {
				listUserReport.add(mapUserReport);
			}

			return listUserReport;
		}

		if (result.isResponseJsonArray()) {
			List<LoadedReport> listUserReport = new ArrayList<>();

			JsonArray jsaResp = result.getResultAsJsonArray();
			for (int n = 0; n < jsaResp.size(); n++) {


				if (jsaResp.get(n).isJsonObject()) {
					JsonObject jsonResp = jsaResp.get(n).getAsJsonObject();
					LoadedReport mapUserReport = downloadReportAsString_imp(jsonResp);
					if (mapUserReport != null) {
						listUserReport.add(mapUserReport);
					}
				}
			}

			return listUserReport;
		}

		return null;
	}

	/**
	 * 레포트의 삭제정보를 업데이트하는 함수
	 * 
	 * @param strStdInstUid
	 * @return
	 */
	public Pair<Boolean, String> deleteReports_v1(String strStdInstUid, String strCreated) {
		// Asks the server to delete the v1 report for a UID, identified by its created string.
		// Invalid input returns null rather than a Pair, so callers must check for null as well as
		// for false.
		if (strStdInstUid == null || strStdInstUid.isEmpty()) {
			log.trace("deleteReports failed. : Study Instaince UID is null or empty");
			return null;
		}

		if (strCreated == null || strCreated.isEmpty()) {
			log.trace("deleteReports failed. : created string is null or empty");
			return null;
		}

		this._iPostReport.setUrlSub("/v1/report/delete-report");;
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		jsonReq.addProperty("created", strCreated);

		APIResult result = _iPostReport.requestPost(jsonReq);

		// Success is judged only by whether any result came back; the content of that result is
		// not inspected.
		if (!result.hasResult()) {
			return new Pair<Boolean, String>(false, "Delete reports failed. respone is null");
		}

		return new Pair<Boolean, String>(true, "");
	}

	
	/**
	 * Same as deleteReports_v1 on the general-report delete path, with the same null, false and
	 * true outcomes.
	 */
	public Pair<Boolean, String> deleteGeneralReports_v1(String strStdInstUid, String strCreated) {
		if (strStdInstUid == null || strStdInstUid.isEmpty()) {
			log.trace("deleteGeneralReports failed. : Study Instaince UID is null or empty");
			return null;
		}

		if (strCreated == null || strCreated.isEmpty()) {
			log.trace("deleteGeneralReports failed. : created string is null or empty");
			return null;
		}

		this._iPostReport.setUrlSub("/v1/general-report/delete-report");;
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		jsonReq.addProperty("created", strCreated);

		APIResult result = _iPostReport.requestPost(jsonReq);

		if (!result.hasResult()) {
			return new Pair<Boolean, String>(false, "Delete reports failed. respone is null");
		}

		return new Pair<Boolean, String>(true, "");
	}
	
	/**
	 최신으로 저장된 레포트를 가져오는 함수

	 @param strStdInstUid
	 @return
	 */
	public LoadedReport downloadLastReport_v1(String strStdInstUid) {

		// Loads the newest v1 report; an object reply is converted directly.
		this._iPostReport.setUrlSub("/v1/report/load-lastreport");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);

		APIResult result = _iPostReport.requestPost(jsonReq);

		if (!result.hasResult()) {
			return null;
		}

		if (result.isResponseJsonObject()) {
			JsonObject jsonResp = result.getResultAsJsonObject();
			return downloadReport_v1_imp(jsonResp);
		}

		if (result.isResponseJsonArray()) {	 // use the first report
			JsonArray jsaResp = result.getResultAsJsonArray();

			// An empty array, or a first element that is not an object, gives null; later elements
			// are never read.
			if(jsaResp.isEmpty() || !jsaResp.get(0).isJsonObject()) {
				return null;
			}

			JsonObject jsonResp = jsaResp.get(0).getAsJsonObject();
			return downloadReport_v1_imp(jsonResp);
		}

		return null;
	}

	/**
	 * General-report counterpart of downloadLastReport_v1, converted with the general converter.
	 */
	public LoadedReport downloadLastGeneralReport_v1(String strStdInstUid) {
		this._iPostReport.setUrlSub("/v1/general-report/load-lastreport");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);

		APIResult result = _iPostReport.requestPost(jsonReq);

		if (!result.hasResult()) {
			return null;
		}

		if (result.isResponseJsonObject()) {
			JsonObject jsonResp = result.getResultAsJsonObject();
			return downloadGeneralReport_v1_imp(jsonResp);
		}

		if (result.isResponseJsonArray()) {	 // use the first report
			JsonArray jsaResp = result.getResultAsJsonArray();

			if(jsaResp.isEmpty() || !jsaResp.get(0).isJsonObject()) {
				return null;
			}

			JsonObject jsonResp = jsaResp.get(0).getAsJsonObject();
			return downloadGeneralReport_v1_imp(jsonResp);
		}

		return null;
	}

	
	/**
	 StudyInstanceUID로 등록된 document들이 데이터베세에 존재하는지 여부를 체크하는 함수

	 @param listStrStdInstUid StudyInstanceUID의 집합 (실제 Report Data가 존재할 수 있는 것들)
	 @return
	 null : query failed.
	 그 외 : 응답의 "_id" 값
	 */
	public String checkExistReport(List<String> listStrStdInstUid) {
		// The sub-path is set before the input check, so an empty list returns null with the
		// messenger's path already changed.
		this._iPostReport.setUrlSub("/exist2");		
	
		if(listStrStdInstUid == null || listStrStdInstUid.isEmpty()) return null;
		
		JsonObject jsonReq = new JsonObject();
		String strSpliter = ",";
		// Joins the UIDs with commas, for example ["a","b","c"] into "a,b,c". The separator is
		// also sent as "ArraySpliter", so the server can split on the same character.
		StringBuilder strStdInstUidSet = new StringBuilder(listStrStdInstUid.getFirst());
		for (int i = 1; i < listStrStdInstUid.size(); i++) {
			String strStdInstUid = listStrStdInstUid.get(i);
			strStdInstUidSet.append(strSpliter).append(strStdInstUid);
		}

		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUidSet.toString());
		jsonReq.addProperty("ArraySpliter", strSpliter);
		log.trace("_iPostReport: {}", _iPostReport.getUrl());
		
		JsonObject jsonResp = _iPostReport.requestPost(jsonReq).getResultAsJsonObject();
		// A reply that cannot be read as an object gives null.
		if (jsonResp == null) return null;
		
		JsonElement jeIdSet =  jsonResp.get("_id");
		String strIdSet = "";
		try {
			 // A reply without "_id" leaves jeIdSet null, and the resulting NullPointerException
			 // is caught. An object id, or an array id without exactly one element, also throws in
			 // getAsString. Each of these cases ends in null.
			 strIdSet =  jeIdSet.getAsString();
		}catch (Exception e) {
			System.err.println("ReportArchiver.checkExist2(): jeIdSet.getAsString() failed.");
			return null;
		}
		
		return strIdSet;		
	}
	
	/**
	 * StudyInstanceUID로 등록된 document들이 데이터베세에 존재하는지 여부를 체크하는 함수
	 * 
	 * @param listStrStdInstUid StudyInstanceUID의 집합 (실제 Report Data가 존재할 수 있는 것들)
	 * @return null : query failed.
	 *         그 외 : 응답의 "_id" 값
	 */
	public String checkExistReport_v1(List<String> listStrStdInstUid) {
		// Builds the same request as checkExistReport and posts it to the v1 report exist path,
		// with the same null outcomes.
		this._iPostReport.setUrlSub("/v1/report/exist-report");

		if (listStrStdInstUid == null || listStrStdInstUid.isEmpty()) {
			return null;
		}

		JsonObject jsonReq = new JsonObject();
		StringBuilder strStdInstUidSet = new StringBuilder();
		String strSpliter = ",";
		// Replaces the builder created above; the join then works as in checkExistReport.
		strStdInstUidSet = new StringBuilder(listStrStdInstUid.getFirst());
		for (int i = 1; i < listStrStdInstUid.size(); i++) {
			String strStdInstUid = listStrStdInstUid.get(i);
			strStdInstUidSet.append(strSpliter).append(strStdInstUid);
		}

		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUidSet.toString());
		jsonReq.addProperty("ArraySpliter", strSpliter);
		log.trace("_iPostReport: {}", _iPostReport.getUrl());

		JsonObject jsonResp = _iPostReport.requestPost(jsonReq).getResultAsJsonObject();
		if (jsonResp == null) {
			return null;
		}

		JsonElement jeIdSet = jsonResp.get("_id");
		String strIdSet = "";
		try {
			strIdSet = jeIdSet.getAsString();
		} catch (Exception e) {
			System.err.println("ReportArchiver.checkExistReport(): jeIdSet.getAsString() failed.");
			return null;
		}

		return strIdSet;
	}

	/**
	 * General-report counterpart of checkExistReport_v1, with the same join and the same null
	 * outcomes.
	 */
	public String checkExistGeneralReport_v1(List<String> listStrStdInstUid) {
		this._iPostReport.setUrlSub("/v1/general-report/exist-report");

		if (listStrStdInstUid == null || listStrStdInstUid.isEmpty()) {
			return null;
		}

		JsonObject jsonReq = new JsonObject();
		StringBuilder strStdInstUidSet = new StringBuilder();
		String strSpliter = ",";
		strStdInstUidSet = new StringBuilder(listStrStdInstUid.getFirst());
		for (int i = 1; i < listStrStdInstUid.size(); i++) {
			String strStdInstUid = listStrStdInstUid.get(i);
			strStdInstUidSet.append(strSpliter).append(strStdInstUid);
		}

		jsonReq.addProperty("sessionId", this._strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUidSet.toString());
		jsonReq.addProperty("ArraySpliter", strSpliter);
		log.trace("_iPostReport: {}", _iPostReport.getUrl());

		JsonObject jsonResp = _iPostReport.requestPost(jsonReq).getResultAsJsonObject();
		if (jsonResp == null) {
			return null;
		}

		JsonElement jeIdSet = jsonResp.get("_id");
		String strIdSet = "";
		try {
			strIdSet = jeIdSet.getAsString();
		} catch (Exception e) {
			System.err.println("ReportArchiver.checkExistGeneralReport(): jeIdSet.getAsString() failed.");
			return null;
		}

		return strIdSet;
	}

	/**
	 * Returns the code from the messenger's most recent request, whichever method made it.
	 */
	public int getResponseCode() {
		return _iPostReport.getResponseCode();
	}

	/**
	 * Returns the messenger's error text from its most recent request, whichever method made it.
	 */
	public String getLastError() {
		return _iPostReport.getLastError();
	}
}

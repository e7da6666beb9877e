/*
 * Holds application settings as a tree of string-valued items, addressed by paths such as "a/b/c"
 * or "a\b\c", behind one eagerly created singleton. The constructor runs in a fixed order: it
 * reads version info, reads the install date, merges config.json into the tree, then registers
 * every known key's type, default and description. If the load failed, it writes a fresh file.
 * Typed setters and getters store every value as text with a type tag, and getters fall back to a
 * caller default when the tag or text does not fit. Load and Save merge records by their
 * lastupdated timestamps, and they keep an MD5 of the saved text in a separate HCS file so that
 * hand edits can be detected.
 */
package elbelor.cmn;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.TreeItem;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import elbelor.etc.Pair;
import elbelor.util.core.DateUtil;
import elbelor.util.core.JsonUtil;
import elbelor.util.core.NumberUtil;
import elbelor.util.system.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 현재 실행경로에 있는 config.json 파일을 읽거나 또는 복구(json)의 내용을 읽어,
// 그 내용을 바탕으로 명시되지 않은 key의 값을 읽을 경우 처리한다
public class Config {

    /**
     * Type tag kept with each item. Every typed getter returns its fallback when the stored tag
     * differs. typeUnknown is what getType reports for a missing key or the root, and what
     * fromJson_recursive assigns when a type name in the JSON is not an enum constant.
     */
    public enum ConfigItemType {
        typeUnknown,
        typeString,
        typeBoolean,
        typeInt,
        typeDouble,
        typeFont,
        typeColor
    }

    /**
     * Data of one tree node. The key is only this node's own path segment; getKeypath rebuilds the
     * full path by walking up the TreeItem parents. Intermediate path nodes use the same class
     * with an empty value and no default.
     */
    public static class ConfigItem {
	    public String key = "";
	    public String value = "";
	    public String description = "";
	    /**
	     * NOVALUE here means no default was ever registered, which is what isEmpty and setValue
	     * test for.
	     */
	    public String defvalue = NOVALUE;
	    /**
	     * Starts at a fixed early timestamp, so fromJson_recursive lets any JSON record that
	     * carries a lastupdated overwrite a node that was never stamped.
	     */
	    public LocalDateTime lastUpdated = LocalDateTime.of(2000, 1, 1, 0, 0, 0);
        /**
         * Package-private and set directly by setDefaultValue, setValue and fromJson_recursive. No
         * setter exists for it.
         */
        ConfigItemType type = ConfigItemType.typeString;

	    /**
	     * Only the key is set. A node made here keeps value "" and defvalue NOVALUE, so isEmpty
	     * reports it as a pure path node until a value is assigned.
	     */
	    ConfigItem(String key) {
	        this.key = key;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDefvalue() {
            return defvalue;
        }

        public void setDefvalue(String defvalue) {
            this.defvalue = defvalue;
        }

        public ConfigItemType getType() {
            return type;
        }

        /**
         * toJson_recursive drops a node with a null or blank key, together with its whole subtree.
         */
        boolean isKeyInvalid() {
            if (this.key == null || this.key.isBlank()) return true;
            return false;
        }

        /**
         * True for path nodes, and also for a leaf stored with value "" and no default.
         * toJson_recursive then writes only the key and children for that leaf, so its type and
         * description are not saved.
         */
        boolean isEmpty() {
            if (this.value.compareTo("") == 0 && this.defvalue.compareTo(NOVALUE) == 0) {
               return true;
            } else {
                return false;
            }
        }

        /**
         * Equality and hashCode use the exact, case-sensitive key. Tree lookups instead go through
         * KeyMatcher, which trims and ignores case.
         */
        @Override
        public boolean equals(Object o) {

            if (this == o) return true;
            if (!(o instanceof ConfigItem)) return false;
            ConfigItem that = (ConfigItem) o;
            return Objects.equals(key, that.key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key);
        }

        /**
         * Produces a one-line form for logging. For example, a port item gives "localport=13485,
         * Type:typeInt, Def:13485, Desc:..., Modified:..." with the timestamp in
         * LocalDateTime.toString form.
         */
        @Override
        public String toString() {
            StringJoiner sj = new StringJoiner(", ");
            sj.add(this.key + "=" + this.value);
            sj.add("Type:" + this.type);
            sj.add("Def:" + this.defvalue);
            sj.add("Desc:" + this.description);
            sj.add("Modified:" + this.lastUpdated);
            return sj.toString();
        }

    }

	protected static Logger log = LoggerFactory.getLogger(Config.class);
	// default 값이 아니고 값이 아터 없을 경우 반환하는 값
	public static final String NOVALUE = "_NO_VALUE_";
	/**
	 * Returned by the protected lookups when a key path does not resolve. It is an instance field,
	 * unlike NOVALUE, so only code holding a Config can compare against it.
	 */
	final String NOTFOUND = "_NOT_FOUND_";

	// static 값
	// _instance는 현재 실행중인 객체, 다른 형식의 config 객체가 필요할 경우 상속받아서 구현이 가능하지만 현재는 가장 기본 형태만 구현
	private static final Config instance = new Config();

	// JSON 파일의 내용을 트리 형태로 만들어서 정리해 놓는다.
    protected TreeItem<ConfigItem> rootItem = new TreeItem<>(new ConfigItem("root"));

	// 버전 정보
	String version;
	String version_patch;
	String builddatetime;
	/**
	 * Stays at construction time unless readInstallDate finds a parsable installation line in an
	 * HCS file.
	 */
	LocalDateTime installdate = LocalDateTime.now();
	String version_description;
	/**
	 * Reset at the start of every Load and set there when the file's MD5 differs from the recorded
	 * one. Save calls Load, so the flag is also recomputed on each save.
	 */
	boolean bChangedExternally = false;

	/**
	 * Load must come before initDefault. Values read from the file are then kept, and initDefault
	 * only fills in types, defaults and descriptions, adding items for keys the file lacked. When
	 * nothing was loaded, Save(null) writes all defaults to the default path.
	 */
	private Config() {
		// read config.json file and apply default values
		readVersionInfo();
		readInstallDate();
		boolean bLoaded = Load(getDefaultConfigPath());
		initDefault();
		if (bLoaded == false) Save(null);
    }

    public static Config getInstance()
    {
        return instance;
    }

    public String getVersion() {
		return version;
	}

	public String getMajorVersion() {
		String[] versions = version.split("\\.");
		if (versions.length >= 2) {
			return versions[0] + "." + versions[1];	
		}
		else {
			return version;
		}
	}

	public String getVersionPatch() {
		return version_patch;
	}

	public String getBuildDate() {
		return builddatetime;
	}

	/**
	 * Reads builddatetime as yyyyMMddHHmmss and returns LocalDateTime.toString(), with a 'T'
	 * between date and time. Text that does not parse, such as "unknown" from
	 * readVersionInfo_properties, is returned unchanged.
	 */
	public String getBuildDateString()
	{
		try
		{
			if (builddatetime == null) return null;
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH);
			LocalDateTime dateTime = LocalDateTime.parse(builddatetime, formatter);
			return dateTime.toString();
		} catch (Exception e) {
			log.trace("build date parsing failed.", e);
			return getBuildDate();
		}
	}

	/**
	 * Same parse as above, rendered with the caller's pattern. A null build date, unparsable text
	 * or an invalid pattern all land in the catch and return the raw builddatetime.
	 */
	public String getBuildDateString(String format)
	{
		try
		{
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH);
			LocalDateTime dateTime = LocalDateTime.parse(builddatetime, formatter);
			DateTimeFormatter output_formatter = DateTimeFormatter.ofPattern(format, Locale.ENGLISH);
			return dateTime.format(output_formatter);
		} catch (Exception e) {
			log.trace("build date parsing failed.", e);
			return getBuildDate();
		}
	}

	public LocalDateTime getInstallDate() {
		return installdate;
	}

	public boolean getIsChangedExternally() {
		return bChangedExternally;
	}

	/**
	 * Serialises the whole tree exactly as Save would write it, without reading or writing any
	 * file.
	 */
	public String getDump() {
		JsonObject json = toJson();
		Gson gson = JsonUtil.createGson();
		return gson.toJson(json);
	}

	public String getInstallDateString() {
		return installdate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * Adds 730 days rather than two calendar years, so a span that contains a leap day ends one
	 * calendar day earlier.
	 */
	public LocalDateTime getInstallValidDate() {
		return installdate.plusDays(2 * 365); // 2 years 
	}

	public String getInstallValidDateString() {
		return getInstallValidDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * Starts from the working directory. When that directory's parent is named "plugin", the
	 * grandparent is used instead. When the resulting folder name has one of the listed prefixes
	 * or names, a sibling folder built from the working directory's parent replaces it. The file
	 * name is appended with a backslash separator.
	 */
	protected String getDefaultConfigPath() {
        Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();
		if (parentPath.endsWith("plugin") && parentPath.getParent() != null) {
			currentPath = parentPath.getParent();
		}
        if (currentPath.getFileName().toString().startsWith("plugin_") ||
				currentPath.getFileName().toString().startsWith("sub_") ||
				currentPath.getFileName().toString().equalsIgnoreCase("mview_modernizer") ||
				currentPath.getFileName().toString().equalsIgnoreCase("mdckcommon") ||
				currentPath.getFileName().toString().equalsIgnoreCase("mview_splash")) {
			currentPath = Paths.get(parentPath.toString(), "mview");
		}
		// The same path is used by the constructor's Load and by every Save(null), so all callers
		// share one config.json.
		String strPath = currentPath.toAbsolutePath() + "\\config.json";
		return strPath;
	}

	/**
	 * Runs after Load. For keys already in the file, setDefaultValue keeps the stored value and
	 * refreshes only type, default and description. New keys are appended under their parents in
	 * call order, which is also the order they take in the saved JSON.
	 */
	protected void initDefault() {
		setDefaultValue("common/server/Login_Report/connect",  ConfigItemType.typeString, "http://192.168.0.202:7393", "Login과 BUS Report를 저장하는 server에 연결하기 위한 connect string");
		setDefaultValue("common/server/breastussave/connect",  ConfigItemType.typeString, "http://192.168.10.227:7393", "저장할 서버의 IP,PORT");
		setDefaultValue("common/server/AI/connect",  ConfigItemType.typeString, "http://192.168.10.227:3000", "AI api를 호출하는 server에 연결하기 위한 connect string");
		setDefaultValue("common/server/WEB/connect",  ConfigItemType.typeString, "http://192.168.10.227:5173", "Web server에 연결하기 위한 connect string");
		setDefaultValue("common/server/OCR/selvas/connect",  ConfigItemType.typeString, "http://192.168.10.227:3010", "selvas OCR api를 호출하는 server에 연결하기 위한 connect string");
		setDefaultValue("common/server/OCR/easy/connect",  ConfigItemType.typeString, "http://192.168.10.227:3020", "easy OCR api를 호출하는 server에 연결하기 위한 connect string");
		setDefaultValue("common/server/OCR/union/connect",  ConfigItemType.typeString, "http://192.168.10.227:3030", "union OCR api를 호출하는 server에 연결하기 위한 connect string. (union = easyOCR + paddleOCR + tesseract)");
		setDefaultValue("common/server/OCR/paddle/connect",  ConfigItemType.typeString, "http://192.168.10.227:3030", "paddle OCR api를 호출하는 server에 연결하기 위한 connect string.");
		setDefaultValue("common/server/OCR/paddletest/connect",  ConfigItemType.typeString, "http://192.168.10.237:8001", "paddle OCR (test용) api를 호출하는 server에 연결하기 위한 connect string.");
		setDefaultValue("common/server/PACS/connect",  ConfigItemType.typeString, "http://192.168.10.227:13486", "mPACS server에 연결하기 위한 connect string");
		setDefaultValue("common/server/PACS/aetitle",  ConfigItemType.typeString, "MVIEW", "mPACS server에 연결하기 위한 AE-Title");
		setDefaultValue("common/server/PACS/protocol",  ConfigItemType.typeString, Enums.QRProtocol.Get.toString(), "C-Get or C-Move");
		setDefaultValue("common/dicom/type/modality",  ConfigItemType.typeString, "All,US,MG,CT,MR,OT", "mView studylist search등에서 사용할 modality type ','로 구분. multi-search항목은 '|'로 구분. 끝에도 '|' 추가. default값을 기반으로 worklist에 새로운 modality들을 자동으로 계속 추가함");
		// The default holds entries separated by ',', and an entry may take the form
		// name=alt1|alt2| with a trailing '|'. For example, "breast=breast|mammography|" is one
		// entry.
		setDefaultValue("common/dicom/type/bodypart",  ConfigItemType.typeString, "All,breast=breast|mammography|,abdomen=흉부|abdomen|liver|,thyroid=thyroid|neck|,chest,neck=thyroid|neck|,head", "mView studylist search등에서 사용할 bodypart type ','로 구분. multi-search항목은 '|'로 구분. 끝에도 '|' 추가. default값을 기반으로 worklist에 새로운 bodypart들을 자동으로 계속 추가함");
		setDefaultValue("common/sendscu/lastqrn",  ConfigItemType.typeString, "", "DiCOM File Upload시 최근에 선택한 Server");
		setDefaultValue("common/certification/type",  ConfigItemType.typeString, "none", "signgate : KICA 한국정보인증 library, 계속 추가 예정");
		setDefaultValue("common/application/mode",  ConfigItemType.typeString, "Normal", "Normal : 정상 모드, model0 : 서버없이 BUS 단독실행, Local DB Login, AI 사용안함, Report 저장 안함, model1 : BUS 단독실행, Login서버 사용, AI 사용안함, model2 : BUS 단독실행, Login서버 사용, AI 서버 사용, modifyAxis : segmentation 장축을 수정 가능, 계속 추가 예정");
		setDefaultValue("common/application/verbose",  ConfigItemType.typeString, "None", "None : 일반 모드, Debug : 디버그 모드, Dev : 개발자 모드, 계속 추가 예정");
		setDefaultValue("common/passwordRegex",  ConfigItemType.typeString, "lengthOver8,upperAndLower,number,specialSymbol", "비밀번호 변경 정규 표현식. lengthOver8,upperAndLower,number,specialSymbol은 각각 8자 이상, 대소문자포함, 숫자포함, 특수기호 포함을 의미. 각 내용을 삭제/추가함으로써 실제 설정에 반영");
		setDefaultValue("common/login/lastuser",  ConfigItemType.typeString, "", "Last login user");
		setDefaultValue("common/login/lastpassword",  ConfigItemType.typeString, "", "Last login password");
		setDefaultValue("common/login/usertimeout",  ConfigItemType.typeInt, "0","이 시간동안 마우스 클릭 이벤트가 없으면 logout. 단위 분, 0일때는 검사하지 않음");
		setDefaultValue("common/login/checksessiontime",  ConfigItemType.typeInt, "10","session이 살아 있는지 체크. 단위 분, 0일때는 검사하지 않음");
		setDefaultValue("mView/geometry/dualwndstart",  ConfigItemType.typeBoolean, "FALSE", "Dual window로 시작할지 여부");
		setDefaultValue("mView/geometry/instance1/position",  ConfigItemType.typeString, "", "mView stage position. 종료시마다 저장되는 stage의 위치 및 상태(Full/iconic 등등)");
		setDefaultValue("mView/geometry/instance2/position",  ConfigItemType.typeString, "", "dual instance 등에서 사용하는 mView stage position. 종료시마다 저장되는 stage의 위치 및 상태(Full/iconic 등등)");
		setDefaultValue("mView/mviewserver/db/connect",  ConfigItemType.typeString, "jdbc:sqlserver://192.168.0.202:1433;DatabaseName=mView_mPacs", "MPACS DB(MSSQL)에 연결하기 위한 connect string");
		setDefaultValue("mView/mviewserver/db/user",  ConfigItemType.typeString, "sa", "MPACS DB(MSSQL)에 연결하기 위한 user id");
		setDefaultValue("mView/mviewserver/db/password",  ConfigItemType.typeString, "<db-password>", "MPACS DB(MSSQL)에 연결하기 위한 user password");
		setDefaultValue("mView/iviewserver/db/connect",  ConfigItemType.typeString, "jdbc:sqlserver://192.168.0.222:1433;DatabaseName=mView", "iView DB(MSSQL)에 연결하기 위한 connect string (iView 없으면 'none'이나 empty string 등으로 기록)");
		setDefaultValue("mView/iviewserver/db/user",  ConfigItemType.typeString, "sa", "iView DB(MSSQL)에 연결하기 위한 user id");
		setDefaultValue("mView/iviewserver/db/password",  ConfigItemType.typeString, "<db-password>", "iView DB(MSSQL)에 연결하기 위한 user password");
		setDefaultValue("mView/qrservice/localaet",  ConfigItemType.typeString, "MVIEW", "StorageServive Local AE Title");
		setDefaultValue("mView/qrservice/localport",  ConfigItemType.typeInt, "13485", "StorageServive Local AE Port");
		setDefaultValue("mView/iviewserver/smb/path",  ConfigItemType.typeString, "\\\\192.168.0.222", "iView smb 경로");
		setDefaultValue("mView/qrscp/lastqrn",  ConfigItemType.typeString, "Unknown", "Last Access QR SCP");
		setDefaultValue("mView/file/cache/dir",  ConfigItemType.typeString, "c:\\pacsdata", "File Cache Repository : image cache directory");
		setDefaultValue("mView/file/cache/shortsave",  ConfigItemType.typeString, "Short_Sav", "File Cache Repository : iView 최근 data 저장 경로 path명");
		setDefaultValue("mView/file/cache/longsave",  ConfigItemType.typeString, "Long_Sav", "File Cache Repository : iView 오래된 data 저장 경로 path명");
		setDefaultValue("mView/file/cache/middlesave",  ConfigItemType.typeString, "", "File Cache Repository : iView short/long 사이 중간 기간 data 저장 경로 path명 (사용하지 않는 듯)");
		setDefaultValue("mView/file/cache/archiveBoundaryDate",  ConfigItemType.typeString, "20210101", "iView에서 Short_Sav 경로와 Long_Save 경로를 구분하는 날짜. yyyyMMDD 형식으로 8글자로 해야 함. 병원의 iView backup 정책에 맞추어 수정해 줘야 함");
		setDefaultValue("mView/ocr/type",  ConfigItemType.typeString, "tesseract", "설정값은 사용할 OCR 엔진명을 콤마(,) 로 나열한다. 예) easy, easy,tesseract\ntesseract는 로컬 실행, selvas / easy / union / selvasLegacy / paddle / paddletest 은 서버 API 호출로 동작한다.\n나열된 순서대로 OCR을 수행하고, 각 엔진 결과에서 PatientID와 DOB를 추출해 둘 다 기대값과 일치하면 즉시 성공으로 종료한다.\n일치하지 않으면 다음 엔진으로 폴백하며, 모두 실패하면 불일치로 처리한다.\n예) easy → easy OCR만 수행. easy,tesseract → easy로 검사 후 불일치 시 tesseract로 재시도.");
		setDefaultValue("mView/ocr/numberonly",  ConfigItemType.typeBoolean, "TRUE", "PatinetID를 OCR 인식 시 숫자로만 인식함.");
		setDefaultValue("mView/ocr/preprocess",  ConfigItemType.typeBoolean, "TRUE", "Captured Image를 pre-processing 처리함");
		setDefaultValue("mView/ocr/storecapture",  ConfigItemType.typeBoolean, "FALSE", "OCR Capture 결과를 file로 저장");
		setDefaultValue("mView/ocr/capturedob",  ConfigItemType.typeBoolean, "FALSE", "Patient ID 외에 Date of Birth 검색에 참조할만한 문자열도 capture");
		setDefaultValue("mView/ocr/capturebodypart",  ConfigItemType.typeBoolean, "FALSE", "Patient ID 외에 Body part 검색에 참조할만한 문자열도 capture");
		setDefaultValue("mView/ocr/monitor/interval",  ConfigItemType.typeInt, "2000","OCR Search Monitor 주기 (단위 ms)");
		setDefaultValue("mView/ocr/capture/pid/x",  ConfigItemType.typeInt, "0", "OCR Capture Topleft의 x 값");
		setDefaultValue("mView/ocr/capture/pid/y",  ConfigItemType.typeInt, "0", "OCR Capture Topleft의 y 값");
		setDefaultValue("mView/ocr/capture/pid/w",  ConfigItemType.typeInt, "1920", "OCR Capture width 값");
		setDefaultValue("mView/ocr/capture/pid/h",  ConfigItemType.typeInt, "1080", "OCR Capture height 값");
		setDefaultValue("mView/ocr/capture/bodypart/x",  ConfigItemType.typeInt, "0", "OCR Capture(bodypart) Topleft의 x 값");
		setDefaultValue("mView/ocr/capture/bodypart/y",  ConfigItemType.typeInt, "0", "OCR Capture(bodypart) Topleft의 y 값");
		setDefaultValue("mView/ocr/capture/bodypart/w",  ConfigItemType.typeInt, "1920", "OCR Capture(bodypart) width 값");
		setDefaultValue("mView/ocr/capture/bodypart/h",  ConfigItemType.typeInt, "1080", "OCR Capture(bodypart) height 값");
		setDefaultValue("mView/ocr/capture/pid/targetprogram",  ConfigItemType.typeString, "", "OCR Capture Target Program");
		setDefaultValue("mView/ocr/capture/pid/targetprocess",  ConfigItemType.typeString, "", "OCR Capture Target Progress");
		setDefaultValue("mView/search/studydate",  ConfigItemType.typeString, "All", "Search : Study date");
		setDefaultValue("mView/search/modality",  ConfigItemType.typeString, "All", "Search : Modality");
		setDefaultValue("mView/search/bodypart",  ConfigItemType.typeString, "All", "Search : Body part");
		setDefaultValue("mView/search/physicianname",  ConfigItemType.typeString, "", "Search : Physician name");
		setDefaultValue("mView/search/patientname",  ConfigItemType.typeString, "", "Search : Patient name");
		setDefaultValue("mView/search/patientid",  ConfigItemType.typeString, "", "Search : Patient ID");
		setDefaultValue("mView/search/operatorname",  ConfigItemType.typeString, "", "Search : Operator name");
		setDefaultValue("mView/search/fromto",  ConfigItemType.typeString, "", "Search : Study date from ~ to");
		setDefaultValue("mView/search/fill modality",  ConfigItemType.typeBoolean, "TRUE", "Studylist의 modality를 Modality search combobox에 추가");
		setDefaultValue("mView/search/fill bodypart",  ConfigItemType.typeBoolean, "TRUE", "Studylist의 bodypart를 Body Part search combobox에 추가");
		setDefaultValue("mView/toolbar/size",  ConfigItemType.typeString, "IconText80x60", "toolbar의 아이콘 크기 : Icon80x60Text, Icon40x45Text, Icon40x40, Icon20x20 중 하나의 값을 가져야 함");
		setDefaultValue("mView/toolbar/hide",  ConfigItemType.typeString, "","보여주지 않을 toolbar id, group (label) id. ','로 구분");
		setDefaultValue("mView/toolbar/zoomfit",  ConfigItemType.typeBoolean, "TRUE", "Zoom fit의 여부");
		setDefaultValue("mView/dcm/sorttype",  ConfigItemType.typeString, "ins_asc", "Sort 방식에 따라 다음과 같은 문자열을 가짐 'none'- Original Order,'ins_asc'-Instance No (ascending),'ins_des'-Instance No (descending),'st_asc'-Study Time (ascending),'st_des'-Study Time (descending),'sop_asc'-SOP Instance UID (ascending),'sop_des'-SOP Instance UID (descending),'sl_asc'-Slice Location (ascending),'sl_des'-Slice Location (descending)");
		setDefaultValue("mView/dcm/mgsorttype",  ConfigItemType.typeString, "mg_order", "Sort 방식에 따라 다음과 같은 문자열을 가짐.'none'- Original Order,'mg_order' - RCC,LCC,RMLO,LMLO,RAP,LAP,Undefined 순,'mg_rl' - right,left 순");
		setDefaultValue("mView/dcm/defaultlayout",  ConfigItemType.typeString, "","Modality별 초기 layout");
		setDefaultValue("mView/dcm/cell/showruler", ConfigItemType.typeBoolean, "FALSE", "show/hide ruler");
        setDefaultValue("mView/dcm/cell/usethumbnail", ConfigItemType.typeBoolean, "FALSE", "Use thumbnails when zooming or panning large images.");
		setDefaultValue("mView/mpr/3d/defaultcamera",  ConfigItemType.typeString, "","3d pane의 View position별 default camera view position & up vector");
		setDefaultValue("mView/mpr/cell/showruler", ConfigItemType.typeBoolean, "TRUE", "show/hide ruler");
		setDefaultValue("mView/lastpath/dicomattribute", ConfigItemType.typeString, "", "DicomAttribute dialog에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("mView/lastpath/convert", ConfigItemType.typeString, "", "convert dialog에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("mView/lastpath/exportstl", ConfigItemType.typeString, "", "export to stl operation에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("mView/lastpath/seg3d", ConfigItemType.typeString, "", "seg3d save/load에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("mView/lastpath/exportreportpdf", ConfigItemType.typeString, "", "buss report to pdf에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("mView/lastpath/lastopendir", ConfigItemType.typeString, "", "mView Open Files / Open Dirs에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("mView/lastloaded",  ConfigItemType.typeString, "", "mView에서 가장 마지막에 열었던 patient worklist + 경로 문자열");
		setDefaultValue("mView/stackanimation/speed",  ConfigItemType.typeInt, "20", "Stack animation speed (20~1500) 단위 ms");
		// Fonts are stored as the four-field text from font2str and read back through str2font.
		setDefaultValue("mView/overlay/font",  ConfigItemType.typeFont, font2str(Font.font("SansSerif", FontWeight.NORMAL, FontPosture.REGULAR, 11)), "Overlay text를 표시하는 폰트");
		// color2str turns WHITE into "1.0,1.0,1.0,1.0" (red, green, blue, opacity, each 0 to 1).
		setDefaultValue("mView/overlay/textcolor",  ConfigItemType.typeColor, color2str(Color.WHITE), "Overlay text의 글자 색상");
		setDefaultValue("mView/checkServer", ConfigItemType.typeBoolean, "FALSE",
				"PACS server, AI server, Login server, Database, Session 등을 체크하여 상태를 표시한다");
		setDefaultValue("mView/convert", ConfigItemType.typeString, "", "Convert Setting 값");
		setDefaultValue("bus/diagnosis/leftbreast",  ConfigItemType.typeString, "L", "Position에서 Left breast를 나타내는 기호 ex)L4-2-1");
		setDefaultValue("bus/diagnosis/rightbreast",  ConfigItemType.typeString, "R", "Position에서 Right breast를 나타내는 기호 ex)R4-2-1");
		setDefaultValue("bus/diagnosis/basesplittext",  ConfigItemType.typeString, "-", "Position에서 split을 나타내는 기호 (ocrparsingmethod가 medicalpark일때는 무조건 '-')   ex)L4-2-1");
		setDefaultValue("bus/diagnosis/ocrparsingmethod",  ConfigItemType.typeString, "medicalpark", "Position parsing 방법. type에 따라 다른 방식으로 ocr position string을 parsing함, medicalpark, hour:방향(R/L) 시간(12 or 12:00) 크기(cm/mm), minute: 방향(R/L) 시간(6H) 분(30M) 크기(cm/mm)");
		setDefaultValue("bus/diagnosis/direction",  ConfigItemType.typeString, "", "Position에서 방향을 나타내는 기호 ex)L4-2-1");
		setDefaultValue("bus/diagnosis/distance",  ConfigItemType.typeString, "", "Position에서 거리를 나타내는 기호 ex)L4-2-1");
		setDefaultValue("bus/diagnosis/sizeblank",  ConfigItemType.typeBoolean, "TRUE", "grouping시 size가 비어있는 data는 grouping 정보에서 제외 할 지 여부");
		setDefaultValue("bus/diagnosis/deletePositionPattern",  ConfigItemType.typeString, " E,ASP,OP SCAR, SCAR", "Position에서 parsing할 때 제외 할 문자열");
		setDefaultValue("bus/diagnosis/aiImageSelectionMethod",  ConfigItemType.typeString, "medicalpark", "AI를 수행할 이미지를 선택하는 방법. medicalpark:동일하게 2장의 US 촬영. caliper가 없는 이미지를 AI 사용, other:동일한 두장 촬영이면 caliper 없는 이미지, 1장만 촬영이면 caliper 있는 이미지가 AI 실행");
		setDefaultValue("bus/diagnosis/autorun",  ConfigItemType.typeBoolean, "FALSE", "자동으로 diagnosis를 수행할 지 여부");
		setDefaultValue("bus/diagnosis/breastradius",  ConfigItemType.typeInt, "6", "breast의 반지름");
		setDefaultValue("bus/diagnosis/autocropnewversion",  ConfigItemType.typeBoolean, "FALSE", "autocrop 함수를 새 버전의 함수로 사용 여부");
		setDefaultValue("bus/diagnosis/displaymode",  ConfigItemType.typeString, Enums.AIResultDisplayMode.BIRADs.toString(), "Malignancy, BI-RADS, Benign / Malignant");
		setDefaultValue("bus/diagnosis/showairesulttype",  ConfigItemType.typeString, "showBoth", "AI 결과를 보여주는 방식, showBoth/showSegmentation/showGradCam/showNone 중 하나의 값. cf)bus/diagnosis/gradCamVisibility");
		setDefaultValue("bus/diagnosis/gradCamVisibility",  ConfigItemType.typeBoolean, "FALSE", "false일 경우 BUS의 Show Grad-CAM 체크박스 기능 자체를 숨겨 사용 불가능하게 함. cf)bus/diagnosis/showairesulttype");
		setDefaultValue("bus/diagnosis/showlongaxis",  ConfigItemType.typeBoolean, "TRUE", "Segmentation 표시할 때 장축과 길이를 같이 표기할지 여부");
		setDefaultValue("bus/diagnosis/benignormalignant/malignancy",  ConfigItemType.typeString, "0.02", "");
		setDefaultValue("bus/diagnosis/birads/C5",  ConfigItemType.typeString, "0.95", "");
		setDefaultValue("bus/diagnosis/birads/C4C",  ConfigItemType.typeString, "0.5", "");
		setDefaultValue("bus/diagnosis/birads/C4B",  ConfigItemType.typeString, "0.1", "");
		setDefaultValue("bus/diagnosis/birads/C4A",  ConfigItemType.typeString, "0.02", "");
		setDefaultValue("bus/diagnosis/echopattern/anechoic",  ConfigItemType.typeString, "0.5", "");
		setDefaultValue("bus/diagnosis/echopattern/hypoechoic",  ConfigItemType.typeString, "1.4", "");
		setDefaultValue("bus/diagnosis/echopattern/isoechoic",  ConfigItemType.typeString, "1.5", "");
		setDefaultValue("bus/diagnosis/shape/irregular",  ConfigItemType.typeString, "0.1", "");
		setDefaultValue("bus/diagnosis/shape/ovality",  ConfigItemType.typeString, "0.3", "");
		setDefaultValue("bus/diagnosis/orientation/sizeratio",  ConfigItemType.typeString, "1.2", "");
		setDefaultValue("bus/diagnosis/margin/sharpness",  ConfigItemType.typeString, "25", "");
		setDefaultValue("bus/diagnosis/margin/lobulatecount",  ConfigItemType.typeString, "5", "");
		setDefaultValue("bus/diagnosis/margin/angularcount",  ConfigItemType.typeString, "1", "");
		setDefaultValue("bus/diagnosis/margin/spicularcount",  ConfigItemType.typeString, "2", "");
		setDefaultValue("bus/diagnosis/lesionboundary/halointensity",  ConfigItemType.typeString, "0.1", "");
		setDefaultValue("bus/lastpath/exportpdf", ConfigItemType.typeString, "", "Report를 PDF로 Export할 때 마지막으로 저장된 path");
		setDefaultValue("bus/lastpath/loadfile", ConfigItemType.typeString, "", "DICOM load 할 때 마지막으로 저장된 path");
		setDefaultValue("bus/ocr/type",  ConfigItemType.typeString, "selvasLegacy", "BUS에서 사용할 ocr engine. tesseract, selvas, easy, union, selvasLegacy 5가지 중 하나. tesseract는 local. selvas, easy, selvasLegacy는 서버 API 호출");
		setDefaultValue("bus/ocr/batchedcount",  ConfigItemType.typeString, "1", "OCR을 한꺼번에 처리할 갯수");
		setDefaultValue("bus/ocr/apiversion",  ConfigItemType.typeString, "0", "OCR API의 버전. version [n]일때 API(/v[n]/common/ocr/ocr-batch)을 사용함. 0이면 Legacy API(/ocr/batchedSelvyocr)을 사용");
		setDefaultValue("bus/ai/breast/enableairesult",  ConfigItemType.typeBoolean, "FALSE", "AI server에서 저장한 결과를 받아올지, 아니면 AI server나 Bot을 통해서 매번 AI diagnosis를 수행할지 여부, true이면 AI diagnosis를 수행하지 않고 AI Server의 DB로부터 저장된 값을 받아옴");
		setDefaultValue("bus/ai/breast/airesultbatchedcount",  ConfigItemType.typeInt, "20", "AI result를 보내거나 받아올 때 한꺼번에 처리할 갯수");
		setDefaultValue("bus/ai/breast/apiversion",  ConfigItemType.typeString, "0", "Breast AI API의 버전. version [n]일때 API(/v[n]/breast/us/classification-batch, segmentation-batch)을 사용함. 0이면 Legacy API(/reqDiag, /v1/segmentation/seg-batch)을 사용");
		setDefaultValue("bus/ai/breast/aimethod",  ConfigItemType.typeString, "both", "AI 기능. classification / segmentation / both 중 하나의 문자열 값 (API 1에서 사용)");
		setDefaultValue("bus/ai/batchedcount",  ConfigItemType.typeString, "8", "AI를 한꺼번에 처리할 갯수");
		setDefaultValue("bus/customsegmentation/enable",  ConfigItemType.typeBoolean, "FALSE", "AI diagnosis를 통한 segmentation 외에 사용자가 직접 segmentation을 그리는 기능을 사용할 지 여부");
		setDefaultValue("bus/exportsegmentation/enable",  ConfigItemType.typeBoolean, "FALSE", "segmentation에 따른 마스크 이미지를 export 하는 기능을 사용할 지 여부");
		setDefaultValue("bus/reportdata/echopatterncolumnscheckall",  ConfigItemType.typeBoolean, "TRUE", "Echo Pattern 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/shapecolumnscheckall",  ConfigItemType.typeBoolean, "TRUE", "Shape 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/orientationcolumnscheckall",  ConfigItemType.typeBoolean, "TRUE", "Orientation 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/margincolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "Margin 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/lesionboundarycolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "Lesion Boundary 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/acousticposteriorcolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "Acoustic Posterior 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/surroundingtissuecolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "Surrounding Tissue 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/calcificationscolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "Calcifications 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/lymphNodescolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "LymphNodes 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/vascularitycolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "Vascularity 열의 checkAll의 상태");
		setDefaultValue("bus/reportdata/signature",  ConfigItemType.typeString, "", "Signature 의사의 서명");
		setDefaultValue("bus/reportdata/commenttemplete",  ConfigItemType.typeString, "", "미리 등록해 놓은 Comment들 Templete");
		setDefaultValue("bus/reportdata/breasttemplete",  ConfigItemType.typeString, "", "미리 등록해 놓은 Breast Comment들 Templete");
		setDefaultValue("bus/reportdata/axillatemplete",  ConfigItemType.typeString, "", "미리 등록해 놓은 Axilla Comment들 Templete");
		setDefaultValue("bus/reportdata/massListcommentTemplete",  ConfigItemType.typeString, "", "미리 등록해 놓은 MassList의 Comment들 Templete");
		setDefaultValue("bus/reportdata/zoomratepreviewpdf",  ConfigItemType.typeDouble, "1.0", "Preview PDF의 확대율 0.5 ~ 3.0 사이의 값");
		setDefaultValue("bus/position/screenposition",  ConfigItemType.typeString, "0,0", "Screen의 Left Top 좌표");
		setDefaultValue("bus/position/commentdialogposition",  ConfigItemType.typeString, "815,35", "Comment Dialog의  Left Top 좌표");
		// Typed typeDouble but written as "50". getDouble reads it through NumberUtil like any
		// other double value.
		setDefaultValue("bus/clinicaltrial/malignancythreshold",  ConfigItemType.typeDouble, "50", "malignancy의 색 변화의 기준이 될 임계값 설정, 50일 경우 50%를 의미함");
		setDefaultValue("abus3d/lastpath/lastopendir", ConfigItemType.typeString, "", "abus3d Open Files / Open Dirs에서 가장 마지막에 열었던 Folder 경로");
		setDefaultValue("abus3d/geometry/position",  ConfigItemType.typeString, "", "abus3d stage position. 종료시마다 저장되는 stage의 위치 및 상태(Full/iconic 등등)");
		setDefaultValue("abus3d/geometry/splitpanedividerposition",  ConfigItemType.typeDouble, "0.85", "abus3d main view와 하단 ViewPosition list중 main view가 차지하는 비율");
		setDefaultValue("abus3d/toolbar/zoomfit",  ConfigItemType.typeBoolean, "TRUE", "Zoom fit의 여부");
		setDefaultValue("abus3d/reportdata/echopatterncolumnscheckall",  ConfigItemType.typeBoolean, "TRUE", "Echo Pattern 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/shapecolumnscheckall",  ConfigItemType.typeBoolean, "TRUE", "Shape 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/orientationcolumnscheckall",  ConfigItemType.typeBoolean, "TRUE", "Orientation 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/margincolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "Margin 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/lesionboundarycolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "Lesion Boundary 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/acousticposteriorcolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "Acoustic Posterior 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/surroundingtissuecolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "Surrounding Tissue 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/calcificationscolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "Calcifications 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/lymphNodescolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "LymphNodes 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/vascularitycolumnscheckall",  ConfigItemType.typeBoolean, "FALSE", "Vascularity 열의 checkAll의 상태");
		setDefaultValue("abus3d/reportdata/signature",  ConfigItemType.typeString, "", "Signature 의사의 서명");
		setDefaultValue("abus3d/reportdata/commenttemplete",  ConfigItemType.typeString, "", "미리 등록해 놓은 Comment들 Templete");
		setDefaultValue("abus3d/reportdata/breasttemplete",  ConfigItemType.typeString, "", "미리 등록해 놓은 Breast Comment들 Templete");
		setDefaultValue("abus3d/reportdata/axillatemplete",  ConfigItemType.typeString, "", "미리 등록해 놓은 Axilla Comment들 Templete");
		setDefaultValue("abus3d/reportdata/massListcommentTemplete",  ConfigItemType.typeString, "", "미리 등록해 놓은 MassList의 Comment들 Templete");
		setDefaultValue("abus3d/position/screenposition",  ConfigItemType.typeString, "0,0", "Screen의 Left Top 좌표");
		setDefaultValue("abus3d/position/commentdialogposition",  ConfigItemType.typeString, "815,35", "Comment Dialog의  Left Top 좌표");
		setDefaultValue("breastussave/path/breastcvt",  ConfigItemType.typeString, "/IMAGE/cvtInPainting", "breast cvt path");
		setDefaultValue("breastussave/path/breastcvtsave",  ConfigItemType.typeString, "\\IMAGE\\cvtSave", "breast cvt save path");
		setDefaultValue("breastussave/path/overwritecheck",  ConfigItemType.typeString, "\\IMAGE\\cvtOverwriteChk", "overwrite check path");
		setDefaultValue("busreceiver/server/PACS/aetitle",  ConfigItemType.typeString, "BUSRECEIVER", "BUS receiver server에 연결하기 위한 AE-Title");
		setDefaultValue("busreceiver/server/PACS/port",  ConfigItemType.typeInt, "13487", "BUS receiver server에 연결하기 위한 port 번호");
		setDefaultValue("busreceiver/server/storepath",  ConfigItemType.typeString, "c:\\pacsdata\\busreceiver", "BUS receiver server가 받은 dicom을 저장할 root 경로");		
	}

	/**
	 * Returns false only for a null or blank key. Missing path nodes along the way are created. An
	 * existing leaf has its type, default and description replaced but keeps its value, unless
	 * that value is exactly NOVALUE. For example, a file value "50" for the animation speed stays
	 * "50" while its default becomes "20". Both branches stamp lastUpdated with the current time.
	 */
	protected boolean setDefaultValue(String key, ConfigItemType type, String defvalue, String description) {
		String[] keys = parseKey(key);
		if (keys == null) return false;

		TreeItem<ConfigItem> parent = rootItem;
		// Walks every segment except the last, creating plain path nodes when no child matches.
		for (int depth = 0; depth < keys.length - 1; depth++) {
			String pathKey = keys[depth];
			// KeyMatcher trims and ignores case, and when several children match only the first
			// one is followed.
			FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
			if (found == null || found.isEmpty()) {
				// 못 찾았으면 경로 node를 새로 만들어 그 아래로 내려간다
				ConfigItem path = new ConfigItem(pathKey);
                TreeItem<ConfigItem> pathItem = new TreeItem<>(path);
                parent.getChildren().add(pathItem);
                parent = pathItem;
    		} else {
				parent = found.getFirst();
			}
		}

		// The last segment names the leaf itself.
		String pathKey = keys[keys.length - 1];
        FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
        if (found != null && found.isEmpty() == false) {
			TreeItem<ConfigItem> treeitem = found.getFirst();
			// 보통 파일에 default값이 들어 있을 확률이 크므로, 기존 값을 유지하되 정보가 업데이트 됐으면 해당 내용만 변경한다
			treeitem.getValue().type = type;
			// Only an exact NOVALUE is replaced. An empty string from the file is a real value and
			// is kept.
			if (treeitem.getValue().value.equals(NOVALUE) == true) {
				treeitem.getValue().value = defvalue;
			}
			treeitem.getValue().defvalue = defvalue;
			treeitem.getValue().description = description;
			treeitem.getValue().lastUpdated = LocalDateTime.now();
			return true;
		} else {
            // A brand-new leaf starts with its default as its current value.
            ConfigItem item = new ConfigItem(pathKey);
            item.type = type;
            item.value = defvalue;
            item.defvalue = defvalue;
            item.description = description;
            item.lastUpdated = LocalDateTime.now();
            parent.getChildren().add(new TreeItem(item));
            return true;
		}
	}

	/**
	 * Returns false only for a null or blank key. Path nodes are created as needed, and the leaf
	 * is created or updated. On an existing leaf, lastUpdated moves only when something actually
	 * changed. Calling setInt("a/b", 5) twice therefore stamps the item only once, and the merge
	 * in fromJson_recursive relies on these stamps.
	 */
	protected boolean setValue(String key, String value, ConfigItemType type, String defvalue, String description) {
		String[] keys = parseKey(key);
		if (keys == null) return false;

		TreeItem<ConfigItem> parent = rootItem;
		for (int i = 0; i < keys.length - 1; i++) {
        	String pathKey = keys[i];
			FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
			if (found == null || found.isEmpty()) {
				// 못 찾았으면 경로 node를 새로 만들어 그 아래로 내려간다
		        ConfigItem path = new ConfigItem(pathKey);
                TreeItem<ConfigItem> pathItem = new TreeItem<>(path);
                parent.getChildren().add(pathItem);
                parent = pathItem;
			} else {
				parent = found.getFirst();
			}
		}

        String pathKey = keys[keys.length - 1];
        FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
        if (found != null && found.isEmpty() == false) {
			TreeItem<ConfigItem> treeitem = found.getFirst();
			boolean bChanged = false;
			// Exact comparison, so a change of letter case alone (e.g. "true" to "TRUE") is
			// stored and counts as a change.
			if (treeitem.getValue().value.equals(value) == false) {
				treeitem.getValue().value = value;
				bChanged = true;
			}
			if (treeitem.getValue().type != type) {
				treeitem.getValue().type = type;
				bChanged = true;
			}
			// A blank or NOVALUE default, which the short setter overloads pass, leaves the stored
			// default alone. So setString(key, value) never erases a default registered by
			// initDefault.
			if (!defvalue.isBlank() && defvalue.compareToIgnoreCase(NOVALUE) != 0) {
				// The comparison ignores case, so a default differing only in letter case is
				// neither stored nor counted as a change.
				if (treeitem.getValue().defvalue.compareToIgnoreCase(defvalue) != 0) {
					treeitem.getValue().defvalue = defvalue;
					bChanged = true;
				}
			}
			// A blank description keeps the existing one.
			if (!description.isBlank()) {
				if (treeitem.getValue().description.compareToIgnoreCase(description) != 0) {
					treeitem.getValue().description = description;
					bChanged = true;
				}
			}
			if (bChanged == true) {
				treeitem.getValue().lastUpdated = LocalDateTime.now();
			}
			return true;
		} else {
            // A new leaf takes the given default verbatim, NOVALUE included, so a key first
            // created by a two-argument setter has no default.
            ConfigItem item = new ConfigItem(pathKey);
            item.value = value;
            item.type = type;
            item.defvalue = defvalue;
            item.description = description;
            item.lastUpdated = LocalDateTime.now();
            parent.getChildren().add(new TreeItem(item));
            return true;
		}
	}

	/**
	 * The value wins unless it is null or NOVALUE (ignoring case), in which case the default is
	 * returned. An empty value "" is returned as "" and does not fall back. A key such as "/"
	 * splits into no segments and resolves to the root, which yields NOVALUE.
	 */
	protected String getValueOrDefault(String key) {
		ConfigItem val = get(key);
		if (val == null) return NOTFOUND;
		if (val == rootItem.getValue()) return NOVALUE;
		if (val.value != null && val.value.compareToIgnoreCase(NOVALUE) != 0) return val.value;
		return val.defvalue;
	}

	/**
	 * Returns the stored value only, ignoring the default. Typed getters build on this, so a key
	 * whose value is NOVALUE falls back to the caller's default even if a stored default exists.
	 */
	protected String getValue(String key) {
		ConfigItem val = get(key);
		if (val == null) return NOTFOUND;
		if (val == rootItem.getValue()) return NOVALUE;
		if (val.value == null) return NOVALUE;
		return val.value;
	}

	protected String getDefault(String key) {
		ConfigItem val = get(key);
		if (val == null) return NOTFOUND;
		if (val == rootItem.getValue()) return NOVALUE;
		if (val.defvalue == null) return NOVALUE;
		return val.defvalue;
	}

	/**
	 * A missing or blank description comes back as "", while an unresolved key still gives
	 * NOTFOUND.
	 */
	protected String getDescription(String key) {
		ConfigItem val = get(key);
		if (val == null) return NOTFOUND;
		if (val == rootItem.getValue()) return NOVALUE;
		if (val.description == null || val.description.isBlank()) return "";
		return val.description;
	}

	protected ConfigItemType getType(String key) {
		ConfigItem val = get(key);
		if (val == null) return ConfigItemType.typeUnknown;
		if (val == rootItem.getValue()) return ConfigItemType.typeUnknown;
		return val.type;
	}

	/**
	 * Resolves each segment in turn with KeyMatcher, taking the first match. "mView\ocr/type" and
	 * "MVIEW/OCR/TYPE" reach the same node. An empty segment, as in "a//b", matches any child, so
	 * it steps into the first child of "a" before looking for "b".
	 */
	private ConfigItem get(String key) {
		String[] keys = parseKey(key);
		if (keys == null) return null;

		TreeItem<ConfigItem> parent = rootItem;
        for (String pathKey : keys) {
            FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
            if (found == null || found.isEmpty()) {
                return null;
            } else {
                parent = found.getFirst();
            }
        }

		if (parent == null) return null;
		return parent.getValue();
	}

	/**
	 * Splits on both '/' and '\'. String.split drops trailing empty segments but keeps leading
	 * ones, so "a/b/" gives [a, b], while "/a" gives ["", "a"], whose empty first segment selects
	 * the root's first child.
	 */
	private String[] parseKey(String key) {
		if (key == null || key.isBlank()) return null;
		return key.split("[\\\\/]");
	}

	/**
	 * Synchronised on this instance, like the other JSON conversion methods.
	 */
	private synchronized JsonObject toJson() {
		return toJson_recursive(rootItem);
	}

	/**
	 * Joins keys upward with '/' and stops at a null parent or an ancestor keyed "root". A leaf
	 * "type" under "ocr" under "mView" gives "mView/ocr/type". A node with a blank key gives "".
	 */
	public String getKeypath(TreeItem<ConfigItem> item) {
		if (item == null || item.getValue() == null|| item.getValue().key.isBlank()) return "";
		StringBuilder sb = new StringBuilder();
		sb.append(item.getValue().key);
		TreeItem<ConfigItem> itemParent = item.getParent();
		while (true) {
			if (itemParent == null || itemParent.getValue().key.equalsIgnoreCase("root")) break;
			sb.insert(0, itemParent.getValue().key + "/");
			itemParent = itemParent.getParent();
		}
		return sb.toString();
	}

	/**
	 * Returns null for a node with an invalid key, and the caller then skips it. A non-empty node
	 * writes its value fields, and a path node writes only its key. The children array is added
	 * only when at least one child produced an object. The written "keypath" is informational,
	 * since fromJson_recursive never reads it.
	 */
	private synchronized JsonObject toJson_recursive(TreeItem<ConfigItem> item) {
		if (item == null || item.getValue() == null || item.getValue().isKeyInvalid() == true) return null;

		JsonObject object = new JsonObject();
		object.addProperty("key", item.getValue().key);
		if (item.getValue().isEmpty() == false) {
			object.addProperty("value", item.getValue().value);
			object.addProperty("type", item.getValue().type.toString());
			object.addProperty("description", item.getValue().description);
			object.addProperty("defvalue", item.getValue().defvalue);
			object.addProperty("keypath", getKeypath(item));
			// Written to whole seconds, so a node saved by this process has a file timestamp no
			// later than its in-memory one. A later merge therefore does not overwrite it with its
			// own saved copy.
			object.addProperty("lastupdated", item.getValue().lastUpdated.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
		JsonArray array = new JsonArray();
		for (TreeItem<ConfigItem> child : item.getChildren()) {
			JsonObject childObj = toJson_recursive(child);
			if (childObj != null) array.add(childObj);
		}

		if (array.isEmpty() == false) object.add("children", array);
		return object;
	}

	/**
	 * The top-level JSON object is applied to rootItem itself, whatever key it carries. Load
	 * always passes cleanPrevious false, so nodes missing from the file survive.
	 */
	private synchronized boolean fromJson(JsonObject data, boolean cleanPrevious) {
		if (data == null) {
			log.trace("GlobalConfig fromJson : JsonObject is null");
			return false;
		}

		if (cleanPrevious == true) rootItem.getChildren().clear();
		return fromJson_recursive(data, rootItem);
	}

	/**
	 * Returns false only for null arguments or a record without "key". The results of child calls
	 * are ignored, so one bad child does not stop its siblings. A DateTimeParseException from a
	 * malformed lastupdated is not caught here and propagates to Load. Nodes already processed by
	 * then keep the changes they received.
	 */
	private synchronized boolean fromJson_recursive(JsonObject data, TreeItem<ConfigItem> treeitem) {
		if (data == null) {
			log.trace("GlobalConfig fromJson_recursive : JsonObject is null");
			return false;
		}
		if (treeitem == null) {
			log.trace("GlobalConfig fromJson_recursive : treeitem is null");
			return false;
		}

		if (data.has("key") == false) {
			log.trace("GlobalConfig fromJson_recursive : key propery is not exist");
			return false;
		}

		// 실제 데이터 추가(이전에 기록된 데이터와 이번에 로딩하는 데이터 중 최신의 시간 데이터를 기준)
		boolean bOverwrite = false;
		// A TreeItem created for a new child carries no value yet. It gets a ConfigItem keyed from
		// the JSON and is always filled from the record.
		ConfigItem item = treeitem.getValue();
        if (item == null) {
			item = new ConfigItem(data.get("key").getAsString());
			treeitem.setValue(item);
			bOverwrite = true;
		}
		if (data.has("lastupdated") == true) {
			String dateString = data.get("lastupdated").getAsString();
			LocalDateTime lastUpdated = LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			// Overwrite only when the file's timestamp is strictly later than the node's. A node
			// stamped by a setter or initDefault after the file was written keeps its in-memory
			// state.
			if (treeitem.getValue().lastUpdated.isBefore(lastUpdated)) {
				bOverwrite = true;
				item.lastUpdated = lastUpdated;
			}
		}
		if (bOverwrite == true) {
			// 어차피 last updated 비교해서 더 최신 data 추가 용도이므로 value 무조건 overwrite
			if (data.has("value") == true) item.value = data.get("value").getAsString();
			if (data.has("defvalue") == true) item.defvalue = data.get("defvalue").getAsString();
			if (data.has("type") == true) {
				try {
					// valueOf needs the exact enum constant name. Anything else becomes
					// typeUnknown, and every typed getter then returns its fallback for that key.
					item.type = ConfigItemType.valueOf(data.get("type").getAsString());
				} catch (Exception e) {
					// ignore error, it means type is not valid
					item.type = ConfigItemType.typeUnknown;
					log.trace("ConfigItemType parsing failed.", e);
				}
			}
			if (data.has("description") == true) item.description = data.get("description").getAsString();
		}

		// 그 아래 child 처리
		if (data.has("children") == true) {
			JsonArray array = data.get("children").getAsJsonArray();
			// Array entries that are not objects, or that lack a non-blank key, are skipped
			// silently.
			for (int n = 0; n < array.size(); n++) {
				JsonObject childObjTemp = null;
				try {
					childObjTemp = array.get(n).getAsJsonObject();
				} catch (Exception e) {
					continue;
				}
				if (childObjTemp.has("key") == false) continue;
				String key = childObjTemp.get("key").getAsString();
				if (key == null || key.isBlank()) continue;
				JsonObject childObj = childObjTemp;
				// Existing children are matched by key ignoring case but, unlike KeyMatcher,
				// without trimming. Unmatched records are appended as new children, so the file
				// can add keys that initDefault never registered.
				treeitem.getChildren().stream().filter(v -> v != null && v.getValue() != null && v.getValue().key.compareToIgnoreCase(key) == 0).
						findAny().ifPresentOrElse(
								v -> {
									fromJson_recursive(childObj, v);
								}, 
								() -> {
									TreeItem<ConfigItem> child = new TreeItem<ConfigItem>();
									treeitem.getChildren().add(child);
									fromJson_recursive(childObj, child);
								});
			}
		}
		return true;
	}

	/**
	 * Copies defvalue into value on this node and every descendant, and stamps each with the
	 * current time, so a following Save's merge will not bring file values back. A leaf whose
	 * default is NOVALUE ends up holding NOVALUE, which the typed getters treat as absent. Path
	 * nodes also receive NOVALUE, after which isEmpty no longer holds for them. Nothing is written
	 * to disk until Save is called.
	 */
	private boolean ResetToDefault(TreeItem<ConfigItem> parent) {
		if (parent == null) {
			log.trace("GlobalConfig ResetToDefault : treeitem is null");
			return false;
		}
		// 일단 해당 parent가 가진 value를 default value로 금칠 한다
		parent.getValue().value = parent.getValue().defvalue;
		parent.getValue().lastUpdated = LocalDateTime.now();
		for (TreeItem<ConfigItem> item : parent.getChildren()) {
			// 자신의 자식. 모든 자식을 다 금칠하겠다
			ResetToDefault(item);
		}
		return true;
	}	

	/**
	 * Returns the live tree. Changes made through it bypass setValue, so they are not
	 * time-stamped.
	 */
	public TreeItem<ConfigItem> getRoot() {
		return rootItem;
	}

	/**
	 * Returns null when the key is null, blank or does not resolve. Otherwise it returns the
	 * direct children's keys in tree order, or an empty list for a leaf.
	 */
	public List<String> getChildrenKey(String key) {
		String[] keys = parseKey(key);
		if (keys == null) return null;

		TreeItem<ConfigItem> parent = rootItem;
        for (String pathKey : keys) {
            FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
            if (found == null || found.isEmpty()) {
                return null;
            } else {
                parent = found.getFirst();
            }
        }

		if (parent == null) return null;
		List<String> childrenKeys = new ArrayList<>();
		for (TreeItem<ConfigItem> child : parent.getChildren()) {
			childrenKeys.add(child.getValue().getKey());
		}
		return childrenKeys;
	}

	public boolean ResetToDefault() {
		return ResetToDefault(rootItem);
	}

	/**
	 * Load runs first so that records in the file with newer timestamps than memory are merged in
	 * before writing. The MD5 of the exact text about to be written goes into the HCS file. That
	 * way, the next Load compares like with like. Returns false if the temp write, the delete or
	 * the rename fails.
	 */
	public boolean Save(String jsonfile) {
		if (jsonfile == null || jsonfile.isBlank()) {
			jsonfile = getDefaultConfigPath();
		}
		// 모든 json을 하나의 json으로 합쳐야 하므로 저장할 때도 기존 data를 읽어서 새로운 data와 합친다
		Load(jsonfile);
		JsonObject json = toJson();
		Gson gson = JsonUtil.createGson();
		String strJson = gson.toJson(json);
		String hashcode = MakeHash(strJson);
		WriteHash(hashcode);
		File fileJson = new File(jsonfile);  
		if (fileJson.getParentFile().exists() == false) {
			fileJson.getParentFile().mkdirs();
		}
		// The new content goes to a temporary file first, so a failed write leaves the old file
		// in place.
		File fileTmp = new File(jsonfile + ".tmp");
		try (FileOutputStream fos = new FileOutputStream(fileTmp);
	        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8))) {
		    out.write(strJson);
		    out.flush();
	        // Forces the bytes to the device before the temp file replaces config.json.
	        fos.getFD().sync();
		    out.close();
		} catch (Exception e) {
			log.trace("Config.Save : {}", e.getMessage(), e);
			return false;
		}

		// The old file is deleted only after the new content is written; failure to delete aborts
		// the save with the old file still in place.
		if (fileJson.exists() == true) {
			try {
				Files.delete(Paths.get(fileJson.getPath()));
			} catch (IOException e) {
				log.trace("GlobalConfig.Save : {}", e.getMessage(), e);
				return false;
			}
		}

		try {
			// Moves the fully written temp file into place under the config.json name.
			Files.move(fileTmp.toPath(), fileJson.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			log.trace("Config.Save : {}", e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Reads the whole file as UTF-8 and returns false when it is missing, unreadable or not a JSON
	 * object. The hash check only raises bChangedExternally and logs a warning; the content is
	 * still merged. If the HCS file has no hash line, ReadHash gives "" and the check is skipped.
	 * The merge never removes nodes.
	 */
	public boolean Load(String jsonfile) {
		if (jsonfile == null || jsonfile.isBlank()) {
			log.trace("GlobalConfig.Load : path is null or empty.");
			return false;
		}

		JsonObject jsonobject = new JsonObject();
		bChangedExternally = false;
        try {
			String textJson = Files.readString(Paths.get(jsonfile));
			// calculate hash and compare with the hash in HCS file to detect manual changes
			String hashcode = MakeHash(textJson);
			String readHash = ReadHash();
			if (readHash.isBlank() == false && hashcode.equals(readHash) == false) {
				// Config가 수동으로 수정된 상황이다
				bChangedExternally = true;
				log.warn("Config.json is changed. watch out!!");
			}
			jsonobject = JsonParser.parseString(textJson).getAsJsonObject();
		} catch (Exception e) {
			log.trace("GlobalConfig.Load : {}", e.getMessage(), e);
			return false;
		}

		// A malformed record, e.g. a "lastupdated" in another format, makes Load return false.
		try {
			return fromJson(jsonobject, false);
		} catch (Exception e) {
			log.trace("GlobalConfig.Load : {}", e.getMessage(), e);
			return false;
		}
	}


	// String
	// default 값 구분이 없는 type 함수들
	public boolean setString(String key, String value) { return setValue(key, value, ConfigItemType.typeString, NOVALUE, ""); }
	public boolean setString(String key, String value, String defvalue) { return setValue(key, value, ConfigItemType.typeString, defvalue, ""); }
	public boolean setString(String key, String value, String defvalue, String description) { return setValue(key, value, ConfigItemType.typeString, defvalue, description); }
	/**
	 * Uses the stored value only, never the stored default. It returns the caller's default for a
	 * missing key, a non-string tag, or a blank value. A stored "" therefore yields defvalue here.
	 */
	public String getString(String key, String defvalue) {
		String value = getValue(key);
		if (value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;
		if (getType(key) != ConfigItemType.typeString) return defvalue;
		if (value.isBlank()) return defvalue;
		return value;
	}
	/**
	 * Returns null for a missing key or a non-string tag, since getType reports typeUnknown for
	 * missing keys. Otherwise it returns the value, or the stored default when the value is
	 * NOVALUE. Unlike the two-argument form, a stored "" is returned as "".
	 */
	public String getString(String key) { 
		if (getType(key) != ConfigItemType.typeString) return null;
		String value = getValueOrDefault(key);
		if (value.equals(NOVALUE) || value.equals(NOTFOUND)) return null;
		return value;
	}
	/**
	 * Returns the registered default text, or null when the key is not a string item or has no
	 * default.
	 */
	public String getStringDefault(String key) {
		if (getType(key) != ConfigItemType.typeString) return null;
		String value = getDefault(key);
		if (value.equals(NOVALUE) || value.equals(NOTFOUND)) return null;
		return value;
	}

	/**
	 * Maps each direct child's key to its raw value, with no type check and NOVALUE passed through
	 * as is. A missing path or blank key gives an empty map. Children whose keys are identical
	 * overwrite each other in the map.
	 */
	public Map<String, String> getStringMap(String key) {
	    Map<String, String> result = new HashMap<>();

	    String[] keys = parseKey(key);
	    if (keys == null) return result;

	    TreeItem<ConfigItem> parent = rootItem;
	    for (String pathKey : keys) {
	        FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
	        if (found == null || found.isEmpty()) return result;
	        parent = found.getFirst();
	    }

	    if (parent == null) return result;

	    ObservableList<TreeItem<ConfigItem>> children = parent.getChildren();
	    for (TreeItem<ConfigItem> child : children) {

	        ConfigItem ci = child.getValue();
	        if (ci == null || ci.isKeyInvalid()) continue;
	        result.put(ci.key, ci.value);
	    }
	    return result;
	}

	// boolean
	// default 값 구분이 없는 type 함수들
	public boolean setBoolean(String key, boolean value) { return setValue(key, value ? "TRUE" : "FALSE", ConfigItemType.typeBoolean, NOVALUE, ""); }
	public boolean setBoolean(String key, boolean value, boolean defvalue) { return setValue(key, value ? "TRUE" : "FALSE", ConfigItemType.typeBoolean, defvalue ? "TRUE" : "FALSE", ""); }
	public boolean setBoolean(String key, boolean value, boolean defvalue, String description) { return setValue(key, value ? "TRUE" : "FALSE", ConfigItemType.typeBoolean, defvalue ? "TRUE" : "FALSE", description); }
	// default 값이 있는 type 함수들
	public boolean getBoolean(String key, boolean defvalue) { 
		String value = getValue(key);
		if (value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;
		if (getType(key) != ConfigItemType.typeBoolean) return defvalue;
		return value.compareToIgnoreCase("TRUE") == 0;
	}

	// Integer
	// default 값 구분이 없는 type 함수들
	public boolean setInt(String key, int value) { return setValue(key, Integer.toString(value), ConfigItemType.typeInt, NOVALUE, ""); }
	public boolean setInt(String key, int value, int defvalue) { return setValue(key, Integer.toString(value), ConfigItemType.typeInt, Integer.toString(defvalue), ""); }
	public boolean setInt(String key, int value, int defvalue, String description) { return setValue(key, Integer.toString(value), ConfigItemType.typeInt, Integer.toString(defvalue), description); }
	// default 값이 있는 type 함수들
	public int getInt(String key, int defvalue) { 
		String value = getValue(key);
		if (value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;
		if (getType(key) != ConfigItemType.typeInt) return defvalue;
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defvalue;
		}
	}

	// double
	// default 값 구분이 없는 type 함수들
	public boolean setDouble(String key, double value) { return setValue(key, Double.toString(value), ConfigItemType.typeDouble, NOVALUE, ""); }
	public boolean setDouble(String key, double value, double defvalue) { return setValue(key, Double.toString(value), ConfigItemType.typeDouble, Double.toString(defvalue), ""); }
	public boolean setDouble(String key, double value, double defvalue, String description) { return setValue(key, Double.toString(value), ConfigItemType.typeDouble, Double.toString(defvalue), description); }
	// default 값이 있는 type 함수들
	public double getDouble(String key, double defvalue) { 
		String value = getValue(key);
		if (value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;
		if (getType(key) != ConfigItemType.typeDouble) return defvalue;
		try {
			return NumberUtil.safeCastDouble(value);
		} catch (Exception e) {
			return defvalue;
		}
	}

	// Font
	private String font2str(Font value) {
		if (value == null) return "";
		StringJoiner sj = new StringJoiner(","); 
		sj.add(value.getFamily());
		sj.add(value.getName());
		sj.add(value.getStyle());
		sj.add(Double.toString(value.getSize()));
		return sj.toString();
	}
	/**
	 * Only the family (field 0), style (field 2) and size (field 3) are used; the name field is
	 * ignored. Both weight and posture are first looked up from the whole style text, and a lookup
	 * that matches nothing yields null. A null or blank text, a wrong field count or any exception
	 * gives Font.getDefault().
	 */
	private Font str2font(String value) {
		// conversion string to font
		if (value == null || value.isBlank()) {
			log.trace("str2font failed. {}", value);
			return Font.getDefault();
		}
		String[] fontitems = value.split(",");
		if (fontitems.length != 4) {
			log.trace("str2font failed. {}", value);
			return Font.getDefault();
		}
		try {
			FontWeight weight = FontWeight.findByName(fontitems[2]);
			FontPosture posture = FontPosture.findByName(fontitems[2]);
			// A combined style such as "Bold Italic" is split into weight and posture.
			String style = fontitems[2].trim();
			// Example: for "Bold Italic", neither whole-text lookup matches. The space at index 4
			// splits it, so "Italic" supplies the posture and "Bold" the weight.
			int sp = style.lastIndexOf(' ');
			if (posture == null && sp > 0) {
				posture = FontPosture.findByName(style.substring(sp + 1));
				if (weight == null && posture != null) weight = FontWeight.findByName(style.substring(0, sp).trim());
			}
			return Font.font(fontitems[0], weight, posture, NumberUtil.safeCastDouble(fontitems[3]));
		} catch (Exception e) {
			log.trace("str2font failed. {}", value, e);
			return Font.getDefault();
		}
	}
	// default 값 구분이 없는 type 함수들
	public boolean setFont(String key, Font value) { return setValue(key, font2str(value), ConfigItemType.typeFont, NOVALUE, ""); }
	public boolean setFont(String key, Font value, Font defvalue) { return setValue(key, font2str(value), ConfigItemType.typeFont, font2str(defvalue), ""); }
	public boolean setFont(String key, Font value, Font defvalue, String description) { return setValue(key, font2str(value), ConfigItemType.typeFont, font2str(defvalue), description); }
	// default 값이 있는 type 함수들
	public Font getFont(String key) { 
		String value = getValue(key);
		if (value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return Font.getDefault();
		if (getType(key) != ConfigItemType.typeFont) return Font.getDefault();
		return str2font(value);
	}
	public Font getFontDefault(String key) { 
		String value = getDefault(key);
		if (value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return Font.getDefault();
		if (getType(key) != ConfigItemType.typeFont) return Font.getDefault();
		return str2font(value);
	}

	// Color
	private String color2str(Color value) {
		if (value == null) return "";
		StringJoiner sj = new StringJoiner(",");
		sj.add(Double.toString(value.getRed()));
		sj.add(Double.toString(value.getGreen()));
		sj.add(Double.toString(value.getBlue()));
		sj.add(Double.toString(value.getOpacity()));
		return sj.toString();
	}
	/**
	 * Returns null for blank text or a field count other than four. The Color constructor throws
	 * for a component outside 0 to 1, which is caught and also yields null.
	 */
	private Color str2color(String value) {
		// conversion string to color
		if (value == null || value.isBlank()) {
			log.trace("str2color failed. {}", value);
			return null;
		}
		String[] coloritems = value.split(",");
		if (coloritems.length != 4) {
			log.trace("str2color failed. {}", value);
			return null;
		}
		try {
			return new Color(NumberUtil.safeCastDouble(coloritems[0]),
							NumberUtil.safeCastDouble(coloritems[1]),
							NumberUtil.safeCastDouble(coloritems[2]),
							NumberUtil.safeCastDouble(coloritems[3]));
		} catch (Exception e) {
			log.trace("str2color failed. {}", value, e);
			return null;
		}
	}
	// default 값 구분이 없는 type 함수들
	public boolean setColor(String key, Color value) { return setValue(key, color2str(value), ConfigItemType.typeColor, NOVALUE, ""); }
	public boolean setColor(String key, Color value, Color defvalue) { return setValue(key, color2str(value), ConfigItemType.typeColor, color2str(defvalue), ""); }
	public boolean setColor(String key, Color value, Color defvalue, String description) { return setValue(key, color2str(value), ConfigItemType.typeColor, color2str(defvalue), description); }
	// default 값이 있는 type 함수들
	public Color getColor(String key, Color defvalue) { 
		String value = getValue(key);
		if (value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;
		if (getType(key) != ConfigItemType.typeColor) return defvalue;
		try {
			Color col = str2color(value);
			if (col != null) return col;
			else return defvalue;
		} catch (Exception e) {
			return defvalue;
		}
	}
	public Color getColorDefault(String key, Color defvalue) { 
		String value = getDefault(key);
		if (value == null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;
		if (getType(key) != ConfigItemType.typeColor) return defvalue;
		try {
			Color col = str2color(value);
			if (col != null) return col;
			else return defvalue;
		} catch (Exception e) {
			return defvalue;
		}
	}

	public String convertUrl(String input) {
		if (input == null) return "";

		if (input.length() < 5) return input;

		String strUrlLeft5 = input.substring(0, 5).toLowerCase();

		if (input.startsWith("\""))
		{
			return input.replaceAll("\"", "");
		}

		if (input.endsWith("/")) input = input.substring(0, input.length() - 1);
		// Drops everything through the first "//", so any scheme prefix is discarded here and
		// rebuilt below.
		if (input.contains("//")) input = input.substring(input.indexOf("//") + 2);
		String urlChk = input.replaceAll("[^0-9.]", "");
		// Without a ':' the port 7393 is added. A numeric input is reduced to its digits and dots,
		// dropping any path after the host; a host name containing letters is kept as given.
		if (input.contains(":") == false && urlChk.contains("..") == false) input = (input.matches(".*[A-Za-z].*") ? input : urlChk) + ":7393";
		if (strUrlLeft5.equals("https") == true) input = "https://" + input;
		else input = "http://" + input;

		log.trace("strUrlMain: {}", input);
		return input;
	}

	/**
	 * The fallbacks match the defaults registered in initDefault, so an unset or mistyped key
	 * still yields a full 1920x1080 area from the origin.
	 */
	public Rectangle2D getOCRAreaPatinetID() {
		// get value
		int x = getInt("mView/ocr/capture/pid/x", 0);
		int y = getInt("mView/ocr/capture/pid/y", 0);
		int width = getInt("mView/ocr/capture/pid/w", 1920);
		int height = getInt("mView/ocr/capture/pid/h", 1080);
		log.trace("get PID OCR area : x{},y{} ~ w{},h{}", x, y, width, height);
		return new Rectangle2D(x, y, width, height);
	}

	/**
	 * Rejects a zero or negative width or height. The (int) casts truncate toward zero, so 10.7 is
	 * stored as 10. The values stay in memory until the next Save.
	 */
	public void setOCRAreaPatinetID(Rectangle2D rc) {
		if (rc.getWidth() <= 0 || rc.getHeight() <= 0) return;
		// set value
		setInt("mView/ocr/capture/pid/x", (int)rc.getMinX());
		setInt("mView/ocr/capture/pid/y", (int)rc.getMinY());
		setInt("mView/ocr/capture/pid/w", (int)rc.getWidth());
		setInt("mView/ocr/capture/pid/h", (int)rc.getHeight());
		log.trace("set PID OCR area : x{},y{} ~ w{},h{}", (int)rc.getMinX(), (int)rc.getMinY(), (int)rc.getWidth(), (int)rc.getHeight());
	}

	/**
	 * These dob keys are not registered in initDefault. Until a setter creates them, the lookups
	 * return the fallbacks given here, and setInt then creates them with no default.
	 */
	public Rectangle2D getOCRAreaPatinetDOB() {
		// get value
		int x = getInt("mView/ocr/capture/dob/x", 0);
		int y = getInt("mView/ocr/capture/dob/y", 0);
		int width = getInt("mView/ocr/capture/dob/w", 1920);
		int height = getInt("mView/ocr/capture/dob/h", 1080);
		log.trace("get PatientDOB OCR area : x{},y{} ~ w{},h{}", x, y, width, height);
		return new Rectangle2D(x, y, width, height);
	}

	/**
	 * Same rules as the patient ID setter: a non-positive size is ignored and coordinates are
	 * truncated to int.
	 */
	public void setOCRAreaPatinetDOB(Rectangle2D rc) {
		if (rc.getWidth() <= 0 || rc.getHeight() <= 0) return;
		// set value
		setInt("mView/ocr/capture/dob/x", (int)rc.getMinX());
		setInt("mView/ocr/capture/dob/y", (int)rc.getMinY());
		setInt("mView/ocr/capture/dob/w", (int)rc.getWidth());
		setInt("mView/ocr/capture/dob/h", (int)rc.getHeight());
		log.trace("set PatientDOB OCR area : x{},y{} ~ w{},h{}", (int)rc.getMinX(), (int)rc.getMinY(), (int)rc.getWidth(), (int)rc.getHeight());
	}

	/**
	 * Reads the bodypart keys registered in initDefault, with the same fallbacks as their
	 * defaults.
	 */
	public Rectangle2D getOCRAreaBodypart() {
		// get value
		int x = getInt("mView/ocr/capture/bodypart/x", 0);
		int y = getInt("mView/ocr/capture/bodypart/y", 0);
		int width = getInt("mView/ocr/capture/bodypart/w", 1920);
		int height = getInt("mView/ocr/capture/bodypart/h", 1080);
		log.trace("get Bodypart OCR area : x{},y{} ~ w{},h{}", x, y, width, height);
		return new Rectangle2D(x, y, width, height);
	}

	public void setOCRAreaBodypart(Rectangle2D rc) {
		if (rc.getWidth() <= 0 || rc.getHeight() <= 0) return;
		// set value
		setInt("mView/ocr/capture/bodypart/x", (int)rc.getMinX());
		setInt("mView/ocr/capture/bodypart/y", (int)rc.getMinY());
		setInt("mView/ocr/capture/bodypart/w", (int)rc.getWidth());
		setInt("mView/ocr/capture/bodypart/h", (int)rc.getHeight());
		log.trace("set Bodypart OCR area : x{},y{} ~ w{},h{}", (int)rc.getMinX(), (int)rc.getMinY(), (int)rc.getWidth(), (int)rc.getHeight());
	}

	/**
	 * The prefix test is case-insensitive because the value is upper-cased first. "DICOMDIR;" does
	 * not start with "DIR;", so this method and isLastOpenDataDICOMDir never both return true.
	 */
	public boolean isLastOpenDataDir() {
		String lastOpenData = getString("mView/lastloaded");
		if (lastOpenData.isBlank() == false && lastOpenData.toUpperCase().startsWith("DIR;") == true) {
			return true;
		}
		return false;
	}
	public boolean isLastOpenDataFiles() {
		String lastOpenData = getString("mView/lastloaded");
		if (lastOpenData.isBlank() == false && lastOpenData.toUpperCase().startsWith("FILE;") == true) {
			return true;
		}
		return false;
	}
	public boolean isLastOpenDataDICOMDir() {
		String lastOpenData = getString("mView/lastloaded");
		if (lastOpenData.isBlank() == false && lastOpenData.toUpperCase().startsWith("DICOMDIR;") == true) {
			return true;
		}
		return false;
	}

	/**
	 * With bChangeDuration, it stores the duration name only when it differs, ignoring case, from
	 * getStudyDateComboString; no date range is written. Otherwise it compares from and to with
	 * the stored range and, on any difference, writes "from~to" with an empty side for null, e.g.
	 * "yyyy-MM-dd~". Either write is followed by Save(null) and returns true. Returns false when
	 * nothing changed.
	 */
	public boolean updateStudyDate(LocalDate from, LocalDate to, String duration, boolean bChangeDuration) {
		boolean bchange = false;
		String studyduration = getStudyDateComboString();
		Pair<LocalDate, LocalDate> studydates = getStudyDate();
		log.trace("updateStudyDate - {} -> {}, {}", from, to, studyduration);

		if (bChangeDuration) {
			// A stored date range reports its combo string as "All". Passing "All" while a range
			// is stored therefore counts as no change and leaves the range in place.
			if (duration.compareToIgnoreCase(studyduration) != 0) {
				studyduration = duration;
				from = null;
				to = null;
				setString("mView/search/fromto", studyduration);
				Save(null);
				return true;
			}
		}
		else {
			// True when exactly one side is null, or when both are set and differ. Two nulls, or
			// two equal dates, leave the start unchanged.
			if ((from != null || studydates.getK() != null) && (from == null || studydates.getK() == null || from.isEqual(studydates.getK()) == false)) {
				studydates.setK(from);
				studyduration = "All";
				duration = "All";
				bchange = true;
			}
			if ((to != null || studydates.getV() != null) && (to == null || studydates.getV() == null || to.isEqual(studydates.getV()) == false)) {
				studydates.setV(to);
				studyduration = "All";
				duration = "All";
				bchange = true;
			}
		}
		log.trace("updateStudyDate  Changed {}  {} - {}", bchange, studydates.getK(), studydates.getV());

		if (bchange) {
			String strFrom = "", strTo = "";
			if (from != null) strFrom = from.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			if (to != null) strTo = to.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			log.trace("setStudyDate from {} - {}", strFrom, strTo);
			setString("mView/search/fromto", strFrom + "~" + strTo);
			Save(null);
			return true;
		}
		else {
			return false;
		}
	}
	// Study Date 저장 문자열이 Today, 1 Week 등의 기간 이름이면 그 이름을 반환하고
	// 그 외(yyyy-MM-dd~yyyy-MM-dd 형식 등)에는 All을 반환한다
	public String getStudyDateComboString() {
		// Maps the stored text back to a combo name ignoring case, so "1 week" returns "1 Week". A
		// date range, blank text or unknown text returns "All".
		String strValue = getString("mView/search/fromto");
		if (strValue.isBlank() || strValue.compareTo(NOTFOUND) == 0 || strValue.compareTo(NOVALUE) == 0) return "All";
		if (strValue.compareToIgnoreCase("Today") == 0) return "Today";
		else if (strValue.compareToIgnoreCase("1 Week") == 0) return "1 Week";
		else if (strValue.compareToIgnoreCase("2 Week") == 0) return "2 Week";
		else if (strValue.compareToIgnoreCase("1 Month") == 0) return "1 Month";
		else if (strValue.compareToIgnoreCase("3 Month") == 0) return "3 Month";
		else if (strValue.compareToIgnoreCase("6 Month") == 0) return "6 Month";
		else if (strValue.compareToIgnoreCase("1 Year") == 0) return "1 Year";
		else if (strValue.compareToIgnoreCase("2 Year") == 0) return "2 Year";
		else if (strValue.compareToIgnoreCase("3 Year") == 0) return "3 Year";
		else return "All";
	}
	/**
	 * A named duration yields a range ending today: "Today" gives today twice, and "1 Month"
	 * subtracts one calendar month via Calendar. The limit -1 keeps empty sides, so "~" splits
	 * into two parts, and each side that fails to parse becomes null. Unknown text without '~'
	 * also gives two nulls.
	 */
	public Pair<LocalDate, LocalDate> getStudyDate() {
		LocalDate from = null;
		LocalDate to = null;
		String strValue = getString("mView/search/fromto");
		if (strValue.isBlank() || strValue.compareTo(NOTFOUND) == 0 || strValue.compareTo(NOVALUE) == 0) return new Pair<>(from, to);
		String[] strValues = strValue.split("~", -1);
		if (strValues.length != 2) {
			Calendar calsd = Calendar.getInstance();
			LocalDate ldtsd = LocalDate.now();
			if (strValue.compareToIgnoreCase("Today") == 0) return new Pair<>(ldtsd, ldtsd);
			else if (strValue.compareToIgnoreCase("1 Week") == 0) {
				calsd.add(Calendar.DAY_OF_MONTH, -7);
				return new Pair<>(DateUtil.dateToLocalDate(calsd.getTime()), ldtsd);
			}
			else if (strValue.compareToIgnoreCase("2 Week") == 0) {
				calsd.add(Calendar.DAY_OF_MONTH, -14);
				return new Pair<>(DateUtil.dateToLocalDate(calsd.getTime()), ldtsd);
			}
			else if (strValue.compareToIgnoreCase("1 Month") == 0) {
				calsd.add(Calendar.MONTH, -1);
				return new Pair<>(DateUtil.dateToLocalDate(calsd.getTime()), ldtsd);
			}
			else if (strValue.compareToIgnoreCase("3 Month") == 0) {
				calsd.add(Calendar.MONTH, -3);
				return new Pair<>(DateUtil.dateToLocalDate(calsd.getTime()), ldtsd);
			}
			else if (strValue.compareToIgnoreCase("6 Month") == 0) {
				calsd.add(Calendar.MONTH, -6);
				return new Pair<>(DateUtil.dateToLocalDate(calsd.getTime()), ldtsd);
			}
			else if (strValue.compareToIgnoreCase("1 Year") == 0) {
				calsd.add(Calendar.YEAR, -1);
				return new Pair<>(DateUtil.dateToLocalDate(calsd.getTime()), ldtsd);
			}
			else if (strValue.compareToIgnoreCase("2 Year") == 0) {
				calsd.add(Calendar.YEAR, -2);
				return new Pair<>(DateUtil.dateToLocalDate(calsd.getTime()), ldtsd);
			}
			else if (strValue.compareToIgnoreCase("3 Year") == 0) {
				calsd.add(Calendar.YEAR, -3);
				return new Pair<>(DateUtil.dateToLocalDate(calsd.getTime()), ldtsd);
			}
			else return new Pair<>(from, to);
		}
		try {
			from = LocalDate.parse(strValues[0], DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		} catch (Exception e) {
			from = null;
		}
		try {
			to = LocalDate.parse(strValues[1], DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		} catch (Exception e) {
			to = null;
		}
		log.trace("getStudyDate {} - {}", from, to);
		return new Pair<>(from, to);
	}

	// class 내부에서만 사용할 함수들
	protected void readVersionInfo() {
		log.trace("readVersionInfo");
		// 맨 먼저 Manifest로부터 버전 정보를 읽는다
		Class<Config> clazz = Config.class;
		String className = clazz.getSimpleName() + ".class";
		String classPath = Objects.requireNonNull(clazz.getResource(className)).toString();
		if (!classPath.startsWith("jar")) {
			// Class path is not Jar file
			// temporary use the properties
			readVersionInfo_properties();
			return;
		}

		// 상대 경로 URI 참조 (공백 및 특수문자 처리를 위해)
		String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
		try {
			Manifest manifest = new Manifest(new URI(manifestPath).toURL().openStream());
			Attributes attr = manifest.getMainAttributes();
			version = String.format("%s.%s.%s.%s", attr.getValue("version_major1"), attr.getValue("version_major2"), attr.getValue("version_minor1"), attr.getValue("version_minor2"));
			version_patch = attr.getValue("version_patch");
			builddatetime = attr.getValue("build_datetime");
			version_description = attr.getValue("version_description");
			log.info("read version from manifest");
			log.info("Version : {}", version);
			log.info("Patch : {}", version_patch);
			log.info("Build date : {}", builddatetime);
		} catch (Exception e) {
			// Manifest를 읽지 못했을 경우 properties 파일에서 버전 정보를 읽는다
			log.trace("readVersionInfo : read Manifest failed", e);
			readVersionInfo_properties();
		}
	}

	protected boolean readVersionInfo_properties() {
		String pathProperties = "version_info.properties";
		if (!FileUtil.fileExists(pathProperties)) {
			pathProperties = "../build/version_info.properties";
		}
        if (!FileUtil.fileExists(pathProperties)) {
			version = "0.0.0.0";
			builddatetime = "unknown";
			version_description = "";
            return false;
        }

		try (InputStream input = new FileInputStream(pathProperties)) {
            Properties prop = new Properties();
            prop.load(input);
            version = String.format("%s.%s.%s.%s", prop.getProperty("version.major1"), prop.getProperty("version.major2"), prop.getProperty("version.minor1"), prop.getProperty("version.minor2"));
            version_patch = prop.getProperty("version.patch");
   		    builddatetime = prop.getProperty("build.datetime");
   		    version_description = prop.getProperty("version.description");
			log.info("java version : {}", System.getProperty("java.version"));
			log.info("read version from properties");
			log.info("Version : {}", version);
			log.info("Patch : {}", version_patch);
			log.info("Build date : {}", builddatetime);
			log.info("Description : {}", version_description);
        } catch (IOException e) {
			log.trace("readVersionInfo failed", e);
			version = "0.0.0.0";
			builddatetime = "unknown";
			version_description = "";
			return false;
        }

        return true;
	}

	/**
	 * Finds the HCS file with the same directory rules as ReadHash and WriteHash, trying the
	 * primary file name and then the fallback one. Every line is scanned, so the last parsable
	 * "Installation Date and Time=" line wins. A line whose value itself contains '=' splits into
	 * more than two parts and is skipped. Without a usable file, installdate is the current time.
	 */
	protected void readInstallDate() {

        Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();
		if (parentPath != null && (parentPath.endsWith("plugin") == true && parentPath.getParent() != null)) {
			currentPath = parentPath.getParent();
		}
        parentPath = currentPath.getParent();
        if (parentPath != null && parentPath.endsWith("mViewSystems") == true) {
            currentPath = Paths.get(parentPath.toString(), "build\\\\Release");
        }

		String strHCSpath = currentPath.toAbsolutePath() + "\\mview.hcs";
		File f = new File(strHCSpath);
		if (f.exists() == false) {
			// mview.hcs 파일은 삭제된 후이거나 처음부터 없는 상태였다. 현재 가동 중인 프로그램이 mview인지 BUS인지 알 수 없다
			// 그 경우 busreport.hcs 파일을 찾아서 읽는 형태로 하다
			log.trace("read mView HCS file failed. file is not exist '{}'. TRY read BUSReport HCS file", strHCSpath);
			strHCSpath = currentPath.toAbsolutePath() + "\\busreport.hcs";
			f = new File(strHCSpath);
			if (f.exists() == false) {
				log.trace("read BUSReport HCS file failed. file is not exist '{}'", strHCSpath);
				installdate = LocalDateTime.now();
				return;
			}
		}

		String strDate = "";
		try (BufferedReader br = new BufferedReader(new FileReader(strHCSpath)))
        {
            String line;
			while ((line = br.readLine()) != null)
            {
                if (line.startsWith("Installation Date and Time=") == false) continue;
				String[] substr = line.split("=");
				if (substr == null || substr.length != 2) continue;
				strDate = substr[1];
				try {
					installdate = LocalDateTime.parse(strDate, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
				} catch (Exception e) {
					// ignored
				}
			}
        } catch (Exception e)
        {
			log.trace("read HCS file failed. file = {}", strHCSpath, e);
			installdate = LocalDateTime.now();
        }

	}

	/**
	 * Formats each byte as two hex digits and upper-cases the result. The & 0xff stops sign
	 * extension, so byte -1 becomes "FF" rather than a longer form. An MD5 digest of 16 bytes
	 * gives 32 characters. Null or empty input gives "".
	 */
	private String convertHex2Str(byte[] hexdata)
    {
        StringBuilder sb = new StringBuilder();
        if (hexdata == null)
        {
            return "";
        }
        else if (hexdata.length == 0)
        {
            return "";
        }
        else
        {
            for (byte hex : hexdata)
            {
                sb.append(String.format("%02x", hex & 0xff));
            }

            return sb.toString().toUpperCase();
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the upper-case hex
     * digest, or "" if the digest cannot be created.
     */
    protected String MakeHash(String data)
    {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data.getBytes());
			byte[] digest = md.digest();
			return convertHex2Str(digest);
		} catch (Exception e) {
			log.trace("MakeHash failed", e);
			return "";
		}
    }

    /**
     * Returns the text after '=' on the first "config.json hash=" line with exactly one '='. It
     * returns "" when neither HCS file exists or no such line is found, and Load reads "" as no
     * recorded hash.
     */
    protected String ReadHash()
    {

        Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();
		if (parentPath != null && (parentPath.endsWith("plugin") == true && parentPath.getParent() != null)) {
			currentPath = parentPath.getParent();
		}
        parentPath = currentPath.getParent();
        if (parentPath != null && parentPath.endsWith("mViewSystems") == true) {
            currentPath = Paths.get(parentPath.toString(), "build\\\\Release");
        }

		String strHCSpath = currentPath.toAbsolutePath() + "\\mview.hcs";
		File f = new File(strHCSpath);
		if (f.exists() == false) {
			// mview.hcs 파일은 삭제된 후이거나 처음부터 없는 상태였다. 현재 가동 중인 프로그램이 mview인지 BUS인지 알 수 없다
			// 그 경우 busreport.hcs 파일을 찾아서 읽는 형태로 하다
			log.trace("read mView HCS file failed. file is not exist '{}'. TRY read BUSReport HCS file", strHCSpath);
			strHCSpath = currentPath.toAbsolutePath() + "\\busreport.hcs";
			f = new File(strHCSpath);
			if (f.exists() == false) {
				log.trace("read BUSReport HCS file failed. file is not exist '{}'", strHCSpath);
				return "";
			}
		}

		String line;
		try (BufferedReader br = new BufferedReader(new FileReader(strHCSpath)))
        {
			while ((line = br.readLine()) != null)
        	{
                if (line.isBlank() == true || line.startsWith("config.json hash=") == false) continue;
				if (line == null) continue;
				String[] substr = line.split("=");
				if (substr == null || substr.length != 2) continue;
				return substr[1];
			}
        } catch (Exception e)
        {
			log.trace("read HCS file failed. file = {}", strHCSpath, e);
        }

		return "";
    }

    /**
     * Never creates an HCS file; it returns false when neither exists. Every existing hash line is
     * replaced, or one line is appended when none is present. The whole file is then rewritten as
     * UTF-8.
     */
    protected boolean WriteHash(String hash)
    {

        List<String> newLines = new ArrayList<>();
        Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();
		if (parentPath != null && (parentPath.endsWith("plugin") == true && parentPath.getParent() != null)) {
			currentPath = parentPath.getParent();
		}
        parentPath = currentPath.getParent();
        if (parentPath != null && parentPath.endsWith("mViewSystems") == true) {
            currentPath = Paths.get(parentPath.toString(), "build\\\\Release");
        }

		String strHCSpath = currentPath.toAbsolutePath() + "\\mview.hcs";
		File f = new File(strHCSpath);
		if (f.exists() == false) {
			// mview.hcs 파일은 삭제된 후이거나 처음부터 없는 상태였다. 현재 가동 중인 프로그램이 mview인지 BUS인지 알 수 없다
			// 그 경우 busreport.hcs 파일을 찾아서 읽는 형태로 하다
			log.trace("read mView HCS file failed. file is not exist '{}'. TRY read BUSReport HCS file", strHCSpath);
			strHCSpath = currentPath.toAbsolutePath() + "\\busreport.hcs";
			f = new File(strHCSpath);
			if (f.exists() == false) {
				log.trace("read BUSReport HCS file failed. file is not exist '{}'", strHCSpath);
				return false;
			}
		}

		try
        {
			boolean bChange = false;
            Path pathHCS = Paths.get(strHCSpath);
            for (String line : Files.readAllLines(pathHCS, StandardCharsets.UTF_8))
            {
                if (line.startsWith("config.json hash=") == true)
                {
					bChange = true;
					newLines.add(String.format("config.json hash=%s", hash));
				}
                else
                {
					newLines.add(line);
				}
            }

            if (bChange == false)
            {
				newLines.add(String.format("config.json hash=%s", hash));
			}
            Files.write(pathHCS, newLines, StandardCharsets.UTF_8);
			return true;
		} catch (Exception e)
        {
			log.trace("read & write HCS file failed. file = {}", strHCSpath, e);
			return false;
		}
	}

	// key를 검색하기 위한 Register Matcher
	protected static class KeyMatcher implements Predicate<TreeItem<ConfigItem>> {

		private final String key;

		public KeyMatcher(String key) {
			// Trimming once here means each test call trims only the item's key. A null key makes
			// trim throw, so a KeyMatcher cannot be built for null.
			this.key = key.trim();  // 미리 trim 처리
		}

		@Override
		public boolean test(TreeItem<ConfigItem> item) {
			if (item == null || item.getValue() == null) return false;
			if (this.key == null) return false;
			if (this.key.isEmpty()) return true;
			return this.key.equalsIgnoreCase(item.getValue().key.trim());
		}
	}

}

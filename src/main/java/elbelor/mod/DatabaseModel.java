/*
 * Holds one SQL Server connection and its settings, and also handles login, a translation request
 * and a bulk name update. connect() opens conn through DriverManager, and isConnected() and
 * close() check and release it. checkDB() and checMViewDB() test a server with a separate,
 * short-lived connection. mv_login_mongoDb() posts credentials through the shared loginCon
 * messenger, trying the v1 path first and the legacy path second. On success it stores the user
 * and a ReportArchiver in Global. updateKoreanNameFromDb() gathers name syllables, gets
 * translations with translateName(), and writes the results through the open conn.
 */
package elbelor.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.etc.AES128Util;
import elbelor.etc.Pair;
import elbelor.net.HttpPostMessenger;
import elbelor.net.NetUtil;
import elbelor.util.system.HardwareUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseModel {
	protected static Logger log = LoggerFactory.getLogger(DatabaseModel.class);
	/**
	 * Used only by connect(). DriverManager.setLoginTimeout applies to the whole JVM, so connect()
	 * sets it again before each attempt rather than relying on an earlier value.
	 */
	final int LOGIN_TIMEOUT_SECONDS = 7;

	protected String dbn;// database name
	protected String con;// database connection string
	protected String usr;// connect user id
	protected String pwd;// connect user pw

	/**
	 * Each initLoginConnection() call replaces this messenger, so the v1 and legacy login paths
	 * share it and each one points it at its own sub URL before posting.
	 */
	protected HttpPostMessenger loginCon = null;
	/**
	 * Set only by connect(). It is read by isConnected(), close(), the first step of checkDB() and
	 * updateKoreanName(). It stays null until connect() succeeds.
	 */
	protected Connection conn;

	public DatabaseModel() {
	}

	public DatabaseModel(String dbn, String con, String usr, String pwd) {
		this.dbn = dbn;
		this.con = con;
		this.usr = usr;
		this.pwd = pwd;
	}
	/**
	 * Strips semicolons, then double dashes, then the whole words SELECT, UPDATE and DELETE in any
	 * case, then trims. For example, "a;b--c Select x" becomes "abc  x", while "SELECTED" is kept
	 * because of the word boundaries. Null returns null. If a step throws, the text as changed so
	 * far is returned.
	 */
	protected static String validateSQLParam(String src) {
		if (src == null) {
			return null;
		}
		try {
			src = src.replace(";", "");
			src = src.replace("--", "");
			// Regex to remove SQL keywords specifically when whole words (case-insensitive)
			// This is a simplified approach and might need significant enhancement for robust security.
			// Using word boundaries (\b) to avoid removing parts of legitimate words.
			src = src.replaceAll("(?i)\\b(SELECT|UPDATE|DELETE)\\b", "");
			src = src.strip(); // Trim leading/trailing whitespace that might result from removals
		}
		catch (Exception e) {
			log.trace("validateSQLParam failed.", e);
		}
		return src;
	}

	public String getDbn() {
		return dbn;
	}

	public void setDbn(String dbn) {
		this.dbn = dbn;
	}

	public String getCon() {
		return con;
	}

	public void setCon(String con) {
		this.con = con;
	}

	public String getUsr() {
		return usr;
	}

	public void setUsr(String usr) {
		this.usr = usr;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public Connection getConn() {
		return conn;
	}

	/**
	 * Reports only whether conn exists and is not closed; it sends nothing to the server. Use
	 * checkDB() for a live test.
	 */
	public boolean isConnected() {
		if (conn != null) {
			try {
				if (conn.isClosed()) {
					return false;
				}
				else {
					return true;
				}
			}
			catch (SQLException e) {
				log.trace("db isConnected : {}", e.getMessage(), e);
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Returns true at once when already open, so repeated calls reuse conn. A driver or login
	 * failure is logged and returns false, leaving conn as it was.
	 */
	public boolean connect() {
		if (isConnected()) {
			log.trace("DatabaseModel.connect()... {} database is aleady connected!!!", dbn);
			return true;
		}

		log.trace("DatabaseModel.connect()... con={}, usr={}", con, usr);
		try {
			// load the mssql driver class explicitly
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			DriverManager.setLoginTimeout(LOGIN_TIMEOUT_SECONDS); // seconds
			conn = DriverManager.getConnection(con, usr, pwd);
			return true;
		}
		catch (ClassNotFoundException | SQLException e) {
			log.trace("db connection : {}", e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Closes conn but keeps the reference, so isConnected() returns false afterwards and a later
	 * connect() opens a new connection.
	 */
	public void close() {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		}
		catch (SQLException e) {
			log.trace("db close : {}", e.getMessage(), e);
		}
	}

	// =========================
	// 정적 메서드 (mPacs 전용)
	// =========================
	/**
	 * mView_mPacs 데이터베이스에 대한 좀 더 엄격한 상태 확인을 수행합니다.
	 * 단순 isValid()뿐만 아니라 SQL 쿼리 실행 및 사전 TCP 포트 연결 테스트를 포함합니다.
	 *
	 * @return 연결 성공 여부와 결과 메시지
	 */
	// mPacs.db는 따로 연결 관리가 없다. 따라서 임시로 생성하여 생존확인을 한다. Global의 상태와 동일하지 않을수 있음을 유의!!!
	public static Pair<Boolean, String> checMViewDB() {
		String dbcon = Config.getInstance().getString("mView/mviewserver/db/connect", "jdbc:sqlserver://192.168.0.202:1433;DatabaseName=mView_mPacs");
		String dbusr = Config.getInstance().getString("mView/mviewserver/db/user", "sa");
		String dbpwd = Config.getInstance().getString("mView/mviewserver/db/password", "<db-password>");

		// The config values are used when present, otherwise the literal defaults above. This
		// temporary model never calls connect(), so conn is null and checkDB() always goes to the
		// TCP probe and a fresh connection. The result is not stored anywhere.
		DatabaseModel dbmo = new DatabaseModel("MVIEW", dbcon, dbusr, dbpwd);
		return dbmo.checkDB();
	}

	/**
	 * 실패이유를 Pair로 반환하도록 확장한 버전
	 */
	public Pair<Boolean, String> checkDB() {
		// Tests the configured con, usr and pwd with a 5-second limit.
		return checkDB(con, usr, pwd, 5);
	}

	/**
	 * Checks in stages: reuse an open conn if it passes isValid(), else a raw TCP connect, else a
	 * fresh JDBC connection with timeouts added to the URL, then a SELECT 1. The returned message
	 * starts with OK, FAIL or UNREACHABLE. Only a failed TCP connect gives UNREACHABLE; a URL that
	 * cannot be parsed skips that stage.
	 */
	public Pair<Boolean, String> checkDB(String url, String user, String pass, int timeoutSec) {
		// 1) 기존 conn이 있다면 우선 isValid로 빠른 판정
		try {
			if (conn != null && !conn.isClosed()) {
				if (conn.isValid(timeoutSec)) {
					// A valid existing connection returns the probe result directly, so a failing
					// probe here does not fall back to a new connection.
					return runProbeQuery(conn, timeoutSec);
				}
				log.trace("checkDB: conn.isValid({}) = false, will retry with new connection", timeoutSec);
			}
		}
		catch (SQLException e) {
			log.trace("checkDB: isValid check failed: {}", e.getMessage(), e);
		}

		// 2) TCP 사전 프로브 (host:port만 뽑아 테스트)
		try {
			Pair<String, Integer> hp = parseHostPortFromSqlServerUrl(url);
			// The TCP connect waits up to 1200 ms no matter what timeoutSec is.
			boolean reachable = tcpProbe(hp.getK(), hp.getV(), 1200);
			if (!reachable) {
				return new Pair<>(false, "UNREACHABLE (tcp probe failed: " + hp.getK() + ":" + hp.getV() + ")");
			}
		}
		catch (Exception ex) {
			// 파싱 실패 등은 치명적 아님 → 다음 단계로 진행 (혹시 다른 포맷이면 보수적으로 통과시킴)
			log.trace("checkDB: tcpProbe skipped due to parse error: {}", ex.getMessage());
		}

		// 3) JDBC 재연결 시도: 타임아웃 옵션 부여
		String url2 = ensureParam(url, "loginTimeout", String.valueOf(Math.max(1, timeoutSec)));
		// With timeoutSec 5 this adds loginTimeout=5 and socketTimeout=7. With 0 it adds
		// loginTimeout=1 and socketTimeout=2, because of Math.max.
		url2 = ensureParam(url2, "socketTimeout", String.valueOf(Math.max(1, timeoutSec + 2)));
		// ensureParam keeps any value the URL already has, so an explicit encrypt setting in the
		// URL wins.
		url2 = ensureParam(url2, "encrypt", "true");

		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			DriverManager.setLoginTimeout(Math.max(1, timeoutSec));
			// The probe connection closes when this block exits; conn is not replaced or reopened.
			try (Connection probe = DriverManager.getConnection(url2, user, pass)) {
				if (!probe.isValid(timeoutSec)) {
					return new Pair<>(false, "FAIL (new connection invalid: isValid=false)");
				}
				// 4) 짧은 쿼리로 실제 쿼리 가능 여부 확인
				return runProbeQuery(probe, timeoutSec);
			}
		}
		catch (ClassNotFoundException e) {
			return new Pair<>(false, "FAIL (JDBC Driver not found: " + e.getMessage() + ")");
		}
		catch (SQLException e) {
			return new Pair<>(false, "FAIL (connect/query error: " + e.getMessage() + ")");
		}
	}

	/** 프로브 쿼리. 실패 시 원인 포함 메시지를 반환. */
	private Pair<Boolean, String> runProbeQuery(Connection c, int timeoutSec) {
		// The query timeout is at least 1 second. Success is any returned row, and the message
		// carries the integer it read.
		final String PROBE_SQL = "SELECT 1";
		try (Statement st = c.createStatement()) {
			st.setQueryTimeout(Math.max(1, timeoutSec));
			try (ResultSet rs = st.executeQuery(PROBE_SQL)) {
				if (rs.next()) {
					int v = rs.getInt(1);
					return new Pair<>(true, "OK (probe query: " + v + ")");
				}
				else {
					return new Pair<>(false, "FAIL (probe query returned no rows)");
				}
			}
		}
		catch (SQLException e) {
			log.trace("checkDB probe query failed: {}", e.getMessage(), e);
			return new Pair<>(false, "FAIL (probe query error: " + e.getMessage() + ")");
		}
	}

	/** jdbc:sqlserver://host:port;... 에서 host, port 추출 */
	private static Pair<String, Integer> parseHostPortFromSqlServerUrl(String url) {
		final String prefix = "jdbc:sqlserver://";
		String s = url.substring(prefix.length());             // host:port;...
		String hostPort = s.split(";", 2)[0];                  // host:port
		String[] hp = hostPort.split(":", 2);
		String host = hp[0].trim();
		// Without ":port" the port is 1433, and a non-numeric port throws NumberFormatException.
		int port = hp.length > 1 ? Integer.parseInt(hp[1].trim()) : 1433;
		return new Pair<>(host, port);
	}

	/** 간단 TCP 연결 테스트 */
	private static boolean tcpProbe(String host, int port, int timeoutMs) {
		// Any failure, including an unknown host or a timeout, counts as unreachable.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), timeoutMs);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/** 주어진 JDBC URL 세미콜론에 파라미터가 없으면 추가 */
	private static String ensureParam(String url, String key, String value) {
		// Compares case-insensitively and only matches the key after a semicolon, so
		// ";EnCrypt=false" blocks adding encrypt, but a key placed right after the host part is
		// not seen.
		if (url.toLowerCase().contains(";" + key.toLowerCase() + "=".toLowerCase())) {
			return url; // 이미 존재
		}
		return url + ";" + key + "=" + value;
	}
	
	// ===============================
	// 1. Public Entry Point
	// ===============================
	/**
	 * MongoDB 기반 로그인 처리. 우선 v1 엔드포인트를 시도하고 실패 시 legacy 버전으로 fallback
	 */
	public Pair<Boolean, String> mv_login_mongoDb(String id, String pw) {
		id = validateSQLParam(id);
		pw = validateSQLParam(pw);
		// Any false result from v1 leads to the legacy attempt, whether the cause was no
		// connection, an empty response or a missing field. The caller gets the legacy result in
		// that case.
		Pair<Boolean, String> result = mv_login_mongoDb_v1(id, pw);
		if (!result.getK()) {
			return mv_login_mongoDb_legacy(id, pw);
		}
		return result;
	}

	// ===============================
	// 2. Login Connection Utilities
	// ===============================

	/**
	 * 로그인 서버 연결 초기화
	 * @param strUrlSub 서브 URL (예: "v1/oauth/login" or "/login")
	 */
	protected void initLoginConnection(String strUrlSub) {
		Config cfg = Config.getInstance();
		String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect"));
		log.trace("initLoginConnection strUrl: {}", strUrl);
		initPostMessenger(strUrl, strUrlSub);
	}

	/**
	 * HTTP POST 메신저 초기화
	 */
	protected void initPostMessenger(String strUrlMain, String strUrlSub) {
		// A null or blank URL returns without touching loginCon, so any messenger from an earlier
		// call stays in place.
		if (strUrlMain == null || strUrlMain.isBlank()) {
			return;
		}

		loginCon = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrlMain, strUrlSub);

		if (loginCon == null) {
			return;
		}
		// Connect and read limits of 3000 are passed to the messenger.
		loginCon.setTimeout(3000, 3000);
	}

	// ===============================
	// 3. v1 로그인 구현
	// ===============================

	/**
	 * MongoDB 로그인 v1 구현 - 새 방식 /v1/oauth/login 사용
	 */
	protected Pair<Boolean, String> mv_login_mongoDb_v1(String id, String pw) {
		try {
			initLoginConnection("v1/oauth/login");

			// 요청 JSON 생성
			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("id", id);
			jsonReq.addProperty("password", pw);

			// 구분자 ","를 추가할 수 없어 ":"으로 구성
			String client_info = String.format("LocalHost:%s,MacAddress:%s,MotherboardSerialno:%s", //
					NetUtil.getlocalHost(), //
					NetUtil.getLocalMacAddress(), //
					HardwareUtil.getMotherboardSerialNumber());
			// The values are joined as label:value pairs separated by commas and sent as one
			// string.
			jsonReq.addProperty("client_info", client_info);
			log.trace("id: {} / client_info: {}", id, client_info);
			log.trace("jsonReq: {}", jsonReq.keySet());

			// 서버 요청
			if (loginCon == null || !loginCon.checkConnection()) {
				log.trace("DatabaseModel.mv_login_mongoDb(): " + "Retrieve failure.");
				return new Pair<>(false, "Connection failure for login");
			}

			JsonObject jsonResp = loginCon.requestPost(jsonReq).getResultAsJsonObject();
			log.trace("jsonResp: {}", jsonResp);
			if (jsonResp == null) {
				log.trace("DatabaseModel.mv_login_mongoDb(): " + "Retrieve failure.");
				return new Pair<>(false, "login failure.");
			}

			// JSON 파싱

			String strSessionId = jsonResp.get("sessionId").getAsString();
			// These four fields are required. A missing one throws when getAsString is called on
			// null, which the catch turns into a false result.
			String strRole = jsonResp.get("role").getAsString();
			String strName = jsonResp.get("name").getAsString();
			String strGroup = jsonResp.get("group").getAsString();

			// 인증서 DN 파싱 (v1 에서는 값이 평문으로 반환되어 복호화하지 않음)
			Map<String, String> mapDns = new HashMap<>();
			// A certificate that is not a JSON object is ignored, and mapDns stays empty.
			if (jsonResp.has("certificate")) {
				JsonElement cert = jsonResp.get("certificate");
				if (cert.isJsonObject()) {
					JsonObject dns = cert.getAsJsonObject();
					for (String key : dns.keySet()) {
						mapDns.put(key, dns.get(key).getAsString());
					}
				}
				log.trace("dns = {}", mapDns);
			}

			// 비밀번호 만료기간
			int pw_expiration = jsonResp.has("expiration") ? jsonResp.get("expiration").getAsInt() : 0;

			// 비밀번호 복호화
			AES128Util cryptUtil = new AES128Util(Global.getInstance().getAesIvKey());
			// The password sent to the server is the caller's value as filtered; this decodes that
			// same value to keep in UserModel, so the caller supplies it in the form AES128Util
			// decodes.
			String desuserPw = cryptUtil.aesDecode(pw);

			// UserModel 생성
			UserModel usr = new UserModel(strSessionId, id, desuserPw, strRole, strName, strGroup, mapDns, pw_expiration);

			// modified 날짜 처리(만료기간 체크용)
			if (jsonResp.has("expiration") && jsonResp.has("modified")) {
				int expirationDay = jsonResp.get("expiration").getAsInt();
				usr.set_pw_expiration(expirationDay);

				if (expirationDay > 0) {
					// 만료기간이 있는 경우에만 날짜 계산
					try {
						String strModified = jsonResp.get("modified").getAsString();
						DateTimeFormatter format = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
						// TODO 밀리초로직이 포함되면 읽다가 에러가 발생하는데 서버시간이 들어오면 확인이 필요함, 19자리로 잘라 처리
						LocalDateTime date = LocalDateTime.from(format.parse(strModified.substring(0, 19)));
						// Only the first 19 characters, date and time to the second, are parsed.
						// With expiration 90 the limit is the modified time plus 90 days. A parse
						// failure only skips this block, and login still succeeds.
						LocalDateTime limit = date.plusDays(expirationDay);
						usr.setExpirationDate(limit);

						log.trace("user modified : {}, {}", strModified, date);

						// An expired password still completes login; the flag on the user lets
						// later code react.
						if (limit.isBefore(LocalDateTime.now())) { // 기한초과 시에도 사용자 정보는 만들어 진다.
							log.trace("Password expired date : {}", limit);
							usr.set_pw_expired(true);
						}
					}
					catch (Exception e) {
						log.trace("calc expirationDay failed", e);
					}
				}
			}
			else {
				log.trace("jsonResp has no attribute : 'expiration' or 'modified'");
			}

			// Global is updated only after every step above succeeded; any exception returns false
			// first.
			Global.getInstance().setLoginUsr(usr);
			Global.getInstance().setReportArchiver(new ReportArchiver(strSessionId));
		}
		catch (Exception e) {
			log.trace("DatabaseModel.mv_login_mongoDb_v1(): " + "Getting JsonElement failure. : {}", e.getMessage(), e);
			return new Pair<>(false, "Failed to retrieve user information.");
		}

		return new Pair<>(true, "login succeed");
	}

	// ===============================
	// 4. Legacy 로그인 (v0)
	// ===============================

	/**
	 * MongoDB 로그인 v0 구현 - 기존 /login 방식
	 * @deprecated v1 대체 예정
	 */
	@Deprecated
	protected Pair<Boolean, String> mv_login_mongoDb_legacy(String id, String pw) {
		try {
			// Uses the "/login" sub URL with a leading slash, unlike v1, and sends no client_info.
			initLoginConnection("/login");

			// 요청 JSON 생성
			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("id", id);
			jsonReq.addProperty("password", pw);
			log.trace("id: {}", id);
			log.trace("jsonReq: {}", jsonReq.keySet());

			// 서버 요청
			if (loginCon == null || !loginCon.checkConnection()) {
				log.trace("DatabaseModel.mv_login_mongoDb(): " + "Retrieve failure.");
				return new Pair<>(false, "Connection failure for login");
			}

			JsonObject jsonResp = loginCon.requestPost(jsonReq).getResultAsJsonObject();
			log.trace("jsonResp: {}", jsonResp);
			if (jsonResp == null) {
				log.trace("DatabaseModel.mv_login_mongoDb(): " + "Retrieve failure.");
				return new Pair<>(false, "login failure.");
			}

			// JSON 파싱
			String strSessionId = jsonResp.get("sessionId").getAsString();
			String strRole = jsonResp.get("role").getAsString();
			String strName = jsonResp.get("name").getAsString();
			String strGroup = jsonResp.get("group").getAsString();

			// 인증서 DN 파싱
			Map<String, String> dns = new HashMap<>();
			if (jsonResp.has("certificate") && jsonResp.get("certificate").isJsonObject()) {
				// Unlike v1, each certificate value is decoded here. A value that fails to decode
				// is stored as an empty string rather than failing the login.
				AES128Util cryptUtil = new AES128Util(Global.getInstance().getAesIvKey());
				JsonObject jsonDns = jsonResp.get("certificate").getAsJsonObject();
				for (String key : jsonDns.keySet()) {
					String dnpw = jsonDns.get(key).getAsString();
					try {
						dnpw = cryptUtil.aesDecode(dnpw);
					}
					catch (Exception e) {
						log.trace("fillUsers_retrive password decoding failed.", e);
						dnpw = "";
					}
					dns.put(key, dnpw);
				}
			}

			// 비밀번호 복호화
			AES128Util cryptUtil = new AES128Util(Global.getInstance().getAesIvKey());
			String desuserPw = cryptUtil.aesDecode(pw);

			// UserModel 생성
			UserModel usr = new UserModel(strSessionId, id, desuserPw, strRole, strName, strGroup, dns, 0);
			// The password expiration is always 0 on this path, and no expiry date is computed.
			Global.getInstance().setLoginUsr(usr);

			Global.getInstance().setReportArchiver(new ReportArchiver(strSessionId));
		}
		catch (Exception e) {
			log.trace("DatabaseModel.mv_login_mongoDb_legacy(): " + "Getting JsonElement failure. : ", e);
			return new Pair<>(false, "Failed to retrieve user information.");
		}

		return new Pair<>(true, "login succeed");
	}

	/**
	 * Posts the syllables to "/translate" and puts each returned english/korean pair into trMap.
	 * It returns false for a null or empty list, or for an empty response. A response without
	 * "data" throws out of this method.
	 */
	protected boolean translateName(List<String> listSyllable, Map<String, String> trMap) {
		Config cfg = Config.getInstance();
		String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect"));
		HttpPostMessenger _iPostTranslate = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/translate");
		_iPostTranslate.setTimeout(3000, 3000);
		if (listSyllable == null || listSyllable.isEmpty()) {
			return false;
		}

		JsonObject jsonReq = new JsonObject();
		String strSpliter = ",";
		StringBuilder strSyllable = new StringBuilder(listSyllable.getFirst());
		for (int i = 1; i < listSyllable.size(); i++) {
			String syllable = listSyllable.get(i);

			strSyllable.append(strSpliter).append(syllable);
		}
		// For ["HONG","GIL"] this sends SyllableArray "HONG,GIL" with ArraySpliter ",".
		jsonReq.addProperty("SyllableArray", strSyllable.toString());
		jsonReq.addProperty("ArraySpliter", strSpliter);

		log.trace("translateName _iPostReport: {}", _iPostTranslate.getUrl());
		JsonObject jsonResp = _iPostTranslate.requestPost(jsonReq).getResultAsJsonObject();
		if (jsonResp == null) {
			return false;
		}

		JsonArray array = jsonResp.get("data").getAsJsonArray();
		for (JsonElement element : array) {
			JsonObject obj = element.getAsJsonObject();

			String key = obj.get("english").getAsString();
			String value = obj.get("korean").getAsString();

			// Later pairs with the same english key overwrite earlier ones.
			trMap.put(key, value);
		}

		return true;
	}

	/**
	 * for internal study before adding.
	 * 
	 * @param emptyKoreanList
	 * @param trMap
	 */
	protected void changeStudylistName(List<StudyModel> emptyKoreanList, Map<String, String> trMap) {
		// Builds two index-aligned lists, one study id and one new name per study that has a name.
		// Studies whose name cannot be fully translated still get an entry with an empty name, so
		// updateKoreanName overwrites their stored value too.
		int update_count = 0;
		List<String> stdinstuids = new ArrayList<>();
		List<String> newnames = new ArrayList<>();
		for (StudyModel sm : emptyKoreanList) {
			String name = sm.getFullPatientName();
			if (name == null) {
				continue;
			}

			// Splits on a space, comma, hyphen or underscore and drops blank pieces, so "HONG
			// GIL-DONG" gives HONG, GIL and DONG.
			String[] syllable = Arrays.stream(name.split(" |,|-|_")).filter(s -> !s.isBlank()).toArray(String[]::new);
			int containCount = 0;
			if (syllable.length >= 2) {
				for (String s : syllable) {
					if (trMap.containsKey(s)) {
						containCount++;
					}
				}
			}

			// containCount is counted only for two or more syllables, so a one-syllable name never
			// matches. A name that splits into nothing matches with zero and gets an empty name.
			if (syllable.length == containCount) {
				StringBuilder newname = new StringBuilder();
				for (String s : syllable) {
					// Translated syllables are joined with no separator.
					newname.append(trMap.get(s));
				}

				stdinstuids.add(sm.getStdinstuid());
				newnames.add(newname.toString());
				update_count++;
			}
			else {
				stdinstuids.add(sm.getStdinstuid());
				newnames.add("");
			}
		}
		updateKoreanName(stdinstuids, newnames);
		log.trace("changeStudylistName: update count = {}", update_count);
	}

	protected void updateKoreanName(List<String> stdinstuids, List<String> newnames) {
		try {
			// Requires conn to be open, as connect() leaves it. The current catalog names the
			// database in the query.
			String databaseName = conn.getCatalog();

			// Writes the new name into the dummy1 column of the Studies row whose stdinstuid
			// matches. Entry i of newnames pairs with entry i of stdinstuids, so both lists must
			// be the same length.
			String query = "UPDATE [" + databaseName + "].[dbo].[Studies] SET dummy1 = ? WHERE stdinstuid = ?";
			try (PreparedStatement stmt = conn.prepareStatement(query)) {
				for (int i = 0; i < stdinstuids.size(); i++) {
					stmt.setString(1, newnames.get(i));
					stmt.setString(2, stdinstuids.get(i));
					stmt.addBatch();
				}
				// The whole batch runs at once. An SQLException is only logged, so callers cannot
				// tell whether rows changed.
				stmt.executeBatch();
			}
		}
		catch (SQLException e) {
			log.trace("updateKoreanName failed.", e);
		}
	}

	/**
	 * for internal study. get korean name by translate server.
	 * 
	 * @param emptyKoreanList
	 */
	protected void updateKoreanNameFromDb(List<StudyModel> emptyKoreanList) {
		// for translate server
		List<String> listSyllable = new ArrayList<>();
		// Collects the syllables of every name with two or more of them into one request list.
		// Repeats are kept, and names are read from getPnm here.
		Map<String, String> trMap = new HashMap<>();
		for (StudyModel sm : emptyKoreanList) {
			String pnm = sm.getPnm();
			if (pnm != null) {
				String[] syllable = Arrays.stream(pnm.split(" |,|-|_")).filter(s -> !s.isBlank()).toArray(String[]::new);
				if (syllable.length >= 2) {
					Collections.addAll(listSyllable, syllable);
				}
			}
		}

		// get
		if (listSyllable.isEmpty()) {
			return;
		}

		// translate and change
		if (translateName(listSyllable, trMap)) {
			// The study list is only updated when the translation request returned a response.
			changeStudylistName(emptyKoreanList, trMap);
		}
	}
}

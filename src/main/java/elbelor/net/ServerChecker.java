/*
 * Checks whether the login, PACS and AI servers are reachable, and whether the login server holds
 * the current user's session. Results go into static JavaFX BooleanProperty flags. Each
 * no-argument check reads its target from Config, then calls an overload that takes explicit
 * connection details and sets no flag. It then stores getK() of the returned Pair in the matching
 * property. Each check returns a Pair of a success flag and a reason text. The session methods
 * send POST requests to the login server's search-session and remove-session endpoints.
 */
package elbelor.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import elbelor.cmn.Config;
import elbelor.dcm.CEchoSCU;
import elbelor.etc.Pair;
import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerChecker {
	/**
	 * These are shared static flags that any caller or JavaFX binding can observe; each stays
	 * false until its check first runs.
	 */
	public static BooleanProperty isLoginServerAlive = new SimpleBooleanProperty(false);
	public static BooleanProperty isMPACSServerAlive = new SimpleBooleanProperty(false);
	public static BooleanProperty isAIServerAlive = new SimpleBooleanProperty(false);
	public static BooleanProperty isSessionExist = new SimpleBooleanProperty(false);
	
	protected static Logger log = LoggerFactory.getLogger(ServerChecker.class);
	
	public static Pair<Boolean, String> checkLoginServerAlive() {
		String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));

		Pair<Boolean, String> result = checkLoginServerAlive(strUrl);
		isLoginServerAlive.set(result.getK());		
		return result;
	}

	/**
	 * Sends {"AreYouAlive":"Check"} to connectURL plus "/alive" with 3000/3000 timeouts; on
	 * success the reason text is "OK".
	 */
	public static Pair<Boolean, String> checkLoginServerAlive(String connectURL) {
		String strErrorReason = "OK";
		try {
			HttpPostMessenger aliveCon = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, connectURL, "/alive");
			aliveCon.setTimeout(3000, 3000);
			JsonObject jsonReq = new JsonObject();

			jsonReq.addProperty("AreYouAlive", "Check");
			JsonObject jsonResp = aliveCon.requestPost(jsonReq).getResultAsJsonObject();

			// A null response or one without "status" counts as failure. Only a status equal to
			// OK, ignoring case, passes.
			boolean bSuccess = (jsonResp != null && jsonResp.has("status"))
					? jsonResp.get("status").getAsString().equalsIgnoreCase("OK")
					: false;

			if (!bSuccess) {
				strErrorReason = "check (Login Server) server failed. : " + "connect - " + connectURL;
				return new Pair<>(false, strErrorReason);
			}
		} catch (Exception e) {
			strErrorReason = "check (Login Server) server failed. " + e.getLocalizedMessage();
			return new Pair<>(false, strErrorReason);
		}

		return new Pair<>(true, strErrorReason);
	}
	
	public static Pair<Boolean, String> checkMPACSServerAlive() {
		// The connect string is lowercased so the scheme replacements below match "HTTP:" too;
		// this also lowercases the host name.
		String strConnect = Config.getInstance().getString("common/server/PACS/connect").toLowerCase();
		String callingAET = Config.getInstance().getString("mView/qrservice/localaet", "MVIEW");
		String strAETitle = Config.getInstance().getString("common/server/PACS/aetitle");

		Pair<Boolean, String> result = checkMPACSServerAlive(strConnect, strAETitle, callingAET);
		isMPACSServerAlive.set(result.getK());
		return result;
	}

	/**
	 * Runs an echo through CEchoSCU from callingAET to AET at the host and port parsed from
	 * connectURL. Success means echo returned without throwing.
	 */
	public static Pair<Boolean, String> checkMPACSServerAlive(String connectURL, String AET, String callingAET) {
		String strErrorReason = "OK";
		// The executors are created for each call and shut down in finally, on every path
		// including the early return for a bad connect string.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
		try {
			CEchoSCU scu = new CEchoSCU(callingAET);
			scu.setExecutor(executor);
			scu.setScheduledExecutor(scheduledExecutor);
			connectURL = connectURL.replace("http:", "");
			connectURL = connectURL.replace("https:", "");
			if (connectURL.startsWith("//"))
				connectURL = connectURL.substring(2);
			String[] strConnects = connectURL.split(":");

			// A missing port, or extra colons such as "a:b:104", gives a split length other than
			// two and fails without an echo attempt.
			if (strConnects.length != 2) {
				strErrorReason = "check (MPACS) server failed. " + "connect string is " + connectURL;
				return new Pair<>(false, strErrorReason);
			}
			// A port that is not a number, such as "104/x", throws NumberFormatException, which
			// the catch below reports as a failure.
			scu.echo(AET, strConnects[0], Integer.parseInt(strConnects[1]));
		} catch (Exception e) {
			strErrorReason = "check (MPACS) server failed. " + e.getLocalizedMessage();
			return new Pair<>(false, strErrorReason);
		} finally {
			executor.shutdown();
			scheduledExecutor.shutdown();
		}

		return new Pair<>(true, strErrorReason);
	}
	
	public static Pair<Boolean, String> checAIServerAlive() {
		String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/AI/connect"));
		
		Pair<Boolean, String> result = checAIServerAlive(strUrl);
		isAIServerAlive.set(result.getK());		
		return result;
	}

	public static Pair<Boolean, String> checAIServerAlive(String connectURL) {
		
		String strErrorReason = "OK";
		try {
			// Only tests the connection to connectURL plus "/reqDiag"; no request body is sent. On
			// success the reason text is empty, not "OK".
			HttpPostMessenger aliveCon = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, connectURL, "/reqDiag");
			aliveCon.setTimeout(3000, 3000);
			if(aliveCon.checkConnection() == false) {
				strErrorReason = "Connect to AI Server failed.  connect string is " + connectURL;
				return new Pair<>(false, strErrorReason);
			}
		} catch (Exception e) {
			strErrorReason = "check (AI Server) server failed. " + e.getLocalizedMessage();
			return new Pair<>(false, strErrorReason);
		}
		
		return new Pair<>(true, "");
	}
	
	/**
	 * Returns true without asking the server when mView/checkServer is off. isSessionExist is set
	 * to true when a server session matches, and to false when the check fails.
	 */
	public static Pair<Boolean, String> checSession(UserModel user) {
		String strErrorReason = "OK";
		if (Config.getInstance().getBoolean("mView/checkServer", false) == false)
			return new Pair<>(true, "No check");
		
		if(user == null) {
			strErrorReason = "Login user is empty";
			isSessionExist.set(false);
			log.trace("checSession failed : {}", strErrorReason);
			return new Pair<>(false, strErrorReason);	
		}
		
		String id = user.getId();
		if(id == null || id.isBlank()) {
			strErrorReason = "Login user ID is empty";
			isSessionExist.set(false);
			log.trace("checSession failed : {}", strErrorReason);
			return new Pair<>(false, strErrorReason);		
		}
		
		// A null current session ID never equals a stored ID, so such a user ends in the
		// no-matched-session failure.
		String strCurSessionID = user.getSessionId();
		
		// searchSession returns an empty list for "administrator" and for any request failure.
		// While checking is enabled, those cases report "Server has no user session." rather than
		// a network error.
		List<Map<String, String>> sessions = searchSession(id);
		log.trace("Current logged user({}) count : {}", id, sessions.size());
		
		if(sessions.isEmpty()) {
			strErrorReason = "Server has no user session.";
			isSessionExist.set(false);
			log.trace("checSession failed : {}", strErrorReason);
			return new Pair<>(false, strErrorReason);	
		}
		
		// The first session whose sessionId equals the current one wins.
		for(Map<String, String> session : sessions) {
			if(session.get("sessionId").equals(strCurSessionID)) {
				log.trace("checSession success");
				isSessionExist.set(true);
				return new Pair<>(true, strErrorReason);
			}
		}
		
		strErrorReason = "Server has no matched user session.";
		isSessionExist.set(false);
		log.trace("checSession failed : {}", strErrorReason);
		return new Pair<>(false, strErrorReason);
	}
	
	/**
	 * Builds one map per element of the response's "result" array, keeping only primitive fields
	 * as strings; nested objects, arrays and JSON null values are dropped.
	 */
	public static List<Map<String, String>> searchSession(String id) {
		List<Map<String, String>> sessions = new ArrayList<>();
		// The match ignores case, so "Administrator" also returns the empty list without
		// contacting the server.
		if(id.equalsIgnoreCase("administrator")) {
			return sessions;
		}
		try {
			String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));

			HttpPostMessenger loginCon = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/v1/oauth/search-session");
			loginCon.setTimeout(3000, 3000);
			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("id", id);

			JsonObject jsonResp = loginCon.requestPost(jsonReq).getResultAsJsonObject();
			
			if(jsonResp == null) {
				log.trace("ServerChecker.searchSession(): Retrieve failure.");
				return sessions;
			}
			
			if (!jsonResp.has("result")) {
				log.trace("ServerChecker.searchSession(): Retrieve failure. (no result)");
				return sessions;
			} 
			
			// getAsJsonArray throws when "result" is not an array; the catch then returns the
			// still-empty list.
			JsonArray jsonSessionArray = jsonResp.get("result").getAsJsonArray();
			
			if(jsonSessionArray == null) {
				log.trace("ServerChecker.searchSession(): Retrieve failure.");
				return sessions;
			}
			
			for(int n=0; n < jsonSessionArray.size(); n++) {
				Map<String, String> session = new HashMap<>();
				// A non-object element throws here, and the list returned keeps the sessions added
				// before it; for example, if element 2 is a number, elements 0 and 1 are returned.
				JsonObject jsonSessionItem = jsonSessionArray.get(n).getAsJsonObject();
				Set<String> keys = jsonSessionItem.keySet();
				
				for(String key : keys) {
					JsonElement item =jsonSessionItem.get(key);
					if(item.isJsonPrimitive()) {
						String value = item.getAsString();
						session.put(key, value);
					}
				}
				sessions.add(session);
			}
		} catch(Exception e) {
			log.trace("ServerChecker.searchSession(): Getting JsonElement failure.", e);
		}
		return sessions;
	}
	
	/**
	 * Asks the login server to remove sessionId and returns true only when "result" is an object
	 * or a non-empty array. A null response, a missing result, a primitive result, an empty array
	 * or any exception gives false.
	 */
	public static boolean deleteSession(String sessionId) {

		try {
			String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));

			HttpPostMessenger loginCon = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/v1/oauth/remove-session");
			loginCon.setTimeout(3000, 3000);
			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("session", sessionId);

			JsonObject jsonResp = loginCon.requestPost(jsonReq).getResultAsJsonObject();
			
			if(jsonResp == null) {
				log.trace("ServerChecker.deleteSession(): Retrieve failure.");
				return false;
			}
			
			if (!jsonResp.has("result")) {
				log.trace("ServerChecker.deleteSession(): Retrieve failure. (no result)");
				return false;
			} 
			
			JsonElement jseResult = jsonResp.get("result");

			if(jseResult.isJsonObject()) {
				JsonObject jsoSessionResult = jseResult.getAsJsonObject();
				
				// The id and name are only used for the trace log; a missing field logs as an
				// empty string.
				String id = jsoSessionResult.has("id") ? jsoSessionResult.get("id").getAsString() : "";
				String name = jsoSessionResult.has("name") ? jsoSessionResult.get("name").getAsString() : "";
				
				log.trace("ServerChecker.deleteSession(): session of {}({}) deleted", name, id);
				return true;
			} else if(jseResult.isJsonArray()) {
				JsonArray jsonSessionArray = jseResult.getAsJsonArray();
				
				if(!jsonSessionArray.isEmpty()) {
					// Only the first array element is read; if it is not an object,
					// getAsJsonObject throws and the method returns false.
					JsonObject jsoSessionResult = jsonSessionArray.get(0).getAsJsonObject();
					String id = jsoSessionResult.has("id") ? jsoSessionResult.get("id").getAsString() : "";
					String name = jsoSessionResult.has("name") ? jsoSessionResult.get("name").getAsString() : "";
					
					log.trace("ServerChecker.deleteSession(): session of {}({}) deleted", name, id);
					return true;
				}	
			} 

			log.trace("ServerChecker.deleteSession(): Retrieve failure.");
			return false;
		} catch(Exception e) {
			log.trace("ServerChecker.deleteSession(): Getting JsonElement failure.", e);
			return false;
		}
	}
}

/*
 * Overrides the two login request forms of DatabaseModel for the plugin login service. Each form
 * opens the inherited loginCon for its endpoint and posts the ID and the encoded password as JSON.
 * It then builds a UserModel from the reply's session, role, name, group and certificate map and
 * stores it in Global. Each form reports its outcome as a Pair of success flag and message. The v1
 * form also sends a client description and derives a password expiry date. The legacy form instead
 * decodes every certificate value. Any exception, including a missing required reply field, ends
 * in a false result with a generic message.
 */
package elbelor.login;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import elbelor.cmn.Global;
import elbelor.etc.Pair;
import elbelor.mod.DatabaseModel;
import elbelor.mod.UserModel;
import elbelor.net.NetUtil;
import elbelor.util.system.HardwareUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginDatabaseModel extends DatabaseModel {
	protected static Logger log=LoggerFactory.getLogger(PluginDatabaseModel.class);

	@Override
	protected Pair<Boolean,String> mv_login_mongoDb_v1(String id, String pw) {
		try {
			// Sets up loginCon for the v1 endpoint; the null and connection check below depends on
			// this running first.
			initLoginConnection("v1/oauth/login");

			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("id", id);
			jsonReq.addProperty("password", pw);

			// Describes the client machine as comma-separated key:value pairs of local host, MAC
			// address and motherboard serial number.
			String client_info = String.format("LocalHost:%s,MacAddress:%s,MotherboardSerialno:%s",NetUtil.getlocalHost(),NetUtil.getLocalMacAddress(),HardwareUtil.getMotherboardSerialNumber());
			jsonReq.addProperty("client_info", client_info );

			log.trace("id: " + id + " / client_info: " + client_info);

			log.trace("jsonReq keys: " + jsonReq.keySet());

			if(loginCon==null || !loginCon.checkConnection()) {
				log.trace("DatabaseModel.mv_login_mongoDb(): Retrieve failure.");
				return new Pair<>(false, "Connection failure for login");
			}

			// A null parsed body is treated as a failed login rather than an exception.
			JsonObject jsonResp=loginCon.requestPost(jsonReq).getResultAsJsonObject();
			log.trace("jsonResp: " + jsonResp);

			if(jsonResp==null) {
				log.trace("DatabaseModel.mv_login_mongoDb(): Retrieve failure.");
				return new Pair<>(false, "login failure.");
			}

			// A missing key makes get return null, and the resulting exception is caught below, so
			// each of these four fields is required.
			String strSessionId=jsonResp.get("sessionId").getAsString();
			String strRole=jsonResp.get("role").getAsString();
			String strName=jsonResp.get("name").getAsString();
			String strGroup=jsonResp.get("group").getAsString();

			Map<String, String> mapDns = new HashMap<>();
			// Unlike the legacy form, certificate values are stored exactly as received, and a
			// non-object certificate leaves the map empty.
			if(jsonResp.has("certificate")) {
				JsonElement cert = jsonResp.get("certificate");
				if(cert.isJsonObject()) {
					JsonObject dns = cert.getAsJsonObject();
					for(String key : dns.keySet()) {
						mapDns.put(key, dns.get(key).getAsString());
					}
				}
				log.trace("dns = {}", mapDns);
			}

			// Zero when the reply has no expiration, which is the same value the legacy form
			// always uses.
			int pw_expiration = jsonResp.has("expiration") ? jsonResp.get("expiration").getAsInt() : 0;

			// recover the plain password from the encrypted one
			String desuserPw = DBH2Model.decryptPassword(pw);

			UserModel usr = new UserModel(strSessionId, id, desuserPw, strRole, strName, strGroup, mapDns, pw_expiration);
			// The expiry date needs both fields; with only one present, the user keeps the
			// constructor's value and has no date.
			if(jsonResp.has("expiration") && jsonResp.has("modified")) {
				int expirationDay = jsonResp.get("expiration").getAsInt();
				usr.set_pw_expiration(expirationDay);

				// A value of zero or less means no expiry date is computed.
				if(expirationDay > 0) {
					try {
						String strModified = jsonResp.get("modified").getAsString();
						DateTimeFormatter format = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
						// Keeps the first 19 characters, the yyyy-MM-ddTHH:mm:ss part, so
						// fractions or a zone suffix are dropped. A shorter string throws and is
						// only logged.
						LocalDateTime date = LocalDateTime.from(format.parse(strModified.substring(0, 19)));
						// An expiration of 90 puts the limit exactly 90 days after the modified
						// time.
						LocalDateTime limit = date.plusDays(expirationDay);

						usr.setExpirationDate(limit);

						log.trace("user modified : {}, {}", strModified, date);

						// The password is marked expired only when the limit is already in the
						// past, but login still succeeds.
						if(limit.isBefore(LocalDateTime.now())) {
							log.trace("Password expired date : {}", limit);
							usr.set_pw_expired(true);
						}
					} catch(Exception e) {
						// An expiry calculation failure leaves the user without an expiry date and
						// does not fail the login.
						log.trace("calc expirationDay failed", e);
					}
				}
			} else {
				log.trace("jsonResp has no attribute : 'expiration' or 'modified'");
			}
			// The global user is replaced only after all required fields have parsed.
			Global.getInstance().setLoginUsr(usr);
		}
		catch (Exception e) {
			log.trace("DatabaseModel.mv_login_mongoDb_v1(): Getting JsonElement failure. : {}", e.getMessage(), e);
			return new Pair<>(false,"Failed to retrieve user information.");
		}

		return new Pair<>(true,"login succeed");
	}

	@Override
	protected Pair<Boolean,String> mv_login_mongoDb_legacy(String id, String pw) {
		try {
			// Uses the older endpoint, and its request has no client_info.
			initLoginConnection("/login");

			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("id", id);
			jsonReq.addProperty("password", pw);

			log.trace("id: " + id);

			log.trace("jsonReq keys: " + jsonReq.keySet());

			if(loginCon==null || !loginCon.checkConnection()) {
				log.trace("DatabaseModel.mv_login_mongoDb(): Retrieve failure.");
				return new Pair<>(false, "Connection failure for login");
			}
			JsonObject jsonResp=loginCon.requestPost(jsonReq).getResultAsJsonObject();

			log.trace("jsonResp: " + jsonResp);

			if(jsonResp==null) {
				log.trace("DatabaseModel.mv_login_mongoDb(): Retrieve failure.");
				return new Pair<>(false, "login failure.");
			}

			String strSessionId=jsonResp.get("sessionId").getAsString();
			String strRole=jsonResp.get("role").getAsString();
			String strName=jsonResp.get("name").getAsString();
			String strGroup=jsonResp.get("group").getAsString();

			Map<String, String> dns = new HashMap<String, String>();
			// Certificate entries are read only when the field is a JSON object.
			if(jsonResp.has("certificate") && jsonResp.get("certificate").isJsonObject()) {
				JsonObject jsonDns = jsonResp.get("certificate").getAsJsonObject();

				for(String key : jsonDns.keySet()) {
					String dnpw = jsonDns.get(key).getAsString();
					// Each certificate value is decoded before storage, and one failing value
					// fails the whole login through the outer catch.
					dnpw = DBH2Model.decryptPassword(dnpw);
					dns.put(key, dnpw);
				}
			}

			// recover the plain password from the encrypted one
			String desuserPw = DBH2Model.decryptPassword(pw);

			// The legacy reply carries no expiry data, so the expiration is always zero.
			UserModel usr=new UserModel(strSessionId, id, desuserPw, strRole, strName, strGroup, dns, 0);
			Global.getInstance().setLoginUsr(usr);
		}
		catch (Exception e) {
			log.trace("BUSDatabaseModel.mv_login_mongoDb_legacy(): Getting JsonElement failure. : ", e);
			return new Pair<>(false,"Failed to retrieve user information.");
		}

		return new Pair<>(true, "login succeed");
	}

}

/*
 * Implements the login steps against a remote login service. precheck_3_checkServerAlive probes
 * the servers only when configured and allowed by the app mode. precheck_5_databaseModel creates
 * the PluginDatabaseModel in dbmo and checks it; precheck_13_login later uses that same instance,
 * so step 5 has to succeed first. Login AES-encodes the password, logs out any session still held
 * by the global user, and sends the credentials through dbmo. On success it writes an audit entry
 * and stores the last user ID on the JavaFX thread.
 */
package elbelor.login;

import javafx.application.Platform;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Global;
import elbelor.etc.Pair;
import elbelor.mod.checkSessionTask;
import elbelor.net.EssentialLOG;
import elbelor.net.ServerChecker;

public class LoginTaskPluginServer extends LoginTask {
	/**
	 * Set by precheck_5_databaseModel; precheck_13_login dereferences it without a null check.
	 */
	PluginDatabaseModel dbmo=null;

	@Override
	protected boolean precheck_3_checkServerAlive() {
		// With the "mView/checkServer" flag off, both the MPACS probe and the login-server probe
		// are skipped.
		if (!Config.getInstance().getBoolean("mView/checkServer", false)) {
			return true;
		}

		showMessage("check that the server is working properly.");
		// The MPACS server probe is skipped when the app mode has the STANDALONE feature.
		if(Config.getInstance().getBoolean("mView/checkServer", false) && !(Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.STANDALONE))) {
			Pair<Boolean,String> checkAlive = ServerChecker.checkMPACSServerAlive();
			// On failure the probe's message becomes the reason shown to the user.
			if(!checkAlive.getK()) {
				strErrorReason=checkAlive.getV();
				return false;
			}
		}

		// The login server probe is independent of STANDALONE and is skipped only for the
		// NO_SERVER feature.
		if(!Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER)) {
			Pair<Boolean,String> checkAlive = ServerChecker.checkLoginServerAlive();
			if(!checkAlive.getK()) {
				strErrorReason=checkAlive.getV();
				return false;
			}
		}

		return true;
	}

	@Override
	protected boolean precheck_5_databaseModel() {
		showMessage("Setting up a database.");

		dbmo=new PluginDatabaseModel();
		Pair<Boolean, String> result = dbmo.checkDB();
		// The failure text from checkDB becomes the visible reason, and the model stays assigned
		// even when the check fails.
		if(result.getK() == false)
			strErrorReason = result.getV();
		return result.getK();
	}

	@Override
	protected boolean precheck_7_getssh() {
		return true;
	}

	@Override
	protected boolean precheck_1_check_nouser() {
		return true;
	}

	@Override
	protected boolean precheck_13_login() {
		Config cfg = Config.getInstance();

		String id= popcontroller!=null ? popcontroller.getLoginID() : "";
		// Case-insensitive, so every spelling of "administrator" is refused before anything is
		// encoded or sent.
		if(id.equalsIgnoreCase("administrator")) {
			strErrorReason="You are using an unacceptable ID. Login failed!";
			return false;
		}
		String pw= popcontroller!=null ? popcontroller.getLoginPassword() : "";

		log.trace("Id: " + id);

		try {
			elbelor.etc.AES128Util cryptUtil = new elbelor.etc.AES128Util(Global.getInstance().getAesIvKey());
			pw = cryptUtil.aesEncode(pw);
		} catch(Exception e) {
			strErrorReason = "Password encryption failed. " + e.getMessage();
			return false;
		}

		// 현재 로그인 되어 있는 사용자의 경우에는 로그 아웃 시킨다.
		if(Global.getInstance().getLoginUsr() != null) {
			String lastSessionID = Global.getInstance().getLoginUsr().getSessionId();
			// Logout is attempted only for a non-blank session ID left by an earlier login.
			if(lastSessionID != null && !lastSessionID.isBlank()) {
				checkSessionTask logout = new checkSessionTask();
				logout.logout();
			}
		}

		// Placeholder result, overwritten by the call below unless that call throws.
		Pair<Boolean,String> result= new Pair<Boolean,String>(false,"Failed for unknown reasons.");
		try {
			showMessage("Checking login information on the server");
			// Receives the AES-encoded password produced above, not the typed text.
			result=dbmo.mv_login_mongoDb(id, pw);
		} catch(Exception ex) {
			strErrorReason="Login failed! " + ex.getMessage();
			return false;
		}

		if(result.getK() == false) {
			strErrorReason=result.getV();
			if(popcontroller!=null)
				popcontroller.checkLoginFailed();
			return false;
		} else {
			// Relies on the successful login having stored the user in Global; both login
			// overrides in PluginDatabaseModel do so before returning true.
			EssentialLOG.log(Global.getInstance().getLoginUsr(), EssentialLOG.LOG_OP.login, Global.getInstance().getLoginUsr().toString(), "");

			if(popcontroller!=null) popcontroller.setLoginSuccess(true);

			// Runs on the JavaFX thread, captures the effectively final id, and saves the settings
			// with the password entry emptied.
			Platform.runLater(() -> {
				cfg.setInt("common/login/failcount", 0);  // 로그인 성공했으므로, 로그인 실패 횟수를 clear한다.
				cfg.setString("common/login/lastuser", id);
				cfg.setString("common/login/lastpassword", "");
				cfg.Save(null);
			});

			return true;
		}
	}

	@Override
	protected boolean precheck_35_dbconnection() {
		return true;
	}

	@Override
	protected boolean precheck_36_ivdbconnection() {
		return true;
	}
}

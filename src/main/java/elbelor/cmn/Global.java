package elbelor.cmn;

import elbelor.mod.ReportArchiver;
import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazy singleton holding the session state: the logged-in user, the report archiver of that
 * session and whether the program runs as a plain viewer. The application mode and the
 * password-crypt key are read from Config on every call.
 */
public class Global {
	protected static Logger log = LoggerFactory.getLogger(Global.class);

	/** Config key of the key string handed to AES128Util. No default is registered. */
	public static final String AES_IV_KEY = "common/login/aesivkey";

	private static Global instance = null;

	private UserModel loginUsr = null;
	private ReportArchiver reportArchiver = null;
	private boolean bViewer = false;

	private Global() {
	}

	public static synchronized Global getInstance() {
		if (instance == null) {
			instance = new Global();
		}
		return instance;
	}

	/**
	 * Null while nobody is logged in.
	 */
	public UserModel getLoginUsr() { return loginUsr; }
	public void setLoginUsr(UserModel usr) { this.loginUsr = usr; }

	public void setReportArchiver(ReportArchiver archiver) { this.reportArchiver = archiver; }

	/**
	 * In viewer mode no login session is kept, so the session checks are skipped.
	 */
	public boolean isViewer() { return bViewer; }

	/**
	 * The mode named by Config "common/application/mode" (case ignored); normal when it is missing
	 * or names no mode. Never null.
	 */
	public Enums.APP_MODE getAppMode() {
		String mode = Config.getInstance().getString("common/application/mode");
		try {
			return Enums.APP_MODE.fromString(mode);
		} catch (Exception e) {
			log.trace("APP_Mode parsing failed. {}", mode, e);
			return Enums.APP_MODE.normal;
		}
	}

	/**
	 * The key string for the password crypt, as configured under AES_IV_KEY. The code holds no
	 * key: without a configured one this is what Config gives, i.e. null.
	 */
	public String getAesIvKey() {
		return Config.getInstance().getString(AES_IV_KEY);
	}
}

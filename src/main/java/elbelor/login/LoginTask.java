package elbelor.login;

import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.stage.Stage;

import elbelor.cmn.Global;
import elbelor.etc.Pair;
import elbelor.mod.UserModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The login sequence run by the login popup (PopLoginController) on its own thread. The
 * precheck_* steps run in their numeric order and the first one that returns false stops the
 * login; strErrorReason then holds the reason that is shown to the user.
 */
public abstract class LoginTask extends Task<Boolean> {
	protected static Logger log = LoggerFactory.getLogger(LoginTask.class);

	protected String strErrorReason = "";
	protected PopLoginController popcontroller = null;
	protected Stage stage = null;

	protected abstract boolean precheck_1_check_nouser();
	protected abstract boolean precheck_3_checkServerAlive();
	protected abstract boolean precheck_5_databaseModel();
	protected abstract boolean precheck_7_getssh();
	protected abstract boolean precheck_13_login();
	protected abstract boolean precheck_35_dbconnection();
	protected abstract boolean precheck_36_ivdbconnection();

	/**
	 * @param stage the login popup's stage, closed when the login succeeds
	 * @param popcontroller the login popup, source of id/password and target of messages and progress
	 */
	public void setStage(Stage stage, PopLoginController popcontroller) {
		this.stage = stage;
		this.popcontroller = popcontroller;
		if (popcontroller != null && popcontroller.getProgress() != null) {
			popcontroller.getProgress().progressProperty().bind(progressProperty());
		}
	}

	/**
	 * The popup starts a new Thread on this same task for every login attempt, and a FutureTask
	 * computes only once. runAndReset keeps the task runnable after each attempt.
	 */
	@Override
	public void run() {
		runAndReset();
	}

	protected void showMessage(String strMsg) {
		log.trace("login : {}", strMsg);
		updateMessage(strMsg);
		if (popcontroller != null) popcontroller.showMessage(strMsg);
	}

	@Override
	protected Boolean call() throws Exception {
		strErrorReason = "";
		BooleanSupplier[] steps = {
			this::precheck_1_check_nouser,
			this::precheck_3_checkServerAlive,
			this::precheck_5_databaseModel,
			this::precheck_7_getssh,
			this::precheck_13_login,
			this::precheck_35_dbconnection,
			this::precheck_36_ivdbconnection,
		};

		updateProgress(0, steps.length);
		for (int i = 0; i < steps.length; i++) {
			boolean bOK;
			try {
				bOK = steps[i].getAsBoolean();
			} catch (Exception e) {
				log.trace("login step {} failed", i, e);
				if (strErrorReason == null || strErrorReason.isBlank()) strErrorReason = "Login failed. " + e.getMessage();
				bOK = false;
			}
			if (!bOK) {
				// steps 3 and 5 reach the servers and the database: let the user open the server settings
				onLoginFailed(i == 1 || i == 2);
				return false;
			}
			updateProgress(i + 1, steps.length);
		}

		// An expired or default password has to be changed before the login is complete.
		UserModel usr = Global.getInstance().getLoginUsr();
		if (popcontroller != null && usr != null && (usr.is_pw_expired() || usr.is_default_password())) {
			Pair<Boolean, String> result = popcontroller.ChangePassword();
			if (!result.getK()) {
				strErrorReason = result.getV();
				onLoginFailed(false);
				return false;
			}
		}

		if (stage != null) Platform.runLater(() -> stage.close());
		return true;
	}

	private void onLoginFailed(boolean bShowConfig) {
		log.trace("login failed : {}", strErrorReason);
		showMessage(strErrorReason);
		if (popcontroller != null) {
			popcontroller.setLoginSuccess(false);
			Platform.runLater(() -> {
				popcontroller.getLoginBtn().setDisable(false);
				if (bShowConfig) popcontroller.getConfigBtn().setVisible(true);
			});
		}
	}
}

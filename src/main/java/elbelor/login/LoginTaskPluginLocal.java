/*
 * Implements the login steps for a local database with no login server. The server-check,
 * database-setup, ssh and connection steps do no real work and always pass.
 * precheck_1_check_nouser creates the DBH2Model kept in dbmo. When that model reports no users, it
 * shows a NewUserDialog on the JavaFX thread, waits for it, and stores the new user.
 * precheck_13_login then looks up the entered credentials in the same dbmo, so the first step has
 * to run before it. On success the login step publishes the user to Global and updates the saved
 * login settings.
 */
package elbelor.login;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.mod.UserModel;
import elbelor.util.ui.ScreenPositionUtil;

public class LoginTaskPluginLocal extends LoginTask {
	/**
	 * Assigned only in precheck_1_check_nouser and dereferenced in precheck_13_login, so it stays
	 * null until the first step has run.
	 */
	DBH2Model dbmo=null;

	@Override
	protected boolean precheck_3_checkServerAlive() {
		return true;	// no check server
	}

	@Override
	protected boolean precheck_5_databaseModel() {
		// Only reports progress; the local database model is created in precheck_1_check_nouser
		// instead.
		showMessage("Setting up a database.");
		return true;
	}

	@Override
	protected boolean precheck_7_getssh() {
		return true;
	}

	@Override
	protected boolean precheck_1_check_nouser() {
		showMessage("Checking if the user does not exist");
		// The model is created even when users already exist, because precheck_13_login reuses it.
		dbmo=new DBH2Model("", "");
		// Only an empty user store opens the registration dialog; any count of one or more passes
		// the step at once.
		if (dbmo.checkUserCount() < 1) {
			// Lets the lambda running on the JavaFX thread hand the dialog instance back to this
			// thread, which reads the entered fields after the future completes.
			AtomicReference<NewUserDialog> dlgNewUser=new AtomicReference<NewUserDialog>();

        	// JavaFX requires the dialog to be built and shown on the application thread, so the
        	// whole interaction is wrapped in a callable for Platform.runLater.
        	Callable<Boolean> dialogCallable = () -> {
    			dlgNewUser.set(new NewUserDialog());
				try {
					Stage stage = (Stage) dlgNewUser.get().getDialogPane().getScene().getWindow();
					stage.setResizable(true);
					ScreenPositionUtil.loadLoginPopUpPosition(stage, Config.getInstance().getString("bus/geometry/loginpopupposition"));
				} catch (Exception e1) {
					// A positioning failure is only logged, and the dialog is still shown at its
					// default place.
					log.trace("set PopUpPosition failed", e1);
				}
    			boolean resultNewUser = dlgNewUser.get().showAndValidate();
    			if (resultNewUser == false) {
    				strErrorReason = "Failed to create a new user, or the user cancelled.";
    			}
    			return resultNewUser;
        	};
			FutureTask<Boolean> future =
             new FutureTask<>(dialogCallable);
			Platform.runLater(future);

			try {
				// Blocks the calling thread until the dialog closes; an exception from the
				// callable arrives here as an ExecutionException and is handled by the catch
				// below.
				Boolean bResult = future.get();
				if(bResult != null && bResult && dlgNewUser.get() != null) {
					// Values come trimmed from the dialog's getters; the user is stored only when
					// OK was chosen.
					dbmo.addUser(dlgNewUser.get().getUserID(), dlgNewUser.get().getUserPassword(), dlgNewUser.get().getUserName(),
								dlgNewUser.get().getUserGroup(), dlgNewUser.get().getUserRole(), 0);
					return true;
				}
				if (dlgNewUser.get() != null) {
					dlgNewUser.get().close();
				}
				return false;
			} catch (Exception e) {
				log.trace("precheck_10_check_nouser - get result failed.", e);
				strErrorReason = "Failed to create a new user. " + e.getMessage();
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected boolean precheck_13_login() {
		showMessage("Checking login information");
		// Without a popup controller both ID and password are empty strings, so the lookup runs
		// with blank credentials.
		String id= popcontroller!=null ? popcontroller.getLoginID() : "";
		// The comparison ignores case, so "Administrator" or "ADMINISTRATOR" is refused before any
		// database lookup.
		if(id.equalsIgnoreCase("administrator")) {
			strErrorReason="You are using an unacceptable ID. Login failed!";
			return false;
		}
		String pw= popcontroller!=null ? popcontroller.getLoginPassword() : "";

		// The lookup receives the password exactly as typed, before the AES encoding below.
		UserModel user=dbmo.checkLogin(id, pw);

		try {
			elbelor.etc.AES128Util cryptUtil = new elbelor.etc.AES128Util(Global.getInstance().getAesIvKey());
			pw = cryptUtil.aesEncode(pw);
		} catch(Exception e) {
			strErrorReason = "Login failed. Password encryption failed. " + e.getMessage();
			return false;
		}

		// Runs before the null check, so a failed lookup also replaces any previous global user
		// with null.
		Global.getInstance().setLoginUsr(user);
		if(user==null) {
			strErrorReason="Login failed!";
			if(popcontroller!=null)
				popcontroller.checkLoginFailed();
			return false;
		} else {
			if(popcontroller!=null)
				popcontroller.setLoginSuccess(true);

			// Settings changes are queued on the JavaFX thread; the last user ID is kept while the
			// stored password is blanked.
			Platform.runLater(() -> {
				Config.getInstance().setInt("common/login/failcount", 0);  // 로그인 성공했으므로, 로그인 실패 횟수를 clear한다.
				Config.getInstance().setString("common/login/lastuser", id);
				Config.getInstance().setString("common/login/lastpassword", "");
				Config.getInstance().Save(null);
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

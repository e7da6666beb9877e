/*
 * Controller for the login dialog: it sets up the window, fills in the last user and decrypted
 * password from Config, and checks for an update on start-up. Pressing login checks the fields and
 * runs the LoginTask on a daemon thread; that task is attached through setLoginTask, which also
 * hands it this controller. Failed logins are counted in Config; after three in a row the login
 * button is locked for thirty seconds. The status label clears itself five seconds after each
 * message.
 */
package elbelor.login;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Global;
import elbelor.etc.AES128Util;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.MyFxVisiblePasswordFieldSkin;
import elbelor.util.system.FileUtil;
import elbelor.util.ui.JavaFXUtil;

public class PopLoginController extends MyFxSceneController {

	/**
	 * Number of failed attempts in a row that triggers the lockout in checkLoginFailed.
	 */
	final	int				LIMIT_FAIL_PASSWORD			= 3;
	/**
	 * Lockout length in seconds; it also sets how many one-second frames the countdown Timeline
	 * runs.
	 */
	final 	int				WAITTIME_FAIL_PASSWORD		= 30;
	/**
	 * Seconds left in the current lockout, lowered by one on each Timeline frame.
	 */
	private int timeWait = 0;
	@FXML AnchorPane	fxMainPane;
	@FXML Label			lbMViewLogin;
	@FXML Label			lbMView;
	@FXML TextField 	fxIdTf;
	@FXML PasswordField fxPwPwf;
	@FXML Button 		fxLoginBtn;
	@FXML ProgressBar	fxPrgs1;
	@FXML Button 		fxCfgBtn;
	@FXML Button 		fxUpdateBtn;
	@FXML Label 		fxlbVersion;
	@FXML Label 		fxlbMsg;
	@FXML Label 		lbCopyRight;
	
	/**
	 * Runnable started by onLogin_imp; while it is null, login shows an error and does nothing
	 * else.
	 */
	LoginTask		loginTask 		= null;	
	/**
	 * Thread that clears the last message; showMessage interrupts it when a newer message arrives.
	 */
	Thread			clearMsgThread	= null;
	SimpleBooleanProperty loginSuccess = new SimpleBooleanProperty(false);
	/**
	 * Built in afterInit from PopChangePassword.fxml; ChangePassword needs afterInit to have run
	 * first.
	 */
	PopChangePassword popChangePwCtr = null;
	Stage popChangePwStg = new Stage();

	public PopLoginController() {
		
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// In a no-server app mode, the heading is marked as local.
		if( Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER) ) {
			lbMViewLogin.setText( lbMViewLogin.getText() + " (local)" );
		}
		lbCopyRight.setText(String.format("© 2019–%d Acme Software Ltd. All rights reserved.", LocalDate.now().getYear()));
		fxMainPane.setPrefSize(600.0, 400.0);
		fxMainPane.setStyle("-fx-background-image: url('/img/mview_logon600.png');\n"
							+ "-fx-background-size: cover;\n"
							+ "-fx-background-position: center;\n"
							+ "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 24, 0.18, 0, 6);\n");

		Font fontVersion = new Font("Arial", 14.0);
		fxlbVersion.setFont(fontVersion);
		
		Font fontMessage = new Font("Arial", 12.0);
		fxlbMsg.setFont(fontMessage);
		fxlbMsg.setText("");
		
		// Custom skin for the password field, made with a true flag.
		fxPwPwf.setSkin( new MyFxVisiblePasswordFieldSkin( fxPwPwf, true ) );
		
		ImageView iv = new ImageView( this.getClass().getResource("/ico/config_16.png").toString() );
		iv.setPreserveRatio(false);
		iv.setPickOnBounds(true);
		ColorAdjust ca = new ColorAdjust();
		ca.setBrightness(1.0);
		iv.setEffect(ca);
		fxCfgBtn.setText("");
		fxCfgBtn.setTooltip(new Tooltip("Config server setting"));
		fxCfgBtn.setGraphic(iv);
		fxCfgBtn.setMnemonicParsing(false);
		
		ImageView ivUpdate = new ImageView(this.getClass().getResource("/ico/new_update_20.png").toString());
		ivUpdate.setPreserveRatio(true);
		ivUpdate.setPickOnBounds(true);
		fxUpdateBtn.setText("");
		fxUpdateBtn.setTooltip(new Tooltip("Config server setting"));
		fxUpdateBtn.setGraphic(ivUpdate);
		fxUpdateBtn.setMnemonicParsing(false);
		
		fxCfgBtn.setVisible(false);
		fxCfgBtn.setOnAction( e -> {
			onConfigServer();
		});
		
		fxUpdateBtn.setVisible(false);
		fxUpdateBtn.setOnAction( e -> {
			onLaunchModernizer();
		});

		fxLoginBtn.setOnAction(e -> {
			onLogin();
		});
		
		Config cfg = Config.getInstance();

		// 최신 버전 업데이트 확인
		checkNewUpdateAvailable();
		
		fxlbVersion.setText( cfg.getVersion() );
		String versioninfo = String.format("%s (%s) / %s", cfg.getVersion(), cfg.getVersionPatch(), cfg.getBuildDate());
		fxlbVersion.setTooltip(new Tooltip(versioninfo));
		
		
		// The saved password is stored encrypted and is decrypted with the global IV key; if
		// decoding throws, the field keeps the empty string.
		String lastLoginUsr = cfg.getString("common/login/lastuser", "");
		String lastLoginPwd = "";
		try {
			Global global = Global.getInstance();
			AES128Util cryptUtil = new AES128Util(global.getAesIvKey());
			lastLoginPwd = cryptUtil.aesDecode( cfg.getString("common/login/lastpassword", "") );
		} catch (Exception e) {
			log.trace("Login init : " + e.getMessage());
			e.printStackTrace();
		}

		if( lastLoginUsr != null )
			fxIdTf.setText(lastLoginUsr);
		
		if( lastLoginPwd != null )
			fxPwPwf.setText(lastLoginPwd);

	}
	
	
	@Override
	public void afterInit() {
		
		super.afterInit();
		
		URL dlgCssUrl = this.getClass().getResource("/dialogbox.css");
		
		// Replaces the Stage made at field initialisation so that it can be owned by this dialog's
		// stage.
		popChangePwStg = new Stage();
		popChangePwStg.setTitle("Change Password");
		popChangePwStg.initOwner(stg);
		URL url = this.getClass().getResource("/ico/Pregnant_Icon_64.png");
		if (url != null)
			popChangePwStg.getIcons().add(new Image(url.toExternalForm()));
		else
		    log.warn("Icon resource not found: " + "/ico/Pregnant_Icon_64.png");

		URL popChangePwFxml = this.getClass().getResource("/vw/PopChangePassword.fxml");
		popChangePwCtr = (PopChangePassword) create(popChangePwFxml, popChangePwStg, 0d, 0d, dlgCssUrl, false);
		
	}
		
		
	@Override
	public void onShown(boolean bShow) {
		super.onShown(bShow);
		if(bShow) {
			log.trace("Login dialog show");
		}
	}
	
	public void setTitle( String strTitle ) {
		if(strTitle == null) strTitle = "";
		lbMView.setText( strTitle );
	}
	
	public LoginTask getPrecheckTask() { return loginTask; }
	/**
	 * Passing null clears the task, and onLogin_imp will then refuse to log in.
	 */
	public void setLoginTask(LoginTask loginTask) {
		this.loginTask = loginTask;
		if(this.loginTask!=null) this.loginTask.setStage(getStage(), this );
	}
	
	private void onLogin() {
		
		// The id is rejected when blank, but the password only when empty, so a password made of
		// spaces gets through here.
		if(fxIdTf.getText() == null || fxIdTf.getText().isBlank() ) {
			showMessage("Enter your id !!!");
			MyFxAlert.showErrBox("Enter your id !!!");
			fxIdTf.requestFocus();
			return;
		}
		
		if(fxPwPwf.getText() == null || fxPwPwf.getText().isEmpty() ) {
			showMessage("Enter your password !!!");
			MyFxAlert.showErrBox("Enter your password !!!");
			fxPwPwf.requestFocus();
			return;
		}
		
		// The button stays disabled from here on; onLogin_imp turns it back on only when no task
		// is set.
		fxLoginBtn.setDisable(true);
		
		onLogin_imp();

	}
	
	
	private void onLogin_imp() {
		
		if(loginTask==null) {
			log.trace("loginTask is null");
			MyFxAlert.showErrBox( "Unable to perform login. Task instance is null" );
			fxLoginBtn.setDisable(false);
			return;
		}
		
		// A daemon thread keeps the login work off the FX thread and does not stop the JVM from
		// exiting.
		Thread tr = new Thread( loginTask );
		tr.setDaemon( true );
		tr.start();
		
	}

	
	/**
	 * Opens the server-config dialog as a modal window and disables the config button while it is
	 * open.
	 */
	private void onConfigServer() {
		
		Stage popConfigServerStg = new Stage();
		popConfigServerStg.setTitle("Config Server");
		URL url = this.getClass().getResource("/ico/Pregnant_Icon_64.png");
		if (url != null)
			popConfigServerStg.getIcons().add(new Image(url.toExternalForm()));
		else
		    log.warn("Icon resource not found: " + "/ico/Pregnant_Icon_64.png");
		

		URL dlgCssUrl = this.getClass().getResource("/dialogbox.css");
		URL popConfigServerFxml = this.getClass().getResource("/vw/PopConfigServer.fxml");
		create(popConfigServerFxml, popConfigServerStg, 0d, 0d, dlgCssUrl, false);
		popConfigServerStg.setResizable(false);
		
		fxCfgBtn.setDisable(true);
		
		// showAndWait blocks until the dialog closes, so the check below sees it hidden and turns
		// the button back on.
		popConfigServerStg.showAndWait();
		
		if(popConfigServerStg.isShowing()==false) {
			fxCfgBtn.setDisable(false);
		}
		
		return;

	}
	/**
	 * Runs the updater with the Check_Update argument, then shows the update button only if
	 * needupdate.flag is present in the same directory. It is called from initialize, so start-up
	 * waits for the updater, for up to 20 seconds.
	 */
	private void checkNewUpdateAvailable() {
		fxUpdateBtn.setVisible(false);
		
		Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();
		
		// When the working directory's parent is named mViewSystems, the updater is looked for in
		// a build Release folder under that parent instead of in the working directory.
		if(parentPath!= null && parentPath.endsWith("mViewSystems")) {
			currentPath = Paths.get(parentPath.toString(), "build\\\\Release");
		}	

		String modernizer_path = currentPath.toAbsolutePath() + "\\mview_modernizer.exe";
		try {
			if (FileUtil.fileExists(modernizer_path))
			{
				ProcessBuilder pb = new ProcessBuilder(modernizer_path, "Check_Update");
				pb = pb.inheritIO();
				Process process = pb.start();
				// Waits at most 20 seconds, then goes on whether or not the updater has finished;
				// the flag file is checked either way.
				process.waitFor(20, TimeUnit.SECONDS);
			}
			else
			{
				log.trace("checkNewUpdateAvailable failed - modernizer file is not exist ({})", modernizer_path);
			}
		} catch (Exception e) {
			log.trace("checkNewUpdateAvailable failed", e);
		}

		// This check runs even when the updater was missing or failed, so a flag file left from
		// earlier still shows the button.
		File fileNeedUpdateFlag = new File(currentPath + "\\needupdate.flag");
		boolean bNeedUpdateFlag = fileNeedUpdateFlag.exists();
		fxUpdateBtn.setVisible(bNeedUpdateFlag);
	}

	/**
	 * Starts the updater with no arguments and does not wait for it; the path is worked out the
	 * same way as in checkNewUpdateAvailable.
	 */
	private void onLaunchModernizer() {
		log.trace("onLaunchModernizer");

		Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();
		
		if(parentPath!= null && parentPath.endsWith("mViewSystems")) {
			currentPath = Paths.get(parentPath.toString(), "build\\\\Release");
		}	

		String modernizer_path = currentPath.toAbsolutePath() + "\\mview_modernizer.exe";
		try {
			ProcessBuilder pb = new ProcessBuilder(modernizer_path);
			pb = pb.inheritIO();
			pb.start();
			log.trace("onLaunchModernizer - {}", modernizer_path);
		} catch (Exception e) {
			log.trace("onLaunchModernizer failed", e);
		}

	}
	
	/**
	 * Callable from any thread: the label is updated through Platform.runLater, and a new thread
	 * clears it five seconds later.
	 */
	protected void showMessage( String strMsg ) {
		
		// Interrupting the old timer ends its sleep early, so it cannot wipe the new message
		// before its own five seconds are up.
		if( clearMsgThread!=null && clearMsgThread.isAlive() ) {
			clearMsgThread.interrupt();
		}
		
		Platform.runLater( ()->{
			log.trace("set message : {}", strMsg);
			fxlbMsg.setText(strMsg);
		});
		
		clearMsgThread = new Thread( new Runnable() {
			@Override public void run() {
				try {
					Thread.sleep(5000);
					Platform.runLater( ()->{
						log.trace("clear message : {}", fxlbMsg.getText() );
						fxlbMsg.setText("");
					});
				} catch (InterruptedException e) {
				}
			}
		});
		clearMsgThread.setDaemon(false);
		clearMsgThread.start();
	}

	/**
	 * Shows the change-password dialog on the FX thread, waits for it to close, and returns (true,
	 * "") on success or (false, reason) otherwise.
	 */
	public Pair<Boolean, String> ChangePassword() {
		FutureTask<Boolean> query = new FutureTask<>(new Callable<Boolean>() {
			@Override public Boolean call() throws Exception {
				
				popChangePwCtr.afterInit();
				
				popChangePwStg.showAndWait();
				popChangePwCtr.getErrorReason();
				return popChangePwCtr.getResult();

			}
		});

		// query.get() below blocks until the dialog's Callable has returned.
		JavaFXUtil.runAndWaitOnFXThread(query);
		try {
			if (query.get()) {
				return new Pair<Boolean, String>(true, "");
			}
			else {
				return new Pair<Boolean, String>(false, "Password change canceled.");
			}
		}
		catch (Exception e) {
			// Reached when call throws, or when getResult gives null and unboxing it in the if
			// fails.
			return new Pair<Boolean, String>(false, "Change password failed.");
		}
	}



	/**
	 * Counts one more failed login in Config and, once the limit is reached, starts the lockout
	 * countdown on the FX thread.
	 */
	public void checkLoginFailed() {
		Platform.runLater( ()->{
			
			int nFailCount = Config.getInstance().getInt("common/login/failcount", 0);
						
			Config.getInstance().setInt("common/login/failcount", nFailCount+1);

			// Example: a saved count of 2 becomes 3, which meets the limit of 3, so the lockout
			// starts.
			if( nFailCount+1 >= LIMIT_FAIL_PASSWORD ) {
				
				timeWait = WAITTIME_FAIL_PASSWORD;
				
				// Each one-second frame shows the seconds left and then lowers the count: it shows
				// 30 down to 1, and on the 30th frame it reaches 0, turns the button back on and
				// resets the fail count.
				Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
					
					fxLoginBtn.setDisable(true);
					showMessage( 
							String.format("Too many failed login attempts. Please wait %d seconds.", 
							timeWait) );

					timeWait--;

					if (timeWait <= 0) {
						fxLoginBtn.setDisable(false);
						Config.getInstance().setInt("common/login/failcount", 0);
						showMessage( "You can now log in." );
					}			
					
				})
				);				
				timeline.setCycleCount(WAITTIME_FAIL_PASSWORD);
				timeline.play();
				
				
			}
		});
	}
	
	public ProgressBar getProgress() { return fxPrgs1; }

	public Button getConfigBtn() { return fxCfgBtn; }
	public Button getLoginBtn()  { return fxLoginBtn; }
	
	/**
	 * The id and the password are both trimmed, so leading and trailing spaces are never sent on.
	 */
	public String getLoginID() { return fxIdTf.getText().trim(); }
	public String getLoginPassword() { return fxPwPwf.getText().trim(); }	
	
	public void setLoginSuccess(boolean loginSuccess) { this.loginSuccess.set(loginSuccess); }
	public boolean getLoginSuccess() { return this.loginSuccess.get(); }
	
	
}

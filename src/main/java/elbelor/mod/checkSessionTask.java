/*
 * Timer-driven check that logs the current user out after too long without recorded activity, or
 * clears the login when the server no longer accepts the session. Each run skips viewer mode,
 * calls the initalize hook, and tries the inactivity check first; the server is asked only when
 * that check did not log out. Activity must be reported through updateLastAliveAction, and alerts
 * appear only while showAlert is true.
 */
package elbelor.mod;

import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.net.EssentialLOG;
import elbelor.net.ServerChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class checkSessionTask extends TimerTask {
    protected static Logger log = LoggerFactory.getLogger(checkSessionTask.class);
    Global global = Global.getInstance();
    BooleanProperty showAlert = new SimpleBooleanProperty(true);
    /**
     * Epoch milliseconds of the last reported activity; while it is still 0, any nonzero timeout
     * is exceeded on the first check.
     */
    private long lastAlive = 0;

    public boolean getShowAlert() {
        return showAlert.get();
    }

    public void setShowAlert(boolean showAlert) {
        this.showAlert.set(showAlert);
    }

    public void updateLastAliveAction() {
        lastAlive = System.currentTimeMillis();
    }

    @Override
    public void run() {
        log.trace("checkSessionTask start");
        if (global.isViewer()) return;
        initalize();
        if (checkAlive()) return;
        checkSession();
    }

    protected boolean checkAlive() {
        // The timeout is in minutes, and 0 turns the check off. Example: with a timeout of 30 and
        // the last action 31.5 minutes ago, elapsed truncates to 31, which is over 30, so the user
        // is logged out; at exactly 30 minutes nothing happens.
        int timeout = Config.getInstance().getInt("common/login/usertimeout", 0);
        if (timeout == 0) return false;
        int elapsed = (int)((System.currentTimeMillis() - lastAlive) / 1000. / 60.);
        log.trace("checkSessionTask.checkAlive");
        if (elapsed > timeout) {
            logout();
            // The task runs on a timer thread, so the alert is queued onto the JavaFX thread.
            Platform.runLater(() -> {
                if (showAlert.get())
                    MyFxAlert.showWarningBox("Logged out due to inactivity for a long time. Please log in again.", timeout * 60 - 1);
            });
            return true;
        }
        return false;
    }

    protected boolean checkSession() {
        Pair<Boolean, String> checkSession = ServerChecker.checSession(global.getLoginUsr());
        // getK true means the session is still accepted; otherwise the login user is cleared
        // before the alert is queued.
        if (checkSession.getK()) {
            return false;
        }
        global.setLoginUsr(null);
        Platform.runLater(() -> {
            if (showAlert.get()) {
                String msg = "You have been logged out. Please log in again.";
                MyFxAlert.showWarningBox(msg, 60);
            }
        });
        return true;
    }

    /**
     * Empty here; a subclass can override it to prepare state before each run and logout.
     */
    protected void initalize() {
    }

    public void logout() {
        log.trace("checkSessionTask logout");
        if (global.isViewer()) return;
        initalize();
        if (global.getLoginUsr() == null) {
            log.trace("logout failed : no login user");
            return;
        }
        String id = global.getLoginUsr().getId();
        if (id == null || id.isBlank()) {
            log.trace("logout failed : id is null or blank");
            return;
        }
        String strCurSessionID = global.getLoginUsr().getSessionId();

        // 로그아웃 이력 기록
        EssentialLOG.log(global.getLoginUsr(), EssentialLOG.LOG_OP.logout, global.getLoginUsr().toString(), "");
        // 로그인 이력 삭제
        if(ServerChecker.deleteSession(strCurSessionID) == false)
            log.trace("logout failed : mv_delete_session failed");
        log.trace("checkSessionTask logout success");
    }
}

/*
 * Runs a dialog that lets the logged-in user replace an expired or default password. afterInit
 * takes the user from Global and enables the inputs only when checkValid passes. onOK runs
 * checkValid again, then encodes the three entries with AES128Util and checks them locally. It
 * then posts the whole user record, with only the password replaced, to the update-user endpoint.
 * strErrorReason and bSuccess record how the last OK or Cancel ended, and callers read them
 * through getErrorReason and getResult.
 */
package elbelor.login;

import com.google.gson.JsonObject;

import java.net.URL;
import java.util.AbstractMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.etc.AES128Util;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.MyFxVisiblePasswordFieldSkin;
import elbelor.mod.UserModel;
import elbelor.net.EssentialLOG;
import elbelor.net.HttpPostMessenger;
import elbelor.util.security.ValidationUtil;

public class PopChangePassword extends MyFxSceneController {
    /**
     * Stays null until afterInit copies the login user from Global; checkValid and onOK both
     * depend on it.
     */
    UserModel user = null;
    /**
     * Holds the message from the last outcome, failure or success, so a caller can show or log it
     * after the dialog closes.
     */
    String strErrorReason = "";
    /**
     * True only after the server has confirmed the update; every other path leaves it false.
     */
    boolean bSuccess = false;

    @FXML
    private Label lbDescription;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnOK;
    @FXML
    private PasswordField repeatPw;
    @FXML
    private PasswordField newPw;
    @FXML
    private PasswordField curPw;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        btnOK.setOnAction(e -> onOK());
        btnCancel.setOnAction(e -> onCancel());

        curPw.setSkin(new MyFxVisiblePasswordFieldSkin(curPw, false));
        newPw.setSkin(new MyFxVisiblePasswordFieldSkin(newPw, false));
        repeatPw.setSkin(new MyFxVisiblePasswordFieldSkin(repeatPw, false));
    }

    @Override
    public void afterInit() {
        super.afterInit();
        Global global = Global.getInstance();
        // The user must be loaded before checkValid runs, since checkValid rejects a null user.
        this.user = global.getLoginUsr();

        // When the change is not allowed, every input and OK are disabled and only Cancel stays
        // usable; checkValid has already shown its warning by this point.
        boolean valid = checkValid();
        this.btnOK.setDisable(!valid);
        this.curPw.setDisable(!valid);
        this.newPw.setDisable(!valid);
        this.repeatPw.setDisable(!valid);

        if (this.user == null) {
            return;
        }
        if (this.user.is_pw_expired()) {
            lbDescription.setText("It's been too long since your user information has changed.\nPlease change your password.");
        }
        // This check comes after the expired check, so its text replaces the expired message when
        // both flags are set.
        if (this.user.is_default_password()) {
            lbDescription.setText("You are currently using the default password.\nPlease change your password.");
            // The current-password field is prefilled for default-password users, and onOK skips
            // the stored-password comparison for them.
            this.curPw.setText("default_password");
            this.newPw.requestFocus();
        }
    }

    public String getErrorReason() {
        return this.strErrorReason;
    }

    public boolean getResult() {
        return bSuccess;
    }

    /**
     * Returns false when there is no user, or when the password is neither expired nor default. It
     * sets strErrorReason and shows a warning before returning. It runs from both afterInit and
     * onOK.
     */
    protected boolean checkValid() {
        //비밀번호 변경이 불가한 경우를 체크한다.
        if (this.user == null) {
            this.strErrorReason = "Change password : current user is empty ";
            MyFxAlert.showWarningBox(this.strErrorReason, MyFxAlert.NORMAL_WAIT);
            return false;
        }

        if (!this.user.is_pw_expired() && !this.user.is_default_password()) {
            this.strErrorReason = "Change password : no need to change your password";
            MyFxAlert.showWarningBox(this.strErrorReason, MyFxAlert.NORMAL_WAIT);
            return false;
        }
        return true;
    }

    protected void onOK() {
        // Reset first so that any early return below reports failure.
        bSuccess = false;
        if (!checkValid()) {
            return;
        }

        Global global = Global.getInstance();
        // The same encoder is used again later for the certificate passwords.
        AES128Util cryptUtil = new AES128Util(global.getAesIvKey());
        String cur_pw = "";
        String new_pw = "";
        String repeat_pw = "";
        try {
            // If any of the three encodings throws, the attempt stops before any comparison is
            // made.
            cur_pw = cryptUtil.aesEncode(curPw.getText());
            new_pw = cryptUtil.aesEncode(newPw.getText());
            repeat_pw = cryptUtil.aesEncode(repeatPw.getText());
        } catch (Exception e) {
            strErrorReason = "Password expiration : password encryption failed. " + e.getMessage();
            MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
            return;
        }

        //
        // current password check
        //
        if (!user.is_default_password()) {
            // The stored password is compared with the encoded entry, so a match depends on
            // user.getPw() holding the value in that same encoded form.
            if (!user.getPw().equals(cur_pw)) {
                strErrorReason = "Password expiration : current password is incorrect.";
                MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
                return;
            }
        }

        //
        // compare password check
        //
        if (!new_pw.equals(repeat_pw)) {
            strErrorReason = "Password expiration : new password and repeat password do not match.";
            MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
            return;
        }

        //
        // compare prev password check
        //
        if (curPw.getText().equals(newPw.getText())) {
            strErrorReason = "Password expiration : new password is same to current password";
            MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
            return;
        }

        //
        //check password
        //
        AbstractMap.SimpleEntry<Boolean, String> passwordValidationResult = ValidationUtil.validatePassword(newPw.getText());
        // The key is the pass/fail flag and the value is the message appended to the warning.
        if (passwordValidationResult.getKey() == false) {
            //there are some problems with password
            strErrorReason = "Password validation failed.\n" + passwordValidationResult.getValue();
            MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
            return;
        }//if

        //
        // request update user
        //
        try {
            JsonObject jsonReq = new JsonObject();      //request

            // build json params
            jsonReq.addProperty("session", Global.getInstance().getLoginUsr().getSessionId());
            // The unchanged id, name, group, expiration and role are sent back together with the
            // encoded new password.
            jsonReq.addProperty("create_if_not_exist", false);
            jsonReq.addProperty("id", user.getId());
            jsonReq.addProperty("name", user.getName());
            jsonReq.addProperty("group", user.getGroup());
            jsonReq.addProperty("password", new_pw);            //new password(encrypted)
            jsonReq.addProperty("expiration", user.get_pw_expiration());
            jsonReq.addProperty("role", user.getRole().toString());

            // Each certificate password is encoded with the same cryptUtil and sent under
            // "certificate"; the block is left out when the map is empty.
            Map<String, String> dns = user.getCertDNs();
            if (!dns.isEmpty()) {
                JsonObject jsoDNs = new JsonObject();
                for (String dn : dns.keySet()) {
                    String dnspw = dns.get(dn);
                    //매개변수대로 aes 인코딩
                    dnspw = cryptUtil.aesEncode(dnspw);
                    jsoDNs.addProperty(dn, dnspw);
                }//for

                jsonReq.add("certificate", jsoDNs);
            }//if

            // The base address comes from the same config key that PopConfigServerController
            // edits.
            String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));
            HttpPostMessenger updateUserCon = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/v1/oauth/update-user");
            updateUserCon.setTimeout(3000, 3000);

            // Three checks follow: a null response, a missing "result", or a false "result". Each
            // sets the reason, warns, logs and returns with bSuccess still false.
            JsonObject jsonResp = updateUserCon.requestPost(jsonReq).getResultAsJsonObject();
            if (jsonResp == null) {
                strErrorReason = "Password expiration : update user failed. response is empty";
                MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
                log.trace("modify user({}) failed : response is empty", user.getId());
                return;
            }

            if (!jsonResp.has("result")) {
                strErrorReason = "Password expiration : update user failed. Retrieve failure. (no result)";
                MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
                log.trace("modify user({}) failed : Retrieve failure. (no result)", user.getId());
                return;
            }

            if (!jsonResp.get("result").getAsBoolean()) {
                strErrorReason = "Password expiration : update user failed. Retrieve failure. (result false)";
                MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
                log.trace("onApply modify user({}) failed : Retrieve failure. (result false)", user.getId());
                return;
            }

            log.trace("onApply modify user {} ok.", user.getId());
            //
            // essential log
            //
            EssentialLOG.log(user, EssentialLOG.LOG_OP.modifyUser, user.toString(), "Change password (Password expiration)");
            //재설정 성공
            Global.getInstance().getLoginUsr().set_pw_expired(false);
            strErrorReason = "Password change completed";
            bSuccess = true;

            // The stage is closed before the confirmation box; getStage may be null, so that case
            // is checked.
            if (this.getStage() != null) {
                this.getStage().close();
            }//if
            MyFxAlert.showMsgBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
        } catch (Exception e) {
            // Any exception while building, sending or reading the request ends here, and bSuccess
            // stays false.
            log.trace("onApply modify user({}) failed", user.getId(), e);
            strErrorReason = "Password expiration : update user failed.";
            MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
        }
    }//end onOK

    protected void onCancel() {
        // Sets a cancel reason so that callers can tell a cancellation apart from a failure
        // through getErrorReason.
        strErrorReason = "Password expiration : cancels the password change.";
        bSuccess = false;
        if (this.getStage() != null) {
            this.getStage().close();
        }
    }//cancel
}

/*
 * Sends audit entries to the log server and fetches them back for display. Both log and getLog
 * read the server base address through Config from common/server/Login_Report/connect and post a
 * JSON body through HttpPostMessenger to /log or /get_log. Each body carries the client's host,
 * MAC address and motherboard serial. log reports failure as a false return plus an error toast
 * queued on the JavaFX thread. getLog turns each returned entry into a logItem holding JavaFX
 * properties.
 */
package elbelor.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.fx.MyFxAlert;
import elbelor.mod.UserModel;
import elbelor.util.system.HardwareUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EssentialLOG {

    // Logger
    protected static Logger log = LoggerFactory.getLogger(EssentialLOG.class);

    /**
     * Operations recorded by log; toString returns the display text, not the constant name, and
     * that text goes into the request's operation field, so saveReport is sent as Save Report.
     */
    public enum LOG_OP {
        // login
        login("Log In"),
        logout("Log Out"),

        saveAI("Save AI result"),
        saveReport("Save Report"),
        certReport("Certificate Report"),
        deleteReport("Delete Report"),

        saveGeneralReport("Save General Report"),
        certGeneralReport("Certificate General Report"),
        deleteGeneralReport("Delete General Report"),

        // DICOM Save
        saveAM("Save Annotation & Measure"),
        sendDICOM("Send DICOM to PACS"),

        // DICOM edit
        deleteStudy("Delete study"),
        deleteDICOM("Delete DICOM image"),
        modifyStudy("Modify study"),

        //User manage
        createUser("Create User"),
        modifyUser("Modify User"),
        deleteUser("Delete User"),

        // main
        startApplication("Start mView"),
        endApplication("End mView"),

        // security
        checkSecurity("Check Security"),

        etc("ETC");


        private final String _strValue;

        LOG_OP(String _value) {
            this._strValue = _value;
        }

        @Override
        public String toString() {
            return this._strValue;
        }
    }


    /**
     * Returns true only when the server answers with a JSON object whose status is OK in any
     * letter case; a missing object, another status or an exception gives false after a warning
     * log and a toast. Blocks for the HTTP round trip, up to the two-second limits set below.
     */
    public static boolean log(UserModel user, LOG_OP operation, String detail, String memo) {
        try {
            final String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));
            HttpPostMessenger essentialLog =
                    new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/log");
            // Connect and read limits of 2000 ms each, shorter than the messenger's 3000 ms
            // defaults.
            essentialLog.setTimeout(2000, 2000);

            JsonObject jsonReq = new JsonObject();

            // Without a user the entry is still sent, with placeholder id and session text.
            if(user == null) {
                jsonReq.addProperty("userID", "unknown");
                jsonReq.addProperty("sessionId", "invalid session");
            } else {
                jsonReq.addProperty("userID", user.getId());
                jsonReq.addProperty("sessionId", user.getSessionId());
            }


            // Three values joined into one string of label:value pairs separated by commas; getLog
            // builds the same layout.
            String client_info = String.format("LocalHost:%s,MacAddress:%s,MotherboardSerialno:%s",
                    NetUtil.getlocalHost(), NetUtil.getLocalMacAddress(), HardwareUtil.getMotherboardSerialNumber());
            jsonReq.addProperty("connectInfo", client_info);

            // Null or blank inputs are sent as empty strings, so every request carries all six
            // fields.
            if(operation != null) {
                jsonReq.addProperty("operation", operation.toString());
            } else {
                jsonReq.addProperty("operation", "");
            }

            if(detail == null || detail.isBlank()) {
                jsonReq.addProperty("detail", "");
            } else {
                jsonReq.addProperty("detail", detail);
            }

            if(memo == null || memo.isBlank()) {
                jsonReq.addProperty("memo", "");
            } else {
                jsonReq.addProperty("memo", memo);
            }


            // requestPost catches its own exceptions; transport and HTTP failures arrive as an
            // APIResult with no result, which makes jsonResp null here.
            APIResult response = essentialLog.requestPost(jsonReq);
            JsonObject jsonResp = response.getResultAsJsonObject();
            final boolean bSuccess = jsonResp != null && jsonResp.has("status") && jsonResp.get("status").getAsString().equalsIgnoreCase("OK");

            if(bSuccess) {
                return true;
            } else {
                log.warn("call /log API failed : connect - {}", strUrl);
                // Platform.runLater lets this method run on any thread while the toast is shown on
                // the JavaFX application thread.
                Platform.runLater(() -> MyFxAlert.showToast("call /log API failed : connect - " + strUrl, MyFxAlert.NORMAL_WAIT, Pos.BASELINE_CENTER, Alert.AlertType.ERROR));
                return false;
            }
        } catch(Exception e) {
            log.warn("call /log API failed : {}", e.getLocalizedMessage(), e);
            Platform.runLater(() -> MyFxAlert.showToast("call /log API failed : " + e.getLocalizedMessage(), MyFxAlert.NORMAL_WAIT, Pos.BASELINE_CENTER, Alert.AlertType.ERROR));
            return false;
        }
    }

    /**
     * One row of the server log; getLog fills the fields directly and they are exposed only
     * through getters, so outside code cannot change them.
     */
    public static class logItem {
        private final ObjectProperty<LocalDateTime> timestamp = new SimpleObjectProperty<>();
        private final StringProperty id = new SimpleStringProperty("");
        private final StringProperty operation = new SimpleStringProperty("");
        private final StringProperty detail = new SimpleStringProperty("");
        private final StringProperty memo = new SimpleStringProperty("");

        private final StringProperty connectInfo = new SimpleStringProperty( "");

        public String getConnectInfo() {        return connectInfo.get();    }

        public LocalDateTime getTimestamp() {
            return timestamp.get();
        }

        public String getId() {
            return id.get();
        }

        public String getOperation() {
            return operation.get();
        }

        public String getDetail() {
            return detail.get();
        }

        public String getMemo() {
            return memo.get();
        }
    }

    /**
     * Returns null when the reply yields no JSON object, including failed requests. Otherwise it
     * returns a list, which is empty when status is not OK or logs is not an array. An exception
     * stops processing but keeps the entries collected before it.
     */
    public static List<logItem> getLog() {
        List<logItem> receivedLog = new ArrayList<>();
        try {

            Config cfg = Config.getInstance();
            final String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect"));

            log.trace("strUrl: {}", strUrl);

            HttpPostMessenger getLog =
                    new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/get_log");
            getLog.setTimeout(3000, 3000);

            JsonObject jsonReq = new JsonObject();
            // Uses the session of the globally logged-in user; any failure reaching it lands in
            // the catch and gives an empty list.
            jsonReq.addProperty("sessionId", Global.getInstance().getLoginUsr().getSessionId());

            String client_info = String.format("LocalHost:%s,MacAddress:%s,MotherboardSerialno:%s",
                    NetUtil.getlocalHost(), NetUtil.getLocalMacAddress(), HardwareUtil.getMotherboardSerialNumber());
            jsonReq.addProperty("connectInfo", client_info);

            APIResult response = getLog.requestPost(jsonReq);
            JsonObject jsonResp = response.getResultAsJsonObject();
            if(jsonResp == null) {
                log.trace("onRefresh failed : response is empty");
                return null;
            }

            final boolean bSuccess = jsonResp != null && jsonResp.has("status") && jsonResp.get("status").getAsString().equalsIgnoreCase("OK");
            if(bSuccess) {

                // Gson returns null for an absent member, so a reply without logs ends in the
                // catch with an empty list.
                JsonElement jseLogs = jsonResp.get("logs");
                if(jseLogs.isJsonArray()) {
                    JsonArray jsaLogs = jseLogs.getAsJsonArray();
                    for (JsonElement jseLog : jsaLogs) {

                        // Entries in the array that are not objects are skipped rather than
                        // failing the whole fetch.
                        if(!jseLog.isJsonObject()) {
                            continue;
                        }

                        JsonObject jsoLog = jseLog.getAsJsonObject();
                        logItem item = new logItem();

                        // LocalDateTime.parse expects ISO local date-time text; a value in another
                        // form leaves the timestamp null while the rest of the row is still kept.
                        if(jsoLog.has("timestamp")) {
                            String strTimeStamp = jsoLog.get("timestamp").getAsString();
                            try {
                                item.timestamp.set(LocalDateTime.parse(strTimeStamp));
                            } catch(Exception ex) {
                                log.trace("onRefresh datetime parsing failed", ex);
                            }
                        }

                        if(jsoLog.has("userID")) {
                            item.id.set(jsoLog.get("userID").getAsString());
                        }

                        if(jsoLog.has("operation")) {
                            item.operation.set(jsoLog.get("operation").getAsString());
                        }

                        if(jsoLog.has("detail")) {
                            JsonElement jeDetail = jsoLog.get("detail");
                            // Detail may be structured: a primitive is stored as its text, an
                            // object or array as its JSON serialization.
                            if(jeDetail.isJsonPrimitive()) {
                                item.detail.set(jeDetail.getAsString());
                            } else {
                                item.detail.set(jeDetail.toString());
                            }
                        }

                        if(jsoLog.has("memo")) {
                            item.memo.set(jsoLog.get("memo").getAsString());
                        }

                        if(jsoLog.has("connectInfo")) {
                            item.connectInfo.set(jsoLog.get("connectInfo").getAsString());
                        }

                        receivedLog.add(item);
                    }
                }
            }
        } catch(Exception e) {
            log.trace("onRefresh failed", e);
        }

        return receivedLog;
    }

}

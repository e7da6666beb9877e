/*
 * Holds one logged-in user's session data (session id, credentials, role, group, certificate DN
 * map and password-expiry state) plus per-key queues of system messages. The static dns2str and
 * str2dns turn the DN map into one "[SEP]"/"[PAIRS]" delimited string and parse it back. Messages
 * are queued with addSystemMessage under a key, and showSystemMessages later shows them together
 * as one toast whose alert type is the most severe level in the queue.
 */
package elbelor.mod;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;

import elbelor.fx.MyFxAlert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserModel {
    protected static Logger log = LoggerFactory.getLogger(UserModel.class);

    /**
     * Maps a caller-chosen key to the messages queued under it, in insertion order; the map is
     * final but its lists grow with each addSystemMessage call.
     */
    final private HashMap<String, ArrayList<SystemMessage>> systemMessages = new HashMap<>();
    private String sessionId;
    private String id;
    private String pw;
    private Role role;
    private String name;
    private String group;
    private Map<String, String> mapDns = new HashMap();
    private int pw_expiration = 0;
    private Boolean pw_expired = false;
    private LocalDateTime expirationDate;

    public static final String DEFAULT_PASSWORD = "default-password-placeholder";

    /**
     * Null arguments become empty strings, so after construction showSystemMessages can call
     * level.toLowerCase without a null check.
     */
    public static class SystemMessage {
        String level = "";
        String title = "";
        String message = "";
        public SystemMessage (String level, String title, String message) {
            if (level != null) this.level = level;
            if (title != null) this.title = title;
            if (message != null) this.message = message;
        }
        /**
         * Valid only when the text has a non-whitespace character; for example, "  " is invalid
         * even when a title is set.
         */
        public boolean isValid() {
            return !message.isBlank();
        }
    }

    public UserModel() {
    }

    /**
     * setCertDNs copies each DN entry into this object's own map, so later changes to the source's
     * DN map do not appear in the copy.
     */
    public UserModel(UserModel user) {
        this.sessionId = user.sessionId;
        this.id = user.id;
        this.pw = user.pw;
        this.name = user.name;
        this.group = user.group;
        this.role = user.role;
        setCertDNs(user.mapDns);    
        this.pw_expired = user.is_pw_expired();
        this.pw_expiration = user.get_pw_expiration();
    }

    /**
     * The role is matched case-insensitively, so "ADMIN" gives admin. An unknown name, or a null
     * that makes toLowerCase throw, is logged and falls back to reader. The DN map is kept by
     * reference, not copied.
     */
    public UserModel(String sessionId, String id, String password, String role, String name, String group, Map<String, String> mapDns, int pw_expiration) {
        this.sessionId = sessionId;
        this.id = id;
        this.pw = password;
        this.name = name;
        this.group = group;
        try{
            this.role = Role.valueOf(role.toLowerCase());
        }
        catch(Exception err){
            log.warn("UserModel wrong role : {}. set role to 'READER'", role);
            this.role = Role.reader;
        }        
        this.mapDns = mapDns;
        this.pw_expiration = pw_expiration;
    }
    
    public UserModel(String sessionid, String id, String pw, Role role, String name, String group, Map<String, String> dns, int pwexpiration) {
        this.sessionId = sessionid;
        this.id = id;
        this.pw = pw;
        this.name = name;
        this.group = group;
        this.role = role;
        this.mapDns = dns;
        this.pw_expiration = pwexpiration;
    }

    /**
     * DN 목록을 "dn[PAIRS]value" 쌍을 "[SEP]"로 이은 문자열로 변환
     */
    public static String dns2str(UserModel user) {
        // Example: {"cn=a":"x","cn=b":"y"} yields "cn=a[PAIRS]x[SEP]cn=b[PAIRS]y", with pair order
        // following the HashMap's iteration; an empty map yields "".
        StringJoiner sj = new StringJoiner("[SEP]");
        Map<String, String> dns = user.getCertDNs();
        for (String dn : dns.keySet()) {
            sj.add(String.format("%s[PAIRS]%s", dn, dns.get(dn)));
        }
        return sj.toString();
    }

    /**
     * A null or blank input returns null, not an empty map. Pattern.quote is needed because split
     * takes a regex, where brackets form a character class. Pieces that do not split into exactly
     * two parts are dropped: "a[PAIRS]b[SEP]c" gives {a=b}, and because split discards trailing
     * empty strings, "a[PAIRS]" is dropped as well. For a duplicate DN the last value wins.
     */
    public static HashMap<String, String> str2dns(String strDNs) {
        if (strDNs == null || strDNs.isBlank()) return null;
        HashMap<String, String> dns = new HashMap<>();
        String[] splitDNs = strDNs.split(Pattern.quote("[SEP]"));
        for (String oneDNs : splitDNs) {
            String[] splitDN = oneDNs.split(Pattern.quote("[PAIRS]"));
            if (splitDN.length == 2) {
                dns.put(splitDN[0], splitDN[1]);
            }
        }
        return dns;
    }

    public String getSessionId() {
        return sessionId;
    }
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getPw() {
        return pw;
    }
    public void setPw(String password) {
        this.pw = password;
    }

    public Role getRole() {
        return role;
    }
    public void setRole(Role role) {
        this.role = role;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }
    public void setGroup(String group) {
        this.group = group;
    }

    public Map<String, String> getCertDNs() {
        return mapDns;
    }
    /**
     * Refills the existing map in place instead of replacing the reference, so a map obtained
     * earlier from getCertDNs sees the new entries.
     */
    public void setCertDNs(Map<String, String> dns) {
        mapDns.clear();
        for (String dn : dns.keySet()) {
            mapDns.put(dn, dns.get(dn));
        }
    }

    public Boolean is_pw_expired() {
        return pw_expired;
    }

    public boolean is_default_password() {
        if (pw == null || pw.isBlank()) return false;
        return pw.equals(DEFAULT_PASSWORD);
    }


    public void set_pw_expired(Boolean pw_expired) {
        this.pw_expired = pw_expired;
    }

    public int get_pw_expiration() {
        return pw_expiration;
    }

    public void set_pw_expiration(int day) {
        pw_expiration = day;
    }

    public LocalDateTime getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(LocalDateTime expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean containsDN(String dn) {
        if (mapDns == null) return false;
        return mapDns.containsKey(dn);
    }

    /**
     * Appends to the key's list or starts a new one, so messages under a key keep their order and
     * duplicates are kept.
     */
    public void addSystemMessage(String key, SystemMessage msg) {
        if (systemMessages.containsKey(key)) {
            systemMessages.get(key).add(msg);
        } else {
            ArrayList<SystemMessage> list = new ArrayList<>();
            list.add(msg);
            systemMessages.put(key, list);
        }
    }

    /**
     * Returns the stored list itself, so a caller's changes alter the queue; a key never added
     * gives null, not an empty list.
     */
    public ArrayList<SystemMessage> getSystemMessages(String key) {
        if (systemMessages.containsKey(key)) {
            return systemMessages.get(key);
        }
        return null;
    }

    public void showSystemMessages(String key) {
        ArrayList<SystemMessage> msgs = getSystemMessages(key);
        if (msgs == null) {
            log.info("No system messages about '{}'. ", key);
            return;
        }
        // Severity only rises. Error overrides everything, warn overrides info, info applies only
        // while nothing higher has been seen, and any other level changes nothing. For example,
        // info, warn, info ends as WARNING, and a queue of only unknown levels stays NONE.
        Alert.AlertType alerttype = Alert.AlertType.NONE;
        StringJoiner sj = new StringJoiner("\n");
        for (SystemMessage msg : msgs) {
            switch (msg.level.toLowerCase()) {
                case "warn" -> {
                    if (alerttype != Alert.AlertType.ERROR) {
                        alerttype = Alert.AlertType.WARNING;
                    }
                }
                case "error" -> {
                    alerttype = Alert.AlertType.ERROR;
                }
                case "info" -> {
                    if (alerttype != Alert.AlertType.ERROR && alerttype != Alert.AlertType.WARNING) {
                        alerttype = Alert.AlertType.INFORMATION;
                    }
                }
            }
            sj.add(String.format("%s", msg.title));
            sj.add(String.format("%s", msg.message));
            // This extra "\n" element, joined by the "\n" delimiter, leaves a blank line between
            // messages.
            sj.add("\n");
        }
        MyFxAlert.showToast(sj.toString(), MyFxAlert.NORMAL_WAIT, Pos.BOTTOM_CENTER, alerttype);
    }


    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(",");
        sj.add(String.format("id=%s", this.id));
        // Shows only whether a password is set: null prints as null and any other value as ****.
        sj.add(String.format("pw=%s", this.pw == null ? null : "****"));
        sj.add(String.format("name=%s", this.name));
        sj.add(String.format("group=%s", this.group));
        sj.add(String.format("role=%s", this.role));
        sj.add(String.format("sessionId=%s", this.sessionId));
        sj.add(String.format("dns=%s", mapDns.toString()));
        sj.add(String.format("pwExpiration=%d", this.pw_expiration));
        return sj.toString();
    }

    // 유저 권한 설정.
    public enum Role {
        reader, 
        doctor, 
        admin;
    }
}

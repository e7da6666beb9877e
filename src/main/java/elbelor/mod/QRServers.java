/*
 * Holds the configured server entries in one shared instance keyed by QRN and stores them in a
 * JSON file. The private constructor runs loadJson when the class initializes, so the map is
 * already filled when any caller first gets the instance. It is filled from Servers.json, or from
 * init when that file is absent. Both add methods reject entries that IsDuplicated reports. getAll
 * returns a copy ordered by each entry's order value. saveJson writes entries in map iteration
 * order, so ordering is restored only through the stored ORDER field.
 */
package elbelor.mod;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;

import elbelor.cmn.Enums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRServers extends MyModelMap<QRServerModel> {
    protected static Logger log = LoggerFactory.getLogger(QRServers.class);
    private static final QRServers instance = new QRServers();

    private QRServers(){
        loadJson();
    }

    public static QRServers getInstance(){
        return instance;
    }

    @Override
    public void add(QRServerModel svr){
        // A null model also counts as a duplicate, so null is rejected here with only a warning.
        if( IsDuplicated(svr) ) {
            log.warn("ServerModel is already exist. add failed. {}", svr);
            return;
        }
        ts.put(svr.getQrn(), svr);
    }

    public QRServerModel add(String qrn, String aet, String ip, int port, Enums.QRProtocol protocol){
        // A new entry's order is ts.size() * 10: with three stored entries it gets 30 and lands
        // after them in getAll. The entry starts with its used flag false.
        QRServerModel qr = new QRServerModel(qrn, aet, ip, port, protocol, false, ts.size() * 10);
        if( IsDuplicated(qr)) {
            log.warn("ServerModel is already exist. add failed. {}", qr);
            // Unlike the void overload, this one tells the caller about a rejected duplicate by
            // returning null.
            return null;
        }
        ts.put(qr.getQrn(), qr);
        return qr;
    }

    @Override
    public synchronized List<QRServerModel> getAll() {
        // The values are copied before sorting, so the caller can reorder or change the returned
        // list without touching the map.
        java.util.ArrayList<QRServerModel> result = new java.util.ArrayList<>(ts.values());
        result.sort(Comparator.comparingInt(QRServerModel::getOrder));
        return result;
    }

    @Override
    public void setAll(List<QRServerModel> ms) {
        // Replaces the whole content. If two models in the list share a QRN, the later one wins
        // because put overwrites the key.
        ts.clear();
        for (QRServerModel m : ms) {
            ts.put(m.getQrn(), m);
        }
    }

    protected String getDefaultConfigPath() {
        // Starts from the working directory. When its parent is named plugin, the grandparent is
        // used instead. When its parent is named mViewSystems, the sibling folder mview is used.
        // For example, base\plugin\tool resolves to base\Servers.json.
        Path currentPath = Paths.get(System.getProperty("user.dir"));
        Path parentPath = currentPath.getParent();
        if( parentPath != null && parentPath.endsWith("plugin") && parentPath.getParent() != null)
            currentPath = parentPath.getParent();
        if( parentPath != null && parentPath.endsWith("mViewSystems"))
            currentPath = Paths.get(parentPath.toString(), "mview");
        // The file name is joined with a literal backslash separator rather than through
        // Path.resolve.
        String configJsonPath = currentPath.toAbsolutePath() + "\\Servers.json";
        return configJsonPath;
    }

    @SuppressWarnings("unchecked")
    public void saveJson() {
        String FPATH = getDefaultConfigPath();
        org.json.simple.JSONObject doc = new org.json.simple.JSONObject();
        org.json.simple.JSONArray arr = new org.json.simple.JSONArray();
        java.util.List<QRServerModel> lst = new java.util.ArrayList<>(ts.values());
        for (QRServerModel db : lst) {
            org.json.simple.JSONObject jsonObj = new org.json.simple.JSONObject();
            jsonObj.put("QRN", db.getQrn());
            jsonObj.put("AET", db.getAet());
            jsonObj.put("IP", db.getIp());
            jsonObj.put("PORT", db.getPort());
            jsonObj.put("PROTOCOL", db.getProtocol().toString());
            // ISUSED is stored as a string, while PORT and ORDER stay numeric; loadJson reads each
            // back in that same form.
            jsonObj.put("ISUSED", String.valueOf(db.getIsUsed()));
            jsonObj.put("ORDER", db.getOrder());
            arr.add(jsonObj);
        }
        doc.put("SERVERS", arr);

        try {
            java.io.FileWriter file = new java.io.FileWriter(FPATH);
            file.write(doc.toJSONString());
            file.flush();
            file.close();
        } catch (IOException ignored) {
            // Write failures are logged as errors; the caller gets no indication.
            log.error("QRServers saveJson failed", ignored);
        }
    }

    public void loadJson() {
        String FPATH = getDefaultConfigPath();
        java.io.File f = new java.io.File(FPATH);
        // With no file on disk the map is reset to the default entry from init. Nothing is written
        // until saveJson is called.
        if(!f.exists()) {
            init();
            return;
        }
        try (java.io.FileReader reader = new java.io.FileReader(FPATH)) {
            org.json.simple.parser.JSONParser pars = new org.json.simple.parser.JSONParser();
            org.json.simple.JSONObject doc = (org.json.simple.JSONObject) pars.parse(reader);
            if( doc != null ) {
                // The map is cleared only after the file has parsed into a JSON object, so a
                // syntax error keeps the previous entries. A failure inside the loop, such as a
                // missing SERVERS array, leaves the map partly filled.
                this.ts.clear();
                org.json.simple.JSONArray arr = (org.json.simple.JSONArray) doc.get("SERVERS");
                for (Object o : arr) {
                    org.json.simple.JSONObject obj = (org.json.simple.JSONObject) o;
                    String scp = (String) obj.get("QRN");
                    String aet = (String) obj.get("AET");
                    String ip = (String) obj.get("IP");
                    // json-simple parses integral numbers as Long, hence the cast. A missing PORT
                    // becomes 0, and a missing ORDER becomes -1, which sorts ahead of entries with
                    // non-negative order.
                    int port = (obj.get("PORT") == null) ? 0 : ((Long) obj.get("PORT")).intValue();
                    int order = (obj.get("ORDER") == null) ? -1 : ((Long) obj.get("ORDER")).intValue();
                    // A missing ISUSED value, or any string other than true ignoring case, yields
                    // false.
                    boolean isUsed = obj.get("ISUSED") != null && Boolean.parseBoolean((String) obj.get("ISUSED"));
                    // Move stays as the fallback when getType throws for the PROTOCOL value.
                    Enums.QRProtocol protocol = Enums.QRProtocol.Move;
                    try{
                        protocol = Enums.QRProtocol.getType((String) obj.get("PROTOCOL"));
                    } catch (Exception e) {
                        log.trace("QRServers loadJson - QRProtocol paring failed", e);
                    }

                    ts.put(scp, new QRServerModel(scp, aet, ip, port, protocol, isUsed, order));
                }
            }
        } catch (Exception e) {
            // Read and parse failures are logged only at trace level, so a broken file shows up
            // only as missing or stale entries.
            log.trace("QRServers loadJson failed", e);
        }
    }

    public void init(){
        // Resets to exactly one default entry with protocol Get, the used flag false and order 0.
        this.ts.clear();
        this.ts.put("MPACS_Server", new QRServerModel("MPACS_Server", "MVIEW","192.168.0.202", 13486, Enums.QRProtocol.Get, false, 0));
    }

    protected boolean IsDuplicated(QRServerModel qvr) {
        if (qvr == null)
            return true;
        // Compares against a copy of the values using the model's own equals, so duplicate
        // detection follows that equality rather than the QRN key alone.
        var lst = new java.util.ArrayList<>(ts.values());
        for (QRServerModel db : lst) {
            if (db.equals(qvr))
                return true;
        }
        return false;
    }
}

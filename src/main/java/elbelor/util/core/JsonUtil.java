package elbelor.util.core;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static JSON helpers shared by the config, the server messengers and the report archiver.
 */
public class JsonUtil {
    private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);

    /** Wrapper key for a response that is not an object. */
    private static final String WRAP_KEY = "data";

    /** Display form of dates read from the server. */
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Indented output, and '<', '>', '=' and '&' written as they are rather than as \\u escapes.
     */
    public static Gson createGson() {
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    }

    /**
     * An object is returned as it is. An array or a primitive is wrapped in a new object under
     * WRAP_KEY. Null and JSON null give null.
     */
    public static JsonObject jse2json_array_or_object(JsonElement jse) {
        if (jse == null || jse.isJsonNull()) return null;
        if (jse.isJsonObject()) return jse.getAsJsonObject();
        JsonObject jso = new JsonObject();
        jso.add(WRAP_KEY, jse);
        return jso;
    }

    /**
     * Parses the text; null when it is not JSON.
     */
    public static JsonElement str2json_element(String str) {
        if (str == null) return null;
        try {
            return JsonParser.parseString(str);
        } catch (JsonParseException e) {
            log.trace("str2json_element : not json. {}", e.getMessage());
            return null;
        }
    }

    /**
     * Turns a JSON (ISO 8601) date as the server stores it into "yyyy-MM-dd HH:mm:ss". A date with
     * a zone, such as "2024-03-05T01:02:03.456Z", is shown in this machine's zone; one without a
     * zone is kept as it is. Any other text, e.g. "2024-03-05 10:02" or "20240305", comes back
     * unchanged.
     */
    public static String jsondatestr2str(String jsondate) {
        if (jsondate == null) return "";
        String s = jsondate.trim();
        try {
            OffsetDateTime odt = OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            return odt.atZoneSameInstant(ZoneId.systemDefault()).format(DISPLAY);
        } catch (DateTimeParseException e) {
            // no zone: try the local form
        }
        try {
            LocalDateTime ldt = LocalDateTime.parse(s, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            return ldt.format(DISPLAY);
        } catch (DateTimeParseException e) {
            log.trace("jsondatestr2str : not a json date. {}", jsondate);
        }
        return jsondate;
    }
}

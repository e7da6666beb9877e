/*
 * Collects the outcome of one HTTP call as string entries keyed by name, with RESULT_KEY holding
 * the response body and ERROR_KEY holding failure text. Every write to RESULT_KEY re-parses it
 * through JsonUtil into a cached JSON element, which the JSON getters and the isResponseJson
 * checks read. The messenger in this package fills one instance per request, and callers then test
 * hasResult and read the body as text, object or array.
 */
package elbelor.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import elbelor.util.core.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APIResult {
    public static final String RESULT_KEY = "result";
    public static final String ERROR_KEY = "error";

    // Logger
    protected static Logger log = LoggerFactory.getLogger(APIResult.class);

    /**
     * Entries by key; a missing key and a key holding blank text both count as no result for
     * hasResult.
     */
    private final Map<String, String> mapResponse = new HashMap<>();

    // HttpPostMessenger.getUrl()
    private String url = "";

    // parsed form of the result, refreshed whenever the result changes
    private JsonElement jseResponse = null;

    public APIResult(String url) {
        this.url = url;
    }

    /**
     * Adds only a new key: a duplicate leaves the stored value untouched and returns false.
     */
    public boolean addResponse(String key, String value) {
        if(mapResponse.containsKey(key)) {
            return false;
        }
        mapResponse.put(key, value);

        if(key.equals(RESULT_KEY)) {
            updateResponse();
        }
        return true;
    }

    /**
     * Concatenates onto any existing value, so appending a and then b stores ab; the cached JSON
     * is rebuilt from the joined text.
     */
    public void appendResponse(String key, String value) {
        if(mapResponse.containsKey(key)) {
            String org_value = mapResponse.get(key);
            String new_value = org_value + value;
            mapResponse.put(key, new_value);
        } else {
            mapResponse.put(key, value);
        }

        if(key.equals(RESULT_KEY)) {
            updateResponse();
        }
    }

    /**
     * Replaces only a key that is already present; otherwise it stores nothing and returns false.
     */
    public boolean updateResponse(String key, String value) {
        if(mapResponse.containsKey(key)) {
            mapResponse.put(key, value);

            if(key.equals(RESULT_KEY)) {
                updateResponse();
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean hasResult() {
        return mapResponse.containsKey(RESULT_KEY) && !mapResponse.get(RESULT_KEY).isBlank();
    }

    public String getErrorAsString() {
        if (mapResponse.containsKey(ERROR_KEY)) {
            return mapResponse.get(ERROR_KEY);
        }
        return "";
    }

    public String getResultAsString() {
        if (hasResult()) {
            return mapResponse.get(RESULT_KEY);
        }
        return "";
    }

    /**
     * Re-parses before the blank check so the object reflects the current text; gives null when
     * there is no non-blank result.
     */
    public JsonObject getResultAsJsonObject() {
        updateResponse();
        if (!hasResult()) {
            return null;
        }

        JsonObject jsoResult = JsonUtil.jse2json_array_or_object(jseResponse);
        return jsoResult;
    }

    public JsonArray getResultAsJsonArray() {
        updateResponse();
        if (!hasResult()) {
            return null;
        }
        // A parsed object or primitive yields null here rather than an array.
        if(jseResponse.isJsonArray()) {
            return jseResponse.getAsJsonArray();
        } else {
            return null;
        }
    }

    private void updateResponse() {
        if (hasResult()) {
            jseResponse = JsonUtil.str2json_element(getResultAsString());
        } else {
            jseResponse = null;
        }
    }

    /**
     * Reads the cache as last refreshed by a write or a JSON getter, without parsing again.
     */
    public boolean isResponseJsonObject() {
        if(jseResponse == null) {
            return false;
        }
        return jseResponse.isJsonObject();
    }

    public boolean isResponseJsonArray() {
        if(jseResponse == null) {
            return false;
        }
        return jseResponse.isJsonArray();
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(",");
        sj.add("URL = " + url);
        sj.add("Response = " + getResultAsString());
        sj.add("Error = " + getErrorAsString());

        return sj.toString();
    }

}

/*
 * Sends requests to a URL built from a main and a sub part and wraps each outcome in an APIResult.
 * requestPost writes a JSON body over HttpURLConnection with the configured method.
 * requestPostImages and requestPostFiless send images as image/png parts of a multipart/form-data
 * POST over java.net.http.HttpClient, and checkConnection probes the same URL with HEAD. The
 * request methods are synchronized because they share the last response code, last error and
 * stored connection fields of one instance. Timeouts given to setTimeout apply to later requests,
 * and 0 leaves a limit unset.
 */
package elbelor.net;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.StringJoiner;

import javax.net.ssl.HttpsURLConnection;

import elbelor.img.ImgProc;
import elbelor.util.core.JsonUtil;
import elbelor.util.system.MultipartBodyBuilder;

import org.json.simple.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPostMessenger {

    /**
     * Default limits in milliseconds for both connecting and reading, used until setTimeout is
     * called.
     */
    public static final int CONNECT_TIMEOUT_MS = 3000;
    public static final int READ_TIMEOUT_MS = 3000;

    // Logger
    protected static Logger log = LoggerFactory.getLogger(HttpPostMessenger.class);

    private String _runUrlMain = "";
    private String _runUrlSub = "";

    /**
     * Last connection opened by openConnection, one per scheme, kept so the failure path of
     * requestPost can disconnect it.
     */
    private HttpURLConnection _connHttp = null;
    private HttpsURLConnection _connHttps = null;

    // 0 means no timeout is set
    private int _connectTimeout = CONNECT_TIMEOUT_MS;
    private int _readTimeout = READ_TIMEOUT_MS;

    private MethodType _methodType = MethodType.POST;

    /**
     * Status of the latest request that got an HTTP answer; it keeps its previous value when a
     * request fails before a status arrives.
     */
    private int _responseCode = 0;

    /**
     * Cleared after a 200 or 201 answer; set to the error text on another status or on an
     * exception during the send. Early input failures in the image methods leave it unchanged.
     */
    private String _lastError = "";

    /**
     * Method used by requestPost; the multipart methods always POST regardless of it, and GET
     * suppresses the request body.
     */
    public enum MethodType {
        POST,
        GET,
        PUT,
        DELETE
    }

    public HttpPostMessenger(MethodType type, String strUrlMain, String strUrlSub) {
        _methodType = type;
        setUrl(strUrlMain, strUrlSub);
    }

    // if sub-url applied
    public void setUrl(String strUrlMain, String strUrlSub) {
        setUrlMain(strUrlMain);
        setUrlSub(strUrlSub);
    }

    // if sub-url applied
    public String getUrl() {
        // Joins with one slash only when both parts are non-blank: main x and sub log give x/log,
        // while a blank sub gives just x.
        if(getUrlMain().isBlank() || getUrlSub().isBlank()) {
            return getUrlMain() + getUrlSub();
        }
        return getUrlMain() + "/" + getUrlSub();
    }

    public String getUrlMain() {   return _runUrlMain;    }

    /**
     * Strips at most one leading and one trailing slash, so x/ becomes x and x// becomes x/; a
     * null argument throws NullPointerException.
     */
    public void setUrlMain(String strUrl) {
        if(strUrl.startsWith("/")) {
            strUrl = strUrl.substring(1);
        }
        if(strUrl.endsWith("/")) {
            strUrl = strUrl.substring(0, strUrl.length() - 1);
        }
        _runUrlMain = strUrl;
    }

    public String getUrlSub() {   return _runUrlSub;    }
    /**
     * Same trimming as setUrlMain, so /log is stored as log.
     */
    public void setUrlSub(String strUrl) {
        if(strUrl.startsWith("/")) {
            strUrl = strUrl.substring(1);
        }
        if(strUrl.endsWith("/")) {
            strUrl = strUrl.substring(0, strUrl.length() - 1);
        }
        _runUrlSub = strUrl;
    }

    /**
     * Takes milliseconds and affects only requests started afterwards; 0 leaves that limit unset.
     */
    public void setTimeout(final int _connectTimeout, final int _readTimeout) {
        this._connectTimeout = _connectTimeout;
        this._readTimeout = _readTimeout;
    }

    public MethodType get_methodType() {
        return _methodType;
    }

    public void set_methodType(MethodType _methodType) {
        this._methodType = _methodType;
    }

    /**
     * Returns an APIResult holding the response body under RESULT_KEY on status 200 or 201, or
     * error text under ERROR_KEY. Steps run in order: convert the images, add one metaData part,
     * add each image as an images part, then send; the first failing step returns at once.
     */
    public synchronized APIResult requestPostImages(final List<BufferedImage> imgs) {

        final APIResult result = new APIResult(getUrl());

        // A null or empty list is rejected before any conversion or network work.
        if (imgs == null || imgs.isEmpty() ) {
            log.warn("response is blank (URL : {}, request : empty)", getUrl());
            result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : empty", getUrl()));
            return result;
        }

        // 1. BufferedImage to byte[]
        final List<byte[]> imgdatas;
        try {
            imgdatas = ImgProc.BufferedImagesToBytes(imgs);
        } catch (Exception e) {
            log.warn("response is blank (URL : {}, request : BufferedImagesToBytes failed)", getUrl());
            result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : BufferedImagesToBytes failed", getUrl()));
            return result;
        }

        // 2. Extract Metadata
        final JSONArray metadatas = ImgProc.getImagesMetaData(imgs);

        // 3. Create MultipartBody
        final MultipartBodyBuilder multipartBody = new MultipartBodyBuilder();
        // The metadata step just above sits outside any try, so an exception there leaves this
        // method instead of being recorded in the result; a failure while adding the metaData part
        // returns with an error entry.
        try {
            multipartBody.addPart("metaData", metadatas.toJSONString());
        } catch (Exception e) {
            log.warn("response is blank (URL : {}, request : multipartBody add metadata failed)", getUrl());
            result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : multipartBody add metadata failed", getUrl()));
            return result;
        }
        for (int i = 0; i < imgdatas.size(); i++) {
            try {
                byte[] imageBytes = imgdatas.get(i);
                // Parts are named image1.png, image2.png and so on, counting from 1 in list order.
                multipartBody.addPart("images", imageBytes, "image" + (i + 1) + ".png", "image/png");
            } catch (Exception e) {
                log.warn("response is blank (URL : {}, request : multipartBody add images failed)", getUrl());
                result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : multipartBody add images failed", getUrl()));
                return result;
            }
        }
        try {
            Duration connectTimeout = null;
            if(_connectTimeout != 0) {
                connectTimeout = Duration.ofMillis(_connectTimeout);
            }

            // A new client is built for every call and pinned to HTTP/1.1.
            HttpClient.Builder clientBuilder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
            if(connectTimeout != null) {
                clientBuilder.connectTimeout(connectTimeout);
            }
            HttpClient client = clientBuilder.build();

            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(getUrl()))
                    .header("Content-Type", "multipart/form-data; boundary=" + multipartBody.getBoundary())
                    .POST(multipartBody.build());
            // The read limit becomes the per-request timeout, which bounds the wait for the
            // response as a whole rather than each read.
            if(_readTimeout != 0) {
                requestBuilder.timeout(Duration.ofMillis(_readTimeout));
            }
            HttpRequest request = requestBuilder.build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            _responseCode = response.statusCode();
            // Only 200 and 201 count as success; the error text keeps the status, the response
            // body and the URL, joined by " / ".
            if (_responseCode != 200 && _responseCode != 201) {
                String errMessage = "Http Post Code : " + _responseCode + " / ";
                errMessage += response.body() + " / ";
                errMessage += getUrl();

                _lastError = errMessage;

                log.warn(errMessage);
                result.appendResponse(APIResult.ERROR_KEY, _lastError);
            } else {
                result.appendResponse(APIResult.RESULT_KEY, response.body());
                _lastError = "";
            }
        } catch (Exception e) {
            // Transport failures and timeouts are logged at trace level only and reported through
            // the result.
            log.trace("request (URL : {}) post : ", getUrl(), e);
            _lastError = String.format("request post (URL : %s), error = %s ", getUrl(), e.getMessage());
            result.appendResponse(APIResult.ERROR_KEY, _lastError);
        }
        return result;
    }

    /**
     * Same sequence and result rules as requestPostImages; the only difference is that image parts
     * are named files instead of images.
     */
    public synchronized APIResult requestPostFiless(final List<BufferedImage> imgs) {

        final APIResult result = new APIResult(getUrl());
        if (imgs == null || imgs.isEmpty() ) {
            log.warn("response is blank (URL : {}, request : empty)", getUrl());
            result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : empty", getUrl()));
            return result;
        }

        // 1. BufferedImage to byte[]
        final List<byte[]> imgdatas;
        try {
            imgdatas = ImgProc.BufferedImagesToBytes(imgs);
        } catch (Exception e) {
            log.warn("response is blank (URL : {}, request : BufferedImagesToBytes failed)", getUrl());
            result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : BufferedImagesToBytes failed", getUrl()));
            return result;
        }

        // 2. Extract Metadata
        final JSONArray metadatas = ImgProc.getImagesMetaData(imgs);

        // 3. Create MultipartBody
        final MultipartBodyBuilder multipartBody = new MultipartBodyBuilder();
        try {
            multipartBody.addPart("metaData", metadatas.toJSONString());
        } catch (Exception e) {
            log.warn("response is blank (URL : {}, request : multipartBody add metadata failed)", getUrl());
            result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : multipartBody add metadata failed", getUrl()));
            return result;
        }
        for (int i = 0; i < imgdatas.size(); i++) {
            try {
                byte[] imageBytes = imgdatas.get(i);
                multipartBody.addPart("files", imageBytes, "image" + (i + 1) + ".png", "image/png");
            } catch (Exception e) {
                log.warn("response is blank (URL : {}, request : multipartBody add images failed)", getUrl());
                result.appendResponse(APIResult.ERROR_KEY, String.format("URL : %s, request : multipartBody add images failed", getUrl()));
                return result;
            }
        }

        try {
            Duration connectTimeout = null;
            if(_connectTimeout != 0) {
                connectTimeout = Duration.ofMillis(_connectTimeout);
            }

            HttpClient.Builder clientBuilder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
            if(connectTimeout != null) {
                clientBuilder.connectTimeout(connectTimeout);
            }
            HttpClient client = clientBuilder.build();

            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(getUrl()))
                    .header("Content-Type", "multipart/form-data; boundary=" + multipartBody.getBoundary())
                    .POST(multipartBody.build());
            if(_readTimeout != 0) {
                requestBuilder.timeout(Duration.ofMillis(_readTimeout));
            }
            HttpRequest request = requestBuilder.build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            _responseCode = response.statusCode();
            if (_responseCode != 200 && _responseCode != 201) {
                String errMessage = "Http Post Code : " + _responseCode + " / ";
                errMessage += response.body() + " / ";
                errMessage += getUrl();

                _lastError = errMessage;

                log.warn(errMessage);
                result.appendResponse(APIResult.ERROR_KEY, _lastError);
            } else {
                result.appendResponse(APIResult.RESULT_KEY, response.body());
                _lastError = "";
            }
        } catch (Exception e) {
            log.trace("request (URL : {}) post : ", getUrl(), e);
            _lastError = String.format("request post (URL : %s), error = %s ", getUrl(), e.getMessage());
            result.appendResponse(APIResult.ERROR_KEY, _lastError);
        }
        return result;
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(", ");
        sj.add(_runUrlMain);
        sj.add(_runUrlSub);
        sj.add("_connectTimeout:" + _connectTimeout);
        sj.add("_readTimeout:" + _readTimeout);

        return sj.toString();
    }

    /**
     * Opens but does not connect; the cast to HttpsURLConnection holds for https URLs with the
     * standard handlers. The connection is also stored by scheme so getConnection can find it
     * later.
     */
    private HttpURLConnection openConnection(String urlStr) throws Exception {
        URL url = new URI(urlStr).toURL();
        if(url.getProtocol().equals("https")) {
            _connHttps = (HttpsURLConnection) url.openConnection();
            return _connHttps;
        } else {
            _connHttp = (HttpURLConnection) url.openConnection();
            return _connHttp;
        }
    }

    /**
     * Picks the stored connection by the URL's scheme; the match ignores case, and URL also
     * lowercases the protocol that openConnection checks.
     */
    private HttpURLConnection getConnection(String urlStr) {
        return urlStr.toLowerCase().startsWith("https") ? _connHttps : _connHttp;
    }

    /**
     * Returns true for 200 or 405; any other status or any exception returns false and logs at
     * trace level. It is not synchronized and touches none of the shared response fields, so it
     * may run alongside a request.
     */
    public boolean checkConnection() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URI(getUrl()).toURL().openConnection();
            conn.setRequestMethod("HEAD"); // health-check only, no content body needed
            if(_connectTimeout != 0) {
                conn.setConnectTimeout(_connectTimeout);
            }
            if(_readTimeout != 0) {
                conn.setReadTimeout(_readTimeout);
            }

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || // 200
                    conn.getResponseCode() == HttpURLConnection.HTTP_BAD_METHOD) {// 405 : server is up but rejects HEAD
                log.trace("checkConnection (URL : {}) OK : responseCode = {}", getUrl(), conn.getResponseCode());
                return true;
            } else {
                log.trace("checkConnection (URL : {}) failed :  responseCode = {}", getUrl(), conn.getResponseCode());
            }

        } catch (Exception e) {
            log.trace("checkConnection (URL : {}) failed : ", getUrl(), e);
        }
        return false;
    }

    /**
     * RESULT_KEY is appended last, holding the body on 200 or 201 and an empty string otherwise,
     * so a failed call has hasResult false plus an ERROR_KEY entry.
     */
    public synchronized APIResult requestPost(JsonObject jsoObj) {
        APIResult result = new APIResult(getUrl());

        String strResponse = "";

        try {

            HttpURLConnection conn = openConnection(getUrl());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // Output is enabled for every method except GET, matching the body-writing condition
            // below.
            conn.setDoOutput(_methodType != MethodType.GET);
            conn.setDoInput(true);
            conn.setRequestMethod(_methodType.toString());
            if(_connectTimeout != 0) {
                conn.setConnectTimeout(_connectTimeout);
            }
            if(_readTimeout != 0) {
                conn.setReadTimeout(_readTimeout);
            }
            // Connects before the body is written; the method and request properties must already
            // be set, as HttpURLConnection rejects those changes once connected.
            conn.connect();

            // Request
            if(jsoObj != null && _methodType != MethodType.GET) {
                // A null jsoObj, or a GET, sends no body.
                OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
                // Serialized with the project's Gson configuration and written as UTF-8, the same
                // charset used to read the reply.
                Gson gson = JsonUtil.createGson();
                String reqJson = gson.toJson(jsoObj);
                osw.write(reqJson);
                osw.flush();
                osw.close();
            }


            // Response
            StringBuilder sbRes = new StringBuilder();
            // getResponseCode completes the request and reads the status; on a non-success status
            // the body is not read and only the status message goes into the error.
            _responseCode = conn.getResponseCode();
            if(_responseCode != 200 && _responseCode != 201) {
                String errMessage = "Http Post Code : " + _responseCode + " / ";
                errMessage += conn.getResponseMessage() + " / ";
                errMessage += getUrl();

                _lastError = errMessage;

                log.warn(errMessage);
                result.appendResponse(APIResult.ERROR_KEY, errMessage);
            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                int len = 0;
                char[] crbuf = new char[1024];
                // Reads in 1024-char chunks until end of stream; append copies only the first len
                // chars, so stale data left in the buffer by a longer earlier read is excluded.
                while((len=br.read(crbuf))!=-1){
                    sbRes.append(String.valueOf(crbuf), 0, len);
                }
                br.close();
                _lastError = "";
            }


            strResponse = sbRes.toString();
            conn.disconnect();
        } catch (Exception e) {
            log.trace("request (URL : {}) post : ", getUrl(), e);
            // Disconnects whichever connection is stored for this URL's scheme, so a socket opened
            // before the failure is released.
            HttpURLConnection failedConn = getConnection(getUrl());
            if(failedConn != null) {
                failedConn.disconnect();
            }

            _lastError = String.format("request post (URL : %s), error = %s ", getUrl(), e.getMessage());
            result.appendResponse(APIResult.ERROR_KEY, _lastError);
        }

        result.appendResponse(APIResult.RESULT_KEY, strResponse);

        return result;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    public String getLastError() {
        return _lastError;
    }
}

package elbelor.util.system;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Builds a multipart/form-data request body (RFC 7578) for java.net.http. The boundary is random
 * per builder; the request's Content-Type must name it (getBoundary).
 */
public class MultipartBodyBuilder {
    private static final String CRLF = "\r\n";

    private final String boundary = "----MultipartBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public String getBoundary() {
        return boundary;
    }

    /**
     * A text field, sent as UTF-8.
     */
    public MultipartBodyBuilder addPart(String name, String value) {
        write("--" + boundary + CRLF);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
        write("Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF);
        write(value + CRLF);
        return this;
    }

    /**
     * A file field with its file name and content type.
     */
    public MultipartBodyBuilder addPart(String name, byte[] data, String filename, String contentType) {
        write("--" + boundary + CRLF);
        write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"" + CRLF);
        write("Content-Type: " + contentType + CRLF + CRLF);
        body.writeBytes(data);
        write(CRLF);
        return this;
    }

    /**
     * The parts added so far plus the closing boundary.
     */
    public HttpRequest.BodyPublisher build() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.writeBytes(body.toByteArray());
        all.writeBytes(("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8));
        return HttpRequest.BodyPublishers.ofByteArray(all.toByteArray());
    }

    private void write(String s) {
        body.writeBytes(s.getBytes(StandardCharsets.UTF_8));
    }
}

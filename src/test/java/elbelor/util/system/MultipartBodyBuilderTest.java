/*
 * Sends a MultipartBodyBuilder body to a local HttpServer, then splits the received bytes by the
 * boundary, as a form-data parser does. It checks that the text field keeps its UTF-8 bytes and
 * that the binary file part arrives byte for byte. The handler only records the Content-Type
 * header and the body, so every check runs after the request has finished and the server has
 * stopped.
 */
package elbelor.util.system;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class MultipartBodyBuilderTest {

	@Test
	void serverReadsFieldsAndFileBytes() throws Exception {
		// The bytes include CR LF, a zero, 0xff and "--", so any text conversion or line-ending
		// change to the file part would show up in the comparison.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff, '-', '-' };
		MultipartBodyBuilder mb = new MultipartBodyBuilder();
		mb.addPart("metaData", "[{\"w\":2}] 한글");
		mb.addPart("images", png, "image1.png", "image/png");

		AtomicReference<String> ctype = new AtomicReference<>();
		AtomicReference<byte[]> body = new AtomicReference<>();
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", ex -> {
			ctype.set(ex.getRequestHeaders().getFirst("Content-Type"));
			body.set(ex.getRequestBody().readAllBytes());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		srv.start();
		try {
			HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + srv.getAddress().getPort() + "/"))
					.header("Content-Type", "multipart/form-data; boundary=" + mb.getBoundary())
					.POST(mb.build()).build();
			assertEquals(200, HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.discarding()).statusCode());
		} finally {
			srv.stop(0);
		}

		// split the body as a form-data parser does: by the boundary named in Content-Type
		String boundary = ctype.get().replaceFirst(".*boundary=", "");
		// ISO-8859-1 maps each byte to exactly one char and back, so both the binary data and the
		// UTF-8 text survive the split unchanged.
		String text = new String(body.get(), StandardCharsets.ISO_8859_1);
		String[] parts = text.split("--" + boundary);
		assertEquals(4, parts.length);				// preamble, 2 parts, closing "--\r\n"
		assertEquals("--\r\n", parts[3]);

		String[] meta = parts[1].split("\r\n\r\n", 2);
		assertTrue(meta[0].contains("Content-Disposition: form-data; name=\"metaData\""));
		assertEquals("[{\"w\":2}] 한글\r\n", new String(meta[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));

		String[] file = parts[2].split("\r\n\r\n", 2);
		assertTrue(file[0].contains("name=\"images\"; filename=\"image1.png\""));
		assertTrue(file[0].contains("Content-Type: image/png"));
		byte[] data = file[1].getBytes(StandardCharsets.ISO_8859_1);
		// The last two bytes are the CR LF that ends the part before the next boundary, so they
		// are cut off before comparing.
		assertArrayEquals(png, Arrays.copyOf(data, data.length - 2));
	}
}

/*
 * Stand-in for the audit-log part of the Login_Report server (config key
 * common/server/Login_Report/connect), which cannot be had: it takes EssentialLOG.log's
 * "POST /log" JSON entries on 127.0.0.1, keeps each one with the time it came and answers
 * {"status":"OK"}; a body that is not a JSON object is refused with 400. Run by hand with
 * main(port) (default 7393, the port Config.convertUrl adds), printing each entry.
 */
package logserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LogServer {

	private final HttpServer server;
	private final List<JsonObject> entries = new ArrayList<>();
	private final boolean print;

	/** Port 0 takes a free port (see getPort). */
	public LogServer(int port, boolean print) throws IOException {
		this.print = print;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/log", this::onLog);
	}

	public void start() { server.start(); }

	public void stop() { server.stop(0); }

	public int getPort() { return server.getAddress().getPort(); }

	/** A copy of the entries received so far, oldest first. */
	public synchronized List<JsonObject> getEntries() { return new ArrayList<>(entries); }

	private void onLog(HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			answer(ex, 405, "{\"status\":\"FAIL\",\"message\":\"POST only\"}");
			return;
		}
		JsonObject entry;
		try {
			entry = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			answer(ex, 400, "{\"status\":\"FAIL\",\"message\":\"body is not a JSON object\"}");
			return;
		}
		// the form EssentialLOG.getLog parses back
		entry.addProperty("timestamp", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
		synchronized (this) {
			entries.add(entry);
		}
		if (print) System.out.println(entry);
		answer(ex, 200, "{\"status\":\"OK\"}");
	}

	private static void answer(HttpExchange ex, int code, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	public static void main(String[] args) throws IOException {
		LogServer s = new LogServer(args.length > 0 ? Integer.parseInt(args[0]) : 7393, true);
		s.start();
		System.out.println("log stand-in on http://127.0.0.1:" + s.getPort() + "/log");
	}
}

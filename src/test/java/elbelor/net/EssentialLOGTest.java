package elbelor.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;

/** EssentialLOG.log reports false, without throwing, when the log server is down or does not answer OK. */
class EssentialLOGTest {

	@TempDir
	static Path tmp;
	static final String userDir = System.getProperty("user.dir");

	@BeforeAll
	static void setUp() throws Exception {
		System.setProperty("user.dir", Files.createDirectories(tmp.resolve("run")).toString());
		try {
			// a failure is shown as a toast on the FX thread
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already running
		}
		// closing the last window must not end the toolkit for the tests after this one
		Platform.setImplicitExit(false);
	}

	@AfterAll
	static void tearDown() {
		System.setProperty("user.dir", userDir);
	}

	static boolean logTo(String url) {
		Config.getInstance().setString("common/server/Login_Report/connect", url);
		return EssentialLOG.log(null, EssentialLOG.LOG_OP.sendDICOM, "detail", "memo");
	}

	@Test
	void falseWhenServerIsDown() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		assertFalse(logTo("http://127.0.0.1:" + port));
	}

	@Test
	void falseWhenServerAnswersNotOk() throws Exception {
		HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		srv.createContext("/log", ex -> {
			byte[] b = "{\"status\":\"FAIL\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		srv.start();
		try {
			assertFalse(logTo("http://127.0.0.1:" + srv.getAddress().getPort()));
		} finally {
			srv.stop(0);
		}
	}
}

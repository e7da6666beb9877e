/*
 * Drives the upload dialog's controller on the FX thread against a running storescp process and an
 * in-process LogServer. Config files go to a temp directory because user.dir is redirected there.
 * setUp must run first: it writes a Servers.json with one reachable and one unreachable server,
 * points the log connect string at the LogServer, starts the toolkit, waits for the storescp port
 * and then builds the single controller that all tests share. Tests press buttons through fx and
 * poll labels with waitFor, because the results appear some time after the button fires. Config,
 * Servers.json and the log entries persist from test to test, so each test first reads the current
 * log count or lastqrn.
 */
package elbelor.ctr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.net.NetUtil;
import logserver.LogServer;

/** The report's PACS upload dialog against dcmtk's storescp and the log stand-in, all on 127.0.0.1. */
class PopDcmSendControllerTest {

	/**
	 * This is static, so JUnit makes one directory for the whole class, and setUp places both the
	 * run and pacs folders inside it.
	 */
	@TempDir
	static Path tmp;
	static Path received;
	static Process scp;
	static LogServer logs;
	static PopDcmSendController ctr;
	static final String userDir = System.getProperty("user.dir");

	/**
	 * Binds port 0 so the OS picks a free port, then closes it at once. The second call in setUp
	 * gives DOWN a port that nothing listens on.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Runs c on the FX application thread and blocks the test thread for its result. It throws a
	 * TimeoutException after 10 seconds, and an exception thrown by c comes back wrapped in an
	 * ExecutionException.
	 */
	static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		return t.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Polls up to 300 times, 100 ms apart, which is about 30 seconds. It then asserts once more,
	 * so a timeout fails the test instead of falling through.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	@BeforeAll
	static void setUp() throws Exception {
		// Config and QRServers write "<user.dir>\config.json" and "<user.dir>\Servers.json"
		Path home = Files.createDirectories(tmp.resolve("run"));
		// This is set before the first Config call below, so the config and server files land in
		// the temp directory.
		System.setProperty("user.dir", home.toString());
		received = Files.createDirectories(tmp.resolve("pacs"));
		int port = freePort();
		// +xa accepts all supported transfer syntaxes, and -aet sets the AE title that both
		// Servers.json entries call. -od stores received files in received, which the upload test
		// counts. The output is discarded, so the process never blocks on a full pipe.
		scp = new ProcessBuilder("storescp", "+xa", "-aet", "STORESCP", "-od", received.toString(), Integer.toString(port))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// PACS is up, DOWN has nothing listening; neither is ticked yet
		Files.writeString(tmp.resolve("run\\Servers.json"), String.format("{\"SERVERS\":["
				+ "{\"QRN\":\"PACS\",\"AET\":\"STORESCP\",\"IP\":\"127.0.0.1\",\"PORT\":%d,\"PROTOCOL\":\"C-Get\",\"ISUSED\":\"false\",\"ORDER\":0},"
				+ "{\"QRN\":\"DOWN\",\"AET\":\"STORESCP\",\"IP\":\"127.0.0.1\",\"PORT\":%d,\"PROTOCOL\":\"C-Get\",\"ISUSED\":\"false\",\"ORDER\":10}]}",
				port, freePort()));
		// Port 0 lets the LogServer choose its own port, which getPort reads back for the connect
		// string.
		logs = new LogServer(0, false);
		logs.start();
		Config.getInstance().setString("common/server/Login_Report/connect", "http://127.0.0.1:" + logs.getPort());
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already running
		}
		// closing the last window must not end the toolkit for the tests after this one
		Platform.setImplicitExit(false);
		// Tries to connect every 50 ms, up to 100 times (about 5 seconds), so the first echo does
		// not race the storescp start-up. If storescp never answers, setUp goes on and the tests
		// fail instead.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		// The controller is created on the FX thread, since a Stage may only be constructed there.
		ctr = fx(() -> (PopDcmSendController) MyFxSceneController.create(
				PopDcmSendController.class.getResource("/vw/PopDcmSend.fxml"), new Stage(), 600, 280, null, false));
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Restores user.dir for any test class that runs later in the same JVM.
		System.setProperty("user.dir", userDir);
		logs.stop();
		scp.destroy();
		scp.waitFor(5, TimeUnit.SECONDS);
	}

	@Test
	void echoMarksRunningAndRefusedServer() throws Exception {
		List<PopDcmSendController.ServerItem> items = ctr.fxServerListView.getItems();
		// Row order follows the Servers.json entries: PACS first, then DOWN.
		assertEquals(List.of("PACS", "DOWN"), items.stream().map(i -> i.getQrServerModel().getQrn()).toList());

		// The first fire echoes each row and turns the button into Clear. The second fire clears
		// the icons and turns it back to Echo.
		fx(() -> { ctr.fxEchoBtn.fire(); return null; });
		waitFor(() -> "Clear".equals(ctr.fxEchoBtn.getText()));
		assertTrue(items.get(0).getEchoResult().getImage().getUrl().endsWith("/ico/green.png"));
		assertTrue(items.get(1).getEchoResult().getImage().getUrl().endsWith("/ico/red.png"));

		fx(() -> { ctr.fxEchoBtn.fire(); return null; });
		waitFor(() -> "Echo".equals(ctr.fxEchoBtn.getText()));
		assertNull(items.get(0).getEchoResult().getImage());
	}

	@Test
	void uploadSendsToTickedServerSavesTicksAndLogs() throws Exception {
		File dcm = new File(getClass().getResource("/samples/abus_L_CC.dcm").toURI());
		// Earlier tests may already have logged entries, so only the increase is checked.
		int logged = logs.getEntries().size();
		fx(() -> {
			ctr.fxServerListView.getItems().get(0).setSelected(true);
			ctr.setFilelist("1.2.3", List.of(dcm.getPath()));
			ctr.fxUploadBtn.fire();
			return null;
		});
		// The label shows succeeded files over total files, here 1/1, once the upload is done.
		waitFor(() -> ctr.fxStatusLbl.getText().equals("upload status : 1/1 upload completed"));

		// storescp stores one file for each instance it receives.
		assertEquals(1, received.toFile().list().length);
		assertEquals("succeed", ctr.fxServerListView.getItems().get(0).getSendResult().getText());
		assertEquals("PACS", Config.getInstance().getString("common/sendscu/lastqrn"));
		// the ticks are saved
		Map<String, String> used = new HashMap<>();
		// Reads the file back from disk, not the in-memory list, to prove that the ticks were
		// saved.
		for (JsonElement s : JsonParser.parseString(Files.readString(tmp.resolve("run\\Servers.json"))).getAsJsonObject().getAsJsonArray("SERVERS"))
			used.put(s.getAsJsonObject().get("QRN").getAsString(), s.getAsJsonObject().get("ISUSED").getAsString());
		assertEquals(Map.of("PACS", "true", "DOWN", "false"), used);

		List<JsonObject> entries = logs.getEntries();
		assertEquals(logged + 1, entries.size());
		JsonObject e = entries.getLast();
		assertEquals("Send DICOM to PACS", e.get("operation").getAsString());
		assertEquals("unknown", e.get("userID").getAsString());
		assertTrue(e.get("connectInfo").getAsString().startsWith(
				"LocalHost:" + NetUtil.getlocalHost() + ",MacAddress:" + NetUtil.getLocalMacAddress() + ",MotherboardSerialno:"));
		// memo holds the list of sent paths in the form "[path]".
		assertEquals("[" + dcm.getPath() + "]", e.get("memo").getAsString());
	}

	@Test
	void failedUploadShowsErrorAndLogsNothing() throws Exception {
		File dcm = new File(getClass().getResource("/samples/abus_L_CC.dcm").toURI());
		int logged = logs.getEntries().size();
		String lastqrn = Config.getInstance().getString("common/sendscu/lastqrn");
		fx(() -> {
			ctr.fxServerListView.getItems().get(0).setSelected(false);
			ctr.fxServerListView.getItems().get(1).setSelected(true);
			ctr.setFilelist("1.2.3", List.of(dcm.getPath()));
			ctr.fxUploadBtn.fire();
			return null;
		});
		// 0/1 means the single file did not reach DOWN, where nothing listens.
		waitFor(() -> ctr.fxStatusLbl.getText().equals("upload status : 0/1 upload completed"));
		// the error box is open; the row says "failed" once it is closed
		assertTrue(fx(() -> {
			boolean shown = false;
			// The window list is copied first, because closing a Stage removes it from
			// Window.getWindows while the loop is still running.
			for (Window w : List.copyOf(Window.getWindows())) {
				if (w instanceof Stage s && s.isShowing()) { s.close(); shown = true; }
			}
			return shown;
		}));
		waitFor(() -> "failed".equals(ctr.fxServerListView.getItems().get(1).getSendResult().getText()));
		// A failed upload adds no log entry and leaves lastqrn at whatever the earlier test set.
		assertEquals(logged, logs.getEntries().size());
		assertEquals(lastqrn, Config.getInstance().getString("common/sendscu/lastqrn"));
	}
}

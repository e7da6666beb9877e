package elbelor.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.etc.Pair;

/** The PACS check echoes the AE named by a "http://host:port" connect string; here dcmtk's storescp. */
class ServerCheckerTest {

	@Test
	void mpacsCheckEchoesConnectString(@TempDir Path dir) throws Exception {
		// Config keeps "<user.dir>\config.json"
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", Files.createDirectories(dir.resolve("run")).toString());
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process scp = new ProcessBuilder("storescp", "-aet", "STORESCP", "-od", dir.toString(), Integer.toString(port))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					Thread.sleep(50);
				}
			}
			// as set in the settings: the scheme in any case
			Config.getInstance().setString("common/server/PACS/connect", "HTTP://127.0.0.1:" + port);
			Config.getInstance().setString("common/server/PACS/aetitle", "STORESCP");
			assertEquals("OK", ServerChecker.checkMPACSServerAlive().getV());
			assertTrue(ServerChecker.isMPACSServerAlive.get());

			// without a port the connect string is refused before any echo
			Pair<Boolean, String> noPort = ServerChecker.checkMPACSServerAlive("http://127.0.0.1", "STORESCP", "MVIEW");
			assertFalse(noPort.getK());
			assertEquals("check (MPACS) server failed. connect string is 127.0.0.1", noPort.getV());
		} finally {
			scp.destroy();
			scp.waitFor(5, TimeUnit.SECONDS);
			System.setProperty("user.dir", userDir);
		}
		// nothing listens any more
		assertFalse(ServerChecker.checkMPACSServerAlive("127.0.0.1:" + port, "STORESCP", "MVIEW").getK());
	}
}

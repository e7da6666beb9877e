package elbelor.dcm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C-STORE and C-ECHO against dcmtk's storescp on 127.0.0.1. */
class CStoreSCUTest {

	@TempDir
	static Path received;
	static Process scp;
	static int port;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void startScp() throws Exception {
		port = freePort();
		scp = new ProcessBuilder("storescp", "+xa", "-aet", "STORESCP", "-od", received.toString(), Integer.toString(port))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		fail("storescp did not start");
	}

	@AfterAll
	static void stopScp() throws Exception {
		scp.destroy();
		scp.waitFor(5, TimeUnit.SECONDS);
	}

	@Test
	void sendsFileToPacs() throws Exception {
		File src = DcmVtkLibTest.sample("abus_L_CC.dcm");
		int[] result = { -1 };
		CountDownLatch done = new CountDownLatch(1);
		// the non-DICOM file is dropped before sending
		new CStoreSCU("STORESCP", "127.0.0.1", port).send(List.of(src.getPath(), DcmVtkLibTest.sample("not_dicom.dcm").getPath()), false,
				new CStoreSCU.ICltFileSenderListener() {
					public void beg(int total) { assertEquals(1, total); }
					public void process(int current, int total) { }
					public void error(int current, int total, String message) { }
					public void end(int err, String reason) { result[0] = err; done.countDown(); }
				});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertEquals(0, result[0]);

		File[] files = received.toFile().listFiles();
		assertEquals(1, files.length);
		DcmVtkLib lib = new DcmVtkLib();
		lib.setFile(files[0]);
		DcmDataSet ds = lib.loadDataSet();
		assertEquals("1.2.826.0.1.3680043.10.999.20261201.1.1.1", ds.findValue("SOPInstanceUID", ""));
		assertTrue(ds.IsVideoDicom());
	}

	@Test
	void echo() throws Exception {
		new CEchoSCU("MVIEW").echo("STORESCP", "127.0.0.1", port);
		int closed = freePort();
		assertThrows(Exception.class, () -> new CEchoSCU("MVIEW").echo("STORESCP", "127.0.0.1", closed));
	}
}

package elbelor.abus3d;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.mview.plugin.PluginStubClt;
import mviewhost.MViewHostStandIn;

/** The plug-in's lookup of the host viewer, against the host stand-in on a free loopback port. */
class Abus3DAppRmiTest {

	@TempDir Path emptySelection;

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	@Test
	void rmiLookupFindsHostAndFailedLookupDisconnects() throws Exception {
		int port = freePort();
		MViewHostStandIn host = MViewHostStandIn.serve(emptySelection.toFile(), "MVWTEST", port);
		try {
			PluginStubClt stub = PluginStubClt.getInstance();
			assertTrue(Abus3DApp.rmiLookup(stub, "MVWTEST", String.valueOf(port)));
			assertTrue(stub.isConnected());
			// the host's answer comes over RMI: nothing selected
			assertEquals(-1, stub.getPduObj().plugin_isMammousN());

			// a name the host doesn't bind leaves the plug-in disconnected, so closeApp/onFirstShown skip the host
			assertFalse(Abus3DApp.rmiLookup(stub, "MVWNONE", String.valueOf(port)));
			assertFalse(stub.isConnected());
		} finally {
			host.stop();
		}
	}

	@Test
	void rmiLookupBadPortReturnsFalseWithoutLookup() {
		PluginStubClt stub = PluginStubClt.getInstance();
		stub.lookup("MVWBEFORE", 1);
		assertFalse(Abus3DApp.rmiLookup(stub, "MVWOTHER", "abc"));
		assertFalse(Abus3DApp.rmiLookup(stub, "MVWOTHER", "-7"));
		// no lookup was made: the previous name and port are still stored
		assertEquals("MVWBEFORE", stub.getStubName());
		assertEquals(1, stub.getRmiPort());
	}

	@Test
	void rmiLookupBlankArgumentsFallBackToDefaults() {
		PluginStubClt stub = PluginStubClt.getInstance();
		Abus3DApp.rmiLookup(stub, " ", null);
		assertEquals("MVWPLUGIN1", stub.getStubName());
		assertEquals(32311, stub.getRmiPort());
	}
}

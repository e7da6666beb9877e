/*
 * Probes and holds local TCP ports by binding ServerSockets. isPortOpen returns true when a bind
 * fails, so true means the port is taken, and findRestPort uses that test to search for a free
 * port. An instance keeps one bound socket from open until close, and getPort reports its port, or
 * -1 when none is held.
 */
package elbelor.net;

import java.io.IOException;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortOccupancy {
  protected static Logger log = LoggerFactory.getLogger(PortOccupancy.class);

	private ServerSocket ss = null;

	public static boolean isPortOpen(int n) {
		boolean b = false;
		try {
			ServerSocket s = new ServerSocket(n);
			s.close();
		} catch (Exception e) {
			log.trace("isPortOpen : can not open port {} ", n);
			b = true;
		}
		return b;
	}

	public static int findRestPort(int portbeg) {
		int n;

		// Checks only every second port from portbeg: with 8080 taken and 8082 free, it returns
		// 8082. If nothing below 65535 binds, it returns the first value at or above 65535.
		for (n = portbeg; n < 65535; n += 2) {
			if (isPortOpen(n) == false)
				break;
		}
		return n;
	}

	public int getPort() {
		return ss != null ? ss.getLocalPort() : -1;
	}

	public boolean open(int port) {
		boolean b = false;
		try {
			ss = new ServerSocket(port);
			b = true;
			log.trace("PortOccupancy.open(2) : port {} is open...", port);
		} catch (IOException e1) {
			log.trace("open :{}",e1.getMessage(),e1);
		}
		return b;
	}

	public void close() {
		if (ss != null) {
			int n = ss.getLocalPort();

			if (ss != null)
				try {
					ss.close();
				} catch (IOException e) {
					log.trace("close : {}" ,e.getMessage(),e);
				}
			log.trace("PortOccupancy.close() : port {} is closing...", n);
		}
	}
}

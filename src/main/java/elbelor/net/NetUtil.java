package elbelor.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This machine's network identity for the client-info strings sent to the servers.
 */
public class NetUtil {
	protected static Logger log = LoggerFactory.getLogger(NetUtil.class);

	/**
	 * "hostname/address", the address being the first IPv4 address of a running, non-loopback
	 * interface, or the resolved local host address when there is none. "" on failure.
	 */
	public static String getlocalHost() {
		try {
			String host = InetAddress.getLocalHost().getHostName();
			InetAddress addr = getLanAddress();
			if (addr == null) addr = InetAddress.getLocalHost();
			return host + "/" + addr.getHostAddress();
		} catch (Exception e) {
			log.trace("getlocalHost failed. {}", e.getMessage(), e);
			return "";
		}
	}

	/**
	 * The hardware address of the interface that holds the LAN address (or of the first running
	 * interface that has one), as "AA-BB-CC-DD-EE-FF". "" when none is found.
	 */
	public static String getLocalMacAddress() {
		try {
			byte[] mac = null;
			InetAddress addr = getLanAddress();
			if (addr != null) {
				NetworkInterface ni = NetworkInterface.getByInetAddress(addr);
				if (ni != null) mac = ni.getHardwareAddress();
			}
			if (mac == null) {
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					if (!ni.isUp() || ni.isLoopback()) continue;
					byte[] hw = ni.getHardwareAddress();
					if (hw != null && hw.length > 0) { mac = hw; break; }
				}
			}
			if (mac == null) return "";
			StringJoiner sj = new StringJoiner("-");
			for (byte b : mac) {
				sj.add(String.format("%02X", b));
			}
			return sj.toString();
		} catch (Exception e) {
			log.trace("getLocalMacAddress failed. {}", e.getMessage(), e);
			return "";
		}
	}

	private static InetAddress getLanAddress() throws Exception {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) continue;
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a;
			}
		}
		return null;
	}
}

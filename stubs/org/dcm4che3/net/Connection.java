/*
 * Stand-in for dcm4che's org.dcm4che3.net.Connection (dcm4che is served by no registry here): host and port.
 */
package org.dcm4che3.net;

public class Connection {
	private String hostname;
	private int port = -1;

	public Connection() {
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}

/*
 * Holds one query/retrieve server entry: a name, AE title, IP, port, protocol, a used flag and an
 * order. isValid() tells whether the address part is usable, and equals() treats two entries as
 * one server by name or by address.
 */
package elbelor.mod;

import elbelor.cmn.Enums;

public class QRServerModel {

	private String qrn = "";
	private String aet = "";
	private String ip = "";
	private int port = 0;
	/**
	 * The defaults are empty strings, port 0, the Move protocol and order -1, so a new instance
	 * fails isValid().
	 */
	private Enums.QRProtocol protocol = Enums.QRProtocol.Move;

	private boolean isUsed;
	private int order = -1;
	
	public QRServerModel() {
	}
	
	public QRServerModel(String qrn, String aet, String ip, int port, Enums.QRProtocol protocol, boolean isUsed, int order) {
		this.qrn = qrn;
		this.aet = aet;
		this.ip = ip;
		this.port = port;
		this.protocol = protocol;
		this.isUsed = isUsed;
		this.order = order;
	}

	public String getQrn() {
		return qrn;
	}

	public void setQrn(String qrn) {
		this.qrn = qrn;
	}

	public String getAet() {
		return aet;
	}

	public void setAet(String aet) {
		this.aet = aet;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public Enums.QRProtocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Enums.QRProtocol protocol) {
		this.protocol = protocol;
	}

	public boolean getIsUsed() {
		return isUsed;
	}

	public void setIsUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Valid only when aet and ip are non-blank and the port is positive. The name, protocol and
	 * flags are not checked.
	 */
	public boolean isValid() {
		if(aet.isBlank()) {
			return false;
		}
		if(ip.isBlank()) {
			return false;
		}
		return port > 0 ? true : false;
	}
	
	@Override
	public String toString() {
		return String.format("[%s] %s, %s:%d", getQrn(), getAet(), getIp(), getPort());
	}
	
	@Override
	public boolean equals(Object o) {
		// Matches on the same qrn ignoring case, or on the same ip and aet ignoring case with the
		// same port. Two entries with different names but the same address are therefore equal.
		if(o instanceof QRServerModel svr) {
			return svr.qrn.equalsIgnoreCase(this.qrn) || (svr.ip.equalsIgnoreCase(this.ip) && svr.port == this.port && svr.aet.equalsIgnoreCase(this.aet)) ? true : false;
		}
		return false;
	}
}

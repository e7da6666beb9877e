/*
 * Stand-in for dcm4che's org.dcm4che3.net.pdu.AAssociateRQ (dcm4che is served by no registry here):
 * the called AE title of the association request.
 */
package org.dcm4che3.net.pdu;

public class AAssociateRQ {
	private String calledAET;

	public String getCalledAET() {
		return calledAET;
	}

	public void setCalledAET(String calledAET) {
		this.calledAET = calledAET;
	}
}

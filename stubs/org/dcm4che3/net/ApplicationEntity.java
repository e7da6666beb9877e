/*
 * Stand-in for dcm4che's org.dcm4che3.net.ApplicationEntity (dcm4che is served by no registry here):
 * the local AE title and its connections.
 */
package org.dcm4che3.net;

import java.util.ArrayList;
import java.util.List;

public class ApplicationEntity {
	private String aet;
	private final List<Connection> conns = new ArrayList<>();

	public ApplicationEntity(String aeTitle) {
		this.aet = aeTitle;
	}

	public String getAETitle() {
		return aet;
	}

	public void setAETitle(String aet) {
		this.aet = aet;
	}

	public void addConnection(Connection conn) {
		conns.add(conn);
	}
}

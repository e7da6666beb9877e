/*
 * Stand-in for dcm4che's org.dcm4che3.net.Device (dcm4che is served by no registry here).
 * Holds the device's connections, application entities and executors; the associations of this
 * stand-in (PixelMed) run on the calling thread, so the executors are only kept.
 */
package org.dcm4che3.net;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class Device {
	private final String deviceName;
	private final List<Connection> conns = new ArrayList<>();
	private final List<ApplicationEntity> aes = new ArrayList<>();
	private Executor executor;
	private ScheduledExecutorService scheduledExecutor;

	public Device(String name) {
		this.deviceName = name;
	}

	public void addConnection(Connection conn) {
		conns.add(conn);
	}

	public void addApplicationEntity(ApplicationEntity ae) {
		aes.add(ae);
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void setScheduledExecutor(ScheduledExecutorService executor) {
		this.scheduledExecutor = executor;
	}
}

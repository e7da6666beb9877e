package elbelor.dcm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.tool.storescu.StoreSCU;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that a remote AE answers (C-ECHO) through dcm4che StoreSCU. The executors are handed to
 * the device; the caller owns and stops them.
 */
public class CEchoSCU {

	private final String localaet;
	protected Logger log = LoggerFactory.getLogger(getClass());
	ExecutorService executorService = null;
	ScheduledExecutorService scheduledExecutorService = null;

	public CEchoSCU(String localaet) {
		this.localaet = localaet;
	}

	public void setExecutor(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public void setScheduledExecutor(ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}

	/**
	 * Opens an association to aet at ip:port, sends one C-ECHO and releases it. Throws when the
	 * peer refuses or does not answer, or answers with a failure status.
	 */
	public void echo(String aet, String ip, int port) throws Exception {
		Device device = new Device(localaet);
		Connection conn = new Connection();
		device.addConnection(conn);
		ApplicationEntity ae = new ApplicationEntity(localaet);
		device.addApplicationEntity(ae);
		ae.setAETitle(localaet);
		ae.addConnection(conn);

		StoreSCU main = new StoreSCU(ae);
		main.getAAssociateRQ().setCalledAET(aet);
		Connection remote = main.getRemoteConnection();
		remote.setHostname(ip);
		remote.setPort(port);

		device.setExecutor(executorService);
		device.setScheduledExecutor(scheduledExecutorService);
		try {
			main.open();
			main.echo();
			log.trace("echo {} {}:{} succeeded", aet, ip, port);
		} finally {
			main.close();
		}
	}
}

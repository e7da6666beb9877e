package elbelor.cmn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazy singleton for the external extension commands, initialised once at start-up. No external
 * command is defined for this program, so initalize only marks the loader as ready.
 */
public class ExtCmdLoader {
	protected static Logger log = LoggerFactory.getLogger(ExtCmdLoader.class);

	private static ExtCmdLoader instance = null;

	private boolean bInitalized = false;

	private ExtCmdLoader() {
	}

	public static synchronized ExtCmdLoader getInstance() {
		if (instance == null) {
			instance = new ExtCmdLoader();
		}
		return instance;
	}

	/**
	 * Runs once; later calls do nothing.
	 */
	public synchronized void initalize() {
		if (bInitalized) return;
		bInitalized = true;
		log.trace("ExtCmdLoader initalized : no external command");
	}
}

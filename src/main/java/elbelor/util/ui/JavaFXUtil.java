package elbelor.util.ui;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for the JavaFX application thread and its windows.
 */
public class JavaFXUtil {
	protected static Logger log = LoggerFactory.getLogger(JavaFXUtil.class);

	/**
	 * The first showing window that has the focus, or null when none has it.
	 */
	public static Window getFocusedWindow() {
		for (Window w : Window.getWindows()) {
			if (w.isFocused()) {
				return w;
			}
		}
		return null;
	}

	/**
	 * Runs the task on the FX thread and returns when it has finished. On the FX thread itself it
	 * runs directly. An interrupt while waiting ends the wait; the task may still run later.
	 */
	public static void runAndWaitOnFXThread(Runnable task) {
		if (Platform.isFxApplicationThread()) {
			task.run();
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				task.run();
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			log.trace("runAndWaitOnFXThread interrupted", e);
			Thread.currentThread().interrupt();
		}
	}
}

package elbelor;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import elbelor.dcm.DcmVtkLib;

/** Tests' access to the FX thread. */
public final class FxThread {
	private FxThread() {
	}

	/** Runs c on the FX thread and waits for its result. */
	public static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		return t.get(60, TimeUnit.SECONDS);
	}

	public static void fx(Runnable r) throws Exception {
		fx(() -> { r.run(); return null; });
	}

	/** Loads VTK's libraries and starts the FX toolkit once per JVM, kept running without windows. */
	public static void start() {
		DcmVtkLib.vtkgdcmLibInit();
		try { Platform.startup(() -> {}); } catch (IllegalStateException e) { }
		Platform.setImplicitExit(false);
	}
}

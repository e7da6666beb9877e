/*
 * Starts the ABUS 3D JavaFX application. main sets up logging and a default uncaught-exception
 * handler, then launches, and start runs its setup in a fixed order. It initializes extension
 * commands and the Seg3DSet singleton, checks that the required classes can be found, and exits if
 * port 32315 is reported open. It then binds the RMI server stub, looks up the peer stub, and
 * loads the FXML controller that the stage event handlers call. The peer is told that the window
 * opened only when the client stub reports a connection.
 */
package elbelor.abus3d;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import elbelor.abus3d.ctr.Abus3DCtr;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.Config;
import elbelor.cmn.ExtCmdLoader;
import elbelor.dcm.DcmVtkLib;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.mview.plugin.PluginStubClt;
import elbelor.net.PortOccupancy;
import elbelor.util.core.NumberUtil;
import elbelor.util.system.FileUtil;
import elbelor.util.ui.JavaFXUtil;
import elbelor.util.ui.ScreenPositionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Abus3DApp extends Application {
	protected static Logger log = LoggerFactory.getLogger(Abus3DApp.class);
	/**
	 * Set in start once the FXML loads. The stage handlers call it without a null check, so they
	 * are registered only after the failure branch has returned.
	 */
	private Abus3DCtr abus3dCtr = null;
    /**
     * Cleared by the first shown event, so onFirstShown runs once per run while onShown(true) runs
     * on every show.
     */
    private boolean bFirstShown = true;

    static { DcmVtkLib.vtkgdcmLibInit(); }

	/**
	 * Logging is configured before any other code logs. Any thread's uncaught exception is then
	 * printed, and JavaFX takes over and calls start on the FX application thread.
	 */
	public static void main(String[] args) {
		logsetting(); 

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				log.trace("uncaughtException : {}", e);
				e.printStackTrace();
			}
		});

		launch(args);
	}

	/**
	 * A null or blank input falls back to its default, e.g. (null, null) looks up "MVWPLUGIN1" at
	 * 32311. A parsed port of zero or less returns false with no lookup; otherwise the result is
	 * whatever stub.lookup reports.
	 */
	public static boolean rmiLookup(PluginStubClt stub, String stubnm, String stubPort) {
		//	fall back to the default stub name and port when not given
		if (stubnm==null || stubnm.isBlank()) stubnm = "MVWPLUGIN1";
		if (stubPort==null || stubPort.isBlank()) stubPort = "32311";

		int rmiport = NumberUtil.safeCastInt(stubPort);
		if (rmiport <= 0 ) return false;
		return stub.lookup(stubnm, rmiport);
	}

	/**
	 * The duplicate-instance check runs before rmiBind, so a second copy exits without binding.
	 * The controller is created before any handler that calls it is installed.
	 */
	@Override
	public void start(final Stage stg) throws Exception {
		//******************************
		//	초기화를 먼저 수행하고 
		//******************************
		ExtCmdLoader.getInstance().initalize();	//	external extenstion command initalize
		Seg3DSet seg3Dset = Seg3DSet.getInstance();
		// Reports a missing class in an alert but never stops startup.
		checkLibrary();

		//******************************
		//	RMI 연결확인
		//******************************
		PluginStubClt stub = PluginStubClt.getInstance();

		// The alert text treats this port as held by a running instance. exit(0) ends the JVM
		// before the bind below.
		int pluginRmiPort = 32315;
		if ( PortOccupancy.isPortOpen(pluginRmiPort)) {
			MyFxAlert.showErrBox("ABUS is already in execute.");
			Runtime.getRuntime().exit(0);
		}

		//***********************
		//	1. stub name / port from arguments
		//***********************
		Parameters params = this.getParameters();
		String stubnm = "MVWPLUGIN1";
		String sport = "32311";
		List<String> prs = params.getRaw();
		// Name and port are taken only when at least two raw arguments are given, e.g. "VIEWER2
		// 40000". A single argument is ignored, the defaults stay, and any arguments past the
		// second are ignored.
		if (prs.size()>=2) {
			stubnm = prs.get(0);
			sport = prs.get(1);
		}

		//***********************
		//	2. bind
		//***********************
		rmiBind(stub, stubnm, sport);

		//**********************
		//	Controller load
		//**********************
		URL fxml = getClass().getResource("/vw/Abus3D.fxml");
		URL css = getClass().getResource("/abus3d.css");
		abus3dCtr = (Abus3DCtr)MyFxSceneController.create(fxml, stg, 1170, 800, css, true);
		// On failure the alert blocks until it is dismissed and start returns without showing the
		// stage. The RMI bind made above stays in place.
		if ( abus3dCtr == null) {
			String s = "Failed to create controller. Check "+fxml.toString()+"and it's controller";
			Alert runtimeErrorAlert = new Alert(Alert.AlertType.ERROR);
			runtimeErrorAlert.setResizable(true);
			if (JavaFXUtil.getFocusedWindow() != null) 
				runtimeErrorAlert.initOwner(JavaFXUtil.getFocusedWindow());
			runtimeErrorAlert.setTitle("Run error");
			runtimeErrorAlert.setHeaderText("error");
			runtimeErrorAlert.setContentText(s);
			runtimeErrorAlert.showAndWait();
			return;
		}
		
		// Linked only after creation succeeds, so Seg3DSet has no controller while the checks
		// above run.
		seg3Dset.setCtr(abus3dCtr);
		
		stg.setOnCloseRequest( new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {
				ScreenPositionUtil.saveScreenPosition(stg, ScreenPositionUtil.PluginName.abus3d);
				abus3dCtr.closeApp();
			}
		});
		
		stg.setOnShown(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {
				if (Abus3DApp.this.bFirstShown) {
					abus3dCtr.onFirstShown();
					Abus3DApp.this.bFirstShown = false;
				}
				abus3dCtr.onShown(true);
			}
		});

		stg.setOnHiding(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {
				abus3dCtr.onShown(false);
			}
		});

		// afterInit runs before the position is restored and before show, so the first onShown
		// reaches a fully initialized controller.
		abus3dCtr.afterInit();
		ScreenPositionUtil.restoreScreenPosition(stg, null, false, ScreenPositionUtil.PluginName.abus3d);

		stg.show();
		// The configured position is applied after show and after the restore above.
		String strPosition = Config.getInstance().getString("abus3d/geometry/position");
		
		ScreenPositionUtil.setStagePosition(strPosition, stg);
		
		// Depends on the lookup made in rmiBind; if the client stub does not report a connection,
		// the peer is not notified.
		if (stub.isConnected())
		{
			IRmiStubPduPlugin ipdu = stub.getPduObj();
			ipdu.plugin_isABUSOpened(true);
		}
    }

	/**
	 * Each class is probed by name; the map value is used only as the library named in the alert.
	 * The loop stops at the first missing class, so each alert names one library, and HashMap
	 * order decides which one when several are missing.
	 */
	private void checkLibrary() {
		Map<String,String> classmap = new HashMap<String,String>();
		classmap.put("org.controlsfx.dialog.Wizard", "controlsfx-11.1.1.jar");
		classmap.put("org.apache.commons.cli.Option", "commons-cli-1.5.0.jar");
		classmap.put("org.dcm4che3.data.Tag", "dcm4che-core-5.26.0.jar ?");
		classmap.put("org.dcm4che3.image.BufferedImageUtils", "dcm4che-image-5.26.0.jar ?");
		classmap.put("org.dcm4che3.net.Association", "dcm4che-net-5.26.0.jar");
		classmap.put("org.dcm4che3.imageio.codec.Transcoder", "dcm4che-imageio-5.26.0.jar");
		classmap.put("org.dcm4che3.opencv.NativeImageReader", "dcm4che-imageio-opencv-5.26.0.jar / weasis-core-img-4.5.5.jar");
		classmap.put("org.dcm4che3.net.Association", "dcm4che-net-5.26.0.jar");
		classmap.put("org.dcm4che3.tool.getscu.GetSCU", "dcm4che-tool-getscu-5.26.0.jar");
		classmap.put("org.dcm4che3.tool.storescu.StoreSCU", "dcm4che-tool-storescu-5.26.0.jar");
		classmap.put("org.opencv.videoio.Videoio", "opencv-455.jar / opencv-455.dll");
		classmap.put("com.google.gson.Gson", "gson-2.9.0.jar");
		classmap.put("org.apache.pdfbox.pdfparser.COSParser" , "pdfbox-app-3.0.0.jar");
		classmap.put("org.slf4j.LoggerFactory" , "slf4j-api-1.7.36.jar slf4j-nop-1.7.36.jar");
		classmap.put("ch.qos.logback.classic.Logger" , "logback-core-1.2.11.jar logback-classic-1.2.11.jar");
		classmap.put("vtk.vtkExodusIIReader" , "vtk.jar");

		String class_name = "";
		String library_name = "";
		
		try {
			for (Map.Entry<String, String> entry : classmap.entrySet()) {
				class_name = entry.getKey();
				library_name = entry.getValue();
				Class.forName(class_name, false, getClass().getClassLoader());	// 존재, false -> static 생성자 호출 피함
			}
		} catch (ClassNotFoundException e) {
			log.trace("no library : " + class_name);
			Alert alert = new Alert(Alert.AlertType.ERROR);
			if (JavaFXUtil.getFocusedWindow() != null) 
				alert.initOwner(JavaFXUtil.getFocusedWindow());
			alert.setResizable(true);
			alert.setTitle("ABUS 3D : No library");
			alert.setHeaderText("Cannot call '" + class_name + "' class");
			alert.setContentText("The '" + library_name + "' file does not exist");
			alert.showAndWait();
		}
	}
	
	/**
	 * Reads the log config from the working directory. A missing file throws before reset(),
	 * leaving the default configuration. A parse error is printed and the default configuration
	 * is restored; other exceptions are ignored.
	 */
	protected static void logsetting() {
		try
		{
			LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
			JoranConfigurator configurator = new JoranConfigurator();

			String logcfgfilename = System.getProperty("user.dir") + "\\abus3d_log_config.xml";
			try (FileInputStream configStream = new FileInputStream(logcfgfilename)) {
				loggerContext.reset();
				configurator.setContext(loggerContext);
				configurator.doConfigure(configStream);
			} catch (JoranException je) {
				StatusPrinter.print(loggerContext);
				loggerContext.reset();
				new ContextInitializer(loggerContext).autoConfig();
			}
		}
		catch (Exception e)
		{
		}
		// Sits outside the try, so old-log cleanup runs whether or not configuration succeeded.
		FileUtil.removeOldLogFiles("c:/pacsdata/log/Abus3d_LOG/", 30);
	}

	/**
	 * Binds this process's server stub under its own name and port, then looks up the peer with
	 * the given name and port. Returns false only when that bind fails; after a successful bind
	 * the result stays true even if the lookup or the max-series query fails.
	 */
	public boolean rmiBind(PluginStubClt stub, String stubnm, String stubPort)
	{
		boolean bBindSuccess = false;
		
		PluginStubSvr pluginStubSvr = PluginStubSvr.getInstance();
		bBindSuccess = pluginStubSvr.bind(pluginStubSvr.getStubName(), pluginStubSvr.getRmiPort());
		if (bBindSuccess == false)
		{
			return false;
		}
		
		rmiLookup(stub, stubnm, stubPort);

		IRmiStubPduPlugin ipdu = stub.getPduObj();
		if ( ipdu != null ) {
			Seg3DSet seg3Dset = Seg3DSet.getInstance();
			try {
				// The peer's maximum series number reaches Seg3DSet only when a PDU object exists.
				// An exception here is printed and startup continues.
				int nMaxSeriesNo = ipdu.plugin_getMaxSeriesNo();
				seg3Dset.setMaxSeriesNo(nMaxSeriesNo);				//	Max Seg Num setting
				bBindSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bBindSuccess;
	}
}

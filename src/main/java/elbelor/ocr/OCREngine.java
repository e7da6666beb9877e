/*
 * Captures the screen or camera image of a configured target and runs one or more OCR engines on
 * it to read patient ID, date of birth and body part. A static map, filled once when the class
 * loads, holds one engine per OCRType, and every lookup first turns an unknown type name into
 * tesseract. The capture methods read the target process and program from Config, then either grab
 * a camera frame or capture the window. They crop the patient ID, DOB and body part rectangles,
 * which are also stored in Config. doOCR4Search captures once and passes the same crops to each
 * listed engine in parallel, keeping only valid results. The JavaFX helpers open the target
 * picker, the capture-area editor and a preview context menu, and the bus methods use a separate
 * config key holding a single engine.
 */
package elbelor.ocr;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.cmn.Enums.OCRType;
import elbelor.ctr.PopCaptureArea;
import elbelor.ctr.PopOCRWindowListController;
import elbelor.etc.Pair;
import elbelor.etc.TimeSpan;
import elbelor.etc.Triple;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.jna.WindowTools;
import elbelor.util.core.VideoUtil;
import elbelor.util.ui.ScreenPositionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCREngine
{
    /**
     * Stroke width and RGB components for outlining a capture area; 255,0,0 is pure red.
     */
    static final int CAPTURE_AREA_STROKE_WIDTH = 4;
    static final int CAPTURE_AREA_COLOR_R = 255;  //red
    static final int CAPTURE_AREA_COLOR_G = 0;
    static final int CAPTURE_AREA_COLOR_B = 0;

	/**
	 * One recognition result: which engine produced it and the patient ID, date of birth and body
	 * part text, any of which may be null.
	 */
	public static record OCRargument(OCRType ocrtype, String pid, String dob, String bodypart)
	{

		/**
		 * A result is usable only when it names a real engine and has a patient ID. Because
		 * nullStr maps null to the word null, a pid whose trimmed text is literally null is
		 * rejected too.
		 */
		boolean isValid()
		{
			if(ocrtype == OCRType.none) return false;

			if(nullStr(pid).equals("null"))
			{
				return false;
			}

			return true;
		}

		/**
		 * Returns the trimmed element at index i, or null when the list is null, the index is out
		 * of range, or the element is null or blank. Example: for ["  A12 ", "", null], i=0 gives
		 * A12, i=1 gives null and i=5 gives null.
		 */
		static String nthOrNullTrim(List<String> xs, int i) {
			//common util..
			if (xs == null || i < 0 || i >= xs.size()) {
				return null;
			}

			String s = xs.get(i);

			return (s == null || s.trim().isEmpty()) ? null : s.trim();
		}

		/**
		 * Positions 0, 1 and 2 become pid, dob and bodypart, so a list with fewer than three
		 * entries leaves the trailing fields null.
		 */
		public static OCRargument from(OCRType ocrtype, List<String> xs) {
			return new OCRargument(ocrtype
					, nthOrNullTrim(xs, 0)
					, nthOrNullTrim(xs, 1)
					, nthOrNullTrim(xs, 2));
		}

		/**
		 * Replaces null with the text null so that isValid and toString can compare and print
		 * without null checks; any other value is trimmed.
		 */
		static String nullStr(String str) {
			if(str == null)
			{
				return "null";
			}

			return str.trim();
		}


		
		@Override
		public String toString() {
			return String.format("OCR(%s) patient = %s, dob = %s,  bodypart = %s", ocrtype.toString(), nullStr(pid), nullStr(dob),  nullStr(bodypart)); // pid, dob, bodypart
		}
	}
	
	// ---------------------------------------- ---------------------------------------- ---------------------------------------- ---------------------------------------

    protected static Logger log = LoggerFactory.getLogger(OCREngine.class);
    /**
     * Engine registry filled once in the static block below. Callers replace OCRType.none with
     * tesseract before looking a type up here.
     */
    static Map<OCRType, OCR_Base> ocrlist = new HashMap<>();
    
    /**
     * Shared watch instance, created in the same static block as the engines.
     */
    public static OCR_Watch watch;

    static {

        // One instance per engine type is created when the class loads and is shared by every
        // caller. Instances may therefore be called from several threads at once by the parallel
        // stream in doOCR4Search.
        ocrlist.put(OCRType.tesseract, new OCR_Tesseract());
        ocrlist.put(OCRType.selvaslegacy, new OCR_SelvasLegacy());
        ocrlist.put(OCRType.easy, new OCR_Easy());
        ocrlist.put(OCRType.union, new OCR_Union());
        ocrlist.put(OCRType.selvas, new OCR_Selvas());
        ocrlist.put(OCRType.paddle, new OCR_Paddle());

		ocrlist.put(OCRType.paddletest, new OCR_PaddleTest());
        watch = new OCR_Watch();
    }

    
    /**
     * Opens a window-modal picker listing camera devices and open window names for the user to
     * choose an OCR target. show() returns immediately, so the choice is handled by
     * PopOCRWindowListController. Any failure is logged, and no popup appears.
     */
    public static void setOCRWindow ( Stage ownerWindow)
    {
    	
    	try {
			// Load the window list popup, camera devices first
			List<String> initProcess = WindowTools.getListWindowName();
			VideoUtil videoutil = new VideoUtil();
			List<String> l = videoutil.getCameraDevices();
			for(String s:l) {
				// Camera entries get a fixed suffix so the picker can tell them apart from window
				// names.
				String devicename = s + "/Medical/CAMERA_DEVICE";
				// Each camera is inserted at the front, so cameras come before windows in reverse
				// device order. Example: cameras [A, B] and windows [W] give [B…, A…, W].
				initProcess.addFirst(devicename);
			}
			FXMLLoader fxmlLoader        = new FXMLLoader(OCREngine.class.getResource("/vw/PopOCRWindowList.fxml"));
		    Parent popContent            = fxmlLoader.load();

			PopOCRWindowListController pgList = fxmlLoader.getController();
	        pgList.setMainStage(ownerWindow);
			pgList.setProcessList(initProcess);
			Scene sc = new Scene(popContent);
			
			Stage stage2 = new Stage();
			stage2.initOwner(ownerWindow);
			stage2.initModality(Modality.WINDOW_MODAL);
			stage2.setTitle("Select open your application");
	        stage2.setScene(sc);
	        var url = OCREngine.class.getResource("/ico/Pregnant_Icon_64.png");
			if (url != null) {
				stage2.getIcons().add(new Image(url.toExternalForm()));
			} else {
				// log warning if icon missing
				log.warn("Icon resource not found: /ico/Pregnant_Icon_64.png");
			}
			stage2.show();
			    	        

    	} catch ( Exception ex ) {
			// Failures are logged as errors, and the popup does not appear.
			log.error( "create : {}", ex.getMessage(), ex );
			
    	} // catch
    	 
      	return;
    }    	
    
    
    /**
     * Opens the capture-area editor on a captured image. The dialog starts at the image size, but
     * each dimension is clamped separately to 90% of the visible bounds of the main stage's
     * screen. Example: a 2560x1440 image on 1920x1080 bounds gives 1728x972. If no screen is
     * found, the image size is kept.
     */
    public static void setCaptureArea(BufferedImage bi, String type, String programStr, String processStr, Stage mainStage)
    {
        int dlgW = bi.getWidth();
        int dlgH = bi.getHeight();

        // limit the dialog size to the screen the main stage is on
        Screen screen = ScreenPositionUtil.getStageScreen(mainStage);
        if (screen != null) {
            double SCALE_RATIO = 0.90;
            double sw = screen.getVisualBounds().getWidth() * SCALE_RATIO;
            double sh = screen.getVisualBounds().getHeight() * SCALE_RATIO;
            if (dlgW > sw || dlgH > sh) {
                dlgW = (int) Math.min(dlgW, sw);
                dlgH = (int) Math.min(dlgH, sh);
            } // if
        } // if

        Stage stg = new Stage();
        stg.initOwner(mainStage);
        stg.setTitle("Set OCR capture area (" + type + ")");
        stg.setResizable(true);
        var url = OCREngine.class.getResource("/ico/Pregnant_Icon_64.png");
			if (url != null) {
				stg.getIcons().add(new Image(url.toExternalForm()));
			} else {
				// log warning if icon missing
				log.warn("Icon resource not found: /ico/Pregnant_Icon_64.png");
			}

        URL css = OCREngine.class.getResource("/dialogbox.css");
        URL fxml = OCREngine.class.getResource("/vw/PopCaptureArea.fxml");
        // The controller receives the image and the three stored rectangles in the order patient
        // ID, DOB, body part. This is the same slot order cropCaptured produces.
        PopCaptureArea popupCaptureArea = (PopCaptureArea) MyFxSceneController.create(fxml, stg, dlgW, dlgH, css, false);
        popupCaptureArea.afterInit();
        // OCR data: program, process, image, capture areas
        popupCaptureArea.setOCRdata(programStr, processStr, SwingFXUtils.toFXImage(bi, null), new Rectangle2D[] { Config.getInstance().getOCRAreaPatinetID(), Config.getInstance().getOCRAreaPatinetDOB(), Config.getInstance().getOCRAreaBodypart() });

        // Blocks the caller until the editor closes, so code after setCaptureArea runs with the
        // edited areas already handled by the dialog.
        stg.showAndWait();
    } // setCaptureArea

    /**
     * Right-clicking the button takes a fresh live capture each time and rebuilds the menu with
     * one image item per non-null crop. Slots for disabled or failed crops are skipped. When
     * capture fails, or no target is set, a single text item is shown instead.
     */
    public static void setOCRContextMenu(Button btn)
    {
        if (btn == null) return;
        ContextMenu contextMenu = new ContextMenu();
        btn.setContextMenu(contextMenu);

        btn.setOnContextMenuRequested(e -> {
            contextMenu.getItems().clear();
            Triple<BufferedImage, String, List<BufferedImage>> captured = capture(null);
            if(captured != null && captured.getThird() != null && !captured.getThird().isEmpty())
            {
            	List<BufferedImage> bis = captured.getThird();
            	List<MenuItem> menus = new ArrayList<>();
                for (BufferedImage bi : bis)
                {
                	if(bi == null) 
                		continue;
                    ImageView iv = new ImageView();
                    iv.setImage(SwingFXUtils.toFXImage(bi, null));
                    // Fit size equals the crop size, so each preview appears at its native pixel
                    // size.
                    iv.setFitWidth(bi.getWidth());
                    iv.setFitHeight(bi.getHeight());
                    MenuItem itemPreview = new MenuItem("", iv);
                    menus.add(itemPreview);
                }

                contextMenu.getItems().addAll(menus);
            }
            else
            {
                MenuItem itemPreview = new MenuItem("No preview enabled");
                contextMenu.getItems().add(itemPreview);
            }

            contextMenu.show(btn, e.getScreenX(), e.getScreenY());
            // Consumes the event so it does not propagate further after the menu is shown here.
            e.consume();
        });
    }

    /**
     * Returns the full captured image paired with the patient ID crop. It returns null if the
     * target is not configured, the capture yields no image, or the crop fails. A null config
     * value makes isBlank throw, which the outer catch logs before returning null.
     */
    public static Pair<BufferedImage, BufferedImage> capturePID()
    {
        Config cfg = Config.getInstance();
        String process = "";
        String program = "";
        process = cfg.getString("mView/ocr/capture/pid/targetprocess");
        program = cfg.getString("mView/ocr/capture/pid/targetprogram");

        try
        {
        	BufferedImage winImg = null;
            if (process.isBlank() || program.isBlank())
            {
                return null;
            } // if
            String type = "";
            int winLeft = 0;
            int winTop = 0;
            // A process name starting with CAMERA_DEVICE marks a camera target; program then names
            // the device for captureCamera. Other targets are window captures, and WindowTools
            // also returns a type label.
            if(process.startsWith("CAMERA_DEVICE"))
            {
            	VideoUtil videoutil = new VideoUtil();
            	winImg = videoutil.captureCamera(program, null);
            	type = "camera";
            }
            else
            {
				Pair<BufferedImage,String> captureResult = WindowTools.capture(program, process);
				if(captureResult != null) {
					winImg = captureResult.getK();
					type = captureResult.getV();
				}
            }
            if(winImg == null)
            	return null;
            Rectangle2D rcCapture = cfg.getOCRAreaPatinetID();

            try
            {
                // The rectangle is relative to the captured image and truncated to int.
                // getSubimage throws when the area extends past the image, and the result shares
                // pixel data with winImg.
                BufferedImage bi2 = winImg.getSubimage((int) rcCapture.getMinX(), (int) rcCapture.getMinY(), (int) rcCapture.getWidth(), (int) rcCapture.getHeight());
                return new Pair<>(winImg, bi2);
            } 
            catch (Exception e)
            {
                log.warn("cropCaptured failed (Patient ID)", e);
            }
        } 
        catch (Exception e)
        {
            log.warn("biPatientId exception ", e);
        } // try
        return null;
    }
    
    /**
     * Like capturePID, but a failed crop does not abort. The failed slot stays null and the triple
     * is still returned. The body part slot is filled only when body part capture is enabled in
     * config.
     */
    public static Triple<BufferedImage, BufferedImage, BufferedImage> capturePIDAndBodypart()
    {
        Config cfg = Config.getInstance();
        String process = "";
        String program = "";
        process = cfg.getString("mView/ocr/capture/pid/targetprocess");
        program = cfg.getString("mView/ocr/capture/pid/targetprogram");

        try
        {
        	BufferedImage winImg = null;
            if (process.isBlank() || program.isBlank())
            {
                return null;
            } 
            
            String type = "";
            int winLeft = 0;
            int winTop = 0;
            if(process.startsWith("CAMERA_DEVICE"))
            {
            	VideoUtil videoutil = new VideoUtil();
            	winImg = videoutil.captureCamera(program, null);
            	type = "camera";
            }
            else
            {
				Pair<BufferedImage,String> captureResult = WindowTools.capture(program, process);
				if(captureResult != null) {
					winImg = captureResult.getK();
					type = captureResult.getV();
				}
            }
            if(winImg == null)
            	return null;
            
            Rectangle2D rcCapture = cfg.getOCRAreaPatinetID();
            BufferedImage pidImage = null;
            try
            {
                pidImage = winImg.getSubimage((int) rcCapture.getMinX(), (int) rcCapture.getMinY(), (int) rcCapture.getWidth(), (int) rcCapture.getHeight());
            } 
            catch (Exception e)
            {
                log.warn("cropCaptured failed (Patient ID)", e);
            }
            
            BufferedImage bodypartImage = null;
            if(cfg.getBoolean("mView/ocr/capturebodypart", false)) {            
            	rcCapture = cfg.getOCRAreaBodypart();
            	try
            	{
            		bodypartImage = winImg.getSubimage((int) rcCapture.getMinX(), (int) rcCapture.getMinY(), (int) rcCapture.getWidth(), (int) rcCapture.getHeight());
            	} 
            	catch (Exception e)
            	{
            		log.warn("cropCaptured failed (Bodypart)", e);
            	}
            }

        	return new Triple<>(winImg, pidImage, bodypartImage );
        } 
        catch (Exception e)
        {
            log.warn("capturePIDAndBodypart exception ", e);
        } // try
        return null;
    }
    

    /**
     * With an image already supplied, this skips config and capture entirely, labels the type
     * CaptureAlready and crops that image. Otherwise it captures the configured target.
     */
    public static Triple<BufferedImage, String, List<BufferedImage>> capture(BufferedImage wndCaptured)
    {
        if (wndCaptured != null)
            return new Triple<>(wndCaptured, "CaptureAlready", cropCaptured(wndCaptured, 0, 0));
        Config cfg = Config.getInstance();
        String process = "";
        String program = "";
        process = cfg.getString("mView/ocr/capture/pid/targetprocess");
        program = cfg.getString("mView/ocr/capture/pid/targetprogram");
        log.trace("process_vm: " + process + " / Program_vm: " + program);


        try
        {
        	BufferedImage winImg = null;
            if (process.isBlank() || program.isBlank())
            {
                return null;
            } 
            String type = "";
            int winLeft = 0;
            int winTop = 0;
            if(process.startsWith("CAMERA_DEVICE"))
            {
            	VideoUtil videoutil = new VideoUtil();
            	winImg = videoutil.captureCamera(program, null);
            	type = "camera";
            }
            else
            {
				Pair<BufferedImage,String> captureResult = WindowTools.capture(program, process);
				if(captureResult != null) {
					winImg = captureResult.getK();
					type = captureResult.getV();
				}
            } 
            // winImg can be null here when the window capture failed. cropCaptured then returns an
            // empty list, which callers test before running OCR.
            return new Triple<>(winImg, type, cropCaptured(winImg, winLeft, winTop));
        } 
        catch (Exception e)
        {
            log.warn("biPatientId exception ", e);
        } // try
        return null;
    }

    /**
     * Runs every engine listed in mView/ocr/type on one shared capture and returns their valid
     * results, or null when none succeed. The error box goes through Platform.runLater so it is
     * shown on the FX thread.
     */
    public static List<OCRargument> doOCR4Search(String user_id, BufferedImage wndCaptured)
    {    	
    	TimeSpan span = new TimeSpan();
    	span.beg("doOCR4Search");
        Config cfg = Config.getInstance();
        String ocrTypeStr = cfg.getString("mView/ocr/type", "tesseract");
        boolean captureDOB = cfg.getBoolean("mView/ocr/capturedob", false);
        boolean captureBodypart = cfg.getBoolean("mView/ocr/capturebodypart", false);
		
        final String[] ocrTypes = ocrTypeStr.split(",");

        String process = cfg.getString("mView/ocr/capture/pid/targetprocess");
        // Only the process is checked here. A blank program makes capture return null, which is
        // handled below.
        if (process == null || process.isEmpty()) {
            Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nOCR process and area are not set.\nClick the OCR Patient ID button to set."));

            return null;
        }

        span.elapsed("check validations");
        
        Triple<BufferedImage, String, List<BufferedImage>> captured = capture(wndCaptured);

        if (captured == null || captured.getFirst() == null || captured.getThird() == null || captured.getThird().isEmpty())
        {
            log.warn("OCR Search failed.\\nFailed to capture screen for OCR.");
            return null;
        }
        
        span.elapsed("capture");

		// for multiple OCR types
		List<OCRargument> results = Arrays.stream(ocrTypes).map(String::trim).parallel().map(cur -> {
			OCRType type = OCRType.getTypeFromName(cur);
			
			// An unrecognized name falls back to tesseract, so a list like foo,tesseract runs
			// tesseract twice.
			if (type == OCRType.none) {
				type = OCRType.tesseract;
			} 
			
			log.trace("doOCR4Search - type = {}, type = {}", cur, type);
					
			try {
				TimeSpan spanOCR = new TimeSpan();
				spanOCR.beg("OCR : " + type.toString());
				
				OCRargument r = ocrlist.get(type).doOCR4Search(type, user_id, captured);
				
				// Fields whose capture is disabled are cleared, and the result is relabeled with
				// the engine actually used. Example: with DOB off and body part on, this keeps pid
				// and bodypart and sets dob to null.
				if(r != null) {
					if(!captureDOB && !captureBodypart) {
						r = new OCRargument(type, r.pid, null, null);
					}				
					else if( !captureDOB ) {
						r = new OCRargument(type, r.pid, null, r.bodypart);
					}				
					else if( !captureBodypart ) {
						r = new OCRargument(type, r.pid, r.dob, null);
					}
				}
				
				spanOCR.end();
				
				// A null result, an invalid result and an exception each drop this engine without
				// affecting the others.
				return (r != null && r.isValid()) ? r : null;
			} catch (Exception e) {
				log.warn("doOCR4Search failed - type = {}", cur, e);
				return null;
			}
		})
		.filter(Objects::nonNull)
		.toList();
		
		span.elapsed(String.format("OCR  (%s)", ocrTypeStr));
		span.end();
		
		// An empty outcome becomes null, so callers must test for null rather than for an empty
		// list.
		return results.isEmpty() ? null : results;
    }

    /**
     * The loop returns on its first pass, so only the first listed engine processes the images,
     * with tesseract for an unknown name. The empty list is returned only when the split yields no
     * elements, for example when the config value is only commas.
     */
    public static List<String> doOCR4Search(List<BufferedImage> captured)
	{
		String ocrTypeStr = Config.getInstance().getString("mView/ocr/type", "tesseract");
		final String[] ocrTypes = ocrTypeStr.split(",");

		for (String curtype : ocrTypes) {
			OCRType type = OCRType.getTypeFromName(curtype);
			if (type == OCRType.none) {
				type = OCRType.tesseract;
			}
			    	    	
			return ocrlist.get(type).doOCR4Search_Process( "dummy_id", null, captured);
		}
		
		return new ArrayList<String>();
	}

    /**
     * Produces exactly three slots in the order patient ID, DOB, body part. A slot is null when
     * its capture is disabled or its rectangle does not fit the image, which keeps the slot
     * positions fixed. Example: with DOB off, body part on and both areas in bounds, the result is
     * [pid, null, bodypart]. A null source yields an empty list instead.
     */
    private static List<BufferedImage> cropCaptured(BufferedImage bi, int winLeft, int winTop)
    {
        if( bi == null ) {
        	log.warn( "cropForPidOcr source image is null" );
        	return new ArrayList<BufferedImage>();
        }
        Config cfg = Config.getInstance();
        List<BufferedImage> results = new ArrayList<>();
        Rectangle2D rcCapture = cfg.getOCRAreaPatinetID();
        log.trace("crop for PID OCR Image : original image width={}, height={}, rect {},{}~{},{}", bi.getWidth(), bi.getHeight(), rcCapture.getMinX(), rcCapture.getMinY(), rcCapture.getWidth(), rcCapture.getHeight());
        
        try
		{
			BufferedImage bi2 = bi.getSubimage( ( int ) rcCapture.getMinX(), ( int ) rcCapture.getMinY(), ( int ) rcCapture.getWidth(), ( int ) rcCapture.getHeight() );
			results.add(bi2);
		}
		catch ( Exception e )
		{
			log.warn( "cropCaptured failed (Patient ID)", e );
			results.add(null);
		}
        
    	if(Config.getInstance().getBoolean("mView/ocr/capturedob", false)) {
    		rcCapture = cfg.getOCRAreaPatinetDOB();
    		
    		log.trace("crop for patient DOB OCR Image : original image width={}, height={}, rect {},{}~{},{}", bi.getWidth(), bi.getHeight(), rcCapture.getMinX(), rcCapture.getMinY(), rcCapture.getWidth(), rcCapture.getHeight());
    		
    		try
    		{
    			BufferedImage bi2 = bi.getSubimage( ( int ) rcCapture.getMinX(), ( int ) rcCapture.getMinY(), ( int ) rcCapture.getWidth(), ( int ) rcCapture.getHeight() );
			results.add(bi2);
    		}
    		catch ( Exception e )
    		{
    			log.warn( "cropCaptured failed (DOB)", e );
				results.add(null);
    		}
    	}
    	else {
    		results.add(null);
    	}
    	
    	if(Config.getInstance().getBoolean("mView/ocr/capturebodypart", false)) {
    		rcCapture = cfg.getOCRAreaBodypart();
    		
    		log.trace("crop for Bodypart OCR Image : original image width={}, height={}, rect {},{}~{},{}", bi.getWidth(), bi.getHeight(), rcCapture.getMinX(), rcCapture.getMinY(), rcCapture.getWidth(), rcCapture.getHeight());
    		
    		try
    		{
    			BufferedImage bi2 = bi.getSubimage( ( int ) rcCapture.getMinX(), ( int ) rcCapture.getMinY(), ( int ) rcCapture.getWidth(), ( int ) rcCapture.getHeight() );
    			results.add(bi2);
    		}
    		catch ( Exception e )
    		{
    			log.warn( "cropCaptured failed (Bodypart)", e );
				results.add(null);
    		}
    	}
    	else {
    		results.add(null);
    	}
    	
        return results;
    } // cropCaptured() for patient ID, DOB and bodypart


    /**
     * The bus path uses a single engine from bus/ocr/type, defaulting to selvasLegacy, with
     * tesseract as the fallback for an unknown name.
     */
    public static List<String> doOCRBatched(String user_id, List<BufferedImage> list)
    {
       	String ocrType = Config.getInstance().getString("bus/ocr/type", "selvasLegacy");
       	OCRType type = OCRType.getTypeFromName(ocrType);
    	if (type == OCRType.none) {
    		type = OCRType.tesseract;
    	}
    	
    	return ocrlist.get(type).doOCRBatched(user_id, list);
    }
    
    /**
     * Checks each configured search engine in list order and stops at the first that reports no
     * connection. Example: for paddle,easy with paddle down, this returns false without checking
     * easy.
     */
    public static boolean checkConnection4search()
    {
    	String ocrType = Config.getInstance().getString("mView/ocr/type", "tesseract");
        final String[] ocrTypes = ocrType.split(",");

		for (String curtype : ocrTypes) {
			OCRType type = OCRType.getTypeFromName(curtype);
			if (type == OCRType.none) {
				type = OCRType.tesseract;
			}
			
			boolean b = ocrlist.get(type).checkConnection();
			if(!b)
				return false;
		}
    	
		return true;
    }

    /**
     * Resolves the engine exactly as doOCRBatched does, so the engine checked here is the one the
     * bus path will call.
     */
    public static boolean checkConnection4bus()
    {
       	String ocrType = Config.getInstance().getString("bus/ocr/type", "selvasLegacy");
       	OCRType type = OCRType.getTypeFromName(ocrType);
    	if (type == OCRType.none) {
    		type = OCRType.tesseract;
    	}
    	
    	return ocrlist.get(type).checkConnection();
    }

    /**
     * Returns the URL reported by the bus engine, resolved by the same rule as doOCRBatched.
     */
    public static String getURL4bus()
    {
       	String ocrType = Config.getInstance().getString("bus/ocr/type", "selvasLegacy");
       	OCRType type = OCRType.getTypeFromName(ocrType);
    	if (type == OCRType.none) {
    		type = OCRType.tesseract;
    	}
    	
    	return ocrlist.get(type).geturl();
    }
} // OCREngine

package elbelor.util.core;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camera capture through OpenCV (V4L2 devices /dev/videoN) and text drawing for preview images.
 * The OpenCV native library is loaded on first camera use only.
 */
public class VideoUtil {
    private static final Logger log = LoggerFactory.getLogger(VideoUtil.class);

    private static boolean bLibLoaded = false;

    private static synchronized void loadLibrary() {
        if (bLibLoaded) return;
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        bLibLoaded = true;
    }

    /**
     * The video devices that open as a camera, by path ("/dev/video0", ...). Metadata nodes that
     * open no capture are left out. Without the OpenCV library the list is empty.
     */
    public List<String> getCameraDevices() throws Exception {
        List<String> devices = new ArrayList<>();
        File[] files = new File("/dev").listFiles((dir, name) -> name.matches("video\\d+"));
        if (files == null || files.length == 0) return devices;
        Arrays.sort(files, Comparator.comparingInt(f -> Integer.parseInt(f.getName().substring(5))));
        try {
            loadLibrary();
        } catch (UnsatisfiedLinkError e) {
            log.warn("getCameraDevices : OpenCV library not loaded. {}", e.getMessage());
            return devices;
        }
        for (File f : files) {
            VideoCapture cap = new VideoCapture(f.getPath(), Videoio.CAP_V4L2);
            if (cap.isOpened()) {
                devices.add(f.getPath());
            }
            cap.release();
        }
        return devices;
    }

    /**
     * Grabs one frame from the named device at the device's own frame size (every caller passes
     * null for size). Returns null when the device does not open or gives no frame.
     */
    public BufferedImage captureCamera(String deviceName, Dimension size) {
        VideoCapture cap = null;
        Mat frame = null;
        try {
            loadLibrary();
            frame = new Mat();
            cap = new VideoCapture(deviceName, Videoio.CAP_V4L2);
            if (!cap.isOpened()) {
                log.trace("captureCamera : can't open {}", deviceName);
                return null;
            }
            if (!cap.read(frame) || frame.empty()) {
                log.trace("captureCamera : no frame from {}", deviceName);
                return null;
            }
            return mat2bi(frame);
        } catch (Exception | UnsatisfiedLinkError e) {
            log.trace("captureCamera failed. {} : {}", deviceName, e.getMessage(), e);
            return null;
        } finally {
            if (cap != null) cap.release();
            if (frame != null) frame.release();
        }
    }

    /**
     * An 8-bit gray or BGR frame as a BufferedImage of the same layout.
     */
    private static BufferedImage mat2bi(Mat m) {
        int type = (m.channels() == 1) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR;
        BufferedImage bi = new BufferedImage(m.cols(), m.rows(), type);
        byte[] dst = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
        m.get(0, 0, dst);
        return bi;
    }

    /**
     * Draws the text centred in rect, one line per '\n', the block of lines centred vertically.
     */
    public static void drawCenteredString(Graphics2D g, String text, Rectangle rect, Font font) {
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics(font);
        String[] lines = text.split("\n", -1);
        int lineH = fm.getHeight();
        int y = rect.y + (rect.height - lineH * lines.length) / 2 + fm.getAscent();
        for (String line : lines) {
            int x = rect.x + (rect.width - fm.stringWidth(line)) / 2;
            g.drawString(line, x, y);
            y += lineH;
        }
    }
}

/*
 * Locates top-level windows by caption or by owning process, captures them as images or reports
 * their screen position, and calls user32 and gdi32 through JNA. getListWindowName joins tasklist
 * output with an EnumWindows walk into entries of the form caption + "/Medical/" + process image
 * name. capture and topleftWindow scan those entries first for an exact caption and then, unless
 * the process is javaw.exe, for the process name, then find the window again by caption. find
 * reports through a static flag set by its callback.
 */
package elbelor.jna;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import elbelor.etc.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowTools extends JFrame {
  protected static Logger log = LoggerFactory.getLogger(WindowTools.class);
  private static final long serialVersionUID = 1L;

  /**
   * Returns the image paired with "gdi" or "robot" for the method that produced it, or null. An
   * entry that fails both methods leaves image null, and the scan moves on to the next entry.
   */
  public static Pair<BufferedImage, String> capture(String programStr, String processStr) {
    List<String> pidProgramList = new ArrayList<>();
    pidProgramList = getListWindowName();
    BufferedImage image=null;

    if (pidProgramList.size() == 0) {
      log.warn("WindowTools.capture failed. Program list is empty");
      return null;
    }

    // caption 기준
    for (int i = 0; i < pidProgramList.size(); i++) {
      // Splits an entry into caption and process name. A caption that itself contains "/Medical/"
      // gives three parts, and index 0 then holds only the text before it.
      String[] pidSplit = pidProgramList.get(i).split("/Medical/");
      if (pidSplit.length >= 2) {
        String strWinProgramName = pidSplit[0]; // CAPTION NAME
        if (strWinProgramName.equals(programStr)) {
          // gdi
          if (image==null) {
            image = captureWindowGdi(strWinProgramName);
          }
          if (image != null) {
            log.info("WindowTools.capture(GDI) success. capture by caption {}", strWinProgramName);
            return new Pair<BufferedImage, String>(image, "gdi");
          }
          // robot
          if (image==null) {
            image = captureWindowRobot(strWinProgramName);
          }
          if (image != null) {
            log.info("WindowTools.capture(Robot) success. capture by caption {}", strWinProgramName);
            return new Pair<BufferedImage, String>(image, "robot");
          }
        }
      }
    }

    // For javaw.exe the process-name pass is skipped, so those windows are matched only by exact
    // caption.
    if (image == null && !(processStr.equals("javaw.exe"))) {
      // process 기준

      for (int i = 0; i < pidProgramList.size(); i++) {
        String[] pidSplit = pidProgramList.get(i).split("/Medical/");
        if (pidSplit.length >= 2) {
          String strWinProgramName = pidSplit[0]; // CAPTION NAME
          String strWinProcessName = pidSplit[1]; // PROCESS NAME
          // Example: processStr "app.exe" and the entry "Report 3/Medical/app.exe" match, and the
          // capture then goes by the window's current caption "Report 3".
          if (processStr.equals(strWinProcessName)) {
            log.trace("strWinProgramName: " + strWinProgramName + " / strWinProcessName: "
                + strWinProcessName);
            if (!strWinProgramName.contains("GDI")) {
              // gdi
              image = captureWindowGdi(strWinProgramName);
              if (image != null) {
                log.info("WindowTools.capture(GDI) success. capture by caption {}",
                    strWinProgramName);
                return new Pair<BufferedImage, String>(image, "gdi");
              }
              // robot
              if (image == null) {
                image = captureWindowRobot(strWinProgramName);
              }
              if (image != null) {
                log.info("WindowTools.capture success. capture by {}'s current caption {}",
                    strWinProcessName, strWinProgramName);
                return new Pair<BufferedImage, String>(image, "robot");
              }
            }
          }
        }
      }
    }

    log.warn("WindowTools.capture failed. captured image is null");
    return null;
  }

  /**
   * EnumWindows calls back synchronously, so the list is complete, in enumeration order, when it
   * returns. A window is listed only if its PID is among the tasklist rows kept below, its caption
   * and process pass the filters, and its client area is non-empty. A window whose process started
   * after the tasklist snapshot is skipped.
   */
  public static List<String> getListWindowName() {
    List<String> listWindowName = new ArrayList<>();
    List<String> pidList = new ArrayList<>();
    List<String> processesTitle = new ArrayList<>();
    List<String> processesList = new ArrayList<>();

    try {
      // *** GET PROCESS LIST ***
      Process p = Runtime.getRuntime().exec("tasklist.exe /nh");
      // With /nh there is no header, so each non-blank line is a process row: image name, PID,
      // session name, session number and memory usage.
      BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      while ((line = input.readLine()) != null) {
        if (!line.trim().equals("")) {
          // Columns are taken by index after runs of two or more spaces become one. Example:
          // "a.exe      1234 Console    1    9,876 K" gives a.exe, 1234 and Console as tokens 0 to
          // 2. A non-blank line with fewer than three tokens throws, and the catch then returns an
          // empty list.
          line = line.replaceAll("\\s{2,}", " ");
          String[] splitLine = line.split(" ");
          String processType = splitLine[2];
          // Rows in the Services session are dropped, so windows owned by those PIDs never match
          // below.
          if (!processType.equals("Services")) {
            processesTitle.add(splitLine[0]);
            pidList.add(splitLine[1]);
            processesList.add(splitLine[0] + "/Split/" + splitLine[1]);
          }
        }
      }
      input.close();
      p.destroy();
      User32.INSTANCE.EnumWindows(new User32.WNDENUMPROC() {
        @Override
        public boolean callback(WinDef.HWND hwnd, Pointer data) {
          // GetWindowText cuts captions longer than 511 chars, and Native.toString stops at the
          // first null char.
          char[] windowText = new char[512];
          User32.INSTANCE.GetWindowText(hwnd, windowText, 512);
          String wText = Native.toString(windowText);

          IntByReference pidByRef = new IntByReference(0);
          User32.INSTANCE.GetWindowThreadProcessId(hwnd, pidByRef);
          int pid = pidByRef.getValue();

          if (pidList.contains(Integer.toString(pid))) {
            // PIDs are unique within one tasklist snapshot, so the first index gives this window's
            // image name.
            int idx = pidList.indexOf(Integer.toString(pid));
            String process = processesTitle.get(idx);
            // Drops untitled windows, the two exact IME helper captions, captions containing any
            // listed substring, and windows owned by explorer.exe. All of these checks are
            // case-sensitive.
            if (!wText.equals("MSCTFIME UI") && !wText.equals("Default IME") && !wText.equals("")
                && !wText.contains("GDI") && !wText.contains("Kakao") && !wText.contains("Service")
                && !wText.contains("Chrome") && !process.equals("explorer.exe")
                && !process.equals("")) {

              WinDef.RECT bounds = new WinDef.RECT();
              // The client rect always has left and top at 0, so width and height come from right
              // and bottom. A failed call leaves zeros, and the window is skipped.
              User32Extra.INSTANCE.GetClientRect(hwnd, bounds);
              int width = bounds.right - bounds.left;
              int height = bounds.bottom - bounds.top;
              if (width > 0 && height > 0) {
                listWindowName.add(wText + "/Medical/" + processesTitle.get(idx));
              }
            }
          }
          return true;
        }
      }, null);
    } catch (Exception ex) {
      // Logged only at trace level. The method still returns whatever was added before the
      // failure.
      log.trace("getListWindowName : " + ex.getMessage());
      ex.printStackTrace();
    }
    return listWindowName;
  }

  /**
   * Written by find's callback, which cannot assign a local of the enclosing method. The field is
   * shared by every call to find and reset at the start of each.
   */
  private static boolean result = false;

  /**
   * Returns true when any top-level window's caption equals findWindow exactly, with no process or
   * size checks. The walk does not stop at a match. A tasklist parse exception returns false
   * before any window is checked.
   */
  public static boolean find(String findWindow) {
    List<String> pidList = new ArrayList<>();
    List<String> processesTitle = new ArrayList<>();
    List<String> processesList = new ArrayList<>();
    result = false;

    try {
      // *** GET PROCESS LIST ***
      Process p = Runtime.getRuntime().exec("tasklist.exe /nh");
      BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      while ((line = input.readLine()) != null) {
        if (!line.trim().equals("")) {
          line = line.replaceAll("\\s{2,}", " ");
          String[] splitLine = line.split(" ");
          String processType = splitLine[2];
          if (!processType.equals("Services")) {
            processesTitle.add(splitLine[0]);
            pidList.add(splitLine[1]);
            processesList.add(splitLine[0] + "/Split/" + splitLine[1]);
          }
        }
      }
      input.close();
      p.destroy();
      User32.INSTANCE.EnumWindows(new User32.WNDENUMPROC() {
        @Override
        public boolean callback(WinDef.HWND hwnd, Pointer data) {
          char[] windowText = new char[512];
          User32.INSTANCE.GetWindowText(hwnd, windowText, 512);
          String wText = Native.toString(windowText);
          if (wText.equals(findWindow)) {
            result = true;
          }
          return true;
        }
      }, null);
    } catch (Exception ex) {
      log.trace("getListWindowName : " + ex.getMessage());
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * FindWindow with a null class compares the argument against window captions exactly.
   */
  public static boolean isWindow(String strWinProcessName) {
    if (User32.INSTANCE.FindWindow(null, strWinProcessName) != null)
      return true;
    else
      return false;
  }

  /**
   * PostMessage returns without waiting, so a window that is slow to close can get WM_CLOSE on
   * several passes, and one may still be open after the fifth.
   */
  public static void closeWindow(String strWinProcessName) {
    for (int retry = 0; retry < 5; retry++) {
      WinDef.HWND hWnd = User32.INSTANCE.FindWindow(null, strWinProcessName);
      if (hWnd == null) {
        break;
      }
      User32.INSTANCE.PostMessage(hWnd, User32.WM_CLOSE, null, null);
    }
  }

  /**
   * Uses the same two-pass search as capture, but returns on the first matching entry. Returns
   * null when the list is empty or nothing matches. A match whose window cannot be found again
   * gives (0, 0).
   */
  public static Pair<Integer, Integer> topleftWindow(String programStr, String processStr) {
    List<String> pidProgramList = new ArrayList<>();
    pidProgramList = getListWindowName();

    if (pidProgramList.size() == 0) {
      log.warn("WindowTools.topleftWindow failed. Program list is empty");
      return null;
    }

    // caption 기준
    for (int i = 0; i < pidProgramList.size(); i++) {
      String[] pidSplit = pidProgramList.get(i).split("/Medical/");
      if (pidSplit.length >= 2) {
        String strWinProgramName = pidSplit[0]; // CAPTION NAME
        if (strWinProgramName.equals(programStr)) {
          return _topleftWindow(strWinProgramName);
        }
      }
    }

    if (!(processStr.equals("javaw.exe"))) {
      // process 기준

      for (int i = 0; i < pidProgramList.size(); i++) {
        String[] pidSplit = pidProgramList.get(i).split("/Medical/");
        if (pidSplit.length >= 2) {
          String strWinProgramName = pidSplit[0]; // CAPTION NAME
          String strWinProcessName = pidSplit[1]; // PROCESS NAME
          if (processStr.equals(strWinProcessName)) {
            log.trace("strWinProgramName: " + strWinProgramName + " / strWinProcessName: "
                + strWinProcessName);
            if (!strWinProgramName.contains("GDI")) {
              return _topleftWindow(strWinProgramName);
            }
          }
        }
      }
    }

    log.warn("WindowTools.topleftWindow failed. topleftWindow is (0, 0)");
    return null;
  }

  /**
   * Find window by title
   * 
   * @param windowTitle - window title
   * @return hwnd number
   */
  public static int findWindow(String windowTitle) {
    try {
      WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, windowTitle);
      if (hwnd == null)
        return 0;
      Pointer p = hwnd.getPointer();
      long lHwnd = Pointer.nativeValue(p);
      // The cast keeps only the low 32 bits of the native handle value. A result of 0 stands both
      // for not found and for a caught exception.
      return (int)lHwnd;
    } catch (Exception e) {
      log.trace("findWindow exception", e);
    }
    return 0;
  }

  /**
   * Brings the window to the foreground, then returns the left and top of its outer frame in
   * screen coordinates. It returns (0, 0) when no window has that caption or when a call throws.
   */
  private static Pair<Integer, Integer> _topleftWindow(String windowTitle) {
    try {
      WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, windowTitle);
      if (hwnd != null) {
        User32.INSTANCE.SetForegroundWindow(hwnd);
        WinDef.RECT rect = new WinDef.RECT();
        User32.INSTANCE.GetWindowRect(hwnd, rect);

        return new Pair<Integer, Integer>(rect.left, rect.top);
      }
    } catch (Exception e) {
      log.trace("topleftWindow exception", e);
    }
    log.warn("topleftWindow - failed");
    return new Pair<Integer, Integer>(0, 0);
  }

  /**
   * Robot window capture
   * 
   * @param windowTitle - capture window
   * @return BufferedImage
   */
  public static BufferedImage captureWindowRobot(String windowTitle) {

    try {
      WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, windowTitle);
      // Looked up before the target is shown, so focus can be handed back to that window after the
      // grab.
      WinDef.HWND hwnd_now = User32.INSTANCE.FindWindow(null, "m V i e w");
      if (hwnd != null) {
        // WINDOW 최소화 후 비활성 상태로 다시 표시
        User32.INSTANCE.ShowWindow(hwnd, 6);
        // 6 and 4 are SW_MINIMIZE and SW_SHOWNOACTIVATE. The 200 ms sleep lets the re-shown window
        // repaint before it is brought forward and copied.
        User32.INSTANCE.ShowWindow(hwnd, 4);
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        User32.INSTANCE.SetForegroundWindow(hwnd);
        Robot robot = new Robot();

        // Window 위치와 크기를 가져오기 위해 User32 이용
        WinDef.RECT rect = new WinDef.RECT();
        // GetWindowRect gives the outer frame, so the Robot image includes the title bar, the
        // borders and anything on screen over that area.
        User32.INSTANCE.GetWindowRect(hwnd, rect);
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;

        // createScreenCapture throws IllegalArgumentException for a zero width or height. Only
        // AWTException is caught here, so that case reaches the caller.
        Rectangle windowRect = new Rectangle(rect.left, rect.top, width, height);
        BufferedImage bi = robot.createScreenCapture(windowRect);
        if (bi != null && bi.getWidth() > 0 && bi.getHeight() > 0) {
          log.trace("captureWindowRobot success : {}", windowTitle);
        }
        if (hwnd_now != null) {
          User32.INSTANCE.SetForegroundWindow(hwnd_now);
        }
        return bi;
      } else {
        log.trace("captureWindowRobot - Window not found: " + windowTitle);
      }
    } catch (AWTException e) {
      log.trace("captureWindowRobot exception", e);
    }
    log.warn("captureWindowRobot - failed");
    return null;
  }

  /**
   * GDI window capture
   * 
   * @param windowTitle - capture window
   * @return BufferedImage
   */
  public static BufferedImage captureWindowGdi(String windowTitle) {
    // Returns the client area as a TYPE_INT_RGB image, or null on any failure, with the reason
    // logged.
    BufferedImage bi = null;

    WinDef.HWND hWnd = User32.INSTANCE.FindWindow(null, windowTitle);
    if (hWnd == null) {
      log.warn("captureWindowGdi - Window not found: " + windowTitle);
      return null;
    }
    
    // Save the current placement
    WinUser.WINDOWPLACEMENT placement = new WinUser.WINDOWPLACEMENT();
    placement.length = placement.size();
    WinDef.BOOL result = User32Extra.INSTANCE.GetWindowPlacement(hWnd, placement);
    boolean hasPlacement = result.booleanValue();
    // Only a window that was minimized on entry is restored here and then minimized again in the
    // finally block.
    boolean wasMinimized = User32Extra.INSTANCE.IsIconic(hWnd);
    
    // Handle minimized window
    boolean needsRestore = false;
    if (wasMinimized) {
        if (hasPlacement && placement.showCmd == User32.SW_SHOWMAXIMIZED) {
            // Restore to maximized
            User32.INSTANCE.ShowWindow(hWnd, User32.SW_MAXIMIZE);
        } else {
            // Restore to normal size
            User32.INSTANCE.ShowWindow(hWnd, User32.SW_RESTORE);
        }
        needsRestore = true;
    }
    
    // Give a moment for the window to be restored
    if (needsRestore) {
        try {
            // Wait for the window to be properly drawn
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("captureWindowGdi - Sleep interrupted", e);
        }
    }
    
    WinDef.HDC hdcWindow = null;
    WinDef.HDC hdcMemDC = null;
    WinDef.HBITMAP hBitmap = null;
    WinNT.HANDLE hOld = null;

    try {
        // Get the DC for the window
        hdcWindow = User32.INSTANCE.GetDC(hWnd);
        if (hdcWindow == null) {
            log.warn("captureWindowGdi - Failed to get window DC");
            return null;
        }

        // Create a compatible DC
        hdcMemDC = GDI32.INSTANCE.CreateCompatibleDC(hdcWindow);
        if (hdcMemDC == null) {
            log.warn("captureWindowGdi - Failed to create compatible DC");
            return null;
        }

        // Get client rect
        WinDef.RECT bounds = new WinDef.RECT();
        if (!User32Extra.INSTANCE.GetClientRect(hWnd, bounds)) {
            log.warn("captureWindowGdi - Failed to get client rect");
            return null;
        }

        // A window that is still minimized reports a size of 0 and stops here.
        int width = bounds.right - bounds.left;
        int height = bounds.bottom - bounds.top;
        if (width <= 0 || height <= 0) {
            log.warn("captureWindowGdi - Invalid window size: " + width + "x" + height);
            return null;
        }

        // Create a compatible bitmap
        hBitmap = GDI32.INSTANCE.CreateCompatibleBitmap(hdcWindow, width, height);
        // The bitmap was created from the window DC so it takes that DC's colour format. A fresh
        // memory DC holds only a 1-by-1 monochrome bitmap.
        if (hBitmap == null) {
            log.warn("captureWindowGdi - Failed to create compatible bitmap");
            return null;
        }

        // Select the bitmap into the compatible DC
        hOld = GDI32.INSTANCE.SelectObject(hdcMemDC, hBitmap);
        
        // Try to use PrintWindow first (better for capturing windows that aren't visible)
        boolean success = User32.INSTANCE.PrintWindow(hWnd, hdcMemDC, 1); // PW_CLIENTONLY = 1
        
        // If PrintWindow fails, fall back to BitBlt
        if (!success) {
            log.trace("captureWindowGdi - PrintWindow failed, trying BitBlt");
            success = GDI32.INSTANCE.BitBlt(
                hdcMemDC, 0, 0, width, height,
                hdcWindow, 0, 0,
                GDI32.SRCCOPY);
        }
        
        if (success) {
            WinGDI.BITMAPINFO bmi = new WinGDI.BITMAPINFO();
            bmi.bmiHeader.biWidth = width;
            bmi.bmiHeader.biHeight = -height; // Negative for top-down
            bmi.bmiHeader.biPlanes = 1;
            // At 32 bits per pixel with BI_RGB, each row is width*4 bytes, already a multiple of
            // 4, so the buffer has no row padding. Example: 800x600 needs 1,920,000 bytes.
            bmi.bmiHeader.biBitCount = 32;
            bmi.bmiHeader.biCompression = WinGDI.BI_RGB;

            int bufferSize = width * height * 4;
            Memory buffer = new Memory(bufferSize);

            // The bitmap is selected out of the memory DC before its bits are read.
            GDI32.INSTANCE.SelectObject(hdcMemDC, hOld);
            // GetDIBits needs the bitmap not to be selected into any DC. Clearing hOld tells the
            // finally block that the original bitmap is already back.
            hOld = null;
            // Returns the number of scan lines copied, so 0 means nothing was read. All height
            // rows arrive in the top-down layout set in bmi.
            int dibResult = GDI32.INSTANCE.GetDIBits(
                hdcWindow, hBitmap, 0, height,
                buffer, bmi, WinGDI.DIB_RGB_COLORS);

            if (dibResult > 0) {
                bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                // On little-endian Windows each pixel's B, G, R and unused bytes read back as an
                // int 0xXXRRGGBB. For example, bytes 0x10 0x20 0x30 0x00 read as 0x00302010, which
                // is red 0x30, green 0x20 and blue 0x10. TYPE_INT_RGB ignores the top byte.
                bi.setRGB(0, 0, width, height, buffer.getIntArray(0, width * height), 0, width);
                log.trace("captureWindowGdi success");
            } else {
                log.warn("captureWindowGdi - GetDIBits failed");
            }
        } else {
            log.warn("captureWindowGdi - Both PrintWindow and BitBlt failed");
        }
    } catch (Exception e) {
        log.error("captureWindowGdi - Exception occurred", e);
    } finally {
        // Clean up resources
        if (hOld != null && hdcMemDC != null) {
            // Reached only when an exception or early return left the bitmap selected. A selected
            // bitmap cannot be deleted below.
            GDI32.INSTANCE.SelectObject(hdcMemDC, hOld);
        }
        if (hdcMemDC != null) {
            GDI32.INSTANCE.DeleteDC(hdcMemDC);
        }
        if (hBitmap != null) {
            GDI32.INSTANCE.DeleteObject(hBitmap);
        }
        if (hdcWindow != null) {
            User32.INSTANCE.ReleaseDC(hWnd, hdcWindow);
        }
        
        // Put the window back into its minimized state
        if (wasMinimized && needsRestore) {
            User32.INSTANCE.ShowWindow(hWnd, User32.SW_MINIMIZE);
        }
    }

    return bi;
}
}

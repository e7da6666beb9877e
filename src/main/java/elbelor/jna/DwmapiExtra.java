/*
 * JNA binding that loads dwmapi.dll into INSTANCE and exposes DwmFlush and DwmGetWindowAttribute,
 * which writes into a RECT whose byte size goes in cbAttribute.
 */
package elbelor.jna;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

public interface DwmapiExtra extends StdCallLibrary {
	public static DwmapiExtra INSTANCE = Native.load("dwmapi",  DwmapiExtra.class);
	public int DwmFlush();
	public int DwmGetWindowAttribute(WinDef.HWND hwnd, int dwAttribute, WinDef.RECT pvAttribute, int cbAttribute);
}

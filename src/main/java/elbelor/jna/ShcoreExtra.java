/*
 * JNA binding that loads shcore.dll into INSTANCE and exposes only SetProcessDpiAwareness.
 */
package elbelor.jna;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

public interface ShcoreExtra extends StdCallLibrary {
	public static ShcoreExtra INSTANCE = Native.load("shcore",  ShcoreExtra.class);
	int SetProcessDpiAwareness(int value);
}

/*
 * Extends the JNA User32 binding with more user32.dll functions and two special window handles.
 * INSTANCE loads the library with the default Win32 options, which map names and strings to the
 * wide-character API.
 */
package elbelor.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.win32.W32APIOptions;

public interface User32Extra extends User32 {
	/**
	 * -1 and -2 are the handles the Win32 API defines as HWND_TOPMOST and HWND_NOTOPMOST for
	 * z-order calls.
	 */
	HWND HWND_TOPMOST = new HWND(Pointer.createConstant(-1));
	HWND HWND_NOTOPMOST = new HWND(Pointer.createConstant(-2));
	User32Extra INSTANCE = Native.load("user32", User32Extra.class, W32APIOptions.DEFAULT_OPTIONS);
	HDC GetWindowDC(HWND hWnd);
	boolean GetClientRect(HWND hwnd, RECT rect);
	/* Enumerates all top-level windows on the screen, passing the HWND of each
	 * one to the application-defined callback function. */
	boolean EnumWindows(WNDENUMPROC callback, Pointer data );
	int GetWindowTextW(HWND hWnd, char[] lpString, int nMaxCount);
	boolean ShowWindow(HWND hWnd, int nCmdShow);
	boolean SetForegroundWindow(HWND hWnd);
	HWND SetActiveWindow(HWND hWnd);
	boolean FlashWindowEx(FLASHWINFO pwfi);
	/**
	 * Returns the JNA BOOL wrapper rather than boolean, so callers read it with booleanValue().
	 */
	BOOL GetWindowPlacement(HWND hWnd, WINDOWPLACEMENT lpwndpl);
	boolean SetProcessDpiAwarenessContext(BaseTSD.LONG_PTR dpiFlag);
	boolean IsIconic(HWND hWnd);
}

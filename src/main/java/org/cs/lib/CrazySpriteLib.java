/*
 * Declares the Java side of the native game engine: every method is a static native entry point
 * implemented in the csgame library, which the static initializer loads when the class is first
 * used. Callers drive setup, rendering, touch input, lifecycle, edit-box text and payment results
 * through these methods.
 */
package org.cs.lib;

import android.content.res.AssetManager;

public class CrazySpriteLib
{
	public static native int nativeGetPackFileAmount();
	public static native boolean nativeInit(int w, int h);
	public static native void nativeResize(int w, int h);
	public static native void nativeRender();
	public static native void nativeSetEditboxText(byte[] text);
	public static native boolean nativeCheckExitNoticeAvailable();
	public static native void nativePointerPressed(int x, int y, int pointerId);
	public static native void nativePointerDragged(int x, int y, int pointerId);
	public static native void nativePointerReleased(int x, int y, int pointerId);
	public static native void nativeOnBackKeyDown();
	public static native void nativePause();
	public static native void nativeResume();
	public static native boolean nativeCheckSafeFinish();
	public static native void nativeDone();
	public static native void nativeOnLoginComplete(String loginInfo) ;
	public static native void nativeNotifyPaySuccess(String code, String wml);
	public static native void nativeSetDefaultPath(String szPacketFile, String szPersistencePath, AssetManager assets);
	public static native void nativeSetPaths(String szSDCardPath);
	public static native void nativeSetPersistencePath(String szPersistencePath);
	public static native void nativeCancelUpdateApk();
	public static native void nativeGuiControlCancelFocus();
	public static native String nativeGetMessage();
	public static native void nativeSetUnzipPackProgress(float progress);
	public static native String nativeGetRoleInfoMessage();
	public static native void nativeSendGameEvent(String event, String data);
	public static native void nativeSendResult(String reuslt) ;
	public static native void nativeNotifyRepairComplete();
	/**
	 * Runs once at class initialization, before any of these methods can be called; if the library
	 * can't be loaded, the class fails to initialize and later uses of it fail too.
	 */
	static
	{
		System.loadLibrary("csgame");
	}
}

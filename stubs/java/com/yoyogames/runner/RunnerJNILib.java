// Stand-in for the GameMaker runtime's native bridge, which ships as native code with the game and
// is not in this repository. Each entry point only logs one line with its arguments under the tag
// "RunnerJNILib", so a run shows what reached the runtime.
package com.yoyogames.runner;

import android.util.Log;

public class RunnerJNILib
{
	public static boolean ms_loadLibraryFailed = false;

	private static void log(String name, Object... args)
	{
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args) line.append(' ').append(arg);
		Log.i("RunnerJNILib", line.toString());
	}

	public static void Init() { log("Init"); }

	public static void KeyEvent(int action, int keyCode, int unicode, int source, int deviceId)
	{
		log("KeyEvent", action, keyCode, unicode, source, deviceId);
	}

	public static void MouseMoveEvent(float x, float y) { log("MouseMoveEvent", x, y); }

	public static void MouseButtonEvent(int button, boolean down) { log("MouseButtonEvent", button, down); }

	public static void onGPKeyDown(int deviceId, int keyCode) { log("onGPKeyDown", deviceId, keyCode); }

	public static void onGPKeyUp(int deviceId, int keyCode) { log("onGPKeyUp", deviceId, keyCode); }

	public static void onGPNativeAxis(int deviceId, int axis, float value) { log("onGPNativeAxis", deviceId, axis, value); }

	public static void onGPNativeHat(int deviceId, int hat, int x, int y) { log("onGPNativeHat", deviceId, hat, x, y); }

	public static void onGPDeviceAdded(int deviceId, String name, String guid, int vendor, int product,
			int axes, int hats, int buttonMask)
	{
		log("onGPDeviceAdded", deviceId, name, guid, vendor, product, axes, hats, buttonMask);
	}
}

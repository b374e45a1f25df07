// Stand-in for the GameMaker runtime's gamepad handler, which ships with the runtime and is not in
// this repository. It hands a device's keys and joystick axes to the runtime under that device's id.
package com.company.game;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.yoyogames.runner.RunnerJNILib;

public class GamepadHandler_API19 extends GamepadHandler
{
	@Override
	public void HandleKeyEvent(int deviceId, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN) RunnerJNILib.onGPKeyDown(deviceId, event.getKeyCode());
		else if (event.getAction() == KeyEvent.ACTION_UP) RunnerJNILib.onGPKeyUp(deviceId, event.getKeyCode());
	}

	@Override
	public void HandleMotionEvent(MotionEvent event)
	{
		InputDevice device = event.getDevice();
		if (device == null) return;
		for (InputDevice.MotionRange range : device.getMotionRanges())
		{
			if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
				RunnerJNILib.onGPNativeAxis(event.getDeviceId(), range.getAxis(), event.getAxisValue(range.getAxis()));
		}
	}
}

// Stand-in for the GameMaker runtime's gamepad handler base, which ships with the runtime and is
// not in this repository.
package com.company.game;

import android.view.KeyEvent;
import android.view.MotionEvent;

public abstract class GamepadHandler
{
	public abstract void HandleKeyEvent(int deviceId, KeyEvent event);

	public abstract void HandleMotionEvent(MotionEvent event);
}

/*
 * Hosts the game: an OpenGL ES 2 surface drawn by DemoRenderer, with the touch overlay installed
 * over it. Key and generic motion events go first to ControllerBridge, and only if it doesn't
 * consume them do they go on to Gamepad and then the default dispatch. Pause and destroy pass on
 * to the overlay as well as the surface.
 */
package com.company.game;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valsavio.test.ControllerBridge;
import com.valsavio.test.TouchOverlay;

public class RunnerActivity extends Activity
{
	private GLSurfaceView surface;

	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);
		Gamepad.Initialise();
		surface = new GLSurfaceView(this);
		surface.setEGLContextClientVersion(2);
		surface.setRenderer(new DemoRenderer());
		setContentView(surface);
		// Installed after setContentView. The tests find the overlay as the content's second
		// child, after the surface.
		TouchOverlay.install(this);
		Gamepad.EnumerateDevices();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// An event that ControllerBridge consumes stops here, so Gamepad never sees it.
		if (ControllerBridge.dispatchKey(event)) return true;
		Gamepad.handleKeyEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		if (ControllerBridge.dispatchMotion(event)) return true;
		Gamepad.handleMotionEvent(event);
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		surface.onResume();
	}

	@Override
	protected void onPause()
	{
		TouchOverlay.pause();
		surface.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		TouchOverlay.destroy();
		super.onDestroy();
	}
}

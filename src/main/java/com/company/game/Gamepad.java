/*
 * Filters Android key and motion events down to gamepad-like sources and passes them to one shared
 * GamepadHandler, which Initialise creates; until Initialise runs, matching events are dropped.
 * Device enumeration goes to ControllerBridge, which registers a single virtual pad.
 */
package com.company.game;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valsavio.test.ControllerBridge;

public class Gamepad
{ 
	protected static GamepadHandler ms_GamepadHandler;
	
	public static void Initialise()
	{
	    ms_GamepadHandler = new GamepadHandler_API19();
	} 
	
	public static void handleKeyEvent(KeyEvent event)
	{
	    int deviceId = event.getDeviceId();
	    InputDevice dev = InputDevice.getDevice(deviceId);
	    
	    // we are interested in InputDevices that have buttons and joysticks
	    if (   ((dev!=null) && (deviceId >=0)) 
	    	&& (((dev.getSources() & InputDevice.SOURCE_GAMEPAD)     == InputDevice.SOURCE_GAMEPAD) 
	        || ((dev.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK)
	        || ((dev.getSources() & InputDevice.SOURCE_DPAD)        == InputDevice.SOURCE_DPAD)))
	    {
			// Each mask test above needs every bit of that source class, and the device id must be
			// non-negative.
			if ( ms_GamepadHandler != null )
	    	{
	    		ms_GamepadHandler.HandleKeyEvent(deviceId, event);
	    	}
	    }
	}
	
	public static void handleMotionEvent(MotionEvent event)
	{
    	int eventSource = event.getSource();
		// Compares the whole source value for equality, so an event whose source carries extra
		// bits beyond one of these three never reaches the handler.
		if ((eventSource == InputDevice.SOURCE_JOYSTICK)
	            || (eventSource == InputDevice.SOURCE_GAMEPAD)
	            || (eventSource == InputDevice.SOURCE_DPAD))
	        {
			if ( ms_GamepadHandler != null )
	    	{
	    		ms_GamepadHandler.HandleMotionEvent(event);
	    	}
		}    	      
	}

	/** Registers the stable virtual controller. */
	public static void EnumerateDevices()
	{
	    ControllerBridge.ensureVirtualPad();
	} 

}

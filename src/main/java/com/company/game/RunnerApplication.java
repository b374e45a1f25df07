/*
 * Application startup runs Diagnostics first, then initialises the native runner only if its
 * library loaded.
 */
package com.company.game;

import androidx.multidex.MultiDexApplication;

import com.yoyogames.runner.RunnerJNILib;
import com.valsavio.test.Diagnostics;

public class RunnerApplication extends MultiDexApplication
{ 
	@Override
    public void onCreate()
	{
        super.onCreate();
		Diagnostics.start(this);
		if (!RunnerJNILib.ms_loadLibraryFailed)
		{
			RunnerJNILib.Init();
		}
    }
}

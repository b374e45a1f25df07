/*
 * Restarts the application under Robolectric and checks what its start does. The last run's
 * diagnostics log is moved aside, and the runtime gets its Init call unless its native library
 * failed to load. Runtime calls are read back from the log through GameRun.
 */
package com.valsavio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.yoyogames.runner.RunnerJNILib;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  private static void restart(Application app) {
    // Diagnostics starts only once, through a static flag. Clearing it and the log lets onCreate
    // run its start again and shows only this start's calls.
    ReflectionHelpers.setStaticField(Diagnostics.class, "started", false);
    ShadowLog.clear();
    app.onCreate();
  }

  @Test public void startRotatesTheLastRunLogAndInitialisesTheRuntime() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File directory = new File(app.getFilesDir(), "diagnostics");
    directory.mkdirs();
    Files.write(new File(directory, "last-run.log").toPath(), "crash of the last run".getBytes());
    restart(app);
    assertEquals("crash of the last run", new String(Files.readAllBytes(new File(directory, "previous-run.log").toPath())));
    assertTrue(GameRun.runtime().contains("Init"));
  }

  @Test public void initIsSkippedWhenTheRuntimeLibraryFailedToLoad() {
    RunnerJNILib.ms_loadLibraryFailed = true;
    try {
      restart(RuntimeEnvironment.getApplication());
      assertFalse(GameRun.runtime().contains("Init"));
    } finally {
      // Reset in finally because the flag is static and would make later tests skip Init.
      RunnerJNILib.ms_loadLibraryFailed = false;
    }
  }
}

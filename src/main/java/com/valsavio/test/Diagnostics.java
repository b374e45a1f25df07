/*
 * Keeps a per-process diagnostic log and exports it on request. start rotates the last run's log
 * to previous-run.log, appends uncaught Java exceptions to last-run.log, and streams this
 * process's logcat into the same file on a daemon thread. share copies one of the two logs behind
 * a device header and offers it through a send chooser, with the played flag choosing which log.
 */
package com.valsavio.test;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public final class Diagnostics {
  private static File current;
  private static File previous;
  private static boolean started;
  static boolean played;

  public static synchronized void start(Context context) {
    // The started flag turns repeated calls, such as the one inside share, into no-ops, so the
    // rotation below cannot throw away the current run's log.
    if (started) return;
    started = true;
    File directory = new File(context.getFilesDir(), "diagnostics");
    directory.mkdirs();
    current = new File(directory, "last-run.log");
    previous = new File(directory, "previous-run.log");
    // The rotation happens before the handler and the reader thread exist, so everything they
    // append lands in a fresh last-run.log.
    if (current.isFile()) { previous.delete(); current.renameTo(previous); }

    final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
      try (PrintWriter writer = new PrintWriter(new FileWriter(current, true))) {
        writer.println("Java exception on " + thread.getName());
        error.printStackTrace(writer);
      } catch (IOException ignored) {}
      // Passing the error on after saving the trace keeps whatever the earlier default handler
      // did.
      if (original != null) original.uncaughtException(thread, error);
    });

    Thread logcat = new Thread(() -> {
      try {
        Process process = new ProcessBuilder("logcat", "--pid=" + android.os.Process.myPid(), "-v", "threadtime")
          .redirectErrorStream(true).start();
        try (InputStream input = process.getInputStream();
             FileOutputStream output = new FileOutputStream(current, true)) {
          byte[] buffer = new byte[4096];
          long written = 0;
          int count;
          while ((count = input.read(buffer)) > 0) {
            output.write(buffer, 0, count);
            output.flush();
            written += count;
            // Copying stops once 8 MiB (8,388,608 bytes) have been written; the check follows each
            // write, so this output can exceed that by less than one 4096-byte buffer.
            if (written >= 8L * 1024 * 1024) { process.destroy(); break; }
          }
        }
      } catch (IOException error) {
        Log.e("ZSAndroid", "Process log unavailable", error);
      }
    }, "ZS-process-log");
    logcat.setDaemon(true);
    logcat.start();

    Log.i("ZSAndroid", "Experimental 0.1.8; Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL);
  }

  public static void share(Activity activity) {
    try {
      start(activity);
      // A process that has not launched the game sends previous-run.log when it exists, which
      // holds the earlier run; once played is set, last-run.log is sent.
      File source = !played && previous != null && previous.isFile() ? previous : current;
      File output = new File(new File(activity.getCacheDir(), "shared-logs"), "zero-sievert-android.log.txt");
      output.getParentFile().mkdirs();
      try (FileOutputStream writer = new FileOutputStream(output)) {
        writer.write(("ZERO Sievert Android experimental 0.1.8\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL +
          "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n\n").getBytes("UTF-8"));
        if (source != null && source.isFile()) {
          try (FileInputStream reader = new FileInputStream(source)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) writer.write(buffer, 0, count);
          }
        }
      }
      // The authority is the package name plus .logs; getUriForFile throws if no matching
      // FileProvider is declared, and the catch below reports that.
      Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".logs", output);
      Intent intent = new Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, uri);
      intent.setClipData(ClipData.newRawUri("Registro", uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(Intent.createChooser(intent, "Compartir registro"));
    } catch (Exception error) {
      Log.e("ZSAndroid", "Log export failed", error);
      Toast.makeText(activity, "No se pudo compartir el registro: " + error.getMessage(), Toast.LENGTH_LONG).show();
    }
  }
}

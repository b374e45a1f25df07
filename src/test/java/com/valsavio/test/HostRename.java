/*
 * Gives Robolectric's Linux shadow a rename that moves the file on the host with java.nio,
 * replacing any existing target in one atomic move, so Os.rename works in tests.
 */
package com.valsavio.test;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** The host's part of Os.rename, which Robolectric's libcore leaves out. */
@Implements(value = Linux.class, minSdk = 26, isInAndroidSdk = false)
public class HostRename extends ShadowLinux {
  @Implementation public void rename(String from, String to) throws ErrnoException {
    try {
      Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException error) {
      // Any IOException, including a filesystem that can't move atomically, is reported as EIO
      // whatever its cause.
      throw new ErrnoException("rename", OsConstants.EIO);
    }
  }
}

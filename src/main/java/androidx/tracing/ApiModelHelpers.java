/*
 * Wraps constructors of Android media types and java.nio.file exceptions in static factories, one
 * call per instance; the three empty methods share no state.
 */
package androidx.tracing;

import android.app.Notification;
import android.media.session.MediaSessionManager;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.NoSuchFileException;

// Static factories for platform types, plus empty no-op hooks.
public final class ApiModelHelpers {
  public static Notification.DecoratedMediaCustomViewStyle newDecoratedMediaCustomViewStyle() {
    return new Notification.DecoratedMediaCustomViewStyle();
  }

  /**
   * Passes the arguments through unchanged, in the constructor's order of package name, pid, then
   * uid.
   */
  public static MediaSessionManager.RemoteUserInfo newRemoteUserInfo(
      String packageName, int pid, int uid) {
    return new MediaSessionManager.RemoteUserInfo(
       packageName,pid,uid);
  }

  public static FileSystemException newFileSystemException(String file){
    return new FileSystemException(file);
  }

  /**
   * Unlike the one-argument factory, this form also records a second path and a reason.
   */
  public static FileSystemException newFileSystemExceptionWithOther(String file, String other, String reason){
    return new FileSystemException(file,other,reason);
  }

  public static FileSystemLoopException newFileSystemLoopException(String file){
    return new FileSystemLoopException(file);
  }

  /**
   * NoSuchFileException extends FileSystemException, so handlers for the parent type also catch
   * this.
   */
  public static NoSuchFileException newNoSuchFileException(String file, String other, String reason){
    return new NoSuchFileException(file, other, reason);
  }

  /**
   * Empty body, so calling it has no effect.
   */
  public static void noOpFirst() {}

  public static void noOpSecond() {}

  public static void noOpThird() {}
}

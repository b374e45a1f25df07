/*
 * Checks that each file-system exception factory in ApiModelHelpers passes its arguments through.
 * A lone path becomes the message or the file, and path, other path and reason combine as "a -> b:
 * reason".
 */
package androidx.tracing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApiModelHelpersTest {
  @Test public void fileSystemFactoriesHandTheirArgumentsThrough() {
    assertEquals("a.txt", ApiModelHelpers.newFileSystemException("a.txt").getMessage());
    assertEquals("a.txt -> b.txt: busy", ApiModelHelpers.newFileSystemExceptionWithOther("a.txt", "b.txt", "busy").getMessage());
    assertEquals("loop", ApiModelHelpers.newFileSystemLoopException("loop").getFile());
    assertEquals("a.txt -> b.txt: gone", ApiModelHelpers.newNoSuchFileException("a.txt", "b.txt", "gone").getMessage());
  }
}

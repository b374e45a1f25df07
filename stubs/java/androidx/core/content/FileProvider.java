// Stand-in for androidx.core's FileProvider, whose AAR is not served here. It serves files under
// the cache directory, read-only, as content://authority/<path under the cache dir>.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
  public static Uri getUriForFile(Context context, String authority, File file) {
    try {
      String root = context.getCacheDir().getCanonicalPath() + File.separator;
      String path = file.getCanonicalPath();
      if (!path.startsWith(root)) throw new IllegalArgumentException("Not under the cache dir: " + file);
      return new Uri.Builder().scheme("content").authority(authority)
        .encodedPath(Uri.encode(path.substring(root.length()), "/")).build();
    } catch (IOException error) {
      throw new IllegalArgumentException(error);
    }
  }

  @Override public boolean onCreate() { return true; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getPath()),
      ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) { return null; }

  /**
   * Returns null here; the real FileProvider answers with a cursor holding the file's display name
   * and size.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  /**
   * Deletes nothing here; the real provider deletes the file.
   */
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}

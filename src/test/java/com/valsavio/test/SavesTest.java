package com.valsavio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavesTest {
  /** The document picker's side: files in one folder, named by the last path segment. */
  public static final class Documents extends ContentProvider {
    /**
     * Static because Robolectric creates the provider itself; open() points it at a fresh
     * temporary folder before the provider is registered.
     */
    static File folder;
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // Answers any projection with one row whose display name is the last path segment, so the
      // launcher sees the picked document's name.
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[] {uri.getLastPathSegment()});
      return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Opens with the requested mode, so export can write the file and import can read it.
      return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  private LauncherActivity launcher;
  private File save;

  @Before public void open() throws IOException {
    launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    Documents.folder = Files.createTempDirectory("documents").toFile();
    Robolectric.setupContentProvider(Documents.class, "documents");
    // The save the page lists, stored as save_shared_1.dat in the slot folder.
    save = new File(launcher.getFilesDir(), "slot/save_shared_1.dat");
    save.getParentFile().mkdirs();
    Files.write(save.toPath(), "one".getBytes());
    GameRun.click(launcher, "Ajustes");
    GameRun.click(launcher, "Partidas · Importar / exportar");
  }

  /** Answers the picker the launcher opened with this document. */
  private void pick(String document, String content) throws IOException {
    // Null content leaves the document uncreated, as for an export target that the launcher writes
    // itself.
    if (content != null) Files.write(new File(Documents.folder, document).toPath(), content.getBytes());
    // Takes the next activity started for a result and returns RESULT_OK with the document's URI.
    // It then idles so the launcher finishes its copy before the caller checks.
    Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
    shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents/" + document)));
    GameRun.idle(0);
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()));
  }

  @Test public void listedSaveExportsAndRestoresWithABackup() throws IOException {
    assertTrue(GameRun.find(launcher.getWindow().getDecorView(), "save_shared_1.dat") != null);
    GameRun.click(launcher, "Exportar");
    pick("exported.dat", null);
    assertEquals("one", read(new File(Documents.folder, "exported.dat")));
    assertEquals("Exportación completada", ShadowToast.getTextOfLatestToast());

    GameRun.click(launcher, "Restaurar");
    // Restore asks for confirmation before it opens the picker.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    GameRun.idle(0);
    pick("copy.dat", "two");
    assertEquals("two", read(save));
    // The old content, "one", is kept as the only backup, under a name ending in the save's own
    // name.
    File[] backups = new File(launcher.getFilesDir(), "zero-save-backups").listFiles();
    assertEquals(1, backups.length);
    assertTrue(backups[0].getName().endsWith("_save_shared_1.dat"));
    assertEquals("one", read(backups[0]));
  }

  @Test public void importGoesIntoTheSlotFolderAndOtherNamesAreRefused() throws IOException {
    GameRun.click(launcher, "+ Importar partida");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    pick("backup_3_save_shared_2.dat", "imported");
    // The stored name drops the backup_3_ prefix that the picked document carries.
    assertEquals("imported", read(new File(save.getParentFile(), "save_shared_2.dat")));

    GameRun.click(launcher, "+ Importar partida");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    pick("notes.txt", "not a save");
    // A name that does not fit a save is refused with an error dialog, and no slot file is
    // written.
    assertEquals("Error de archivo", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    assertTrue(!new File(save.getParentFile(), "save_shared_3.dat").exists());
  }
}

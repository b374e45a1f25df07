/*
 * Drives the launcher activity under Robolectric by clicking on-screen labels through the GameRun
 * helpers, then checks the views shown, the intents started, dialogs, toasts, the clipboard and
 * the values written to the zero_modern_hud preferences. Each test gets a fresh, resumed launcher
 * from open(). The prefs field points at the same preferences file, so a test can seed values
 * before clicking and read back what a click stored. The last test reads the shared log through a
 * content provider that it registers itself.
 */
package com.valsavio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.net.Uri;
import android.view.InputDevice;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  private LauncherActivity launcher;
  private SharedPreferences prefs;

  @Before public void open() {
    // setup() takes the activity through create, start and resume, so its views exist before the
    // first click.
    launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    prefs = launcher.getSharedPreferences("zero_modern_hud", Context.MODE_PRIVATE);
  }

  private boolean shown(String text) {
    // True when GameRun.find locates the text in the current window's view tree, and false when it
    // gives null.
    return GameRun.find(launcher.getWindow().getDecorView(), text) != null;
  }

  private AlertDialog dialog() {
    // Takes the most recent dialog of any kind, so the cast fails if that dialog is not an
    // AlertDialog.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private void positive() {
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idles after the click so that work the click posts has run before the caller checks
    // preferences, toasts or the clipboard.
    GameRun.idle(0);
  }

  @Test public void fourTabsAndPlayStartsTheGameScreen() {
    for (String tab : new String[] {"Inicio", "Controles", "Ajustes", "Logs"}) assertTrue(tab, shown(tab));
    GameRun.click(launcher, "▶  Jugar");
    Intent started = shadowOf(launcher).getNextStartedActivity();
    assertEquals("com.company.game.RunnerActivity", started.getComponent().getClassName());
    assertTrue(Diagnostics.played);
  }

  @Test public void everyTabAndSubPageOpens() {
    GameRun.click(launcher, "Controles");
    assertTrue(shown("Mantener controles táctiles siempre visibles"));
    GameRun.click(launcher, "Controles táctiles · Editor");
    assertEquals(ControlsActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    GameRun.click(launcher, "Logs");
    assertTrue(shown("Compartir registro"));
    // Each pair holds a settings sub-page title and a label that only that page shows.
    String[][] pages = {
      {"Partidas · Importar / exportar", "Partidas guardadas"},
      {"Pantalla y gráficos", "Nativo (experimental)"},
      {"API gráfica y compatibilidad", "ANGLE / Vulkan"},
      {"Rendimiento y frecuencia", "Frecuencia de pantalla"},
      {"Animaciones y vibración", "Respuesta táctil"},
      {"Mando físico", "Actualizar detección de mando"}};
    for (String[] page : pages) {
      // Every sub-page is entered from the Ajustes tab, so the loop selects that tab again before
      // each title.
      GameRun.click(launcher, "Ajustes");
      GameRun.click(launcher, page[0]);
      assertTrue(page[1], shown(page[1]));
    }
    GameRun.click(launcher, "Ajustes");
    GameRun.click(launcher, "Idioma · Español / English");
    assertEquals("Idioma de la aplicación", shadowOf(dialog()).getTitle());
  }

  @Test public void englishRelabelsTheLauncher() {
    GameRun.click(launcher, "Ajustes");
    GameRun.click(launcher, "Idioma · Español / English");
    // Item 1 of the language list switches the launcher to English, and every label checked after
    // it is the English one.
    shadowOf(dialog()).clickOnItem(1);
    GameRun.idle(0);
    assertTrue(shown("Settings"));
    GameRun.click(launcher, "Home");
    assertTrue(shown("▶  Play"));
    assertTrue(shown("Refresh controller detection"));
  }

  @Test public void helpDialog() {
    GameRun.click(launcher, "Controles y ayuda");
    assertEquals("Controles de mando", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }

  @Test public void hapticStrengthIsStoredAndMarked() {
    GameRun.click(launcher, "Ajustes");
    GameRun.click(launcher, "Animaciones y vibración");
    GameRun.click(launcher, "Fuerte");
    assertEquals(2, prefs.getInt("haptic_strength", 0));
    // The selected strength carries the check-mark prefix, and the other option checked here does
    // not.
    assertTrue(shown("✓  Fuerte"));
    assertNull(GameRun.find(launcher.getWindow().getDecorView(), "✓  Suave"));
  }

  @Test public void refreshShowsTheConnectedControllers() {
    GameRun.click(launcher, "Actualizar detección de mando");
    assertEquals("Sin mando físico conectado", ShadowToast.getTextOfLatestToast());
    // Registers a gamepad with id 5 after the first refresh, so the same button, reached this time
    // from the Controles tab, reports the device name instead of the no-controller text.
    GameRun.device(5, "Mando de prueba", 0x045e, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
    GameRun.click(launcher, "Controles");
    GameRun.click(launcher, "Actualizar detección de mando");
    assertEquals("Mando de prueba", ShadowToast.getTextOfLatestToast());
  }

  @Test public void graphicsPage() {
    prefs.edit().putString("last_game_gl_renderer", "ANGLE (Vulkan 1.3)")
      .putString("last_game_gl_backend", "Vulkan (ANGLE)").apply();
    GameRun.click(launcher, "Ajustes");
    GameRun.click(launcher, "API gráfica y compatibilidad");
    // The renderer and backend come from the seeded preferences; vendor and version were not
    // seeded, so their lines end empty.
    assertTrue(GameRun.find(launcher.getWindow().getDecorView(), "Vulkan (ANGLE)\nGL_RENDERER: ANGLE (Vulkan 1.3)\nGL_VENDOR: \nGL_VERSION: ") != null);

    GameRun.click(launcher, "Abrir opciones de desarrollador de Android");
    assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());

    GameRun.click(launcher, "Instrucciones de prueba ANGLE (ADB)");
    positive();
    ClipboardManager clipboard = launcher.getSystemService(ClipboardManager.class);
    assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
      .startsWith("adb shell settings put global angle_gl_driver_selection_pkgs com.company.game\n"));
    assertEquals("Copiado", ShadowToast.getTextOfLatestToast());

    GameRun.click(launcher, "Probar GPU y controlador EGL");
    // The EGL result dialog does not appear as soon as the button is clicked, so the test polls up
    // to 50 times, 20 ms apart, about one second in all, idling the looper each round.
    for (int i = 0; i < 50 && !"Resultado de prueba EGL".equals(shadowOf(dialog()).getTitle()); i++) {
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
      GameRun.idle(0);
    }
    assertEquals("Resultado de prueba EGL", shadowOf(dialog()).getTitle());
    assertTrue(shadowOf(dialog()).getMessage().toString().contains("OpenGL ES: "));

    GameRun.click(launcher, "Modo seguro gráfico");
    positive();
    assertEquals("original", prefs.getString("screen_mode", ""));
    assertEquals(540, prefs.getInt("render_height", 0));
    assertEquals(60, prefs.getInt("refresh_target", 0));
    assertEquals("Modo seguro guardado", ShadowToast.getTextOfLatestToast());
  }

  @Test public void highRefreshCountsOnlyWithTheExperimentalFlag() {
    // A stored 90 without the experimental flag still shows 60 Hz as selected; choosing 120 Hz and
    // confirming sets the flag and moves the mark.
    prefs.edit().putInt("refresh_target", 90).apply();
    GameRun.click(launcher, "Ajustes");
    GameRun.click(launcher, "Rendimiento y frecuencia");
    assertTrue(shown("✓  60 Hz · recomendado"));
    GameRun.click(launcher, "120 Hz · experimental");
    positive();
    assertTrue(prefs.getBoolean("experimental_high_refresh", false));
    assertTrue(shown("✓  120 Hz · experimental"));
  }

  /**
   * Clicks share, unwraps the stream Uri from the chooser's inner intent and reads its whole
   * content as UTF-8 through the content resolver, which needs a provider registered for the log
   * authority.
   */
  private String shared() throws Exception {
    GameRun.click(launcher, "Compartir registro");
    Intent chooser = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Uri uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertTrue(uri.toString().startsWith("content://com.company.game.logs/shared-logs/"));
    try (InputStream input = launcher.getContentResolver().openInputStream(uri)) {
      return new String(input.readAllBytes(), "UTF-8");
    }
  }

  @Test public void shareLogSendsThePreviousRunUntilPlayThenThisRun() throws Exception {
    File directory = new File(launcher.getFilesDir(), "diagnostics");
    directory.mkdirs();
    Files.write(new File(directory, "last-run.log").toPath(), "previous run".getBytes());
    // Diagnostics keeps this state in static fields, so clearing started and played lets start()
    // run again as on a first launch.
    ReflectionHelpers.setStaticField(Diagnostics.class, "started", false);
    Diagnostics.played = false;
    Diagnostics.start(launcher);
    // Overwritten after start(). The log shared before Play still ends with the earlier text
    // although the file now holds the new one, and after Play it ends with the new one.
    Files.write(new File(directory, "last-run.log").toPath(), "this run".getBytes());
    Robolectric.setupContentProvider(FileProvider.class, "com.company.game.logs");

    String log = shared();
    assertTrue(log, log.contains("\nDevice: ") && log.endsWith("previous run"));
    GameRun.click(launcher, "▶  Jugar");
    assertTrue(shared().endsWith("this run"));
  }
}

/*
 * Builds the launcher screen in code as a scrolling column of labels and buttons. The buttons
 * start the game, open control customisation, refresh the connected controller names, show help
 * and share the diagnostic log. Diagnostics start before any view is built, the controller label
 * is refreshed on resume, and ModernHud receives the finished layout and any activity results.
 */
package com.valsavio.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.avm.r7.s;

public final class LauncherActivity extends Activity {
  private TextView status;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    s.g(this);
    // Starting diagnostics early in onCreate means errors during setup already reach the log;
    // later calls to start do nothing.
    Diagnostics.start(this);
    ScrollView scroll = new ScrollView(this);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setBackgroundColor(0xff11181f);
    scroll.addView(content);
    // 24 dp converted to pixels: at a density of 2.0 this is 48 px.
    int margin = (int) (24 * getResources().getDisplayMetrics().density);
    content.setPadding(margin, margin, margin, margin);
    scroll.setOnApplyWindowInsetsListener((view, inset) -> {
      // Padding is recomputed from the fixed margin on each callback instead of being added to the
      // current padding, so repeated inset changes never make it grow.
      content.setPadding(
        margin + inset.getSystemWindowInsetLeft(),
        margin + inset.getSystemWindowInsetTop(),
        margin + inset.getSystemWindowInsetRight(),
        margin + inset.getSystemWindowInsetBottom());
      return inset;
    });

    label(content, "ZERO SIEVERT", 32, 0xffffffff);
    label(content, "Android · 0.1.7 experimental", 16, 0xffb5d1c8);
    label(content, "Dos palancas, cruceta y botones de mando. Juega con los controles táctiles o conecta un mando Bluetooth / USB.", 16, 0xffcccccc);
    button(content, "Jugar", view -> {
      // Setting played before launch makes a later share send this run's log rather than the
      // previous one.
      Diagnostics.played = true;
      Intent intent = new Intent();
      // The game activity is named by a string, so the name is only checked when the button is
      // pressed.
      intent.setClassName(this, "com.company.game.RunnerActivity");
      startActivity(intent);
    });
    button(content, "Personalizar controles", view -> startActivity(new Intent(this, ControlsActivity.class)));
    status = label(content, ControllerBridge.connectedNames(), 14, 0xff80d6c0);
    button(content, "Actualizar detección de mando", view -> {
      status.setText(ControllerBridge.connectedNames());
      // The decorated launcher hides this label, so the names are also shown as a Toast.
      Toast.makeText(this, status.getText(), Toast.LENGTH_SHORT).show();
    });
    button(content, "Controles y ayuda", view -> new AlertDialog.Builder(this)
      .setTitle("Controles de mando")
      .setMessage(
        "Los controles táctiles funcionan como un mando: palanca izquierda, palanca derecha, cruceta, ABXY, L1/L2/R1/R2, L3/R3, Vista y Menú.\n\n" +
        "Puedes moverlos, cambiar su tamaño, opacidad y visibilidad en Personalizar controles.\n\n" +
        "Conecta un mando Bluetooth desde Ajustes de Android o por USB. La app lo detecta al iniciar y al conectarlo.\n\n" +
        "Dentro del juego, el engranaje abre los ajustes y el registro. También puedes tocar y arrastrar directamente en los menús. Las acciones de cada botón corresponden a la configuración de mando del juego.")
      .setPositiveButton("Entendido", null)
      .show());
    button(content, "Compartir registro", view -> Diagnostics.share(this));
    label(content, "El juego se abre en horizontal. La configuración y las partidas se conservan al actualizar esta app.", 14, 0xffcccccc);
    setContentView(scroll);
    ModernHud.decorateLauncher(this);
  }

  @Override protected void onResume() {
    super.onResume();
    // Refreshing here picks up controllers that were connected while another screen was in front.
    if (status != null) status.setText(ControllerBridge.connectedNames());
  }

  private TextView label(LinearLayout parent, String text, int size, int color) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    // These paddings are raw pixels, unlike the density-scaled margin, and the text size is read
    // as sp.
    view.setPadding(0, 8, 0, 18);
    parent.addView(view);
    return view;
  }

  private void button(LinearLayout parent, String text, View.OnClickListener action) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    button.setOnClickListener(action);
    parent.addView(button);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results are forwarded after the base class handles them, so ModernHud sees every request
    // code that comes back to this screen.
    ModernHud.activityResult(this, requestCode, resultCode, data);
  }
}

package com.company.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valsavio.test.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the Android host here, and prints the texts of the visible
 * launcher. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void launcher() {
    LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    System.out.println("Application: " + activity.getApplication().getClass().getName());
    print(activity.getWindow().getDecorView());
  }

  private static void print(View view) {
    if (!view.isShown()) return;
    if (view instanceof TextView) {
      String text = ((TextView) view).getText().toString().trim();
      if (!text.isEmpty()) System.out.println((view.isClickable() ? "[" + text + "]" : text));
    }
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}

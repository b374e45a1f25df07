// Stand-in for an obfuscated outside library that the launcher calls first. Nothing in the code
// tells what it does, so g(Activity) does nothing.
package io.avm.r7;

import android.app.Activity;

public final class s {
  public static void g(Activity activity) {
  }
}

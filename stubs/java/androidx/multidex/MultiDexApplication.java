// Stand-in for androidx.multidex's MultiDexApplication, whose AAR is not served here: a plain
// Application, since the JVM needs no extra dex files.
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}

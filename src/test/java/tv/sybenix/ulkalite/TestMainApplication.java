/*
 * Runs MainApplication's start-up under Robolectric after pointing nativeLibraryDir at a lib
 * folder under the app's data directory, since SoLoader.init reads that path.
 */
package tv.sybenix.ulkalite;

import java.io.File;

/**
 * The app as Robolectric hosts it. Android gives every app a native library folder, which
 * SoLoader.init reads; Robolectric leaves it unset, so this host names an (empty) one first.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = new File(getApplicationInfo().dataDir, "lib").getPath();
        super.onCreate();
    }
}

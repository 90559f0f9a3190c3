/*
 * Sets up the process before any screen opens. onCreate readies native library loading and
 * Firebase. The single ReactNativeHost kept here gives React Native the JS entry module, the
 * Hermes engine and the package list from which every native module and view manager is created.
 */
package tv.sybenix.ulkalite;

import android.app.Application;

import com.facebook.hermes.reactexecutor.HermesExecutorFactory;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.github.kevinejohn.keyevent.KeyEventPackage;
import com.google.firebase.FirebaseApp;

import java.util.Arrays;
import java.util.List;

/**
 * Hosts React Native: the JS bundle runs on Hermes and reaches the app's native modules and the
 * "ExoPlayer" view through the packages listed here.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // The dev menu and loading the bundle from a dev server are on only in debug builds;
            // release builds run the bundled JS.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // MainReactPackage brings the core modules; the other three add the video player view,
            // key event forwarding and the app's own modules.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new VideoPlayerPackage(),
                    new KeyEventPackage(),
                    new UlkaLitePackage());
        }

        @Override
        protected String getJSMainModuleName() {
            // Names the bundle's entry module, resolved from the JS project root.
            return "index";
        }

        @Override
        protected JavaScriptExecutorFactory getJavaScriptExecutorFactory() {
            return new HermesExecutorFactory();
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader has to be ready before React Native loads its native libraries; false turns off
        // native exopackage loading.
        SoLoader.init(this, false);
        // Reads the project settings in res/values/firebase.xml; FirebaseModule's token calls need it.
        FirebaseApp.initializeApp(this);
    }
}

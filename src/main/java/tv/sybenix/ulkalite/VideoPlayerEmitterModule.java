/*
 * Relays the view manager's local broadcasts to JavaScript: each "video-player" intent's integer
 * "state" extra is emitted as a device event named "state" from the module named
 * VideoPlayerEmitter. The receiver is registered in the constructor and unregistered in
 * invalidate, so it listens for the module's whole lifetime.
 */
package tv.sybenix.ulkalite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class VideoPlayerEmitterModule extends ReactContextBaseJavaModule {

    private ReactContext mReactContext;

    private LocalBroadcastReceiver mLocalBroadcastReceiver;

    public VideoPlayerEmitterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mLocalBroadcastReceiver = new LocalBroadcastReceiver();
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(mLocalBroadcastReceiver, new IntentFilter("video-player"));
    }

    @Override
    public String getName() {
        return "VideoPlayerEmitter";
    }    

    @Override
    public void invalidate() {
        // Must use the same LocalBroadcastManager instance and receiver object that the
        // constructor registered.
        LocalBroadcastManager.getInstance(mReactContext).unregisterReceiver(mLocalBroadcastReceiver);
    }

    public class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra is forwarded as -1.
            int state = intent.getIntExtra("state", -1);
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter = mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
            emitter.emit("state", state);
        }
    }
}

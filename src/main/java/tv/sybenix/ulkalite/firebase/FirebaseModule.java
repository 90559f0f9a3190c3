/*
 * Bridges a React Native app to Firebase Cloud Messaging and to five floating overlay services:
 * fingerprint, channel fingerprint, on-screen display, lock and block. JavaScript calls the
 * @ReactMethod entries to read the push token, check or request the draw-over-apps permission, and
 * start, stop or clear each service's stored preferences. Push-driven work arrives through two
 * local broadcast receivers registered in the constructor. One forwards new tokens to JS. The
 * other dispatches typed payloads, which either restart or stop an overlay service, emit a JS
 * event, or both. invalidate must run to unregister both receivers when the React context goes
 * away.
 */
package tv.sybenix.ulkalite.firebase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import tv.sybenix.ulkalite.FloatingBlockService;
import tv.sybenix.ulkalite.FloatingChannelFingerPrintService;
import tv.sybenix.ulkalite.FloatingFingerPrintService;
import tv.sybenix.ulkalite.FloatingLockService;
import tv.sybenix.ulkalite.FloatingOnScreenDisplayService;

public class FirebaseModule extends ReactContextBaseJavaModule {

    private static final String TAG = "FIREBASE";
    /**
     * Request code passed to startActivityForResult by requestPermission and checkPermission, and
     * matched in the activity listener to tell their results apart from other activities' results.
     */
    private static final int DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE = 1222;
    /**
     * Both receivers are kept as fields so invalidate can unregister the same instances;
     * mReactContext is kept for emitting JS events and for toasts from the receivers.
     */
    private LocalBroadcastReceiver mLocalBroadcastReceiver;
    private BroadcastReceiver mTokenReceiver;
    private ReactContext mReactContext;

    /**
     * Shows a toast with the outcome when the settings screen opened for the overlay permission
     * returns; it grants nothing itself.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Only results carrying this module's request code are handled here; any other request
            // code goes to the base listener.
            if (requestCode == DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getCurrentActivity(), "Draw over other apps permission granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getCurrentActivity(), "Draw over other apps permission denied", Toast.LENGTH_SHORT).show();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    };

    @Override
    public String getName() {
        // JavaScript reaches this module under this name in NativeModules, so renaming it breaks
        // every JS caller.
        return "Firebase";
    }

    /**
     * The activity listener is registered before either receiver, so a permission result can be
     * handled as soon as the module exists.
     */
    public FirebaseModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        reactContext.addActivityEventListener(mActivityEventListener);
        mLocalBroadcastReceiver = new LocalBroadcastReceiver();
        // Payloads sent on the "firebase-service-intents" action are routed by their "type" extra
        // in LocalBroadcastReceiver.
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(mLocalBroadcastReceiver,
                new IntentFilter("firebase-service-intents"));
        // A new push token from FirebaseMessaging.onNewToken goes to JS under its extra's name.
        mTokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("fb", intent.getStringExtra("fb"));
            }
        };
        // Registered on a separate "firebase" action, so token updates never pass through the
        // typed dispatcher.
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(mTokenReceiver, new IntentFilter("firebase"));
    }

    /** Both receivers go with the module when React destroys or reloads its context. */
    @Override
    public void invalidate() {
        LocalBroadcastManager.getInstance(mReactContext).unregisterReceiver(mLocalBroadcastReceiver);
        LocalBroadcastManager.getInstance(mReactContext).unregisterReceiver(mTokenReceiver);
    }

    @ReactMethod
    public void checkOverlayPermission(Promise promise) {
        // Overlay permission is checked only from Android 6.0 (API 23), because earlier versions
        // grant it at install; the promise resolves with the string "Success" or "Failure", never
        // a boolean, and is never rejected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getReactApplicationContext())) {
            promise.resolve("Failure");
        } else {
            promise.resolve("Success");
        }
    }

    @ReactMethod
    public void requestPermission(Promise promise) {
        // Without a foreground activity no settings screen can be opened, so the call is rejected
        // rather than resolved.
        if (getCurrentActivity() == null) {
            promise.reject("rejected", "no activity");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getReactApplicationContext())) {
             try {
                   Toast.makeText(mReactContext, "Overlay permission denied. Please enable.", Toast.LENGTH_SHORT).show();
                   // This opens the general settings screen, not the per-app overlay screen, so
                   // the user must navigate from there. The permission is not held yet.
                   Intent intent = new Intent(Settings.ACTION_SETTINGS);
                   getCurrentActivity().startActivityForResult(intent, DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE);
                   // Resolves "Failure" as soon as the settings screen is launched, without
                   // waiting for the user, so JS must call checkOverlayPermission again to learn
                   // the final state.
                   promise.resolve("Failure");
             } catch (ActivityNotFoundException e) {
                   Toast.makeText(mReactContext, "No interface to open", Toast.LENGTH_SHORT).show();
                   e.printStackTrace();
                   // The promise is rejected too when no activity can handle the settings intent.
                   promise.reject("rejected", "permission denied");
             }
         } else {
          // Reached when the permission is already held or the device is below API 23.
          promise.resolve("Success");
        }
    }

    @ReactMethod
    public void getFirebaseToken(Promise promise) {
        // The token arrives asynchronously; the promise settles only inside the completion
        // listener, with "error" on failure and the token string on success.
        FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    promise.reject("error", "failed");
                    return;
                } else {
                    // Get new FCM registration token
                    String token = task.getResult();

                    // Log
                    Log.d(TAG, token);
                    promise.resolve(token);
                }
            }
        });
    }

    @ReactMethod
    public void fpStartService(String name, Promise promise) {
        // The permission check only prompts the user and never blocks, so the service below is
        // started whether or not overlays are allowed.
        checkPermission();
        try {
            Intent intent1 = new Intent();
            intent1.setClass(getReactApplicationContext(), FloatingFingerPrintService.class);
            // The channel fingerprint service is stopped too, so starting a fingerprint from here
            // leaves only the plain fingerprint overlay running.
            getReactApplicationContext().stopService(intent1);
            Intent intent3 = new Intent();
            intent3.setClass(getReactApplicationContext(), FloatingChannelFingerPrintService.class);
            getReactApplicationContext().stopService(intent3);
            Intent intent2 = new Intent();
            intent2.setClass(getReactApplicationContext(), FloatingFingerPrintService.class);
            intent2.putExtra("name", name);
            // Stopping first and then starting means the service is created anew with the new
            // "name" extra, instead of only receiving another start command on a running instance.
            getReactApplicationContext().startService(intent2);
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void fpStopService(Promise promise) {
        // stopService does not throw when the service isn't running, so the promise resolves
        // "Success" even if nothing was stopped.
        try {
            Intent intent1 = new Intent();
            intent1.setClass(getReactApplicationContext(), FloatingFingerPrintService.class);
            getReactApplicationContext().stopService(intent1);
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void fpClearService(Promise promise) {
        try {
            // apply() clears the in-memory values at once and
            // writes to disk in the background, so the promise can resolve before the file is
            // written.
            SharedPreferences.Editor prefsEditor = getReactApplicationContext().getSharedPreferences("ULKA_FP", Context.MODE_PRIVATE).edit();
            // clear() empties every key in the ULKA_FP file, not just the ones this module wrote.
            prefsEditor.clear();
            prefsEditor.apply();
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void cfpStartService(int name, Promise promise) {
        // The service starts only after a channel fingerprint string has been stored under "cfp"
        // in ULKA_CFP; cfpClearService removes it, so later calls reject until it is stored again.
        SharedPreferences cfpprefs = mReactContext.getSharedPreferences("ULKA_CFP", Context.MODE_PRIVATE);
        String cfp = cfpprefs.getString("cfp", null);
        if (cfp != null) {
            checkPermission();
            try {
                Intent intent1 = new Intent();
                intent1.setClass(getReactApplicationContext(), FloatingChannelFingerPrintService.class);
                getReactApplicationContext().stopService(intent1);
                Intent intent2 = new Intent();
                intent2.setClass(getReactApplicationContext(), FloatingChannelFingerPrintService.class);
                // Unlike the other start methods, this "name" extra is an int, so the service must
                // read it as an int extra.
                intent2.putExtra("name", name);
                getReactApplicationContext().startService(intent2);
            } catch (Exception e) {
                promise.reject(e);
                return;
            }
            promise.resolve("Success");
        } else {
            // The rejection code "cfp" lets JS tell a missing stored fingerprint apart from a
            // service start failure.
            promise.reject("cfp", "no channel fingerprint available");
        }
    }

    @ReactMethod
    public void cfpStopService(Promise promise) {
        try {
            Intent intent1 = new Intent();
            intent1.setClass(getReactApplicationContext(), FloatingChannelFingerPrintService.class);
            getReactApplicationContext().stopService(intent1);
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void cfpClearService(Promise promise) {
        try {
            // Clears the same ULKA_CFP file that cfpStartService reads, so after this call
            // cfpStartService rejects.
            SharedPreferences.Editor prefsEditor = getReactApplicationContext().getSharedPreferences("ULKA_CFP", Context.MODE_PRIVATE).edit();
            prefsEditor.clear();
            prefsEditor.apply();
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void osdStartService(String name, Promise promise) {
        // Follows the same check, stop, start pattern as fpStartService, but touches only the
        // on-screen display service.
        checkPermission();
        try {
            Intent intent1 = new Intent();
            intent1.setClass(getReactApplicationContext(), FloatingOnScreenDisplayService.class);
            getReactApplicationContext().stopService(intent1);
            Intent intent2 = new Intent();
            intent2.setClass(getReactApplicationContext(), FloatingOnScreenDisplayService.class);
            intent2.putExtra("name", name);
            getReactApplicationContext().startService(intent2);
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void osdStopService(Promise promise) {
        try {
            Intent intent1 = new Intent();
            intent1.setClass(getReactApplicationContext(), FloatingOnScreenDisplayService.class);
            getReactApplicationContext().stopService(intent1);
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void osdClearService(Promise promise) {
        try {
            SharedPreferences.Editor prefsEditor = getReactApplicationContext().getSharedPreferences("ULKA_OSD", Context.MODE_PRIVATE).edit();
            prefsEditor.clear();
            prefsEditor.apply();
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void lockStartService(String name, Promise promise) {
        // The lock overlay is restarted with the given "name" extra; accountRefresh starts the
        // same service from a push payload.
        checkPermission();
        try {
            Intent intent1 = new Intent();
            intent1.setClass(getReactApplicationContext(), FloatingLockService.class);
            getReactApplicationContext().stopService(intent1);
            Intent intent2 = new Intent();
            intent2.setClass(getReactApplicationContext(), FloatingLockService.class);
            intent2.putExtra("name", name);
            getReactApplicationContext().startService(intent2);
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void lockStopService(Promise promise) {
        try {
            Intent intent1 = new Intent();
            intent1.setClass(getReactApplicationContext(), FloatingLockService.class);
            getReactApplicationContext().stopService(intent1);
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void lockClearService(Promise promise) {
        try {
            // Each overlay family has its own preferences file, so clearing ULKA_LOCK leaves the
            // fingerprint, OSD and block settings untouched.
            SharedPreferences.Editor prefsEditor = getReactApplicationContext().getSharedPreferences("ULKA_LOCK", Context.MODE_PRIVATE).edit();
            prefsEditor.clear();
            prefsEditor.apply();
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void blockStartService(String name, Promise promise) {
        // Starts the block overlay regardless of any "is_blocked" flag; only the push path in
        // block() reads that flag.
        checkPermission();
        try {
            Intent intent1 = new Intent();
            intent1.setClass(getReactApplicationContext(), FloatingBlockService.class);
            getReactApplicationContext().stopService(intent1);
            Intent intent2 = new Intent();
            intent2.setClass(getReactApplicationContext(), FloatingBlockService.class);
            intent2.putExtra("name", name);
            getReactApplicationContext().startService(intent2);
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void blockStopService(Promise promise) {
        try {
            Intent intent1 = new Intent();
            intent1.setClass(getReactApplicationContext(), FloatingBlockService.class);
            getReactApplicationContext().stopService(intent1);
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @ReactMethod
    public void blockClearService(Promise promise) {
        try {
            SharedPreferences.Editor prefsEditor = getReactApplicationContext().getSharedPreferences("ULKA_BLOCK", Context.MODE_PRIVATE).edit();
            prefsEditor.clear();
            prefsEditor.apply();
        } catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    /**
     * Shared prompt used before starting overlays: it shows a toast and opens settings when the
     * permission is missing, but returns nothing, so callers carry on either way.
     */
    private void checkPermission() {
        // With no foreground activity, for example when a push arrives while the app is in the
        // background, the prompt is skipped silently.
        if (getCurrentActivity() == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getReactApplicationContext())) {
            try {
                Toast.makeText(mReactContext, "Overlay permission denied. Please enable.", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                getCurrentActivity().startActivityForResult(intent, DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mReactContext, "No interface to open", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the "type" and "data" string extras and hands "data", still a raw JSON string, to one
     * handler per type; a null type or an unlisted type is ignored.
     */
    public class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            String dataJsonString = intent.getStringExtra("data");

            if (type != null) {
                switch (type) {
                    case "CFP":
                        channelFingerPrintStart(dataJsonString);
                        break;
                    case "FP":
                        fingerPrintStart(dataJsonString);
                        break;
                    case "LOGOUT":
                        logout(dataJsonString);
                        break;
                    case "OTA":
                        ota(dataJsonString);
                        break;
                    case "REFRESH_PACKAGES":
                        refreshPackages(dataJsonString);
                        break;
                    case "BLOCK":
                        block(dataJsonString);
                        break;
                    case "OSD":
                        onScreenDisplay(dataJsonString);
                        break;
                    case "ACCOUNT_REFRESH":
                        accountRefresh(dataJsonString);
                        break;
                }
            }
        }
    }

    /**
     * Same sequence as fpStartService, but driven by a push: the JSON payload itself becomes the
     * "name" extra, the application context is used, and failures are only printed because there
     * is no promise to reject.
     */
    private void fingerPrintStart(String dataJsonString) {
        checkPermission();
        try {
            Intent intent1 = new Intent();
            intent1.setClass(mReactContext.getApplicationContext(), FloatingFingerPrintService.class);
            mReactContext.getApplicationContext().stopService(intent1);
            Intent intent3 = new Intent();
            intent3.setClass(mReactContext.getApplicationContext(), FloatingChannelFingerPrintService.class);
            mReactContext.getApplicationContext().stopService(intent3);
            Intent intent2 = new Intent();
            intent2.setClass(mReactContext.getApplicationContext(), FloatingFingerPrintService.class);
            intent2.putExtra("name", dataJsonString);
            mReactContext.getApplicationContext().startService(intent2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Push-driven twin of osdStartService, passing the raw payload to the service as its "name"
     * extra.
     */
    private void onScreenDisplay(String dataJsonString) {
        checkPermission();
        try {
            Intent intent1 = new Intent();
            intent1.setClass(mReactContext.getApplicationContext(), FloatingOnScreenDisplayService.class);
            mReactContext.getApplicationContext().stopService(intent1);
            Intent intent2 = new Intent();
            intent2.setClass(mReactContext.getApplicationContext(), FloatingOnScreenDisplayService.class);
            intent2.putExtra("name", dataJsonString);
            mReactContext.getApplicationContext().startService(intent2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only notifies JS; no service is started here, so a channel fingerprint push takes effect
     * only if JS responds, for example by calling cfpStartService.
     */
    private void channelFingerPrintStart(String dataJsonString) {
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("cfp", dataJsonString);
    }

    private void refreshPackages(String dataJsonString) {
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("refresh-packages", dataJsonString);
    }

    private void ota(String dataJsonString) {
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("ota", dataJsonString);
    }

    private void logout(String dataJsonString) {
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("logout", dataJsonString);
    }

    /**
     * Handles a block push. For example, {"is_blocked":1} stops and restarts FloatingBlockService
     * with the whole JSON as its extra, and {"is_blocked":0} only stops it.
     */
    private void block(String dataJsonString) {
        checkPermission();

        try {
            JSONObject jsonObject = new JSONObject(dataJsonString);
            // If the payload does not parse or lacks "is_blocked", an exception is thrown and
            // caught below, so the service is left as it was.
            int blockFlag = jsonObject.getInt("is_blocked");
            if (blockFlag == 1) {
                Intent intent1 = new Intent();
                intent1.setClass(mReactContext.getApplicationContext(), FloatingBlockService.class);
                mReactContext.getApplicationContext().stopService(intent1);
                Intent intent2 = new Intent();
                intent2.setClass(mReactContext.getApplicationContext(), FloatingBlockService.class);
                intent2.putExtra("name", dataJsonString);
                mReactContext.getApplicationContext().startService(intent2);
            } else {
                Intent intent1 = new Intent();
                intent1.setClass(mReactContext.getApplicationContext(), FloatingBlockService.class);
                mReactContext.getApplicationContext().stopService(intent1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The event is emitted after the try block, so JS receives "block" even when parsing
        // failed and no service changed.
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("block", dataJsonString);
    }

    /**
     * Handles an account refresh push the same way block() handles blocking, using "account_lock"
     * and the lock service.
     */
    private void accountRefresh(String dataJsonString) {
        checkPermission();
        try {
            JSONObject jsonObject = new JSONObject(dataJsonString);
            // A value of 1 restarts the lock overlay with the payload; any other integer only
            // stops it, and a missing key leaves the service untouched.
            int lockFlag = jsonObject.getInt("account_lock");
            if (lockFlag == 1) {
                Intent intent1 = new Intent();
                intent1.setClass(mReactContext.getApplicationContext(), FloatingLockService.class);
                mReactContext.getApplicationContext().stopService(intent1);
                Intent intent2 = new Intent();
                intent2.setClass(mReactContext.getApplicationContext(), FloatingLockService.class);
                intent2.putExtra("name", dataJsonString);
                mReactContext.getApplicationContext().startService(intent2);
            } else {
                Intent intent1 = new Intent();
                intent1.setClass(mReactContext.getApplicationContext(), FloatingLockService.class);
                mReactContext.getApplicationContext().stopService(intent1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // As in block(), JS gets "account-refresh" with the raw payload whatever happened to the
        // lock service above.
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("account-refresh", dataJsonString);
    }
}

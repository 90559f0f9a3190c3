/*
 * Exposes reminder storage to React Native JavaScript under the module name "Reminders". Reminders
 * sit in the "ULKA_REMINDERS" preferences, keyed by a string of epoch milliseconds, and
 * FloatingReminderService polls them; adding one may start that service. The module also relays
 * the service's in-process "reminder-emitter" broadcasts to JavaScript as "reminder" events,
 * registering its receiver on construction and removing it in invalidate.
 */
package tv.sybenix.ulkalite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FloatingReminderModule extends ReactContextBaseJavaModule  {
    /**
     * Static, so each new module instance overwrites it with its own context.
     */
    private static ReactApplicationContext reactContext;
    private final LocalBroadcastReceiver mLocalBroadcastReceiver = new LocalBroadcastReceiver();

    FloatingReminderModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        LocalBroadcastManager.getInstance(context).registerReceiver(mLocalBroadcastReceiver, new IntentFilter("reminder-emitter"));
    }

    /** The receiver goes with the module when React destroys or reloads its context. */
    @Override
    public void invalidate() {
        LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(mLocalBroadcastReceiver);
    }

    /**
     * Hands each due reminder that FloatingReminderService broadcasts on to JavaScript as "reminder".
     */
    public class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("reminder", intent.getStringExtra("reminder"));
        }
    }

    @ReactMethod
    public void addReminder(String key, String value, Promise promise){
        System.out.println(key);
        SharedPreferences sharedpreferences = getReactApplicationContext().getSharedPreferences("ULKA_REMINDERS", Context.MODE_PRIVATE);
        String existing = sharedpreferences.getString(key,  null);
        if(existing == null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(key, value);
            editor.apply();

            // Check completed reminder and remove them
            Set<String> keys = sharedpreferences.getAll().keySet();
            System.out.println("CHECKING  COMPLETED REMINDERS");
            for(String completedKey: keys){
                if(Long.parseLong(completedKey) < System.currentTimeMillis()) {
                    // remove element
                    editor.remove(completedKey);
                    editor.apply();
                }
            }
            // Fewer than two entries means this is the only pending reminder, and only then is the
            // poller started from here.
            if(sharedpreferences.getAll().size() < 2) {
                startService();
            }
            promise.resolve(key);
        }
        else {
            promise.reject("conflict", existing);
        }
    }

    @ReactMethod
    public void conflictReminder(String key, String value, Promise promise){
        SharedPreferences sharedpreferences = getReactApplicationContext().getSharedPreferences("ULKA_REMINDERS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, value);
        editor.apply();
        if(sharedpreferences.getAll().size() < 2) {
            startService();
        }
        promise.resolve(key);
    }

    @ReactMethod
    public void getReminders(Promise promise) {
        SharedPreferences sharedpreferences = getReactApplicationContext().getSharedPreferences("ULKA_REMINDERS", Context.MODE_PRIVATE);
        Map<String, ?> reminders = sharedpreferences.getAll();
        ArrayList<String> rems = new ArrayList<String>();

        Set<String> keys = reminders.keySet();
        List<String> listKeys = new ArrayList<>(keys);
        Collections.sort(listKeys);
        for(String k: listKeys){
            rems.add(sharedpreferences.getString(k, null));
        }
        promise.resolve(rems.toString());
    }

    public void startService() {
        // Any exception from starting the service is caught and dropped, so a failed start gives
        // no sign.
        try {
            Intent frIntent = new Intent();
            frIntent.setClass(getReactApplicationContext(),FloatingReminderService.class);
            getReactApplicationContext().startService(frIntent);
        } catch (Exception e) {

        }
    }

    @ReactMethod
    public void stopService(Promise promise) {
       try{
            Intent frIntent = new Intent();
            frIntent.setClass(getReactApplicationContext(),FloatingReminderService.class);
            getReactApplicationContext().stopService(frIntent);
       }
       catch (Exception e) {
           promise.reject(e);
           return;
       }
        promise.resolve("Success");
    }

    @ReactMethod
    public void clearService(Promise promise) {
        try {
            SharedPreferences sharedpreferences = getReactApplicationContext().getSharedPreferences("ULKA_REMINDERS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.clear();
            editor.apply();
        }
        catch (Exception e) {
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    @Override
    public String getName() {
        return "Reminders";
    }
}

/*
 * Shows a full-screen overlay reporting the device as locked, with a "BOX:" line made from
 * UtilsConstants.getMacAddress(), whenever the JSON payload's "account_lock" is set.
 * onStartCommand caches each new payload under "lock" in the "ULKA_LOCK" preferences and passes it
 * to initLock; a sticky restart with no intent replays the cache. An unlocking payload clears the
 * cache and stops the service, and onDestroy removes the overlay and clears the cache.
 */
package tv.sybenix.ulkalite;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingLockService extends Service {
    private WindowManager mWindowManager;
    private View accountLockView;
    private Point szWindow = new Point();
    /**
     * Mirrors the last "account_lock" value read; set before the overlay is added or the service
     * stops.
     */
    private boolean isLocked;
    SharedPreferences sharedpreferences;
    private TextView statusText,box;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager =(WindowManager) getSystemService(WINDOW_SERVICE);
        getWindowManagerDefaultDisplay();
    }

    // "account_lock" may arrive either as a boolean or as an int flag
    private void initLock(String jsonString){
        try{
            JSONObject value = new JSONObject(jsonString);
            // value.get throws JSONException when "account_lock" is absent, so such a payload
            // changes nothing.
            if ( value.get("account_lock") instanceof Boolean) {
                isLocked = value.getBoolean("account_lock");
                // Locking leaves the payload cached so a restart redraws the overlay; unlocking
                // clears it so nothing is replayed.
                if(isLocked){addFloatingWidgetView();} else{
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.clear();
                    editor.apply();
                    stopSelf();
                }
            } else{
                // Only the value 1 locks; 0 or any other number unlocks.
                if(value.getInt("account_lock")==1){
                    isLocked=true;
                    addFloatingWidgetView();
                }else{
                    isLocked=false;
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.clear();
                    editor.apply();
                    stopSelf();
                }
            }
        }catch (JSONException err){
            err.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each payload overwrites the cached one, so only the latest lock state survives a
        // restart.
        sharedpreferences = getSharedPreferences("ULKA_LOCK", Context.MODE_PRIVATE);
        if(intent!=null&&intent.getExtras()!=null&&intent.getExtras().getString("name")!=null){
            String jsonString=intent.getExtras().getString("name");
            SharedPreferences.Editor editor=sharedpreferences.edit();
            editor.putString("lock",jsonString);
            editor.apply();
            initLock(jsonString);
        }else{
            String cacheString = sharedpreferences.getString("lock",null);
            if(cacheString!=null){
                initLock(cacheString);
            }
        }
        // START_STICKY brings the service back after it is killed, arriving with a null intent
        // that selects the cache branch.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The cache is cleared only when an overlay was shown, since the unlock path in initLock
        // has already cleared it.
        if(mWindowManager!=null && accountLockView!=null){
            mWindowManager.removeView(accountLockView);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.clear();
            editor.apply();
        }
        super.onDestroy();
    }
    private void addFloatingWidgetView(){
        // A repeated lock replaces the overlay already shown.
        if(accountLockView!=null){
            mWindowManager.removeView(accountLockView);
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        accountLockView=inflater.inflate(R.layout.account_lock_view,null);
        statusText = accountLockView.findViewById(R.id.status_text);
        box = accountLockView.findViewById(R.id.box);
        String macAddress = UtilsConstants.getMacAddress();
        box.setText(String.format("BOX: %s",macAddress));
        int layoutType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // MATCH_PARENT in both directions makes the overlay cover the whole screen; it stays
        // non-focusable, so key input still reaches windows beneath it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        mWindowManager.addView(accountLockView, params);
        accountLockView.setVisibility(View.VISIBLE);
    }

    private void getWindowManagerDefaultDisplay() {
        // Fills szWindow with the display size, reading width and height one at a time before API
        // 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            mWindowManager.getDefaultDisplay().getSize(szWindow);
        } else {
            int w = mWindowManager.getDefaultDisplay().getWidth();
            int h = mWindowManager.getDefaultDisplay().getHeight();
            szWindow.set(w, h);
        }
    }



}

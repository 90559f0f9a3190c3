/*
 * Polls the "ULKA_REMINDERS" preferences every second on a Timer thread and fires the earliest
 * reminder once it is within two minutes of now. A fired value is broadcast in-process on
 * "reminder-emitter", where FloatingReminderModule forwards it to JavaScript, and its key is
 * removed. Reminders more than two minutes overdue are dropped unfired, and an empty store stops
 * the service.
 */
package tv.sybenix.ulkalite;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FloatingReminderService extends Service {
    SharedPreferences sharedpreferences;
    /**
     * Static, so a later start, even on a new instance, can cancel the timer left by an earlier
     * one.
     */
    private static Timer timer;
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedpreferences = getSharedPreferences("ULKA_REMINDERS", Context.MODE_PRIVATE);
        // A repeated start replaces the polling timer instead of adding one.
        if(timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TickTask(), new Date(), 1000);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if(timer != null) {
            if(sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.clear();
                editor.apply();
            }
            timer.cancel();
            timer.purge();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class TickTask extends TimerTask {
        /**
         * Handles at most one reminder per tick, always the one with the smallest key.
         */
        public void run() {
            Map<String, ?> allEntries = sharedpreferences.getAll();

            if(allEntries.size() == 0) {
                // stopSelf leads to onDestroy, which cancels this timer.
                stopSelf();
            }
            else {
                // Keys are timestamps; handle the earliest reminder first
                Set<String> keys = allEntries.keySet();
                List<String> listKeys = new ArrayList<>(keys);
                Collections.sort(listKeys);

                String firstKey = listKeys.get(0);
                long remTime = Long.parseLong(firstKey);
                System.out.println(remTime);
                System.out.println(System.currentTimeMillis());
                // The window reaches two minutes each side of now: a key 90000 ms ahead fires on
                // this tick, while one 130000 ms ahead waits for a later tick to bring it inside.
                if(Math.abs(remTime - System.currentTimeMillis()) < 120 * 1000) {
                    String remDetail = sharedpreferences.getString(firstKey, null);
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(
                            getApplicationContext());
                    Intent intent = new Intent("reminder-emitter");
                    intent.putExtra("reminder", remDetail);
                    broadcaster.sendBroadcast(intent);

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.remove(firstKey);
                    editor.apply();
                }
                else {
                    // Only past keys outside the window are dropped; future ones stay and are
                    // checked again one second later.
                    if(remTime < System.currentTimeMillis()) {
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.remove(firstKey);
                        editor.apply();
                    }
                }
            }
        }
    }
}

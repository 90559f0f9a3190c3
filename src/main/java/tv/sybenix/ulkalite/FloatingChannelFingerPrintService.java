/*
 * Shows a watermark text overlay for a channel on a per-second schedule taken from a JSON message
 * saved under "cfp" in the ULKA_CFP preferences. onStartCommand reads a channel id, and initCfp
 * parses the message. If that channel is listed, initCfp builds a show/hide timeline, adds a
 * hidden overlay and starts a one-second ticker. Each tick looks its persisted counter up in the
 * timeline and posts show or hide to viewHandler. When the counter leaves the timeline or endTime
 * passes, the tick clears the preferences, sends lock false and stops the service.
 */
package tv.sybenix.ulkalite;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service class that pop up a Channel Fingerprint (Watermark)
 */

public class FloatingChannelFingerPrintService extends Service {

    // Variable to store layout reference
    private WindowManager mWindowManager;
    private TextView fpTextView;
    private WindowManager.LayoutParams params;
    /**
     * Epoch milliseconds parsed from endTime; ticks stop once the clock passes it.
     */
    private long endTime;
    private JSONArray channels;
    SharedPreferences sharedpreferences;
    /**
     * When 1, the key-lock broadcast goes out as true while this fingerprint applies.
     */
    private int lock;

    // Data of the Channel Fingerprint from SharedPreferences
    private int duration;
    private int interval;
    private int showTimes;
    private String content;
    private String backgroundColor;
    private int backgroundAlpha;
    private String fontColor;
    private int fontAlpha;
    private int fontSize;
    private int positionType;
    private int displayType;  // 0: String, otherwise Base64
    private int posX;
    private int posY;

    private Point szWindow = new Point();

    private ArrayList<TimePoint> timePoints = new ArrayList<>();

    // Scheduler for launching a Timer Task
    private ScheduledFuture<?> timeScheduler;
    /**
     * Having a single thread means ticks never overlap. Once cancelScheduler shuts it down, this
     * instance cannot schedule the timer again.
     */
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /* Convert Duration and Interval into TimePoint for later check */
    private void prepareTimeLine() {
        //prepare Duration and Interval
        int i = 0;
        // Ticks count from 1. With duration 5, interval 10 and showTimes 2 the windows are: show
        // 1–5, hide 6–15, show 16–20, hide 21–30. Tick 31 matches nothing, so the timer stops;
        // showTimes 0 stops it at the first tick.
        while (i < showTimes) {

            TimePoint showStartPoint = new TimePoint();
            showStartPoint.type = 0; //show
            showStartPoint.start = 1 + i * (duration + interval);
            showStartPoint.end = duration + i * (duration + interval);

            timePoints.add(showStartPoint);

            TimePoint showEndPoint = new TimePoint();
            showEndPoint.type = 1; //hide
            showEndPoint.start = 1 + duration + i * (duration + interval);
            showEndPoint.end = duration + interval + i * (duration + interval);

            timePoints.add(showEndPoint);

            i++;
        }
    }

    /**
     * Type 0 shows and 1 hides; start and end are inclusive tick counts.
     */
    private class TimePoint {
        int type;
        int start;
        int end;
    }

    private class TickTask extends TimerTask {
        public void run() {

            // The counter is kept in preferences rather than a field, and initCfp never resets it,
            // so a replacing fingerprint continues from the current count.
            long cfpRanTime = sharedpreferences.getLong("cfpRanTime", 1);
            System.out.println("TIMER RUNNING: " + cfpRanTime);

            TimePoint t = findTimePointInTimePoints(cfpRanTime);
            // This runs on the scheduler thread, so view changes are posted to viewHandler instead
            // of being made here.
            if (t != null && endTime > System.currentTimeMillis()){
                if (t.type == 0){
                    viewHandler.sendEmptyMessage(1);
                } else {
                    viewHandler.sendEmptyMessage(0);
                }

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putLong("cfpRanTime", cfpRanTime + 1);
                editor.apply();

            } else {
                System.out.println("TIMER KILLED");
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // Clearing also removes the saved "cfp" message, so later starts for any channel
                // have nothing to show.
                editor.clear();
                editor.apply();
                setLock(false);
                cancelScheduler();
                FloatingChannelFingerPrintService.this.stopSelf();
            }
        }
    }

    /**
     * LocalBroadcastManager delivers this "lock-emitter" intent only to receivers inside this
     * app's process.
     */
    private void setLock(boolean status){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent localIntent = new Intent("lock-emitter");
        localIntent.putExtra("lock", status);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns the first window that contains the tick; the windows are contiguous and don't
     * overlap, so at most one matches.
     */
    private TimePoint findTimePointInTimePoints(long cfpRanTime){
        for (int i = 0; i < timePoints.size(); i++){
            TimePoint t = timePoints.get(i);
            if (t.start <= cfpRanTime && t.end >= cfpRanTime){
                return t;
            }
        }
        return null;
    }

    /**
     * The no-argument constructor binds this handler to the looper of the thread that creates the
     * service, so view updates run there.
     */
    public Handler viewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // When Shuffle Position
            if (positionType == 2){
                params.x = new Random().nextInt(szWindow.x + 1);
                params.y = new Random().nextInt(szWindow.y + 1);
                mWindowManager.updateViewLayout(fpTextView, params);
                fpTextView.setVisibility(View.GONE);
            }

            switch (msg.what) {
                // Hide text
                case 0:
                    fpTextView.setVisibility(View.INVISIBLE);
                    break;
                // Show text
                case 1:
                    fpTextView.setVisibility(View.VISIBLE);
                    break;
                // Hide text
                default:
                    fpTextView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    private void initCfp(String dataMessage, final int channel){

        try {
            JSONObject fp = new JSONObject(dataMessage);
            // Every key is required. A missing one throws, the exception is logged below, and the
            // running overlay and timer stay, though the fields read so far already hold the new
            // values.
            duration = fp.getInt("duration");
            interval = fp.getInt("interval");
            showTimes = fp.getInt("showtimes");

            content = fp.getString("content");
            backgroundColor = fp.getString("backgroundColor");
            backgroundAlpha = fp.getInt("backgroundAlpha");
            fontColor = fp.getString("fontColor");
            fontAlpha = fp.getInt("fontAlpha");
            fontSize = fp.getInt("fontSize");
            positionType = fp.getInt("positionType");
            displayType = fp.getInt("displayType");
            posX = fp.getInt("posx");
            posY = fp.getInt("posy");
            lock = fp.getInt("lock");

            String fptime = fp.getString("endTime");
            // Parsed in the device's default time zone; an unparsable endTime returns before any
            // overlay or lock change is made.
            DateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date result = null;
            try {
                result = simple.parse(fptime);
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
            endTime = result.getTime();

            String cString = fp.getString("channels");
            System.out.println(cString);

            // "channels" is a string that holds a JSON array, so it is parsed a second time.
            channels = new JSONArray(cString);
            System.out.println(channels);

            ArrayList<Integer> channelIds = new ArrayList<Integer>();
            for (int i = 0; i < channels.length(); i++){
                channelIds.add(channels.getInt(i));
            }

            if (channelIds.contains(channel)){
                // A fingerprint already running for another channel is replaced, not doubled.
                if (timeScheduler != null) timeScheduler.cancel(false);
                // Clearing first matters because prepareTimeLine appends, so otherwise old and new
                // windows would mix.
                timePoints.clear();
                // The old view must leave the window manager before addFloatingWidgetView
                // overwrites the field, or it would stay on screen with no reference to it.
                if (fpTextView != null) mWindowManager.removeView(fpTextView);
                prepareTimeLine();
                addFloatingWidgetView();
                startTimer();
            } else {
                // onDestroy removes any overlay still shown for an earlier channel.
                FloatingChannelFingerPrintService.this.stopSelf();
            }

            // Only a fingerprint that shows locks the keys.
            if (lock == 1 && channelIds.contains(channel)){
                setLock(true);
            } else {
                setLock(false);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startTimer() {
        // The first tick runs immediately, then one runs every second.
        this.timeScheduler = this.scheduler.scheduleAtFixedRate(new TickTask(), 0, 1, TimeUnit.SECONDS);
    }

    /* On Start Command */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        sharedpreferences = getSharedPreferences("ULKA_CFP", Context.MODE_PRIVATE);

        // A missing extra or channel 0 is ignored, so a sticky restart with a null intent leaves
        // the service idle.
        if (intent != null && intent.getExtras() != null &&
                intent.getExtras().getInt("name", 0) != 0){

            int channel = intent.getExtras().getInt("name", 0);
            String dataMessage = sharedpreferences.getString("cfp", null);

            if (dataMessage != null){
                initCfp(dataMessage, channel);
            }
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        getWindowManagerDefaultDisplay();
    }

    private void cancelScheduler(){

        if (timeScheduler != null){
            if (!timeScheduler.isCancelled()){
                timeScheduler.cancel(true);
            }
        }

        if (scheduler != null){
            if (!scheduler.isShutdown()){
                scheduler.shutdown();
            }
        }

    }

    @Override
    public void onDestroy() {

        // The lock is released on every destroy, even when the message's lock flag was 0.
        if (mWindowManager != null && fpTextView != null) mWindowManager.removeView(fpTextView);
        setLock(false);
        cancelScheduler();
        // Drops pending show/hide messages so none reaches the view after it has been removed.
        viewHandler.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    private int getTextAlpha(){
        // The alpha settings are transparency percentages: 0 gives 255 (opaque), 100 gives 0, and
        // 40 gives 255 - 10200/100 = 153.
        return  255 - (fontAlpha * 255 / 100);
    }

    private int getTextBackgroundAlpha(){
        return  255 - (backgroundAlpha * 255 / 100);
    }

    /* Inflate Floating View into Window Manager */
    private void addFloatingWidgetView() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        fpTextView = (TextView) inflater.inflate(R.layout.fp, null);

        if (displayType != 0){
            // Base64.DEFAULT wraps long output and ends it with a newline, and getBytes uses the
            // platform charset.
            fpTextView.setText(Base64.encodeToString(content.getBytes(), Base64.DEFAULT));
        } else {
            fpTextView.setText(content);
        }

        fpTextView.setTextSize(fontSize);
        // Colors arrive as hex digits without the '#', such as FF0000.
        fpTextView.setBackgroundColor(Color.parseColor("#" + backgroundColor));
        fpTextView.setTextColor(Color.parseColor("#" + fontColor));
        // Keeps the parsed color but replaces its alpha; the background drawable's alpha is set
        // the same way on the next line.
        fpTextView.setTextColor(fpTextView.getTextColors().withAlpha(getTextAlpha()));
        fpTextView.getBackground().setAlpha(getTextBackgroundAlpha());

        final int layoutType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;

        // Type 0 uses a fixed offset of 100,100, type 1 the message's posx/posy, and type 2 a
        // random point within the screen size read in onCreate. Any other value leaves x and y at
        // 0.
        switch (positionType){
            case 0:
                params.x = 100;
                params.y = 100;
                break;
            case 1:
                params.x = posX;
                params.y = posY;
                break;
            case 2:
                params.x = new Random().nextInt(szWindow.x + 1);
                params.y = new Random().nextInt(szWindow.y + 1);
                break;
        }

        mWindowManager.addView(fpTextView, params);
        fpTextView.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    private void getWindowManagerDefaultDisplay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            mWindowManager.getDefaultDisplay().getSize(szWindow);
        } else {
            int w = mWindowManager.getDefaultDisplay().getWidth();
            int h = mWindowManager.getDefaultDisplay().getHeight();
            szWindow.set(w, h);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}

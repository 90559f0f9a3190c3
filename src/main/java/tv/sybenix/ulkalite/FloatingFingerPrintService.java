/*
 * Shows a floating text overlay on a timed schedule read from a JSON payload, advancing one tick
 * per second until the schedule or an end time runs out. onStartCommand caches the payload in the
 * "ULKA_FP" preferences and passes it to initFp, which parses the fields, builds alternating show
 * and hide periods, adds the view hidden and starts the timer. Each tick reads its count from
 * "fpRanTime", finds the matching period and posts a message to viewHandler, then saves the next
 * count so a restart resumes there. When no period matches or endTime has passed, the cache is
 * cleared, an unlock broadcast goes out and the service stops.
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

import androidx.annotation.Nullable;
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

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingFingerPrintService extends Service {
    private WindowManager                                           mWindowManager;
    private TextView                                                fpTextView;
    /**
     * Filled by prepareTimeLine in time order and searched by findTimePointInTimePoints; cleared
     * before each new payload is loaded.
     */
    private ArrayList<TimePoint>                                    timePoints = new ArrayList<TimePoint>();
    SharedPreferences                                               sharedpreferences;
    /**
     * Screen size in pixels, set in onCreate and used as the range for random placement.
     */
    private  Point szWindow = new Point();
    private WindowManager.LayoutParams params;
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
    private int displayType;
    private int posX;
    private int posY;
    private int lock;
    /**
     * Epoch milliseconds past which ticks stop, parsed from the payload's "endTime".
     */
    private long endTime;
    /**
     * Handle of the running one-second task, kept so a new payload or shutdown can cancel it.
     */
    private ScheduledFuture<?> timeScheduler;
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One inclusive range of tick numbers, start to end; type 0 means the text is shown and 1
     * means it is hidden.
     */
    private class TimePoint {
        int start;
        int end;
        int type;
    }

    /**
     * Runs once per second on the scheduler thread, and each run is one tick of the timeline. View
     * changes go through viewHandler because the overlay may only be touched on the main thread.
     */
    private class TickTask extends TimerTask {
        @Override
        public void run() {
            // A missing count reads as 1, so a freshly cleared cache begins at the first tick.
            long fpRanTime = sharedpreferences.getLong("fpRanTime",1);
            TimePoint tp=findTimePointInTimePoints(fpRanTime);
            // Either test failing ends the run, whether the last period has passed or the wall
            // clock is beyond endTime.
            if(tp!=null&&endTime>System.currentTimeMillis()){
                if(tp.type==0){
                    viewHandler.sendEmptyMessage(1);
                }else{
                    viewHandler.sendEmptyMessage(0);
                }
                // apply writes asynchronously; the saved count is what a sticky restart resumes
                // from.
                SharedPreferences.Editor editor=sharedpreferences.edit();
                editor.putLong("fpRanTime",fpRanTime+1);
                editor.apply();
            }else{
                SharedPreferences.Editor editor=sharedpreferences.edit();
                // Clearing also drops the cached payload, so a later restart with no intent finds
                // nothing to replay.
                editor.clear();
                editor.apply();
                setLock(false);
                cancelScheduler();
                stopSelf();
            }
        }
    }

    // Each cycle: a visible window of `duration` seconds followed by a hidden window of `interval` seconds
    private void prepareTimeLine(){
        // Example with duration 5, interval 10, showTimes 2: shown 1 to 5, hidden 6 to 15, shown
        // 16 to 20, hidden 21 to 30; at tick 31 no period matches and the tick task stops the
        // service.
        for(int i=0;i<showTimes;i++){
            TimePoint tpStart = new TimePoint();
            tpStart.type=0;
            tpStart.start = duration*i+i*interval+1;
            tpStart.end=duration*i+i*interval+duration;
            timePoints.add(tpStart);

            TimePoint tpEnd=new TimePoint();
            tpEnd.type=1;
            tpEnd.start=duration*i+i*interval+duration+1;
            tpEnd.end=duration*i+i*interval+duration+interval;
            timePoints.add(tpEnd);
        }
    }

    private void startTimer(){
    // No initial delay, then one run per second on the single scheduler thread.
    timeScheduler=scheduler.scheduleAtFixedRate(new TickTask(),0,1, TimeUnit.SECONDS);
    }

    /**
     * Linear scan returning the first period whose inclusive range contains t, or null when none
     * does.
     */
    private TimePoint findTimePointInTimePoints(long t){
        TimePoint tp=null;
        for(int i=0;i<timePoints.size();i++){
            TimePoint ttp=timePoints.get(i);
            if(ttp.start<=t&&ttp.end>=t){
                tp=ttp;
                break;
            }
        }
        return tp;
    }

    /**
     * Sends a local "lock-emitter" broadcast with boolean extra "lock", which receivers in the
     * same app can use to follow the lock state.
     */
    private void setLock(boolean b){
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .sendBroadcast(
                        new Intent("lock-emitter")
                                .putExtra("lock",
                                        b
                                )
                );
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The window manager must be ready before the display size is read and before any overlay
        // is added.
        mWindowManager =(WindowManager) getSystemService(WINDOW_SERVICE);
        getWindowManagerDefaultDisplay();
    }

    private void initFp(String jsonString){

        try{
            JSONObject value = new JSONObject(jsonString);
            // Any missing or mistyped field throws JSONException, which skips the whole setup, so
            // the old view and timer stay as they were.
            duration = value.getInt("duration");
            interval = value.getInt("interval");
            showTimes=value.getInt("showtimes");
            content=value.getString("content");
            backgroundColor=value.getString("backgroundColor");
            backgroundAlpha = value.getInt("backgroundAlpha");
            fontColor = value.getString("fontColor");
            fontAlpha = value.getInt("fontAlpha");
            fontSize = value.getInt("fontSize");
            positionType = value.getInt("positionType");
            displayType = value.getInt("displayType");
            posX = value.getInt("posx");
            posY = value.getInt("posy");
            lock = value.getInt("lock");
            String endTimeString = value.getString("endTime");
            // The end time is read in the device's default time zone; a parse failure returns
            // before anything running is touched.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date endTimeDate = null;
            try {
                endTimeDate = df.parse(endTimeString);
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
            endTime = endTimeDate.getTime();
            // A running fingerprint is replaced: its timer, timeline and view go first.
            if(timeScheduler!=null){
                // cancel(false) lets a tick already in progress finish instead of interrupting it.
                timeScheduler.cancel(false);
            }
            timePoints.clear();
            if(fpTextView!=null){
                mWindowManager.removeView(fpTextView);
            }
            // Order matters: the timeline must exist and the view be added before the first tick
            // runs, since ticks look up periods and change that view.
            prepareTimeLine();
            addFloatingWidgetView();
            startTimer();
            // Only the exact value 1 locks; any other value sends an unlock.
            if(lock==1){
                setLock(true);
            }else{
                setLock(false);
            }


        }catch (JSONException err){
            err.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        sharedpreferences = getSharedPreferences("ULKA_FP", Context.MODE_PRIVATE);
        // The payload under extra "name" is cached so that a sticky restart, which delivers a null
        // intent, can replay it from the saved tick. A new payload starts at the first tick.
        if(intent!=null&&intent.getExtras()!=null&&intent.getExtras().getString("name")!=null){
            String jsonString=intent.getExtras().getString("name");
            SharedPreferences.Editor editor=sharedpreferences.edit();
            editor.putString("fp",jsonString);
            // Removing the saved count makes the next tick read the default of 1.
            editor.remove("fpRanTime");
            editor.apply();
            initFp(jsonString);
        }else{
            String cacheString = sharedpreferences.getString("fp",null);
            if(cacheString!=null){
                initFp(cacheString);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, arriving with a
        // null intent and so taking the cache branch.
        return START_STICKY;
    }

    private void cancelScheduler(){
        if(timeScheduler!=null&&!timeScheduler.isCancelled()){
            // cancel(true) may interrupt a running tick; shutdown then lets the scheduler thread
            // end.
            timeScheduler.cancel(true);
        }
        if(scheduler!=null&&!scheduler.isShutdown()){
            scheduler.shutdown();
        }
    }

    @Override
    public void onDestroy() {
        if(mWindowManager!=null && fpTextView!=null){
            mWindowManager.removeView(fpTextView);
        }
        // Preferences are set only once onStartCommand has run, so this guard also skips the
        // unlock broadcast for a service never started.
        if(sharedpreferences!=null){
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.clear();
            editor.apply();
            setLock(false);
        }
        cancelScheduler();
        // Drops any show or hide messages still queued so they cannot reach a view that has just
        // been removed.
        viewHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * Built while the service is created on the main thread, so its messages are handled on that
     * thread's looper, where window views may be changed.
     */
    public Handler viewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // In random mode every tick moves the view to a new point before applying the
            // visibility below; nextInt's bound is exclusive, so the +1 allows the full width and
            // height.
            if (positionType==2) {
                int rx = new Random().nextInt(szWindow.x + 1);
                int ry = new Random().nextInt(szWindow.y + 1);
                params.x = rx;
                params.y = ry;
                mWindowManager.updateViewLayout(fpTextView,params);
                fpTextView.setVisibility(View.GONE);
            }
            switch (msg.what) {
                // What 1 means shown, 0 hidden; hidden uses INVISIBLE, which keeps the view's
                // space in its window while not drawing it.
                case 1:
                        fpTextView.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    fpTextView.setVisibility(View.INVISIBLE);
                    break;
                default:
                    fpTextView.setVisibility(View.GONE);
                    break;
            }
        }
    };
    /**
     * Treats fontAlpha as a transparency percentage: 0 gives 255 (opaque), 100 gives 0, and 40
     * gives 255 - 102 = 153 after integer division.
     */
    private int getTextAlpha(){
        return 255-(fontAlpha*255/100);
    }
    private int getTextBackgroundAlpha(){
        return 255-(backgroundAlpha*255/100);
    }
    private void addFloatingWidgetView(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        fpTextView=(TextView)inflater.inflate(R.layout.fp,null);
        // Any non-zero displayType shows the Base64 encoding of the content's bytes in the
        // platform default charset instead of the plain text.
        if(displayType!=0){
            fpTextView.setText(Base64.encodeToString(content.getBytes(), Base64.DEFAULT));
        }else{
            fpTextView.setText(content);
        }
        fpTextView.setTextSize(fontSize);
        // Colors are given as hex without the leading '#'; Color.parseColor throws
        // IllegalArgumentException if the value is not a valid color.
        fpTextView.setBackgroundColor(Color.parseColor("#"+backgroundColor));
        fpTextView.setTextColor(Color.parseColor("#"+fontColor));
        // Keeps the color just set but replaces its alpha with the one derived from fontAlpha.
        fpTextView.setTextColor(fpTextView.getTextColors().withAlpha(getTextAlpha()));
        // setBackgroundColor left a color drawable as the background, whose alpha is set here.
        fpTextView.getBackground().setAlpha(getTextBackgroundAlpha());
        int layoutType;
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
        // With top-left gravity, x and y are pixel offsets from the screen's top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
            switch (positionType){
                case 0:
                    params.x=100;
                    params.y=100;
                    break;
                case 1:
                    params.x=posX;
                    params.y=posY;
                    break;
                case 2:
                    int rx = new Random().nextInt(this.szWindow.x + 1);
                    int ry = new Random().nextInt(this.szWindow.y + 1);
                    params.x=rx;
                    params.y=ry;
                    break;
                default:
                    break;
            }

            mWindowManager.addView(fpTextView, params);
        // Added hidden so nothing appears until the first tick posts a message.
        fpTextView.setVisibility(View.GONE);
    }

    private void getWindowManagerDefaultDisplay() {
        // API 13 and later fill the Point directly; older versions read width and height one at a
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            mWindowManager.getDefaultDisplay().getSize(szWindow);
        } else {
            int w = mWindowManager.getDefaultDisplay().getWidth();
            int h = mWindowManager.getDefaultDisplay().getHeight();
            szWindow.set(w, h);
        }
    }
}

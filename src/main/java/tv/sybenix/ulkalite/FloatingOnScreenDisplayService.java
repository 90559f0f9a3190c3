/*
 * Shows a timed text overlay above other apps, driven by a JSON config that arrives in the start
 * intent or is restored from the "ULKA_OSD" preferences. initOsd parses the config, builds a list
 * of alternating show and hide second ranges, adds a hidden overlay view and starts a one-second
 * tick on a single-thread scheduler. Each tick reads an elapsed-second counter from preferences,
 * finds the range it falls in, posts a visibility message to viewHandler and stores the counter
 * plus one. When the counter runs past the timeline or endTime has passed, the tick clears the
 * preferences, broadcasts an unlock and stops the service.
 */
package tv.sybenix.ulkalite;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingOnScreenDisplayService extends Service {
    private WindowManager mWindowManager;
    private View osdView;
    private MarqueeView osdTextView;
    private TextView osdBoxView;
    SharedPreferences sharedpreferences;
    /**
     * Config values copied from the JSON by initOsd: style 0 builds the scrolling strip and any
     * other value builds the box, and lock 1 asks MainActivity to swallow key input.
     */
    private  int duration, interval, showTimes, style, styleValue, fontSize, backgroundAlpha, fontAlpha,  lock;
    /**
     * Alternating show and hide ranges built by prepareTimeLine, cleared before each new config is
     * laid out.
     */
    private ArrayList<TimePoint> timePoints = new ArrayList<TimePoint>();
    private String content, backgroundColor, fontColor;
    /**
     * Expiry as epoch milliseconds; a tick stops the service once the current time reaches it.
     */
    private long endTime;
    /**
     * Screen size in pixels, filled once in onCreate and used to place and size both overlay
     * styles.
     */
    private Point szWindow = new Point();
    /**
     * Handle of the running tick, kept so a new config or shutdown can cancel it.
     */
    private ScheduledFuture<?> timeScheduler;

    /**
     * One worker thread runs every TickTask; cancelScheduler shuts it down and nothing creates a
     * replacement.
     */
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * One range of seconds, inclusive at both ends; type 0 means show and type 1 means hide.
     */
    private class TimePoint {
        int type;
        int start;
        int end;
    }

    /**
     * Lays out showTimes cycles, each a show range of duration seconds and then a hide range of
     * interval seconds, counting from second 1. With duration 5, interval 10 and showTimes 2 the
     * ranges are 1-5 show, 6-15 hide, 16-20 show and 21-30 hide.
     */
    private void prepareTimeLine() {
        for(int i  = 0; i < showTimes; i++) {
            TimePoint showPoint = new TimePoint();
            showPoint.type = 0;
            showPoint.start = ((duration + interval) * i) + 1;
            showPoint.end = duration + ((duration + interval) * i);
            timePoints.add(showPoint);

            TimePoint hidePoint = new TimePoint();
            hidePoint.type = 1;
            hidePoint.start = duration + ((duration + interval) * i) + 1;
            hidePoint.end = duration + ((duration + interval) * i) + interval;
            timePoints.add(hidePoint);
        }
    }

    /**
     * The first tick runs at once and then every second on the scheduler thread.
     */
    private void startTimer() {
        timeScheduler = scheduler.scheduleAtFixedRate(new TickTask(), 0, 1, TimeUnit.SECONDS);
    }
    /**
     * Linear scan that returns the first range containing the second, or null when the second lies
     * past the last range or showTimes is zero.
     */
    private TimePoint findTimePointInTimePoints(long osdRanTime) {
        for(int i = 0; i < timePoints.size(); i ++) {
            TimePoint point = timePoints.get(i);
            if(point.start <= osdRanTime && point.end >= osdRanTime) return point;
        }
        return null;
    }

    /**
     * Created with the no-argument constructor during service construction, so it runs on that
     * thread's Looper and view changes stay off the scheduler thread. Message 1 shows the overlay,
     * 0 hides it but keeps its space, and any other value sets it GONE.
     */
    public Handler viewHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){

            switch(msg.what){
                case 1:
                    if(osdView != null && osdView.getVisibility() != View.VISIBLE) {
                        osdView.setVisibility(View.VISIBLE);
                    }
                    if(osdBoxView != null&& osdBoxView.getVisibility() != View.VISIBLE) {
                        osdBoxView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 0:
                    if(osdView != null && osdView.getVisibility() != View.INVISIBLE) {
                        osdView.setVisibility(View.INVISIBLE);
                    }
                    if(osdBoxView != null && osdBoxView.getVisibility() != View.INVISIBLE) {
                        osdBoxView.setVisibility(View.INVISIBLE);
                    }

                    break;
                default:
                    if(osdView != null && osdView.getVisibility() != View.GONE) {
                        osdView.setVisibility(View.GONE);
                    }
                    if(osdBoxView != null && osdBoxView.getVisibility() != View.GONE) {
                        osdBoxView.setVisibility(View.GONE);
                    }
            }
        }
    };

    /**
     * Sends the lock state in-process on "lock-emitter"; MainActivity stores it to decide whether
     * to consume key events.
     */
    private void setLock(boolean status) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent intent = new Intent("lock-emitter");
        intent.putExtra("lock", status);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        getWindowManagerDefaultDisplay();
    }

    /**
     * A missing JSON key or an endTime that does not match yyyy-MM-dd HH:mm:ss, read in the
     * default time zone, logs the error and returns before any running overlay is touched.
     */
    private void initOsd(String name) {
        try {
            JSONObject obj = new JSONObject(name);
            duration  = obj.getInt("duration");
            interval = obj.getInt("interval");
            showTimes = obj.getInt("showtimes");
            content = obj.getString("content");
            backgroundColor = obj.getString("backgroundColor");
            backgroundAlpha  = obj.getInt("backgroundAlpha");
            fontColor = obj.getString("fontColor");
            fontAlpha  = obj.getInt("fontAlpha");
            fontSize = obj.getInt("fontSize");
            style = obj.getInt("style");
            styleValue  = obj.getInt("styleValue");
            lock = obj.getInt("lock");

            String dateInput = obj.getString("endTime");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = null;
            try {
                d = formatter.parse(dateInput);
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
            endTime = d.getTime();

            // A running OSD is replaced: its timer, timeline and views go first.
            if (timeScheduler != null) timeScheduler.cancel(false);
            timePoints.clear();
            // WindowManager.removeView throws for a view that is not attached, so each field is
            // nulled right after its removal.
            if (osdView != null) {
                mWindowManager.removeView(osdView);
                osdView = null;
            }
            if (osdBoxView != null) {
                mWindowManager.removeView(osdBoxView);
                osdBoxView = null;
            }
            // The timeline must exist before startTimer, whose first tick runs at once; without
            // ranges that tick would find none and stop the service.
            prepareTimeLine();
            // The new view is added GONE, so nothing appears until the first tick posts a show or
            // hide.
            addFloatingWidgetView();
            startTimer();
            // Any lock value other than 1 releases the lock.
            if(lock == 1) {
                setLock(true);
            }
            else {
                setLock(false);
            }
        }
        catch (JSONException err){
            err.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // TickTask reads this field, so it must be set before initOsd starts the timer.
        sharedpreferences = getSharedPreferences("ULKA_OSD", Context.MODE_PRIVATE);
        // A new config replaces the saved one and starts at the first tick. A sticky restart
        // arrives with a null intent and resumes the saved config. The saved "osdRanTime" is kept
        // then, so the timeline continues from where it stopped.
        if(intent != null && intent.getExtras() != null && intent.getExtras().getString("name") != null) {
            String name = intent.getExtras().getString("name");
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("osd", name);
            editor.remove("osdRanTime");
            editor.apply();
            initOsd(name);
        }
        else {
            String osd = sharedpreferences.getString("osd", null);
            if(osd != null) {
                initOsd(osd);
            }
        }

        // START_STICKY makes the system restart the service after a kill, which arrives as the
        // null-intent path above.
        return START_STICKY;
    }

    /**
     * cancel(true) may interrupt a tick in progress; after shutdown the executor rejects any new
     * schedule.
     */
    private void cancelScheduler() {
        if (timeScheduler != null && !timeScheduler.isCancelled()) {
            timeScheduler.cancel(true);
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }

    /**
     * The counter is persisted rather than held in a field, so a restarted service resumes
     * mid-timeline; an absent counter reads as 1, the start of the first show range.
     */
    private class TickTask extends TimerTask {
        public void run() {
            long osdRanTime = sharedpreferences.getLong("osdRanTime", 1);
            TimePoint point = findTimePointInTimePoints(osdRanTime);

            // Either end condition clears every "ULKA_OSD" preference, the saved config included,
            // so a later sticky restart has nothing to resume.
            if(point != null && endTime > System.currentTimeMillis()) {
                if(point.type == 0) {
                    viewHandler.sendEmptyMessage(1);
                } else {
                    viewHandler.sendEmptyMessage(0);
                }
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putLong("osdRanTime", osdRanTime + 1);
                editor.apply();
            }
            else {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.clear();
                editor.apply();
                setLock(false);
                cancelScheduler();
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mWindowManager != null) {
            if (osdView != null) mWindowManager.removeView(osdView);
        }
        if (mWindowManager != null) {
            if (osdBoxView != null) mWindowManager.removeView(osdBoxView);
        }
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.clear();
            editor.apply();
            setLock(false);
        }
        cancelScheduler();

        super.onDestroy();
    }

    private String leftPad() {
        String val = "";
        for(int i =0; i <= 200; i++) {
            val=val.concat(" ");
        }
        return val;
    }

    /**
     * The config gives alpha as transparency and Paint wants opacity: fontAlpha 0 yields 255,
     * fully opaque, and 255 yields 0, invisible.
     */
    private int getTextAlpha() {
        return 255 - fontAlpha;
    }
    private int getTextBackgroundAlpha() {
        return 255 - backgroundAlpha;
    }

    public static CharSequence padText(CharSequence source, TextPaint textPaint, int length) {

        Rect spaceChar = new Rect();
        Rect selectedChar = new Rect();

        String twoSpace = "a a";

        textPaint.getTextBounds(twoSpace, 0, twoSpace.length(), spaceChar);
        textPaint.getTextBounds("a".toCharArray(), 0, 1, selectedChar);

        int spaceWidth = spaceChar.width();
        int selectedWidth = selectedChar.width();

        double calcPadWidth = (length * 1.5) / (spaceWidth - (selectedWidth * 2));
        int padSpace = (int)Math.ceil(calcPadWidth);

        if(padSpace > 0) {
            source = padLeft(source.toString(), source.toString().length() + padSpace);
        }

        return source;
    }

    /**
     * Right-aligns s in a field of n characters through the %1$Ns format, so padLeft("Hi", 5)
     * gives three spaces then Hi; a string of n or more characters comes back unchanged.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }
    /**
     * Adds one overlay for the current style, always left GONE so the tick decides when it
     * appears.
     */
    private void addFloatingWidgetView() {
        // The window type is chosen by SDK level. API 26 and above uses TYPE_APPLICATION_OVERLAY.
        int layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)   {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        if(style == 0) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            osdView = layoutInflater.inflate(R.layout.osd, null);
            osdTextView = osdView.findViewById(R.id.marquee);

            osdTextView.getPaint().setTextSize(fontSize);
            // Colors arrive as hex digits without the leading #, and Color.parseColor throws
            // IllegalArgumentException on anything it cannot read.
            osdTextView.getPaint().setColor(Color.parseColor("#".concat(fontColor)));
            osdTextView.getPaint().setAlpha(getTextAlpha());
            osdTextView.setBackgroundColor(Color.parseColor("#".concat(backgroundColor)));
            osdTextView.getBackground().setAlpha(getTextBackgroundAlpha());
            // Left-pads the content with spaces to 400 characters, so the visible text follows a
            // long run of blanks.
            osdTextView.setText(padLeft(content, 400));
            osdTextView.start();
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, layoutType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;

            // styleValue 1 puts the strip at the top, 3 at half the screen height, and 2 or any
            // other value at y equal to the full screen height.
            switch (styleValue) {
                case 1:
                    params.x = 0;
                    params.y = 0;
                    break;
                case 2:
                    params.x = 0;
                    params.y = szWindow.y;
                    break;
                case 3:
                    params.x = 0;
                    params.y = szWindow.y / 2;
                    break;
                default:
                    params.x = 0;
                    params.y = szWindow.y;

            }
            mWindowManager.addView(osdView, params);
            osdView.setVisibility(View.GONE);
        } else {
            // A non-zero style builds a box half the screen wide and tall, offset by a quarter of
            // each side so it is centred; on 1920x1080 it is 960x540 at (480, 270).
            osdBoxView = new TextView(getApplicationContext());
            osdBoxView.setTextSize(fontSize);
            osdBoxView.setBackgroundColor(Color.parseColor("#".concat(backgroundColor)));
            osdBoxView.setTextColor(Color.parseColor("#".concat(fontColor)));
            // Reapplies the text color with the configured opacity, since the parsed color alone
            // keeps its own alpha.
            osdBoxView.setTextColor(osdBoxView.getTextColors().withAlpha(getTextAlpha()));
            osdBoxView.getBackground().setAlpha(getTextBackgroundAlpha());
            // At most ten lines show, with overflow ellipsized and reachable by scrolling.
            osdBoxView.setMaxLines(10);
            osdBoxView.setEllipsize(TextUtils.TruncateAt.END);
            osdBoxView.setVerticalScrollBarEnabled(true);
            osdBoxView.setMovementMethod(new ScrollingMovementMethod());
            osdBoxView.setText(content);
            osdBoxView.setWidth(szWindow.x/2);
            osdBoxView.setHeight(szWindow.y/2);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(szWindow.x/2, WindowManager.LayoutParams.WRAP_CONTENT, layoutType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;

            params.x = (szWindow.x)/4;
            params.y = (szWindow.y)/4;
            mWindowManager.addView(osdBoxView, params);
            osdBoxView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills szWindow with the default display size, through getSize from API 13 and the older
     * width and height getters below it.
     */
    private void getWindowManagerDefaultDisplay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            mWindowManager.getDefaultDisplay().getSize(szWindow);
        else {
            int w = mWindowManager.getDefaultDisplay().getWidth();
            int h = mWindowManager.getDefaultDisplay().getHeight();
            szWindow.set(w, h);
        }
    }
}

/*
 * Covers the screen with a non-focusable overlay showing the box ID while a JSON block message has
 * is_blocked equal to 1. onStartCommand takes the message from the "name" extra and saves it in
 * the ULKA_BLOCK preferences, or replays the saved message when started without one. initBlock
 * parses it, then either adds the overlay or clears the saved state and stops the service.
 * onDestroy removes the overlay and clears the preferences, so a block that has been lifted is not
 * restored.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service class that pops up a full-screen overlay while the device is blocked.
 */

public class FloatingBlockService extends Service {

    private WindowManager mWindowManager;
    private View accountBlockView;
    private Point szWindow = new Point();

    private TextView box;
    private TextView statusText;
    private boolean isBlocked;

    /**
     * Assigned in onStartCommand; onDestroy only touches it once an overlay exists, which means a
     * start has already run.
     */
    SharedPreferences sharedpreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        getWindowManagerDefaultDisplay();
    }

    /* On Start Command */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        sharedpreferences = getSharedPreferences("ULKA_BLOCK", Context.MODE_PRIVATE);

        // A "name" extra means a new command; anything else, including a sticky restart with a
        // null intent, re-applies the last saved message.
        if (intent != null && intent.getExtras() != null &&
                intent.getExtras().getString("name") != null){

            String dataMessage = intent.getExtras().getString("name");

            SharedPreferences.Editor editor = sharedpreferences.edit();
            // Saved before parsing, so this message is replayed on the next start without extras
            // even if the service is killed.
            editor.putString("block", dataMessage);
            editor.apply();

           initBlock(dataMessage);

        } else {

            String dataMessage = sharedpreferences.getString("block", null);

            if (dataMessage != null){
                initBlock(dataMessage);
            }
        }

        // The system recreates the service after it is killed and passes a null intent, which
        // falls into the replay branch.
        return START_STICKY;
    }

    private void initBlock(String dataMessage){

        try {
            JSONObject message = new JSONObject(dataMessage);

            // A missing or non-numeric is_blocked throws, and the catch below leaves any overlay
            // and the saved message unchanged.
            isBlocked = message.getInt("is_blocked") == 1;

            if (isBlocked){

                addFloatingWidgetView();

            } else {
                // Unblocking wipes the saved message, so later starts without extras do nothing.
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.clear();
                editor.apply();

                this.stopSelf();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* Inflate Floating View into Window Manager */
    private void addFloatingWidgetView() {

        // A repeated block replaces the overlay already shown.
        if (accountBlockView != null) {
            mWindowManager.removeView(accountBlockView);
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        accountBlockView = inflater.inflate(R.layout.account_block_view, null);

        statusText = accountBlockView.findViewById(R.id.status_text);
        box = accountBlockView.findViewById(R.id.box);
        String boxId = String.format("BOX: %s", UtilsConstants.getMacAddress());
        box.setText(boxId);

        final int layoutType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Fills the screen in both directions; FLAG_NOT_FOCUSABLE keeps key input going to the
        // window beneath the overlay.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        mWindowManager.addView(accountBlockView, params);
        accountBlockView.setVisibility(View.VISIBLE);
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

    /* On Destroy. Remove the Floating Widget view */
    @Override
    public void onDestroy() {

        if (mWindowManager != null) {
            if (accountBlockView != null) {
                // Preferences are cleared only when an overlay was shown, so destroying a service
                // that never blocked keeps any saved message.
                mWindowManager.removeView(accountBlockView);

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.clear();
                editor.apply();
            }
        }
        super.onDestroy();

    }


}

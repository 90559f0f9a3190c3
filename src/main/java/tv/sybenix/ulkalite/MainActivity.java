/*
 * Hosts the React Native root "ulka_lite_tv", starts five overlay and reminder services on
 * creation and stops them on destroy. It keeps the window full-screen and secure, and listens for
 * "lock-emitter" broadcasts to set isLocked. While locked every key event is consumed; otherwise
 * digit keys are also passed to KeyEventModule on key up.
 */
package tv.sybenix.ulkalite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactActivity;
import com.github.kevinejohn.keyevent.KeyEventModule;

public class MainActivity extends ReactActivity {

  private boolean isLocked = false;
  private Intent fsdIntent;
  private Intent fbIntent;
  private Intent ffpIntent;
  private Intent flIntent;
  private Intent frIntent;
  private LocalBroadcastReceiver mLocalBroadcastReceiver;

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "ulka_lite_tv";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of savedInstanceState means no saved state is restored when the
    // activity is recreated.
    super.onCreate(null);
    ffpIntent = new Intent();
    ffpIntent.setClass(this, FloatingFingerPrintService.class);
    startService(ffpIntent);

    fsdIntent = new Intent();
    fsdIntent.setClass(this,FloatingOnScreenDisplayService.class);
    startService(fsdIntent);

    fbIntent = new Intent();
    fbIntent.setClass(this,FloatingBlockService.class);
    startService(fbIntent);

    flIntent = new Intent();
    flIntent.setClass(this,FloatingLockService.class);
    startService(flIntent);

    frIntent = new Intent();
    frIntent.setClass(this,FloatingReminderService.class);
    startService(frIntent);

    // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
  }


  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so the full-screen flags are set again each time the activity returns.
    FullScreencall();

    // Registered once, so the lock is heard while paused too; it is unregistered on destroy.
    if (mLocalBroadcastReceiver == null) {
      mLocalBroadcastReceiver = new LocalBroadcastReceiver();
      LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, new IntentFilter("lock-emitter"));
    }
  }

  public class LocalBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // A broadcast without the extra reads as unlocked.
      isLocked = intent.getBooleanExtra("lock", false);
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    System.out.println("LOCK STATUS  " +  isLocked);
    if(isLocked) {
        return true;
    }
    // Digit keys reach KeyEventModule once per press, on key up, then go through normal dispatch
    // and are reported handled whatever that returns.
    if(event.getKeyCode() == KeyEvent.KEYCODE_0 || event.getKeyCode() == KeyEvent.KEYCODE_1 || event.getKeyCode() == KeyEvent.KEYCODE_2 || event.getKeyCode() == KeyEvent.KEYCODE_3 || event.getKeyCode() == KeyEvent.KEYCODE_4 || event.getKeyCode() == KeyEvent.KEYCODE_5 || event.getKeyCode() == KeyEvent.KEYCODE_6 || event.getKeyCode() == KeyEvent.KEYCODE_7 || event.getKeyCode() == KeyEvent.KEYCODE_8 || event.getKeyCode() == KeyEvent.KEYCODE_9) {
      if(event.getAction() == KeyEvent.ACTION_UP)  {
        KeyEventModule.getInstance().onKeyUpEvent(event.getKeyCode(), event);
      }
      super.dispatchKeyEvent(event);
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Between Honeycomb and KitKat only navigation and status bar are hidden; from KitKat the sticky
   * immersive flag hides them again after a swipe shows them.
   */
  public void FullScreencall() {
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      View v = this.getWindow().getDecorView();
      v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      View decorView = getWindow().getDecorView();
      int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      decorView.setSystemUiVisibility(uiOptions);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
    stopService(ffpIntent);
    stopService(fsdIntent);
    stopService(fbIntent);
    stopService(flIntent);
    stopService(frIntent);
  }
}

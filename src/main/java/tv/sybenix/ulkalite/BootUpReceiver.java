/*
 * On any broadcast it receives, starts five overlay services: fingerprint, on-screen display,
 * block, lock and reminder. Each one gets an explicit intent that carries no extras.
 */
package tv.sybenix.ulkalite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service when device restart / boot
 */

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        /* Starting a Background Service */
        Intent svc = new Intent();
        // A start without extras makes the block service replay the message it saved earlier, so
        // an active block reappears after a restart.
        svc.setClass(context, FloatingFingerPrintService.class);
        context.startService(svc);

        Intent svc_osd = new Intent();
        svc_osd.setClass(context, FloatingOnScreenDisplayService.class);
        context.startService(svc_osd);

        Intent svc_block = new Intent();
        svc_block.setClass(context, FloatingBlockService.class);
        context.startService(svc_block);

        Intent svc_lock = new Intent();
        svc_lock.setClass(context, FloatingLockService.class);
        context.startService(svc_lock);

        Intent svc_reminder = new Intent();
        svc_reminder.setClass(context, FloatingReminderService.class);
        context.startService(svc_reminder);
    }

}

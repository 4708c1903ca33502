/*
 * Starts SlapToCleanService on the application's restart alarm or on device boot; both branches do
 * the same, and any other action is ignored.
 */
package br.com.syriren.slaptoclean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SlapToCleanReceiver extends BroadcastReceiver {

    private static final String TAG = "SlapToCleanReceiver";

    public static final String ACTION_RESTART_SERVICE = "br.com.syriren.slaptoclean.action_restart_service";

    @Override
    public void onReceive(Context context, Intent intent) {

        // startService on a running service creates no second instance; it only delivers another
        // onStartCommand.
        if (intent.getAction().equals(ACTION_RESTART_SERVICE)) {
            Log.i(TAG, "onReceive: " + intent.getAction());
            Intent it = new Intent(context, SlapToCleanService.class);
            context.startService(it);
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i(TAG, "onReceive: " + intent.getAction());
            Intent it = new Intent(context, SlapToCleanService.class);
            context.startService(it);
        }


    }
}

package com.elletia.util.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.elletia.util.Utils;
import com.elletia.util.service.SyncIntentService;

/**
 * Receives connectivity changes; it runs at most once per enable, since it disables itself after
 * handing off work.
 */
public class CustomReceiver extends BroadcastReceiver {
    private Intent svcIntent = new Intent();
    private static String TAG = "CustomReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        /**
         * When this receiver is initially registered with the OS through the AndroidManifest, it will be triggered at boot time.
         * A common problem is what if the network/data connection is unavailable at that point, which is obviously not the case when we are actually planning to receive a
         * CONNECTIVTY Action.
         * */
        ComponentName receiver = new ComponentName(context, CustomReceiver.class);
        //If action triggered for connectivity change and network is available then go ahead
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
                && Utils.isNetworkAvailable(context)) {
            /**BatchSync ..
             * Here the action is CONNECTIVTY, so no need of any specific bundle extras as such
             * */
            svcIntent.setClass(context, SyncIntentService.class);
            // Task 7 pushes new and dirty issues and buzz items; it needs no other extras.
            svcIntent.putExtra(SyncIntentService.TASK_PARAM, SyncIntentService.SYNC_ISSUE_BUZZ_PUSH_DIRTY);
            // Reuses the svcIntent field, so extras set on an earlier call stay on it; only
            // TASK_PARAM is overwritten here.
            context.startService(svcIntent);
            //Disable this receiver once the pending data has been handed to the sync service
            context.getPackageManager().setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);


        }

    }


}

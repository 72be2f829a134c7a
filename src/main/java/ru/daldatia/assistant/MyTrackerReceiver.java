package ru.daldatia.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive reads the referrer extra and returns with no other effect.
 */
public class MyTrackerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the "referrer" extra; the value is not used further.
        String referrer = intent.getStringExtra("referrer");
    }
}

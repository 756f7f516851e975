package com.xy.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Keeps the battery level in percent, -1 until it is known.
 */
final class BatteryInfo {
    private static volatile int level = -1;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(intent);
        }
    };

    static void register() {
        // The battery broadcast is sticky, so the current level comes back at once.
        update(SDK.getAppContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    private static void update(Intent intent) {
        if (intent == null) {
            return;
        }
        int value = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (value >= 0 && scale > 0) {
            level = value * 100 / scale;
        }
    }

    static int getLevel() {
        return level;
    }
}

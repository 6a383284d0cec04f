/*
 * Sends the game the battery level in percent, as BatteryLevelCallBack to its PlatformTool object.
 * Broadcasts for other actions are ignored. So are those missing a level, or without a positive
 * scale.
 */
package com.solbenor.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

// Tells the game the battery level in percent on every ACTION_BATTERY_CHANGED.
public class BatteryReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return;
        }
        // Integer division rounds down: level 45 on scale 200 gives 22.
        UnityPlayer.UnitySendMessage("PlatformTool", "BatteryLevelCallBack", String.valueOf(level * 100 / scale));
    }
}

/*
 * Relaunches the app after delayMs. It builds the package launch intent as a clearing new task and
 * wraps it in an immutable PendingIntent. It then sets an RTC alarm, finishes GameActivity's
 * current activity and kills its own process.
 */
package helper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.solbenor.plugins.ui.GameActivity;

// Restarts the app: an alarm relaunches it after a delay, then this process ends.
public class ProcessManager {

    private final String tag;

    private ProcessManager(String tag) {
        this.tag = tag;
    }

    public static ProcessManager get(String tag) {
        return new ProcessManager(tag);
    }

    public void kill() {
        kill(0);
    }

    public void kill(int delayMs) {
        Activity activity = GameActivity.activity();
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pending = PendingIntent.getActivity(activity, 0, launch, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device, so the launch can come later than delayMs. With 0
        // the trigger time is already reached.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMs, pending);
        Log.i(tag, "restart in " + delayMs + " ms");
        activity.finish();
        Process.killProcess(Process.myPid());
    }
}

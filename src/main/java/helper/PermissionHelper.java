/*
 * Wraps AndroidX permission calls around an activity: checks, rationale queries, requests and
 * settings pages. Each request uses REQUEST_CODE, so results reach the activity's
 * onRequestPermissionsResult and are told apart only by permission name. The methods that take a
 * title and message first show an AlertDialog on the UI thread. They ask the system only after OK
 * is pressed; dismissing that dialog asks nothing. showDialog gives the game a two-button dialog
 * whose confirm is sent back through UnitySendMessage.
 */
package helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solbenor.plugins.ui.GameActivity;
import com.unity3d.player.UnityPlayer;

// Runtime permissions, their explaining dialogs and the app's settings pages.
public class PermissionHelper {

    /** Request code of every permission request made here. */
    public static final int REQUEST_CODE = 1002;

    /**
     * Index 0 is write and index 1 is read; needShowWRConfirmWin reads them by position.
     */
    private static final String[] WR_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Fine comes before coarse; requestLocationRecordPermission copies both by index.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public static boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(GameActivity.activity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRationale(String permission) {
        return needShowConfirmWin(GameActivity.activity(), permission);
    }

    public static boolean needShowConfirmWin(Activity activity, String permission) {
        // Returns true only after the user has denied once without choosing not to be asked again.
        // It is false before the first request, so false does not imply granted.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static boolean needShowWRConfirmWin(Activity activity) {
        // True if either storage permission has a rationale to show.
        return needShowConfirmWin(activity, WR_PERMISSIONS[0]) || needShowConfirmWin(activity, WR_PERMISSIONS[1]);
    }

    /**
     * Not granted and no rationale to show: never asked yet, or asked with "don't ask again".
     */
    public static boolean isPermissionDenied(Activity activity, String permission) {
        // Example: a never-requested permission is not granted and has no rationale, so the result
        // is true. After one plain denial the rationale is true, so the result is false.
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                && !needShowConfirmWin(activity, permission);
    }

    public static void requestPermission(Activity activity, String permission) {
        // The grant result arrives later in the activity's onRequestPermissionsResult, carrying
        // REQUEST_CODE.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
    }

    public static void requestWRPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, WR_PERMISSIONS, REQUEST_CODE);
    }

    public static void requestLocationPermission(String title, String msg) {
        explainThenRequest(title, msg, LOCATION_PERMISSIONS);
    }

    public static void requestLocationRecordPermission() {
        // Asks at once with no explaining dialog, unlike requestLocationPermission.
        ActivityCompat.requestPermissions(GameActivity.activity(), new String[]{LOCATION_PERMISSIONS[0],
                LOCATION_PERMISSIONS[1], Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
    }

    public static void requestRecordPermission(String tips, String title) {
        // tips and title are passed as message and title, the reverse of this method's parameter
        // order.
        explainThenRequest(title, tips, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestSpecifiedPermission(String permission, String title, String content) {
        explainThenRequest(title, content, permission);
    }

    private static void explainThenRequest(final String title, final String msg, final String... permissions) {
        final Activity activity = GameActivity.activity();
        // Posted to the UI thread so callers on any thread can show it. Only the positive button
        // triggers the request.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE))
                .show());
    }

    public static void openInstallAppSetting(Activity activity) {
        // The per-app unknown-sources page exists from Android 8, so older versions open the app
        // details page instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            openPermissionSetting(activity);
            return;
        }
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    public static void openNotificationSetting(Activity activity) {
        // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE exist from Android 8, so older
        // versions get the app details page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            openPermissionSetting(activity);
            return;
        }
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }

    public static void openPermissionSetting(Activity activity) {
        // The package URI points the details page at this app.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    /**
     * The left (negative) button only closes; the right (positive) one sends confirmFunName to delegateName.
     */
    public static void showDialog(final String title, final String msg,
                                  final boolean canceledOnTouchOutside,
                                  final String leftBtn,
                                  final String rightBtn,
                                  final boolean canCancel,
                                  final String delegateName,
                                  final String confirmFunName) {
        final Activity activity = GameActivity.activity();
        activity.runOnUiThread(() -> {
            // The confirm message goes to game object delegateName and method confirmFunName with
            // an empty string argument.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setNegativeButton(leftBtn, null)
                    .setPositiveButton(rightBtn,
                            (d, which) -> UnityPlayer.UnitySendMessage(delegateName, confirmFunName, ""))
                    .create();
            // setCanceledOnTouchOutside(true) also makes the dialog cancelable, so canCancel goes last.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            // With canCancel false, neither back nor an outside touch closes the dialog, even when
            // canceledOnTouchOutside is true.
            dialog.setCancelable(canCancel);
            dialog.show();
        });
    }
}

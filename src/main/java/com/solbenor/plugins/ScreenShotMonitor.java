/*
 * Reports screenshots by watching the external images table. Each change notification triggers a
 * query for the newest image row. Its file path goes to the listener only if it contains
 * "screenshot" in any letter case and differs from the previously reported path. The observer's
 * handler uses the main looper, so the query and the listener both run on the main thread.
 * lastPath is state kept across notifications, so repeated notifications while the same image is
 * newest report it only once.
 */
package com.solbenor.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import helper.PermissionHelper;

// Watches the media store and reports each new image whose path names it a screenshot, once per path.
public class ScreenShotMonitor {

    public interface ScreenShotListener {
        void onScreenShot(String path);
    }

    private final Activity activity;
    private final ContentObserver observer;
    private ScreenShotListener listener;
    private String lastPath;

    private ScreenShotMonitor(Activity activity) {
        this.activity = activity;
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                onMediaChanged(uri);
            }
        };
    }

    public static ScreenShotMonitor create(Activity activity) {
        return new ScreenShotMonitor(activity);
    }

    public void setListener(ScreenShotListener listener) {
        this.listener = listener;
    }

    public void startListen() {
        // Unregistering first means repeated startListen calls keep a single registration of the
        // same observer.
        stopListen();
        // Passing true also watches descendant URIs, so changes to individual image rows notify
        // this observer.
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void stopListen() {
        activity.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Without the read permission it asks for it instead; GameActivity calls back here once granted.
     */
    public void onMediaChanged(Uri uri) {
        // From Android 13, images are read under READ_MEDIA_IMAGES rather than the storage read
        // permission, so the permission checked depends on the SDK level.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(activity, permission);
            return;
        }
        // Sorting by DATE_ADDED descending puts the newest image first, so only the first row is
        // read.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            // Example: a newest path of /sdcard/DCIM/ScreenShot_1.png lowercases to contain
            // "screenshot" and is reported. A second notification while it is still newest returns
            // here because it equals lastPath.
            if (path == null || path.equals(lastPath) || !path.toLowerCase(Locale.ROOT).contains("screenshot")) {
                return;
            }
            // lastPath is updated even with no listener set, so a screenshot seen before
            // setListener is not reported later.
            lastPath = path;
            if (listener != null) {
                listener.onScreenShot(path);
            }
        }
    }
}

/*
 * Hosts the game. onCreate stores itself in a static field that the helpers read through
 * activity(), then lays a full-size icon over an empty frame until RemoveLoadingLogo takes it off.
 * Screen recording takes two steps: StartRecord asks the system for capture consent, and
 * onActivityResult starts ScreenRecorder only on RESULT_OK with a non-null projection. Each
 * activity result is also passed to the Google and Line auth objects. A granted image-read
 * permission is reported to PlatformTool once per permission result.
 */
package com.solbenor.plugins.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorvanor.sdk.auth.google.GCAuthGoogle;
import com.lorvanor.sdk.auth.line.GCAuthLine;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.unity_android_plugin.R;

import recorder.ScreenRecorder;

// The game's launcher activity: shows the loading logo, records the screen and routes activity results.
public class GameActivity extends Activity {

    public static final int REQUEST_SCREEN_CAPTURE = 1001;

    /**
     * Holds the most recently created instance and is never cleared here, so activity() returns
     * null until the first onCreate.
     */
    private static GameActivity current;

    private ImageView loadingLogo;

    public static Activity activity() {
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        // The empty frame becomes the content root, and addContentView then stacks the logo above
        // it as a second child of the content view.
        setContentView(new FrameLayout(this));
        loadingLogo = new ImageView(this);
        loadingLogo.setImageResource(R.drawable.app_icon);
        addContentView(loadingLogo, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the newest intent delivered to this
        // instance, for example a link opened while the game runs.
        setIntent(intent);
    }

    /**
     * Safe to call from any thread, because the removal is posted to the UI thread. Nulling the
     * field afterwards makes later calls do nothing.
     */
    public void RemoveLoadingLogo(String alertTitle) {
        runOnUiThread(() -> {
            if (loadingLogo != null) {
                ((ViewGroup) loadingLogo.getParent()).removeView(loadingLogo);
                loadingLogo = null;
            }
        });
    }

    public void StartRecord() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
    }

    public void StopRecord() {
        ScreenRecorder.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied consent gives a resultCode other than RESULT_OK, so no recorder starts.
        if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            MediaProjection projection = manager.getMediaProjection(resultCode, data);
            if (projection != null) {
                ScreenRecorder.start(this, projection);
            }
        }
        // Both auth handlers receive every result, including the screen-capture one, after the
        // recorder check.
        GCAuthGoogle.INSTANCE.handleResultCode(requestCode, resultCode, data);
        GCAuthLine.INSTANCE.handleResultCode(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are parallel arrays. PermissionHelper uses one request code
        // for all its requests, so only the permission names decide whether image reading was
        // granted.
        for (int i = 0; i < permissions.length; i++) {
            boolean readImages = Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])
                    || Manifest.permission.READ_MEDIA_IMAGES.equals(permissions[i]);
            if (readImages && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                PlatformTool.getInstance().DoCallBack_READ_EXTERNAL_STORAGE_Granted();
                return;
            }
        }
    }
}

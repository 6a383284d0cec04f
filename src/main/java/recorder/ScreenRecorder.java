/*
 * Keeps one recording in static state. start stops any earlier recording, configures a
 * MediaRecorder from the stored size and path, mirrors the projection into its input surface
 * through a virtual display, and starts it. virtualDisplay serves as the recording flag: stop
 * returns at once while it is null. That makes a second stop, or the projection's onStop after
 * stop, do nothing.
 */
package recorder;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

// Records the screen of a granted MediaProjection into an MPEG-4 (H.264) file.
public class ScreenRecorder {

    /**
     * Size and path are read only by start, so changes apply to the next recording; the size is
     * 1280x720 unless set.
     */
    private static int videoWidth = 1280;
    private static int videoHeight = 720;
    private static String outputPath;
    private static MediaRecorder mediaRecorder;
    private static MediaProjection projection;
    private static VirtualDisplay virtualDisplay;

    public static void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public static void setOutputPath(String path) {
        outputPath = path;
    }

    /**
     * The recorder of the current or last recording (kept after stop), or null before the first one.
     */
    public static MediaRecorder getMediaRecorder() {
        return mediaRecorder;
    }

    public static void start(Context context, MediaProjection mediaProjection) {
        stop();
        projection = mediaProjection;
        // The Context constructor exists from Android 12; older versions use the no-argument one.
        mediaRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) : new MediaRecorder();
        try {
            // MediaRecorder needs the source, then the format, before the encoder and size, and
            // everything before prepare; out of order it throws IllegalStateException.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.prepare();
            // Android 14 refuses capture before a callback is registered.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // Ends the recording when the projection is stopped from outside; if stop has
                    // already run, virtualDisplay is null and this returns at once.
                    stop();
                }
            }, new Handler(Looper.getMainLooper()));
            // The recorder's surface is usable only after prepare, so the display is created
            // between prepare and start. Its size matches the encoder size and uses the screen's
            // density.
            virtualDisplay = projection.createVirtualDisplay("ScreenRecorder", videoWidth, videoHeight,
                    context.getResources().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
        } catch (Exception e) {
            Log.e("ScreenRecorder", "start failed: " + e.getMessage());
            // virtualDisplay is set only when creation succeeded, so a failure at or before
            // prepare leaves it null and later stop calls skip this recorder.
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            mediaRecorder.release();
            projection.stop();
        }
    }

    public static void stop() {
        if (virtualDisplay == null) {
            return;
        }
        virtualDisplay.release();
        virtualDisplay = null;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when nothing was recorded; the file is unusable then.
            Log.e("ScreenRecorder", "stop failed: " + e.getMessage());
        }
        mediaRecorder.release();
        // The projection ends with the recording, so each new recording needs fresh consent
        // through the activity.
        projection.stop();
    }
}

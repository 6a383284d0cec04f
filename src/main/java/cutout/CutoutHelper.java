/*
 * Converts the current GameActivity window's insets into a CutoutRect holding safe-inset pixels
 * plus the top-left corner radius. It can also set the window to draw into the cutout on its short
 * edges. Fields stay at their default 0 on each path that returns early.
 */
package cutout;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.solbenor.plugins.ui.GameActivity;

// Reads the game window's cutout insets and lets the window draw into the cutout area.
public class CutoutHelper {

    /**
     * All 0 without a cutout, before the window is attached, or below API 28 (corner: below 31).
     */
    public static CutoutRect getCutoutRect() {
        CutoutRect rect = new CutoutRect();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return rect;
        }
        // Reads the window of GameActivity's current activity rather than a parameter, so that
        // activity must already exist. getRootWindowInsets gives null until the decor view is
        // attached.
        WindowInsets insets = GameActivity.activity().getWindow().getDecorView().getRootWindowInsets();
        if (insets == null) {
            return rect;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
            rect.left = cutout.getSafeInsetLeft();
            rect.top = cutout.getSafeInsetTop();
            rect.right = cutout.getSafeInsetRight();
            rect.bottom = cutout.getSafeInsetBottom();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only the top-left radius is reported, in pixels.
            RoundedCorner corner = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
            if (corner != null) {
                rect.corner = corner.getRadius();
            }
        }
        return rect;
    }

    public static void setWindowLayoutParams(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // SHORT_EDGES lets content extend into a cutout on the short edges in either orientation.
        // The modified attributes must be passed back to setAttributes to take effect.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(lp);
    }
}

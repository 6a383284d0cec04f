/*
 * Robolectric tests of the activity-bound commands, each started from a launch link carrying room
 * and code parameters. Each test drives a command through AndroidHost and then checks Android
 * state directly. That state covers started intents, scheduled alarms, the content view's
 * children, the shadow MediaRecorder, dialogs and window insets. AndroidHost.settle runs posted
 * work before checks on commands that move to the UI thread.
 */
package com.solbenor.plugins

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Insets
import android.graphics.Rect
import android.view.DisplayCutout
import android.view.InsetsState
import android.view.RoundedCorner
import android.view.RoundedCorners
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.solbenor.example.AndroidHost
import com.solbenor.plugins.ui.GameActivity
import com.solbenor.unity_android_plugin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaRecorder
import recorder.ScreenRecorder

@RunWith(RobolectricTestRunner::class)
class ActivityJobsTest {
    private lateinit var activity: GameActivity

    @Before
    fun start() {
        // The link's room and code parameters are what the URL test reads back.
        activity = AndroidHost.start("game://open?room=12&code=ab")
    }

    @Test
    fun theLaunchLinksParametersAreKeptUntilCleared() {
        AndroidHost.call("SetFromURLData")
        // The link-open callback carries an empty message; parameters are fetched one by one
        // afterwards.
        assertEquals("", AndroidHost.await("OnOpenAppFromBrower"))
        assertEquals("12", AndroidHost.call("GetUrlParam room"))
        assertEquals(true, AndroidHost.call("HaveUrlParams"))
        AndroidHost.call("ClearUrlParam")
        assertEquals(false, AndroidHost.call("HaveUrlParams"))
    }

    @Test
    fun aMissingObbShowsTheStoreDialog() {
        val app = RuntimeEnvironment.getApplication()
        // Marking the package as split into OBB files makes the download check look for one, and
        // none exists in the test.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putBoolean("isObbSplits", true)
        // The command has not returned while its dialog is up, which the host reports with this
        // text.
        assertEquals("(still running its message loop)", AndroidHost.call("CheckDownloadObb"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Download required", shadowOf(dialog).title)
        assertEquals("The game data file is missing. Please install the game again from the store.", shadowOf(dialog).message)
        assertEquals("Open store", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals(R.drawable.app_icon, shadowOf(dialog).iconId)
        // The positive button opens this package's store page through a market: link.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AndroidHost.settle()
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun appRestartSchedulesTheLaunch() {
        AndroidHost.call("AppRestart 300")
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // Example: an alarm set at time T for T+300 and read a few ms later leaves 1 to 300 ms.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..300)
        assertEquals(GameActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun removeLodingViewRemovesTheLogo() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The two children are the empty frame and the logo added over it.
        assertEquals(2, content.childCount)
        AndroidHost.call("removeLodingView x")
        // The removal is posted to the UI thread, so it must run before counting.
        AndroidHost.settle()
        assertEquals(1, content.childCount)
        // The remaining child is the frame, not the logo.
        assertFalse(content.getChildAt(0) is ImageView)
    }

    @Test
    fun screenRecordingStartsOnceAndroidAllowsIt() {
        AndroidHost.call("SetScreenrecordQuality 640 360")
        AndroidHost.call("StartScreenRecord /sdcard/rec.mp4")
        // -1 is Activity.RESULT_OK, so onActivityResult creates the projection and starts the
        // recorder.
        AndroidHost.result(-1, Intent())
        val recorder = shadowOf(ScreenRecorder.getMediaRecorder())
        assertEquals("/sdcard/rec.mp4", recorder.outputPath)
        assertEquals(640, recorder.videoWidth)
        assertEquals(360, recorder.videoHeight)
        // The size set before starting reaches the recorder, and it stays recording until the stop
        // releases it.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        AndroidHost.call("StopScreenRecord")
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
    }

    @Test
    fun aNewScreenshotIsReportedWhileListening() {
        AndroidHost.call("StartScreenShotListen")
        // The first notification finds the read permission missing, so the monitor requests it;
        // grant answers that request, after which the path is reported.
        AndroidHost.run("!screenshot /sdcard/Pictures/Screenshots/a.png")
        AndroidHost.grant()
        // The game receives the path inside a JSON array.
        assertEquals("[\"/sdcard/Pictures/Screenshots/a.png\"]", AndroidHost.await("ScreenShotCallback"))
        AndroidHost.call("StopScreenShotListen")
        // After stopping, a new screenshot produces no output.
        assertTrue(AndroidHost.run("!screenshot /sdcard/Pictures/Screenshots/b.png").isEmpty())
    }

    @Test
    fun theCutoutIsReadFromTheWindow() {
        // Before any insets exist every field is 0, in the order left|top|right|bottom|corner.
        assertEquals("0|0|0|0|0", AndroidHost.call("GetPhoneCutoutRect"))
        AndroidHost.call("SetWindowLayoutParams")
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.window.attributes.layoutInDisplayCutoutMode)
        AndroidHost.settle()
        val insets = activity.window.decorView.viewRootImpl.insetsController
        insets.onStateChanged(InsetsState(insets.state, true).apply {
            // Example: a top cutout of 80 px and a top-left radius of 24 give 0|80|0|0|24, since
            // the other three corners have radius 0.
            displayCutout = DisplayCutout(Insets.of(0, 80, 0, 0), null, Rect(100, 0, 220, 80), null, null)
            roundedCorners = RoundedCorners(Array(4) { RoundedCorner(it, if (it == 0) 24 else 0, 24, 24) })
        })
        AndroidHost.settle()
        assertEquals("0|80|0|0|24", AndroidHost.call("GetPhoneCutoutRect"))
        AndroidHost.call("CheckIsCutScreen")
        // A non-zero cutout makes the cut-screen check answer 1.
        assertEquals("1", AndroidHost.await("NotifyIsCutScreen"))
    }
}

/*
 * Exercises the plugin's device jobs on a Robolectric-started GameActivity: runtime permissions,
 * the explanation and confirm dialogs, settings and store intents, location and battery reports,
 * toast, clipboard, brightness, and screen and metadata queries. Each test sends job strings
 * through AndroidHost.call and then checks one of three things: the value returned, the messages
 * that AndroidHost.run returns after a scripted "!" event, or Robolectric shadows of the activity,
 * dialogs and toasts. AndroidHost.settle is called wherever the asserted effect only shows once
 * queued work has run.
 */
package com.solbenor.plugins

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import com.solbenor.example.AndroidHost
import com.solbenor.plugins.ui.GameActivity
import helper.PermissionHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * Replaced before every test; shadows of it supply started intents, requested permissions and
     * window attributes.
     */
    private lateinit var activity: GameActivity

    @Before
    fun start() {
        activity = AndroidHost.start(null)
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call consumes one and the
     * settings test reads intents in the order its jobs ran.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun aPermissionIsOpenOnceAndroidGrantsIt() {
        // Before the grant, the open check is false and both refusal checks are true; after the
        // grant, all three flip, which ties isVoicePermissionRefuse to RECORD_AUDIO.
        val mic = Manifest.permission.RECORD_AUDIO
        assertEquals(false, AndroidHost.call("isOpenSpecifiedPermission $mic"))
        assertEquals(true, AndroidHost.call("permissionIsDenied $mic"))
        assertEquals(true, AndroidHost.call("isVoicePermissionRefuse"))
        AndroidHost.call("requestPermissions $mic")
        AndroidHost.grant()
        assertEquals(true, AndroidHost.call("isOpenSpecifiedPermission $mic"))
        assertEquals(false, AndroidHost.call("permissionIsDenied $mic"))
        assertEquals(false, AndroidHost.call("isVoicePermissionRefuse"))
    }

    @Test
    fun reqSpecifiedPermissionExplainsBeforeAsking() {
        // Quoted words stay whole, so 'Camera' and 'To scan codes' each arrive as one argument, as
        // the dialog title and message show.
        AndroidHost.call("reqSpecifiedPermission ${Manifest.permission.CAMERA} 'Camera' 'To scan codes'")
        AndroidHost.settle()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Camera", dialog.title)
        assertEquals("To scan codes", dialog.message)
        // No system request exists while the explanation is showing; one appears only after the
        // right button is clicked.
        assertNull(shadowOf(activity).lastRequestedPermission)
        AndroidHost.run("!click right")
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        assertEquals(PermissionHelper.REQUEST_CODE, request.requestCode)
    }

    @Test
    fun settingsPagesAndTheStoreOpenForThisApp() {
        val app = Uri.fromParts("package", activity.packageName, null)
        AndroidHost.call("openPermissionSetting")
        // Intent has no value equality, so both intents are compared as toUri(0) strings, which
        // cover action and data together.
        assertEquals(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app).toUri(0), started().toUri(0))
        AndroidHost.call("openInstallAppSetting")
        assertEquals(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app).toUri(0), started().toUri(0))
        AndroidHost.call("openNotificationSetting")
        assertEquals(activity.packageName, started().getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // The first argument is the app id that goes into the market URL, and the second is the
        // store package the intent is aimed at.
        AndroidHost.call("OpenAppStore com.example.game com.android.vending")
        val store = started()
        assertEquals("market://details?id=com.example.game", store.dataString)
        assertEquals("com.android.vending", store.`package`)
    }

    @Test
    fun onlyTheDialogsRightButtonAnswersTheGame() {
        // 'No' and 'Yes' become the left and right button labels, and the last two words name the
        // object and method that are told of the answer.
        val dialog = "showDialog 'Quit?' 'Really quit' true 'No' 'Yes' false GameManager OnQuitConfirmed"
        AndroidHost.call(dialog)
        AndroidHost.settle()
        // Only the right button answers; the message is the target and method followed by an empty
        // argument, hence the trailing space.
        assertEquals(listOf("GameManager OnQuitConfirmed "), AndroidHost.run("!click right"))
        AndroidHost.call(dialog)
        AndroidHost.settle()
        // The left button sends nothing, yet it still dismisses the dialog.
        assertTrue(AndroidHost.run("!click left").isEmpty())
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun requestLocationTellsTheFix() {
        AndroidHost.call("RequestLocation myCallback")
        // The fix reaches the named callback as latitude and longitude joined by '|', here 35.6
        // and 139.7 giving "35.6|139.7".
        assertEquals(listOf("PlatformTool myCallback 35.6|139.7"), AndroidHost.run("!location 35.6 139.7"))
    }

    @Test
    fun theBatteryLevelIsToldWhileRegistered() {
        AndroidHost.call("regBatteryReceiver true")
        assertEquals(listOf("PlatformTool BatteryLevelCallBack 42"), AndroidHost.run("!battery 42"))
        AndroidHost.call("regBatteryReceiver false")
        // After unregistering, a new level of 50 produces no message at all.
        assertTrue(AndroidHost.run("!battery 50").isEmpty())
    }

    @Test
    fun toastAndClipboard() {
        AndroidHost.call("showToast 'Saved' false")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        // A false second argument yields LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        AndroidHost.call("copyTextToClipboard 'ROOM-12'")
        // The copy is only visible on the clipboard after settle has run the queued work.
        AndroidHost.settle()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("ROOM-12", clip.getItemAt(0).text)
    }

    @Test
    fun brightnessAboveOneIsIgnored() {
        AndroidHost.call("setScreenBrightness 0.5")
        AndroidHost.settle()
        assertEquals(0.5f, activity.window.attributes.screenBrightness)
        // 2 lies outside 0..1, so the earlier 0.5 stays and is read back through
        // getScreenBrightness.
        AndroidHost.call("setScreenBrightness 2")
        AndroidHost.settle()
        assertEquals(0.5f, AndroidHost.call("getScreenBrightness"))
    }

    @Test
    fun deviceQueries() {
        val size = AndroidHost.call("getScreenRealSize") as String
        // The size must be exactly {"x":N,"y":N}; any other shape makes matchEntire return null
        // and the !! throw. The test expects x to be at least y.
        val (x, y) = Regex("""\{"x":(\d+),"y":(\d+)}""").matchEntire(size)!!.destructured
        assertTrue(x.toInt() >= y.toInt())
        assertEquals("googleplay", AndroidHost.call("GetMetaData channel"))
        // The temp directory exists and comes back after the package name; the missing path is
        // left out of the result.
        val found = AndroidHost.call("GetSimulatorInfos ${System.getProperty("java.io.tmpdir")} /no/such/path") as Array<*>
        assertEquals(listOf(activity.packageName, System.getProperty("java.io.tmpdir")), found.toList())
    }
}

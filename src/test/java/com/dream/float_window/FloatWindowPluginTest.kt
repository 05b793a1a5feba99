/*
 * Drives the float_window channel through a fresh Host in each test, then checks the overlay
 * window, the saved position, started activities and toasts as Robolectric records them. The
 * positions assume a 320-pixel-wide display and a 56-pixel view, so a settle puts x at 0 or 264.
 * Idling the main looper stands in for elapsed time.
 */
package com.dream.float_window

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import example.Host
import example.NotImplemented
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatWindowPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)

    private fun call(method: String, arguments: Any? = null) = host.call("float_window", method, arguments)

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun params() = host.floatView()!!.layoutParams as WindowManager.LayoutParams

    /**
     * Reads -1 when no position was saved, so a 0 means the window really was saved at the left
     * edge.
     */
    private fun saved(key: String) = FloatWindowHelper.getPosSp(app).getInt(key, -1)

    private fun showSettled() {
        ShadowSettings.setCanDrawOverlays(true)
        call("showFloatWindow")
        idle(600)
    }

    @After
    fun tearDown() {
        call("dismissFloatWindow")
        // Const holds the flag outside any Host, so without this reset the next test could start
        // with the app marked homed.
        Const.isAppHomed = false
    }

    @Test
    fun permissionAskAndCheck() {
        assertEquals(false, call("hasFloatPerms"))
        assertNull(call("goGetFloatWindowPermission"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:com.dream.float_window", intent.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, call("hasFloatPerms"))
        assertEquals(NotImplemented, call("noSuchMethod"))
    }

    @Test
    fun showWithoutPermissionAddsNoView() {
        assertNull(call("showFloatWindow"))
        assertNull(host.floatView())
    }

    @Test
    fun showOnceSettleOnItsSideDismissAndShowAgainAtSavedPosition() {
        ShadowSettings.setCanDrawOverlays(true)
        call("showFloatWindow")
        val view = host.floatView()!!
        call("showFloatWindow")
        assertEquals(view, host.floatView())
        // With nothing saved, the window opens a third of the width in, at 106; its centre, 106 +
        // 28 = 134, is left of 160, so the settle moves it to 0.
        assertEquals(320 / 3, params().x)
        idle(600)
        assertEquals(0, params().x)
        assertEquals(0, saved(FloatWindowHelper.FLOAT_VIEW_X))

        assertNull(call("dismissFloatWindow"))
        assertNull(host.floatView())
        // commit writes synchronously, so the next show already reads 200.
        FloatWindowHelper.getPosSp(app).edit().putInt(FloatWindowHelper.FLOAT_VIEW_X, 200).commit()
        call("showFloatWindow")
        assertNotSame(view, host.floatView())
        assertEquals(200, params().x)
        idle(600)
        // 200 + 28 = 228 is past 160, so the window settles right, at 320 − 56 = 264.
        assertEquals(320 - 56, params().x)
        assertTrue(host.floatView()!!.isRightSide)
    }

    @Test
    fun dragMovesTheWindowAndReleaseSavesTheNearerSide() {
        showSettled()
        val y = params().y
        // The move passes the touch slop, so x goes from 0 to 150 and y grows by 80; on release
        // the centre, 178, is past 160, so x snaps to 264 and both coordinates are saved.
        host.touch(150f, 80f)
        assertEquals(320 - 56, params().x)
        assertEquals(y + 80, params().y)
        assertTrue(host.floatView()!!.isRightSide)
        assertEquals(320 - 56, saved(FloatWindowHelper.FLOAT_VIEW_X))
        assertEquals(y + 80, saved(FloatWindowHelper.FLOAT_VIEW_Y))
    }

    @Test
    fun tapPullsTheAppToTheFront() {
        showSettled()
        call("setAppHomed", true)
        host.touch(0f, 0f)
        idle(600)
        assertEquals(Intent.ACTION_MAIN, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun pullApp2FrontLaunchesAndWarnsOnlyWhileInTheBackground() {
        assertNull(call("setAppHomed", true))
        assertNull(call("pullApp2Front"))
        idle(600)
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, launch.action)
        assertEquals("com.dream.float_window.MainActivity", launch.component!!.className)
        // The warning toast appears within 5 s of the launch while the app still counts as homed.
        idle(5000)
        assertEquals(1, ShadowToast.shownToastCount())

        call("pullApp2Front")
        idle(600)
        // Clearing the flag before the wait keeps this second request from adding a toast.
        call("setAppHomed", false)
        idle(5000)
        assertEquals(1, ShadowToast.shownToastCount())

        call("setAppHomed", true)
        call("pullApp2Front")
        idle(150)
        call("setAppHomed", false)
        // Drops the launch queued by the second request, so the null check below concerns only
        // this third request.
        shadowOf(app).clearNextStartedActivities()
        idle(6000)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun setAppHomedIgnoresANonBoolean() {
        call("setAppHomed", true)
        // A string argument still answers success(null) and leaves the flag as it was.
        assertNull(call("setAppHomed", "no"))
        assertTrue(Const.isAppHomed)
    }
}

/*
 * Drives MainActivity under Robolectric against PanelStandIn HTTPS servers and loopback sockets,
 * with the test doing the host's part. Panels and screens made by the helpers are recorded so
 * stopAll can tear them down after each test: activities first, then panels, then any socket left
 * in LaunchVPN.tunnel. The app's HTTP calls and socket connects run on other threads, so waitFor
 * alternates between running the main looper and sleeping in real time until a condition holds.
 * Views are read by reflection on MainActivity's private fields, and startNext creates whatever
 * activity a screen asked to start.
 */
package de.blinkt.openvpn

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.blinkt.openvpn.activities.MainActivity
import de.blinkt.openvpn.core.ProfileManager
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import panel.PanelStandIn
import java.time.Duration

/** Runs MainActivity in Robolectric against the panel stand-in; the test does the host's part. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Every PanelStandIn binds the same loopback port when built, so each one must be stopped
     * before the next test can make its own.
     */
    private val panels = mutableListOf<PanelStandIn>()
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun stopAll() {
        // Pause, stop, destroy is the order a resumed activity must go down in; setup() left each
        // one resumed.
        screens.forEach { it.pause().stop().destroy() }
        panels.forEach { it.stop() }
        // The tunnel field is static and outlives a test, so a connection opened by the last
        // LaunchVPN would otherwise stay open.
        LaunchVPN.tunnel?.close()
    }

    protected fun panel(vararg servers: PanelStandIn.Server, readyAfterMillis: Long = 0, maxDevices: Int = Int.MAX_VALUE) =
        PanelStandIn(servers.toList(), readyAfterMillis, maxDevices).also { panels += it }

    /**
     * Load is fixed at 30.0 and latency at null, which the location dialog shows as "beban 30%"
     * and "latensi tdk tersedia".
     */
    protected fun server(code: String, port: Int, score: Double? = null, name: String = code, city: String = "Jakarta",
                         dns: List<String> = emptyList()) =
        PanelStandIn.Server(code, name, city, 30.0, score, null, "127.0.0.1", port, dns)

    protected fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get()

    /** Launches the screen and activates the device until the profiles are imported. */
    protected fun launchReady(): MainActivity = launch().apply {
        // "Siap terhubung" is the status the app shows once the profiles have been stored.
        view<TextView>("activate").performClick()
        waitForStatus("Siap terhubung")
    }

    /**
     * Advances the looper's clock without real sleep, which reaches delayed polls and retries at
     * once.
     */
    protected fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until [done] holds, while the app's HTTP calls and connections run. */
    protected fun waitFor(what: () -> String, done: () -> Boolean) {
        // Uses the wall clock because the background threads run in real time, not on the looper's
        // clock.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The what lambda is called only on timeout, so the message shows the latest state.
            if (System.currentTimeMillis() > end) fail("timed out waiting; ${what()}")
            Thread.sleep(20)
        }
    }

    protected fun MainActivity.waitForStatus(text: String) = waitFor({ "status reads '${status()}'" }) { status() == text }

    @Suppress("UNCHECKED_CAST")
    protected fun <T> MainActivity.view(field: String) =
        MainActivity::class.java.getDeclaredField(field).apply { isAccessible = true }.get(this) as T

    protected fun MainActivity.views(): List<View> {
        val all = mutableListOf<View>()
        fun walk(view: View) {
            all += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(requireViewById<View>(android.R.id.content))
        return all
    }

    protected fun MainActivity.status() = view<TextView>("status").text.toString()

    protected fun MainActivity.button() = view<TextView>("connect").text.toString()

    /** The host's part: starts the activity that [from] asked for, if any; returns its class. */
    protected fun startNext(from: Activity): Class<*>? {
        // Robolectric removes the intent it returns, so each started activity is handled once;
        // null means nothing was asked for.
        val intent = shadowOf(from).nextStartedActivity ?: return null
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // Only create() runs, with the app's intent so its extras arrive.
        Robolectric.buildActivity(type, intent).create()
        return type
    }

    /**
     * getInstance reads the stored profiles again on each call, so this returns what has been
     * saved by now.
     */
    protected fun profiles() = ProfileManager.getInstance(RuntimeEnvironment.getApplication()).profiles
}

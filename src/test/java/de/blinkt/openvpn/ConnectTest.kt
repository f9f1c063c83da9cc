/*
 * Tests the power button, the location dialog, disconnecting and failover. Each remote is a
 * loopback ServerSocket: the open ones accept, and refusingPort gives a port with no listener.
 * LaunchVPN opens a plain socket to the profile's remote, so the status depends on whether that
 * socket opens. After each power click, startNext creates the activity the screen asked for.
 */
package de.blinkt.openvpn

import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import de.blinkt.openvpn.activities.DisconnectVPN
import de.blinkt.openvpn.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetAddress
import java.net.ServerSocket

class ConnectTest : AppTest() {
    /** Remotes that accept connections. */
    private val open = List(2) { ServerSocket(0, 50, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 } }

    @After
    fun closeRemotes() = open.forEach { it.close() }

    /**
     * use closes the socket at once, so the port it returns has no listener.
     */
    private fun refusingPort() = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }

    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    /** Opens the location dialog from the server card, then clicks [items] in the dialogs that follow. */
    private fun MainActivity.pick(vararg items: Int) {
        (selectedLocation.parent as View).performClick()
        // Each index is clicked in the latest dialog, so pick(1, 0) picks the first country group
        // and then its first server.
        items.forEach { dialog().clickOnItem(it) }
    }

    private fun MainActivity.clickPower() = view<Button>("connect").performClick()

    private fun MainActivity.connectTo(expected: String) {
        clickPower()
        // The connection attempt begins only when LaunchVPN is created here.
        assertEquals(LaunchVPN::class.java, startNext(this))
        assertEquals("BATALKAN", button())
        waitForStatus(expected)
        assertEquals("PUTUSKAN", button())
    }

    @Test
    fun locationDialogGroupsServersByCountryAndSetsTheChoice() {
        panel(server("ID1", 1, name = "Jakarta 1"), server("SG1", 2, name = "Singapore 1", city = ""),
            server("ID2", 3, name = "Surabaya 1", city = "Surabaya"))
        val screen = launchReady()
        screen.pick()
        // An automatic entry comes first, then one entry per country with its server count.
        assertEquals(listOf("⚡ Otomatis · server tercepat", "Indonesia · 2 server tersedia", "Singapore · 1 server tersedia"),
            dialog().items.map { it.toString() })
        dialog().clickOnItem(2)
        assertEquals(listOf("Singapore 1 · Singapore · beban 30% · latensi tdk tersedia"), dialog().items.map { it.toString() })
        dialog().clickOnItem(0)
        assertEquals("Singapore 1 · Singapore · beban 30% · latensi tdk tersedia", screen.selectedLocation.text.toString())
        assertEquals(2, screen.view<Spinner>("serverPicker").selectedItemPosition)
    }

    @Test
    fun automaticConnectsTheLowestScoreAndAChoiceConnectsThatServerAfterARefetch() {
        // ID2's score of 12.5 is below ID1's 40.0, so automatic mode must connect to ID2.
        panel(server("ID1", open[0].localPort, score = 40.0), server("ID2", open[1].localPort, score = 12.5))
        val screen = launchReady()
        screen.connectTo("Terhubung · ID2")
        // Takes the waiting connection from the backlog so the remote does not hold it.
        open[1].accept().close()
        // The click while connected disconnects, and startNext runs DisconnectVPN.
        screen.clickPower()
        startNext(screen)
        screen.pick(1, 0)
        // Turning on the first switch re-fetches the profiles, and the hand-picked ID1 must still
        // be used afterwards.
        screen.views().filterIsInstance<Switch>().first().performClick()
        screen.waitForStatus("Siap terhubung")
        screen.connectTo("Terhubung · ID1")
        open[0].accept().close()
    }

    @Test
    fun disconnectClosesTheTunnelWithoutFailover() {
        panel(server("ID1", open[0].localPort), server("ID2", open[1].localPort))
        val screen = launchReady()
        screen.connectTo("Terhubung · ID1")
        // Keeping the accepted side open lets the test see the disconnect, because read returns -1
        // once the tunnel socket is closed.
        open[0].accept().use { remote ->
            remote.soTimeout = 5000
            screen.clickPower()
            assertEquals(DisconnectVPN::class.java, startNext(screen))
            assertEquals("HUBUNGKAN", screen.button())
            assertEquals(-1, remote.getInputStream().read())
        }
        // After three seconds of looper time no LaunchVPN has been started, so a user disconnect
        // does not fail over.
        idleFor(3000)
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun automaticFailsOverToTheNextServerUntilAllFailedAndAChoiceDoesNot() {
        // ID1 has the lower score but refuses connections, so automatic mode tries it first and
        // must fall back to ID2.
        panel(server("ID1", refusingPort(), score = 5.0), server("ID2", open[0].localPort, score = 50.0))
        val screen = launchReady()
        // After the fallback status, 3000 ms of looper time passes before LaunchVPN is started for
        // the next server.
        fun failOver() {
            screen.waitForStatus("Mencoba server cadangan…")
            idleFor(3000)
            assertEquals(LaunchVPN::class.java, startNext(screen))
        }
        screen.clickPower()
        startNext(screen)
        failOver()
        screen.waitForStatus("Terhubung · ID2")

        screen.clickPower()
        startNext(screen)
        // Once open[0] is closed, neither remote accepts, so the next automatic try fails on ID1
        // and then on ID2.
        open[0].close()
        screen.clickPower()
        startNext(screen)
        failOver()
        screen.waitForStatus("Semua server gagal dihubungi")

        // With a server picked by hand, a failed connect brings the button back to "HUBUNGKAN" and
        // starts no further attempt.
        screen.pick(1, 0)
        screen.clickPower()
        startNext(screen)
        waitFor({ "button reads '${screen.button()}'" }) { screen.button() == "HUBUNGKAN" }
        idleFor(3000)
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}

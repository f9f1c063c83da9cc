/*
 * Tests activation refusals, status polling while servers are pending, and what happens when the
 * panel no longer knows the stored token.
 */
package de.blinkt.openvpn

import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PanelTest : AppTest() {
    @Test
    fun refusedActivationShowsThePanelMessageElseTheCode() {
        // With maxDevices 0 the first activation is refused with a message, which the app shows as
        // it is.
        val panel = panel(server("ID1", 1), maxDevices = 0)
        val screen = launch()
        val activate = screen.view<Button>("activate")
        activate.performClick()
        screen.waitForStatus("Batas perangkat tercapai")
        assertTrue(activate.isEnabled)
        // In maintenance the panel answers 503 with no body, so the app shows the code instead.
        panel.maintenance = true
        activate.performClick()
        screen.waitForStatus("Aktivasi gagal (503)")
    }

    @Test
    fun statusPollsEveryThreeSecondsWhileServersArePendingThenFetchesProfiles() {
        panel(server("ID1", 1), server("ID2", 2), readyAfterMillis = 2000)
        val screen = launch()
        screen.view<Button>("activate").performClick()
        screen.waitForStatus("Server siap: 0 / 2")
        // The real sleep lets the panel's wall clock pass readyAfterMillis. Then 2900 ms of looper
        // time stays just short of the three-second poll, and 100 more runs it.
        Thread.sleep(2000)
        idleFor(2900)
        assertEquals("Server siap: 0 / 2", screen.status())
        idleFor(100)
        assertEquals("Menyiapkan profil semua server…", screen.status())
        screen.waitForStatus("Siap terhubung")
        assertEquals(2, profiles().size)
    }

    @Test
    fun aTokenThePanelDoesNotKnowShowsItsMessageAndOffersActivationAgain() {
        // The second panel has no devices, so the token stored through the first one gets 401.
        panel(server("ID1", 1)).also { launchReady() }.stop()
        panel(server("ID1", 1))
        val screen = launch().apply { waitForStatus("Token tidak dikenal") }
        val activate = screen.view<Button>("activate")
        assertEquals(View.VISIBLE, activate.visibility)
        activate.performClick()
        screen.waitForStatus("Siap terhubung")
    }
}

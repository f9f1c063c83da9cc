/*
 * Checks how the panel's profiles are imported into ProfileManager and how the DNS filter switches
 * work. One profile is stored per server, named "VPN Rakyat — " and the server's code, with the
 * remote and the first two DNS lines of its profile text. While any filter switch is on, a fixed
 * resolver pair for that set of switches replaces the profile's own DNS.
 */
package de.blinkt.openvpn

import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import de.blinkt.openvpn.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ImportTest : AppTest() {
    @Test
    fun importsOneProfilePerServerAndReplacesThemOnTheNextFetch() {
        // ID1 gets three DNS lines, and only the first two are expected back.
        panel(server("ID1", 1201, dns = listOf("192.0.2.1", "192.0.2.2", "192.0.2.3")), server("SG1", 1202))
        assertEquals(View.VISIBLE, launchReady().view<Button>("connect").visibility)
        // A second launch uses the stored token and fetches again, and the stored names must still
        // be exactly the two servers' names.
        launch().waitForStatus("Siap terhubung")
        val stored = profiles().associateBy { it.mName }
        assertEquals(setOf("VPN Rakyat — ID1", "VPN Rakyat — SG1"), stored.keys)
        val id1 = stored.getValue("VPN Rakyat — ID1")
        assertEquals(listOf("127.0.0.1", 1201, "192.0.2.1", "192.0.2.2"),
            listOf(id1.mRemoteHost, id1.mRemotePort, id1.mDNS1, id1.mDNS2))
        // SG1's profile text has no DNS line, so mDNS1 stays null.
        assertEquals(null, stored.getValue("VPN Rakyat — SG1").mDNS1)
    }

    @Test
    fun aPanelWithNoReadyServersSaysSo() {
        // With no servers, the panel reports none ready, and activation ends on that message.
        panel()
        val screen = launch()
        screen.view<Button>("activate").performClick()
        screen.waitForStatus("Belum ada server yang siap.")
    }

    @Test
    fun dnsSwitchesAreKeptAndReimportTheProfilesByPriority() {
        panel(server("ID1", 1, dns = listOf("192.0.2.1")))
        var screen = launchReady()
        // single throws unless exactly one switch carries the label.
        fun MainActivity.switch(label: String) = views().filterIsInstance<Switch>().single { it.text == label }
        fun toggle(label: String) {
            screen.switch(label).performClick()
            screen.waitForStatus("Siap terhubung")
        }
        fun summary() = screen.view<TextView>("protectionSummary").text.toString()
        fun dns() = profiles().single().let { listOf(it.mDNS1, it.mDNS2) }
        assertEquals("Tidak ada filter aktif", summary())
        assertEquals(listOf("192.0.2.1", null), dns())
        toggle("Blokir situs berbahaya")
        assertEquals("1 filter aktif", summary())
        // The pair changes as each further filter is turned on, and each set of switches has its
        // own pair.
        assertEquals(listOf("9.9.9.9", "149.112.112.112"), dns())
        toggle("Blokir pelacak")
        assertEquals(listOf("94.140.14.14", "94.140.15.15"), dns())
        toggle("Blokir konten dewasa")
        assertEquals(listOf("94.140.14.15", "94.140.15.16"), dns())

        // A fresh launch shows that all three switches were kept.
        screen = launch().apply { waitForStatus("Siap terhubung") }
        assertEquals("3 filter aktif", summary())
        assertTrue(screen.switch("Blokir pelacak").isChecked)
        // Once every filter is off, the profile's own DNS comes back, with no second entry.
        listOf("Blokir konten dewasa", "Blokir pelacak", "Blokir situs berbahaya").forEach(::toggle)
        assertEquals("Tidak ada filter aktif", summary())
        assertEquals(listOf("192.0.2.1", null), dns())
    }
}

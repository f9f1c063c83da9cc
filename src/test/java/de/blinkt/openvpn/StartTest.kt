/*
 * Checks that the first start shows the not-activated state, the activate button and the mark
 * image, and that a later launch finds the stored token, hides activation and gets ready without a
 * click.
 */
package de.blinkt.openvpn

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun opensNotActivatedThenSkipsActivationOnceATokenIsStored() {
        panel(server("ID1", 1))
        val first = launch()
        assertEquals("PERANGKAT BELUM DIAKTIFKAN", first.status())
        val activate = first.view<TextView>("activate")
        assertEquals(View.VISIBLE, activate.visibility)
        assertEquals("Aktivasi perangkat", activate.text)
        val mark = first.views().filterIsInstance<ImageView>().single()
        assertEquals(R.drawable.vpn_rakyat_mark, shadowOf(mark.drawable).createdFromResId)

        activate.performClick()
        first.waitForStatus("Siap terhubung")
        val again = launch()
        assertEquals(View.GONE, again.view<TextView>("activate").visibility)
        // The status has already changed from the not-activated text before any waiting.
        assertNotEquals("PERANGKAT BELUM DIAKTIFKAN", again.status())
        again.waitForStatus("Siap terhubung")
    }
}

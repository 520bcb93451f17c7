package com.sybenex.ultidash

import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog()

    /** Wacht de achtergrond-threads af die [block] start en laat daarna de main looper lopen. */
    private fun runThreads(block: () -> Unit) {
        val before = Thread.getAllStackTraces().keys
        block()
        Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("Thread-") }.forEach { it.join(30000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun check(versionCode: Int, manual: Boolean = false) = DashServer(versionCode, "1.$versionCode")
        .use { server -> runThreads { AppUpdate.check(activity, server.baseUrl, manual) } }

    @Test
    fun automaticCheckShowsOnlyANewerVersion() {
        check(9)
        assertNull(dialog)
        check(10)
        assertEquals("Update beschikbaar", shadowOf(dialog).title)
    }
}

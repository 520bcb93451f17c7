/*
 * Runs AppUpdate.check against a local DashServer under Robolectric and inspects the dialog it
 * leaves and the install intent it starts. The check works on background threads, so runThreads
 * waits for new threads and then drains the main looper, where the dialogs appear.
 */
package com.sybenex.ultidash

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import java.io.File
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

    private fun runThreads(block: () -> Unit) {
        // Threads alive before the block are excluded, and only default-named Thread-N threads are
        // joined, for up to 30 seconds each.
        val before = Thread.getAllStackTraces().keys
        block()
        Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("Thread-") }.forEach { it.join(30000) }
        // Idling runs the work those threads posted to the main thread, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun check(versionCode: Int, manual: Boolean = false) = DashServer(versionCode, "1.$versionCode")
        .use { server -> runThreads { AppUpdate.check(activity, server.baseUrl, manual) } }

    private fun install(apk: File) = DashServer(10, "1.10", apk).use { server ->
        runThreads { AppUpdate.check(activity, server.baseUrl) }
        // Clears earlier started activities so that nextStartedActivity later returns only what
        // the button click starts.
        shadowOf(activity).clearNextStartedActivities()
        runThreads {
            // Clicks the positive button of the update dialog the automatic check left open
            // against a server that offers an APK.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun automaticCheckShowsOnlyANewerVersion() {
        // A server versionCode of 9 gives no automatic dialog, while 10 does.
        check(9)
        assertNull(dialog)
        check(10)
        assertEquals("Update beschikbaar", shadowOf(dialog).title)
    }

    @Test
    fun manualCheckReportsUpToDateAndFailure() {
        check(9, manual = true)
        assertEquals("Geen update nodig", shadowOf(dialog).title)
        runThreads { UltiDashNative(activity).checkUpdate() }
        assertEquals("Update checken mislukt", shadowOf(dialog).title)
    }

    @Test
    fun installsApkOfThisAppThroughFileProvider() {
        install(File("target/resources.ap_"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals("content://com.sybenex.ultidash.fileprovider/update/ultidash-update.apk", started.data.toString())
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun deletesApkOfAnotherPackage() {
        install(File("/usr/share/android-framework-res/framework-res.apk"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // The foreign APK is rejected: nothing is started and the cached download is deleted.
        assertFalse(File(activity.cacheDir, "ultidash-update.apk").exists())
    }
}

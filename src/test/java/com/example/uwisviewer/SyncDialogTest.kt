package com.example.uwisviewer

import android.content.Intent
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.databinding.DialogSyncBinding
import com.example.uwisviewer.net.UwisForegroundService
import com.example.uwisviewer.stubs.UwisDeviceStub
import com.example.uwisviewer.ui.MainActivity
import com.example.uwisviewer.ui.SyncDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SyncDialogTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val app = controller.get().application
    private val service = Robolectric.buildService(UwisForegroundService::class.java).create().get()
    private val port = app.resources.getInteger(R.integer.uwis_port)

    private fun <T : View> view(id: Int): T =
        (controller.get().supportFragmentManager.findFragmentByTag("sync") as DialogFragment).requireDialog().findViewById(id)

    private val status get() = view<TextView>(R.id.tvStatus).text.toString()

    private fun log(): List<String> {
        val rv = view<RecyclerView>(R.id.rvSyncLog)
        val adapter = rv.adapter as SyncDialogFragment.SyncLogAdapter
        return (0 until adapter.itemCount).map { adapter.createViewHolder(rv, 0).apply { adapter.bindViewHolder(this, it) }.tv.text.toString() }
    }

    /** The host's part: hands each started intent to the one real service and runs the main looper until [done]. */
    private fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            generateSequence { shadowOf(app).nextStartedService }.forEach { service.onStartCommand(it, 0, 0) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out; status line: $status, log: ${log()}" }
            Thread.sleep(20)
        }
    }

    private fun click(id: Int) = view<Button>(id).performClick()

    @Test
    fun start() {
        assertEquals("checking status", status)
        runUntil { status != "checking status" }
        println("status line: $status")
        assertEquals("authentication required", status)
    }

    @Test
    fun close() {
        view<ImageButton>(R.id.btnClose).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("sync"))
    }

    @Test
    fun bindingResolvesTheLayoutAndNamesAMissingView() {
        val binding = DialogSyncBinding.inflate(LayoutInflater.from(controller.get()))
        assertEquals("Sync log", binding.tvSyncLogTitle.text.toString())
        (binding.tvStatus.parent as ViewGroup).removeView(binding.tvStatus)
        val e = assertThrows(NullPointerException::class.java) { DialogSyncBinding.bind(binding.root) }
        assertEquals("Missing required view with ID: com.example.uwisviewer:id/tvStatus", e.message)
    }

    @Test
    fun setupIsLoggedMaskedOrFails() {
        val items = listOf("DIVER Diver 7 at 10.1.2.3", "STATIC 0x1A2B (depth=12.3 m)", "DYNAMIC 0xBEEF (depth=4 m)")
        val cases = listOf(
            items to listOf("sync started", "diver: Diver 7 at [hidden]", "static mark: [hidden] (depth 12.3 m)",
                "dynamic mark: [hidden] (depth 4 m)", "sync finished"),
            listOf("ERROR device busy") to listOf("sync started", "sync failed (device busy)"),
            null to listOf("sync started", "sync failed (Connection refused)"))
        for ((lines, expected) in cases) {
            val device = lines?.let { UwisDeviceStub(port, it, "secret") }
            click(R.id.btnRequestSetup)
            assertEquals("sending request", ShadowToast.getTextOfLatestToast())
            assertEquals("sync started", status)
            runUntil { log().size == expected.size }
            device?.close()
            assertEquals(expected, log())
            assertEquals(expected.last().substringBefore(" ("), status)
        }
    }

    @Test
    fun authAnswersAreShownAndKept() {
        runUntil { status == "authentication required" }
        click(R.id.btnAuth)
        assertEquals("give password", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).peekNextStartedService())

        UwisDeviceStub(port, emptyList(), "secret").use {
            for ((password, expected) in listOf("wrong" to "authentication failed", "secret" to "authenticated")) {
                view<EditText>(R.id.etPassword).setText(password)
                click(R.id.btnAuth)
                assertEquals("authenticating", status)
                runUntil { status != "authenticating" }
                assertEquals(expected, status)
            }
        }
        controller.pause().resume()
        runUntil { status != "checking status" }
        assertEquals("authenticated", status)
        assertTrue(shadowOf(app).broadcastIntents.last { it.action == "UWIS_AUTH" }.getBooleanExtra("auth_success", false))

        for ((message, expected) in listOf("AUTH_FAIL" to "authentication failed",
                "ALARM_AUTH_REQUIRED" to "authentication required to send an alarm")) {
            app.sendBroadcast(Intent("UWIS_STATUS").setPackage(app.packageName).putExtra("status", message))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(expected, status)
        }
    }
}

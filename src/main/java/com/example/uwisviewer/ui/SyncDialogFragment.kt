/*
 * Shows a sync dialog that asks UwisForegroundService to run a setup or a password authentication,
 * and turns the service's broadcasts into a status line and a scrolling log. Button clicks send
 * Intents to the service. While the dialog is resumed, two receivers take status and auth
 * broadcasts, set tvStatus directly, and queue log lines through postLog into logQueue. A single
 * coroutine started in onCreateDialog drains logQueue while the dialog is at least STARTED, masks
 * IP and hex tokens, and appends each line to SyncLogAdapter after a 400 ms pause. authInFlight
 * links the auth button to authReceiver so that a failed attempt reads differently from a plain
 * query answer.
 */
package com.example.uwisviewer.ui

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.R
import com.example.uwisviewer.net.UwisForegroundService
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class SyncDialogFragment : DialogFragment() {

    // --- Peitettävät kuviot (hex-tunnisteet ja IP-osoitteet)
    private val hexRegex = Regex("0x[0-9A-Fa-f]+")
    private val ipRegex = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")

    // --- UI
    private lateinit var tvStatus: TextView
    private lateinit var btnRequestSetup: Button
    private lateinit var etPassword: EditText
    private lateinit var btnAuth: Button
    private lateinit var rvSyncLog: RecyclerView

    private lateinit var logAdapter: SyncLogAdapter
    /**
     * Set when the user sends a password and cleared by the next UWIS_AUTH broadcast. It decides
     * whether a negative answer shows auth_failed or auth_required.
     */
    private var authInFlight = false

    /**
     * ts is stored with each entry, but onBindViewHolder shows only text.
     */
    data class SyncLogEntry(val ts: Long, val text: String)

    // Puskurikanava (main/UI -> consumer coroutine)
    private val logQueue = Channel<String>(capacity = 64)

    /**
     * Append-only list of log lines, one plain TextView per row. append and clear report exact
     * positions, so the RecyclerView animates only the rows that changed.
     */
    class SyncLogAdapter : RecyclerView.Adapter<SyncLogAdapter.VH>() {
        private val items = mutableListOf<SyncLogEntry>()
        class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val tv = TextView(parent.context)
            // Padding values are in pixels, not dp.
            tv.setPadding(0, 6, 0, 6)
            return VH(tv)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.tv.text = items[position].text
        }

        override fun getItemCount(): Int = items.size

        fun append(e: SyncLogEntry) {
            // The old size is the index the new entry will take, e.g. 3 entries means the new one
            // sits at position 3.
            val pos = items.size
            items.add(e)
            notifyItemInserted(pos)
        }

        fun clear() {
            val n = items.size
            // Returns early so an empty range is never reported as removed.
            if (n == 0) return
            items.clear()
            notifyItemRangeRemoved(0, n)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_sync, null, false)

        // --- LOKI
        rvSyncLog = view.findViewById(R.id.rvSyncLog)
        logAdapter = SyncLogAdapter()
        rvSyncLog.adapter = logAdapter
        rvSyncLog.layoutManager = LinearLayoutManager(requireContext())

        // consumer: peitä IP/hex + drain lokiin
        lifecycleScope.launch {
            // Collection stops when the dialog falls below STARTED and restarts on return.
            // Messages sent meanwhile stay buffered in the channel, up to its capacity of 64.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                logQueue.receiveAsFlow().collect { text ->
                    val cleaned = text
                        .replace(ipRegex, "[hidden]")
                        .replace(hexRegex, "[hidden]")

                    // Each line waits 400 ms before it is shown, so a burst of broadcasts appears
                    // as lines at least that far apart instead of all at once.
                    delay(400)

                    logAdapter.append(SyncLogEntry(System.currentTimeMillis(), cleaned))
                    // Keeps the newest line in view after every append.
                    rvSyncLog.scrollToPosition(logAdapter.itemCount - 1)
                }
            }
        }

        // --- UI-komponentit
        btnRequestSetup = view.findViewById(R.id.btnRequestSetup)
        etPassword = view.findViewById(R.id.etPassword)
        btnAuth = view.findViewById(R.id.btnAuth)
        tvStatus = view.findViewById(R.id.tvStatus)

        // The close button is optional: a layout without it still opens, and the dialog still
        // closes with back or a tap outside.
        view.findViewById<ImageButton>(R.id.btnClose)
            ?.setOnClickListener { dismiss() }

        // Clears the previous run's log first, so the log shows only the setup that is being
        // started.
        btnRequestSetup.setOnClickListener {
            logAdapter.clear()
            tvStatus.setText(R.string.sync_started)
            postLog(R.string.sync_started)

            UwisForegroundService.requestSetup(requireContext())
            Toast.makeText(
                requireContext(),
                getString(R.string.sending_request_setup),
                Toast.LENGTH_SHORT
            ).show()
        }

        btnAuth.setOnClickListener {
            val pwd = etPassword.text?.toString().orEmpty()
            // An empty field only shows a toast. No Intent is sent and authInFlight stays
            // unchanged.
            if (pwd.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.give_password), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            authInFlight = true
            Intent(requireContext(), UwisForegroundService::class.java).apply {
                action = "ACTION_DO_AUTH"
                putExtra("EXTRA_AUTH_PASSWORD", pwd)
                putExtra("EXTRA_AUTH_LEVEL_REQ", 0)
            }.also { requireContext().startService(it) }

            tvStatus.setText(R.string.authenticating)
        }

        return AlertDialog.Builder(requireContext())
            .setView(view)
            .create()
    }

    override fun onResume() {
        super.onResume()
        // The receivers exist only between onResume and onPause, so broadcasts sent while paused
        // are not seen. The two queries below ask the service to report its current auth state and
        // status right away.
        register("UWIS_STATUS", statusReceiver)
        register("UWIS_AUTH", authReceiver)

        tvStatus.setText(R.string.checking_status)
        Intent(requireContext(), UwisForegroundService::class.java)
            .apply { action = "UWIS_QUERY_AUTH" }
            .also { requireContext().startService(it) }
        Intent(requireContext(), UwisForegroundService::class.java)
            .apply { action = "UWIS_QUERY_STATUS" }
            .also { requireContext().startService(it) }
    }

    private fun register(action: String, receiver: BroadcastReceiver) {
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            requireContext(),
            receiver,
            IntentFilter(action),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onPause() {
        super.onPause()
        // runCatching swallows the exception that unregisterReceiver throws for a receiver that is
        // not registered.
        runCatching { requireContext().unregisterReceiver(statusReceiver) }
        runCatching { requireContext().unregisterReceiver(authReceiver) }
    }

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            val s = i?.getStringExtra("status") ?: return
            when {
                // Exact matches are tested before the prefix checks. Prefixed messages carry an
                // optional payload after the first ':'.
                s == "AUTH_OK" || s == "AUTH_FAIL" -> {
                    tvStatus.setText(if (s == "AUTH_OK") R.string.auth_ok else R.string.auth_failed)
                }

                s.startsWith("SETUP_START") -> postLog(R.string.sync_started)

                s.startsWith("SETUP_DIVER") -> {
                    // With no ':' the payload is empty and the log shows "OK", e.g. "SETUP_DIVER"
                    // logs OK while "SETUP_DIVER: 3" logs "3".
                    val raw = s.substringAfter(':', "").trim()
                    postLog(R.string.sync_received_diver, raw.ifEmpty { "OK" })
                }

                s.startsWith("SETUP_ALARM") -> {
                    val raw = s.substringAfter(':', "").trim()
                    postLog(R.string.sync_received_alarm, raw.ifEmpty { "OK" })
                }

                s.startsWith("SETUP_GENERIC") -> {
                    val raw = s.substringAfter(':', "").trim()
                    postLog(R.string.sync_received_generic, raw.ifEmpty { "OK" })
                }

                s.startsWith("SETUP_STATIC") -> {
                    val raw = s.substringAfter(':', "").trim()
                    postLog(R.string.sync_received_static, formatMarkLine(raw))
                }

                s.startsWith("SETUP_DYNAMIC") -> {
                    val raw = s.substringAfter(':', "").trim()
                    postLog(R.string.sync_received_dynamic, formatMarkLine(raw))
                }

                s.startsWith("SETUP_FINISH_OK") -> {
                    tvStatus.setText(R.string.sync_finished_ok)
                    postLog(R.string.sync_finished_ok)
                }

                s.startsWith("SETUP_FINISH_FAIL") -> {
                    val raw = s.substringAfter(':', "").trim()
                    tvStatus.setText(R.string.sync_finished_fail)
                    // Built with postLogRaw because the reason is concatenated, e.g.
                    // "SETUP_FINISH_FAIL: timeout" logs the fail text followed by " (timeout)".
                    postLogRaw(getString(R.string.sync_finished_fail) + if (raw.isNotEmpty()) " ($raw)" else "")
                }

                s == "ALARM_AUTH_REQUIRED" ||
                        s.equals("Alarm not sent: authentication required", ignoreCase = true) -> {
                    tvStatus.setText(R.string.auth_required_to_send_alarm)
                }

                else -> {}
            }
        }
    }

    private val authReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i?.action != "UWIS_AUTH") return
            // A missing extra counts as failure and level 0. The level is only logged.
            val ok = i.getBooleanExtra("auth_success", false)
            val lvl = i.getIntExtra("auth_level", 0)
            val resId = when {
                ok -> R.string.auth_ok
                // The failure text appears only after the user's own attempt. A negative answer to
                // the onResume query shows auth_required instead.
                authInFlight -> R.string.auth_failed
                else -> R.string.auth_required
            }
            tvStatus.setText(resId)
            authInFlight = false
            Log.d("UWIS/UI", "AUTH broadcast received: ${getString(resId)} (level=$lvl)")
        }
    }

    // --- Apufunktiot:
    private fun postLog(resId: Int, vararg args: Any) {
        val text = getString(resId, *args)
        // trySend does not suspend. When 64 messages are already waiting, it fails and the line is
        // not logged.
        logQueue.trySend(text)
    }

    private fun postLogRaw(text: String) {
        logQueue.trySend(text)
    }

    private fun formatMarkLine(raw: String): String {
        // raw: "0x1234 (depth=12.3 m)" tai "0x1234"
        val idOnly = raw.substringBefore(" (", raw).trim()
        val id = if (idOnly.isEmpty()) raw.trim() else idOnly
        val depthRx = Regex("""depth=([0-9]+(?:\.[0-9]+)?)\s*m""")
        val depth = depthRx.find(raw)?.groupValues?.getOrNull(1)
        // "0x1234 (depth=12.3 m)" gives "0x1234 (depth 12.3 m)", which the consumer then logs as
        // "[hidden] (depth 12.3 m)". A depth without the "m" unit is dropped.
        return if (depth.isNullOrBlank()) id else "$id (depth $depth m)"
    }
}

// Stand-in for the UWIS device, for tests only: the device itself is not rebuilt. It listens on
// 127.0.0.1 and answers the service's line protocol from what it is given: the setup lines it
// sends back before "END", and the one password it accepts.
package com.example.uwisviewer.stubs

import java.io.Closeable
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class UwisDeviceStub(port: Int, private val setupLines: List<String>, private val password: String) : Closeable {

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                runCatching { server.accept().use { answer(it.getInputStream().bufferedReader().readLine(), it.getOutputStream()) } }
            }
        }
    }

    private fun answer(request: String?, out: OutputStream) {
        val words = request.orEmpty().split(' ', limit = 3)
        val reply = when {
            request == "SETUP" -> setupLines + "END"
            words[0] == "AUTH" && words.size == 3 ->
                listOf(if (words[2] == password) "AUTH_OK ${words[1]}" else "AUTH_FAIL")
            else -> listOf("ERROR unknown request")
        }
        out.write(reply.joinToString("") { "$it\n" }.toByteArray())
    }

    override fun close() = server.close()
}

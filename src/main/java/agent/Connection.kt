/*
 * Reads and writes packets over a socket, each framed as two modified-UTF strings: the simple name
 * of a class nested in Control4Tcp, then its JSON body. The constructor starts runReadLoop and
 * runSendLoop in a private scope, and when the read coroutine ends the whole connection closes.
 * Outgoing packets queue on an unbounded outbox. Each state change or received packet cancels the
 * previous watchdog job and starts a new one.
 */
package agent

import com.android.agent.Control4Tcp
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.*
import java.net.Socket

interface Packet

/**
 * A timeout of 0 makes setState start no authWatchdog, so AUTHENTICATED runs without that timer.
 */
enum class ConnectionState(val timeoutMs: Long) { WAITING_AUTH(10000), WAITING_PAIR_CONFIRM(30000), AUTHENTICATED(0) }

fun Closeable.closeQuietly() {
    runCatching { close() }
}

class Connection(val socket: Socket, private val handler: (Connection, Packet) -> Unit) {
    private val scope = CoroutineScope(Job())
    private var authJob: Job? = null
    private var heartbeatJob: Job? = null
    val outbox = Channel<Packet>(Channel.UNLIMITED)
    var state = ConnectionState.WAITING_AUTH
        private set

    init {
        // invokeOnCompletion fires on normal end, failure or cancellation, so any end of reading
        // also stops the send loop and closes the socket.
        scope.launch { runReadLoop(this@Connection) }.invokeOnCompletion { close() }
        scope.launch { runSendLoop(this@Connection) }
    }

    fun setState(s: ConnectionState) {
        state = s
        // Cancelling first means entering AUTHENTICATED drops any pending watchdog and starts
        // none.
        authJob?.cancel()
        if (s.timeoutMs > 0) authJob = scope.launch { authWatchdog(this@Connection) }
    }

    fun handlePacket(p: Packet) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch { heartbeatWatchdog(this@Connection) }
        handler(this, p)
    }

    fun sendError(code: Int, message: String) {
        outbox.trySend(Control4Tcp.Error(code, message))
        // The error is queued before the channel closes, so it is the last packet accepted.
        outbox.close()
    }

    fun close() {
        scope.cancel()
        socket.closeQuietly()
    }

    fun readPacket(stream: DataInputStream, buffer: ByteArray): Pair<String, Packet>? {
        val type = stream.readUTF()
        val json = stream.readUTF()
        // Both strings are already consumed when an unknown type returns null, so the next frame
        // still starts in the right place.
        val packetClass = Control4Tcp::class.java.declaredClasses.find { it.simpleName == type } ?: return null
        return type to (Json.decodeFromString(serializer(packetClass), json) as? Packet ?: return null)
    }

    companion object {
        fun writePacket(stream: OutputStream, packet: Packet, buffer: ByteArray): Int {
            val json = Json.encodeToString(serializer(packet.javaClass), packet)
            DataOutputStream(stream).run {
                writeUTF(packet.javaClass.simpleName)
                writeUTF(json)
            }
            return json.length
        }
    }
}

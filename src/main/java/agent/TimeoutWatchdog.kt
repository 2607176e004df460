/*
 * Holds timers that raise a connection error when expected progress does not happen. Also wraps
 * the read and send loops so they run on the IO dispatcher, with the withContext scope deciding
 * when each loop stops.
 */
package agent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun heartbeatWatchdog(connection: Connection) {
    // Fires once, after 60 seconds, unless the calling coroutine is cancelled first.
    delay(60000L)
    connection.sendError(1002, "Heartbeat timeout")
}

suspend fun authWatchdog(connection: Connection) {
    // Wait for as long as the current state allows, then fail if it has not moved on
    delay(connection.state.timeoutMs)
    // The state is read again after the delay, so any state past the two waiting ones closes the
    // connection.
    when (connection.state) {
        ConnectionState.WAITING_AUTH -> {
            connection.sendError(1001, "Authentication timeout")
        }

        ConnectionState.WAITING_PAIR_CONFIRM -> {
            connection.sendError(1003, "Pair confirmation timeout")
        }

        else -> {
            connection.close()
        }
    }
}

suspend fun runSendLoop(connection: Connection) {
    withContext(Dispatchers.IO) {
        sendLoop(connection, this)
    }
}

suspend fun runReadLoop(connection: Connection) {
    withContext(Dispatchers.IO) {
        readLoop(connection, this)
    }
}

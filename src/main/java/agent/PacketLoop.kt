/*
 * Runs a connection's two socket loops. One reads packets and hands each to the connection's
 * handler. The other takes packets from the connection's outbox and writes them to the socket.
 * Each loop runs until its scope is no longer active or an exception is thrown. Errors are logged,
 * and the loop's stream is closed either way.
 */
package agent

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.io.DataInputStream

suspend fun readLoop(connection: Connection, scope: CoroutineScope) {
    val stream = DataInputStream(connection.socket.getInputStream())
    val buffer = ByteArray(65535)
    connection.setState(ConnectionState.WAITING_AUTH)
    try {
        while (scope.isActive) {
            // When readPacket returns null, nothing is handled and the loop goes straight to the
            // next read.
            val (type, packet) = connection.readPacket(stream, buffer) ?: continue
            Log.d("Control4Tcp", "read packet: $packet")
            connection.handlePacket(packet)
        }
    } catch (e: Exception) {
        Log.e("Control4Tcp", "read error: ${e.message}", e)
    } finally {
        stream.closeQuietly()
    }
}

suspend fun sendLoop(connection: Connection, scope: CoroutineScope) {
    val stream = connection.socket.getOutputStream()
    val buffer = ByteArray(65535)
    try {
        while (scope.isActive) {
            val packet = connection.outbox.receive()
            val size = Connection.writePacket(stream, packet, buffer)
            Log.d("Control4Tcp", "sent packet: $packet, size: $size")
        }
    } catch (e: Exception) {
        Log.e("Control4Tcp", "sender error: ${e.message}", e)
    } finally {
        stream.closeQuietly()
    }
}

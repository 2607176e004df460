package com.android.agent

import agent.Connection
import agent.ConnectionState.*
import agent.Packet
import android.app.Instrumentation
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.media.AudioManager.*
import android.view.KeyEvent
import android.view.KeyEvent.*
import kotlinx.serialization.json.Json
import java.net.ServerSocket

class Control4Tcp : Service() {
    private lateinit var server: ServerSocket
    private var pairingUuid = ""
    private val audio by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }

    override fun onCreate() {
        server = ServerSocket(8750)
        Thread { runCatching { while (true) Connection(server.accept(), ::handle) } }.start()
    }

    override fun onDestroy() = server.close()

    override fun onBind(intent: Intent?) = null

    private fun handle(connection: Connection, packet: Packet) {
        when {
            packet is Ping -> connection.outbox.trySend(Pong())
            packet is StartPair -> {
                pairingUuid = packet.uuid
                connection.setState(WAITING_PAIR_CONFIRM)
            }
            packet is Auth -> with(packet) {
                val prefs = getSharedPreferences("Control4Tcp", MODE_PRIVATE)
                if (connection.state == WAITING_PAIR_CONFIRM && uuid == pairingUuid) {
                    prefs.edit().putString(uuid, Json.encodeToString(AuthKey(System.currentTimeMillis(), uuid, code))).apply()
                }
                val key = Json.decodeFromString<AuthKey>(prefs.getString(uuid, "{}")!!).key
                if (key.isNotEmpty() && key == code) connection.setState(AUTHENTICATED)
            }
            connection.state != AUTHENTICATED -> {}
            packet is KeyPress -> Instrumentation().sendKeySync(KeyEvent(packet.action, packet.code))
            packet is StartApp -> packageManager.getLaunchIntentForPackage(packet.pkg)?.let(::startActivity)
            packet is StateChange -> when (packet.state) {
                State.VOLUME.state -> audio.setStreamVolume(STREAM_MUSIC, packet.value, 0)
                State.MUTE.state -> audio.adjustStreamVolume(STREAM_MUSIC, if (packet.value != 0) ADJUST_MUTE else ADJUST_UNMUTE, 0)
                State.POWER.state -> Instrumentation().sendKeyDownUpSync(if (packet.value != 0) KEYCODE_WAKEUP else KEYCODE_SLEEP)
            }
        }
    }

    /**
     * All fields have defaults, so decoding accepts input that lacks any of them.
     */
    @kotlinx.serialization.Serializable
    data class AuthKey(
        val time: Long = 0,
        val uuid: String = "",
        val key: String = "",
    )

    @kotlinx.serialization.Serializable
    class Pong : Packet

    @kotlinx.serialization.Serializable
    class Ping : Packet

    @kotlinx.serialization.Serializable
    data class Auth(
        val uuid: String = "",
        val code: String = "",
    ) : Packet

    @kotlinx.serialization.Serializable
    data class Error(
        val code: Int,
        val message: String,
    ) : Packet

    /**
     * action may be left out of the input; it then decodes as 0.
     */
    @kotlinx.serialization.Serializable
    data class KeyPress(
        val code: Int,
        val action: Int = 0,
    ) : Packet

    @kotlinx.serialization.Serializable
    data class StateChange(
        val state: String,
        val value: Int,
    ) : Packet

    @kotlinx.serialization.Serializable
    data class StartPair(
        val uuid: String,
    ) : Packet

    @kotlinx.serialization.Serializable
    data class StartApp(
        val pkg: String,
    ) : Packet

    /**
     * StateChange.state is a plain String, so decoding never rejects values outside these three.
     */
    enum class State(val state: String) {
        VOLUME("volume"),
        POWER("power"),
        MUTE("mute")
    }
}

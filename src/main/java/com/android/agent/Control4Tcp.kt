package com.android.agent

import agent.Packet2

class Control4Tcp {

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
    class Pong : Packet2

    @kotlinx.serialization.Serializable
    class Ping : Packet2

    @kotlinx.serialization.Serializable
    data class Auth(
        val uuid: String = "",
        val code: String = "",
    ) : Packet2

    @kotlinx.serialization.Serializable
    data class Error(
        val code: Int,
        val message: String,
    ) : Packet2

    /**
     * action may be left out of the input; it then decodes as 0.
     */
    @kotlinx.serialization.Serializable
    data class KeyPress(
        val code: Int,
        val action: Int = 0,
    ) : Packet2

    @kotlinx.serialization.Serializable
    data class StateChange(
        val state: String,
        val value: Int,
    ) : Packet2

    @kotlinx.serialization.Serializable
    data class StartPair(
        val uuid: String,
    ) : Packet2

    @kotlinx.serialization.Serializable
    data class StartApp(
        val pkg: String,
    ) : Packet2

    /**
     * StateChange.state is a plain String, so decoding never rejects values outside these three.
     */
    enum class State(val state: String) {
        VOLUME("volume"),
        POWER("power"),
        MUTE("mute")
    }
}

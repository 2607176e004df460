/*
 * Runs Control4Tcp under Robolectric and checks over a TCP connection that a volume StateChange
 * takes effect only after StartPair and Auth frames. volumeAfter writes the given frames, then a
 * volume change to 7 and a Ping. It reads the Pong reply before it reads the volume.
 */
package com.android.agent

import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.*
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class Control4TcpTest {
    @Test
    fun volumeChangesOnlyOnceAuthenticated() {
        val audio = Robolectric.buildService(Control4Tcp::class.java).create().get()
            .getSystemService(AudioManager::class.java)!!
        // Starting at 1 makes an ignored change easy to tell from the requested 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        val socket = Socket("localhost", 8750)
        fun volumeAfter(vararg frames: String): Int {
            arrayOf(*frames, "StateChange", """{"state":"volume","value":7}""", "Ping", "{}")
                .forEach(DataOutputStream(socket.getOutputStream())::writeUTF)
            DataInputStream(socket.getInputStream()).run { assertEquals("Pong{}", readUTF() + readUTF()) }
            return audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
        assertEquals(1, volumeAfter())
        // This uses the same socket as the unauthenticated call, so the only new input is the
        // pairing and Auth frames.
        assertEquals(7, volumeAfter("StartPair", """{"uuid":"u"}""", "Auth", """{"uuid":"u","code":"c"}"""))
    }
}

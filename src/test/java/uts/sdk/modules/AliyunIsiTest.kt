/*
 * Checks the speech recognition and synthesis ByJs functions under Robolectric against shadowed
 * audio. A shadow microphone supplies either a constant sample level or failing reads. ASR and TTS
 * events are collected in two EventLogs registered before each test, and every byte handed to a
 * shadow AudioTrack is gathered in played. The tests drive recognition through prepare, start,
 * stop and release, and check the error events for bad input and wrong call order. They measure
 * streamed and one-shot synthesis by the bytes played.
 */
package uts.sdk.modules

import android.media.AudioTrack
import io.dcloud.uts.UTSAndroid
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import uts.sdk.modules.shashiAliyunIsi.onShashiNuiAsrEventByJs
import uts.sdk.modules.shashiAliyunIsi.onShashiNuiAsrEventClearByJs
import uts.sdk.modules.shashiAliyunIsi.onShashiStreamTtsEventByJs
import uts.sdk.modules.shashiAliyunIsi.shashiNuiPrepareByJs
import uts.sdk.modules.shashiAliyunIsi.shashiNuiReleaseByJs
import uts.sdk.modules.shashiAliyunIsi.shashiNuiStartP2TByJs
import uts.sdk.modules.shashiAliyunIsi.shashiNuiStopP2TByJs
import uts.sdk.modules.shashiAliyunIsi.shashiStreamTtsPlayOnceByJs
import uts.sdk.modules.shashiAliyunIsi.shashiStreamTtsSendByJs
import uts.sdk.modules.shashiAliyunIsi.shashiStreamTtsStartByJs
import uts.sdk.modules.shashiAliyunIsi.shashiStreamTtsStopByJs

@RunWith(RobolectricTestRunner::class)
class AliyunIsiTest {
    private val asr = EventLog()
    private val tts = EventLog()
    private val played = ByteArrayOutputStream()

    /** A microphone that hears a constant level, or fails every read. */
    private fun microphone(level: Int, fail: Boolean = false) = ShadowAudioRecord.setSource(object : AudioRecordSource {
        override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            // When fail is set, every read returns -3 with no data written.
            if (fail) return -3
            // Writes each 16-bit sample little-endian, so level 1000 (0x03E8) gives the bytes E8
            // then 03.
            for (i in offset until offset + size - 1 step 2) {
                buf[i] = level.toByte()
                buf[i + 1] = (level shr 8).toByte()
            }
            return size
        }
    })

    @Before
    fun setUp() {
        UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
        onShashiNuiAsrEventByJs(asr)
        onShashiStreamTtsEventByJs(tts)
        // Every byte written to any shadow AudioTrack is appended to played, so the tests measure
        // output audio by its size.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> synchronized(played) { played.write(bytes) } }
    }

    /**
     * Only the ASR handler is cleared here; the TTS handler stays registered.
     */
    @After
    fun tearDown() = onShashiNuiAsrEventClearByJs()

    private fun release() {
        shashiNuiReleaseByJs()
        // Release counts as done only when released is the newest ASR event.
        awaitUntil { asr.types().last() == "released" }
    }

    @Test
    fun pushToTalkRecognition() {
        microphone(1000)
        shashiNuiPrepareByJs("{\"format\":\"pcm\"}", "{}")
        awaitUntil { "ready" in asr.types() }
        shashiNuiStartP2TByJs()
        awaitUntil { "partial" in asr.types() }
        shashiNuiStopP2TByJs()
        awaitUntil { "final" in asr.types() }
        // The final text ends with the peak level, which equals the constant 1000 the microphone
        // supplies.
        assertTrue(asr.events.last()[1] as String, (asr.events.last()[1] as String).endsWith("ms, peak 1000"))
        release()
    }

    @Test
    fun recognitionErrors() {
        // Starting before any prepare yields an error event.
        shashiNuiStartP2TByJs()
        awaitUntil { asr.events.isNotEmpty() }
        assertEquals(listOf("error", "SDK 未初始化"), asr.events[0])
        // Invalid JSON in either argument gives an error; the second case names setParams and its
        // code.
        shashiNuiPrepareByJs("not json", "{}")
        shashiNuiPrepareByJs("{}", "not json")
        awaitUntil { asr.events.size == 3 }
        assertEquals("error", asr.events[1][0])
        assertEquals(listOf("error", "setParams 失败: 240001"), asr.events[2])
        microphone(0, fail = true)
        // An empty second argument is accepted and gives a ready event with empty text. The start
        // that follows reads from the failing microphone and ends in an error with a code.
        shashiNuiPrepareByJs("{}", "")
        shashiNuiStartP2TByJs()
        awaitUntil { asr.events.size == 5 }
        assertEquals(listOf("ready", ""), asr.events[3])
        assertEquals(listOf("error", "错误码 240005"), asr.events[4])
        release()
    }

    @Test
    fun streamingSynthesisThenPlayOnce() {
        shashiStreamTtsStartByJs("{\"appkey\":\"k\"}", "{\"sample_rate\":8000}", "s1")
        shashiStreamTtsSendByJs("你好")
        // The trailing space adds no audio: the four characters give four chunks.
        shashiStreamTtsSendByJs("世界 ")
        shashiStreamTtsStopByJs()
        awaitUntil { "complete" in tts.types() }
        // 100 ms of 8 kHz 16-bit audio for each of the four characters.
        assertEquals(4 * 1600, played.size())
        // One character played once adds 3200 bytes on top of the 6400 already streamed.
        shashiStreamTtsPlayOnceByJs("{}", "{}", "好", "s2")
        awaitUntil { tts.types() == listOf("complete", "complete") }
        assertEquals(4 * 1600 + 3200, played.size())
    }

    @Test
    fun completionLetsBufferedAudioPlayOut() {
        val tracks = CopyOnWriteArrayList<AudioTrack>()
        ShadowAudioTrack.addAudioDataListener { track, _, _ -> tracks.add(track) }
        shashiStreamTtsPlayOnceByJs("{}", "{}", "你好", "s1")
        awaitUntil { "complete" in tts.types() }
        val track = tracks.last()
        // At completion the track is stopped but still initialized. It becomes uninitialized only
        // later, leaving time for audio already buffered to play out.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.playState)
        assertEquals(AudioTrack.STATE_INITIALIZED, track.state)
        awaitUntil { track.state == AudioTrack.STATE_UNINITIALIZED }
    }

    @Test
    fun synthesisErrors() {
        // Whitespace-only text and an unparsable ticket each give one error event, and no audio
        // reaches any track.
        shashiStreamTtsPlayOnceByJs("{}", "{}", "  ", "s1")
        shashiStreamTtsStartByJs("not json", "{}", "s2")
        shashiStreamTtsSendByJs("你好")
        awaitUntil { tts.events.size == 2 }
        assertEquals(listOf("error", "文本为空"), tts.events[0])
        assertEquals(listOf("error", "invalid ticket json"), tts.events[1])
        assertEquals(0, played.size())
    }
}

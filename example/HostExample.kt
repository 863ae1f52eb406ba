/*
 * Drives every ByJs entry point in turn under Robolectric and prints what comes back. The
 * application and a started activity are registered on UTSAndroid first. It then opens a URL and
 * terminates, and asks for the microphone permission once granted and once refused. After that it
 * runs push-to-talk recognition against a shadow microphone, streams and plays synthesized speech,
 * and updates firmware on a FakeJlDevice. runBlocking lets results be awaited inline. Each later
 * stage waits for the event it expects in its EventLog before making the next call.
 */
package uts.sdk.modules

import android.Manifest
import android.app.Activity
import io.dcloud.uts.UTSAndroid
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import uts.sdk.modules.shashiAliyunIsi.onShashiNuiAsrEventByJs
import uts.sdk.modules.shashiAliyunIsi.onShashiStreamTtsEventByJs
import uts.sdk.modules.shashiAliyunIsi.shashiNuiEnsureMicPermissionByJs
import uts.sdk.modules.shashiAliyunIsi.shashiNuiPrepareByJs
import uts.sdk.modules.shashiAliyunIsi.shashiNuiReleaseByJs
import uts.sdk.modules.shashiAliyunIsi.shashiNuiStartP2TByJs
import uts.sdk.modules.shashiAliyunIsi.shashiNuiStopP2TByJs
import uts.sdk.modules.shashiAliyunIsi.shashiStreamTtsPlayOnceByJs
import uts.sdk.modules.shashiAliyunIsi.shashiStreamTtsSendByJs
import uts.sdk.modules.shashiAliyunIsi.shashiStreamTtsStartByJs
import uts.sdk.modules.shashiAliyunIsi.shashiStreamTtsStopByJs
import uts.sdk.modules.shashiJlOta.onShashiJlOtaEventByJs
import uts.sdk.modules.shashiJlOta.shashiJlOtaReleaseByJs
import uts.sdk.modules.shashiJlOta.shashiJlOtaStartByJs
import uts.sdk.modules.shashiOpenUrl.shashiOpenExternalUrlByJs
import uts.sdk.modules.shashiOpenUrl.shashiTerminateAppByJs

/** Does the uni-app host's part under Robolectric: sets up the runtime and runs every job through the ByJs functions. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        // Both are registered before any ByJs call is made; the permission stage below also pauses
        // and resumes this controller's activity.
        UTSAndroid.setAppContext(app)
        UTSAndroid.setUniActivity(controller.get())

        println("== open URL / terminate")
        println("open: " + shashiOpenExternalUrlByJs("https://example.com").await() + ", terminate: " + shashiTerminateAppByJs())

        println("== microphone permission")
        for (granted in listOf(true, false)) {
            // The permission is denied at the start of each round, so a grant from the round
            // before does not carry over.
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
            // The request is made first, and its answer is awaited only after the pause and resume
            // below, so the grant or refusal is already in place when the answer is read.
            val answer = shashiNuiEnsureMicPermissionByJs(false)
            // The system dialog pauses the activity; the user answers it before it resumes.
            controller.pause()
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            controller.resume()
            println("granted=$granted: \"" + answer.await() + "\"")
        }

        println("== push-to-talk recognition")
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sets the high byte of each little-endian 16-bit sample to 0x10 and reports the
                // whole requested size as read.
                for (i in offset until offset + size - 1 step 2) buf[i + 1] = 0x10
                return size
            }
        })
        val asr = EventLog()
        onShashiNuiAsrEventByJs(asr)
        shashiNuiPrepareByJs("{}", "{}")
        // Each step waits for the event the previous call leads to: ready, then partial, then
        // final, then released.
        awaitUntil { "ready" in asr.types() }
        shashiNuiStartP2TByJs()
        awaitUntil { "partial" in asr.types() }
        shashiNuiStopP2TByJs()
        awaitUntil { "final" in asr.types() }
        shashiNuiReleaseByJs()
        awaitUntil { "released" in asr.types() }

        println("== streaming synthesis")
        val tts = EventLog()
        onShashiStreamTtsEventByJs(tts)
        // Two text pieces are sent between start and stop; play-once runs only after the streamed
        // session reports complete.
        shashiStreamTtsStartByJs("{}", "{\"sample_rate\":16000}", "demo")
        shashiStreamTtsSendByJs("你好，")
        shashiStreamTtsSendByJs("世界")
        shashiStreamTtsStopByJs()
        awaitUntil { "complete" in tts.types() }
        shashiStreamTtsPlayOnceByJs("{}", "{}", "再见", "demo-2")
        // Two events in the log: one from the streamed session and one from the play-once session.
        awaitUntil { tts.types().size == 2 }

        println("== firmware update")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // 2048 bytes counting 0 to 255 and wrapping, since toByte keeps the low eight bits (index
        // 256 gives 0).
        val firmware = File(app.cacheDir, "demo.ufw").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // Built before the start call, because its constructor enables the shadow adapter and
        // registers the connection interceptors for its address.
        val device = FakeJlDevice("00:11:22:33:44:60")
        val ota = EventLog()
        onShashiJlOtaEventByJs(ota)
        shashiJlOtaStartByJs(
            JSONObject().put("deviceMac", device.address).put("firmwarePath", firmware.path)
                .put("serviceUuid", "ae00").put("writeUuid", "ae01").put("notifyUuid", "ae02").put("mtu", 185).toString()
        )
        // Waits for either outcome, so the byte count below is printed whether the update
        // completed or failed.
        awaitUntil { "complete" in ota.otaTypes() || "error" in ota.otaTypes() }
        println("device received " + device.firmware.size() + " of " + firmware.length() + " bytes")
        shashiJlOtaReleaseByJs(false)
    }
}

/*
 * Stand-in for the NUI speech SDK's NativeNui (com.alibaba.idst.nui), which no registry serves. It
 * has no speech model and no network: it recognizes and speaks no words, but every result is
 * computed from its input.
 * - Push-to-talk recognition pulls 16-bit mono PCM through onNuiNeedAudioData on its own thread and
 *   reports its length in milliseconds and its peak level as NLS-shaped JSON
 *   ({"payload":{"result":"1200 ms, peak 8000"}}).
 * - Streaming synthesis answers each text with a short tone per character, at the sample rate of
 *   the parameters, through onStreamInputTtsDataCallback.
 */
package com.alibaba.idst.nui

import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

import org.json.JSONObject

class NativeNui(private val mode: Constants.ModeType) {

    constructor() : this(Constants.ModeType.MODE_DIALOG)

    companion object {
        const val SUCCESS = 0
        const val ERROR_INVALID_JSON = 240001
        const val ERROR_NO_WORKSPACE = 240002
        const val ERROR_NOT_INITIALIZED = 240003
        const val ERROR_BUSY = 240004
        const val ERROR_MIC = 240005
        const val ERROR_TTS_NOT_STARTED = 240006

        /** Bytes pulled per audio read: 20 ms of 16 kHz 16-bit mono. */
        private const val AUDIO_CHUNK = 640
        private const val PARTIAL_EVERY_CHUNKS = 10
        private const val TONE_MS_PER_CHAR = 100

        private val instance: NativeNui by lazy { NativeNui() }

        @JvmStatic
        fun GetInstance(): NativeNui = instance

        private fun parseObject(json: String?): JSONObject? =
            try {
                JSONObject(json ?: "")
            } catch (_: Throwable) {
                null
            }
    }

    // === 识别 ===

    @Volatile
    private var nuiCallback: INativeNuiCallback? = null
    @Volatile
    private var dialog: Thread? = null
    @Volatile
    private var stopRequested = false
    @Volatile
    private var released = false
    private var audioSampleRate = 16000

    fun GetVersion(): String = "stand-in-1.0 ($mode)"

    /**
     * This stub ignores level and saveLog, and it only checks that workspace is non-empty. The
     * real SDK reads its model resources from the workspace directory and sets its logging from
     * those two arguments.
     */
    fun initialize(callback: INativeNuiCallback, parameters: String, level: Constants.LogLevel, saveLog: Boolean): Int {
        val o = parseObject(parameters) ?: return ERROR_INVALID_JSON
        if (o.optString("workspace", "").isEmpty()) return ERROR_NO_WORKSPACE
        audioSampleRate = o.optInt("sample_rate", 16000).takeIf { it > 0 } ?: 16000
        nuiCallback = callback
        return SUCCESS
    }

    fun setParams(params: String): Int = if (parseObject(params) == null) ERROR_INVALID_JSON else SUCCESS

    /**
     * This stub ignores vadMode, so every dialog runs until stopDialog or release. In the real
     * SDK, TYPE_VAD lets voice activity detection end the utterance by itself.
     */
    fun startDialog(vadMode: Constants.VadMode, dialogParams: String): Int {
        val cb = nuiCallback ?: return ERROR_NOT_INITIALIZED
        if (parseObject(dialogParams) == null) return ERROR_INVALID_JSON
        if (dialog != null) return ERROR_BUSY
        stopRequested = false
        released = false
        cb.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN)
        dialog = thread(name = "nui-dialog") { runDialog(cb) }
        return SUCCESS
    }

    private fun runDialog(cb: INativeNuiCallback) {
        val buffer = ByteArray(AUDIO_CHUNK)
        var bytes = 0L
        var peak = 0
        var chunks = 0
        try {
            while (!stopRequested) {
                val n = cb.onNuiNeedAudioData(buffer, buffer.size)
                if (n < 0) {
                    cb.onNuiEventCallback(Constants.NuiEvent.EVENT_MIC_ERROR, ERROR_MIC, n, null, null)
                    return
                }
                var i = 0
                while (i + 1 < n) {
                    val sample = (buffer[i].toInt() and 0xFF) or (buffer[i + 1].toInt() shl 8)
                    peak = maxOf(peak, abs(sample.toShort().toInt()))
                    i += 2
                }
                bytes += n
                if (++chunks % PARTIAL_EVERY_CHUNKS == 0 && bytes > 0) {
                    cb.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT, 0, 0, null, resultOf(bytes, peak))
                }
                Thread.sleep(AUDIO_CHUNK * 1000L / (audioSampleRate * 2))
            }
            if (!released) {
                cb.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_RESULT, 0, 0, null, resultOf(bytes, peak))
            }
        } catch (_: InterruptedException) {
        } finally {
            cb.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE)
            dialog = null
        }
    }

    private fun resultOf(bytes: Long, peak: Int): AsrResult {
        val ms = bytes * 1000 / (audioSampleRate * 2)
        val text = "$ms ms, peak $peak"
        return AsrResult(JSONObject().put("payload", JSONObject().put("result", text)).toString())
    }

    fun stopDialog(): Int {
        stopRequested = true
        return SUCCESS
    }

    fun release(): Int {
        released = true
        stopRequested = true
        dialog?.join(2000)
        nuiCallback = null
        return SUCCESS
    }

    // === 流式合成 ===

    @Volatile
    private var ttsCallback: INativeStreamInputTtsCallback? = null
    private var ttsExec: ExecutorService? = null
    @Volatile
    private var ttsFailed = false
    private var ttsStarted = false
    private var ttsSampleRate = 16000
    private var ttsTaskId = ""
    private var ttsSessionId = ""

    /**
     * This stub only checks that ticket parses as JSON and ignores logLevel and saveLog. The real
     * SDK connects to the cloud service with the credentials and address the ticket carries.
     */
    fun startStreamInputTts(
        callback: INativeStreamInputTtsCallback,
        ticket: String,
        parameters: String,
        sessionId: String,
        logLevel: Int,
        saveLog: Boolean,
    ): Int {
        if (ttsExec != null) return ERROR_BUSY
        val exec = Executors.newSingleThreadExecutor()
        ttsExec = exec
        ttsCallback = callback
        ttsSessionId = sessionId
        ttsTaskId = UUID.randomUUID().toString().replace("-", "")
        ttsStarted = false
        ttsFailed = false
        val p = parseObject(parameters)
        val bad = if (parseObject(ticket) == null) "ticket" else if (p == null) "parameters" else null
        if (bad != null) {
            ttsFailed = true
            exec.execute {
                ttsEvent(INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_TASK_FAILED, ERROR_INVALID_JSON, "invalid $bad json")
            }
            exec.shutdown()
            return SUCCESS
        }
        ttsSampleRate = p!!.optInt("sample_rate", 16000).takeIf { it > 0 } ?: 16000
        return SUCCESS
    }

    fun sendStreamInputTts(text: String): Int {
        val exec = ttsExec
        if (exec == null || exec.isShutdown || ttsFailed) return ERROR_TTS_NOT_STARTED
        exec.execute {
            if (!ttsStarted) {
                ttsStarted = true
                ttsEvent(INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_STARTED, 0, null)
            }
            for (c in text) {
                if (!c.isWhitespace()) ttsCallback?.onStreamInputTtsDataCallback(tone(c))
            }
        }
        return SUCCESS
    }

    /** One tone per character, its pitch taken from the character's code. */
    private fun tone(c: Char): ByteArray {
        val samples = ttsSampleRate * TONE_MS_PER_CHAR / 1000
        val freq = 200.0 + (c.code % 40) * 20.0
        val out = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val v = (sin(2 * PI * freq * i / ttsSampleRate) * 8000).toInt()
            out[2 * i] = v.toByte()
            out[2 * i + 1] = (v shr 8).toByte()
        }
        return out
    }

    fun stopStreamInputTts(): Int {
        val exec = ttsExec
        if (exec == null || exec.isShutdown || ttsFailed) return ERROR_TTS_NOT_STARTED
        exec.execute {
            ttsEvent(INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_COMPLETE, 0, null)
        }
        exec.shutdown()
        return SUCCESS
    }

    fun cancelStreamInputTts(): Int {
        ttsCallback = null
        ttsExec?.shutdownNow()
        return SUCCESS
    }

    fun asyncPlayStreamInputTts(
        callback: INativeStreamInputTtsCallback,
        ticket: String,
        parameters: String,
        text: String,
        sessionId: String,
        logLevel: Int,
        saveLog: Boolean,
    ): Int {
        val code = startStreamInputTts(callback, ticket, parameters, sessionId, logLevel, saveLog)
        if (code != SUCCESS || ttsFailed) return code
        sendStreamInputTts(text)
        return stopStreamInputTts()
    }

    private fun ttsEvent(event: INativeStreamInputTtsCallback.StreamInputTtsEvent, code: Int, error: String?) {
        val response = JSONObject()
            .put("header", JSONObject().put("name", event.name).put("task_id", ttsTaskId).put("status", code))
        ttsCallback?.onStreamInputTtsEventCallback(
            event, ttsTaskId, ttsSessionId, code, error, System.currentTimeMillis().toString(), response.toString()
        )
    }
}

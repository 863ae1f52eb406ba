/*
 * Bridges the NUI speech SDK to the UTS layer for single-utterance push-to-talk recognition,
 * reporting every outcome as a typed event ("ready", "partial", "final", "error", "released")
 * through emit. Public entry points only queue work onto one single-thread executor, so prepare,
 * startP2T, stopP2T and releaseSdk run in call order and never overlap. prepare must reach inited
 * = true before startP2T does anything, and releaseSdk clears that state again. The SDK drives the
 * microphone through NuiCallbacks: an audio-open state builds an AudioRecord, and each need-audio
 * callback reads PCM from it. Volatile companion fields hold the state that the executor and the
 * SDK callback threads share.
 */
package uts.sdk.modules.shashiAliyunIsi

import android.content.Context
import android.content.res.AssetManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.provider.Settings
import android.util.Log

import com.alibaba.idst.nui.AsrResult
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeNuiCallback
import com.alibaba.idst.nui.KwsResult
import com.alibaba.idst.nui.NativeNui

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * 阿里云 NUI 单句识别：事件仅经 [ShashiAliyunNuiCallback] 回到 UTS。
 */
class ShashiAliyunNuiBridge private constructor() {

    companion object {
        private const val TAG = "ShashiAliyunNui"

        /**
         * A single worker serializes every SDK call made from the public methods, so tasks run
         * strictly in submission order and a start queued after prepare sees prepare's result.
         */
        private val EXEC: ExecutorService = Executors.newSingleThreadExecutor()

        @Volatile
        private var nui: NativeNui? = null

        /**
         * Owned by the audio-state callback; releaseAudio is the only place that stops it and sets
         * it back to null.
         */
        @Volatile
        private var audioRecord: AudioRecord? = null

        @Volatile
        private var inited = false

        /**
         * Blocks a second startDialog while one dialog runs; cleared on stop, final result, ASR or
         * mic error, start failure and release.
         */
        @Volatile
        private var starting = false

        @JvmStatic
        fun logToLogcat(msg: String) {
            Log.i(TAG, "[uts] $msg")
        }

        @JvmStatic
        fun prepare(app: Context, userInitJson: String?, setParamsJson: String?) {
            // Returns at once; the caller learns the result only from a later "ready" or "error"
            // event.
            EXEC.execute {
                try {
                    val ctx = app.applicationContext

                    Log.i(TAG, "[基座校验] shashi-aliyun-isi：已进入 Kotlin prepare（说明自定义基座已打入本插件原生代码）")
                    val assetMgr = ctx.assets
                    val hasCopylist = assetOpenable(assetMgr, "copylist.txt")
                    Log.i(TAG, "[基座校验] nuisdk aar 内 assets/copylist.txt 可读=$hasCopylist（false 则 aar 未进包或资源被剥离）")

                    // The instance is reused across repeated prepare calls; releaseSdk nulls it,
                    // so the next prepare fetches it again.
                    if (nui == null) {
                        nui = NativeNui.GetInstance()
                    }
                    try {
                        Log.i(TAG, "[基座校验] NativeNui.GetVersion()=${ nui!!.GetVersion() }（能打印说明 JNI/ so 已加载）")
                    } catch (t: Throwable) {
                        Log.w(TAG, "[基座校验] GetVersion 异常（so 可能未加载）", t)
                    }

                    // The debug path prefers external cache and falls back to internal cache when
                    // externalCacheDir is null, for example with no mounted external storage.
                    val workspace = File(ctx.filesDir, "nui_asr_workspace").absolutePath
                    val debugPath =
                        ctx.externalCacheDir?.let { File(it, "nui_debug").absolutePath }
                            ?: File(ctx.cacheDir, "nui_debug").absolutePath

                    mkdirs(workspace)
                    mkdirs(debugPath)
                    // Assets must be in the workspace before initialize receives its path; copy
                    // failures are only logged, so initialization still goes ahead.
                    copyAssetsToWorkspace(ctx, workspace)

                    // Caller keys are kept, but workspace and debug_path are always overwritten
                    // and the other keys are only filled when absent: {"format":"pcm"} keeps pcm
                    // and gains sample_rate "16000". Malformed JSON throws into the outer catch
                    // and becomes an "error" event.
                    val obj = JSONObject(userInitJson ?: "{}")
                    obj.put("workspace", workspace)
                    obj.put("debug_path", debugPath)
                    if (!obj.has("device_id")) {
                        val aid =
                            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                        obj.put("device_id", aid ?: "unknown-device")
                    }
                    if (!obj.has("url")) obj.put("url", "wss://nls-gateway.aliyuncs.com:443/ws/v1")
                    if (!obj.has("sample_rate")) obj.put("sample_rate", "16000")
                    if (!obj.has("format")) obj.put("format", "opus")
                    if (!obj.has("service_mode")) obj.put("service_mode", "4")

                    val initJson = obj.toString()
                    // A nonzero code returns before setParams, leaving inited false so startP2T
                    // keeps refusing.
                    val code = nui!!.initialize(
                        NuiCallbacks(),
                        initJson,
                        Constants.LogLevel.LOG_LEVEL_WARNING,
                        false
                    )
                    if (code != 0) {
                        val msg = if (code == 240021) {
                            "初始化失败(240021 文件访问)：请确认已打含 nuisdk 的自定义基座，且应用有存储权限"
                        } else {
                            "初始化失败: $code"
                        }
                        emit("error", msg)
                        return@execute
                    }
                    // A null or empty string skips setParams; a failure here also leaves inited
                    // false even though initialize succeeded.
                    if (setParamsJson != null && setParamsJson.isNotEmpty()) {
                        val sp = nui!!.setParams(setParamsJson)
                        if (sp != 0) {
                            emit("error", "setParams 失败: $sp")
                            return@execute
                        }
                    }
                    inited = true
                    emit("ready", "")
                } catch (t: Throwable) {
                    Log.e(TAG, "prepare", t)
                    emit("error", t.message ?: "prepare 异常")
                }
            }
        }

        @JvmStatic
        fun startP2T() {
            EXEC.execute {
                try {
                    if (!inited || nui == null) {
                        emit("error", "SDK 未初始化")
                        return@execute
                    }
                    // A repeated start during a running dialog is dropped with no event.
                    if (starting) return@execute
                    starting = true
                    // Push-to-talk mode with an empty JSON object as parameters; the dialog ends
                    // through stopP2T or a result or error callback.
                    val st = nui!!.startDialog(
                        Constants.VadMode.TYPE_P2T,
                        JSONObject().toString()
                    )
                    if (st != 0) {
                        starting = false
                        emit("error", "startDialog 失败: $st")
                    }
                } catch (t: Throwable) {
                    starting = false
                    Log.e(TAG, "startP2T", t)
                    emit("error", t.message ?: "start 异常")
                }
            }
        }

        @JvmStatic
        fun stopP2T() {
            EXEC.execute {
                try {
                    // Stopping before prepare, or after release, does nothing and emits nothing.
                    if (nui == null) return@execute
                    val st = nui!!.stopDialog()
                    // Cleared whatever stopDialog returns, so a failed stop still allows the next
                    // start.
                    starting = false
                    if (st != 0) emit("error", "stopDialog: $st")
                } catch (t: Throwable) {
                    Log.e(TAG, "stopP2T", t)
                    emit("error", t.message ?: "stop 异常")
                }
            }
        }

        @JvmStatic
        fun releaseSdk() {
            EXEC.execute {
                try {
                    // The safe call lets release run with no instance and still reset the flags,
                    // free the recorder and emit "released".
                    nui?.release()
                    inited = false
                    starting = false
                    releaseAudio()
                    nui = null
                    emit("released", "")
                } catch (t: Throwable) {
                    Log.e(TAG, "release", t)
                    emit("error", t.message ?: "release 异常")
                }
            }
        }

        /**
         * With no registered listener the event is dropped and only logged; a null text is sent as
         * an empty string.
         */
        private fun emit(type: String, text: String?) {
            if (!ShashiAliyunNuiCallback.hasCallback()) {
                Log.w(TAG, "emit($type) skipped: no listener")
                return
            }
            ShashiAliyunNuiCallback.emit(type, text ?: "")
        }

        /** 从 AsrResult.asrResult 乃至完整 NLS JSON 里取出口语句子。 */
        private fun spokenTextFromAsr(asr: AsrResult?): String {
            if (asr == null) return ""
            return extractSpokenTextFromRaw(asr.asrResult)
        }

        /**
         * Only input starting with '{' is parsed as JSON; anything else is returned trimmed as
         * plain text, so "  ok " gives "ok". Parse errors or JSON without a known field give "".
         */
        private fun extractSpokenTextFromRaw(raw: String?): String {
            if (raw == null || raw.isBlank()) return ""
            val trimmed = raw.trim()
            if (trimmed.length >= 2 && trimmed[0] == '{') {
                try {
                    return extractFromNlsResultJson(JSONObject(trimmed))?.trim() ?: ""
                } catch (_: Throwable) {
                    return ""
                }
            }
            return trimmed
        }

        /**
         * The first non-blank match wins, in this order: top-level result, text, sentence; then
         * data; then output, which tries sentence first; then payload, payload.output and
         * payload.sentences; finally top-level sentences.
         * {"payload":{"sentences":[{"text":"a"},{"result":"b"}]}} yields "a b".
         */
        private fun extractFromNlsResultJson(o: JSONObject): String? {
            var t = o.optString("result", "").trim()
            if (t.isNotEmpty()) return t
            t = o.optString("text", "").trim()
            if (t.isNotEmpty()) return t
            t = o.optString("sentence", "").trim()
            if (t.isNotEmpty()) return t
            o.optJSONObject("data")?.let { d ->
                t = d.optString("result", "").trim()
                if (t.isNotEmpty()) return t
                t = d.optString("text", "").trim()
                if (t.isNotEmpty()) return t
                t = d.optString("sentence", "").trim()
                if (t.isNotEmpty()) return t
            }
            o.optJSONObject("output")?.let { ot ->
                t = ot.optString("sentence", "").trim()
                if (t.isNotEmpty()) return t
                t = ot.optString("text", "").trim()
                if (t.isNotEmpty()) return t
                t = ot.optString("result", "").trim()
                if (t.isNotEmpty()) return t
            }
            o.optJSONObject("payload")?.let { p ->
                t = p.optString("result", "").trim()
                if (t.isNotEmpty()) return t
                t = p.optString("sentence", "").trim()
                if (t.isNotEmpty()) return t
                t = p.optString("text", "").trim()
                if (t.isNotEmpty()) return t
                p.optJSONObject("output")?.let { po ->
                    t = po.optString("sentence", "").trim()
                    if (t.isNotEmpty()) return t
                    t = po.optString("text", "").trim()
                    if (t.isNotEmpty()) return t
                    t = po.optString("result", "").trim()
                    if (t.isNotEmpty()) return t
                }
                val fromP = joinNlsSentenceTexts(p.optJSONArray("sentences"))
                if (fromP.isNotEmpty()) return fromP
            }
            val fromArr = joinNlsSentenceTexts(o.optJSONArray("sentences"))
            if (fromArr.isNotEmpty()) return fromArr
            return null
        }

        /**
         * Each entry uses text, else result; non-object entries and blank pieces are skipped, and
         * pieces are joined by single spaces.
         */
        private fun joinNlsSentenceTexts(sentences: JSONArray?): String {
            if (sentences == null || sentences.length() <= 0) return ""
            val sb = StringBuilder()
            for (i in 0 until sentences.length()) {
                val s = sentences.optJSONObject(i) ?: continue
                var piece = s.optString("text", "").trim()
                if (piece.isEmpty()) piece = s.optString("result", "").trim()
                if (piece.isEmpty()) continue
                if (sb.isNotEmpty()) sb.append(' ')
                sb.append(piece)
            }
            return sb.toString()
        }

        /**
         * Opens and closes the asset at once just to test it; any failure counts as not openable.
         */
        private fun assetOpenable(am: AssetManager, name: String): Boolean {
            return try {
                am.open(name).use { }
                true
            } catch (_: Throwable) {
                false
            }
        }

        private fun mkdirs(path: String) {
            val f = File(path)
            // The mkdirs result is ignored; a failed creation only shows up later when writing
            // files there.
            if (!f.exists()) f.mkdirs()
        }

        /**
         * copylist.txt lists asset paths, one per line, relative to the assets root; blank lines
         * are skipped, and a missing list is only logged.
         */
        private fun copyAssetsToWorkspace(ctx: Context, workspace: String) {
            val am = ctx.assets
            try {
                am.open("copylist.txt").use { ins ->
                    BufferedReader(InputStreamReader(ins, StandardCharsets.UTF_8)).use { br ->
                        var line: String?
                        while (br.readLine().also { line = it } != null) {
                            val trimmed = line!!.trim()
                            if (trimmed.isEmpty()) continue
                            copyAssetEntry(am, trimmed, File(workspace))
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "copyAssetsToWorkspace", t)
            }
        }

        /**
         * An asset path with children is treated as a directory and walked recursively, keeping
         * the same relative layout under the workspace; otherwise it is opened as a file. An empty
         * directory falls through to open, fails, and is logged.
         */
        private fun copyAssetEntry(am: AssetManager, relativePath: String, workspaceDir: File) {
            try {
                val children = am.list(relativePath)
                if (children != null && children.isNotEmpty()) {
                    mkdirs(File(workspaceDir, relativePath).absolutePath)
                    for (child in children) {
                        copyAssetEntry(am, "$relativePath/$child", workspaceDir)
                    }
                    return
                }
                // Existing workspace files are overwritten on every prepare, since
                // FileOutputStream truncates.
                am.open(relativePath).use { input ->
                    val out = File(workspaceDir, relativePath)
                    out.parentFile?.let { mkdirs(it.absolutePath) }
                    FileOutputStream(out).use { output ->
                        val buf = ByteArray(8192)
                        var n: Int
                        // Copies in 8 KB chunks until read returns -1 at end of stream.
                        while (input.read(buf).also { n = it } > 0) {
                            output.write(buf, 0, n)
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "copyAssetEntry $relativePath", t)
            }
        }

        /**
         * stop is called only while recording; exceptions from stop or release are swallowed, and
         * the field is always cleared afterwards.
         */
        private fun releaseAudio() {
            val r = audioRecord ?: return
            try {
                if (r.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    r.stop()
                }
                r.release()
            } catch (_: Throwable) {
            }
            audioRecord = null
        }

        /**
         * SDK callbacks arrive on SDK threads, not the executor, which is why the shared fields
         * are volatile.
         */
        private class NuiCallbacks : INativeNuiCallback {
            override fun onNuiEventCallback(
                event: Constants.NuiEvent,
                resultCode: Int,
                arg2: Int,
                kwsResult: KwsResult?,
                asrResult: AsrResult?
            ) {
                try {
                    when (event) {
                        Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT -> {
                            val t = spokenTextFromAsr(asrResult)
                            // Empty partials are dropped, while a final result is emitted even
                            // when empty so the UTS side always sees the end.
                            if (t.isNotEmpty()) emit("partial", t)
                        }
                        Constants.NuiEvent.EVENT_ASR_RESULT -> {
                            starting = false
                            emit("final", spokenTextFromAsr(asrResult))
                        }
                        Constants.NuiEvent.EVENT_ASR_ERROR, Constants.NuiEvent.EVENT_MIC_ERROR -> {
                            starting = false
                            val detail = spokenTextFromAsr(asrResult)
                            // Prefers any text found in the ASR result, else falls back to a
                            // message carrying resultCode.
                            emit("error", if (detail.isNotEmpty()) detail else "错误码 $resultCode")
                        }
                        else -> {}
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "onNuiEventCallback", t)
                }
            }

            override fun onNuiVprEventCallback(event: Constants.NuiVprEvent) {}

            override fun onNuiAudioStateChanged(state: Constants.AudioState) {
                try {
                    when (state) {
                        Constants.AudioState.STATE_OPEN -> {
                            val sampleRate = 16000
                            val channel = AudioFormat.CHANNEL_IN_MONO
                            val encoding = AudioFormat.ENCODING_PCM_16BIT
                            // getMinBufferSize returns a negative error code for unsupported
                            // settings; 3200 bytes is then used, which is 100 ms of 16 kHz mono
                            // 16-bit audio (16000 × 2 × 0.1).
                            var buf = AudioRecord.getMinBufferSize(sampleRate, channel, encoding)
                            if (buf <= 0) buf = 3200
                            // Frees any recorder left from an earlier open so only one holds the
                            // microphone.
                            releaseAudio()
                            val record = AudioRecord(
                                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                                sampleRate,
                                channel,
                                encoding,
                                buf * 2
                            )
                            // Stored before the state check so a failed recorder is still freed by
                            // a later releaseAudio.
                            audioRecord = record
                            if (record.state != AudioRecord.STATE_INITIALIZED) {
                                emit("error", "AudioRecord 初始化失败")
                                return
                            }
                            record.startRecording()
                        }
                        Constants.AudioState.STATE_CLOSE, Constants.AudioState.STATE_PAUSE -> {
                            releaseAudio()
                        }
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "onNuiAudioStateChanged", t)
                    emit("error", t.message ?: "录音状态异常")
                }
            }

            /**
             * Returns the byte count AudioRecord read into the SDK's buffer, which may be fewer
             * than len; zero or negative AudioRecord results are logged and passed back to the SDK
             * unchanged, and -1 means no usable recorder.
             */
            override fun onNuiNeedAudioData(buffer: ByteArray, len: Int): Int {
                val r = audioRecord ?: return -1
                if (r.state != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "onNuiNeedAudioData: AudioRecord not INITIALIZED")
                    return -1
                }
                return try {
                    val read = r.read(buffer, 0, len)
                    if (read <= 0) {
                        Log.w(
                            TAG,
                            "onNuiNeedAudioData: read=$read len=$len recordingState=${r.recordingState}"
                        )
                    }
                    read
                } catch (t: Throwable) {
                    Log.e(TAG, "onNuiNeedAudioData", t)
                    -1
                }
            }

            /**
             * Volume-level updates are ignored.
             */
            override fun onNuiAudioRMSChanged(v: Float) {}
        }
    }
}

/*
 * Drives streaming text-to-speech through the Alibaba NUI SDK and plays the returned 16-bit mono
 * PCM through one shared AudioTrack. Every public entry point queues its work on a single-thread
 * executor, so start, send, stop and cancel run in the order they are called. SDK callbacks write
 * audio chunks under audioLock and report "complete" or "error" through
 * ShashiAliyunStreamTtsCallback. There are two modes: streamStart followed by repeated sendText
 * and a final stopStream, or playOnce with the whole text at once. Each start cancels the previous
 * session first, and dropIncomingPcm mutes late audio from a cancelled session until the next
 * start clears it.
 */
package uts.sdk.modules.shashiAliyunIsi

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeStreamInputTtsCallback
import com.alibaba.idst.nui.NativeNui

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

/** 阿里云 SDK 流式 TTS */
class ShashiAliyunStreamTtsBridge private constructor() {
    companion object {
        private const val TAG = "ShashiStreamTts"
        private val MAIN = Handler(Looper.getMainLooper())
        /**
         * One worker thread runs all NUI calls in submission order, so a sendText queued after
         * streamStart sees the streamNui field that streamStart assigned.
         */
        private val EXEC: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Guards creating, writing to and releasing audioTrack, so the SDK data thread and the
         * main or caller thread never touch the track at the same time.
         */
        private val audioLock = Any()
        @Volatile
        private var audioTrack: AudioTrack? = null
        @Volatile
        private var sampleRate = 16000
        @Volatile
        private var streamNui: NativeNui? = null
        @Volatile
        private var playNui: NativeNui? = null
        /** 打断后静默丢弃旧自然流残留 PCM */
        @Volatile
        private var dropIncomingPcm = false
        /** Bumped by each start, so callbacks of the session that start cancelled are ignored. */
        @Volatile
        private var session = 0

        private fun emit(type: String, message: String) {
            ShashiAliyunStreamTtsCallback.emit(type, message)
        }

        private fun logLevelInt(): Int = Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_WARNING)

        /**
         * Null or malformed JSON falls back to an empty object, and zero or negative rates are
         * replaced. For example, {"sample_rate":0} and "not json" both give 16000.
         */
        private fun parseParameters(parametersJson: String?) {
            val p = try {
                JSONObject(parametersJson ?: "{}")
            } catch (_: Throwable) {
                JSONObject("{}")
            }
            sampleRate = p.optInt("sample_rate", 16000)
            if (sampleRate <= 0) {
                sampleRate = 16000
            }
        }

        /**
         * The caller must hold audioLock. If the minimum-size query returns an error code, the
         * fallback is one second of 16-bit mono audio, sampleRate * 2 bytes, and the buffer is
         * then doubled: at 16000 Hz that is 64000 bytes. If initialization fails, the field stays
         * null, so the next data chunk tries again.
         */
        private fun ensureAudioTrackLocked() {
            if (audioTrack != null) return
            val minBuf = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            val size = if (minBuf > 0) minBuf else sampleRate * 2
            val track = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                size * 2,
                AudioTrack.MODE_STREAM,
            )
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                try {
                    track.release()
                } catch (_: Throwable) {
                }
                Log.e(TAG, "AudioTrack init failed")
                return
            }
            track.play()
            audioTrack = track
        }

        /**
         * This also works when no track exists, and each step swallows errors so the field is
         * cleared in every case.
         */
        private fun releaseAudioTrackLocked() {
            try {
                audioTrack?.stop()
            } catch (_: Throwable) {
            }
            try {
                audioTrack?.release()
            } catch (_: Throwable) {
            }
            audioTrack = null
        }

        /**
         * ownedByStream selects which field, streamNui or playNui, the terminal events clear.
         */
        private fun makeCallback(ownedByStream: Boolean): INativeStreamInputTtsCallback {
            val ownSession = session
            return object : INativeStreamInputTtsCallback {
                override fun onStreamInputTtsEventCallback(
                    event: INativeStreamInputTtsCallback.StreamInputTtsEvent?,
                    task_id: String?,
                    session_id: String?,
                    retCode: Int,
                    error_msg: String?,
                    timestamp: String?,
                    all_response: String?,
                ) {
                    when (event) {
                        INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_STARTED -> {
                            // The track is rebuilt here, before this session's first chunk, so that
                            // each synthesis starts on an empty buffer. After a cancel the step is
                            // skipped.
                            synchronized(audioLock) {
                                if (dropIncomingPcm || ownSession != session) return
                                releaseAudioTrackLocked()
                                ensureAudioTrackLocked()
                            }
                        }
                        INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_COMPLETE -> {
                            // This runs on the SDK callback thread, not the executor. In stream
                            // mode stop() still plays what is buffered, so the track is released
                            // one buffer's length later, unless a start or cancel does it first.
                            // Clearing the owner field makes later sendText and stopStream calls
                            // do nothing.
                            synchronized(audioLock) {
                                if (ownSession != session) return
                                val track = audioTrack
                                if (track != null) {
                                    try {
                                        track.stop()
                                    } catch (_: Throwable) {
                                    }
                                    MAIN.postDelayed({
                                        synchronized(audioLock) {
                                            if (audioTrack === track) releaseAudioTrackLocked()
                                        }
                                    }, track.bufferSizeInFrames * 1000L / track.sampleRate)
                                }
                                if (ownedByStream) {
                                    streamNui = null
                                } else {
                                    playNui = null
                                }
                            }
                            emit("complete", "")
                        }
                        INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_TASK_FAILED -> {
                            synchronized(audioLock) {
                                if (ownSession != session) return
                                releaseAudioTrackLocked()
                                if (ownedByStream) {
                                    streamNui = null
                                } else {
                                    playNui = null
                                }
                            }
                            emit("error", error_msg ?: "TTS 失败 $retCode")
                        }
                        else -> {
                        }
                    }
                }

                override fun onStreamInputTtsDataCallback(data: ByteArray?) {
                    // Empty chunks are skipped, and so is all audio while a cancel is in effect or
                    // from a cancelled session; the flag is read under the lock that cancel takes. A
                    // track is created here if none exists yet.
                    if (data == null || data.isEmpty()) return
                    synchronized(audioLock) {
                        if (dropIncomingPcm || ownSession != session) return
                        if (audioTrack == null) {
                            ensureAudioTrackLocked()
                        }
                        try {
                            audioTrack?.write(data, 0, data.size)
                        } catch (t: Throwable) {
                            Log.e(TAG, "write", t)
                        }
                    }
                }
            }
        }

        /**
         * The flag is set and audio is released at once on the caller's thread, so sound stops
         * immediately. The NUI cancel waits behind any executor work that is already queued.
         */
        @JvmStatic
        fun cancelAll() {
            dropIncomingPcm = true
            synchronized(audioLock) {
                releaseAudioTrackLocked()
            }
            EXEC.execute {
                cancelNuiInstancesOnly()
            }
        }

        private fun cancelNuiInstancesOnly() {
            try {
                streamNui?.cancelStreamInputTts()
                streamNui?.release()
            } catch (_: Throwable) {
            }
            try {
                playNui?.cancelStreamInputTts()
                playNui?.release()
            } catch (_: Throwable) {
            }
            streamNui = null
            playNui = null
        }

        /**
         * This version runs on the executor before a new start. Setting the flag first mutes
         * callbacks from the old instance while it is cancelled, and the starters reset the flag
         * to false afterwards.
         */
        private fun cancelAllInternal() {
            dropIncomingPcm = true
            synchronized(audioLock) {
                session++
                releaseAudioTrackLocked()
            }
            cancelNuiInstancesOnly()
        }

        /**
         * The same parametersJson feeds parseParameters and the SDK. On a non-zero return code,
         * streamNui stays null, so later sendText and stopStream calls become no-ops.
         */
        @JvmStatic
        fun streamStart(ticketJson: String, parametersJson: String, sessionId: String) {
            EXEC.execute {
                try {
                    cancelAllInternal()
                    dropIncomingPcm = false
                    parseParameters(parametersJson)
                    val nui = NativeNui(Constants.ModeType.MODE_STREAM_INPUT_TTS)
                    val code = nui.startStreamInputTts(
                        makeCallback(true),
                        ticketJson,
                        parametersJson,
                        sessionId,
                        logLevelInt(),
                        false,
                    )
                    if (code != 0) {
                        nui.release()
                        emit("error", "startStreamInputTts 失败: $code")
                        return@execute
                    }
                    streamNui = nui
                } catch (t: Throwable) {
                    Log.e(TAG, "streamStart", t)
                    emit("error", t.message ?: "streamStart 异常")
                }
            }
        }

        /**
         * Text is ignored after cancelAll until a new start, and also when no stream session
         * exists. A non-zero SDK return is only logged.
         */
        @JvmStatic
        fun sendText(text: String) {
            EXEC.execute {
                if (dropIncomingPcm) return@execute
                val n = streamNui ?: return@execute
                try {
                    val sr = n.sendStreamInputTts(text)
                    if (sr != 0) {
                        Log.w(TAG, "sendStreamInputTts ret=$sr")
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "sendText", t)
                }
            }
        }

        /**
         * This marks the end of text input. The final "complete" or "error" arrives later through
         * the event callback, not from here.
         */
        @JvmStatic
        fun stopStream() {
            EXEC.execute {
                if (dropIncomingPcm) return@execute
                try {
                    streamNui?.stopStreamInputTts()
                } catch (t: Throwable) {
                    Log.e(TAG, "stopStream", t)
                }
            }
        }

        /**
         * Blank text is rejected only after the previous session has been cancelled, so a blank
         * call still stops any current audio.
         */
        @JvmStatic
        fun playOnce(ticketJson: String, parametersJson: String, text: String, sessionId: String) {
            EXEC.execute {
                try {
                    cancelAllInternal()
                    dropIncomingPcm = false
                    if (text.isBlank()) {
                        emit("error", "文本为空")
                        return@execute
                    }
                    parseParameters(parametersJson)
                    val nui = NativeNui(Constants.ModeType.MODE_STREAM_INPUT_TTS)
                    val code = nui.asyncPlayStreamInputTts(
                        makeCallback(false),
                        ticketJson,
                        parametersJson,
                        text,
                        sessionId,
                        logLevelInt(),
                        false,
                    )
                    if (code != 0) {
                        nui.release()
                        emit("error", "asyncPlayStreamInputTts 失败: $code")
                        return@execute
                    }
                    playNui = nui
                } catch (t: Throwable) {
                    Log.e(TAG, "playOnce", t)
                    emit("error", t.message ?: "playOnce 异常")
                }
            }
        }
    }
}

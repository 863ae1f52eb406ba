/*
 * Keeps a single event listener and delivers each (type, message) pair to it on the main thread,
 * discarding anything the listener throws.
 */
package uts.sdk.modules.shashiAliyunIsi

import android.os.Handler
import android.os.Looper

/**
 * 流式 TTS（AliyunIsi）事件回调：状态（complete/error）与错误信息。
 * 回调在主线程执行。
 */
object ShashiAliyunStreamTtsCallback {
    @Volatile
    private var ttsEventCallback: ((String, String) -> Unit)? = null

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun setTtsEventCallback(cb: ((String, String) -> Unit)?) {
        ttsEventCallback = cb
    }

    @JvmStatic
    fun clearTtsEventCallback() {
        ttsEventCallback = null
    }

    @JvmStatic
    fun emit(type: String, message: String) {
        // The listener is captured when emit runs, so clearing it afterwards does not cancel
        // events that are already posted.
        val cb = ttsEventCallback ?: return
        mainHandler.post {
            try {
                cb(type, message)
            } catch (_: Throwable) {
            }
        }
    }
}

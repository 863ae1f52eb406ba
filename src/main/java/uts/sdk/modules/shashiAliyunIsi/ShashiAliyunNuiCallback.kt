/*
 * Holds a single ASR callback and delivers emitted events to it on the main thread, ignoring any
 * exception it throws.
 */
package uts.sdk.modules.shashiAliyunIsi

import android.os.Handler
import android.os.Looper

/**
 * ASR 事件回调持有者：[emit] 把事件 post 到主线程，再交给已注册的回调。
 */
object ShashiAliyunNuiCallback {
    @Volatile
    private var asrEventCallback: ((String, String) -> Unit)? = null

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun setAsrEventCallback(callback: ((String, String) -> Unit)?) {
        asrEventCallback = callback
    }

    @JvmStatic
    fun clearAsrEventCallback() {
        asrEventCallback = null
    }

    @JvmStatic
    fun hasCallback(): Boolean = asrEventCallback != null

    @JvmStatic
    fun emit(type: String, message: String) {
        // The callback is captured when emit runs, so clearing it afterwards does not stop events
        // already posted.
        val callback = asrEventCallback ?: return
        mainHandler.post {
            try {
                callback(type, message)
            } catch (_: Throwable) {
                // 忽略回调异常。
            }
        }
    }
}

/*
 * Holds one process-wide event callback and posts each emitted payload to the main looper. As a
 * result, the callback runs on the main thread whichever thread calls emit.
 */
package uts.sdk.modules.shashiJlOta

import android.os.Handler
import android.os.Looper

/**
 * OTA 侧静态事件回调，在主线程派发事件。
 */
object ShashiJlOtaCallback {
    @Volatile
    private var eventCallback: ((String) -> Unit)? = null

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun setEventCallback(callback: ((String) -> Unit)?) {
        eventCallback = callback
    }

    @JvmStatic
    fun clearEventCallback() {
        eventCallback = null
    }

    @JvmStatic
    fun hasCallback(): Boolean = eventCallback != null

    @JvmStatic
    fun emit(payloadJson: String) {
        // The callback is captured at emit time, so a task already posted still runs even if the
        // callback is cleared afterwards.
        val callback = eventCallback ?: return
        mainHandler.post {
            try {
                callback(payloadJson)
            } catch (_: Throwable) {
                // ignore bad callback
            }
        }
    }
}

/*
 * Exposes microphone-permission checks, ASR control and streaming TTS control to the JS layer,
 * forwarding calls to native bridge objects and routing their events back to one registered
 * handler each. State is shared through top-level variables: the cached Activity, one handler per
 * event kind, flags recording whether a native callback is installed, and a flag recording whether
 * the TTS bridge has been used. Native callbacks are installed lazily by prepare, start, send and
 * playOnce, and the clear functions remove them. The ByJs functions are thin adapters over the
 * plain versions.
 */
package uts.sdk.modules.shashiAliyunIsi

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

// === Activity ===

var cachedUniActivity: Activity? = null

/// 取当前 Activity。未强制刷新时命中缓存直接返回；否则 UTSAndroid.getUniActivity()。
/// 取到则写入缓存；强制刷新且取不到时清空缓存。
fun resolveUniActivity(forceRefresh: Boolean = false): Activity? {
    // Without forceRefresh any cached Activity is returned as is, even if it is no longer current.
    if (!forceRefresh) {
        val cached = cachedUniActivity
        if (cached != null) return cached
    }
    val fromUts = UTSAndroid.getUniActivity()
    if (fromUts != null) {
        cachedUniActivity = fromUts
        return fromUts
    }
    // Only a forced lookup that finds nothing drops the old cache; on the non-forced path the
    // cache was already null to get here.
    if (forceRefresh) {
        cachedUniActivity = null
    }
    return fromUts
}

// === 权限 ===

val ANDROID_RECORD_AUDIO_PERMISSION = Manifest.permission.RECORD_AUDIO
/**
 * The UTSAndroid permission calls take an array, so the single permission is wrapped once here.
 */
val ANDROID_RECORD_AUDIO_PERMISSIONS: UTSArray<String> = _uA(ANDROID_RECORD_AUDIO_PERMISSION)

fun isRecordAudioGranted(activity: Activity): Boolean {
    return activity.checkSelfPermission(ANDROID_RECORD_AUDIO_PERMISSION) ==
        PackageManager.PERMISSION_GRANTED
}

/**
 * Uses a linear scan with an exact string match; an empty list returns false.
 */
fun androidGrantedListHasRecordAudio(list: UTSArray<String>): Boolean {
    var i = 0
    while (i < list.size) {
        if (list[i] == ANDROID_RECORD_AUDIO_PERMISSION) {
            return true
        }
        i++
    }
    return false
}

val MIC_NEED_SETTINGS_MSG = "麦克风权限被拒绝，请在系统设置中开启"
val MIC_DENIED_MSG = "需要麦克风权限才能使用语音"

/** 空串表示已获得麦克风权限，非空为失败提示。warmUpOnly 为 true 时只预取 Activity。 */
val shashiNuiEnsureMicPermission: (Boolean?) -> UTSPromise<String> = { warmUpOnly: Boolean? ->
    if (warmUpOnly == true) {
        // Warm-up only fills the cache when possible, ignores the result and always resolves with
        // the empty string.
        resolveUniActivity(false)
        UTSPromise.resolve("")
    } else {
        // A forced refresh makes the permission check run against the current Activity rather than
        // a cached one.
        val activity = resolveUniActivity(true)
        if (activity == null) {
            UTSPromise.resolve("无法获取 Activity")
        } else if (isRecordAudioGranted(activity)) {
            UTSPromise.resolve("")
        } else if (UTSAndroid.checkSystemPermissionGranted(activity, ANDROID_RECORD_AUDIO_PERMISSIONS)) {
            UTSPromise.resolve("")
        } else {
            // This promise never rejects; every outcome, including an exception, resolves with a
            // message string.
            UTSPromise<String>({ res, _ ->
                try {
                    UTSAndroid.requestSystemPermission(
                        activity,
                        ANDROID_RECORD_AUDIO_PERMISSIONS,
                        { allRight, grantedList ->
                            if (!allRight && !androidGrantedListHasRecordAudio(grantedList) && !isRecordAudioGranted(activity)) {
                                res(MIC_DENIED_MSG)
                            } else {
                                res("")
                            }
                        },
                        { doNotAskAgain, _ ->
                            res(if (doNotAskAgain) MIC_NEED_SETTINGS_MSG else MIC_DENIED_MSG)
                        },
                    )
                } catch (ex: Throwable) {
                    // If the request throws, the current permission state decides the result.
                    if (isRecordAudioGranted(activity)) {
                        res("")
                    } else {
                        res(MIC_NEED_SETTINGS_MSG)
                    }
                }
            })
        }
    }
}

// === 事件分发 ===

var asrEventHandler: ((String, String) -> Unit)? = null
/**
 * Keeps ensureAsrNativeCallback and onShashiNuiAsrEventClear paired, so the native callback is
 * installed at most once.
 */
var asrNativeCallbackRegistered = false

/** 把 ASR 事件转发给已注册的处理函数；处理函数抛出的异常只记日志。 */
fun dispatchAsrEvent(type: String, message: String) {
    // Events that arrive while no handler is registered are dropped silently.
    val h = asrEventHandler ?: return
    try {
        h(type, message)
    } catch (t: Throwable) {
        console.log("[shashi-nui-asr] handler failed type=" + type + " err=" + t.toString())
    }
}

fun notifyAsrError(message: String) {
    dispatchAsrEvent("error", message)
}

/** 只注册一次原生 ASR 回调。 */
fun ensureAsrNativeCallback() {
    if (asrNativeCallbackRegistered) return
    // The native side holds dispatchAsrEvent rather than the handler, so a later change to
    // asrEventHandler takes effect without registering again.
    ShashiAliyunNuiCallback.setAsrEventCallback { type, message -> dispatchAsrEvent(type, message) }
    asrNativeCallbackRegistered = true
}

fun onShashiNuiAsrEvent(handler: (type: String, text: String) -> Unit) {
    // Replaces any earlier handler; only one handler is kept at a time.
    asrEventHandler = handler
}

fun onShashiNuiAsrEventClear() {
    asrEventHandler = null
    // Clearing also removes the native callback, so the next prepare or start registers it again.
    if (asrNativeCallbackRegistered) {
        ShashiAliyunNuiCallback.clearAsrEventCallback()
        asrNativeCallbackRegistered = false
    }
}

fun shashiNuiPrepare(initUserJson: String, setParamsJson: String) {
    // The callback is installed before preparation so that events emitted while preparing are
    // forwarded.
    ensureAsrNativeCallback()
    ShashiAliyunNuiBridge.logToLogcat("shashiNuiPrepare entered (sync, before prepare thread)")
    val appCtx = UTSAndroid.getAppContext()
    if (appCtx == null) {
        // A missing context is reported as an "error" event instead of being thrown, and
        // preparation is skipped.
        notifyAsrError("无 Application Context")
        return
    }
    ShashiAliyunNuiBridge.prepare(appCtx, initUserJson, setParamsJson)
}

fun shashiNuiStartP2T() {
    ensureAsrNativeCallback()
    ShashiAliyunNuiBridge.startP2T()
}

fun shashiNuiStopP2T() {
    // Unlike start, stop does not install the native callback.
    ShashiAliyunNuiBridge.stopP2T()
}

/**
 * Release leaves the handlers and the registration flags untouched.
 */
val shashiNuiRelease: () -> Unit = {
    ShashiAliyunNuiBridge.releaseSdk()
}
// === 流式 TTS 事件分发 ===

var ttsEventHandler: ((String, String) -> Unit)? = null
var ttsNativeCallbackRegistered = false

// start/send/playOnce 调用后置 true；stop/cancel 只在置位后才调用 StreamTtsBridge。
var ttsBridgeEngaged = false

fun dispatchTtsEvent(type: String, message: String) {
    val handler = ttsEventHandler
    // Mirrors dispatchAsrEvent: with no handler the event is dropped, and handler failures are
    // only logged.
    if (handler == null) return
    try {
        handler(type, message)
    } catch (t: Throwable) {
        console.log("[shashi-stream-tts] handler failed type=" + type + " err=" + t.toString())
    }
}

/**
 * Installs dispatchTtsEvent on the native side once, so handler changes need no new registration.
 */
fun ensureTtsNativeCallback() {
    if (ttsNativeCallbackRegistered) return
    ShashiAliyunStreamTtsCallback.setTtsEventCallback { type, message ->
        dispatchTtsEvent(type, message)
    }
    ttsNativeCallbackRegistered = true
}

fun markTtsBridgeEngaged() {
    ttsBridgeEngaged = true
}

/**
 * Nothing here resets the flag, so once start, send or playOnce has run, every later stop or
 * cancel reaches the bridge.
 */
fun isTtsBridgeEngaged(): Boolean = ttsBridgeEngaged

fun onShashiStreamTtsEvent(handler: (type: String, text: String) -> Unit) {
    ttsEventHandler = handler
}

fun onShashiStreamTtsEventClear() {
    ttsEventHandler = null
    if (ttsNativeCallbackRegistered) {
        ShashiAliyunStreamTtsCallback.clearTtsEventCallback()
        ttsNativeCallbackRegistered = false
    }
}

/**
 * The callback is installed and the flag set before streamStart, so events from the start are
 * delivered and a later stop or cancel is forwarded.
 */
val shashiStreamTtsStart: (
    ticketJson: String,
    parametersJson: String,
    sessionId: String
) -> Unit = { ticketJson: String, parametersJson: String, sessionId: String ->
    ensureTtsNativeCallback()
    markTtsBridgeEngaged()
    ShashiAliyunStreamTtsBridge.streamStart(ticketJson, parametersJson, sessionId)
}

val shashiStreamTtsSend: (text: String) -> Unit = { text: String ->
    ensureTtsNativeCallback()
    markTtsBridgeEngaged()
    ShashiAliyunStreamTtsBridge.sendText(text)
}

fun shashiStreamTtsStop() {
    // Before any start, send or playOnce, stop does nothing.
    if (!isTtsBridgeEngaged()) { return }
    ShashiAliyunStreamTtsBridge.stopStream()
}

fun shashiStreamTtsCancel() {
    if (!isTtsBridgeEngaged()) { return }
    ShashiAliyunStreamTtsBridge.cancelAll()
}

val shashiStreamTtsPlayOnce: (
    ticketJson: String,
    parametersJson: String,
    text: String,
    sessionId: String
) -> Unit = { ticketJson: String, parametersJson: String, text: String, sessionId: String ->
    ensureTtsNativeCallback()
    markTtsBridgeEngaged()
    ShashiAliyunStreamTtsBridge.playOnce(ticketJson, parametersJson, text, sessionId)
}

/**
 * Adapts the promise to a coroutine Deferred for the JS layer.
 */
suspend fun shashiNuiEnsureMicPermissionByJs(warmUpOnly: Boolean?): Deferred<String> = shashiNuiEnsureMicPermission(warmUpOnly).toDeferred()

// JS 回调只包装一次并缓存在 fnJS 上，重复注册时复用同一个函数对象。
@Suppress("UNCHECKED_CAST")
fun onShashiNuiAsrEventByJs(handler: UTSCallback) {
    // The wrapper forwards both strings to handler.invoke, and the unchecked cast restores the
    // function type that onShashiNuiAsrEvent expects.
    val fnJS = if (handler.fnJS != null) {
        handler.fnJS
    } else {
        handler.fnJS = fun(type: String, text: String) { handler.invoke(type, text) }
        handler.fnJS
    }
    onShashiNuiAsrEvent(fnJS as (String, String) -> Unit)
}

/**
 * This and the other ByJs functions only forward to their plain versions.
 */
fun onShashiNuiAsrEventClearByJs() {
    onShashiNuiAsrEventClear()
}

fun shashiNuiPrepareByJs(initUserJson: String, setParamsJson: String) {
    shashiNuiPrepare(initUserJson, setParamsJson)
}

fun shashiNuiStartP2TByJs() {
    shashiNuiStartP2T()
}

fun shashiNuiStopP2TByJs() {
    shashiNuiStopP2T()
}

fun shashiNuiReleaseByJs() {
    shashiNuiRelease()
}

@Suppress("UNCHECKED_CAST")
fun onShashiStreamTtsEventByJs(handler: UTSCallback) {
    // Uses the same caching as the ASR wrapper, stored on this callback's own fnJS field.
    val fnJS = if (handler.fnJS != null) {
        handler.fnJS
    } else {
        handler.fnJS = fun(type: String, text: String) { handler.invoke(type, text) }
        handler.fnJS
    }
    onShashiStreamTtsEvent(fnJS as (String, String) -> Unit)
}

fun onShashiStreamTtsEventClearByJs() {
    onShashiStreamTtsEventClear()
}

fun shashiStreamTtsStartByJs(ticketJson: String, parametersJson: String, sessionId: String) {
    shashiStreamTtsStart(ticketJson, parametersJson, sessionId)
}

fun shashiStreamTtsSendByJs(text: String) {
    shashiStreamTtsSend(text)
}

fun shashiStreamTtsStopByJs() {
    shashiStreamTtsStop()
}

fun shashiStreamTtsCancelByJs() {
    shashiStreamTtsCancel()
}

fun shashiStreamTtsPlayOnceByJs(
    ticketJson: String,
    parametersJson: String,
    text: String,
    sessionId: String
) {
    shashiStreamTtsPlayOnce(ticketJson, parametersJson, text, sessionId)
}

/*
 * Exposes OTA start, cancel, release and event subscription to the JS side. Each ByJs function
 * passes through one or two wrapper layers before reaching ShashiJlOtaBridge. Events travel from
 * ShashiJlOtaCallback into dispatchOtaEvent, which forwards them to the single handler stored in
 * otaEventHandler. The native callback is hooked up when an OTA starts and when a handler is
 * registered, and clearing the handler also unhooks it.
 */
package uts.sdk.modules.shashiJlOta

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console

var otaEventHandler: ((String) -> Unit)? = null

/**
 * Keeps repeated starts and registrations from re-registering the native callback; only
 * clearJlOtaEventHandler resets it.
 */
var otaNativeCallbackRegistered: Boolean = false

fun dispatchOtaEvent(payloadJson: String) {
    // Events that arrive while no handler is set are dropped.
    val handler = otaEventHandler ?: return
    try {
        handler(payloadJson)
    } catch (e: Throwable) {
        console.log("[shashi-jl-ota] handler failed err=" + e)
    }
}

fun ensureOtaNativeCallback() {
    if (otaNativeCallbackRegistered) {
        return
    }
    ShashiJlOtaCallback.setEventCallback { payloadJson ->
        dispatchOtaEvent(payloadJson)
    }
    otaNativeCallbackRegistered = true
}

/**
 * 注册 OTA 事件处理器。
 *
 * @param handler 接收事件 JSON 字符串。
 */
fun registerShashiJlOtaEventHandler(handler: (String) -> Unit) {
    // A new registration replaces the previous handler, so only one subscriber is held at a time.
    otaEventHandler = handler
    ensureOtaNativeCallback()
}

fun clearJlOtaEventHandler() {
    otaEventHandler = null
    if (otaNativeCallbackRegistered) {
        ShashiJlOtaCallback.setEventCallback(null)
        otaNativeCallbackRegistered = false
    }
}

/**
 * 开始 OTA：先确保原生事件回调已注册，再交由 [ShashiJlOtaBridge] 处理。
 *
 * @param optionsJson OTA 参数 JSON 字符串
 */
fun runJlOtaStart(optionsJson: String) {
    ensureOtaNativeCallback()
    ShashiJlOtaBridge.logToLogcat("shashiJlOtaStart entered")
    ShashiJlOtaBridge.start(optionsJson)
}

fun runJlOtaCancel() {
    ShashiJlOtaBridge.cancel()
}

fun runJlOtaRelease() {
    ShashiJlOtaBridge.release()
}

fun onShashiJlOtaEvent(handler: (String) -> Unit) {
    registerShashiJlOtaEventHandler(handler)
}

fun onShashiJlOtaEventClear() {
    clearJlOtaEventHandler()
}

/**
 * 开始 OTA。JS 侧第一个参数传入 OTA JSON 字符串。
 */
fun shashiJlOtaStart(optionsJson: String) {
    runJlOtaStart(optionsJson)
}

/** 取消当前 OTA。 */
fun shashiJlOtaCancel() {
    runJlOtaCancel()
}

/** 释放 OTA 资源。 */
fun shashiJlOtaRelease(_hardReset: Boolean = false) {
    runJlOtaRelease()
}

fun onShashiJlOtaEventByJs(handler: UTSCallback) {
    // The wrapping lambda is cached in handler.fnJS, so subscribing again with the same
    // UTSCallback reuses that lambda instead of building a new one.
    onShashiJlOtaEvent((handler.fnJS ?: { payload: String -> handler.invoke(payload); Unit }.also { handler.fnJS = it }) as (String) -> Unit)
}

fun onShashiJlOtaEventClearByJs() {
    onShashiJlOtaEventClear()
}

fun shashiJlOtaStartByJs(optionsJson: String) {
    shashiJlOtaStart(optionsJson)
}

fun shashiJlOtaCancelByJs() {
    shashiJlOtaCancel()
}

fun shashiJlOtaReleaseByJs(_hardReset: Boolean = false) {
    shashiJlOtaRelease(_hardReset)
}

/*
 * Runs one Bluetooth firmware-update session for a single device through the JL OTA SDK and
 * reports each stage to the script layer as JSON strings passed to ShashiJlOtaCallback.emit. start
 * parses the options, tears down any earlier session, sets handlers on the shared BLE manager,
 * configures a fresh ShashiJlOtaManager and opens the GATT connection. GATT ready arms a 20 s
 * timer, and SDK onConnection with status 1 starts the upgrade-status query under a 45 s timer. A
 * successful query starts the upgrade, whose callbacks emit progress, reconnect, complete, cancel
 * or error. The flags otaStartRequested and otaRunning gate these steps, and every error path
 * after the manager exists ends in releaseInternal.
 */
package uts.sdk.modules.shashiJlOta

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.ble.BleCharacteristic
import com.jieli.jl_bt_ota.model.ble.BleConnectParam
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object ShashiJlOtaBridge {

    private const val TAG = "ShashiJlOta"

    /** 原生 Logcat 诊断（线上可 adb logcat -s ShashiJlOta:I） */
    @JvmStatic
    fun logToLogcat(msg: String) {
        // Writes at info level under the fixed tag with a "[uts]" prefix, so every bridge message
        // can be filtered by that one tag.
        Log.i(TAG, "[uts] $msg")
    }
    /**
     * Shared singleton that survives across sessions, so each handler set on it during start must
     * be cleared again in releaseInternal.
     */
    private val bleManager = ShashiJlBleManager.getInstance()

    /**
     * Recreated on every start and nulled by releaseInternal; reconnect and cancel read it at call
     * time, so they act on whatever session is current.
     */
    @Volatile
    private var otaManager: ShashiJlOtaManager? = null

    /** 当前 OTA 会话目标 MAC（回连地址缺省时使用） */
    @Volatile
    private var sessionDeviceMac: String? = null

    /** SDK 初始化超时（GATT ready 后等待 onConnection(CONNECTION_OK)） */
    @Volatile
    private var sdkInitTimeoutRunnable: Runnable? = null

    /**
     * Both timeout runnables are posted here, so they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 已请求 OTA，等待 SDK onConnection 后再查询升级状态 */
    private val otaStartRequested = AtomicBoolean(false)

    /**
     * Set only in startOtaInternal and cleared by the stop, cancel and error callbacks and by
     * releaseInternal; together with otaStartRequested it tells the error handler and timeouts
     * whether a session is still live.
     */
    private val otaRunning = AtomicBoolean(false)

    @JvmStatic
    fun start(optionsJson: String) {
        // The getter swallows any exception and returns null, so a missing context ends here with
        // code -1 before any state changes.
        val context = appContext
        if (context == null) {
            emitError(-1, "无 Application Context")
            return
        }
        try {
            // Ends any previous session first, so old handlers, timers and the old manager cannot
            // fire into the new one.
            releaseInternal()
            otaStartRequested.set(true)
            otaRunning.set(false)
            val json = JSONObject(optionsJson)
            val deviceMac = json.optString("deviceMac", "")
            val firmwarePath = json.optString("firmwarePath", "")
            val serviceUuid = json.optString("serviceUuid", "")
            val writeUuid = json.optString("writeUuid", "")
            val notifyServiceUuid = json.optString("notifyServiceUuid", serviceUuid)
            val notifyUuid = json.optString("notifyUuid", "")
            val handshakeServiceUuid = json.optString("handshakeServiceUuid", "")
            val handshakeWriteUuid = json.optString("handshakeWriteUuid", "")
            val handshakeNotifyUuid = json.optString("handshakeNotifyUuid", "")
            val needDualChannel = json.optBoolean("needDualChannel", false)
            // Clamps the requested MTU into 23..500: for example 600 becomes 500, 10 becomes 23,
            // and a missing value gives 500.
            val mtu = json.optInt("mtu", 500).coerceIn(23, 500)
            val useAuthDevice = json.optBoolean("useAuthDevice", false)
            val needSoftPair = json.optBoolean("needSoftPair", false)
            val handshakeStepsJson = json.optString("handshakeStepsJson", "")
            val softPairCommandId = json.optInt("softPairCommandId", 0)
            val softPairPacketHex = json.optString("softPairPacketHex", "")

            // Checked after the flags are set but without calling releaseInternal, so these two
            // early returns leave otaStartRequested true.
            if (deviceMac.isBlank() || firmwarePath.isBlank()) {
                emitError(-2, "deviceMac 或 firmwarePath 为空")
                return
            }
            sessionDeviceMac = deviceMac
            val firmwareFile = File(firmwarePath)
            if (!firmwareFile.isFile || firmwareFile.length() <= 0L) {
                emitError(-3, "固件文件不存在或为空: $firmwarePath")
                return
            }

            val manager = ShashiJlOtaManager(context, bleManager)
            otaManager = manager
            manager.bindOtaSessionMac(deviceMac)

            // Errors from the BLE layer are forwarded only while a session is requested, querying
            // or running, so a failure after completion or release emits nothing and does not
            // release a second time.
            bleManager.setErrorHandler { code, message ->
                if (otaStartRequested.get() || queryTimeoutRunnable != null || otaRunning.get()) {
                    emitError(code, message)
                    releaseInternal()
                }
            }
            when {
                // Handshake steps take precedence: when both steps JSON and a soft-pair packet are
                // given, only the steps are applied, and the packet is used only if needSoftPair
                // is true.
                handshakeStepsJson.isNotBlank() -> bleManager.setHandshakeSteps(handshakeStepsJson)
                needSoftPair && softPairPacketHex.isNotBlank() ->
                    bleManager.setSoftPairConfig(softPairCommandId, softPairPacketHex)
            }
            // The phase handler is registered whenever needSoftPair is true, even if no soft-pair
            // packet was supplied.
            if (needSoftPair) {
                bleManager.setSoftPairPhaseHandler {
                    emitEvent("softPair")
                    logToLogcat("原生握手：软配对/用户资料…")
                }
            }
            // GATT ready marks the OTA session active on the BLE manager and starts the 20 s wait
            // for the SDK's own onConnection.
            bleManager.setGattReadyHandler {
                bleManager.setOtaSessionActive(true)
                emitEvent("gattReady")
                logToLogcat("GATT ready discovered=${bleManager.lastDiscoveredServices}，等待 SDK onConnection…")
                scheduleSdkInitTimeout()
            }

            // parseUuid throws on a malformed value; the exception reaches the catch below, which
            // emits -4 and releases.
            val serviceId = parseUuid(serviceUuid)
            val writeId = parseUuid(writeUuid)
            val jieliChannel = BleCharacteristic(
                serviceId,
                writeId,
                BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            )
            val notifyServiceId = parseUuid(notifyServiceUuid)
            val notifyId = parseUuid(notifyUuid)
            val jieliNotifyChannel = BleCharacteristic(
                notifyServiceId,
                notifyId,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY
            )
            // 特征列表顺序：写特征在前，通知特征在后
            val connectParam = BleConnectParam(60000L)
                .setReconnect(true)
                .setNeedChangeBleMtu(false)
                .setRequestMtu(mtu)
                .setRetryLimit(12)
                .setRetryDelay(3000L)
            // Clearing first makes the list hold exactly the write channel followed by the notify
            // channel.
            connectParam.bleCharacteristicList.clear()
            connectParam.bleCharacteristicList.add(jieliChannel)
            connectParam.bleCharacteristicList.add(jieliNotifyChannel)

            // 双通道握手由 bleManager 完成，SDK 只配置 JL 通道
            val builder = BluetoothOTAConfigure.createDefault()
                .setPriority(0)
                .setUseAuthDevice(useAuthDevice)
                .setNeedChangeMtu(false)
                .setMtu(mtu)
                .setUseReconnect(true)
                .setBleScanMode(2)
                .setBleConnectParam(connectParam)
                .setFirmwareFilePath(firmwareFile.absolutePath)

            manager.configure(builder)
            manager.registerBluetoothCallback(object : BtEventCallback() {
                override fun onConnection(device: BluetoothDevice, status: Int) {
                    // Only status 1, which the log names CONNECTION_OK, counts, and only while the
                    // query is still pending and no upgrade is running; later reconnect callbacks
                    // pass this check only if otaStartRequested is still true.
                    if (status == 1 &&
                        otaStartRequested.get() && !otaRunning.get()
                    ) {
                        cancelSdkInitTimeout()
                        logToLogcat("SDK onConnection(CONNECTION_OK)，开始 queryMandatoryUpdate")
                        maybeStartOta(manager)
                    }
                }
            })
            emitEvent("connecting")
            logToLogcat("开始连接 $deviceMac jl=$serviceUuid/$writeUuid/$notifyUuid useAuthDevice=$useAuthDevice mtu=$mtu")
            // The handshake UUIDs are passed only when needDualChannel is true; otherwise all
            // three are null.
            bleManager.connect(
                context, deviceMac, serviceUuid, writeUuid, notifyServiceUuid, notifyUuid, mtu,
                if (needDualChannel) handshakeServiceUuid else null,
                if (needDualChannel) handshakeWriteUuid else null,
                if (needDualChannel) handshakeNotifyUuid else null
            )
        } catch (e: Throwable) {
            Log.e(TAG, "start OTA failed", e)
            emitError(-4, e.message ?: "启动 OTA 失败")
            releaseInternal()
        }
    }

    @JvmStatic
    fun cancel() {
        try {
            // Only asks the SDK to cancel; the "cancel" event and the clearing of otaRunning come
            // from onCancelOTA, and nothing is released here.
            otaManager?.cancelOTA()
        } catch (e: Throwable) {
            Log.w(TAG, "cancel OTA", e)
        }
    }

    @JvmStatic
    fun release() {
        releaseInternal()
    }

    private fun maybeStartOta(manager: ShashiJlOtaManager) {
        // compareAndSet consumes the request, so even if onConnection fires more than once only
        // the first call queries; it also turns the SDK-init timeout into a no-op.
        if (!otaStartRequested.compareAndSet(true, false)) return
        emitEvent("sdkQuery")
        logToLogcat("queryMandatoryUpdate 开始")
        scheduleQueryTimeout()
        manager.queryMandatoryUpdate(object : IActionCallback<TargetInfoResponse> {
            override fun onSuccess(deviceInfo: TargetInfoResponse?) {
                cancelQueryTimeout()
                logToLogcat("queryMandatoryUpdate 成功，startOTA")
                startOtaInternal(manager)
            }

            override fun onError(baseError: BaseError?) {
                cancelQueryTimeout()
                // A non-null error whose code and subCode are both 0 is treated as success and the
                // upgrade still starts.
                if (baseError != null &&
                    baseError.code == 0 &&
                    baseError.subCode == 0
                ) {
                    logToLogcat("queryMandatoryUpdate 空错误码，仍 startOTA")
                    startOtaInternal(manager)
                    return
                }
                // Picks code first, then subCode, and falls back to -5 when both are zero or the
                // error is null; for example code 0 with subCode 7 reports 7.
                val code = when {
                    baseError != null && baseError.code != 0 -> baseError.code
                    baseError != null && baseError.subCode != 0 -> baseError.subCode
                    else -> -5
                }
                val message = baseError?.message ?: "查询设备升级状态失败"
                logToLogcat("queryMandatoryUpdate 失败: $message")
                emitError(code, message)
                releaseInternal()
            }
        })
    }

    private fun startOtaInternal(manager: ShashiJlOtaManager) {
        // Guards against a second start while an upgrade is already running.
        if (otaRunning.get()) return
        otaRunning.set(true)
        manager.startOTA(object : IUpgradeCallback {
            override fun onStartOTA() {
                emitEvent("start", JSONObject().apply {
                    put("otaResult", 15)
                    put("otaType", 0)
                })
            }

            override fun onNeedReconnect(addr: String?, isNewReconnectWay: Boolean) {
                // A blank address from the SDK falls back to the session MAC, then to the BLE
                // manager's pending MAC; if all are missing the result is empty and reconnection
                // is skipped below.
                val srcMac = if (addr.isNullOrBlank()) {
                    sessionDeviceMac ?: bleManager.pendingDeviceMac ?: ""
                } else addr
                logToLogcat("onNeedReconnect addr=$srcMac isNew=$isNewReconnectWay（官方 MultiOTA 模式：ParseDataUtil 扫描回连）")
                // Flagged before scanning starts, so the BLE layer knows the coming disconnect
                // belongs to the OTA reconnect.
                bleManager.setOtaReconnectPending(true)
                emitEvent("reconnect", JSONObject().apply {
                    put("address", srcMac)
                    put("isNewReconnectWay", isNewReconnectWay)
                    // 新回连=252 / 经典=9
                    put(
                        "otaResult",
                        if (isNewReconnectWay) 252
                        else 9
                    )
                })
                val context = appContext
                val currentManager = otaManager
                // The manager is captured into currentManager here, so the scan callback connects
                // through the manager that was current when reconnection began.
                if (context != null && srcMac.isNotBlank() && currentManager != null) {
                    try {
                        // Example: "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF"; for the new
                        // reconnect way that address is then passed through
                        // computeLoaderReconnectMac before the SDK gets it.
                        val mac = normalizeMac(srcMac)
                        val loaderMac = if (isNewReconnectWay) {
                            ShashiJlOtaReconnect.computeLoaderReconnectMac(mac)
                        } else {
                            mac
                        }
                        currentManager.setReconnectAddress(loaderMac)
                        logToLogcat("setReconnectAddress $loaderMac (src=$srcMac isNew=$isNewReconnectWay)")
                    } catch (e: Throwable) {
                        // A failure here is only logged, so the scan below still starts with the
                        // source MAC.
                        logToLogcat("setReconnectAddress: ${e.message}")
                    }
                    // The scan is given the raw source MAC and the reconnect mode; each device it
                    // reports is handed straight to the SDK to connect.
                    ShashiJlOtaReconnect.start(context, srcMac, isNewReconnectWay) { device ->
                        logToLogcat("OTA reconnect → connectBluetoothDevice ${device.address}")
                        currentManager.connectBluetoothDevice(device)
                    }
                    return
                }
                logToLogcat("onNeedReconnect 跳过：ctx/mac/manager 无效")
            }

            override fun onProgress(type: Int, progress: Float) {
                val otaResult = if (type == 0) {
                    11
                } else {
                    8
                }
                emitEvent("progress", JSONObject().apply {
                    put("otaType", type)
                    put("otaResult", otaResult)
                    put("progress", progress)
                    // The SDK reports a percentage: 0.8 gives 0 and 57.3 gives 57.
                    put("percent", progress.toInt())
                })
            }

            // Completion only clears otaRunning; the connection and manager stay until release()
            // or the next start.
            override fun onStopOTA() {
                otaRunning.set(false)
                emitEvent("complete", JSONObject().apply {
                    put("otaResult", 0)
                })
            }

            override fun onCancelOTA() {
                otaRunning.set(false)
                emitEvent("cancel")
            }

            override fun onError(error: BaseError?) {
                otaRunning.set(false)
                logToLogcat("startOTA onError: ${error?.message}")
                emitJieliError(error)
                // After emitting, the whole session is torn down, including the reconnect scan and
                // the BLE connection.
                releaseInternal()
            }
        })
    }

    /**
     * Safe to call repeatedly: flags are reset, both timers cancelled, the reconnect scan stopped,
     * the manager released with failures only logged, every handler on the shared BLE manager
     * cleared and the connection dropped.
     */
    private fun releaseInternal() {
        otaStartRequested.set(false)
        otaRunning.set(false)
        cancelSdkInitTimeout()
        cancelQueryTimeout()
        ShashiJlOtaReconnect.stop()
        sessionDeviceMac = null
        try {
            otaManager?.release()
        } catch (e: Throwable) {
            Log.w(TAG, "release ota manager", e)
        }
        otaManager = null
        // The error handler is cleared before disconnect, so the disconnect cannot feed an error
        // back into this method.
        bleManager.setErrorHandler(null)
        bleManager.setGattReadyHandler(null)
        bleManager.setSoftPairPhaseHandler(null)
        bleManager.setHandshakeSteps(null)
        bleManager.setOtaSessionActive(false)
        bleManager.disconnect()
    }

    private fun scheduleSdkInitTimeout() {
        cancelSdkInitTimeout()
        val runnable = Runnable {
            sdkInitTimeoutRunnable = null
            // Does nothing once the query has started, because that consumed otaStartRequested, or
            // once the upgrade is running.
            if (!otaStartRequested.get() || otaRunning.get()) return@Runnable
            val discovered = bleManager.lastDiscoveredServices
            logToLogcat("SDK 初始化超时：未收到 onConnection(CONNECTION_OK)。discovered=$discovered")
            emitError(
                -23,
                "杰理 SDK 初始化失败：AE02 无 RCSP 回包。已发现: $discovered。" +
                    "请确认固件暴露 AE00 且 useAuthDevice 与固件一致"
            )
            releaseInternal()
        }
        sdkInitTimeoutRunnable = runnable
        // Gives the SDK 20 s after GATT ready to report onConnection before the session fails with
        // -23.
        mainHandler.postDelayed(runnable, 20_000L)
    }

    private fun cancelSdkInitTimeout() {
        sdkInitTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        sdkInitTimeoutRunnable = null
    }

    @Volatile
    private var queryTimeoutRunnable: Runnable? = null

    private fun scheduleQueryTimeout() {
        cancelQueryTimeout()
        val runnable = Runnable {
            queryTimeoutRunnable = null
            // Only a running upgrade disarms this timer's effect; otherwise a query with no answer
            // after 45 s fails the session with -21.
            if (otaRunning.get()) return@Runnable
            logToLogcat("queryMandatoryUpdate 超时")
            emitError(-21, "查询设备升级状态超时，请重试")
            releaseInternal()
        }
        queryTimeoutRunnable = runnable
        mainHandler.postDelayed(runnable, 45_000L)
    }

    private fun cancelQueryTimeout() {
        queryTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        queryTimeoutRunnable = null
    }

    /** 去掉 ':' 与 '-' 并转大写；12 位时按冒号分隔，否则原样返回 */
    private fun normalizeMac(mac: String): String {
        val hex = mac.replace(":", "").replace("-", "").uppercase(Locale.ROOT)
        // Any input that does not reduce to exactly 12 characters, such as a short or malformed
        // address, is returned unchanged.
        if (hex.length != 12) return mac
        return hex.chunked(2).joinToString(":")
    }

    private fun emitEvent(type: String, extra: JSONObject? = null) {
        // Events have the shape {"type": ..., "data": {...}}; "data" is left out when there is no
        // extra payload.
        val payload = JSONObject().apply {
            put("type", type)
            if (extra != null) {
                put("data", extra)
            }
        }.toString()
        ShashiJlOtaCallback.emit(payload)
    }

    private fun emitError(code: Int, message: String) {
        val payload = JSONObject().apply {
            put("type", "error")
            put("data", JSONObject().apply {
                put("code", code)
                put("message", message)
            })
        }.toString()
        ShashiJlOtaCallback.emit(payload)
    }

    private fun emitJieliError(error: BaseError?) {
        if (error == null) {
            emitError(-6, "OTA 错误")
            return
        }
        // Same choice of code as the query error: code, then subCode, then -6; a null error also
        // reports -6.
        val code = when {
            error.code != 0 -> error.code
            error.subCode != 0 -> error.subCode
            else -> -6
        }
        emitError(code, error.message ?: "OTA 错误")
    }

    private val appContext: Context?
        get() = try {
            UTSAndroid.getAppContext()
        } catch (e: Throwable) {
            null
        }

    private fun parseUuid(raw: String): UUID {
        val normalized = raw.trim().lowercase(Locale.ROOT)
        // A 4-character value is treated as a 16-bit short UUID and expanded into the Bluetooth
        // base UUID, so "ae01" becomes 0000ae01-0000-1000-8000-00805f9b34fb; any other value must
        // already be a full UUID string.
        return when {
            normalized.length == 4 -> UUID.fromString(
                "0000$normalized-0000-1000-8000-00805f9b34fb"
            )
            else -> UUID.fromString(normalized)
        }
    }
}

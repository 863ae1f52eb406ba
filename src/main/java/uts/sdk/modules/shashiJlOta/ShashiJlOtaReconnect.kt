/*
 * Drives reconnection to a Bluetooth device after an OTA update. Each attempt asks the caller to
 * connect directly to a computed address, then runs a low-latency BLE scan round. The scan looks
 * for the original address, the loader address (last byte plus one) or an OTA advertisement whose
 * old BLE address equals the original. start resets state, schedules the first attempt after 800
 * ms and arms an overall deadline. State lives in volatile fields of this singleton, and all
 * timers run on the main-looper handler. A scan hit or stop cancels pending runnables and clears
 * active, so any runnable that still fires returns without acting.
 */
package uts.sdk.modules.shashiJlOta

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.jieli.jl_bt_ota.constant.JL_Constant
import com.jieli.jl_bt_ota.model.BleScanMessage
import com.jieli.jl_bt_ota.tool.DeviceReConnectManager
import com.jieli.jl_bt_ota.util.ParseDataUtil
import java.util.concurrent.ConcurrentHashMap

/**
 * OTA 重连目标扫描：直连 + BLE 扫描匹配原设备或 loader 地址。
 */
internal object ShashiJlOtaReconnect {
  private const val TAG = "ShashiJlOta"
  /**
   * Length of one scan round. When it ends, the scan is stopped and the next attempt is scheduled
   * 500 ms later.
   */
  private const val SCAN_TIMEOUT_MS = 20000L
  /**
   * Retry delay used when a scan is still registered or a scan could not be started.
   */
  private const val FAILED_DELAY_MS = 3000L
  /** 总重连窗口=SDK RECONNECT_TIMEOUT+10s */
  private val RECONNECT_TOTAL_TIMEOUT_MS = DeviceReConnectManager.RECONNECT_TIMEOUT + 10_000L
  private val mainHandler = Handler(Looper.getMainLooper())

  @Volatile
  private var appContext: Context? = null
  @Volatile
  private var active = false
  @Volatile
  private var srcMacNorm: String? = null
  @Volatile
  private var isUseNewAdv: Boolean = false
  @Volatile
  private var onConnect: ((BluetoothDevice) -> Unit)? = null
  @Volatile
  private var scanCallback: ScanCallback? = null
  @Volatile
  private var processTaskRunnable: Runnable? = null
  @Volatile
  private var totalTimeoutRunnable: Runnable? = null
  @Volatile
  private var scanStopRunnable: Runnable? = null
  /** normalized MAC (upper, colon separated) -> last parsed OTA adv */
  private val advCache = ConcurrentHashMap<String, BleScanMessage>()

  fun start(context: Context, srcMac: String, isNewReconnectWay: Boolean, connect: (BluetoothDevice) -> Unit) {
    // Calling stop first means a second start drops the previous timers, scan and cache.
    stop()
    val norm = normalizeMac(srcMac)
    // A normalized MAC is 17 characters. Input that isn't 12 hex digits after removing separators
    // fails here and leaves everything stopped.
    if (norm.length < 17) {
      Log.e(TAG, "OTA reconnect invalid mac=" + srcMac)
      return
    }
    active = true
    appContext = context.applicationContext
    srcMacNorm = norm
    isUseNewAdv = isNewReconnectWay
    onConnect = connect
    advCache.clear()
    Log.i(
      TAG,
      "OTA reconnect start src=" + norm + " isNew=" + isNewReconnectWay
        + " timeout=" + RECONNECT_TOTAL_TIMEOUT_MS + "ms",
    )

    val ctx = context.applicationContext
    scheduleProcessTask(ctx, 800L)
    totalTimeoutRunnable = Runnable {
      // Clears its own reference before calling stop, so stop has nothing left to remove for it.
      totalTimeoutRunnable = null
      if (!active) return@Runnable
      Log.w(TAG, "OTA reconnect total timeout src=" + norm)
      stop()
    }
    mainHandler.postDelayed(totalTimeoutRunnable!!, RECONNECT_TOTAL_TIMEOUT_MS)
  }

  fun stop() {
    active = false
    srcMacNorm = null
    onConnect = null
    advCache.clear()
    // The context is captured before clearing because it is still needed to reach the scanner for
    // stopScan.
    val ctx = appContext
    appContext = null
    processTaskRunnable?.let { mainHandler.removeCallbacks(it) }
    processTaskRunnable = null
    totalTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
    totalTimeoutRunnable = null
    scanStopRunnable?.let { mainHandler.removeCallbacks(it) }
    scanStopRunnable = null
    val cb = scanCallback
    scanCallback = null
    if (cb != null) {
      try {
        // Errors from stopScan are swallowed so that stop always finishes resetting state.
        getBluetoothAdapter(ctx)?.bluetoothLeScanner?.stopScan(cb)
      } catch (_: Throwable) {
      }
    }
  }

  fun isTargetDevice(deviceAddress: String?, srcMac: String? = null): Boolean {
    // An explicit srcMac takes priority over the running source. With neither, the result is
    // false.
    val src = normalizeMac(srcMac ?: srcMacNorm ?: return false)
    if (deviceAddress == null) return false
    val addr = normalizeMac(deviceAddress)
    if (addr == src) return true
    if (addr == computeLoaderReconnectMac(src)) return true
    // A cached advertisement only matches when it is flagged OTA and its old address normalizes to
    // the source.
    val adv = advCache[addr] ?: return false
    if (!adv.isOTA) return false
    val oldAddr = normalizeMac(adv.oldBleAddress ?: "")
    return oldAddr == src
  }

  fun parseAndCacheAdv(deviceAddress: String, scanRecord: ByteArray?) {
    if (scanRecord == null || scanRecord.isEmpty()) return
    // Only records the parser accepts for the OTA identifier are stored. A later record for the
    // same address overwrites the earlier one.
    val adv = ParseDataUtil.parseOTAFlagFilterWithBroad(scanRecord, JL_Constant.OTA_IDENTIFY) ?: return
    advCache[normalizeMac(deviceAddress)] = adv
  }

  private fun scheduleProcessTask(context: Context, delayMs: Long) {
    if (!active) return
    // At most one attempt is pending, because a newer schedule replaces the older one.
    processTaskRunnable?.let { mainHandler.removeCallbacks(it) }
    val runnable = Runnable {
      processTaskRunnable = null
      if (!active) return@Runnable
      processReconnectTask(context)
    }
    processTaskRunnable = runnable
    // Any delay below 200 ms is raised to 200 ms.
    mainHandler.postDelayed(runnable, delayMs.coerceAtLeast(200L))
  }

  private fun processReconnectTask(context: Context) {
    if (!active) return
    // While a scan round is still registered, the attempt is retried after 3 s instead of starting
    // a second scan.
    if (scanCallback != null) {
      scheduleProcessTask(context, FAILED_DELAY_MS)
      return
    }
    val src = srcMacNorm ?: return
    if (isUseNewAdv) {
      val loaderMac = computeLoaderReconnectMac(src)
      Log.i(TAG, "OTA reconnect newAdv src=" + src + " loaderMac=" + loaderMac)
      // Direct connect runs on every attempt, so the connect callback can fire once per round and
      // again on a scan hit.
      tryDirectConnect(context, loaderMac)
    } else {
      tryDirectConnect(context, src)
    }
    val started = startScan(context, src)
    if (!started) {
      Log.w(TAG, "OTA reconnect startScan failed, retry")
      scheduleProcessTask(context, FAILED_DELAY_MS)
    }
  }

  private fun tryDirectConnect(context: Context, macNorm: String) {
    if (!active) return
    try {
      val adapter = getBluetoothAdapter(context) ?: return
      // getRemoteDevice throws for an address it rejects; that exception is caught and logged
      // below.
      val device = adapter.getRemoteDevice(macNorm)
      Log.i(TAG, "OTA reconnect direct " + macNorm)
      onConnect?.invoke(device)
    } catch (t: Throwable) {
      Log.w(TAG, "OTA reconnect direct failed: " + t.message)
    }
  }

  private fun startScan(context: Context, srcMacNorm: String): Boolean {
    if (!active) return false
    val adapter = getBluetoothAdapter(context)
    if (adapter == null || !adapter.isEnabled) {
      Log.e(TAG, "OTA reconnect scan: bluetooth off")
      return false
    }
    try {
      adapter.cancelDiscovery()
    } catch (_: Throwable) {
    }
    val scanner = adapter.bluetoothLeScanner
    if (scanner == null) {
      Log.e(TAG, "OTA reconnect scan: no scanner")
      // With no scanner, the caller's direct connect stands for this attempt, and false is
      // returned so a retry follows 3 s later.
      return false
    }

    // Removes any callback still registered before a new one is installed.
    stopScanOnly(scanner)
    val cb = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult?) {
        if (!active || result == null) return
        val device = result.device ?: return
        val address = device.address ?: return
        val record = result.scanRecord?.bytes
        parseAndCacheAdv(address, record)
        if (!matchesReconnectTarget(device, record, srcMacNorm)) return
        Log.i(
          TAG,
          "OTA reconnect scan hit addr=" + address + " rssi=" + result.rssi
            + " src=" + srcMacNorm + " isNew=" + isUseNewAdv,
        )
        // The callback is captured before teardown. The steps below cancel every timer and clear
        // active without calling stop, so onConnect and the source MAC stay set.
        val connectCb = onConnect
        stopScanOnly(scanner)
        scanStopRunnable?.let { mainHandler.removeCallbacks(it) }
        scanStopRunnable = null
        processTaskRunnable?.let { mainHandler.removeCallbacks(it) }
        processTaskRunnable = null
        totalTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        totalTimeoutRunnable = null
        active = false
        connectCb?.invoke(device)
      }

      // Only logs. scanCallback stays set, so the round's timeout runnable still stops it and
      // schedules the next attempt.
      override fun onScanFailed(errorCode: Int) {
        Log.e(TAG, "OTA reconnect scan failed code=" + errorCode)
      }
    }
    scanCallback = cb

    val settings = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
      .build()
    try {
      // With null filters every advertisement is delivered, and matching is done in onScanResult.
      scanner.startScan(null, settings, cb)
      Log.i(TAG, "OTA reconnect BLE scan started src=" + srcMacNorm)
    } catch (t: Throwable) {
      Log.e(TAG, "OTA reconnect startScan exception", t)
      // Clearing the callback lets the retried attempt start a new scan.
      scanCallback = null
      return false
    }

    scanStopRunnable = Runnable {
      scanStopRunnable = null
      if (!active) return@Runnable
      stopScanOnly(scanner)
      Log.i(TAG, "OTA reconnect scan round timeout, schedule next")
      scheduleProcessTask(context, 500L)
    }
    mainHandler.postDelayed(scanStopRunnable!!, SCAN_TIMEOUT_MS)
    return true
  }

  private fun stopScanOnly(scanner: BluetoothLeScanner) {
    val cb = scanCallback ?: return
    scanCallback = null
    try {
      scanner.stopScan(cb)
    } catch (_: Throwable) {
    }
  }

  internal fun matchesReconnectTarget(device: BluetoothDevice, scanRecord: ByteArray?, srcMacNorm: String): Boolean {
    val address = device.address ?: return false
    val addr = normalizeMac(address)
    // In the old way, only the exact source address counts as a match.
    if (!isUseNewAdv) {
      return addr == srcMacNorm
    }
    // A fresh scan record is preferred. The cache is only used when no record is passed.
    val adv = if (scanRecord != null) {
      ParseDataUtil.parseOTAFlagFilterWithBroad(scanRecord, JL_Constant.OTA_IDENTIFY)
    } else {
      advCache[addr]
    }
    if (adv != null && adv.isOTA) {
      val oldAddr = normalizeMac(adv.oldBleAddress ?: "")
      if (oldAddr == srcMacNorm) return true
    }
    // For example, source 11:22:33:44:55:66 also matches 11:22:33:44:55:67.
    if (isUseNewAdv && addr == computeLoaderReconnectMac(srcMacNorm)) return true
    if (!isUseNewAdv && addr == srcMacNorm) return true
    return false
  }

  /**
   * 计算 loader 重连 MAC：末字节+1。
   */
  fun computeLoaderReconnectMac(srcMacNorm: String): String {
    val parts = srcMacNorm.split(":")
    // Input that doesn't split into six parts is returned unchanged.
    if (parts.size != 6) return srcMacNorm
    // toInt(16) throws NumberFormatException if the last part is not hex.
    val lastInt = parts[5].toInt(16)
    // Only the last byte changes and there is no carry: FF becomes 00, so AA:BB:CC:DD:EE:FF maps
    // to AA:BB:CC:DD:EE:00.
    val reconnectLast = String.format("%02X", (lastInt + 1) and 0xFF)
    return parts.dropLast(1).joinToString(":") + ":" + reconnectLast
  }

  /**
   * Defaults to the stored application context. It returns null once stop has cleared that
   * context.
   */
  private fun getBluetoothAdapter(context: Context? = appContext): BluetoothAdapter? {
    val ctx = context ?: return null
    val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter
  }

  private fun normalizeMac(mac: String): String {
    val hex = mac.replace(":", "").replace("-", "").uppercase()
    // For example, "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF". Input without exactly 12
    // characters after stripping is only uppercased.
    if (hex.length != 12) return mac.uppercase()
    return hex.chunked(2).joinToString(":")
  }
}

/*
 * Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: the session's
 * configuration and the OTA advertisement message.
 */
package com.jieli.jl_bt_ota.model

import com.jieli.jl_bt_ota.model.ble.BleConnectParam

class BluetoothOTAConfigure private constructor() {
    /** MTU to size the transfer's frames by until the link reports its own. */
    var mtuSize = 23
        private set
    var firmwarePath: String? = null
        private set
    var useReconnect = false
        private set
    /** Settings of the real SDK's own connection and authentication, which the stand-in leaves out. */
    private val options = HashMap<String, Any?>()

    fun setPriority(priority: Int): BluetoothOTAConfigure = apply { options["priority"] = priority }

    fun setUseAuthDevice(use: Boolean): BluetoothOTAConfigure = apply { options["useAuthDevice"] = use }

    fun setNeedChangeMtu(need: Boolean): BluetoothOTAConfigure = apply { options["needChangeMtu"] = need }

    fun setMtu(mtu: Int): BluetoothOTAConfigure = apply { mtuSize = mtu }

    fun setUseReconnect(use: Boolean): BluetoothOTAConfigure = apply { useReconnect = use }

    fun setBleScanMode(mode: Int): BluetoothOTAConfigure = apply { options["bleScanMode"] = mode }

    fun setBleConnectParam(param: BleConnectParam?): BluetoothOTAConfigure = apply { options["bleConnectParam"] = param }

    fun setFirmwareFilePath(path: String?): BluetoothOTAConfigure = apply { firmwarePath = path }

    companion object {
        @JvmStatic
        fun createDefault(): BluetoothOTAConfigure = BluetoothOTAConfigure()
    }
}

/** What an advertisement says: whether the device is in OTA mode, and its BLE address before it. */
class BleScanMessage(val isOTA: Boolean, val oldBleAddress: String?)

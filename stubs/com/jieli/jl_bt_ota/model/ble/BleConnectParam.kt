/*
 * Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: the BLE channel
 * description. The stand-in leaves the connection to ShashiJlBleManager, so it only keeps these.
 */
package com.jieli.jl_bt_ota.model.ble

import java.util.UUID

class BleCharacteristic(val serviceUuid: UUID, val characteristicUuid: UUID, val property: Int)

class BleConnectParam(val connectTimeoutMs: Long) {
    val bleCharacteristicList: MutableList<BleCharacteristic> = ArrayList()
    private val options = HashMap<String, Any>()

    fun setReconnect(reconnect: Boolean): BleConnectParam = apply { options["reconnect"] = reconnect }

    fun setNeedChangeBleMtu(need: Boolean): BleConnectParam = apply { options["needChangeBleMtu"] = need }

    fun setRequestMtu(mtu: Int): BleConnectParam = apply { options["requestMtu"] = mtu }

    fun setRetryLimit(limit: Int): BleConnectParam = apply { options["retryLimit"] = limit }

    fun setRetryDelay(delayMs: Long): BleConnectParam = apply { options["retryDelay"] = delayMs }
}

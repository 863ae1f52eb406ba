/*
 * Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: the callbacks
 * that shashiJlOta implements.
 */
package com.jieli.jl_bt_ota.interfaces

import android.bluetooth.BluetoothDevice
import com.jieli.jl_bt_ota.model.base.BaseError

/** Connection events; status 1 is a good connection, 0 a lost one, 3 one being made. */
abstract class BtEventCallback {
    open fun onConnection(device: BluetoothDevice, status: Int) {}
}

interface IActionCallback<T> {
    fun onSuccess(deviceInfo: T?)

    fun onError(baseError: BaseError?)
}

interface IUpgradeCallback {
    fun onStartOTA()

    fun onNeedReconnect(addr: String?, isNewReconnectWay: Boolean)

    /** type 1 is the firmware transfer; progress is the percentage acknowledged, 0..100. */
    fun onProgress(type: Int, progress: Float)

    fun onStopOTA()

    fun onCancelOTA()

    fun onError(error: BaseError?)
}

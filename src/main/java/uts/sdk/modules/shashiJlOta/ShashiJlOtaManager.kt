/*
 * Adapts the BluetoothOTAManager base class to a shared ShashiJlBleManager. Its connect,
 * disconnect, write and device-lookup overrides delegate to bleManager, and bleManager's listener
 * events are fed back into the base class. Two MACs scope a session: otaSrcMac is the device the
 * session was bound to, and otaTargetMac is the device currently in use, which changes when the
 * base class connects another device. shouldReportConnection filters events and writes against
 * these MACs. Until otaTargetMac is set, every device passes the filter.
 */
package uts.sdk.modules.shashiJlOta

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import java.util.UUID

/**
 * OTA 侧 SDK 适配：连接、断开与数据收发均委托给 [ShashiJlBleManager]。
 */
class ShashiJlOtaManager(
    context: Context,
    private val bleManager: ShashiJlBleManager
) : BluetoothOTAManager(context) {

    companion object {
        private const val TAG = "ShashiJlOta"
    }

    /** 当前 OTA 会话源设备 MAC */
    @Volatile
    private var otaSrcMac: String? = null
    /** 当前实际连接的目标 MAC，可能与 otaSrcMac 不同 */
    @Volatile
    private var otaTargetMac: String? = null

    init {
        bleManager.setListener(object : ShashiJlBleManager.Listener {
            override fun onConnection(device: BluetoothDevice, androidState: Int) {
                // During an active session, a device that bleManager matches to the source MAC
                // becomes the target, so later events and writes for its address pass the filter.
                if (bleManager.isOtaSessionActive()) {
                    val src = otaSrcMac
                    if (src != null && bleManager.isOtaTargetDevice(device, src)) {
                        otaTargetMac = device.address
                    }
                }
                val otaState = mapAndroidStateToOta(androidState)
                if (shouldReportConnection(device)) {
                    this@ShashiJlOtaManager.onBtDeviceConnection(device, otaState)
                }
            }

            override fun onDataNotification(
                device: BluetoothDevice,
                serviceUuid: UUID,
                characteristicUuid: UUID,
                data: ByteArray
            ) {
                if (!shouldReportConnection(device)) return
                onReceiveDeviceData(device, data)
            }

            override fun onMtuChanged(device: BluetoothDevice, mtu: Int, status: Int) {
                if (!shouldReportConnection(device)) return
                // The gatt passed on is bleManager's current connection, not one looked up from
                // device.
                this@ShashiJlOtaManager.onMtuChanged(this@ShashiJlOtaManager.getConnectedBluetoothGatt(), mtu, status)
            }

            override fun onGattReady(device: BluetoothDevice) {}
            override fun onBleError(code: Int, message: String) {}
        })
    }

    fun bindOtaSessionMac(mac: String) {
        otaSrcMac = mac
        otaTargetMac = mac
    }

    private fun shouldReportConnection(device: BluetoothDevice): Boolean {
        // With no target set, nothing is filtered. Example: with target AA and source BB, device
        // AA passes by address, and any other device passes only if bleManager matches it to BB.
        val ota = otaTargetMac ?: return true
        if (device.address.equals(ota, ignoreCase = true)) return true
        val src = otaSrcMac ?: return false
        return bleManager.isOtaTargetDevice(device, src)
    }

    override fun getConnectedDevice(): BluetoothDevice? {
        val device = bleManager.getConnectedDevice() ?: return null
        val src = otaSrcMac
        // Hides a connected device that is not matched to the session source, so the base class
        // sees no connection.
        if (src != null && !bleManager.isOtaTargetDevice(device, src)) return null
        return device
    }

    override fun getConnectedBluetoothGatt(): BluetoothGatt? {
        return bleManager.getConnectedGatt()
    }

    override fun connectBluetoothDevice(device: BluetoothDevice) {
        Log.i(TAG, "SDK connectBluetoothDevice " + device.address)
        // The target is set before connecting, so connection events for this device pass
        // shouldReportConnection.
        otaTargetMac = device.address
        bleManager.connectDevice(device)
    }

    override fun disconnectBluetoothDevice(device: BluetoothDevice) {
        // The device argument is not used; whatever connection bleManager holds is dropped.
        bleManager.disconnect()
    }

    override fun sendDataToDevice(device: BluetoothDevice, data: ByteArray): Boolean {
        if (!shouldReportConnection(device)) {
            Log.w(TAG, "sendDataToDevice skip: not ota target " + device.address + " vs " + otaTargetMac)
            return false
        }
        return bleManager.writeData(data)
    }

    /**
     * Android states become the base class codes 1 and 3. Every other state, such as
     * disconnecting, is reported as 0.
     */
    private fun mapAndroidStateToOta(androidState: Int): Int {
        return when (androidState) {
            BluetoothProfile.STATE_CONNECTING -> 3
            BluetoothProfile.STATE_CONNECTED -> 1
            BluetoothProfile.STATE_DISCONNECTED -> 0
            else -> 0
        }
    }
}

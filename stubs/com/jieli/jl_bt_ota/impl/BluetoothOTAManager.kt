/*
 * Stand-in for the JieLi OTA SDK's BluetoothOTAManager (com.jieli.jl_bt_ota.impl), which no
 * registry serves. It moves a firmware file to the device over a small framed protocol of its own;
 * frames go out through sendDataToDevice and come back through onReceiveDeviceData.
 *
 * Frame: 0xFE, opcode, payload length (2 bytes, big-endian), payload. Integers are big-endian.
 *   0x01 QUERY  (empty)                      -> 0x81 [version (2), mandatory (1)]
 *   0x02 START  [firmware size (4)]          -> 0x82 [0 go on | 1 reconnect, old way | 2 reconnect, new way]
 *   0x03 DATA   [offset (4), bytes]          -> 0x83 [end of the bytes acknowledged (4)]
 *   0x05 CANCEL (empty)                      (no answer)
 *   any request                              -> 0x7F [code (1), subCode (1), UTF-8 message]
 * A DATA frame is at most MTU - 3 bytes long. After a reconnect answer the device restarts into its
 * loader; once onBtDeviceConnection reports status 1 for the address given to setReconnectAddress,
 * START is sent again.
 */
package com.jieli.jl_bt_ota.impl

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

abstract class BluetoothOTAManager(context: Context) {

    companion object {
        const val OP_QUERY = 0x01
        const val OP_START = 0x02
        const val OP_DATA = 0x03
        const val OP_CANCEL = 0x05
        const val OP_ERROR = 0x7F
        const val REPLY = 0x80
        const val FRAME_HEAD = 0xFE

        const val ERR_SEND = 0x3001
        const val ERR_FIRMWARE = 0x3002
        const val ERR_NO_RECONNECT = 0x3003

        /** Builds one frame of the protocol above. */
        @JvmStatic
        fun frame(opcode: Int, payload: ByteArray = ByteArray(0)): ByteArray =
            ByteBuffer.allocate(4 + payload.size).put(FRAME_HEAD.toByte()).put(opcode.toByte())
                .putShort(payload.size.toShort()).put(payload).array()
    }

    protected val context: Context = context.applicationContext
    private val btCallbacks = CopyOnWriteArrayList<BtEventCallback>()
    private var configure: BluetoothOTAConfigure? = null
    @Volatile
    private var mtu = 23
    @Volatile
    private var queryCallback: IActionCallback<TargetInfoResponse>? = null
    @Volatile
    private var upgradeCallback: IUpgradeCallback? = null
    private var firmware: ByteArray? = null
    @Volatile
    private var reconnectAddress: String? = null
    @Volatile
    private var awaitingReconnect = false

    abstract fun getConnectedDevice(): BluetoothDevice?

    abstract fun getConnectedBluetoothGatt(): BluetoothGatt?

    abstract fun connectBluetoothDevice(device: BluetoothDevice)

    abstract fun disconnectBluetoothDevice(device: BluetoothDevice)

    abstract fun sendDataToDevice(device: BluetoothDevice, data: ByteArray): Boolean

    /**
     * Only the MTU, firmware path and reconnect flag affect the transfer here. The priority,
     * device-authentication, MTU-change and scan settings stored by BluetoothOTAConfigure change
     * nothing, while the SDK acts on them, for example by authenticating the device when
     * setUseAuthDevice is on.
     */
    fun configure(configure: BluetoothOTAConfigure) {
        this.configure = configure
        mtu = configure.mtuSize
    }

    fun registerBluetoothCallback(callback: BtEventCallback): Boolean = btCallbacks.addIfAbsent(callback)

    fun setReconnectAddress(address: String?) {
        reconnectAddress = address
    }

    fun onBtDeviceConnection(device: BluetoothDevice, status: Int) {
        for (cb in btCallbacks) cb.onConnection(device, status)
        if (status == 1 && awaitingReconnect && device.address.equals(reconnectAddress, ignoreCase = true)) {
            awaitingReconnect = false
            sendStart()
        }
    }

    fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu
    }

    fun queryMandatoryUpdate(callback: IActionCallback<TargetInfoResponse>) {
        queryCallback = callback
        if (!send(OP_QUERY)) {
            queryCallback = null
            callback.onError(BaseError(ERR_SEND, 0, "query not sent"))
        }
    }

    fun startOTA(callback: IUpgradeCallback) {
        val bytes = try {
            File(configure?.firmwarePath ?: "").readBytes()
        } catch (e: Exception) {
            null
        }
        if (bytes == null || bytes.isEmpty()) {
            callback.onError(BaseError(ERR_FIRMWARE, 0, "firmware not readable: ${configure?.firmwarePath}"))
            return
        }
        firmware = bytes
        upgradeCallback = callback
        callback.onStartOTA()
        sendStart()
    }

    fun cancelOTA() {
        val cb = upgradeCallback ?: return
        send(OP_CANCEL)
        endTransfer()
        cb.onCancelOTA()
    }

    fun release() {
        btCallbacks.clear()
        queryCallback = null
        endTransfer()
    }

    fun onReceiveDeviceData(device: BluetoothDevice, data: ByteArray) {
        if (data.size < 4 || (data[0].toInt() and 0xFF) != FRAME_HEAD) return
        val buf = ByteBuffer.wrap(data, 2, data.size - 2)
        val len = buf.short.toInt() and 0xFFFF
        if (buf.remaining() < len) return
        when (data[1].toInt() and 0xFF) {
            REPLY or OP_QUERY -> {
                val cb = queryCallback ?: return
                queryCallback = null
                cb.onSuccess(TargetInfoResponse(buf.short.toInt() and 0xFFFF, buf.get().toInt() == 1))
            }
            REPLY or OP_START -> onStartReply(buf.get().toInt())
            REPLY or OP_DATA -> onDataAck(buf.int)
            OP_ERROR -> {
                val error = BaseError(buf.get().toInt() and 0xFF, buf.get().toInt() and 0xFF, String(data, 6, len - 2, Charsets.UTF_8))
                val query = queryCallback
                queryCallback = null
                if (query != null) query.onError(error) else fail(error)
            }
        }
    }

    private fun onStartReply(mode: Int) {
        val cb = upgradeCallback ?: return
        if (mode == 0) {
            sendChunk(0)
        } else if (configure?.useReconnect != true) {
            fail(BaseError(ERR_NO_RECONNECT, mode, "device asks for a reconnect, which is off"))
        } else {
            awaitingReconnect = true
            cb.onNeedReconnect(getConnectedDevice()?.address, mode == 2)
        }
    }

    private fun onDataAck(end: Int) {
        val cb = upgradeCallback ?: return
        val size = firmware?.size ?: return
        cb.onProgress(1, end * 100f / size)
        if (end >= size) {
            endTransfer()
            cb.onStopOTA()
        } else {
            sendChunk(end)
        }
    }

    private fun sendStart() {
        val size = firmware?.size ?: return
        if (!send(OP_START, ByteBuffer.allocate(4).putInt(size).array())) {
            fail(BaseError(ERR_SEND, OP_START, "start not sent"))
        }
    }

    private fun sendChunk(offset: Int) {
        val fw = firmware ?: return
        val chunk = maxOf(1, mtu - 3 - 8)
        val end = minOf(fw.size, offset + chunk)
        val payload = ByteBuffer.allocate(4 + end - offset).putInt(offset).put(fw, offset, end - offset).array()
        if (!send(OP_DATA, payload)) fail(BaseError(ERR_SEND, OP_DATA, "data write failed at $offset"))
    }

    private fun send(opcode: Int, payload: ByteArray = ByteArray(0)): Boolean {
        val device = getConnectedDevice() ?: return false
        return sendDataToDevice(device, frame(opcode, payload))
    }

    private fun fail(error: BaseError) {
        val cb = upgradeCallback ?: return
        endTransfer()
        cb.onError(error)
    }

    private fun endTransfer() {
        upgradeCallback = null
        firmware = null
        awaitingReconnect = false
    }
}

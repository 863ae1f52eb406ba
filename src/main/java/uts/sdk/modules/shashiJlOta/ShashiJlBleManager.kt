/*
 * The BLE connection that the firmware update runs over: one shared BluetoothGatt client. connect
 * opens the link, discovers the services, finds the write and notify characteristics, turns
 * notifications on, requests the MTU and runs the handshake when one is set; then the connection is
 * ready and reported to the gatt-ready handler and the listener. Each GATT operation is started from
 * the callback of the one before it, as Android allows one at a time. Callbacks of a GATT that has
 * been replaced or closed are ignored. Failures go to the error handler and listener.onBleError
 * with their own codes (-31..-37).
 */
package uts.sdk.modules.shashiJlOta

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.Locale
import java.util.UUID
import org.json.JSONArray

/**
 * 杰理 OTA 的 BLE 通道：连接、发现服务、开通知、MTU、握手与收发。
 */
@Suppress("DEPRECATION")
class ShashiJlBleManager private constructor() {

    /**
     * onConnection receives STATE_CONNECTING when the link comes up while setup is still running,
     * STATE_CONNECTED only once the handshake is done, and STATE_DISCONNECTED when the link drops.
     */
    interface Listener {
        fun onConnection(device: BluetoothDevice, androidState: Int)
        fun onDataNotification(device: BluetoothDevice, serviceUuid: UUID, characteristicUuid: UUID, data: ByteArray)
        fun onMtuChanged(device: BluetoothDevice, mtu: Int, status: Int)
        fun onGattReady(device: BluetoothDevice)
        fun onBleError(code: Int, message: String)
    }

    companion object {
        private const val TAG = "ShashiJlBle"

        const val ERROR_BLUETOOTH_UNAVAILABLE = -31
        const val ERROR_BAD_ADDRESS = -32
        const val ERROR_CONNECTION_LOST = -33
        const val ERROR_SERVICE_NOT_FOUND = -34
        const val ERROR_CHARACTERISTIC_NOT_FOUND = -35
        const val ERROR_NOTIFY_ENABLE_FAILED = -36
        const val ERROR_HANDSHAKE_WRITE_FAILED = -37

        /**
         * The standard client characteristic configuration descriptor; writing
         * ENABLE_NOTIFICATION_VALUE to it turns notifications on at the device.
         */
        private val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        @Volatile
        private var instance: ShashiJlBleManager? = null

        /**
         * Double-checked locking: the volatile field lets the lock be skipped once an instance
         * exists, and the second check inside the lock keeps two threads from each creating one.
         */
        @JvmStatic
        fun getInstance(): ShashiJlBleManager =
            instance ?: synchronized(this) { instance ?: ShashiJlBleManager().also { instance = it } }

        /** "ae01" is a 16-bit UUID on the Bluetooth base; anything else must be a full UUID. */
        private fun parseUuid(raw: String): UUID {
            // For example " AE01" trims and lowercases to "ae01" and becomes
            // 0000ae01-0000-1000-8000-00805f9b34fb. A malformed string of another length makes
            // UUID.fromString throw, and connect lets that exception reach its caller.
            val normalized = raw.trim().lowercase(Locale.ROOT)
            return if (normalized.length == 4) {
                UUID.fromString("0000$normalized-0000-1000-8000-00805f9b34fb")
            } else {
                UUID.fromString(normalized)
            }
        }

        /**
         * Spaces and colons are dropped, then each pair of hex digits becomes one byte, so "5A
         * 01:02" gives 5A 01 02. An odd trailing digit is left out by the integer division, and a
         * non-hex pair makes toInt throw.
         */
        private fun hexToBytes(hex: String): ByteArray {
            val clean = hex.replace(" ", "").replace(":", "")
            return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
    }

    /** One handshake write; replyPrefix null means no answer is awaited. */
    private class HandshakeStep(val packet: ByteArray, val replyPrefix: ByteArray?)

    /**
     * Holds the UUIDs of one connect call. The three handshake fields are null when not given, and
     * the write and notify characteristics then serve the handshake as well.
     */
    private class Channels(
        val serviceUuid: UUID,
        val writeUuid: UUID,
        val notifyServiceUuid: UUID,
        val notifyUuid: UUID,
        val mtu: Int,
        val handshakeServiceUuid: UUID?,
        val handshakeWriteUuid: UUID?,
        val handshakeNotifyUuid: UUID?,
    )

    /**
     * The address as passed to connect; onReady compares the device it reaches against it to end a
     * pending OTA reconnect.
     */
    @Volatile
    var pendingDeviceMac: String? = null
        private set

    /**
     * Lists every service with its characteristics from the last discovery, as "service[char
     * char], …", for the not-found error messages.
     */
    @Volatile
    var lastDiscoveredServices: String = ""
        private set

    @Volatile
    private var listener: Listener? = null
    @Volatile
    private var errorHandler: ((Int, String) -> Unit)? = null
    @Volatile
    private var gattReadyHandler: (() -> Unit)? = null
    @Volatile
    private var softPairPhaseHandler: (() -> Unit)? = null

    /**
     * Both are set by connect; connectDevice returns without connecting while appContext is still
     * null.
     */
    private var appContext: Context? = null
    private var channels: Channels? = null

    @Volatile
    private var gatt: BluetoothGatt? = null
    @Volatile
    private var ready = false
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var handshakeWrite: BluetoothGattCharacteristic? = null
    private var handshakeNotify: BluetoothGattCharacteristic? = null
    /**
     * Notify characteristics still waiting for their descriptor write; each one is enabled from
     * the onDescriptorWrite of the one before.
     */
    private val pendingNotifyEnables = ArrayDeque<BluetoothGattCharacteristic>()
    /**
     * True between the MTU request and the handshake start, so only the MTU answer that ends the
     * setup chain starts the handshake.
     */
    private var mtuRequested = false

    @Volatile
    private var otaSessionActive = false
    @Volatile
    private var otaReconnectPending = false

    /**
     * A step ends only when its write has been confirmed and, if it waits for a reply, the reply
     * has come. stepWritten and stepAnswered record these two in whichever order they arrive.
     */
    private var softPairStep: HandshakeStep? = null
    private var handshakeSteps: List<HandshakeStep>? = null
    private val pendingSteps = ArrayDeque<HandshakeStep>()
    private var currentStep: HandshakeStep? = null
    private var stepWritten = false
    private var stepAnswered = false

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setErrorHandler(handler: ((Int, String) -> Unit)?) {
        errorHandler = handler
    }

    fun setGattReadyHandler(handler: (() -> Unit)?) {
        gattReadyHandler = handler
    }

    fun setSoftPairPhaseHandler(handler: (() -> Unit)?) {
        softPairPhaseHandler = handler
    }

    /** The soft-pair packet, answered by a notification that begins with commandId's byte. */
    fun setSoftPairConfig(commandId: Int, packetHex: String) {
        // commandId 0x5A gives the reply prefix 5A. This step is used only while no handshake step
        // list is set.
        softPairStep = HandshakeStep(hexToBytes(packetHex), byteArrayOf(commandId.toByte()))
    }

    /** [{"hex":"0102","waitReply":true}, …]: written in order; waitReply waits for any answer. */
    fun setHandshakeSteps(json: String?) {
        // null clears the list, so startHandshake falls back to the soft-pair step. A list that is
        // given but empty means no handshake at all, even with soft-pair set. waitReply becomes an
        // empty prefix, which any notification on the handshake characteristic matches.
        handshakeSteps = json?.let {
            val arr = JSONArray(it)
            (0 until arr.length()).map { i ->
                val step = arr.getJSONObject(i)
                HandshakeStep(hexToBytes(step.getString("hex")), if (step.optBoolean("waitReply", false)) ByteArray(0) else null)
            }
        }
    }

    fun isOtaSessionActive(): Boolean = otaSessionActive

    fun setOtaSessionActive(active: Boolean) {
        otaSessionActive = active
    }

    fun setOtaReconnectPending(pending: Boolean) {
        otaReconnectPending = pending
    }

    fun isOtaTargetDevice(device: BluetoothDevice, srcMac: String): Boolean =
        ShashiJlOtaReconnect.isTargetDevice(device.address, srcMac)

    /**
     * Returns null until the handshake finishes, while getConnectedGatt below already returns the
     * GATT during setup.
     */
    fun getConnectedDevice(): BluetoothDevice? = if (ready) gatt?.device else null

    fun getConnectedGatt(): BluetoothGatt? = gatt

    fun connect(
        context: Context,
        mac: String,
        serviceUuid: String,
        writeUuid: String,
        notifyServiceUuid: String,
        notifyUuid: String,
        mtu: Int,
        handshakeServiceUuid: String?,
        handshakeWriteUuid: String?,
        handshakeNotifyUuid: String?,
    ) {
        // The address and context are stored before any check, so they hold even when the call
        // ends in an error.
        pendingDeviceMac = mac
        appContext = context.applicationContext
        // The UUIDs are parsed before Bluetooth is checked; blank handshake UUIDs count as absent.
        channels = Channels(
            parseUuid(serviceUuid), parseUuid(writeUuid), parseUuid(notifyServiceUuid), parseUuid(notifyUuid), mtu,
            handshakeServiceUuid?.takeIf { it.isNotBlank() }?.let { parseUuid(it) },
            handshakeWriteUuid?.takeIf { it.isNotBlank() }?.let { parseUuid(it) },
            handshakeNotifyUuid?.takeIf { it.isNotBlank() }?.let { parseUuid(it) },
        )
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (adapter == null || !adapter.isEnabled) {
            fail(ERROR_BLUETOOTH_UNAVAILABLE, "蓝牙不可用或未开启")
            return
        }
        // checkBluetoothAddress accepts only upper-case hex, so the address is upper-cased first.
        val address = mac.uppercase(Locale.ROOT)
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            fail(ERROR_BAD_ADDRESS, "设备地址无效: $mac")
            return
        }
        connectDevice(adapter.getRemoteDevice(address))
    }

    /** Connects as connect does; a call for the device already connected or connecting does nothing. */
    fun connectDevice(target: BluetoothDevice) {
        val ctx = appContext ?: return
        // A null current GATT never matches, so the first call always connects; a call for another
        // address closes the current link first.
        if (target.address.equals(gatt?.device?.address, ignoreCase = true)) return
        closeGatt()
        Log.i(TAG, "connectGatt " + target.address)
        // autoConnect is off and the LE transport is forced. Callbacks of this link are told apart
        // from older ones by comparing against this field.
        gatt = target.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    /** Closes the GATT and clears the reconnect flag and the soft-pair config. */
    fun disconnect() {
        // With these cleared, the next connect expects no reconnect and writes no soft-pair step
        // unless setSoftPairConfig is called again.
        otaReconnectPending = false
        softPairStep = null
        closeGatt()
    }

    fun writeData(data: ByteArray): Boolean {
        val g = gatt ?: return false
        val c = writeCharacteristic ?: return false
        // Writes are refused until the handshake is done. true means only that the write was
        // queued.
        if (!ready) return false
        return write(g, c, data)
    }

    private fun write(g: BluetoothGatt, c: BluetoothGattCharacteristic, data: ByteArray): Boolean {
        c.value = data
        return g.writeCharacteristic(c)
    }

    private fun closeGatt() {
        // The field is cleared before the link is closed, so every callback still in flight for g
        // fails the identity check. Failures while closing are only logged.
        val g = gatt ?: return
        gatt = null
        ready = false
        try {
            g.disconnect()
            g.close()
        } catch (t: Throwable) {
            Log.w(TAG, "close gatt", t)
        }
    }

    private fun fail(code: Int, message: String) {
        Log.e(TAG, "error $code: $message")
        errorHandler?.invoke(code, message)
        listener?.onBleError(code, message)
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (g !== gatt) return
            val dev = g.device
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // Reported as connecting, since discovery, notifications, MTU and handshake are
                // still to come.
                listener?.onConnection(dev, BluetoothProfile.STATE_CONNECTING)
                if (!g.discoverServices()) fail(ERROR_SERVICE_NOT_FOUND, "服务发现失败")
                return
            }
            // Any other status or state ends this link. While an OTA reconnect is pending, the
            // drop is not reported as an error.
            closeGatt()
            listener?.onConnection(dev, BluetoothProfile.STATE_DISCONNECTED)
            if (!otaReconnectPending) fail(ERROR_CONNECTION_LOST, "连接断开 status=$status")
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (g !== gatt) return
            // Recorded before the checks so the error messages can list what the device offers.
            // The handshake service is required only when its UUID was given.
            lastDiscoveredServices = g.services.joinToString(", ") { s ->
                s.uuid.toString() + s.characteristics.joinToString(" ", "[", "]") { it.uuid.toString() }
            }
            val ch = channels ?: return
            val service = g.getService(ch.serviceUuid)
            val notifyService = g.getService(ch.notifyServiceUuid)
            val hsService = ch.handshakeServiceUuid?.let { g.getService(it) }
            if (status != BluetoothGatt.GATT_SUCCESS || service == null || notifyService == null ||
                (ch.handshakeServiceUuid != null && hsService == null)
            ) {
                fail(ERROR_SERVICE_NOT_FOUND, "未找到服务，已发现: $lastDiscoveredServices")
                return
            }
            writeCharacteristic = service.getCharacteristic(ch.writeUuid)
            notifyCharacteristic = notifyService.getCharacteristic(ch.notifyUuid)
            // When no handshake UUID is set, or its characteristic is missing, the main write and
            // notify characteristics are used instead.
            handshakeWrite = ch.handshakeWriteUuid?.let { hsService?.getCharacteristic(it) } ?: writeCharacteristic
            handshakeNotify = ch.handshakeNotifyUuid?.let { hsService?.getCharacteristic(it) } ?: notifyCharacteristic
            val notify = notifyCharacteristic
            val hsNotify = handshakeNotify
            if (writeCharacteristic == null || notify == null || handshakeWrite == null || hsNotify == null) {
                fail(ERROR_CHARACTERISTIC_NOT_FOUND, "未找到特征，已发现: $lastDiscoveredServices")
                return
            }
            // The handshake notify characteristic is queued only when it is a different object
            // from the main one, so no descriptor is written twice.
            pendingNotifyEnables.clear()
            pendingNotifyEnables.add(notify)
            if (hsNotify !== notify) pendingNotifyEnables.add(hsNotify)
            mtuRequested = false
            enableNextNotification(g)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (g !== gatt) return
            // A failed descriptor write stops the setup chain. A successful one moves on to the
            // next characteristic or, once the queue is empty, to the MTU request.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(ERROR_NOTIFY_ENABLE_FAILED, "开启通知失败 status=$status")
                return
            }
            enableNextNotification(g)
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (g !== gatt) return
            listener?.onMtuChanged(g.device, mtu, status)
            // MTU changes are always passed on, but only the answer to the setup request starts
            // the handshake. It does not start one while a handshake runs or after ready.
            if (mtuRequested && !ready && currentStep == null && pendingSteps.isEmpty()) startHandshake(g)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Writes outside a handshake step, such as data writes after ready, get no handling
            // here.
            if (g !== gatt || currentStep == null) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(ERROR_HANDSHAKE_WRITE_FAILED, "握手写入失败 status=$status")
                return
            }
            stepWritten = true
            // A step whose reply already came, or that awaits none, moves on as soon as its write
            // is confirmed.
            if (stepAnswered || currentStep?.replyPrefix == null) nextStep(g)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            onNotification(g, c, value)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // On API 33 and later the overload above delivers the value; this guard keeps one
            // notification from being handled by both.
            if (Build.VERSION.SDK_INT < 33) onNotification(g, c, c.value ?: ByteArray(0))
        }
    }

    private fun enableNextNotification(g: BluetoothGatt) {
        val c = pendingNotifyEnables.removeFirstOrNull()
        // With every notification on, the MTU from connect is requested, or 23 without channels.
        // If the request cannot be sent, the handshake starts at once.
        if (c == null) {
            mtuRequested = true
            if (!g.requestMtu(channels?.mtu ?: 23)) startHandshake(g)
            return
        }
        g.setCharacteristicNotification(c, true)
        val descriptor = c.getDescriptor(CLIENT_CONFIG_UUID)
        // A characteristic without the configuration descriptor is skipped after enabling it
        // locally, and the chain goes on.
        if (descriptor == null) {
            enableNextNotification(g)
            return
        }
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // If the write cannot be queued, the chain stops here, since no onDescriptorWrite will
        // follow.
        if (!g.writeDescriptor(descriptor)) fail(ERROR_NOTIFY_ENABLE_FAILED, "开启通知失败: " + c.uuid)
    }

    private fun startHandshake(g: BluetoothGatt) {
        mtuRequested = false
        pendingSteps.clear()
        // A step list from setHandshakeSteps wins over the soft-pair step. With neither, nextStep
        // finds nothing and the connection goes ready at once.
        val steps = handshakeSteps ?: listOfNotNull(softPairStep)
        // The soft-pair phase handler runs once, before the first step, and only when there is a
        // step to write.
        if (steps.isNotEmpty()) softPairPhaseHandler?.invoke()
        pendingSteps.addAll(steps)
        nextStep(g)
    }

    private fun nextStep(g: BluetoothGatt) {
        val step = pendingSteps.removeFirstOrNull()
        currentStep = step
        if (step == null) {
            onReady(g.device)
            return
        }
        stepWritten = false
        stepAnswered = false
        val c = handshakeWrite
        // A missing handshake characteristic or an unqueued write ends the handshake with an
        // error, and the connection stays not ready.
        if (c == null || !write(g, c, step.packet)) {
            currentStep = null
            fail(ERROR_HANDSHAKE_WRITE_FAILED, "握手写入失败")
        }
    }

    private fun onNotification(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
        if (g !== gatt) return
        val step = currentStep
        if (step != null) {
            // While a step runs, no notification is forwarded. A step without a prefix drops them
            // all, and one with a prefix keeps only handshake notifications starting with it, such
            // as 5A 01 02 for prefix 5A.
            val prefix = step.replyPrefix ?: return
            if (c !== handshakeNotify || value.size < prefix.size || !value.copyOf(prefix.size).contentEquals(prefix)) return
            stepAnswered = true
            // If the reply comes before the write confirmation, onCharacteristicWrite advances the
            // step instead.
            if (stepWritten) nextStep(g)
            return
        }
        // Outside a handshake, data reaches the listener only once the connection is ready.
        if (ready) listener?.onDataNotification(g.device, c.service.uuid, c.uuid, value)
    }

    private fun onReady(dev: BluetoothDevice) {
        ready = true
        val src = pendingDeviceMac
        // Reaching the OTA target while a reconnect is pending ends the reconnect.
        if (otaReconnectPending && src != null && isOtaTargetDevice(dev, src)) {
            otaReconnectPending = false
            ShashiJlOtaReconnect.stop()
        }
        Log.i(TAG, "gatt ready " + dev.address)
        // The ready handler runs first; the listener then hears onGattReady followed by
        // STATE_CONNECTED.
        gattReadyHandler?.invoke()
        listener?.onGattReady(dev)
        listener?.onConnection(dev, BluetoothProfile.STATE_CONNECTED)
    }
}

/*
 * Simulates a BLE update target on Robolectric's Bluetooth shadows. Constructing it enables the
 * shadow adapter and installs connection interceptors for its address and for a loader address one
 * higher. attach builds the service, write and notify characteristics on each intercepted GATT and
 * wraps the app's callback. Every packet written is recorded, and its answer is posted to the main
 * looper and delivered as a notification. The restarted flag, set by the first START in restart
 * mode, switches which address accepts connections.
 */
package uts.sdk.modules

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A BLE device with the JieLi channels (service ae00, write ae01, notify ae02) played through
 * Robolectric's Bluetooth shadows. It echoes handshake packets, answers the OTA stand-in's frames
 * through the main looper, as Android delivers GATT callbacks, and keeps the firmware it receives. With restartMode 1 or 2 it answers the
 * first START with a reconnect, drops the link and comes back under its loader address.
 */
class FakeJlDevice(
    val address: String,
    private val writeUuid: String = "ae01",
    private val restartMode: Int = 0,
    private val queryError: Triple<Int, Int, String>? = null,
    /** Data acknowledgements given before the device falls silent. */
    private val ackLimit: Int = Int.MAX_VALUE,
) {
    /**
     * Takes the last address byte plus one, kept to 8 bits, as two upper-case hex digits:
     * 00:11:22:33:44:5A gives 00:11:22:33:44:5B, and …:FF gives …:00.
     */
    val loaderAddress: String = address.dropLast(2) + "%02X".format((address.takeLast(2).toInt(16) + 1) and 0xFF)
    val firmware = ByteArrayOutputStream()
    /** Every packet written to the device, in order. */
    val writes = CopyOnWriteArrayList<ByteArray>()
    /**
     * Replies are posted here, so they reach the app on the main looper after the write callback
     * has returned.
     */
    private val main = Handler(Looper.getMainLooper())
    private var restarted = false
    private var acks = 0
    private var gatt: BluetoothGatt? = null

    init {
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        for (addr in listOf(address, loaderAddress)) {
            // (addr == address) != restarted means only the original address attaches before a
            // restart, and only the loader address after it.
            shadowOf(adapter.getRemoteDevice(addr)).setGattConnectionInterceptor { gatt ->
                if ((addr == address) != restarted) attach(gatt, addr)
            }
        }
    }

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    private fun attach(gatt: BluetoothGatt, addr: String) {
        val service = BluetoothGattService(uuid("ae00"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // writeUuid lets a test offer a different write characteristic, so the app's lookup for
        // ae01 fails.
        val write = BluetoothGattCharacteristic(uuid(writeUuid), 12, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(uuid("ae02"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // The 2902 descriptor gives the app a target for enabling notifications.
        notify.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        // Wraps the app's callback: most calls go straight through, while writes are also recorded
        // and answered.
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // Cloned so the recorded packet does not change with the characteristic's value on
                // later writes.
                val packet = c.value.clone()
                writes.add(packet)
                app.onCharacteristicWrite(g, c, status)
                main.post { receive(packet) { answer -> app.onCharacteristicChanged(g, notify, answer) } }
            }
        })
        this.gatt = gatt
        // The connection is reported later on the main looper, once attach has returned.
        main.post { shadow.notifyConnection(addr) }
    }

    private fun receive(packet: ByteArray, notify: (ByteArray) -> Unit) {
        // Anything not starting with FRAME_HEAD is echoed back unchanged, which is how handshake
        // and soft-pair packets get their reply.
        if ((packet[0].toInt() and 0xFF) != BluetoothOTAManager.FRAME_HEAD) return notify(packet)
        // The payload starts after a 4-byte header; for data frames its first four bytes are the
        // offset, and the chunk follows from byte 8.
        val buf = ByteBuffer.wrap(packet, 4, packet.size - 4)
        when (packet[1].toInt()) {
            // With queryError set, its two numbers become the first two payload bytes and its
            // message the rest.
            BluetoothOTAManager.OP_QUERY -> notify(
                if (queryError == null) BluetoothOTAManager.frame(0x81, byteArrayOf(0, 1, 1))
                else BluetoothOTAManager.frame(0x7F, byteArrayOf(queryError.first.toByte(), queryError.second.toByte()) + queryError.third.toByteArray())
            )
            // Only the first START in restart mode answers with the mode, marks the restart and
            // drops the original link, so a reconnect can reach only the loader address.
            BluetoothOTAManager.OP_START -> if (restartMode != 0 && !restarted) {
                notify(BluetoothOTAManager.frame(0x82, byteArrayOf(restartMode.toByte())))
                restarted = true
                shadowOf(gatt).notifyDisconnection(address)
            } else {
                notify(BluetoothOTAManager.frame(0x82, byteArrayOf(0)))
            }
            BluetoothOTAManager.OP_DATA -> {
                val offset = buf.int
                // A chunk is kept only at the expected offset: with 200 bytes held, offset 200 is
                // appended and a repeat at 100 is ignored.
                if (offset == firmware.size()) firmware.write(packet, 8, packet.size - 8)
                // Each ack carries the total bytes held. After ackLimit acks the device stays
                // silent but still stores chunks.
                if (++acks <= ackLimit) notify(BluetoothOTAManager.frame(0x83, ByteBuffer.allocate(4).putInt(firmware.size()).array()))
            }
        }
    }
}

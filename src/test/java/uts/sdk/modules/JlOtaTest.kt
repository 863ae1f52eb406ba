/*
 * Runs the firmware update through the ByJs functions against FakeJlDevice instances on
 * Robolectric. Each test grants the Bluetooth permissions, writes a fixed 1000-byte image to the
 * cache directory and records OTA events in one EventLog. options builds the start JSON from the
 * device address and the ae00/ae01/ae02 UUIDs, with extras put over it. The tests cover a full
 * update, the soft-pair handshake, refused options, a query answered with an error, cancellation
 * mid-transfer, the reconnect to the loader address and a missing write characteristic. Every test
 * ends with a release and the event handler cleared.
 */
package uts.sdk.modules

import android.Manifest
import io.dcloud.uts.UTSAndroid
import java.io.File
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.shashiJlOta.onShashiJlOtaEventByJs
import uts.sdk.modules.shashiJlOta.onShashiJlOtaEventClearByJs
import uts.sdk.modules.shashiJlOta.shashiJlOtaCancelByJs
import uts.sdk.modules.shashiJlOta.shashiJlOtaReleaseByJs
import uts.sdk.modules.shashiJlOta.shashiJlOtaStartByJs

@RunWith(RobolectricTestRunner::class)
class JlOtaTest {
    private val log = EventLog()
    /**
     * Seed 7 gives the same 1000 bytes on every run.
     */
    private val image = Random(7).nextBytes(1000)
    private lateinit var firmwareFile: File

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        UTSAndroid.setAppContext(app)
        firmwareFile = File(app.cacheDir, "update.ufw").apply { writeBytes(image) }
        onShashiJlOtaEventByJs(log)
    }

    @After
    fun tearDown() {
        // Released after every test, so each one starts without a session left over from the last.
        shashiJlOtaReleaseByJs(false)
        onShashiJlOtaEventClearByJs()
    }

    /**
     * A null device gives an empty deviceMac. Extra pairs are put last and so replace any default
     * of the same key.
     */
    private fun options(device: FakeJlDevice?, vararg extra: Pair<String, Any>) = JSONObject()
        .put("deviceMac", device?.address ?: "").put("firmwarePath", firmwareFile.path)
        .put("serviceUuid", "ae00").put("writeUuid", "ae01").put("notifyUuid", "ae02").put("mtu", 100)
        .apply { extra.forEach { put(it.first, it.second) } }.toString()

    /**
     * The !! fails the test with an exception when no error event was logged.
     */
    private fun error(): JSONObject = log.ota("error")!!

    @Test
    fun firmwareUpdate() {
        val device = FakeJlDevice("00:11:22:33:44:50")
        shashiJlOtaStartByJs(options(device))
        awaitUntil { "complete" in log.otaTypes() }
        val types = log.otaTypes()
        // The setup events come first in this order, then only progress until the final event; the
        // last progress reports 100 percent.
        assertEquals(listOf("connecting", "gattReady", "sdkQuery", "start"), types.take(4))
        assertEquals(listOf("progress"), types.subList(4, types.size - 1).distinct())
        assertEquals(100, log.ota("progress")!!.getInt("percent"))
        assertArrayEquals(image, device.firmware.toByteArray())
        // Each data frame fits the MTU that was asked for.
        assertTrue(device.writes.all { it.size <= 97 })
    }

    @Test
    fun softPairHandshakeGoesFirst() {
        val device = FakeJlDevice("00:11:22:33:44:52")
        // 5A0102 is not a frame, so the fake device echoes it and its first byte answers commandId
        // 0x5A.
        shashiJlOtaStartByJs(options(device, "needSoftPair" to true, "softPairCommandId" to 0x5A, "softPairPacketHex" to "5A0102"))
        awaitUntil { "complete" in log.otaTypes() }
        assertEquals(listOf("connecting", "softPair", "gattReady", "sdkQuery"), log.otaTypes().take(4))
        // The soft-pair packet is the very first write, before any update frame.
        assertArrayEquals(byteArrayOf(0x5A, 1, 2), device.writes[0])
    }

    @Test
    fun startRefusesBadOptions() {
        // Each bad option fails with its own code before anything is written to the device: -2 for
        // an empty address, -3 for a missing file and -4 for a malformed UUID.
        shashiJlOtaStartByJs(options(null))
        awaitUntil { log.events.size == 1 }
        assertEquals(-2, error().getInt("code"))
        val device = FakeJlDevice("00:11:22:33:44:54")
        shashiJlOtaStartByJs(options(device, "firmwarePath" to File(firmwareFile.parent, "none.ufw").path))
        awaitUntil { log.events.size == 2 }
        assertEquals(-3, error().getInt("code"))
        shashiJlOtaStartByJs(options(device, "writeUuid" to "not-a-uuid"))
        awaitUntil { log.events.size == 3 }
        assertEquals(-4, error().getInt("code"))
        assertTrue(device.writes.isEmpty())
    }

    @Test
    fun queryAnsweredWithError() {
        // The device's error code and message reach the error event, and the update never starts.
        val device = FakeJlDevice("00:11:22:33:44:56", queryError = Triple(0x12, 3, "device busy"))
        shashiJlOtaStartByJs(options(device))
        awaitUntil { "error" in log.otaTypes() }
        assertEquals(0x12, error().getInt("code"))
        assertEquals("device busy", error().getString("message"))
        assertTrue("start" !in log.otaTypes())
    }

    @Test
    fun cancelStopsTheTransfer() {
        // After two acks the device falls silent, so the transfer stalls with progress logged and
        // the cancel arrives mid-transfer.
        val device = FakeJlDevice("00:11:22:33:44:58", ackLimit = 2)
        shashiJlOtaStartByJs(options(device))
        awaitUntil { "progress" in log.otaTypes() }
        shashiJlOtaCancelByJs()
        awaitUntil { "cancel" in log.otaTypes() }
        // Waits until the last packet written has 0x05 as its second byte.
        awaitUntil { device.writes.last()[1].toInt() == 0x05 }
        assertTrue("complete" !in log.otaTypes())
    }

    @Test
    fun updateGoesOnAfterReconnectToLoader() {
        // restartMode 2 drops the link at the first START, and the update then goes on at the
        // loader address.
        val device = FakeJlDevice("00:11:22:33:44:5A", restartMode = 2)
        shashiJlOtaStartByJs(options(device))
        awaitUntil { "complete" in log.otaTypes() }
        // The reconnect event names the original address, comes before any progress, and no error
        // is logged.
        assertEquals(device.address, log.ota("reconnect")!!.getString("address"))
        assertTrue(log.otaTypes().indexOf("reconnect") < log.otaTypes().indexOf("progress"))
        assertTrue("error" !in log.otaTypes())
        assertArrayEquals(image, device.firmware.toByteArray())
    }

    @Test
    fun missingWriteCharacteristicEndsTheSession() {
        // With the write characteristic at ae03, the expected ae01 is missing, and the session
        // ends with -35 right after connecting.
        val device = FakeJlDevice("00:11:22:33:44:5C", writeUuid = "ae03")
        shashiJlOtaStartByJs(options(device))
        awaitUntil { "error" in log.otaTypes() }
        assertEquals(-35, error().getInt("code"))
        assertEquals(listOf("connecting", "error"), log.otaTypes())
        // A second start on a device with the expected write characteristic then completes, so the
        // failed session did not block it.
        shashiJlOtaStartByJs(options(FakeJlDevice("00:11:22:33:44:5E")))
        awaitUntil { "complete" in log.otaTypes() }
    }
}

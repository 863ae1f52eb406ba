/*
 * Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: its advertisement
 * parser.
 */
package com.jieli.jl_bt_ota.util

import com.jieli.jl_bt_ota.model.BleScanMessage

object ParseDataUtil {
    private const val AD_TYPE_MANUFACTURER = 0xFF

    /**
     * Walks the record's AD structures ([length][type][data], length counting type and data) for
     * manufacturer data that holds the identify text in ASCII, one flag byte (1 = OTA mode) and the
     * device's old 6-byte BLE address, first byte first. Any other record gives null.
     */
    @JvmStatic
    fun parseOTAFlagFilterWithBroad(record: ByteArray?, identify: String): BleScanMessage? {
        if (record == null) return null
        val id = identify.toByteArray(Charsets.US_ASCII)
        var i = 0
        while (i < record.size) {
            val len = record[i].toInt() and 0xFF
            if (len == 0 || i + len >= record.size) break
            val type = record[i + 1].toInt() and 0xFF
            val data = record.copyOfRange(i + 2, i + 1 + len)
            if (type == AD_TYPE_MANUFACTURER && data.size == id.size + 7 &&
                data.copyOfRange(0, id.size).contentEquals(id)
            ) {
                val address = data.copyOfRange(id.size + 1, id.size + 7).joinToString(":") { "%02X".format(it) }
                return BleScanMessage(data[id.size].toInt() == 1, address)
            }
            i += len + 1
        }
        return null
    }
}

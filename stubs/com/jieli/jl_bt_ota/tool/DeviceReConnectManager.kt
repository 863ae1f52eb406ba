/*
 * Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: the reconnect timeout.
 */
package com.jieli.jl_bt_ota.tool

object DeviceReConnectManager {
    const val RECONNECT_TIMEOUT = 60_000L
}

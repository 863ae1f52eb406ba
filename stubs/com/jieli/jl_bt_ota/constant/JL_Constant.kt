/*
 * Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: its constants.
 */
package com.jieli.jl_bt_ota.constant

object JL_Constant {
    /** Marks an OTA advertisement (see ParseDataUtil). */
    const val OTA_IDENTIFY = "JLOTA"
}

/*
 * Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: the device's answer
 * to the upgrade query.
 */
package com.jieli.jl_bt_ota.model.response

class TargetInfoResponse(val versionCode: Int, val isMandatoryUpgrade: Boolean)

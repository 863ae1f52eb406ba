/*
 * Stand-in for the JieLi OTA SDK (com.jieli.jl_bt_ota), which no registry serves: its error.
 */
package com.jieli.jl_bt_ota.model.base

open class BaseError(val code: Int, val subCode: Int, val message: String?)

/*
 * Stand-in for the NUI speech SDK's recognition and keyword results (com.alibaba.idst.nui).
 */
package com.alibaba.idst.nui

class AsrResult(@JvmField val asrResult: String?)

class KwsResult(@JvmField val kws: String?)

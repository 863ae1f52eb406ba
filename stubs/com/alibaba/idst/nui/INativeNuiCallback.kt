/*
 * Stand-in for the NUI speech SDK's recognition callback (com.alibaba.idst.nui), in the form that
 * ShashiAliyunNuiBridge implements it.
 */
package com.alibaba.idst.nui

interface INativeNuiCallback {
    fun onNuiEventCallback(event: Constants.NuiEvent, resultCode: Int, arg2: Int, kwsResult: KwsResult?, asrResult: AsrResult?)

    fun onNuiNeedAudioData(buffer: ByteArray, len: Int): Int

    fun onNuiAudioStateChanged(state: Constants.AudioState)

    fun onNuiAudioRMSChanged(v: Float)

    fun onNuiVprEventCallback(event: Constants.NuiVprEvent)
}

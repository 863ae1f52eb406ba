/*
 * Stand-in for the NUI speech SDK's streaming synthesis callback (com.alibaba.idst.nui), in the
 * form that ShashiAliyunStreamTtsBridge implements it.
 */
package com.alibaba.idst.nui

interface INativeStreamInputTtsCallback {
    enum class StreamInputTtsEvent {
        STREAM_INPUT_TTS_EVENT_SYNTHESIS_STARTED,
        STREAM_INPUT_TTS_EVENT_SYNTHESIS_COMPLETE,
        STREAM_INPUT_TTS_EVENT_TASK_FAILED,
    }

    fun onStreamInputTtsEventCallback(
        event: StreamInputTtsEvent?,
        task_id: String?,
        session_id: String?,
        retCode: Int,
        error_msg: String?,
        timestamp: String?,
        all_response: String?,
    )

    fun onStreamInputTtsDataCallback(data: ByteArray?)
}

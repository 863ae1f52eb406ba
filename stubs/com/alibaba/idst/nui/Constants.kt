/*
 * Stand-in for the NUI speech SDK's Constants (com.alibaba.idst.nui), which no registry serves:
 * only the enums and members that shashiAliyunIsi uses.
 */
package com.alibaba.idst.nui

object Constants {
    enum class LogLevel {
        LOG_LEVEL_VERBOSE, LOG_LEVEL_DEBUG, LOG_LEVEL_INFO, LOG_LEVEL_WARNING, LOG_LEVEL_ERROR, LOG_LEVEL_NONE;

        companion object {
            @JvmStatic
            fun toInt(level: LogLevel): Int = level.ordinal
        }
    }

    enum class VadMode { TYPE_P2T, TYPE_VAD }

    enum class NuiEvent { EVENT_ASR_PARTIAL_RESULT, EVENT_ASR_RESULT, EVENT_ASR_ERROR, EVENT_MIC_ERROR }

    enum class NuiVprEvent { NONE }

    enum class AudioState { STATE_OPEN, STATE_PAUSE, STATE_CLOSE }

    enum class ModeType { MODE_DIALOG, MODE_STREAM_INPUT_TTS }
}

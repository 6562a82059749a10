package com.rentetix.jsf

/**
 * Recording state of EVXAudioManager; start and stop return early when it is already in that
 * state.
 */
internal enum class EvxAudioState {
    Stop,
    Record
}

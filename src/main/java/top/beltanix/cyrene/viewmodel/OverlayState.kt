package top.beltanix.cyrene.viewmodel

/** State of the assistant overlay. */
enum class OverlayState {
    IDLE, WAITING, LISTENING, PROCESSING, SPEAKING
}

package top.beltanix.cyrene.util

/** Voice recorder state: IDLE, RECORDING (held), LOCKED (hands-free). */
enum class RecordState {
    IDLE, RECORDING, LOCKED
}

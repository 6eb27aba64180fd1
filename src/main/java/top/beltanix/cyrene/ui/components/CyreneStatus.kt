package top.beltanix.cyrene.ui.components

/** What StatusIndicator shows. */
enum class CyreneStatus {
    ONLINE, THINKING, SPEAKING, OFFLINE
}

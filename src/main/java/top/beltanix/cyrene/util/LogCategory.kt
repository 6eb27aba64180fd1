package top.beltanix.cyrene.util

/**
 * Log categories, one per RuntimeLog shortcut; label is the name shown in exports.
 */
enum class LogCategory(val label: String) {
    CHAT("聊天"),
    WS("连接"),
    STT("语音识别"),
    GENERAL("通用"),
    HTTP("网络"),
    VOICE("语音"),
    USER_INPUT("用户输入"),
}

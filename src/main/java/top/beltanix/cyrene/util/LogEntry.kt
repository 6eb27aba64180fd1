package top.beltanix.cyrene.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class LogEntry(
    val timestamp: Long,
    val category: LogCategory,
    val tag: String,
    val message: String,
) {
    /** One export line, e.g. "2026-12-17 03:50:00.123 [CHAT/send] hello". */
    fun formatted(): String {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date(timestamp))
        return "$time [${category.name}/$tag] $message"
    }
}

/*
 * Keeps an in-memory ring of up to 2000 timestamped entries, each with a category, tag and
 * message. After every write or clear it publishes a fresh snapshot list through entries, so
 * observers see the newest state. Writers call log or its per-category shortcuts, while readers
 * and exporters filter or group the same buffer under the object's lock. Exports write a .txt
 * file, or a .zip of per-category .txt files, into the cache directory. shareFile then offers the
 * file to other apps through a FileProvider URI and a chooser.
 */
package top.beltanix.cyrene.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 结构化日志仓库
 *
 * 通过 StateFlow 对外暴露日志列表，支持按分类导出。
 */
object RuntimeLog {

    private const val MAX_ENTRIES = 2000

    /**
     * Holds copies of the buffer, never the deque itself, so collectors cannot see it change under
     * them.
     */
    private val _entries = MutableStateFlow<List<LogEntry>>(emptyList())
    val entries: StateFlow<List<LogEntry>> = _entries.asStateFlow()

    private val buffer = ArrayDeque<LogEntry>(MAX_ENTRIES)

    // ─── 写入 ───

    @Synchronized
    fun log(category: LogCategory, tag: String, message: String) {
        val entry = LogEntry(System.currentTimeMillis(), category, tag, message)
        // When full, the oldest entry is dropped first: the 2001st write removes entry one, so the
        // size stays at 2000.
        if (buffer.size >= MAX_ENTRIES) buffer.removeFirst()
        buffer.addLast(entry)
        _entries.value = buffer.toList()
    }

    // 快捷方法
    fun chat(tag: String, message: String) = log(LogCategory.CHAT, tag, message)
    fun ws(tag: String, message: String) = log(LogCategory.WS, tag, message)
    fun stt(tag: String, message: String) = log(LogCategory.STT, tag, message)
    fun general(tag: String, message: String) = log(LogCategory.GENERAL, tag, message)
    fun http(tag: String, message: String) = log(LogCategory.HTTP, tag, message)
    fun voice(tag: String, message: String) = log(LogCategory.VOICE, tag, message)
    fun userInput(tag: String, message: String) = log(LogCategory.USER_INPUT, tag, message)

    // ─── 读取 / 导出 ───

    @Synchronized
    fun getByCategory(category: LogCategory): List<LogEntry> {
        // Returns an empty list when no entry has this category.
        return buffer.filter { it.category == category }
    }

    @Synchronized
    fun exportAsText(category: LogCategory): String {
        // Re-enters the same monitor, which the JVM allows because object locks are reentrant.
        val items = getByCategory(category)
        val header = "=== Cyrene ${category.label}日志 导出时间: ${
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        } ===\n\n"
        // An empty category gives the header followed by nothing.
        return header + items.joinToString("\n") { it.formatted() }
    }

    @Synchronized
    fun exportAllAsText(): String {
        val header = "=== Cyrene 全部日志 导出时间: ${
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        } ===\n\n"
        // groupBy keeps categories in order of first appearance and leaves out any category with
        // no entries.
        return header + buffer.groupBy { it.category }
            .entries.joinToString("\n\n") { (cat, entries) ->
                "--- ${cat.label} (${cat.name}) ---\n" +
                entries.joinToString("\n") { it.formatted() }
            }
    }

    /** 导出指定分类（为空时导出全部）到文件 */
    fun exportToFile(context: Context, category: LogCategory? = null): File {
        // Runs outside the lock because each export method takes it itself; two exports with the
        // same prefix in the same second reuse the name and replace the file.
        val text = if (category != null) exportAsText(category) else exportAllAsText()
        val prefix = category?.name?.lowercase() ?: "all"
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val file = File(context.cacheDir, "cyrene_log_${prefix}_${ts}.txt")
        file.writeText(text)
        return file
    }

    /** 导出全部分类，每个分类各为一个 .txt，放在一个 .zip 中 */
    fun exportAllAsZip(context: Context): File {
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val zipFile = File(context.cacheDir, "cyrene_logs_${ts}.zip")
        // use closes the zip stream before the file stream, and closing the zip stream writes the
        // archive's central directory.
        BufferedOutputStream(FileOutputStream(zipFile)).use { fos ->
            ZipOutputStream(fos).use { zos ->
                LogCategory.entries.forEach { cat ->
                    val text = exportAsText(cat)
                    val entryName = "${cat.name.lowercase()}.txt"
                    zos.putNextEntry(ZipEntry(entryName))
                    zos.write(text.toByteArray(Charsets.UTF_8))
                    zos.closeEntry()
                }
            }
        }
        return zipFile
    }

    /** 导出后通过 Intent 分享文件 */
    fun shareFile(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            // The MIME type is chosen from the extension alone, so any name other than .zip is
            // sent as text/plain.
            type = if (file.extension == "zip") "application/zip" else "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without holding storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "导出日志"))
    }

    @Synchronized
    fun clear() {
        buffer.clear()
        // Publishes an empty list so observers clear at once instead of keeping the last snapshot.
        _entries.value = emptyList()
    }
}

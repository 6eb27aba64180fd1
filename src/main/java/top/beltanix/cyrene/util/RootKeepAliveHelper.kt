/*
 * Grants and undoes background-running exemptions for an app package by piping shell commands into
 * one su process. It also holds or releases a CPU wake lock by writing a tag into the kernel's
 * wake-lock files. Every public method except isRootAvailable first calls it before calling
 * execRoot. isRootAvailable probes fixed su paths, then falls back to `which su`. execRoot sends
 * the commands as a single script, drains the combined output, and reports success only when su
 * exits with code 0. wakeLockFile is set after a successful acquire and cleared after a successful
 * release.
 */
package top.beltanix.cyrene.util

import android.util.Log
import java.io.DataOutputStream
import java.io.File

/**
 * Root 模式保活助手
 *
 * 通过 su shell 命令实现系统级保活白名单。
 */
object RootKeepAliveHelper {

    private const val TAG = "CyreneRootKA"

    /**
     * 执行 root shell 命令
     */
    private fun execRoot(vararg commands: String): Boolean {
        // Declared outside the try so that finally can destroy the process even when an exception
        // is thrown after exec.
        var process: Process? = null
        return try {
            process = Runtime.getRuntime().exec("su")
            val os = DataOutputStream(process.outputStream)
            // The whole script is built first and written in one go, and the closing exit ends the
            // su shell so waitFor can return. For example, two commands give four lines: the PATH
            // export, each command with 2>&1, then exit.
            val shellScript = buildString {
                // 确保 su shell 中能访问基本命令
                append("export PATH=\$PATH:/system/bin:/system/xbin:/su/bin:/sbin:/vendor/bin\n")
                commands.forEach { cmd ->
                    append(cmd).append(" 2>&1\n")  // 2>&1 确保错误也被捕获
                }
                append("exit\n")
            }
            os.writeBytes(shellScript)
            os.flush()
            os.close()
            // The output is read to its end, so a full pipe never blocks the shell.
            process.inputStream.use { it.readBytes() }
            process.waitFor()
            // exit has no argument, so the shell exits with the status of the last command it ran;
            // a failure in an earlier command alone does not make this false.
            val exitCode = process.exitValue()
            if (exitCode != 0) {
                Log.w(TAG, "Root command returned exit code $exitCode")
            }
            exitCode == 0
        } catch (e: Exception) {
            Log.e(TAG, "Root exec failed: ${e.message}")
            false
        } finally {
            // Also closes the process's streams.
            process?.destroy()
        }
    }

    /**
     * 检查设备是否有 root 权限
     */
    fun isRootAvailable(): Boolean {
        // 检查常见 su 路径
        val suPaths = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/su/bin/su",
            "/sbin/su",
            "/system/sbin/su",
            "/vendor/bin/su",
            "/data/local/bin/su",
        )

        // Stops at the first path that exists; File.exists only shows the binary is present, not
        // that su will grant root.
        for (path in suPaths) {
            if (File(path).exists()) return true
        }

        // 尝试 which su
        return try {
            // Runs without root: exit code 0 means which found su on PATH, and an exception such
            // as a missing which binary gives false.
            val p = Runtime.getRuntime().exec(arrayOf("which", "su"))
            p.waitFor()
            p.exitValue() == 0
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 通过 root 将本应用加入系统电池优化白名单
     */
    fun applyRootKeepAlive(packageName: String): Boolean {
        // Without root, no command runs and the caller gets false.
        if (!isRootAvailable()) {
            Log.w(TAG, "Root not available, cannot apply root keep-alive")
            return false
        }

        Log.i(TAG, "Applying root keep-alive for $packageName")

        // The commands run in list order in one su session, and the result follows execRoot's
        // exit-code rule.
        val commands = mutableListOf<String>()

        // 将应用加入 deviceidle 白名单
        commands.add("dumpsys deviceidle whitelist +$packageName")

        // 将应用的待机分组设为 active
        commands.add("am set-standby-bucket $packageName active")

        // 禁止应用的后台限制
        commands.add("appops set $packageName WAKE_LOCK allow")
        commands.add("settings put global app_restrictions_enabled false")

        // 允许应用在后台运行
        commands.add("cmd appops set $packageName RUN_IN_BACKGROUND allow")
        commands.add("cmd appops set $packageName RUN_ANY_IN_BACKGROUND allow")

        // 设置临时白名单
        commands.add("cmd deviceidle tempwhitelist $packageName")

        // 禁止前台服务限制
        commands.add("appops set $packageName START_FOREGROUND allow")
        commands.add("appops set $packageName SCHEDULE_EXACT_ALARM allow")

        val success = execRoot(*commands.toTypedArray())

        if (success) {
            Log.i(TAG, "Root keep-alive applied successfully")
        } else {
            Log.e(TAG, "Failed to apply root keep-alive")
        }

        return success
    }

    /**
     * 移除 root 保活设置
     */
    fun removeRootKeepAlive(packageName: String): Boolean {
        if (!isRootAvailable()) return false
        Log.i(TAG, "Removing root keep-alive for $packageName")

        // Sets each op back to default and deletes the global setting instead of writing true
        // back.
        val success = execRoot(
            "dumpsys deviceidle whitelist -$packageName",
            "am set-standby-bucket $packageName rarely",
            "appops set $packageName WAKE_LOCK default",
            "settings delete global app_restrictions_enabled",
            "appops set $packageName RUN_IN_BACKGROUND default",
            "appops set $packageName RUN_ANY_IN_BACKGROUND default",
            "appops set $packageName START_FOREGROUND default",
            "appops set $packageName SCHEDULE_EXACT_ALARM default",
        )

        if (success) {
            Log.i(TAG, "Root keep-alive removed successfully")
        }

        return success
    }

    /**
     * No other code in this object reads this field.
     */
    private var wakeLockFile: File? = null

    /**
     * 获取系统级 wakelock（通过 root 持有 CPU 唤醒锁）
     */
    fun acquireSystemWakeLock(tag: String): Boolean {
        if (!isRootAvailable()) return false
        return try {
            // 持有一个 wakelock 防止 CPU 深度睡眠
            val lockPath = "/sys/power/wake_lock"
            // 转义单引号，避免 tag 跳出 shell 引号
            if (!execRoot("echo '${tag.replace("'", "'\\''")}' > $lockPath")) return false
            wakeLockFile = File(lockPath)
            Log.i(TAG, "System wakelock acquired: $tag")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire system wakelock: ${e.message}")
            false
        }
    }

    /**
     * 释放系统级 wakelock
     */
    fun releaseSystemWakeLock(tag: String): Boolean {
        if (!isRootAvailable()) return false
        return try {
            // Writing the same tag to wake_unlock releases the lock of that name, so the tag must
            // match the one passed to acquireSystemWakeLock.
            val lockPath = "/sys/power/wake_unlock"
            // 转义单引号，避免 tag 跳出 shell 引号
            if (!execRoot("echo '${tag.replace("'", "'\\''")}' > $lockPath")) return false
            wakeLockFile = null
            Log.i(TAG, "System wakelock released: $tag")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to release system wakelock: ${e.message}")
            false
        }
    }
}

/*
 * Exposes visible screen text through a static accessor backed by the running service instance.
 * The instance is set on connect and cleared on destroy, so screenContent returns an empty string
 * whenever the service is not enabled. Text is read on demand by walking the active window's node
 * tree depth-first, and events are ignored.
 */
package top.beltanix.cyrene.service

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * CyreneAccessibilityService — 无障碍服务
 *
 * 用于获取屏幕文本
 *
 * 激活方式：
 *   用户在 系统设置 → 辅助功能 开启 Cyrene 服务
 *
 * 使用方式：
 *   val screenText = CyreneAccessibilityService.screenContent
 *   // 返回当前屏幕可见文本（可能为空如果用户没开启无障碍服务）
 */
class CyreneAccessibilityService : AccessibilityService() {

    companion object {
        /** 当前运行的服务实例，服务未连接时为 null */
        @Volatile
        private var instance: CyreneAccessibilityService? = null

        /**
         * 获取当前屏幕文本内容
         * 返回空字符串表示服务未启动或未获得权限
         */
        val screenContent: String
            get() = instance?.captureScreenContent() ?: ""

        /** 检查无障碍服务是否正在运行 */
        val isRunning: Boolean
            get() = instance != null
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // 不需要监听事件，只在调用时按需抓取屏幕内容
    }

    override fun onInterrupt() {
        // 系统中断时不做处理
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    /**
     * 递归遍历无障碍树，提取所有文本节点
     */
    private fun captureScreenContent(): String {
        // No active window root yields an empty string.
        val rootNode = rootInActiveWindow ?: return ""
        return try {
            val sb = StringBuilder()
            collectNodeText(rootNode, sb, 0)
            sb.toString().trim()
        } finally {
            // The finally block recycles the root even if traversal throws.
            rootNode.recycle()
        }
    }

    /**
     * Appends this node's text, then its children's in child order, and stops below depth 16, so
     * nodes at depth 17 or deeper are never read.
     */
    private fun collectNodeText(node: AccessibilityNodeInfo, sb: StringBuilder, depth: Int) {
        // 防止过深递归
        if (depth > 16) return

        // 提取节点文本（前景文本优先，其次 contentDescription）
        val text = node.text?.toString()?.trim()
        // Example: text "OK" with description "OK" fails the first branch. Below the root, "OK" is
        // then appended through the description branch; at depth 0 nothing is appended.
        val desc = node.contentDescription?.toString()?.trim()

        // text 非空且与 contentDescription 不同时取 text；
        // 否则在非根节点上退回 contentDescription。
        if (!text.isNullOrEmpty() && text != desc) {
            // Entries are separated by newlines, and no separator comes before the first entry.
            if (sb.isNotEmpty()) sb.append("\n")
            sb.append(text)
        } else if (!desc.isNullOrEmpty() && depth > 0) {
            // contentDescription 仅作为 text 不可用时的 fallback
            if (sb.isNotEmpty()) sb.append("\n")
            sb.append(desc)
        }

        // 遍历子节点
        for (i in 0 until node.childCount) {
            // getChild may return null; each non-null child is recycled after its subtree has been
            // read.
            val child = node.getChild(i)
            if (child != null) {
                collectNodeText(child, sb, depth + 1)
                child.recycle()
            }
        }
    }
}

package top.beltanix.cyrene.voice.stt

/** STT提供商类型 */
enum class SttProviderType {
    DASHSCOPE,   // 百炼 API
    /**
     * Chosen when DashScope has no key or has reported an error.
     */
    BACKEND,     // 后端 (降级备用)
    SYSTEM       // 系统语音识别
}

/*
 * Session service that builds a new CyreneVoiceInteractionSession on each onNewSession call,
 * ignoring the args bundle, and logs its own creation and destruction.
 */
package top.beltanix.cyrene.service

import android.os.Bundle
import android.service.voice.VoiceInteractionSessionService
import android.util.Log

/**
 * CyreneSessionService — 系统助手会话管理
 *
 * 在助手被用户调起时创建会话。
 */
class CyreneSessionService : VoiceInteractionSessionService() {

    companion object {
        private const val TAG = "CyreneSession"
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Session service created")
    }

    /**
     * Each call returns a newly constructed session that takes this service as its argument;
     * sessions are never reused.
     */
    override fun onNewSession(args: Bundle?): CyreneVoiceInteractionSession {
        // 每次用户唤醒助手时创建一个新的会话
        return CyreneVoiceInteractionSession(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "Session service destroyed")
    }
}

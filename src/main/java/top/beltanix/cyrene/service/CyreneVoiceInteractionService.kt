package top.beltanix.cyrene.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.voice.VoiceInteractionService
import android.util.Log
import top.beltanix.cyrene.MainActivity

/**
 * Minimal Voice Interaction service.
 *
 * We do NOT create actual voice sessions; lifecycle events are only logged
 * and the active state is tracked.
 */
class CyreneVoiceInteractionService : VoiceInteractionService() {

    companion object {
        private const val TAG = "CyreneVIS"
        private const val PREF_NAME = "cyrene_assistant"
        private const val KEY_WAS_ACTIVE = "was_assistant_active"

        /**
         * Lives only in this process, so it reads false again after a process restart even if the
         * service is still the assistant.
         */
        private var active = false
        val isActive: Boolean get() = active

        /** Whether Cyrene was ever activated as the default assistant. */
        fun wasEverActive(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
            // Returns false until onReady has run once.
            return prefs.getBoolean(KEY_WAS_ACTIVE, false)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Service created")
    }

    override fun onReady() {
        super.onReady()
        active = true
        // Remember that we were active.
        getSharedPreferences(PREF_NAME, MODE_PRIVATE)
            .edit().putBoolean(KEY_WAS_ACTIVE, true).apply()
        Log.i(TAG, "Service ready")
    }

    override fun onPrepareToShowSession(args: Bundle, showFlags: Int) {
        Log.i(TAG, "onPrepareToShowSession")
    }

    override fun onShowSessionFailed(args: Bundle) {
        Log.e(TAG, "onShowSessionFailed")
    }

    override fun onLaunchVoiceAssistFromKeyguard() {
        Log.i(TAG, "onLaunchVoiceAssistFromKeyguard")
        // Launch Cyrene main screen
        val intent = Intent(this, MainActivity::class.java).apply {
            // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK; without
            // it Android throws at startActivity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("voice_assist", true)
        }
        startActivity(intent)
    }

    override fun onShutdown() {
        active = false
        super.onShutdown()
        Log.i(TAG, "Service shutdown")
    }
}

/*
 * Routes speech recognition to one of two providers and republishes that provider's output through
 * the manager's own flows. start() picks DashScope while its key is non-blank and no DashScope
 * error has been seen, and otherwise the backend provider; it subscribes to that provider's flows
 * and then starts it. An error from DashScope marks it failed, so later starts use the backend
 * until a changed configuration or a new key clears the mark. cancel() drops the active provider
 * and its collectors, and shutdown() ends both providers and the scope.
 */
package top.beltanix.cyrene.voice.stt

import android.speech.SpeechRecognizer
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.beltanix.cyrene.util.RuntimeLog

/**
 * STT Manager
 * 优先级：DashScope (百炼) → Backend（systemRecognizer 当前未使用）
 */
class SttManager(
    private val dashScopeService: DashScopeSttService,
    private val backendProvider: BackendSttProvider,
    private val systemRecognizer: SpeechRecognizer
) {

    companion object {
        private const val TAG = "SttManager"
    }

    /**
     * Main-thread scope; the SupervisorJob keeps one failed collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    private val _partialResult = MutableStateFlow("")
    val partialResult: StateFlow<String> = _partialResult.asStateFlow()

    /**
     * There is no replay, so results emitted while nobody collects are lost, and tryEmit drops a
     * result when a slow collector has filled the 16 buffer slots.
     */
    private val _finalResult = MutableSharedFlow<SttResult>(extraBufferCapacity = 16)
    val finalResult: SharedFlow<SttResult> = _finalResult.asSharedFlow()

    private val _onError = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val onError: SharedFlow<String> = _onError.asSharedFlow()

    private var activeProvider: SttProvider? = null
    /**
     * Set only by a DashScope error and read by start() to skip DashScope.
     */
    private var dashScopeFailed = false

    // Collectors of the current provider; cancelled so a reused provider isn't collected twice
    private val collectJobs = mutableListOf<Job>()

    fun start() {
        // Tears down any previous session first, so calling start() twice never leaves two
        // providers' collectors forwarding.
        cancel()

        val provider: SttProvider = when {
            dashScopeService.apiKey.isNotBlank() && !dashScopeFailed -> {
                Log.d(TAG, "Using DashScope STT")
                RuntimeLog.stt("start", "Using DashScope provider")
                dashScopeFailed = false
                dashScopeService
            }
            else -> {
                Log.d(TAG, "Using Backend STT (fallback)")
                RuntimeLog.stt("start", "Using Backend provider (fallback)")
                backendProvider
            }
        }

        activeProvider = provider
        _isListening.value = true
        _partialResult.value = ""

        collectFrom(provider)

        provider.start()
    }

    fun stop() {
        RuntimeLog.stt("stop", "Stopping STT")
        // Keeps activeProvider and its collectors, so a final result the provider delivers after
        // stopping is still forwarded; only cancel() discards it.
        activeProvider?.stop()
        _isListening.value = false
    }

    fun cancel() {
        RuntimeLog.stt("cancel", "Cancelling STT")
        activeProvider?.cancel()
        // With this null, late emissions from the old provider fail the provider == activeProvider
        // checks in collectFrom.
        activeProvider = null
        collectJobs.forEach { it.cancel() }
        collectJobs.clear()
        _isListening.value = false
        _partialResult.value = ""
    }

    fun configureDashScope(apiKey: String, endpoint: String, model: String) {
        // New settings clear the failure so the next start() retries DashScope. The settings
        // re-apply unchanged values on every preference write, and those keep it.
        if (apiKey != dashScopeService.apiKey || endpoint != dashScopeService.endpoint || model != dashScopeService.model) {
            dashScopeFailed = false
        }
        dashScopeService.apiKey = apiKey
        dashScopeService.endpoint = endpoint
        dashScopeService.model = model
    }

    fun updateDashScopeApiKey(apiKey: String) {
        // A blank or unchanged key leaves the flag alone; DashScope is skipped while the key is
        // blank anyway.
        if (apiKey.isNotBlank() && apiKey != dashScopeService.apiKey) {
            dashScopeFailed = false
        }
        dashScopeService.apiKey = apiKey
    }

    fun shutdown() {
        // Order is session, then both providers, then the scope; coroutines launched on the
        // cancelled scope never run, so the manager cannot start collecting again.
        cancel()
        dashScopeService.shutdown()
        backendProvider.shutdown()
        scope.cancel()
    }

    private fun collectFrom(provider: SttProvider) {
        collectJobs += scope.launch {
            provider.partialResult.collect { text ->
                if (provider == activeProvider && text.isNotEmpty()) {
                    _partialResult.value = text
                }
            }
        }
        collectJobs += scope.launch {
            provider.finalResult.collect { result ->
                if (provider == activeProvider) {
                    RuntimeLog.stt("result", "Final result: isFinal=${result.isFinal} text=${result.text.take(80)}")
                    _finalResult.tryEmit(result)
                }
            }
        }
        // Subscribed at once, not on the next main-loop turn, so an error the provider raises
        // while starting (no permission, a refused key) is not emitted before anyone listens.
        collectJobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
            provider.onError.collect { error ->
                if (provider == activeProvider) {
                    Log.w(TAG, "STT error: $error")
                    RuntimeLog.stt("error", error)
                    _onError.tryEmit(error)
                    // Only a DashScope error changes which provider start() picks; backend errors
                    // are just reported.
                    if (provider == dashScopeService) {
                        dashScopeFailed = true
                        RuntimeLog.stt("fallback", "DashScope failed, will use backend next time")
                        Log.i(TAG, "DashScope failed, will use backend next time")
                    }
                }
            }
        }
    }
}

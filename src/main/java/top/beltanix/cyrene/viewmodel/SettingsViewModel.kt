/*
 * Holds the settings screen's state as StateFlows, fills them from PreferencesDataStore at
 * construction, and writes user changes back. Each save method updates its flow first, so the UI
 * reacts at once, and then persists the value in a coroutine. The stored-value flows collected in
 * init then echo that value back into the same state. The base URL is handed to
 * DynamicUrlInterceptor and the DashScope values to SttManager. The update*Input methods change
 * only the in-memory value.
 */
package top.beltanix.cyrene.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

import top.beltanix.cyrene.data.local.PreferencesDataStore
import top.beltanix.cyrene.data.remote.DynamicUrlInterceptor
import top.beltanix.cyrene.domain.repository.AuthRepository
import top.beltanix.cyrene.domain.repository.ChatRepository
import top.beltanix.cyrene.voice.stt.SttManager

class SettingsViewModel(
    private val authRepository: AuthRepository,
    private val preferencesDataStore: PreferencesDataStore,
    private val dynamicUrlInterceptor: DynamicUrlInterceptor,
    private val chatRepository: ChatRepository,
    private val sttManager: SttManager
) {
    /**
     * Coroutines run on the main dispatcher, so StateFlow writes happen on the UI thread, and the
     * SupervisorJob keeps one failing collector or save from cancelling the rest. The scope is
     * never cancelled here, so the collectors in init run for as long as the object lives.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Initial values serve as defaults until stored values arrive, and fields whose blank stored
     * values are skipped keep these defaults.
     */
    private val _baseUrl = MutableStateFlow("")
    val baseUrl: StateFlow<String> = _baseUrl.asStateFlow()

    private val _themeMode = MutableStateFlow("auto")
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    private val _wakeWord = MutableStateFlow("昔涟")
    val wakeWord: StateFlow<String> = _wakeWord.asStateFlow()

    private val _username = MutableStateFlow("")
    val username: StateFlow<String> = _username.asStateFlow()

    private val _dashScopeApiKey = MutableStateFlow("")
    val dashScopeApiKey: StateFlow<String> = _dashScopeApiKey.asStateFlow()

    private val _dashScopeEndpoint = MutableStateFlow("wss://dashscope.aliyuncs.com/api-ws/v1/inference")
    val dashScopeEndpoint: StateFlow<String> = _dashScopeEndpoint.asStateFlow()

    private val _dashScopeModel = MutableStateFlow("fun-asr-realtime")
    val dashScopeModel: StateFlow<String> = _dashScopeModel.asStateFlow()

    private val _autoScreenContext = MutableStateFlow(false)
    val autoScreenContext: StateFlow<Boolean> = _autoScreenContext.asStateFlow()

    private val _themeColor = MutableStateFlow("pink")
    val themeColor: StateFlow<String> = _themeColor.asStateFlow()

    private val _enterToSend = MutableStateFlow(false)
    val enterToSend: StateFlow<Boolean> = _enterToSend.asStateFlow()

    private val _typingIndicatorStyle = MutableStateFlow("bubble")
    val typingIndicatorStyle: StateFlow<String> = _typingIndicatorStyle.asStateFlow()

    private val _rootKeepAlive = MutableStateFlow(false)
    val rootKeepAlive: StateFlow<Boolean> = _rootKeepAlive.asStateFlow()

    /**
     * Read once in init and cleared by logout; nothing here sets it back to true.
     */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    init {
        scope.launch {
            _isLoggedIn.value = authRepository.isLoggedIn()
        }

        // Each of these collectors copies one stored preference into its flow without filtering,
        // so whatever is stored, including a value written by a save method below, replaces the
        // current state.
        scope.launch {
            preferencesDataStore.getAutoScreenContext().collect { enabled ->
                _autoScreenContext.value = enabled
            }
        }

        scope.launch {
            preferencesDataStore.getTypingIndicatorStyle().collect { style ->
                _typingIndicatorStyle.value = style
            }
        }

        scope.launch {
            preferencesDataStore.getEnterToSend().collect { enabled ->
                _enterToSend.value = enabled
            }
        }

        scope.launch {
            preferencesDataStore.getRootKeepAlive().collect { enabled ->
                _rootKeepAlive.value = enabled
            }
        }

        scope.launch {
            preferencesDataStore.getThemeColor().collect { color ->
                _themeColor.value = color
            }
        }

        // Restore saved settings and hand the speech-recognition config to the STT manager
        scope.launch {
            // The typed combine overload takes at most five flows, so an inner combine packs the
            // three DashScope values into a Triple. The block reruns whenever any of the seven
            // sources emits. A change to one stored setting therefore reapplies all the others and
            // overwrites any unsaved text left by an update*Input call with the stored value.
            combine(
                preferencesDataStore.getBaseUrl(),
                preferencesDataStore.getThemeMode(),
                preferencesDataStore.getWakeWord(),
                preferencesDataStore.getUsername(),
                combine(
                    preferencesDataStore.getDashScopeApiKey(),
                    preferencesDataStore.getDashScopeEndpoint(),
                    preferencesDataStore.getDashScopeModel()
                ) { apiKey, endpoint, model -> Triple(apiKey, endpoint, model) }
            ) { savedBaseUrl, savedThemeMode, savedWakeWord, savedUsername, dashScopeConfig ->
                if (!savedBaseUrl.isNullOrBlank()) {
                    // A blank stored URL is skipped, so the interceptor is not given an empty base
                    // URL.
                    _baseUrl.value = savedBaseUrl
                    dynamicUrlInterceptor.setBaseUrl(savedBaseUrl)
                }
                // Theme mode and username are checked only for null, so a stored blank string is
                // still applied, while the wake word keeps its default when blank.
                if (savedThemeMode != null) {
                    _themeMode.value = savedThemeMode
                }
                if (!savedWakeWord.isNullOrBlank()) {
                    _wakeWord.value = savedWakeWord
                }
                if (savedUsername != null) {
                    _username.value = savedUsername
                }
                val (apiKey, endpoint, model) = dashScopeConfig
                // A blank stored key still reaches updateDashScopeApiKey, but the state flow keeps
                // its previous value, and that previous value is what configureDashScope receives
                // below.
                if (apiKey != null) {
                    if (apiKey.isNotBlank()) {
                        _dashScopeApiKey.value = apiKey
                    }
                    sttManager.updateDashScopeApiKey(apiKey)
                }
                if (!endpoint.isNullOrBlank()) {
                    _dashScopeEndpoint.value = endpoint
                }
                if (!model.isNullOrBlank()) {
                    _dashScopeModel.value = model
                }
                // Reads the state flows rather than the stored values, so defaults fill any
                // missing field. For example, a stored model with no stored endpoint configures
                // the default endpoint together with that model.
                sttManager.configureDashScope(_dashScopeApiKey.value, _dashScopeEndpoint.value, _dashScopeModel.value)
            }.collect { }
        }
    }

    /**
     * Tracks the text field only; storage, the interceptor and the WebSocket are untouched until
     * saveBaseUrl.
     */
    fun updateBaseUrlInput(url: String) {
        _baseUrl.value = url
    }

    fun saveBaseUrl(url: String) {
        _baseUrl.value = url
        // The interceptor is updated before the coroutine starts, so requests made right away
        // already use the new URL. The WebSocket reconnects only after the URL has been written to
        // storage.
        dynamicUrlInterceptor.setBaseUrl(url)
        scope.launch {
            preferencesDataStore.saveBaseUrl(url)
            chatRepository.reconnectWebSocket()
        }
    }

    fun saveThemeMode(mode: String) {
        _themeMode.value = mode
        scope.launch {
            preferencesDataStore.saveThemeMode(mode)
        }
    }

    fun saveWakeWord(word: String) {
        _wakeWord.value = word
        scope.launch {
            preferencesDataStore.saveWakeWord(word)
        }
    }

    /**
     * SttManager learns the key only in saveDashScopeApiKey.
     */
    fun updateDashScopeApiKeyInput(key: String) {
        _dashScopeApiKey.value = key
    }

    fun saveDashScopeApiKey(key: String) {
        _dashScopeApiKey.value = key
        sttManager.updateDashScopeApiKey(key)
        scope.launch {
            preferencesDataStore.saveDashScopeApiKey(key)
        }
    }

    fun updateDashScopeEndpointInput(endpoint: String) {
        _dashScopeEndpoint.value = endpoint
    }

    fun saveDashScopeEndpoint(endpoint: String) {
        _dashScopeEndpoint.value = endpoint
        // Sends the current key and model state along with the new endpoint, so unsaved key or
        // model text from an update*Input call also reaches SttManager.
        sttManager.configureDashScope(_dashScopeApiKey.value, endpoint, _dashScopeModel.value)
        scope.launch {
            preferencesDataStore.saveDashScopeEndpoint(endpoint)
        }
    }

    fun updateDashScopeModelInput(model: String) {
        _dashScopeModel.value = model
    }

    fun saveDashScopeModel(model: String) {
        _dashScopeModel.value = model
        sttManager.configureDashScope(_dashScopeApiKey.value, _dashScopeEndpoint.value, model)
        scope.launch {
            preferencesDataStore.saveDashScopeModel(model)
        }
    }

    fun saveAutoScreenContext(enabled: Boolean) {
        _autoScreenContext.value = enabled
        scope.launch {
            preferencesDataStore.saveAutoScreenContext(enabled)
        }
    }

    fun saveTypingIndicatorStyle(style: String) {
        _typingIndicatorStyle.value = style
        scope.launch {
            preferencesDataStore.saveTypingIndicatorStyle(style)
        }
    }

    fun saveEnterToSend(enabled: Boolean) {
        _enterToSend.value = enabled
        scope.launch {
            preferencesDataStore.saveEnterToSend(enabled)
        }
    }

    fun saveThemeColor(color: String) {
        _themeColor.value = color
        scope.launch {
            preferencesDataStore.saveThemeColor(color)
        }
    }

    fun saveRootKeepAlive(enabled: Boolean) {
        _rootKeepAlive.value = enabled
        scope.launch {
            preferencesDataStore.saveRootKeepAlive(enabled)
        }
    }

    fun clearLocalMessages() {
        scope.launch {
            chatRepository.clearLocalMessages()
        }
    }

    fun logout() {
        scope.launch {
            // The flag is cleared only after logout returns, so if logout throws, isLoggedIn stays
            // true while the other coroutines keep running under the SupervisorJob.
            authRepository.logout()
            _isLoggedIn.value = false
        }
    }

}

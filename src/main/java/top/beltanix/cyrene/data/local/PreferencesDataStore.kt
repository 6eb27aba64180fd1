/*
 * Keeps the app's settings, login tokens, chat session state and a cached user profile in one
 * Preferences DataStore file, and exposes each value as a Flow with a suspend setter beside it.
 * Every read property maps the shared `context.dataStore.data` stream and puts in a default when
 * its key is absent, so collectors get a fresh value after each write to the file. Each setter
 * runs one `edit` transaction, and the profile helpers write or remove their four keys together.
 * No call order is needed, because reads made before any write simply yield the defaults.
 */
package top.beltanix.cyrene.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import top.beltanix.cyrene.BuildConfig

// Extension property to create DataStore instance
val Context.dataStore by preferencesDataStore(name = "cyrene_prefs")

/**
 * Holds no state of its own beyond the Context, so any number of instances read and write the same
 * store through the `dataStore` delegate, which hands out one instance per process for that file
 * name.
 */
class PreferencesDataStore(private val context: Context) {

    // The key name strings are what is saved on disk, so renaming one orphans the values users
    // already have. Reusing a name with a different value type would make reads of old data fail
    // on the cast.
    companion object {
        internal val KEY_TOKEN = stringPreferencesKey("jwt_token")
        internal val KEY_REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        internal val KEY_BASE_URL = stringPreferencesKey("base_url")
        internal val KEY_THEME = stringPreferencesKey("theme_mode")
        internal val KEY_WAKE_WORD = stringPreferencesKey("wake_word")
        internal val KEY_USERNAME = stringPreferencesKey("username")
        internal val KEY_CLIENT_ID = stringPreferencesKey("client_id")
        internal val KEY_DEVICE_NAME = stringPreferencesKey("device_name")
        // 当前激活的会话 ID
        internal val KEY_CURRENT_SESSION_ID = stringPreferencesKey("current_session_id")
        // DashScope 配置
        internal val KEY_DASHSCOPE_API_KEY = stringPreferencesKey("dashscope_api_key")
        internal val KEY_DASHSCOPE_ENDPOINT = stringPreferencesKey("dashscope_endpoint")
        internal val KEY_DASHSCOPE_MODEL = stringPreferencesKey("dashscope_model")
        // 上次清屏的时间戳
        internal val KEY_LAST_CLEARED_TIMESTAMP = stringPreferencesKey("last_cleared_timestamp")
        // 用户资料缓存
        internal val KEY_PROFILE_USER_ID = stringPreferencesKey("profile_user_id")
        internal val KEY_PROFILE_NICKNAME = stringPreferencesKey("profile_nickname")
        /**
         * Kept as a string key even though it holds a flag; `saveProfileCache` writes "true" or
         * "false" here, and `profileIsAdmin` returns "" when nothing is cached.
         */
        internal val KEY_PROFILE_IS_ADMIN = stringPreferencesKey("profile_is_admin")
        internal val KEY_PROFILE_CREATED_AT = stringPreferencesKey("profile_created_at")
        // 自动屏幕上下文开关
        internal val KEY_AUTO_SCREEN_CONTEXT = booleanPreferencesKey("auto_screen_context")
        // 输入状态指示器样式
        internal val KEY_TYPING_INDICATOR_STYLE = stringPreferencesKey("typing_indicator_style")
        // 回车键发送
        internal val KEY_ENTER_TO_SEND = booleanPreferencesKey("enter_to_send")
        // Root 保活开关
        internal val KEY_ROOT_KEEPALIVE = booleanPreferencesKey("root_keepalive")
        // 主题色
        internal val KEY_THEME_COLOR = stringPreferencesKey("theme_color")
    }

    // Each of these flows re-emits whenever any key in the file changes, not only its own, so
    // collectors may see the same value repeated unless they filter out duplicates.
    val typingIndicatorStyle: Flow<String> = context.dataStore.data.map { it[KEY_TYPING_INDICATOR_STYLE] ?: "dot" }

    val enterToSend: Flow<Boolean> = context.dataStore.data.map { it[KEY_ENTER_TO_SEND] ?: false }

    // Like the other boolean settings, this stays off until the user turns it on.
    val rootKeepAlive: Flow<Boolean> = context.dataStore.data.map { it[KEY_ROOT_KEEPALIVE] ?: false }

    // Falls back to this fixed colour string until `saveThemeColor` is called, and again after
    // `clearAll`.
    val themeColor: Flow<String> = context.dataStore.data.map { it[KEY_THEME_COLOR] ?: "#8BABF1" }

    // An empty string stands for "not set" here: `saveToken("")` and a missing key both read back
    // as "", so callers cannot tell them apart.
    val token: Flow<String> = context.dataStore.data.map { it[KEY_TOKEN] ?: "" }
    val refreshToken: Flow<String> = context.dataStore.data.map { it[KEY_REFRESH_TOKEN] ?: "" }
    // Until a URL is saved, the value comes from the build configuration, so different build
    // variants start against different servers without any stored data.
    val baseUrl: Flow<String> = context.dataStore.data.map {
        it[KEY_BASE_URL] ?: BuildConfig.BASE_URL
    }
    val themeMode: Flow<String> = context.dataStore.data.map { it[KEY_THEME] ?: "system" }
    // The default wake word applies until `saveWakeWord` stores another one; saving an empty
    // string replaces it with "" rather than restoring the default.
    val wakeWord: Flow<String> = context.dataStore.data.map { it[KEY_WAKE_WORD] ?: "百鸢" }
    val username: Flow<String> = context.dataStore.data.map { it[KEY_USERNAME] ?: "" }
    val clientId: Flow<String> = context.dataStore.data.map { it[KEY_CLIENT_ID] ?: "" }
    val deviceName: Flow<String> = context.dataStore.data.map { it[KEY_DEVICE_NAME] ?: "" }
    val currentSessionId: Flow<String> = context.dataStore.data.map { it[KEY_CURRENT_SESSION_ID] ?: "" }

    // DashScope 配置
    val dashScopeApiKey: Flow<String> = context.dataStore.data.map { it[KEY_DASHSCOPE_API_KEY] ?: "" }
    val dashScopeEndpoint: Flow<String> = context.dataStore.data.map { it[KEY_DASHSCOPE_ENDPOINT] ?: "" }
    val dashScopeModel: Flow<String> = context.dataStore.data.map { it[KEY_DASHSCOPE_MODEL] ?: "" }
    
    // Chat clear time
    val lastClearedTimestamp: Flow<String> = context.dataStore.data.map { it[KEY_LAST_CLEARED_TIMESTAMP] ?: "" }

    // 用户资料缓存
    val profileUserId: Flow<String> = context.dataStore.data.map { it[KEY_PROFILE_USER_ID] ?: "" }
    val profileNickname: Flow<String> = context.dataStore.data.map { it[KEY_PROFILE_NICKNAME] ?: "" }
    // Example: `saveProfileCache("u1", "Ann", true, "x")` makes this emit "true". After
    // `clearProfileCache` it emits "" again, so callers must not parse it straight to a Boolean.
    val profileIsAdmin: Flow<String> = context.dataStore.data.map { it[KEY_PROFILE_IS_ADMIN] ?: "" }
    val profileCreatedAt: Flow<String> = context.dataStore.data.map { it[KEY_PROFILE_CREATED_AT] ?: "" }

    // 自动屏幕上下文
    val autoScreenContext: Flow<Boolean> = context.dataStore.data.map { it[KEY_AUTO_SCREEN_CONTEXT] ?: false }

    // Accessors used by the callers; the pieces beside this class map the raw preferences. The JVM
    // names keep them apart from the property getters of the same name.
    @JvmName("getTokenFlow") fun getToken(): Flow<String?> = TokenFlow(context.dataStore.data)
    // Each accessor builds a new wrapper around the same shared data stream on every call, so
    // repeated calls give separate flow objects rather than one cached instance.
    @JvmName("getClientIdFlow") fun getClientId(): Flow<String?> = ClientIdFlow(context.dataStore.data)
    @JvmName("getDeviceNameFlow") fun getDeviceName(): Flow<String?> = DeviceNameFlow(context.dataStore.data)
    @JvmName("getCurrentSessionIdFlow") fun getCurrentSessionId(): Flow<String?> = CurrentSessionIdFlow(context.dataStore.data)
    @JvmName("getLastClearedTimestampFlow") fun getLastClearedTimestamp(): Flow<String?> = LastClearedTimestampFlow(context.dataStore.data)
    @JvmName("getUsernameFlow") fun getUsername(): Flow<String?> = UsernameFlow(context.dataStore.data)
    @JvmName("getDashScopeApiKeyFlow") fun getDashScopeApiKey(): Flow<String?> = DashscopeApiKeyFlow(context.dataStore.data)
    @JvmName("getDashScopeEndpointFlow") fun getDashScopeEndpoint(): Flow<String?> = DashscopeEndpointFlow(context.dataStore.data)
    @JvmName("getDashScopeModelFlow") fun getDashScopeModel(): Flow<String?> = DashscopeModelFlow(context.dataStore.data)
    @JvmName("getAutoScreenContextFlow") fun getAutoScreenContext(): Flow<Boolean> = AutoScreenContextFlow(context.dataStore.data)
    @JvmName("getEnterToSendFlow") fun getEnterToSend(): Flow<Boolean> = EnterToSendFlow(context.dataStore.data)
    @JvmName("getRootKeepAliveFlow") fun getRootKeepAlive(): Flow<Boolean> = RootKeepaliveFlow(context.dataStore.data)
    @JvmName("getThemeColorFlow") fun getThemeColor(): Flow<String> = ThemeColorFlow(context.dataStore.data)
    @JvmName("getTypingIndicatorStyleFlow") fun getTypingIndicatorStyle(): Flow<String> = TypingIndicatorStyleFlow(context.dataStore.data)
    // These three return the very same flow objects as the matching properties rather than a new
    // wrapper, so both ways of reading give identical results.
    @JvmName("getBaseUrlFlow") fun getBaseUrl(): Flow<String> = baseUrl
    @JvmName("getThemeModeFlow") fun getThemeMode(): Flow<String> = themeMode
    @JvmName("getWakeWordFlow") fun getWakeWord(): Flow<String> = wakeWord

    // Stores the style string as given with no check on it; `typingIndicatorStyle` falls back to
    // "dot" only when the key is missing, not when it holds an unknown value.
    suspend fun saveTypingIndicatorStyle(style: String) {
        context.dataStore.edit { it[KEY_TYPING_INDICATOR_STYLE] = style }
    }

    suspend fun saveEnterToSend(enabled: Boolean) {
        context.dataStore.edit { it[KEY_ENTER_TO_SEND] = enabled }
    }

    suspend fun saveRootKeepAlive(enabled: Boolean) {
        context.dataStore.edit { it[KEY_ROOT_KEEPALIVE] = enabled }
    }

    suspend fun saveThemeColor(color: String) {
        context.dataStore.edit { it[KEY_THEME_COLOR] = color }
    }

    // Only the access token is written here; the refresh token has its own setter, so keeping both
    // in step takes two calls and two separate transactions.
    suspend fun saveToken(token: String) {
        context.dataStore.edit { it[KEY_TOKEN] = token }
    }
    suspend fun saveRefreshToken(token: String) {
        context.dataStore.edit { it[KEY_REFRESH_TOKEN] = token }
    }
    suspend fun saveBaseUrl(url: String) {
        context.dataStore.edit { it[KEY_BASE_URL] = url }
    }
    suspend fun saveThemeMode(mode: String) {
        context.dataStore.edit { it[KEY_THEME] = mode }
    }
    suspend fun saveWakeWord(word: String) {
        context.dataStore.edit { it[KEY_WAKE_WORD] = word }
    }
    suspend fun saveUsername(username: String) {
        context.dataStore.edit { it[KEY_USERNAME] = username }
    }
    suspend fun saveDashScopeApiKey(key: String) {
        context.dataStore.edit { it[KEY_DASHSCOPE_API_KEY] = key }
    }
    suspend fun saveDashScopeEndpoint(endpoint: String) {
        context.dataStore.edit { it[KEY_DASHSCOPE_ENDPOINT] = endpoint }
    }
    suspend fun saveDashScopeModel(model: String) {
        context.dataStore.edit { it[KEY_DASHSCOPE_MODEL] = model }
    }
    suspend fun saveClientId(id: String) {
        context.dataStore.edit { it[KEY_CLIENT_ID] = id }
    }
    suspend fun saveDeviceName(name: String) {
        context.dataStore.edit { it[KEY_DEVICE_NAME] = name }
    }
    suspend fun saveCurrentSessionId(id: String) {
        context.dataStore.edit { it[KEY_CURRENT_SESSION_ID] = id }
    }
    // Saved as decimal text, so a value of 1234L is stored and emitted as "1234"; readers have to
    // parse the string back to a Long themselves.
    suspend fun saveLastClearedTimestamp(timestamp: Long) {
        context.dataStore.edit { it[KEY_LAST_CLEARED_TIMESTAMP] = timestamp.toString() }
    }

    // All four keys are written in one edit, so a collector never sees a new user id paired with
    // an old nickname. The flag is converted with `toString`, giving "true" or "false".
    suspend fun saveProfileCache(userId: String, nickname: String, isAdmin: Boolean, createdAt: String) {
        context.dataStore.edit {
            it[KEY_PROFILE_USER_ID] = userId
            it[KEY_PROFILE_NICKNAME] = nickname
            it[KEY_PROFILE_IS_ADMIN] = isAdmin.toString()
            it[KEY_PROFILE_CREATED_AT] = createdAt
        }
    }

    suspend fun saveAutoScreenContext(enabled: Boolean) {
        context.dataStore.edit { it[KEY_AUTO_SCREEN_CONTEXT] = enabled }
    }

    // Removes only the profile keys in a single transaction, leaving tokens and settings in place;
    // afterwards each profile flow emits "".
    suspend fun clearProfileCache() {
        context.dataStore.edit {
            it.remove(KEY_PROFILE_USER_ID)
            it.remove(KEY_PROFILE_NICKNAME)
            it.remove(KEY_PROFILE_IS_ADMIN)
            it.remove(KEY_PROFILE_CREATED_AT)
        }
    }

    // Removes every key, including tokens and base URL, so all flows revert to their defaults.
    suspend fun clearAll() {
        // Calling `clear` on the mutable preferences empties the file in one write; the store
        // itself stays open and accepts later edits as usual.
        context.dataStore.edit { it.clear() }
    }
}

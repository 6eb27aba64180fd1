/*
 * Holds the signed-in user's profile as observable state. On creation it checks login status; if
 * logged in, it first shows the profile cached in preferences, then requests a fresh one from the
 * API, which replaces both the state and the cache. The loadedFromCache flag, shared by these
 * steps, decides whether a loading indicator appears and whether a failed fetch leaves the shown
 * data untouched. Logout clears the repository session, the cache, the state and the flag.
 */
package top.beltanix.cyrene.viewmodel

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

import top.beltanix.cyrene.data.local.PreferencesDataStore
import top.beltanix.cyrene.data.remote.ApiService
import top.beltanix.cyrene.domain.repository.AuthRepository

class ProfileViewModel(
    private val apiService: ApiService,
    private val authRepository: AuthRepository,
    private val prefs: PreferencesDataStore,
) : ViewModel() {

    /**
     * Only this class writes state; observers get the read-only view below.
     */
    private val _profile = MutableStateFlow(ProfileState())
    val profile: StateFlow<ProfileState> = _profile.asStateFlow()

    /**
     * True once any profile, cached or fetched, has been shown.
     */
    private var loadedFromCache = false

    init {
        viewModelScope.launch {
            _profile.value = _profile.value.copy(
                isLoggedIn = authRepository.isLoggedIn(),
            )
            // Logged-out users skip both loads, so the state stays at its defaults.
            if (!_profile.value.isLoggedIn) return@launch
            // Cache is read first, and this call suspends until it finishes, so stored data
            // appears before the network call starts.
            loadCachedProfile()
            fetchFreshProfile()
        }
    }

    private suspend fun loadCachedProfile() {
        // With no cached user id nothing is restored and the flag stays false, so the fetch shows
        // loading.
        val cachedUserId = prefs.profileUserId.firstOrNull() ?: return
        _profile.value = ProfileState(
            userId = cachedUserId,
            nickname = prefs.profileNickname.firstOrNull() ?: "",
            isAdmin = prefs.profileIsAdmin.firstOrNull()?.toBoolean() ?: false,
            createdAt = prefs.profileCreatedAt.firstOrNull() ?: "",
            username = prefs.username.firstOrNull() ?: "",
            isLoading = false,
            isLoggedIn = true,
        )
        loadedFromCache = true
    }

    fun fetchFreshProfile() {
        viewModelScope.launch {
            // The spinner appears only when no profile is on screen yet.
            if (!loadedFromCache) {
                _profile.value = _profile.value.copy(isLoading = true)
            }
            try {
                val resp = apiService.getProfile()
                if (resp.isSuccessful) {
                    resp.body()?.let { data ->
                        val dateOnly = data.createdAt?.take(10) ?: ""
                        val nick = data.nickname ?: data.username
                        _profile.value = ProfileState(
                            userId = data.userId,
                            username = data.username,
                            nickname = nick,
                            isAdmin = data.isAdmin == true,
                            createdAt = dateOnly,
                            isLoading = false,
                            isLoggedIn = true,
                        )
                        loadedFromCache = true
                        prefs.saveProfileCache(data.userId, nick, data.isAdmin == true, dateOnly)
                    } ?: run { _profile.value = _profile.value.copy(isLoading = false) }
                } else if (!loadedFromCache) {
                    _profile.value = _profile.value.copy(isLoading = false)
                }
            } catch (e: Exception) {
                Log.w("ProfileVM", "Failed to fetch fresh profile: ${e.message}")
                if (!loadedFromCache) {
                    _profile.value = _profile.value.copy(isLoading = false)
                }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            prefs.clearProfileCache()
            // The default state has isLoggedIn false, and clearing the flag makes the next fetch
            // show loading again.
            _profile.value = ProfileState()
            loadedFromCache = false
        }
    }
}

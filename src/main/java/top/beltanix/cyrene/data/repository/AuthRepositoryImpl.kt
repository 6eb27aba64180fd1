/*
 * Logs a user in through the API and puts the returned token in two places: the interceptor, which
 * serves outgoing requests, and the preferences store. logout clears both. isLoggedIn reads only
 * the stored token, not the interceptor.
 */
package top.beltanix.cyrene.data.repository

import kotlinx.coroutines.flow.firstOrNull
import top.beltanix.cyrene.data.local.PreferencesDataStore
import top.beltanix.cyrene.data.remote.ApiService
import top.beltanix.cyrene.data.remote.AuthInterceptor
import top.beltanix.cyrene.data.remote.dto.AuthRequest
import top.beltanix.cyrene.domain.model.AuthResult
import top.beltanix.cyrene.domain.repository.AuthRepository

class AuthRepositoryImpl(
    private val apiService: ApiService,
    private val preferencesDataStore: PreferencesDataStore,
    private val authInterceptor: AuthInterceptor
) : AuthRepository {

    override suspend fun login(username: String, password: String): Result<AuthResult> {
        // Network errors and anything thrown while saving are turned into a failed Result instead
        // of propagating.
        return try {
            val response = apiService.login(AuthRequest(username, password))
            if (response.isSuccessful) {
                val body = response.body()!!
                // The interceptor gets the token first, so later API calls are authenticated
                // without reading it back from storage.
                authInterceptor.token = body.token
                preferencesDataStore.saveToken(body.token)
                // The refresh token is saved only when present; an absent one leaves any
                // previously stored value unchanged.
                body.refreshToken?.let { preferencesDataStore.saveRefreshToken(it) }
                // The first non-null of nickname, username and userId wins; for example, a null
                // nickname and username "ann" gives "ann". The fixed default applies only when all
                // three are null.
                val displayName = body.nickname ?: body.username ?: body.userId ?: "开拓者"
                preferencesDataStore.saveUsername(displayName)
                Result.success(AuthResult(body.token, body.refreshToken, displayName))
            } else {
                // Non-2xx statuses become a failure whose message carries the HTTP code, such as
                // 401.
                Result.failure(Exception("登录失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun logout() {
        authInterceptor.token = null
        preferencesDataStore.clearAll()
    }

    override suspend fun isLoggedIn(): Boolean {
        // firstOrNull takes a single emission; a null token, or a flow that ends without emitting,
        // counts as logged out.
        return preferencesDataStore.getToken().firstOrNull() != null
    }
}

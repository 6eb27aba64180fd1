/*
 * Contract for username-and-password login, logout, and checking whether a login is active.
 */
package top.beltanix.cyrene.domain.repository

import top.beltanix.cyrene.domain.model.AuthResult

interface AuthRepository {
    suspend fun login(username: String, password: String): Result<AuthResult>
    suspend fun logout()
    suspend fun isLoggedIn(): Boolean
}

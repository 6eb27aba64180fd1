/*
 * Use case that rejects blank credentials before any repository call and otherwise delegates
 * login.
 */
package top.beltanix.cyrene.domain.usecase

import top.beltanix.cyrene.domain.model.AuthResult
import top.beltanix.cyrene.domain.repository.AuthRepository

class LoginUseCase(
    private val authRepository: AuthRepository
) {
    suspend operator fun invoke(username: String, password: String): Result<AuthResult> {
        // Whitespace-only input counts as blank, so a username of "  " fails here with an
        // IllegalArgumentException wrapped in Result.
        if (username.isBlank() || password.isBlank()) {
            return Result.failure(IllegalArgumentException("用户名和密码不能为空"))
        }
        return authRepository.login(username, password)
    }
}

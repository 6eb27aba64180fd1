package top.beltanix.cyrene.domain.model

/**
 * 认证结果的领域模型。
 */
data class AuthResult(
    val token: String,
    val refreshToken: String?,
    val username: String,
)

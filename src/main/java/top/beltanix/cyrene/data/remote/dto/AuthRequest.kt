/*
 * Gson bodies for login and the profile read. SerializedName sets the snake_case JSON keys, so
 * renaming a Kotlin property leaves the wire format unchanged.
 */
package top.beltanix.cyrene.data.remote.dto

import com.google.gson.annotations.SerializedName

data class AuthRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
)

/**
 * Gson does not run Kotlin null checks, so token can still be null if the reply lacks the key.
 */
data class AuthResponse(
    @SerializedName("token") val token: String,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("username") val username: String?,
    @SerializedName("nickname") val nickname: String?,
)

data class ProfileResponse(
    @SerializedName("user_id") val userId: String,
    @SerializedName("username") val username: String,
    @SerializedName("nickname") val nickname: String?,
    @SerializedName("is_admin") val isAdmin: Boolean?,
    @SerializedName("created_at") val createdAt: String?,
)

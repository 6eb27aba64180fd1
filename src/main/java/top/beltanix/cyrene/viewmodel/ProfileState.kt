/*
 * Holds the profile screen's shown user fields plus the loading and login flags.
 */
package top.beltanix.cyrene.viewmodel

data class ProfileState(
    val userId: String = "",
    val username: String = "",
    val nickname: String = "",
    val isAdmin: Boolean = false,
    val createdAt: String = "",
    val isLoading: Boolean = false,
    val isLoggedIn: Boolean = false,
)

/*
 * Route names for the app's screens, kept as compile-time constants for navigation.
 */
package top.beltanix.cyrene.ui.navigation

object Routes {
    const val MAIN = "main"
    const val CHAT = "chat"
    const val SETTINGS = "settings"
    const val LOGIN = "login"
    const val ABOUT = "about"
    const val IOT = "iot"
    const val KEEP_ALIVE = "keep_alive"
}

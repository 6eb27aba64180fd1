/*
 * Describes one bottom navigation entry: its label, icon composable and route.
 */
package top.beltanix.cyrene.ui.navigation

import androidx.compose.runtime.Composable

data class BottomNavItem(
    val label: String,
    val icon: @Composable () -> Unit,
    val route: String
)

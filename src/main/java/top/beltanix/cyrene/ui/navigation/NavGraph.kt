/*
 * Builds the app's navigation graph, mapping each route string to a screen composable, and the
 * main screen shown under the MAIN route. The main screen pairs a navigation rail with a content
 * area that keeps all three tabs composed at once and shows only the selected one. Switching tabs
 * only changes the saved tab index and never touches the back stack. Only the profile tab moves
 * between routes, through callbacks that call the shared NavHostController. The assistant flag and
 * settings callback pass from the caller through MainScreen to ProfileScreen unchanged.
 */
package top.beltanix.cyrene.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import top.beltanix.cyrene.ui.screens.chat.ChatScreen
import top.beltanix.cyrene.ui.screens.iot.IoTScreen
import top.beltanix.cyrene.ui.screens.profile.ProfileScreen

@Composable
fun CyreneNavGraph(
    navController: NavHostController,
    startDestination: String,
    isDefaultAssistant: Boolean,
    onOpenAssistantSettings: () -> Unit
) {
    // The startDestination string has to match one of the routes registered in this block, since
    // the navigation library rejects a start destination that is not in the graph.
    NavHost(navController = navController, startDestination = startDestination) {
        composable(Routes.LOGIN) {
            LoginRoute(navController)
        }
        composable(Routes.MAIN) {
            MainScreen(navController, isDefaultAssistant, onOpenAssistantSettings)
        }
        composable(Routes.SETTINGS) {
            SettingsRoute(navController)
        }
        composable(Routes.KEEP_ALIVE) {
            KeepAliveRoute(navController)
        }
        composable(Routes.ABOUT) {
            AboutRoute(navController)
        }
    }
}

@Composable
fun MainScreen(
    navController: NavHostController,
    isDefaultAssistant: Boolean,
    onOpenAssistantSettings: () -> Unit
) {
    // List order sets each tab's index: 0 is chat, 1 is devices and 2 is profile. This order has
    // to match the offset checks below, because selection goes by index and not by the route
    // values.
    val items = listOf(
        BottomNavItem("对话", { Icon(Icons.Filled.Home, contentDescription = null) }, Routes.CHAT),
        BottomNavItem("设备", { Icon(Icons.Filled.Build, contentDescription = null) }, Routes.IOT),
        BottomNavItem("我的", { Icon(Icons.Filled.Person, contentDescription = null) }, "profile")
    )

    // rememberSaveable keeps the chosen tab across configuration changes and saved-state
    // restoration. The first launch opens the chat tab at index 0.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Clicking an item only updates selectedTab, so tab changes add no back stack entries and
        // the back button does not step through tabs.
        NavigationRail {
            items.forEachIndexed { index, item ->
                NavigationRailItem(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    icon = item.icon,
                    label = {
                        Text(item.label)
                    }
                )
            }
        }

        // All tabs stay composed; inactive ones are pushed off-screen to keep their state
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clipToBounds()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart
        ) {
            // The inactive tabs are moved right by 2000dp and hidden by the parent's clipToBounds.
            // For example, with selectedTab = 1, chat and profile sit at x = 2000dp and IoT sits
            // at 0.
            Box(
                modifier = Modifier.fillMaxSize()
                    .offset(x = if (selectedTab == 0) 0.dp else 2000.dp),
                contentAlignment = Alignment.TopStart
            ) {
                ChatScreen()
            }
            Box(
                modifier = Modifier.fillMaxSize()
                    .offset(x = if (selectedTab == 1) 0.dp else 2000.dp),
                contentAlignment = Alignment.TopStart
            ) {
                IoTScreen()
            }
            Box(
                modifier = Modifier.fillMaxSize()
                    .offset(x = if (selectedTab == 2) 0.dp else 2000.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Logout pops MAIN inclusively before opening LOGIN, so back cannot return to the
                // main screen. Login success, settings and about push their routes on top of MAIN,
                // so back comes here.
                ProfileScreen(
                    onNavigateToSettings = { navController.navigate(Routes.SETTINGS) },
                    onLogout = {
                        navController.navigate(Routes.LOGIN) { popUpTo(Routes.MAIN) { inclusive = true } }
                    },
                    onLoginSuccess = {
                        navController.navigate(Routes.LOGIN)
                    },
                    onNavigateToAbout = { navController.navigate(Routes.ABOUT) },
                    isDefaultAssistant = isDefaultAssistant,
                    onOpenAssistantSettings = onOpenAssistantSettings
                )
            }
        }
    }
}

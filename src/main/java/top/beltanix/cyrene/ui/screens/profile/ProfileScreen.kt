/*
 * Shows the signed-in user's profile page, or only a login prompt when the view model reports no
 * session. ProfileScreen collects viewModel.profile as state, so each new profile value recomposes
 * the screen. From that value it builds four info rows, drawn by ProfileInfoRow, then cards for
 * the default-assistant status and for settings and about navigation through NavRow, and finally a
 * logout button. Refresh and logout go to the view model; navigation and assistant settings are
 * callbacks owned by the caller. ProfileInfoRow, NavRow and the assistant row all use
 * transparentListItemColors so each row takes the colour of its card.
 */
package top.beltanix.cyrene.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Assistant
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import top.beltanix.cyrene.viewmodel.ProfileViewModel

/** 个人信息卡片数据项 */
private data class ProfileInfoItem(
    val icon: ImageVector,
    val label: String,
    val value: String
)

/**
 * The viewModel parameter defaults to one resolved through Koin, so a caller can pass its own.
 * isDefaultAssistant comes from the caller and is only displayed, so the status text changes only
 * when the caller passes a new value.
 */
@Composable
fun ProfileScreen(
    onNavigateToSettings: () -> Unit,
    onLogout: () -> Unit,
    onLoginSuccess: () -> Unit,
    onNavigateToAbout: () -> Unit,
    isDefaultAssistant: Boolean,
    onOpenAssistantSettings: () -> Unit,
    viewModel: ProfileViewModel = koinViewModel()
) {
    /**
     * Reading profile through the delegate subscribes this composable, so each emission from the
     * flow recomposes the screen.
     */
    val profile by viewModel.profile.collectAsState()

    // Logged out: only the login entry is offered.
    if (!profile.isLoggedIn) {
        // The Box fills the screen and centres the prompt both ways on the background colour.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "尚未登录",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.size(16.dp))
                // The button calls onLoginSuccess directly; no sign-in happens on this screen.
                Button(onClick = onLoginSuccess) {
                    Text("去登录")
                }
            }
        }
        // Returning here emits none of the profile content below while logged out.
        return
    }

    /**
     * The list is rebuilt on every recomposition from the current profile. isAdmin becomes a yes
     * or no string, and ProfileInfoRow shows any blank value as a dash.
     */
    val infoItems = listOf(
        ProfileInfoItem(Icons.Filled.Badge, "用户 ID", profile.userId),
        ProfileInfoItem(Icons.Filled.Person, "用户名", profile.username),
        ProfileInfoItem(Icons.Filled.AdminPanelSettings, "管理员", if (profile.isAdmin) "是" else "否"),
        ProfileInfoItem(Icons.Filled.DateRange, "注册日期", profile.createdAt)
    )

    /**
     * The background is applied before verticalScroll so it fills the viewport. The padding comes
     * after verticalScroll, so it lies inside the scrolled content and moves with it.
     */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // ── Header ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar icon is decorative, so it has no content description.
            Icon(
                Icons.Filled.Person,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(48.dp)
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the name take the free width, which pushes the spinner and the
            // refresh button to the end of the row.
            Text(
                // Before the first load the nickname is empty, so the username stands in.
                text = profile.nickname.ifBlank { profile.username },
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.weight(1f)
            )
            // The spinner appears only while isLoading is true. The refresh button stays enabled
            // meanwhile, so another tap calls fetchFreshProfile again.
            if (profile.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp
                )
            }
            // The refreshed data reaches the screen through the profile flow, not through a return
            // value.
            IconButton(onClick = { viewModel.fetchFreshProfile() }) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新")
            }
        }

        // ── Profile info ──
        Card(modifier = Modifier.fillMaxWidth()) {
            infoItems.forEachIndexed { index, item ->
                ProfileInfoRow(item)
                // A divider goes only between rows. With four items lastIndex is 3, so dividers
                // follow items 0, 1 and 2: three in all.
                if (index < infoItems.lastIndex) {
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                }
            }
        }

        // ── Default assistant ──
        Card(modifier = Modifier.fillMaxWidth()) {
            // The trailing button only hands control to onOpenAssistantSettings; this card changes
            // nothing by itself.
            ListItem(
                colors = transparentListItemColors(),
                leadingContent = { Icon(Icons.Filled.Assistant, contentDescription = null) },
                headlineContent = { Text("默认助手") },
                supportingContent = {
                    Text(if (isDefaultAssistant) "已设为默认助手" else "未设为默认助手")
                },
                trailingContent = {
                    TextButton(onClick = onOpenAssistantSettings) {
                        Text("设置")
                    }
                }
            )
        }

        // ── Navigation ──
        Card(modifier = Modifier.fillMaxWidth()) {
            // Two fixed rows with a single divider between them.
            NavRow(Icons.Filled.Settings, "设置", onNavigateToSettings)
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
            NavRow(Icons.Filled.Info, "关于", onNavigateToAbout)
        }

        Button(
            onClick = {
                // The view model clears the session in its own scope; navigation happens at once.
                viewModel.logout()
                onLogout()
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("退出登录")
        }
    }
}

/**
 * Draws one info item with its icon and label on the left and its value trailing in a muted
 * colour.
 */
@Composable
private fun ProfileInfoRow(item: ProfileInfoItem) {
    ListItem(
        colors = transparentListItemColors(),
        leadingContent = { Icon(item.icon, contentDescription = null) },
        headlineContent = { Text(item.label) },
        trailingContent = {
            Text(
                // An empty value (not yet loaded) shows a dash rather than a blank gap.
                text = item.value.ifBlank { "-" },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    )
}

/**
 * The whole row is clickable through the modifier. The trailing arrow is decorative and has no
 * content description.
 */
@Composable
private fun NavRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    ListItem(
        colors = transparentListItemColors(),
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = { Icon(icon, contentDescription = null) },
        headlineContent = { Text(label) },
        trailingContent = {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    )
}

/** Lets the enclosing Card's colour show through the list rows. */
@Composable
private fun transparentListItemColors() = ListItemDefaults.colors(containerColor = Color.Transparent)

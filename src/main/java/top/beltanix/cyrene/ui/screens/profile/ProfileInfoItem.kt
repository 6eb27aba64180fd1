package top.beltanix.cyrene.ui.screens.profile

import androidx.compose.ui.graphics.vector.ImageVector

/** 个人信息卡片数据项 */
private data class ProfileInfoItem(
    val icon: ImageVector,
    val label: String,
    val value: String
)

package top.beltanix.cyrene.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * A preset theme colour: seed is the swatch shown in settings; lightPrimary and darkPrimary are
 * the primary colours the light and dark schemes are built from.
 */
data class ThemePreset(
    val seed: Long,
    val lightPrimary: Color,
    val darkPrimary: Color,
)

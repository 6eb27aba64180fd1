/*
 * Holds named preset palettes and derives complete Material 3 light and dark color schemes from
 * one primary color. getPreset turns a key into a preset. buildLightScheme and buildDarkScheme
 * convert the primary to HSL and keep only its hue. They then build the primary, secondary and
 * tertiary families with fixed saturation and lightness, rotating the hue by 15° for secondary and
 * 60° for tertiary, and convert each back through hslToColor. The primary itself goes into each
 * scheme unchanged.
 */
package top.beltanix.cyrene.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import kotlin.math.abs

/**
 * Nine presets keyed by name; getPreset reads this map and uses the "pink" entry for any key it
 * lacks.
 */
val PresetThemeColors = mapOf(
    "pink" to ThemePreset(0xFFE91E8C, Color(0xFFC2185B), Color(0xFFFF80AB)),
    "sakura" to ThemePreset(0xFFFFB4C8, Color(0xFFE91E63), Color(0xFFFFB4C8)),
    "lavender" to ThemePreset(0xFF6D3BC0, Color(0xFF6D3BC0), Color(0xFFD3BBFF)),
    "ocean" to ThemePreset(0xFF1565C0, Color(0xFF1565C0), Color(0xFF90CAF9)),
    "forest" to ThemePreset(0xFF2E7D32, Color(0xFF2E7D32), Color(0xFFA5D6A7)),
    "sunset" to ThemePreset(0xFFE65100, Color(0xFFE65100), Color(0xFFFFCC80)),
    "rose" to ThemePreset(0xFFD81B60, Color(0xFFAD1457), Color(0xFFF48FB1)),
    "sky" to ThemePreset(0xFF0277BD, Color(0xFF0277BD), Color(0xFF81D4FA)),
    "mint" to ThemePreset(0xFF00695C, Color(0xFF00695C), Color(0xFF80CBC4))
)

/**
 * Keyed by the same nine names as PresetThemeColors, so a preset key also finds its display label
 * here.
 */
val PresetColorLabels = mapOf(
    "pink" to "昔涟粉",
    "sakura" to "樱花粉",
    "lavender" to "薰衣草紫",
    "ocean" to "海洋蓝",
    "forest" to "森林绿",
    "sunset" to "日落橙",
    "rose" to "玫瑰红",
    "sky" to "天空蓝",
    "mint" to "薄荷青"
)

/**
 * An unknown or empty key falls back to "pink". The !! cannot throw as long as PresetThemeColors
 * keeps a "pink" entry.
 */
fun getPreset(key: String): ThemePreset = PresetThemeColors[key] ?: PresetThemeColors["pink"]!!

// ==================== 动态配色生成（使用 Compose Color） ====================

private data class HSL(val h: Float, val s: Float, val l: Float)

/**
 * Hue is computed from ratios of channel differences, so it does not depend on the channel scale.
 * The scheme builders read only h.
 */
private fun toHSL(color: Color): HSL {
    val r = color.red / 255f
    val g = color.green / 255f
    val b = color.blue / 255f
    val maxVal = maxOf(r, g, b)
    val minVal = minOf(r, g, b)
    val diff = maxVal - minVal
    val l = (maxVal + minVal) / 2f
    val s = if (diff == 0f) 0f else diff / (1f - abs(2f * l - 1f))
    var h = when {
        diff == 0f -> 0f
        maxVal == r -> 60f * (((g - b) / diff) % 6f)
        maxVal == g -> 60f * (((b - r) / diff) + 2f)
        else -> 60f * (((r - g) / diff) + 4f)
    }
    if (h < 0) h += 360f
    return HSL(h, s, l)
}

/**
 * Expects h in [0, 360), and the builders keep it there with % 360f. For example, h=0, s=1, l=0.5
 * gives c=1, x=0, m=0, which is pure red.
 */
private fun hslToColor(h: Float, s: Float, l: Float): Color {
    val c = (1f - abs(2f * l - 1f)) * s
    val x = c * (1f - abs((h / 60f) % 2f - 1f))
    val m = l - c / 2f
    // Each 60° sector puts chroma c, the second component x and zero into a different channel
    // order. Any h of 300 or more lands in the last sector.
    val (r1, g1, b1) = when {
        h < 60f -> Triple(c, x, 0f)
        h < 120f -> Triple(x, c, 0f)
        h < 180f -> Triple(0f, c, x)
        h < 240f -> Triple(0f, x, c)
        h < 300f -> Triple(x, 0f, c)
        else -> Triple(c, 0f, x)
    }
    // Clamping keeps float rounding from pushing a channel outside 0..1.
    return Color(
        red = (r1 + m).coerceIn(0f, 1f),
        green = (g1 + m).coerceIn(0f, 1f),
        blue = (b1 + m).coerceIn(0f, 1f)
    )
}

/**
 * Light scheme: containers are very light (0.90) and their on-colors dark (0.15), and onPrimary,
 * onSecondary and onTertiary are white.
 */
fun buildLightScheme(primary: Color): ColorScheme {
    val hsl = toHSL(primary)

    val primaryContainer = hslToColor(hsl.h, 0.3f, 0.90f)
    val onPrimaryContainer = hslToColor(hsl.h, 0.5f, 0.15f)

    // Example: primary 0xFF1565C0 has hue of about 212°, so secondary uses about 227° and tertiary
    // about 272°.
    val secH = (hsl.h + 15f) % 360f
    val secondary = hslToColor(secH, 0.35f, 0.42f)
    val secondaryContainer = hslToColor(secH, 0.25f, 0.90f)
    val onSecondaryContainer = hslToColor(secH, 0.30f, 0.15f)

    val terH = (hsl.h + 60f) % 360f
    val tertiary = hslToColor(terH, 0.40f, 0.38f)
    val tertiaryContainer = hslToColor(terH, 0.30f, 0.90f)
    val onTertiaryContainer = hslToColor(terH, 0.35f, 0.15f)

    // Roles not passed here keep the lightColorScheme defaults.
    return lightColorScheme(
        primary = primary,
        onPrimary = Color.White,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        secondary = secondary,
        onSecondary = Color.White,
        secondaryContainer = secondaryContainer,
        onSecondaryContainer = onSecondaryContainer,
        tertiary = tertiary,
        onTertiary = Color.White,
        tertiaryContainer = tertiaryContainer,
        onTertiaryContainer = onTertiaryContainer,
        surfaceTint = primary
    )
}

/**
 * Dark scheme: containers are dark (0.22) and their on-colors light (0.88), and the accents are
 * light (0.76 to 0.80).
 */
fun buildDarkScheme(primary: Color): ColorScheme {
    val hsl = toHSL(primary)

    val primaryContainer = hslToColor(hsl.h, 0.40f, 0.22f)
    val onPrimaryContainer = hslToColor(hsl.h, 0.30f, 0.88f)
    // onPrimary is derived from the hue at lightness 0.10 rather than fixed, so text stays dark on
    // the primary.
    val onPrimary = hslToColor(hsl.h, 0.50f, 0.10f)

    val secH = (hsl.h + 15f) % 360f
    val secondary = hslToColor(secH, 0.40f, 0.76f)
    val secondaryContainer = hslToColor(secH, 0.30f, 0.22f)
    val onSecondaryContainer = hslToColor(secH, 0.30f, 0.88f)
    val onSecondary = hslToColor(secH, 0.30f, 0.12f)

    val terH = (hsl.h + 60f) % 360f
    val tertiary = hslToColor(terH, 0.40f, 0.80f)
    val tertiaryContainer = hslToColor(terH, 0.30f, 0.22f)
    val onTertiaryContainer = hslToColor(terH, 0.30f, 0.88f)
    val onTertiary = hslToColor(terH, 0.30f, 0.12f)

    return darkColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        secondary = secondary,
        onSecondary = onSecondary,
        secondaryContainer = secondaryContainer,
        onSecondaryContainer = onSecondaryContainer,
        tertiary = tertiary,
        onTertiary = onTertiary,
        tertiaryContainer = tertiaryContainer,
        onTertiaryContainer = onTertiaryContainer,
        surfaceTint = primary
    )
}

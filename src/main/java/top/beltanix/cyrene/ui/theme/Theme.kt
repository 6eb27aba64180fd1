package top.beltanix.cyrene.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * App theme: the preset named by themePrefs (unknown keys fall back to the default preset), or the
 * system's dynamic colours when monet is set and the platform has them.
 */
@Composable
fun CyreneTheme(
    isDark: Boolean,
    themePrefs: String,
    monet: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = if (monet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        if (isDark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        val preset = getPreset(themePrefs)
        if (isDark) buildDarkScheme(preset.darkPrimary) else buildLightScheme(preset.lightPrimary)
    }
    MaterialTheme(colorScheme = colorScheme, shapes = CyreneShapes, content = content)
}

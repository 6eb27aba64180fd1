/*
 * Shows a compact row with a small dot and a label for the current CyreneStatus. StatusIndicator
 * picks the dot colour and text with a when over the four status cases. THINKING and SPEAKING use
 * PulsingDot, whose opacity animates, while ONLINE and OFFLINE draw a static circle icon. Both
 * kinds of dot are 8 dp, so the label stays in place when the status changes.
 */
package top.beltanix.cyrene.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun StatusIndicator(
    status: CyreneStatus,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each status has its own dot colour and label. A new CyreneStatus value needs its own
        // branch here before it shows anything.
        when (status) {
            CyreneStatus.ONLINE -> {
                // A null content description marks the dot as decorative for accessibility, and
                // the Text next to it carries the meaning.
                Icon(Icons.Filled.Circle, null, Modifier.size(8.dp), tint = Color(0xFF4CAF50))
                Text("昔涟", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelLarge)
            }
            CyreneStatus.THINKING -> {
                PulsingDot(Color(0xFFFFA726))
                Text("思考中…", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelLarge)
            }
            CyreneStatus.SPEAKING -> {
                PulsingDot(Color(0xFF42A5F5))
                Text("正在说话…", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelLarge)
            }
            CyreneStatus.OFFLINE -> {
                Icon(Icons.Filled.Circle, null, Modifier.size(8.dp), tint = Color(0xFF9E9E9E))
                Text("昔涟 · 离线", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

@Composable
private fun PulsingDot(color: Color) {
    // Each when branch calls PulsingDot separately, so moving between THINKING and SPEAKING starts
    // the pulse again from 0.3.
    val infiniteTransition = rememberInfiniteTransition("pulse")
    // Opacity goes from 0.3 to 1 in 600 ms and then reverses, so one full pulse takes 1200 ms and
    // the dot never disappears.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(600),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_alpha"
    )
    // The alpha modifier comes before background, so the faded opacity applies to the circle fill
    // drawn after it.
    Box(
        modifier = Modifier
            .size(8.dp)
            .alpha(alpha)
            .background(color, CircleShape)
    )
}

/*
 * Wraps the given content in MaterialTheme with its default colors, typography and shapes.
 */
package today.notfeelingit.lcdpet.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun LCDPetTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}

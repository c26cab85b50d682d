/*
 * When enabled, calls onPress, waits until the press ends or is cancelled, then calls onRelease in
 * both cases; when disabled, calls neither.
 */
package today.notfeelingit.lcdpet

import androidx.compose.foundation.gestures.PressGestureScope

internal suspend fun pressAndHold(
    scope: PressGestureScope,
    enabled: Boolean,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    if (!enabled) return
    onPress()
    try {
        scope.tryAwaitRelease()
    } finally {
        onRelease()
    }
}

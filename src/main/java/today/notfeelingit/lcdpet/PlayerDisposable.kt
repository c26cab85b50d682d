/*
 * Disposal result for Compose that stops and releases the shared MediaPlayer, then clears the
 * reference so any later dispose call skips it.
 */
package today.notfeelingit.lcdpet

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

class PlayerDisposable(
    private val player: Ref.ObjectRef<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        player.element?.stop()
        player.element?.release()
        player.element = null
    }
}

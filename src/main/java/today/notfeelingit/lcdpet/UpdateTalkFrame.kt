/*
 * Applies one microphone reading to the talk screen. When the guard passes, it stores the level
 * and then picks the matching frame text. Otherwise it leaves both states untouched, so a stale
 * reading changes nothing.
 */
package today.notfeelingit.lcdpet

import android.media.AudioRecord

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * It is marked suspend so a recorder-reading coroutine can call it, but the body itself never
 * suspends.
 */
internal suspend fun updateTalkFrame(
    recorder: AudioRecord,
    level: Int,
    isTalking: MutableState<Boolean>,
    microphoneRecorder: MutableState<AudioRecord?>,
    microphoneLevel: MutableIntState,
    frame: MutableState<String?>
) {
    // Updates apply only while talking and when this exact recorder instance is still the current
    // one, so levels from a replaced recorder are dropped.
    if (isTalking.value && microphoneRecorder.value === recorder) {
        microphoneLevel.intValue = level
        // Levels 1 to 3 add that many parentheses. Any other level, including 0, shows the bare
        // frame.
        frame.value =
            when (level) {
                1 -> "¢==-)"
                2 -> "¢==-))"
                3 -> "¢==-)))"
                else -> "¢==-"
            }
    }
}

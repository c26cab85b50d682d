package today.notfeelingit.lcdpet

import android.media.AudioRecord

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun greetingBeginTalk(
    recorder: AudioRecord,
    level: Int,
    isTalkingDelegate: MutableState<Boolean>,
    microphoneRecorderDelegate: MutableState<AudioRecord?>,
    microphoneLevelDelegate: MutableIntState,
    frameDelegate: MutableState<String?>
) {
    // Updates apply only while talking and when this exact recorder instance is still the current
    // one, so levels from a replaced recorder are dropped.
    if (isTalkingDelegate.value && microphoneRecorderDelegate.value === recorder) {
        microphoneLevelDelegate.intValue = level
        // Levels 1 to 3 add that many parentheses. Any other level, including 0, shows the bare
        // frame.
        frameDelegate.value =
            when (level) {
                1 -> "¢==-)"
                2 -> "¢==-))"
                3 -> "¢==-)))"
                else -> "¢==-"
            }
    }
}

/*
 * Reads microphone samples while the recorder stays in the recording state, reduces each chunk to
 * its peak absolute amplitude, maps that peak to a level from 0 to 3, and passes the level to
 * updateTalkFrame along with the shared states.
 */
package today.notfeelingit.lcdpet

import android.media.AudioRecord
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

internal suspend fun beginTalkLoop(
    bufferSize: Int,
    recorder: AudioRecord,
    isTalking: MutableState<Boolean>,
    microphoneRecorder: MutableState<AudioRecord?>,
    microphoneLevel: MutableIntState,
    frame: MutableState<String?>,
) {
    val buffer = ShortArray(bufferSize)
    // The loop ends only when recording is stopped elsewhere; a read returning zero or a negative
    // error code skips that chunk without leaving the loop.
    while (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
        val readCount = recorder.read(buffer, 0, buffer.size)
        if (readCount > 0) {
            var maxNoise = 0
            for (index in 0 until readCount) {
                // Converting to Int before abs lets -32768 become 32768 instead of staying
                // negative.
                maxNoise = maxOf(maxNoise, abs(buffer[index].toInt()))
            }
            // Map the peak amplitude of this chunk to a talk frame level
            val nextFrame =
                    when {
                        // Thresholds are tested highest first, so a peak of 6,000 gives level 2
                        // and a peak of 1,000 gives level 0.
                        maxNoise >= 12_000 -> 3
                        maxNoise >= 5_000 -> 2
                        maxNoise >= 1_500 -> 1
                        else -> 0
                    }
            // updateTalkFrame runs on the main dispatcher, while the blocking reads stay on the
            // caller's context.
            withContext(Dispatchers.Main) {
                updateTalkFrame(
                        level = nextFrame,
                        recorder = recorder,
                        isTalking = isTalking,
                        microphoneRecorder = microphoneRecorder,
                        microphoneLevel = microphoneLevel,
                        frame = frame,
                )
            }
        }
    }
}

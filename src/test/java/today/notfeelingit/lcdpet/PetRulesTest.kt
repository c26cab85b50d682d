/*
 * Checks pet rules below the UI. The save collector is tested for clamping, template defaults and
 * offline energy drain. The care journal encoding is tested for a round trip. The talk loop is
 * tested for its peak-to-level mapping, along with the stale-recorder guard in updateTalkFrame and
 * double disposal of a player. Loaded feeds a flow of saves into a GreetingSaveCollector and keeps
 * the states the tests read. The microphone and media player are faked through Robolectric
 * shadows.
 */
package today.notfeelingit.lcdpet

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PetRulesTest {
    /** The states of one Greeting that the collector fills. */
    private class Loaded {
        /**
         * Only the states that tests read are kept as fields. The collector gets fresh throwaway
         * states for all the others.
         */
        val saveLoaded = mutableStateOf(false)
        val energy = mutableIntStateOf(0)
        val tradeInProgress = mutableIntStateOf(0)
        val petName = mutableStateOf("")
        val pendingPetName = mutableStateOf("")
        val petTemplateId = mutableStateOf("")
        val pendingPetTemplateId = mutableStateOf("")
        val isSleeping = mutableStateOf(false)
        val sleepMode = mutableStateOf("")
        val autoSleepStartedAtMs = mutableStateOf(0L)
        val restoredAutoSleep = mutableStateOf(false)

        /**
         * The trade cap is 10 blocks and the offline drain tick is TICK. runBlocking returns only
         * after the whole flow has been collected, so every state is final when load returns.
         */
        fun load(vararg saves: LCDPetRecordSave) = runBlocking {
            flowOf(*saves).collect(
                GreetingSaveCollector(
                    tradeInProgressBlocks = 10, offlineOutsideEnergyDrainTickMs = TICK,
                    saveLoadedDelegate = saveLoaded, bondDelegate = mutableIntStateOf(0),
                    petAgeDaysDelegate = mutableIntStateOf(0), careScoreDelegate = mutableIntStateOf(0),
                    neglectScoreDelegate = mutableIntStateOf(0), hungerDelegate = mutableIntStateOf(0),
                    healthDelegate = mutableIntStateOf(0), happinessDelegate = mutableIntStateOf(0),
                    energyDelegate = energy, dirtinessDelegate = mutableIntStateOf(0),
                    pottyDelegate = mutableIntStateOf(0), boredomDelegate = mutableIntStateOf(0),
                    locationDelegate = mutableStateOf(""), weatherDelegate = mutableStateOf(""),
                    statusDelegate = mutableStateOf(""), weakCauseDelegate = mutableStateOf(""),
                    pottyStainDelegate = mutableStateOf(""), happyOutsideTripDelegate = mutableStateOf(false),
                    isTradingInPetDelegate = mutableStateOf(false), isFindingNewPetDelegate = mutableStateOf(false),
                    tradeInProgressDelegate = tradeInProgress, tradeInStartedAtMsDelegate = mutableStateOf(0L),
                    currentWantDelegate = mutableStateOf(""), petNameDelegate = petName,
                    pendingPetNameDelegate = pendingPetName, petTemplateIdDelegate = petTemplateId,
                    pendingPetTemplateIdDelegate = pendingPetTemplateId, isSleepingDelegate = isSleeping,
                    sleepModeDelegate = sleepMode, roughWakeAlertDelegate = mutableStateOf(false),
                    autoSleepStartedAtMsDelegate = autoSleepStartedAtMs,
                    careJournalEntriesDelegate = mutableStateOf(emptyList()),
                    autoSleepWakeAllowedDelegate = mutableStateOf(true),
                    restoredAutoSleepDelegate = restoredAutoSleep, tradeInConfirmDelegate = mutableStateOf(true),
                )
            )
        }
    }

    @Test
    fun collectorAppliesOnlyTheFirstSaveClampedAndWithATemplate() {
        val loaded = Loaded()
        loaded.load(
            LCDPetRecordSave(tradeInProgress = 42, petName = "Bo", petTemplateId = " "),
            LCDPetRecordSave(petName = "Later"),
        )
        assertTrue(loaded.saveLoaded.value)
        assertEquals(10, loaded.tradeInProgress.intValue)
        assertEquals("Bo", loaded.pendingPetName.value)
        assertEquals("classic", loaded.petTemplateId.value)
        assertEquals("classic", loaded.pendingPetTemplateId.value)
        assertEquals(0, Loaded().apply { load(LCDPetRecordSave(tradeInProgress = -3)) }.tradeInProgress.intValue)
    }

    @Test
    fun anAwakePetLeftOutsideLosesAnEnergyForEachWholeTick() {
        val loaded = Loaded()
        // 4.5 ticks away is 4 whole ticks, so energy goes 10 − 4 = 6 and the half tick is dropped.
        loaded.load(outside(energy = 10, awayMs = 4 * TICK + TICK / 2))
        assertEquals(6, loaded.energy.intValue)
        assertFalse(loaded.isSleeping.value)
        assertFalse(loaded.restoredAutoSleep.value)
    }

    @Test
    fun aPetThatRunsOutOfEnergyOutsideSleepsFromWhenItRanOut() {
        val loaded = Loaded()
        // Energy 3 runs out after 3 of the 10 ticks away. Auto sleep should therefore start at
        // lastSavedAtMs + 3 × TICK, not at load time.
        val save = outside(energy = 3, awayMs = 10 * TICK)
        loaded.load(save)
        assertEquals(0, loaded.energy.intValue)
        assertTrue(loaded.isSleeping.value)
        assertEquals("Auto", loaded.sleepMode.value)
        assertEquals(save.lastSavedAtMs + 3 * TICK, loaded.autoSleepStartedAtMs.value)
        assertTrue(loaded.restoredAutoSleep.value)
    }

    @Test
    fun theJournalSurvivesItsStoredFormAndAnEmptyOneHoldsNothing() {
        // The text holds quotes, a comma and a newline, and one entry has a null field, to check
        // that encoding escapes them and keeps nulls.
        val entries = listOf(
            CareJournalEntry("food", "fed \"twice\", then\nnapped", true, null, 1_700_000_000_000L),
            CareJournalEntry("play", "ball", false, 2_500L, 5L),
        )
        assertEquals(entries, decodeCareJournalEntries(encodeCareJournalEntries(entries)))
        // An empty stored string decodes to an empty list.
        assertEquals(emptyList<CareJournalEntry>(), decodeCareJournalEntries(""))
    }

    @Test
    fun theTalkLoopMapsEachChunksPeakAndSkipsEmptyOrFailedReads() {
        // Peaks of successive chunks; after them a read of nothing and a failed read change nothing.
        val peaks = listOf(1_499, 1_500, 4_999, 5_000, 11_999, 12_000, -32_768)
        val levelsSeen = mutableListOf<Int>()
        val microphoneLevel = mutableIntStateOf(-1)
        lateinit var recorder: AudioRecord
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    // Each read sees the level that the chunk before it set.
                    levelsSeen += microphoneLevel.intValue
                    val peak = peaks.getOrNull(levelsSeen.size - 1)
                    return when {
                        peak != null -> size.also {
                            // Zeroing the chunk keeps an earlier peak from carrying over. Placing
                            // the peak at offset + 1 means the loop must scan past the first
                            // sample to find it.
                            audioData.fill(0, offset, offset + size)
                            audioData[offset + 1] = peak.toShort()
                        }
                        // The eighth read returns 0 samples and the ninth returns an error, and
                        // the level must stay at 3 through both.
                        levelsSeen.size == peaks.size + 1 -> 0
                        levelsSeen.size == peaks.size + 2 -> AudioRecord.ERROR_INVALID_OPERATION
                        else -> 0.also { recorder.stop() }
                    }
                }
            }
        }
        recorder = AudioRecord(MediaRecorder.AudioSource.MIC, 44_100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 64)
        recorder.startRecording()
        val frame = mutableStateOf<String?>(null)
        // The loop runs on IO so that the test thread stays free to drive the main looper.
        val loop = CoroutineScope(Dispatchers.IO).launch {
            beginTalkLoop(64, recorder, mutableStateOf(true), mutableStateOf(recorder), microphoneLevel, frame)
        }
        // The main looper is idled until the loop job ends, so work that the loop posts there can
        // run.
        while (loop.isActive) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(-1, 0, 1, 1, 2, 2, 3, 3, 3, 3), levelsSeen)
        assertEquals("¢==-)))", frame.value)
    }

    @Test
    fun aLevelFromARecorderThatIsNoLongerCurrentIsDropped() {
        // Each call makes a new instance, so the recorder passed in is never the one held as
        // current.
        fun recorder() = AudioRecord(MediaRecorder.AudioSource.MIC, 44_100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 64)
        val level = mutableIntStateOf(0)
        val frame = mutableStateOf<String?>(null)
        // Level 3 would set the level and the frame, but the identity check fails, so both keep
        // their starting values.
        runBlocking { updateTalkFrame(recorder(), 3, mutableStateOf(true), mutableStateOf(recorder()), level, frame) }
        assertEquals(0, level.intValue)
        assertNull(frame.value)
    }

    @Test
    fun disposingThePlayerTwiceReleasesItOnce() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // The player sits in a shared ref so that PlayerDisposable can release it and clear the
        // ref.
        val player = Ref.ObjectRef<MediaPlayer?>()
        player.element = MediaPlayer.create(ApplicationProvider.getApplicationContext(), R.raw.tv_off).apply { start() }
        val shadow = shadowOf(player.element)
        val disposable = PlayerDisposable(player)
        disposable.dispose()
        // The second dispose finds the ref already null. The player ends up released once, in
        // state END.
        disposable.dispose()
        assertNull(player.element)
        assertEquals(ShadowMediaPlayer.State.END, shadow.state)
    }

    /**
     * The save says the pet is outside and was last saved awayMs before now, which is what drives
     * offline drain.
     */
    private fun outside(energy: Int, awayMs: Long) = LCDPetRecordSave(
        energy = energy,
        location = "Outside",
        lastSavedAtMs = System.currentTimeMillis() - awayMs,
    )

    private companion object {
        // One offline drain tick is one minute.
        const val TICK = 60_000L
    }
}

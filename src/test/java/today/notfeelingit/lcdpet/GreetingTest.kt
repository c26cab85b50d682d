/*
 * Runs the whole activity under Robolectric and drives the Compose UI through the visible
 * behaviour of the pet. The visible behaviour covered is first start, restoring and storing a
 * save, holding Talk with and without microphone permission, the TV screen and the grass slide.
 * Each test starts from an empty data store. The media player and microphone are faked so that
 * created players can be inspected and every recorded chunk has the same peak. The tests find text
 * by polling the semantics tree, then scroll to it, then act on it.
 */
package today.notfeelingit.lcdpet

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class GreetingTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        // Clearing the store before each launch means a test only sees the values it writes
        // itself.
        runBlocking { app.lcdPetDataStore.edit { it.clear() } }
        // Every fake player reports a 500 ms duration and no preparation delay, so creating a
        // player from any raw resource succeeds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // Each created player is collected so that player() can look it up later by resource id.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Every microphone chunk peaks at 6000.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    // Only the first sample carries the peak, and reporting the full size makes
                    // the read look complete.
                    audioData[offset] = 6000
                    return size
                }
            }
        }
    }

    private fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Polls for up to five seconds until a matching node exists, then scrolls it into view and
     * returns it. Callers can therefore click or touch text that starts below the fold.
     */
    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        composeRule.waitUntil(5_000) {
            composeRule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }
        return composeRule.onNode(hasText(text, substring)).performScrollTo()
    }

    /**
     * Picks the most recently created player for the resource. last throws when none exists, so a
     * bare call also asserts that the player was created.
     */
    private fun player(resId: Int) = players.last { it.sourceResId == resId }

    @Test
    fun startShowsAFreshPetAndCreatesTheAlertChannel() {
        start()
        // These are the values a pet shows when the store holds nothing.
        for (text in listOf("LCDPet", "Health: 10", "Hunger: 5", "Status: Nervous", "Inside", "Sunny", "Awake")) {
            waitFor(text)
        }
        // The !! fails the test outright if the notification service is missing.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("lcdpet_alerts")
        assertEquals("LCDPet Alerts", channel.name)
        assertEquals("Pet care reminders and LCDPet status alerts.", channel.description)
    }

    @Test
    fun aStoredPetIsShownAfterStart() {
        runBlocking {
            // Every field is given explicitly, so each expected text below comes from the save and
            // not from a default.
            app.saveLCDPetStats(
                bond = 4, petAgeDays = 3, careScore = 2, neglectScore = 1, hunger = 2, health = 7,
                happiness = 9, energy = 6, dirtiness = 1, potty = 2, boredom = 3, location = "Outside",
                weather = "Cloudy", status = "Happy", weakCause = "", pottyStain = "",
                happyOutsideTrip = false, isTradingInPet = false, isFindingNewPet = false,
                tradeInProgress = 0, currentWant = "", petName = "Bo", isSleeping = true,
                sleepMode = "Manual", roughWakeAlert = false, autoSleepStartedAtMs = 0L,
            )
        }
        start()
        for (text in listOf("Pet: Bo", "Status: Happy", "Health: 7", "Happiness: 9", "Outside", "Cloudy", "Asleep (Manual)")) {
            waitFor(text)
        }
    }

    @Test
    fun stoppingStoresThePetAsleepInAutoModeWithItsJournal() {
        // The journal is stored in its encoded form and must come back byte-for-byte equal in the
        // saved record.
        val journal = encodeCareJournalEntries(listOf(CareJournalEntry("food", "fed", true, null, 5L)))
        runBlocking {
            app.lcdPetDataStore.edit {
                it[LCDPetSaveKeys.PET_NAME] = "Bo"
                it[LCDPetSaveKeys.HEALTH] = 6
                it[LCDPetSaveKeys.CARE_JOURNAL] = journal
            }
        }
        val scenario = start()
        waitFor("Pet: Bo")
        // Moving the activity to CREATED stops it, and stopping is what should write the record
        // with the pet asleep.
        scenario.moveToState(Lifecycle.State.CREATED)
        // The save happens asynchronously, so the test polls the stored flow until it reports
        // sleeping before it reads the rest.
        composeRule.waitUntil(5_000) { runBlocking { app.lcdPetRecordSaveFlow.first().isSleeping } }
        val stored = runBlocking { app.lcdPetRecordSaveFlow.first() }
        assertEquals("Auto", stored.sleepMode)
        assertEquals(6, stored.health)
        assertEquals("Bo", stored.petName)
        assertEquals(journal, stored.careJournalRaw)
    }

    @Test
    fun holdingTalkShowsTheFrameOfTheMicrophoneLevel() {
        // With the permission granted the recorder can run. The fake chunk peak of 6000 falls in
        // the 5000–11999 band, which gives level 2 and two parentheses.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start()
        val talk = waitFor("Talk")
        talk.performTouchInput { down(center) }
        waitFor("¢==-))")
        // After release the talk frame must be gone entirely, not just reset to the bare frame.
        talk.performTouchInput { up() }
        composeRule.waitForIdle()
        composeRule.onNodeWithText("¢==-", substring = true).assertDoesNotExist()
    }

    @Test
    fun talkingWithoutThePermissionAsksForItAndRecordsNothing() {
        val scenario = start()
        val talk = waitFor("Talk")
        talk.performTouchInput { down(center) }
        composeRule.waitForIdle()
        // Without the permission no frame appears while Talk is held.
        composeRule.onNodeWithText("¢==-", substring = true).assertDoesNotExist()
        talk.performTouchInput { up() }
        // The activity must have asked for exactly the microphone permission and nothing else.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        }
    }

    @Test
    fun watchTvShowsTheForecastSwitchesChannelsAndPowersOffAndOn() {
        // The stored weather is Rain, and the forecast on channel 1 is expected to show it in
        // capitals.
        runBlocking { app.lcdPetDataStore.edit { it[LCDPetSaveKeys.WEATHER] = "Rain" } }
        start()
        waitFor("Rain")
        waitFor("Watch TV").performClick()
        waitFor("RAINING", substring = true)
        val jazz = player(R.raw.weather_channel_jazz)
        assertTrue(jazz.isReallyPlaying)

        // Switching to channel 2 must end the jazz player and start the static player.
        waitFor("2").performClick()
        waitFor("NO SIGNAL", substring = true)
        assertEquals(ShadowMediaPlayer.State.END, jazz.state)
        assertTrue(player(R.raw.tv_static_light).isReallyPlaying)

        waitFor("Θ").performClick()
        // The test clock is advanced by 500 ms, the same length every fake player reports, before
        // the screen is checked as blank.
        composeRule.mainClock.advanceTimeBy(500)
        composeRule.onNodeWithText("NO SIGNAL", substring = true).assertDoesNotExist()
        assertEquals(ShadowMediaPlayer.State.END, player(R.raw.tv_static_light).state)
        // Turning the TV off must have created a player for the power-off sound.
        player(R.raw.tv_off)

        // Powering back on returns to the channel that was showing, which is no signal.
        waitFor("Θ").performClick()
        waitFor("NO SIGNAL", substring = true)
        waitFor("Done").performClick()
        waitFor("Watch TV")
    }

    @Test
    fun slidingThroughTheGrassLowersBoredomToZeroAtMost() {
        runBlocking { app.lcdPetDataStore.edit { it[LCDPetSaveKeys.BOREDOM] = 3 } }
        start()
        waitFor("Boredom: 3")
        waitFor("Touch grass").performClick()
        // Swiping right across the grass must bring boredom from 3 down to 0 and no lower.
        waitFor("|||", substring = true).performTouchInput { swipeRight() }
        waitFor("Boredom: 0")
        waitFor("Done").performClick()
        waitFor("Touch grass")
    }
}

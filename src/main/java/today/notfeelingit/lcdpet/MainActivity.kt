/*
 * Shows and runs the pet screen. The activity creates a notification channel and sets Compose
 * content, and Greeting keeps each pet field as remembered Compose state seeded from a default
 * LCDPetRecordSave. A LaunchedEffect collects the saved-record flow with a GreetingSaveCollector
 * that receives those state holders. A lifecycle observer passes them to greetingSaveStats on
 * ON_STOP, but only while saveLoaded is true. Below the stats in rows of three sit a
 * press-and-hold Talk button that records from the microphone while held, and a switch between two
 * downtime panels.
 */
package today.notfeelingit.lcdpet

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The single activity creates the alert channel before any UI is set.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // It is called on every onCreate, which Android allows: a channel whose id already exists
        // is not created again, and a user's change to its importance stays in place.
        createLCDPetNotificationChannel()

        setContent {
            App()
        }
    }

    private fun createLCDPetNotificationChannel() {
        // Notifications are posted to this channel by naming the id string "lcdpet_alerts".
        val channel = NotificationChannel(
            "lcdpet_alerts",
            "LCDPet Alerts",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Pet care reminders and LCDPet status alerts."
        }

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}

/**
 * The pet's progress bar for a trade-in has this many blocks.
 */
private const val TRADE_IN_PROGRESS_BLOCKS = 10

/**
 * An awake pet left outside loses one energy for each whole minute the app was closed.
 */
private const val OFFLINE_OUTSIDE_ENERGY_DRAIN_TICK_MS = 60_000L

/**
 * The same rate must go to both getMinBufferSize and the AudioRecord constructor so the buffer
 * size matches the stream.
 */
private const val MICROPHONE_SAMPLE_RATE = 44_100

/**
 * Content root set by onCreate; it only calls themedApp.
 */
@Composable
fun App() {
    ComposableSingletonsMainActivityKt.themedApp()
}

/**
 * Holds the pet's state for as long as it stays in the composition, loads it from the save, writes
 * it back when the app stops, and draws the screen.
 */
@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // A default record, remembered so it is built once. Every state below starts from its values,
    // so the screen shows defaults until the save loads.
    val fresh = remember { LCDPetRecordSave() }
    val saveLoaded = remember { mutableStateOf(false) }
    val bond = remember { mutableIntStateOf(fresh.bond) }
    val petAgeDays = remember { mutableIntStateOf(fresh.petAgeDays) }
    val careScore = remember { mutableIntStateOf(fresh.careScore) }
    val neglectScore = remember { mutableIntStateOf(fresh.neglectScore) }
    val hunger = remember { mutableIntStateOf(fresh.hunger) }
    val health = remember { mutableIntStateOf(fresh.health) }
    val happiness = remember { mutableIntStateOf(fresh.happiness) }
    val energy = remember { mutableIntStateOf(fresh.energy) }
    val dirtiness = remember { mutableIntStateOf(fresh.dirtiness) }
    val potty = remember { mutableIntStateOf(fresh.potty) }
    val boredom = remember { mutableIntStateOf(fresh.boredom) }
    val location = remember { mutableStateOf(fresh.location) }
    val weather = remember { mutableStateOf(fresh.weather) }
    val status = remember { mutableStateOf(fresh.status) }
    val weakCause = remember { mutableStateOf(fresh.weakCause) }
    val pottyStain = remember { mutableStateOf(fresh.pottyStain) }
    val happyOutsideTrip = remember { mutableStateOf(fresh.happyOutsideTrip) }
    val isTradingInPet = remember { mutableStateOf(fresh.isTradingInPet) }
    val isFindingNewPet = remember { mutableStateOf(fresh.isFindingNewPet) }
    val tradeInProgress = remember { mutableIntStateOf(fresh.tradeInProgress) }
    val tradeInStartedAtMs = remember { mutableStateOf(fresh.tradeInStartedAtMs) }
    val currentWant = remember { mutableStateOf(fresh.currentWant) }
    val petName = remember { mutableStateOf(fresh.petName) }
    // The pending name starts equal to the pet's name and is given to the collector separately
    // from petName.
    val pendingPetName = remember { mutableStateOf(fresh.petName) }
    val petTemplateId = remember { mutableStateOf(fresh.petTemplateId) }
    val pendingPetTemplateId = remember { mutableStateOf(fresh.petTemplateId) }
    val isSleeping = remember { mutableStateOf(fresh.isSleeping) }
    val sleepMode = remember { mutableStateOf(fresh.sleepMode) }
    val roughWakeAlert = remember { mutableStateOf(fresh.roughWakeAlert) }
    val autoSleepStartedAtMs = remember { mutableStateOf(fresh.autoSleepStartedAtMs) }
    // The journal starts empty instead of from the default record.
    val careJournalEntries = remember { mutableStateOf(emptyList<CareJournalEntry>()) }
    // These three flags are not in the save keys. They start false, go to the collector, and are
    // not passed to the ON_STOP save.
    val autoSleepWakeAllowed = remember { mutableStateOf(false) }
    val restoredAutoSleep = remember { mutableStateOf(false) }
    val tradeInConfirm = remember { mutableStateOf(false) }
    val isTalking = remember { mutableStateOf(false) }
    // Holds the recorder that is running, so the release handler can stop it after the press
    // handler has returned.
    val microphoneRecorder = remember { mutableStateOf<AudioRecord?>(null) }
    val microphoneLevel = remember { mutableIntStateOf(0) }
    // A null frame hides the frame text, which is why release sets it back to null.
    val frame = remember { mutableStateOf<String?>(null) }
    // The downtime mode chooses which panel is drawn below the Talk button.
    val downtimeMode = remember { mutableStateOf(DowntimeMode.None) }
    // Being remembered here, the channel survives leaving and re-entering Watch TV, so the last
    // chosen channel is shown again.
    val tvChannel = remember { mutableStateOf(TvChannel.Weather) }

    // With a Unit key the collection starts once, suspends here while Greeting stays composed, and
    // is cancelled when it leaves. The trade-in block count and offline drain tick are handed to
    // the collector with every state holder.
    LaunchedEffect(Unit) {
        context.lcdPetRecordSaveFlow.collect(
            GreetingSaveCollector(
                tradeInProgressBlocks = TRADE_IN_PROGRESS_BLOCKS,
                offlineOutsideEnergyDrainTickMs = OFFLINE_OUTSIDE_ENERGY_DRAIN_TICK_MS,
                saveLoadedDelegate = saveLoaded,
                bondDelegate = bond,
                petAgeDaysDelegate = petAgeDays,
                careScoreDelegate = careScore,
                neglectScoreDelegate = neglectScore,
                hungerDelegate = hunger,
                healthDelegate = health,
                happinessDelegate = happiness,
                energyDelegate = energy,
                dirtinessDelegate = dirtiness,
                pottyDelegate = potty,
                boredomDelegate = boredom,
                locationDelegate = location,
                weatherDelegate = weather,
                statusDelegate = status,
                weakCauseDelegate = weakCause,
                pottyStainDelegate = pottyStain,
                happyOutsideTripDelegate = happyOutsideTrip,
                isTradingInPetDelegate = isTradingInPet,
                isFindingNewPetDelegate = isFindingNewPet,
                tradeInProgressDelegate = tradeInProgress,
                tradeInStartedAtMsDelegate = tradeInStartedAtMs,
                currentWantDelegate = currentWant,
                petNameDelegate = petName,
                pendingPetNameDelegate = pendingPetName,
                petTemplateIdDelegate = petTemplateId,
                pendingPetTemplateIdDelegate = pendingPetTemplateId,
                isSleepingDelegate = isSleeping,
                sleepModeDelegate = sleepMode,
                roughWakeAlertDelegate = roughWakeAlert,
                autoSleepStartedAtMsDelegate = autoSleepStartedAtMs,
                careJournalEntriesDelegate = careJournalEntries,
                autoSleepWakeAllowedDelegate = autoSleepWakeAllowed,
                restoredAutoSleepDelegate = restoredAutoSleep,
                tradeInConfirmDelegate = tradeInConfirm,
            )
        )
    }

    // Keyed on lifecycleOwner, the effect is disposed and run again if the owner changes, so only
    // one observer is attached at a time.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            // Before the save has loaded the state holds defaults, which must not replace the
            // stored pet.
            if (event == Lifecycle.Event.ON_STOP && saveLoaded.value) {
                // The save runs in the remembered scope, not inside the observer callback, because
                // greetingSaveStats is called as a coroutine. That scope is cancelled if Greeting
                // leaves the composition.
                scope.launch {
                    // Holders are passed, not values, so the save sees whatever the states hold
                    // when it reads them.
                    greetingSaveStats(
                        context = context,
                        bondDelegate = bond,
                        petAgeDaysDelegate = petAgeDays,
                        careScoreDelegate = careScore,
                        neglectScoreDelegate = neglectScore,
                        hungerDelegate = hunger,
                        healthDelegate = health,
                        happinessDelegate = happiness,
                        energyDelegate = energy,
                        dirtinessDelegate = dirtiness,
                        pottyDelegate = potty,
                        boredomDelegate = boredom,
                        locationDelegate = location,
                        weatherDelegate = weather,
                        statusDelegate = status,
                        weakCauseDelegate = weakCause,
                        pottyStainDelegate = pottyStain,
                        happyOutsideTripDelegate = happyOutsideTrip,
                        isTradingInPetDelegate = isTradingInPet,
                        isFindingNewPetDelegate = isFindingNewPet,
                        tradeInProgressDelegate = tradeInProgress,
                        tradeInStartedAtMsDelegate = tradeInStartedAtMs,
                        currentWantDelegate = currentWant,
                        petNameDelegate = petName,
                        petTemplateIdDelegate = petTemplateId,
                        roughWakeAlertDelegate = roughWakeAlert,
                        autoSleepStartedAtMsDelegate = autoSleepStartedAtMs,
                        careJournalEntriesDelegate = careJournalEntries,
                    )
                }
            }
        }
        // The observer starts receiving events once it is added here.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's dispose result, which Compose runs when lifecycleOwner changes
        // or Greeting leaves the composition.
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }

    // The permission result is ignored: after granting, the user must press Talk again, because
    // the grant is checked at the start of each press.
    val microphonePermissionRequest =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // One colour is shared by every text, border and button on the screen.
    val lcdDark = Color(0xFF2E7D32)
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(text = name, color = lcdDark, fontWeight = FontWeight.Bold)
        Text(text = "Pet: ${petName.value}", color = lcdDark)
        Text(text = "Status: ${status.value}", color = lcdDark)
        // Thirteen labels chunked by three give rows of 3, 3, 3, 3 and 1. Care, Neglect and
        // location share the fourth row, and weather stands alone in the fifth.
        listOf(
            "Health: ${health.intValue}",
            "Hunger: ${hunger.intValue}",
            "Happiness: ${happiness.intValue}",
            "Energy: ${energy.intValue}",
            "Dirtiness: ${dirtiness.intValue}",
            "Potty: ${potty.intValue}",
            "Boredom: ${boredom.intValue}",
            "Bond: ${bond.intValue}",
            "Age: ${petAgeDays.intValue} days",
            "Care: ${careScore.intValue}",
            "Neglect: ${neglectScore.intValue}",
            location.value,
            weather.value,
        ).chunked(3).forEach { row ->
            Row {
                // With weight 1f each label takes an equal share of its row, so the lone weather
                // label fills the full width.
                row.forEach { stat -> Text(text = stat, color = lcdDark, modifier = Modifier.weight(1f)) }
            }
        }
        // The sleep mode is shown only while asleep.
        Text(
            text = if (isSleeping.value) "Asleep (${sleepMode.value})" else "Awake",
            color = lcdDark,
        )
        // The frame line appears only while a frame is set.
        frame.value?.let { Text(text = it, color = lcdDark) }
        LcdButton(
            text = "Talk",
            lcdDark = lcdDark,
            modifier = Modifier.pointerInput(Unit) {
                // Permission is checked on every press. If it is missing, the request is launched
                // and pressAndHold gets enabled set to false for that press.
                detectTapGestures(
                    onPress = {
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        if (!granted) {
                            // This fires again on each press until permission is granted.
                            microphonePermissionRequest.launch(Manifest.permission.RECORD_AUDIO)
                        }
                        pressAndHold(
                            scope = this,
                            enabled = granted,
                            onPress = {
                                val bufferSize = AudioRecord.getMinBufferSize(
                                    MICROPHONE_SAMPLE_RATE,
                                    AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                )
                                val recorder = AudioRecord(
                                    MediaRecorder.AudioSource.MIC,
                                    MICROPHONE_SAMPLE_RATE,
                                    AudioFormat.CHANNEL_IN_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    bufferSize,
                                )
                                recorder.startRecording()
                                isTalking.value = true
                                microphoneRecorder.value = recorder
                                scope.launch(Dispatchers.IO) {
                                    // The talk loop runs on Dispatchers.IO, off the main thread.
                                    // It starts only after isTalking is true and the recorder is
                                    // stored, so it sees both from its first pass. It gets the
                                    // same buffer size the recorder was built with.
                                    beginTalkLoop(bufferSize, recorder, isTalking, microphoneRecorder, microphoneLevel, frame)
                                }
                            },
                            onRelease = {
                                val recorder = microphoneRecorder.value
                                isTalking.value = false
                                microphoneRecorder.value = null
                                microphoneLevel.intValue = 0
                                frame.value = null
                                // Stopping the recorder ends the talk loop.
                                recorder?.stop()
                                recorder?.release()
                            },
                        )
                    }
                )
            },
        )
        // Exactly one of the three modes is drawn.
        when (downtimeMode.value) {
            // In None, only the two buttons that enter the other modes appear.
            DowntimeMode.None -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LcdButton(
                    text = "Touch grass",
                    lcdDark = lcdDark,
                    modifier = Modifier.clickable { downtimeMode.value = DowntimeMode.TouchGrass },
                )
                LcdButton(
                    text = "Watch TV",
                    lcdDark = lcdDark,
                    modifier = Modifier.clickable { downtimeMode.value = DowntimeMode.WatchTv },
                )
            }
            // Each grass tap lowers boredom by one with a floor of zero. For example, 2 becomes 1,
            // then 0, then stays 0.
            DowntimeMode.TouchGrass -> TouchGrassActivityScreen(
                lcdDark = lcdDark,
                onGrassTap = { boredom.intValue = (boredom.intValue - 1).coerceAtLeast(0) },
            )
            // The TV panel reads the current weather label and reports the picked channel back
            // into tvChannel.
            DowntimeMode.WatchTv -> WatchTvActivityScreen(
                lcdDark = lcdDark,
                selectedChannel = tvChannel.value,
                weatherLabel = weather.value,
                onChannelSelected = { tvChannel.value = it },
            )
        }
        // Done appears only in a downtime mode and returns the screen to the two entry buttons.
        if (downtimeMode.value != DowntimeMode.None) {
            LcdButton(
                text = "Done",
                lcdDark = lcdDark,
                modifier = Modifier.clickable { downtimeMode.value = DowntimeMode.None },
            )
        }
    }
}

/**
 * The border is drawn first and the caller's modifier comes before the inner padding. That way a
 * click or press handler covers the whole bordered box, padding included.
 */
@Composable
private fun LcdButton(text: String, lcdDark: Color, modifier: Modifier) {
    Text(
        text = text,
        color = lcdDark,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .border(2.dp, lcdDark)
            .then(modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

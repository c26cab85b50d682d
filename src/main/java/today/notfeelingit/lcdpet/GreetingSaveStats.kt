/*
 * Writes the pet's current Compose state to storage through saveLCDPetStats, reading each holder's
 * value at call time and encoding the care journal entries into a raw form. Because it suspends,
 * it must be called from a coroutine.
 */
package today.notfeelingit.lcdpet

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * No sleep-state holders are taken, so the record is always stored as asleep in Auto mode, while
 * autoSleepStartedAtMs is passed through from current state. When GreetingSaveCollector restores
 * such a record, isSleeping is true, so it skips the outside energy drain and sets
 * restoredAutoSleep to true.
 */
internal suspend fun greetingSaveStats(
    context: Context,
    bondDelegate: MutableIntState,
    petAgeDaysDelegate: MutableIntState,
    careScoreDelegate: MutableIntState,
    neglectScoreDelegate: MutableIntState,
    hungerDelegate: MutableIntState,
    healthDelegate: MutableIntState,
    happinessDelegate: MutableIntState,
    energyDelegate: MutableIntState,
    dirtinessDelegate: MutableIntState,
    pottyDelegate: MutableIntState,
    boredomDelegate: MutableIntState,
    locationDelegate: MutableState<String>,
    weatherDelegate: MutableState<String>,
    statusDelegate: MutableState<String>,
    weakCauseDelegate: MutableState<String>,
    pottyStainDelegate: MutableState<String>,
    happyOutsideTripDelegate: MutableState<Boolean>,
    isTradingInPetDelegate: MutableState<Boolean>,
    isFindingNewPetDelegate: MutableState<Boolean>,
    tradeInProgressDelegate: MutableIntState,
    tradeInStartedAtMsDelegate: MutableState<Long>,
    currentWantDelegate: MutableState<String>,
    petNameDelegate: MutableState<String>,
    petTemplateIdDelegate: MutableState<String>,
    roughWakeAlertDelegate: MutableState<Boolean>,
    autoSleepStartedAtMsDelegate: MutableState<Long>,
    careJournalEntriesDelegate: MutableState<List<CareJournalEntry>>
) {
    // All values are read while building the arguments, so holder changes made after this point
    // are not part of this write. The pending name and pending template id are not stored.
    context.saveLCDPetStats(
        bond = bondDelegate.intValue,
        petAgeDays = petAgeDaysDelegate.intValue,
        careScore = careScoreDelegate.intValue,
        neglectScore = neglectScoreDelegate.intValue,
        hunger = hungerDelegate.intValue,
        health = healthDelegate.intValue,
        happiness = happinessDelegate.intValue,
        energy = energyDelegate.intValue,
        dirtiness = dirtinessDelegate.intValue,
        potty = pottyDelegate.intValue,
        boredom = boredomDelegate.intValue,
        location = locationDelegate.value,
        weather = weatherDelegate.value,
        status = statusDelegate.value,
        weakCause = weakCauseDelegate.value,
        pottyStain = pottyStainDelegate.value,
        happyOutsideTrip = happyOutsideTripDelegate.value,
        isTradingInPet = isTradingInPetDelegate.value,
        isFindingNewPet = isFindingNewPetDelegate.value,
        tradeInProgress = tradeInProgressDelegate.intValue,
        tradeInStartedAtMs = tradeInStartedAtMsDelegate.value,
        currentWant = currentWantDelegate.value,
        petName = petNameDelegate.value,
        petTemplateId = petTemplateIdDelegate.value,
        isSleeping = true,
        sleepMode = "Auto",
        roughWakeAlert = roughWakeAlertDelegate.value,
        autoSleepStartedAtMs = autoSleepStartedAtMsDelegate.value,
        careJournalRaw = encodeCareJournalEntries(careJournalEntriesDelegate.value)
    )
}

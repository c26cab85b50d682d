/*
 * Restores a saved pet record into the Compose state holders it was built with, acting as the
 * collector for a flow of LCDPetRecordSave values. Only the first emission is applied: each field
 * is copied, a few are clamped or given a default, and the care journal is decoded from its raw
 * form. It then charges energy for the wall-clock time the pet spent awake outside since the save,
 * which may put it into auto sleep. Finally it raises the loaded flag that blocks later emissions.
 */
package today.notfeelingit.lcdpet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * tradeInProgressBlocks is the upper bound for restored trade-in progress.
 * offlineOutsideEnergyDrainTickMs is the length of wall-clock time that costs one point of energy
 * while outside; it must be nonzero because it is used as a divisor.
 */
internal class GreetingSaveCollector(
    private val tradeInProgressBlocks: Int,
    private val offlineOutsideEnergyDrainTickMs: Long,
    private val saveLoadedDelegate: MutableState<Boolean>,
    private val bondDelegate: MutableIntState,
    private val petAgeDaysDelegate: MutableIntState,
    private val careScoreDelegate: MutableIntState,
    private val neglectScoreDelegate: MutableIntState,
    private val hungerDelegate: MutableIntState,
    private val healthDelegate: MutableIntState,
    private val happinessDelegate: MutableIntState,
    private val energyDelegate: MutableIntState,
    private val dirtinessDelegate: MutableIntState,
    private val pottyDelegate: MutableIntState,
    private val boredomDelegate: MutableIntState,
    private val locationDelegate: MutableState<String>,
    private val weatherDelegate: MutableState<String>,
    private val statusDelegate: MutableState<String>,
    private val weakCauseDelegate: MutableState<String>,
    private val pottyStainDelegate: MutableState<String>,
    private val happyOutsideTripDelegate: MutableState<Boolean>,
    private val isTradingInPetDelegate: MutableState<Boolean>,
    private val isFindingNewPetDelegate: MutableState<Boolean>,
    private val tradeInProgressDelegate: MutableIntState,
    private val tradeInStartedAtMsDelegate: MutableState<Long>,
    private val currentWantDelegate: MutableState<String>,
    private val petNameDelegate: MutableState<String>,
    private val pendingPetNameDelegate: MutableState<String>,
    private val petTemplateIdDelegate: MutableState<String>,
    private val pendingPetTemplateIdDelegate: MutableState<String>,
    private val isSleepingDelegate: MutableState<Boolean>,
    private val sleepModeDelegate: MutableState<String>,
    private val roughWakeAlertDelegate: MutableState<Boolean>,
    private val autoSleepStartedAtMsDelegate: MutableState<Long>,
    private val careJournalEntriesDelegate: MutableState<List<CareJournalEntry>>,
    private val autoSleepWakeAllowedDelegate: MutableState<Boolean>,
    private val restoredAutoSleepDelegate: MutableState<Boolean>,
    private val tradeInConfirmDelegate: MutableState<Boolean>
) : FlowCollector<LCDPetRecordSave> {
    override suspend fun emit(value: LCDPetRecordSave) {
        val save = value
                    // Once a save has been applied, every later emission returns here untouched,
                    // so state changed during the session is not replaced by a newer stored
                    // record.
                    if (saveLoadedDelegate.value) return
                    bondDelegate.intValue = save.bond
                    petAgeDaysDelegate.intValue = save.petAgeDays
                    careScoreDelegate.intValue = save.careScore
                    neglectScoreDelegate.intValue = save.neglectScore
                    hungerDelegate.intValue = save.hunger
                    healthDelegate.intValue = save.health
                    happinessDelegate.intValue = save.happiness
                    energyDelegate.intValue = save.energy
                    dirtinessDelegate.intValue = save.dirtiness
                    pottyDelegate.intValue = save.potty
                    boredomDelegate.intValue = save.boredom
                    locationDelegate.value = save.location
                    weatherDelegate.value = save.weather
                    statusDelegate.value = save.status
                    weakCauseDelegate.value = save.weakCause
                    pottyStainDelegate.value = save.pottyStain
                    happyOutsideTripDelegate.value = save.happyOutsideTrip
                    isTradingInPetDelegate.value = save.isTradingInPet
                    isFindingNewPetDelegate.value = save.isFindingNewPet
                    // Stored progress is forced into 0..tradeInProgressBlocks; with 5 blocks, for
                    // example, a stored 7 becomes 5 and a stored -1 becomes 0.
                    tradeInProgressDelegate.intValue = save.tradeInProgress.coerceIn(0, tradeInProgressBlocks)
                    tradeInStartedAtMsDelegate.value = save.tradeInStartedAtMs
                    currentWantDelegate.value = save.currentWant
                    petNameDelegate.value = save.petName
                    // The pending name starts equal to the saved name rather than keeping any
                    // earlier value.
                    pendingPetNameDelegate.value = save.petName
                    // A blank stored template id falls back to "classic", and the pending id on
                    // the next line copies the resolved value so both hold the same id.
                    petTemplateIdDelegate.value = save.petTemplateId.ifBlank { "classic" }
                    pendingPetTemplateIdDelegate.value = petTemplateIdDelegate.value
                    isSleepingDelegate.value = save.isSleeping
                    sleepModeDelegate.value = save.sleepMode
                    roughWakeAlertDelegate.value = save.roughWakeAlert
                    autoSleepStartedAtMsDelegate.value = save.autoSleepStartedAtMs
                    careJournalEntriesDelegate.value = decodeCareJournalEntries(save.careJournalRaw)
                    // Wake permission is cleared on every restore, whatever the save holds.
                    autoSleepWakeAllowedDelegate.value = false

                    // Drain energy for the time the pet spent outside while the app was closed
                    val elapsed = (System.currentTimeMillis() - save.lastSavedAtMs).coerceAtLeast(0L)
                    // Drain applies only when the pet was awake, outside, and neither trading in
                    // nor finding a new pet, and at least one whole tick has passed; a clock set
                    // earlier than lastSavedAtMs gives an elapsed of 0 and so no drain.
                    if (!save.isSleeping && save.location == "Outside" && !save.isTradingInPet && !save.isFindingNewPet && elapsed >= offlineOutsideEnergyDrainTickMs) {
                        // Only whole ticks count because the division drops the remainder, so 2.9
                        // ticks' worth of time costs 2 energy.
                        val elapsedEnergyTicks = (elapsed / offlineOutsideEnergyDrainTickMs).toInt()
                        if (elapsedEnergyTicks >= save.energy) {
                            // When the ticks cover all remaining energy, the pet is taken to have
                            // run out exactly energy ticks after the save; with a 60000 ms tick
                            // and 5 energy, that is 300000 ms.
                            val drainedMillis = save.energy * offlineOutsideEnergyDrainTickMs
                            energyDelegate.intValue = 0
                            isSleepingDelegate.value = true
                            sleepModeDelegate.value = "Auto"
                            // Auto sleep is dated from that moment, lastSavedAtMs plus 300000 in
                            // the example, not from now.
                            autoSleepStartedAtMsDelegate.value = save.lastSavedAtMs + drainedMillis
                            restoredAutoSleepDelegate.value = true
                        } else {
                            // For example, 5 energy and 3 elapsed ticks leave 2, and the pet stays
                            // awake.
                            energyDelegate.intValue = (save.energy - elapsedEnergyTicks).coerceAtLeast(0)
                            restoredAutoSleepDelegate.value = false
                        }
                    } else {
                        // With no drain, the flag mirrors whether the save itself was in auto
                        // sleep.
                        restoredAutoSleepDelegate.value = save.isSleeping && save.sleepMode == "Auto"
                    }

                    tradeInConfirmDelegate.value = false
                    // This is set last, after every field is written, so the guard above only
                    // trips once the restore is complete.
                    saveLoadedDelegate.value = true
    }
}

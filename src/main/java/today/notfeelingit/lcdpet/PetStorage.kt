/*
 * Stores and restores the virtual pet's full state in a Preferences DataStore file. The read side
 * turns the stored preferences into an LCDPetRecordSave stream. Keys that were never written fall
 * back to fixed defaults. The write side puts every value into one edit transaction and stamps the
 * save time. Only the care journal may be left untouched.
 */
package today.notfeelingit.lcdpet

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate gives one shared DataStore for the "lcdpet_save" file.
 * DataStore does not allow more than one active instance over the same file, so this property
 * should stay the only way the file is opened.
 */
val Context.lcdPetDataStore: DataStore<Preferences> by preferencesDataStore(name = "lcdpet_save")

/**
 * Each emission of the DataStore maps to a fresh record, so collectors see every committed save.
 * With an empty store the record starts at hunger 5, health 10, happiness 5, energy 5, template
 * "classic" and status "Nervous".
 */
internal val Context.lcdPetRecordSaveFlow: Flow<LCDPetRecordSave>
    get() = lcdPetDataStore.data.map { preferences ->
        LCDPetRecordSave(
            bond = preferences[LCDPetSaveKeys.BOND] ?: 0,
            petAgeDays = preferences[LCDPetSaveKeys.PET_AGE_DAYS] ?: 0,
            careScore = preferences[LCDPetSaveKeys.CARE_SCORE] ?: 0,
            neglectScore = preferences[LCDPetSaveKeys.NEGLECT_SCORE] ?: 0,
            hunger = preferences[LCDPetSaveKeys.HUNGER] ?: 5,
            health = preferences[LCDPetSaveKeys.HEALTH] ?: 10,
            happiness = preferences[LCDPetSaveKeys.HAPPINESS] ?: 5,
            energy = preferences[LCDPetSaveKeys.ENERGY] ?: 5,
            dirtiness = preferences[LCDPetSaveKeys.DIRTINESS] ?: 0,
            potty = preferences[LCDPetSaveKeys.POTTY] ?: 0,
            boredom = preferences[LCDPetSaveKeys.BOREDOM] ?: 0,
            location = preferences[LCDPetSaveKeys.LOCATION] ?: "Inside",
            weather = preferences[LCDPetSaveKeys.WEATHER] ?: "Sunny",
            status = preferences[LCDPetSaveKeys.STATUS] ?: "Nervous",
            weakCause = preferences[LCDPetSaveKeys.WEAK_CAUSE] ?: "",
            pottyStain = preferences[LCDPetSaveKeys.POTTY_STAIN] ?: "",
            happyOutsideTrip = preferences[LCDPetSaveKeys.HAPPY_OUTSIDE_TRIP] ?: false,
            isTradingInPet = preferences[LCDPetSaveKeys.IS_TRADING_IN_PET] ?: false,
            isFindingNewPet = preferences[LCDPetSaveKeys.IS_FINDING_NEW_PET] ?: false,
            tradeInProgress = preferences[LCDPetSaveKeys.TRADE_IN_PROGRESS] ?: 0,
            tradeInStartedAtMs = preferences[LCDPetSaveKeys.TRADE_IN_STARTED_AT_MS] ?: 0L,
            currentWant = preferences[LCDPetSaveKeys.CURRENT_WANT] ?: "",
            petName = preferences[LCDPetSaveKeys.PET_NAME] ?: "",
            petTemplateId = preferences[LCDPetSaveKeys.PET_TEMPLATE_ID] ?: "classic",
            isSleeping = preferences[LCDPetSaveKeys.IS_SLEEPING] ?: false,
            sleepMode = preferences[LCDPetSaveKeys.SLEEP_MODE] ?: "",
            roughWakeAlert = preferences[LCDPetSaveKeys.ROUGH_WAKE_ALERT] ?: false,
            autoSleepStartedAtMs = preferences[LCDPetSaveKeys.AUTO_SLEEP_STARTED_AT_MS] ?: 0L,
            careJournalRaw = preferences[LCDPetSaveKeys.CARE_JOURNAL] ?: "",
            lastSavedAtMs = preferences[LCDPetSaveKeys.LAST_SAVED_AT_MS] ?: System.currentTimeMillis()
        )
    }

/**
 * Every field except the journal is overwritten on each call, so callers must pass the full
 * current state. Omitting tradeInStartedAtMs or petTemplateId writes 0L or "classic" rather than
 * keeping the stored value.
 */
suspend fun Context.saveLCDPetStats(
    bond: Int,
    petAgeDays: Int,
    careScore: Int,
    neglectScore: Int,
    hunger: Int,
    health: Int,
    happiness: Int,
    energy: Int,
    dirtiness: Int,
    potty: Int,
    boredom: Int,
    location: String,
    weather: String,
    status: String,
    weakCause: String,
    pottyStain: String,
    happyOutsideTrip: Boolean,
    isTradingInPet: Boolean,
    isFindingNewPet: Boolean,
    tradeInProgress: Int,
    tradeInStartedAtMs: Long = 0L,
    currentWant: String,
    petName: String,
    petTemplateId: String = "classic",
    isSleeping: Boolean,
    sleepMode: String,
    roughWakeAlert: Boolean,
    autoSleepStartedAtMs: Long,
    careJournalRaw: String? = null
) {
    // edit applies all the assignments as one atomic update and suspends until it is persisted.
    // Readers of lcdPetRecordSaveFlow therefore never see a half-written save.
    lcdPetDataStore.edit { p ->
        p[LCDPetSaveKeys.BOND] = bond
        p[LCDPetSaveKeys.PET_AGE_DAYS] = petAgeDays
        p[LCDPetSaveKeys.CARE_SCORE] = careScore
        p[LCDPetSaveKeys.NEGLECT_SCORE] = neglectScore
        p[LCDPetSaveKeys.HUNGER] = hunger
        p[LCDPetSaveKeys.HEALTH] = health
        p[LCDPetSaveKeys.HAPPINESS] = happiness
        p[LCDPetSaveKeys.ENERGY] = energy
        p[LCDPetSaveKeys.DIRTINESS] = dirtiness
        p[LCDPetSaveKeys.POTTY] = potty
        p[LCDPetSaveKeys.BOREDOM] = boredom
        p[LCDPetSaveKeys.LOCATION] = location
        p[LCDPetSaveKeys.WEATHER] = weather
        p[LCDPetSaveKeys.STATUS] = status
        p[LCDPetSaveKeys.WEAK_CAUSE] = weakCause
        p[LCDPetSaveKeys.POTTY_STAIN] = pottyStain
        p[LCDPetSaveKeys.HAPPY_OUTSIDE_TRIP] = happyOutsideTrip
        p[LCDPetSaveKeys.IS_TRADING_IN_PET] = isTradingInPet
        p[LCDPetSaveKeys.IS_FINDING_NEW_PET] = isFindingNewPet
        p[LCDPetSaveKeys.TRADE_IN_PROGRESS] = tradeInProgress
        // Because this parameter defaults to 0L, leaving it out clears a stored trade-in start
        // time rather than preserving it.
        p[LCDPetSaveKeys.TRADE_IN_STARTED_AT_MS] = tradeInStartedAtMs
        p[LCDPetSaveKeys.CURRENT_WANT] = currentWant
        p[LCDPetSaveKeys.PET_NAME] = petName
        p[LCDPetSaveKeys.PET_TEMPLATE_ID] = petTemplateId
        p[LCDPetSaveKeys.IS_SLEEPING] = isSleeping
        p[LCDPetSaveKeys.SLEEP_MODE] = sleepMode
        p[LCDPetSaveKeys.ROUGH_WAKE_ALERT] = roughWakeAlert
        p[LCDPetSaveKeys.AUTO_SLEEP_STARTED_AT_MS] = autoSleepStartedAtMs
        // A null journal keeps whatever journal is already stored
        if (careJournalRaw != null) {
            p[LCDPetSaveKeys.CARE_JOURNAL] = careJournalRaw
        }
        // The timestamp is taken inside the transaction at write time, not supplied by the caller.
        // It is written even when the journal is skipped.
        p[LCDPetSaveKeys.LAST_SAVED_AT_MS] = System.currentTimeMillis()
    }
}

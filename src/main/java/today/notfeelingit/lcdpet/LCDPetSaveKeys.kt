/*
 * Declares the typed DataStore Preferences keys under which one pet record is saved, one key per
 * stored field. Each key pairs a string name with an Int, Long, String or Boolean type. A stored
 * value is found only by the same name and type, so renaming or retyping a key leaves earlier
 * saves under the old key.
 */
package today.notfeelingit.lcdpet

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal object LCDPetSaveKeys {
    /**
     * Pet stats and counters are stored as plain Int values.
     */
    val BOND = intPreferencesKey("bond")
    val PET_AGE_DAYS = intPreferencesKey("pet_age_days")
    val CARE_SCORE = intPreferencesKey("care_score")
    val NEGLECT_SCORE = intPreferencesKey("neglect_score")
    val HUNGER = intPreferencesKey("hunger")
    val HEALTH = intPreferencesKey("health")
    val HAPPINESS = intPreferencesKey("happiness")
    val ENERGY = intPreferencesKey("energy")
    val DIRTINESS = intPreferencesKey("dirtiness")
    val POTTY = intPreferencesKey("potty")
    val BOREDOM = intPreferencesKey("boredom")

    val LOCATION = stringPreferencesKey("location")
    val WEATHER = stringPreferencesKey("weather")
    val STATUS = stringPreferencesKey("status")
    val WEAK_CAUSE = stringPreferencesKey("weak_cause")
    val POTTY_STAIN = stringPreferencesKey("potty_stain")
    val HAPPY_OUTSIDE_TRIP = booleanPreferencesKey("happy_outside_trip")
    val IS_TRADING_IN_PET = booleanPreferencesKey("is_trading_in_pet")
    val IS_FINDING_NEW_PET = booleanPreferencesKey("is_finding_new_pet")
    val TRADE_IN_PROGRESS = intPreferencesKey("trade_in_progress")
    /**
     * Timestamps use Long keys because millisecond clock values do not fit in an Int.
     */
    val TRADE_IN_STARTED_AT_MS = longPreferencesKey("trade_in_started_at_ms")
    val CURRENT_WANT = stringPreferencesKey("current_want")
    val PET_NAME = stringPreferencesKey("pet_name")
    val PET_TEMPLATE_ID = stringPreferencesKey("pet_template_id")
    val IS_SLEEPING = booleanPreferencesKey("is_sleeping")
    val SLEEP_MODE = stringPreferencesKey("sleep_mode")
    val ROUGH_WAKE_ALERT = booleanPreferencesKey("rough_wake_alert")
    val AUTO_SLEEP_STARTED_AT_MS = longPreferencesKey("auto_sleep_started_at_ms")
    /**
     * The whole care journal is stored as one string value, not one key per entry.
     */
    val CARE_JOURNAL = stringPreferencesKey("care_journal")

    /**
     * Kept apart from the pet fields; it records when the record was last written.
     */
    val LAST_SAVED_AT_MS = longPreferencesKey("last_saved_at_ms")
}

/*
 * Holds one snapshot of a pet's stats, flags and text states as an immutable value, with a default
 * for every field.
 */
package today.notfeelingit.lcdpet

/**
 * A record built without a timestamp takes the current clock time when it is constructed, while
 * copy() keeps the earlier lastSavedAtMs unless a new one is passed. Because equality covers every
 * field, records made at different milliseconds compare unequal.
 */
internal data class LCDPetRecordSave(
    val bond: Int = 0,
    val petAgeDays: Int = 0,
    val careScore: Int = 0,
    val neglectScore: Int = 0,
    val hunger: Int = 5,
    val health: Int = 10,
    val happiness: Int = 5,
    val energy: Int = 5,
    val dirtiness: Int = 0,
    val potty: Int = 0,
    val boredom: Int = 0,
    val location: String = "Inside",
    val weather: String = "Sunny",
    val status: String = "Nervous",
    val weakCause: String = "",
    val pottyStain: String = "",
    val happyOutsideTrip: Boolean = false,
    val isTradingInPet: Boolean = false,
    val isFindingNewPet: Boolean = false,
    val tradeInProgress: Int = 0,
    val tradeInStartedAtMs: Long = 0L,
    val currentWant: String = "",
    val petName: String = "",
    val petTemplateId: String = "classic",
    val isSleeping: Boolean = false,
    val sleepMode: String = "",
    val roughWakeAlert: Boolean = false,
    val autoSleepStartedAtMs: Long = 0L,
    val careJournalRaw: String = "",
    val lastSavedAtMs: Long = System.currentTimeMillis()
)

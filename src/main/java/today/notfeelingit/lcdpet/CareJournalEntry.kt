package today.notfeelingit.lcdpet

/**
 * Timestamps and durations are in milliseconds; responseMs may be null.
 */
internal data class CareJournalEntry(
    val category: String,
    val action: String,
    val met: Boolean,
    val responseMs: Long?,
    val happenedAtMs: Long,
)

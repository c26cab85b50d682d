/*
 * Converts care journal entries to one org.json array string and back. The encoder writes five
 * keys per object and the decoder reads them back by the same names, so both must change together.
 */
package today.notfeelingit.lcdpet

import org.json.JSONArray
import org.json.JSONObject

/**
 * One journal record. A null responseMs survives the round trip as JSON null.
 */
internal data class CareJournalEntry(
    val category: String,
    val action: String,
    val met: Boolean,
    val responseMs: Long?,
    val happenedAtMs: Long,
)

/**
 * The journal is stored as one JSON array string; a null responseMs is kept as JSON null.
 */
internal fun encodeCareJournalEntries(entries: List<CareJournalEntry>): String =
    JSONArray(
        entries.map { entry ->
            JSONObject()
                .put("category", entry.category)
                .put("action", entry.action)
                .put("met", entry.met)
                .put("responseMs", entry.responseMs ?: JSONObject.NULL)
                .put("happenedAtMs", entry.happenedAtMs)
        }
    ).toString()

/**
 * An empty string, the stored default, holds no entries.
 */
internal fun decodeCareJournalEntries(raw: String): List<CareJournalEntry> {
    if (raw.isEmpty()) return emptyList()
    val array = JSONArray(raw)
    // Rebuilds the entries in array order. getJSONObject and the typed getters throw JSONException
    // on a non-object element or a missing or mistyped key.
    return List(array.length()) { index ->
        val entry = array.getJSONObject(index)
        CareJournalEntry(
            category = entry.getString("category"),
            action = entry.getString("action"),
            met = entry.getBoolean("met"),
            responseMs = if (entry.isNull("responseMs")) null else entry.getLong("responseMs"),
            happenedAtMs = entry.getLong("happenedAtMs"),
        )
    }
}

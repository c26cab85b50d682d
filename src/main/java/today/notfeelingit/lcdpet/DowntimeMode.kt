/*
 * Names three downtime modes, with None as one of them.
 */
package today.notfeelingit.lcdpet

enum class DowntimeMode {
    None,
    TouchGrass,
    WatchTv,
}

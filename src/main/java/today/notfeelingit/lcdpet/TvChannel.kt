/*
 * Names the two channels the TV screen can switch between.
 */
package today.notfeelingit.lcdpet

/**
 * The channels of the Watch TV screen: 1 shows the forecast, 2 has no signal.
 */
enum class TvChannel {
    Weather,
    NoSignal,
}

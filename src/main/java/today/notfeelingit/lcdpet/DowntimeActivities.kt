/*
 * Renders two downtime activity screens in Compose: a field of text grass the user drags a finger
 * through, and a small TV with two channels and a power button. The grass screen keeps the finger
 * column and an animation tick in remembered state. It turns each drag position into a column and
 * rebuilds the grass text from those two values. The TV screen keeps a three-value power state
 * that drives the frame timers, the looping channel audio, a one-shot power-off sound and which
 * preview text is shown. The private helpers at the bottom are pure functions from channel, frame
 * and label to monospace strings.
 */
package today.notfeelingit.lcdpet

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Every drag start and every drag move calls onGrassTap, so the callback fires many times during a
 * single slide and not once per gesture.
 */
@Composable
fun TouchGrassActivityScreen(
    lcdDark: Color,
    onGrassTap: () -> Unit
) {
    // The same count sizes both the rendered grid width and the mapping from touch x to a column,
    // so the two always line up.
    val grassColumns = 33
    // A value of -1 means no finger is down; fluidGrassText then treats every blade as far away,
    // so all of them draw as '|'.
    var grassFingerColumn by remember { mutableIntStateOf(-1) }
    var grassWaveTick by remember { mutableIntStateOf(0) }
    // This starts at 1 and the divisions below also clamp it to at least 1, so a touch before the
    // first layout pass cannot divide by zero.
    var grassWidthPx by remember { mutableIntStateOf(1) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, lcdDark)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = fluidGrassText(grassFingerColumn, grassWaveTick, grassColumns),
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { grassWidthPx = it.size.width }
                .pointerInput(Unit) {
                    // The column is the touch's fraction of the text width times the column count,
                    // clamped to 0..32; for example, x=330 on a 660 px wide text gives
                    // 0.5*33=16.5, which becomes column 16. Each event also bumps the tick so the
                    // blades near the finger keep flipping.
                    detectDragGestures(
                        onDragStart = { offset ->
                            grassFingerColumn = ((offset.x / grassWidthPx.coerceAtLeast(1)) * grassColumns).toInt()
                                .coerceIn(0, grassColumns - 1)
                            grassWaveTick += 1
                            onGrassTap()
                        },
                        onDrag = { change, _ ->
                            grassFingerColumn = ((change.position.x / grassWidthPx.coerceAtLeast(1)) * grassColumns).toInt()
                                .coerceIn(0, grassColumns - 1)
                            grassWaveTick += 1
                            onGrassTap()
                        },
                        onDragEnd = { grassFingerColumn = -1 },
                        onDragCancel = { grassFingerColumn = -1 }
                    )
                }
        )
        Text(
            text = "Slide through the grass.",
            color = lcdDark,
            textAlign = TextAlign.Center
        )
        Text(
            text = "Pet is taking time alone.",
            color = lcdDark,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun WatchTvActivityScreen(
    lcdDark: Color,
    selectedChannel: TvChannel,
    weatherLabel: String,
    onChannelSelected: (TvChannel) -> Unit
) {
    // This is the animation step counter read by the preview helpers; it is reset to 0 whenever
    // the channel or power state changes.
    var tvFrame by remember { mutableIntStateOf(0) }
    var tvPowerState by remember { mutableIntStateOf(1) } // 0 = off, 1 = on, 2 = shutting down
    // This is a counter rather than a flag, so each power-off press gives a new key and relaunches
    // the sound effect; 0 means no press has happened yet.
    var tvPowerOffSoundRequest by remember { mutableIntStateOf(0) }
    val context = LocalContext.current

    // Keying on both values restarts the loop from frame 0 on every change, so the shutdown
    // animation always begins at its first frame. Ticks are 120 ms while shutting down and 450 ms
    // otherwise.
    LaunchedEffect(selectedChannel, tvPowerState) {
        tvFrame = 0
        while (true) {
            delay(if (tvPowerState == 2) 120L else 450L)
            tvFrame += 1
        }
    }
    // Shutdown lasts 420 ms; with 120 ms ticks the frame reaches 3 at 360 ms. So frames 0, 1 and 2
    // of the collapse show, then a blank frame, and then the state becomes 0 (off).
    LaunchedEffect(tvPowerState) {
        if (tvPowerState == 2) {
            delay(420L)
            tvPowerState = 0
        }
    }
    LaunchedEffect(tvPowerOffSoundRequest) {
        // Skips the initial composition so that no off sound plays when the screen first opens.
        if (tvPowerOffSoundRequest <= 0) return@LaunchedEffect
        // MediaPlayer.create can return null, which is why every call below is null-safe.
        val offPlayer = MediaPlayer.create(context, R.raw.tv_off)
        try {
            offPlayer?.setLooping(false)
            offPlayer?.setVolume(0.75f, 0.75f)
            offPlayer?.start()
            // Polls every 50 ms so the coroutine lives exactly as long as playback. The finally
            // block releases the player even if the effect is cancelled by a newer request or by
            // leaving the screen.
            while (offPlayer?.isPlaying == true) {
                delay(50L)
            }
        } finally {
            offPlayer?.release()
        }
    }
    // A player is built only while the TV is on (state 1). Any change of channel or power state,
    // or leaving the composition, disposes it first, so this effect never holds two looping
    // players at once.
    DisposableEffect(selectedChannel, tvPowerState) {
        val channelPlayer = if (tvPowerState == 1) {
            val resId: Int
            val volume: Float
            when (selectedChannel) {
                TvChannel.Weather -> {
                    resId = R.raw.weather_channel_jazz
                    volume = 0.75f
                }
                TvChannel.NoSignal -> {
                    resId = R.raw.tv_static_light
                    volume = 0.6f
                }
            }
            MediaPlayer.create(context, resId)?.apply {
                isLooping = true
                setVolume(volume, volume)
                start()
            }
        } else {
            null
        }
        onDispose {
            channelPlayer?.release()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, lcdDark)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Left side: fixed-height vertical controls, stacked from top.
            Column(
                modifier = Modifier.width(48.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Channel buttons do nothing unless the TV is on. The chosen channel is passed up
                // through onChannelSelected, and this screen only reads selectedChannel back.
                TvChannelButton(
                    text = "1",
                    selected = tvPowerState == 1 && selectedChannel == TvChannel.Weather,
                    lcdDark = lcdDark,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    onClick = {
                        if (tvPowerState == 1) {
                            onChannelSelected(TvChannel.Weather)
                        }
                    }
                )
                TvChannelButton(
                    text = "2",
                    selected = tvPowerState == 1 && selectedChannel == TvChannel.NoSignal,
                    lcdDark = lcdDark,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    onClick = {
                        if (tvPowerState == 1) {
                            onChannelSelected(TvChannel.NoSignal)
                        }
                    }
                )
                // A press while on queues the off sound and enters shutdown. A press while off, or
                // during the 420 ms shutdown, switches straight back to on, which also cancels the
                // pending transition to off.
                TvPowerButton(
                    powerOn = tvPowerState == 1,
                    lcdDark = lcdDark,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    onClick = {
                        if (tvPowerState == 1) {
                            tvPowerOffSoundRequest += 1
                            tvPowerState = 2
                        } else {
                            tvPowerState = 1
                        }
                    }
                )
            }

            // Right side: TV screen sized by the same row height as the controls.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .border(2.dp, lcdDark)
                    .background(if (tvPowerState == 1) Color.Transparent else Color.Black)
                    .padding(horizontal = 10.dp, vertical = 8.dp)
                ,
                contentAlignment = Alignment.Center
            ) {
                // Wrapping is turned off only for the no-signal channel, so its 34-character
                // static rows stay on one line each instead of spilling onto extra lines.
                Text(
                    text = if (tvPowerState == 1) {
                        tvPreviewText(
                            channel = selectedChannel,
                            frame = tvFrame,
                            weatherLabel = weatherLabel
                        )
                    } else {
                        tvPowerOffPreviewText(frame = tvFrame, shuttingDown = tvPowerState == 2)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = if (tvPowerState == 1) lcdDark else Color.White,
                    fontFamily = FontFamily.Monospace,
                    textAlign = if (tvPowerState == 1) TextAlign.Start else TextAlign.Center,
                    softWrap = !(tvPowerState == 1 && selectedChannel == TvChannel.NoSignal)
                )
            }
        }
        Text(
            text = "Pet is outside having alone time.",
            color = lcdDark,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Selection is shown only by wrapping the label in brackets, so "1" becomes "[1]".
 */
@Composable
private fun TvChannelButton(
    text: String,
    selected: Boolean,
    lcdDark: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .border(2.dp, lcdDark)
            .clickable { onClick() }
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
            Text(
                text = if (selected) "[$text]" else text,
                color = lcdDark,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
    }
}

/**
 * The white glow shadow is drawn only while the power is on; otherwise the shadow is null.
 */
@Composable
private fun TvPowerButton(
    powerOn: Boolean,
    lcdDark: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .background(Color.Black)
            .border(2.dp, lcdDark)
            .clickable { onClick() }
            .padding(vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Θ",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
            lineHeight = 16.sp,
            textAlign = TextAlign.Center,
            style = TextStyle(
                shadow = if (powerOn) {
                    Shadow(
                        color = Color.White.copy(alpha = 0.65f),
                        offset = Offset.Zero,
                        blurRadius = 4f
                    )
                } else {
                    null
                }
            )
        )
    }
}

/**
 * Builds 7 rows of `columns` characters, with no newline after the last row. Each blade depends on
 * its distance from the finger and on the parity of (row+col+tick)%4. For example, with the finger
 * at 16, column 15, row 0 and tick 3, the distance is 1 and the phase is 2 (even), giving '/'. The
 * next tick gives phase 3 (odd), and the blade turns to '|'. Columns more than 2 away always draw
 * '|'.
 */
private fun fluidGrassText(fingerColumn: Int, waveTick: Int, columns: Int): AnnotatedString =
    buildAnnotatedString {
        // Every character gets a span in this fixed green.
        val lcdDark = Color(0xFF2E7D32)
        repeat(7) { row ->
            repeat(columns) { col ->
                val distance = if (fingerColumn < 0) 99 else abs(col - fingerColumn)
                val phase = (row + col + waveTick) % 4
                val char = when {
                    distance == 0 && phase % 2 != 0 -> '\\'
                    distance == 0 -> '/'
                    distance == 1 && phase % 2 != 0 -> '|'
                    distance == 1 -> '/'
                    distance == 2 && phase % 2 != 0 -> '\\'
                    distance == 2 -> '|'
                    else -> '|'
                }
                withStyle(style = SpanStyle(color = lcdDark)) {
                    append(char)
                }
            }
            if (row != 6) append("\n")
        }
    }

/**
 * The channel number passed for no-signal is 2, matching the label of the second channel button.
 */
private fun tvPreviewText(channel: TvChannel, frame: Int, weatherLabel: String): String = when (channel) {
    TvChannel.Weather -> weatherPreviewText(weatherLabel)
    TvChannel.NoSignal -> noSignalPreviewText(channelNumber = 2, frame = frame)
}

/**
 * Lowercasing with Locale.ROOT keeps the keyword checks independent of the device locale. Rain is
 * tested before cloud, so "cloudy with rain" becomes RAINING. Any other label, including an empty
 * one, falls through to SUNNY. The temperature and unit lines are the same text for every
 * condition.
 */
private fun weatherPreviewText(weatherLabel: String): String {
        val normalized = weatherLabel.lowercase(Locale.ROOT)
        val condition = when {
            normalized.contains("rain") -> "RAINING"
            normalized.contains("cloud") || normalized.contains("overcast") -> "CLOUDY"
            else -> "SUNNY"
        }
        val leftArt = when (condition) {
            "RAINING" -> listOf(
                "   .--.    ",
                "  (____)   ",
                "  '  '  '  "
            )
            "CLOUDY" -> listOf(
                "   .--.    ",
                "  (____)   ",
                "           "
            )
            else -> listOf(
                "  \\  |  / ",
                "    \\|/   ",
                " --  o  --"
            )
        }
        return listOf(
            "${leftArt[0]}    $condition",
            "${leftArt[1]}    TEMP: 72",
            "${leftArt[2]}    UNIT: C/F"
        ).joinToString("\n")
}

/**
 * Off and shutdown frames all have five lines, so the screen's text height does not jump between
 * states. Frames 0 to 2 collapse from full-width bars to a single dot, and frame 3 or later is
 * blank.
 */
private fun tvPowerOffPreviewText(frame: Int, shuttingDown: Boolean): String {
    if (!shuttingDown) {
        return listOf("", "", "", "", "").joinToString("\n")
    }
    return when (frame) {
        0 -> listOf(
            "",
            "--------------------------------",
            "================================",
            "--------------------------------",
            ""
        ).joinToString("\n")
        1 -> listOf(
            "",
            "",
            "          ------------",
            "",
            ""
        ).joinToString("\n")
        2 -> listOf(
            "",
            "",
            "              --*--",
            "",
            ""
        ).joinToString("\n")
        else -> listOf("", "", "", "", "").joinToString("\n")
    }
}

private fun noSignalPreviewText(channelNumber: Int, frame: Int): String {
    // Alternates between '|' and ':' on each frame, so at 450 ms per tick the static flickers
    // about twice a second.
    val static = if ((frame % 2) == 0) "|".repeat(34) else ":".repeat(34)
    return listOf(
        "CH $channelNumber",
        "",
        "          NO SIGNAL",
        static,
        static
    ).joinToString("\n")
}

/**
 * Overlays each part onto a line pre-filled with `fill`. Spaces in a part are skipped so they do
 * not overwrite what lies beneath, characters outside 0 until width are clipped, and later parts
 * win where they overlap. For example, width 5 with the part (3, "abc") gives "   ab".
 */
private fun tvTextLine(width: Int, vararg parts: Pair<Int, String>, fill: Char = ' '): String {
    val line = CharArray(width) { fill }
    for ((start, text) in parts) {
        text.forEachIndexed { index, char ->
            val position = start + index
            if (position in 0 until width && char != ' ') {
                line[position] = char
            }
        }
    }
    return String(line)
}

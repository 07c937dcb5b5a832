/*
 * Runs the dice tab, with two faces held in remembered Compose state and animated by a coroutine
 * keyed on the rolling flag. Pressing the button sets rolling, which relaunches the
 * LaunchedEffect. The effect loops the roll sound, reshuffles both faces twelve times at 70 ms
 * intervals, then stops that sound, plays the landing sound and clears rolling. The DiceSounds
 * instance lives as long as this composable and is released when it leaves composition.
 */
package com.seltemex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.seltemex.ui.theme.White
import kotlinx.coroutines.delay
import kotlin.random.Random

/** 骰子页：两颗骰子，滚动时循环播放滚动声，停下时播放落定声 */
@Composable
fun DiceScreen() {
    val context = LocalContext.current
    val sounds = remember { DiceSounds(context) }
    // Switching to another tab removes DiceScreen from composition, so the sounds are freed then.
    DisposableEffect(sounds) { onDispose { sounds.release() } }
    var faces by remember { mutableStateOf(listOf(1, 1)) }
    var rolling by remember { mutableStateOf(false) }
    LaunchedEffect(rolling) {
        // The effect also relaunches when rolling turns false, at the end of a roll and on first
        // composition, so it must do nothing in those cases.
        if (!rolling) return@LaunchedEffect
        sounds.startRoll()
        // 12 steps of 70 ms give about 0.84 s of shuffling before the last faces stay.
        repeat(12) {
            // nextInt's upper bound is exclusive, so each face is 1 to 6.
            faces = List(2) { Random.nextInt(1, 7) }
            delay(70)
        }
        sounds.stopRoll()
        sounds.playStop()
        rolling = false
    }
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            faces.forEach { face ->
                Box(Modifier.size(96.dp).background(White, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                    Text("$face", color = Color.Black, style = MaterialTheme.typography.headlineLarge)
                }
            }
        }
        // The total appears only once rolling ends, so the shuffled intermediate faces are never
        // summed.
        Text(if (rolling) "…" else "合计 ${faces.sum()}", style = MaterialTheme.typography.headlineMedium)
        Button(onClick = { rolling = true }, enabled = !rolling) { Text("摇骰子") }
    }
}

/*
 * Draws a full-screen animated splash with a radial-gradient backdrop, two blurred glow circles, a
 * ring whose arc spins around two bobbing discs, the wordmark, and a loading row at the bottom.
 * One infinite transition drives both the spin and the bob, and the bob value is passed to
 * VsTeaser as a dp shift. A one-shot effect raises the progress target from 0.05 to 1, so the bar
 * fills over 3.2 s, and the same coroutine changes the status text partway through. AnimatedDots
 * runs its own independent loop. The screen has no exit of its own and keeps animating for as long
 * as it stays composed.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvilia.n5goal.ui.theme.colorFromHex
import kotlinx.coroutines.delay

/**
 * Splash screen: deep blue backdrop, a spinning ring around two floating discs
 * with a VS badge, the N5GOAL wordmark, and an animated loading bar.
 */
@Composable
fun SplashScreen() {
    // Kept across recompositions by remember; only the effect below writes to it, and each write
    // recomposes the status Text.
    var loadingText by remember { mutableStateOf("Connecting to live matches") }

    val infinite = rememberInfiniteTransition(label = "splash")
    // Goes from 0 to 360 in 1000 ms, and Restart jumps back to 0, which looks the same as 360, so
    // the arc turns smoothly once per second.
    val spin by infinite.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Restart), label = "spin",
    )
    // Reverse swings the value between -4 and 4 and takes 1600 ms each way, so one full
    // up-and-down bob takes 3.2 s.
    val floatY by infinite.animateFloat(
        initialValue = -4f, targetValue = 4f,
        animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse), label = "float",
    )

    // Start the progress animation and step through the status messages.
    var startTarget by remember { mutableStateOf(0.05f) }
    // The Unit key runs this once per entry into composition. Changing startTarget at once starts
    // the bar filling. The status text changes at 1300 ms and again at 2400 ms, both before the
    // 3200 ms fill ends.
    LaunchedEffect(Unit) {
        startTarget = 1f
        delay(1300); loadingText = "Syncing fixtures"
        delay(1100); loadingText = "Almost ready"
    }
    // Starts at the first target, 0.05, so the bar shows 5% at once and then eases to 1. The value
    // is a width fraction: 0.5 gives 120 dp of the 240 dp track.
    val progress by animateFloatAsState(
        targetValue = startTarget,
        animationSpec = tween(durationMillis = 3200),
        label = "progress",
    )

    // Plain Ints that become dp where they are used; barWidth also sets the size of the first glow
    // circle.
    val barWidth = 240
    val ringSize = 168
    val barHeight = 6
    val barCorner = 3

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        colorFromHex("#1F6FC4"),
                        colorFromHex("#0A3A72"),
                        colorFromHex("#0A2244"),
                        colorFromHex("#05101F"),
                    ),
                    center = Offset(x = 500f, y = 180f),
                    radius = 900f,
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Ambient glow orbs behind the ring.
        Box(
            modifier = Modifier
                .size(barWidth.dp)
                .offset(x = (-110).dp, y = (-120).dp)
                .blur(70.dp)
                .clip(CircleShape)
                .background(colorFromHex("#22D3EE").copy(alpha = 0.18f)),
        )
        // Shifted down and right, while the first glow is shifted up and left; both come before
        // the Column in the Box, so they are drawn behind it.
        Box(
            modifier = Modifier
                .size(260.dp)
                .offset(x = 120.dp, y = 60.dp)
                .blur(80.dp)
                .clip(CircleShape)
                .background(colorFromHex("#0A84FF").copy(alpha = 0.22f)),
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 40.dp),
            verticalArrangement = Arrangement.spacedBy(26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one below share the spare height equally, which centres the ring
            // and wordmark in the space above the loading block at the bottom.
            Spacer(Modifier.weight(1f))

            // Ring + VS medallion
            Box(modifier = Modifier.size(ringSize.dp), contentAlignment = Alignment.Center) {
                // A faint full-circle track, drawn first so the coloured arc is painted over it.
                Canvas(modifier = Modifier.size(ringSize.dp)) {
                    drawCircle(color = Color.White.copy(alpha = 0.08f), style = Stroke(width = 8.dp.toPx()))
                }
                // rotate turns the whole canvas, so an arc drawn at a fixed start angle of 0 seems
                // to travel; a sweep of 100.8° is 28% of a full circle.
                Canvas(modifier = Modifier.size(ringSize.dp).rotate(spin)) {
                    drawArc(
                        brush = Brush.sweepGradient(listOf(colorFromHex("#0A84FF"), colorFromHex("#30D1FF"))),
                        startAngle = 0f, sweepAngle = 100.8f, useCenter = false,
                        style = Stroke(width = 8.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
                // Composed last in this Box, so the discs and badge sit on top of both canvases.
                VsTeaser(shift = floatY)
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("N5GOAL", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
                Text(
                    "TAP YOUR SIDE",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Spacer(Modifier.weight(1f))

            // Loading status + bar
            Column(
                modifier = Modifier.padding(bottom = 54.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        loadingText,
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    AnimatedDots()
                }
                // The track's corner radius of 3 dp is half of the 6 dp height, which gives the
                // bar fully rounded ends.
                Box(
                    modifier = Modifier
                        .width(barWidth.dp)
                        .height(barHeight.dp)
                        .clip(RoundedCornerShape(barCorner.dp))
                        .background(Color.White.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The parent's TopStart alignment anchors this fill to the left edge, so it
                    // grows rightward as progress rises.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .height(barHeight.dp)
                            .clip(RoundedCornerShape(barCorner.dp))
                            .background(Brush.horizontalGradient(listOf(colorFromHex("#0A84FF"), colorFromHex("#30D1FF")))),
                    )
                }
            }
        }
    }
}

@Composable
private fun VsTeaser(shift: Float) {
    Box(modifier = Modifier.size(96.dp), contentAlignment = Alignment.Center) {
        // The discs move in opposite vertical directions: when floatY is 4, the left disc drops 4
        // dp and the right one rises 4 dp. At ±22 dp, the 54 dp discs overlap by 10 dp in the
        // middle and reach 1 dp past the 96 dp box on each side.
        Disc("#2E86F0", "#0A5BCE", Modifier.offset(x = (-22).dp, y = shift.dp))
        Disc("#54C985", "#1FA463", Modifier.offset(x = 22.dp, y = (-shift).dp))
        // Composed after both discs, so the white badge covers the area where they overlap.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            Text("VS", color = colorFromHex("#0A4D9E"), fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
    }
}

@Composable
private fun Disc(start: String, end: String, modifier: Modifier = Modifier) {
    // The gradient's centre and radius are given in pixels, so the highlight's position on the 54
    // dp disc depends on screen density.
    Box(
        modifier = modifier
            .size(54.dp)
            .clip(CircleShape)
            .background(Brush.radialGradient(listOf(colorFromHex(start), colorFromHex(end)), center = Offset(35f, 25f), radius = 50f)),
    )
}

@Composable
private fun AnimatedDots() {
    var count by remember { mutableStateOf(0) }
    // The count cycles 0, 1, 2, 0 every 400 ms. The loop stops only when this composable leaves
    // composition and its effect coroutine is cancelled.
    LaunchedEffect(Unit) {
        while (true) { delay(400); count = (count + 1) % 3 }
    }
    val spacing = 3
    Row(modifier = Modifier.padding(start = spacing.dp), horizontalArrangement = Arrangement.spacedBy(spacing.dp)) {
        // The dot whose index matches count is bright and the other two are dim, so the highlight
        // moves left to right and repeats every 1.2 s.
        repeat(3) { i ->
            Box(
                modifier = Modifier
                    .size(4.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = if (count == i) 0.95f else 0.35f)),
            )
        }
    }
}

package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws the focus brackets and a small focus square over the camera preview.
@Composable
private fun FocusBracketsOverlay(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val cx = size.width / 2f
        // On a 1000px-tall canvas the box centre lands at 420px, 80px above the middle.
        val cy = size.height * 0.42f      // viewfinder sits above center
        // Sizes convert through the canvas density, so the 180dp box keeps its physical size. Arms
        // of 32dp stay under half the 180dp side, so opposite arms never meet.
        val bw = 180.dp.toPx(); val bh = 180.dp.toPx(); val len = 32.dp.toPx(); val st = 2.5.dp.toPx()
        val x = cx - bw / 2f; val y = cy - bh / 2f
        val c = Color.White.copy(alpha = 0.8f)
        // corner brackets
        drawLine(c, Offset(x, y), Offset(x + len, y), st); drawLine(c, Offset(x, y), Offset(x, y + len), st)
        drawLine(c, Offset(x + bw, y), Offset(x + bw - len, y), st); drawLine(c, Offset(x + bw, y), Offset(x + bw, y + len), st)
        drawLine(c, Offset(x, y + bh), Offset(x + len, y + bh), st); drawLine(c, Offset(x, y + bh), Offset(x, y + bh - len), st)
        drawLine(c, Offset(x + bw, y + bh), Offset(x + bw - len, y + bh), st); drawLine(c, Offset(x + bw, y + bh), Offset(x + bw, y + bh - len), st)
        // small center focus square
        val s = 22.dp.toPx()
        // Centred on cy, not the canvas centre, so it stays inside the brackets.
        drawRect(c, Offset(cx - s / 2f, cy - s / 2f), Size(s, s), style = Stroke(width = 1.5.dp.toPx()))
    }
}

/*
 * Draws one selectable aspect-ratio chip in a lazy list, highlighted in the primary color when its
 * ratio is the active one. Clicking it makes the ratio active and, once the displayed image bounds
 * are known, replaces the crop rect with one computed for that ratio, so the selection and the
 * crop stay in step through the shared MutableState holders.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

internal class CropRatioItem(
    private val items: Array<Any?>,
    private val activeAspectRatio: MutableState<CropAspectRatio>,
    private val displayedImageBounds: MutableState<Rect?>,
    private val cropRect: MutableState<Rect?>
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Items must be CropAspectRatio values; any other element throws ClassCastException here.
        val ratio = items[index] as CropAspectRatio
        val selected = activeAspectRatio.value == ratio

        // Unselected chips use a faint surface tint at 12% alpha; the text is white in both states
        // and only its weight differs.
        val bg = if (selected) LetsTalkhPrimary else AppColors.surface.copy(alpha = 0.12f)
        val fg = Color.White

        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(bg)
                .clickable {
                    // Select the ratio and refit the crop rect to the shown image
                    activeAspectRatio.value = ratio
                    // With no bounds yet, only the active ratio changes and the existing crop rect
                    // is kept.
                    val bounds = displayedImageBounds.value
                    if (bounds != null) {
                        cropRect.value = computeCropRectForAspect(bounds, ratio.ratio)
                    }
                }
                .padding(horizontal = 14.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = ratio.label,
                color = fg,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}

/*
 * Holds one image asset name with its position and size.
 */
package com.zenrovex.letstalkh.ui.components

internal data class ArtworkLayer(
    val asset: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)

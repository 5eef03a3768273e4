/*
 * Turns drag gestures into a new map selection. For each drag event it projects the current point
 * into Web Mercator tile coordinates, shifts it by the drag delta converted to tiles, and converts
 * back to latitude and longitude. The result goes to onSelected, while currentSelection is read
 * fresh on every event.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.zenrovex.letstalkh.data.SharedLocation

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Pointer-drag handler that moves the selected point across the tile map (Web Mercator
 * un-projection of the drag delta).
 */
internal class LocationMapDragHandler(
    private val totalTiles: Double,
    private val tileSize: Float,
    private val onSelected: (SharedLocation) -> Unit,
    private val currentSelection: State<SharedLocation>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Consuming each change keeps other pointer handlers from acting on the same drag.
        detectDragGestures { change, drag ->
            change.consume()
            val current = currentSelection.value
            // Clamp to the Mercator limit, where the y projection stays finite; at ±90° tan and
            // 1/cos diverge.
            val lat = current.latitude.coerceIn(-85.0511, 85.0511)
            val radiansLat = lat * PI / 180.0
            // Dividing pixels by tileSize gives tiles, and subtracting makes the map follow the
            // finger: dragging right by one tile width moves the selection one tile west.
            val worldX = ((current.longitude + 180.0) / 360.0) * totalTiles - (drag.x / tileSize)
            val worldY =
                ((1.0 - (ln(tan(radiansLat) + 1.0 / cos(radiansLat)) / PI)) / 2.0) * totalTiles -
                    (drag.y / tileSize)
            // Keeps y on the map: 0 un-projects to about 85.05°N and totalTiles to about 85.05°S.
            val minY = worldY.coerceIn(0.0, totalTiles)
            val nextLat = atan(sinh(PI * (1.0 - ((2.0 * minY) / totalTiles)))) * 180.0 / PI
            val nextLon = (((worldX / totalTiles) * 360.0) + 540.0) % 360.0 - 180.0
            // Every drag event overwrites the label, so an earlier address label is lost once
            // dragging starts.
            onSelected(current.copy(latitude = nextLat, longitude = nextLon, label = "Selected location"))
        }
    }
}

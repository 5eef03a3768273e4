package com.zenrovex.letstalkh.ui.screens.status

/** Identifies which part of the rect the user is dragging. */
enum class DragHandle { NONE, MOVE, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, TOP, BOTTOM, LEFT, RIGHT }

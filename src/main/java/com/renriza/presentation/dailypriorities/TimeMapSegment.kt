/*
 * Defines a file-private data class that joins a key and label with a fractional minute count and
 * a Compose Color.
 */
package com.renriza.presentation.dailypriorities

import androidx.compose.ui.graphics.Color

private data class TimeMapSegment(
    val key: String,
    val label: String,
    val minutes: Double,
    val color: Color
)

/*
 * Pairs a localId and a TimeEditTarget with hours and minutes held as strings, not numbers.
 */
package com.renriza.presentation.dailypriorities

data class TimeEditDialogState(
    val localId: Long,
    val target: TimeEditTarget,
    val hours: String,
    val minutes: String
)

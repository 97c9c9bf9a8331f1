/*
 * Describes one template entry: title, notes, estimated minutes and an integer sortOrder.
 */
package com.renriza.presentation.dailypriorities

data class EditablePriorityTemplateItem(
    val title: String,
    val notes: String,
    val estimatedDurationMinutes: Int,
    val sortOrder: Int
)

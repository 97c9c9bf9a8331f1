/*
 * One template entry with no date or id: title, optional notes, sort position and estimated
 * minutes.
 */
package com.renriza.domain.model

data class PriorityTemplateItem(
    val title: String,
    val notes: String?,
    val sortOrder: Int,
    val estimatedDurationMinutes: Int
)

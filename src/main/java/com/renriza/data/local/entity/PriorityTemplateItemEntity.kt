/*
 * Holds one template item, linked to its template by templateId, with order, notes and estimated
 * minutes.
 */
package com.renriza.data.local.entity

data class PriorityTemplateItemEntity(
    val id: Long = 0,
    val templateId: Long,
    val title: String,
    val notes: String?,
    val sortOrder: Int,
    val estimatedDurationMinutes: Int,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)

/*
 * Names a priority template and records when it was created and updated.
 */
package com.renriza.data.local.entity

data class PriorityTemplateEntity(
    val id: Long = 0,
    val name: String,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)

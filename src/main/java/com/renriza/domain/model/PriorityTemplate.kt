/*
 * Named reusable list of template items, with creation and update times in epoch milliseconds.
 */
package com.renriza.domain.model

data class PriorityTemplate(
    val id: Long = 0,
    val name: String,
    val items: List<PriorityTemplateItem>,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long
)

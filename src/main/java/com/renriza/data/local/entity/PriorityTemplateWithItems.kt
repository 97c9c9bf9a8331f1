/*
 * Pairs a template with its item list so both pass as one value.
 */
package com.renriza.data.local.entity

data class PriorityTemplateWithItems(
    val template: PriorityTemplateEntity,
    val items: List<PriorityTemplateItemEntity>,
)

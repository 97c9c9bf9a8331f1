/*
 * Pairs a template id and name with a list of editable items.
 */
package com.renriza.presentation.dailypriorities

data class EditablePriorityTemplate(
    val id: Long,
    val name: String,
    val items: List<EditablePriorityTemplateItem>
)

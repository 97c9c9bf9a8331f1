/*
 * Holds one editable obligation: a key, a label, minutes defaulting to 30, and flags for custom
 * and commitment entries.
 */
package com.renriza.presentation.dailypriorities

data class EditableObligation(
    val key: String,
    val label: String,
    val minutes: Int = 30,
    val isCustom: Boolean = false,
    val description: String? = null,
    val isCommitment: Boolean = false
)

/*
 * Builds a PriorityTemplate from a trimmed name and the given items, stamps both timestamps with
 * the same current time, and saves it through the repository.
 */
package com.renriza.domain.usecase.dailypriority

import com.renriza.domain.model.PriorityTemplate
import com.renriza.domain.model.PriorityTemplateItem
import com.renriza.domain.repository.PriorityTemplateRepository

class SavePriorityTemplateUseCase(
    private val repository: PriorityTemplateRepository
) {
    suspend operator fun invoke(name: String, items: List<PriorityTemplateItem>) {
        // A name that is empty or only whitespace throws IllegalArgumentException, so nothing is
        // saved.
        val cleanName = name.trim().ifBlank { throw IllegalArgumentException("Template name required") }
        val now = System.currentTimeMillis()
        repository.save(
            PriorityTemplate(
                name = cleanName,
                items = items,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now
            )
        )
    }
}

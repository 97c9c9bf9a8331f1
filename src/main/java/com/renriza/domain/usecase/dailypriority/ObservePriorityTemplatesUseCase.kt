/*
 * Exposes all saved priority templates as a flow, taken directly from the repository's observeAll
 * with no filtering or mapping.
 */
package com.renriza.domain.usecase.dailypriority

import com.renriza.domain.model.PriorityTemplate
import com.renriza.domain.repository.PriorityTemplateRepository
import kotlinx.coroutines.flow.Flow

class ObservePriorityTemplatesUseCase(
    private val repository: PriorityTemplateRepository
) {
    operator fun invoke(): Flow<List<PriorityTemplate>> = repository.observeAll()
}

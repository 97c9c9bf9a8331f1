/*
 * Declares saving one priority template and observing every saved template as a flow.
 */
package com.renriza.domain.repository

import com.renriza.domain.model.PriorityTemplate
import kotlinx.coroutines.flow.Flow

interface PriorityTemplateRepository {
    suspend fun save(template: PriorityTemplate)
    fun observeAll(): Flow<List<PriorityTemplate>>
}

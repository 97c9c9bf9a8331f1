/*
 * Serves priority templates to the domain layer over PriorityTemplateDao, mapping stored templates
 * to PriorityTemplate when read. Saving splits one template into its own entity and its item
 * entities.
 */
package com.renriza.data.repository

import com.renriza.data.local.dao.PriorityTemplateDao
import com.renriza.data.mapper.toDomain
import com.renriza.data.mapper.toEntity
import com.renriza.data.mapper.toItemEntities
import com.renriza.domain.model.PriorityTemplate
import com.renriza.domain.repository.PriorityTemplateRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultPriorityTemplateRepository(
    private val dao: PriorityTemplateDao
) : PriorityTemplateRepository {

    override fun observeAll(): Flow<List<PriorityTemplate>> {
        return dao.observeAll().map { templates -> templates.map { it.toDomain() } }
    }

    override suspend fun save(template: PriorityTemplate) {
        // The template and its items are handed to one DAO call together rather than written
        // separately.
        dao.upsertWithItems(template.toEntity(), template.toItemEntities())
    }
}

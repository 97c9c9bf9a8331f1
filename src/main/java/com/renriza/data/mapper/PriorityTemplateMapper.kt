/*
 * Maps priority templates between the domain model and two Room types: a header entity and its
 * item entities, which PriorityTemplateWithItems pairs when reading. Saving needs both toEntity
 * and toItemEntities, and reading folds them back into one template.
 */
package com.renriza.data.mapper

import com.renriza.data.local.entity.PriorityTemplateEntity
import com.renriza.data.local.entity.PriorityTemplateItemEntity
import com.renriza.data.local.entity.PriorityTemplateWithItems
import com.renriza.domain.model.PriorityTemplate
import com.renriza.domain.model.PriorityTemplateItem

/**
 * Items come out ordered by sortOrder whatever order they were loaded in, and ties keep their
 * loaded order because sortedBy is stable.
 */
fun PriorityTemplateWithItems.toDomain(): PriorityTemplate {
    return PriorityTemplate(
        id = template.id,
        name = template.name,
        items = items
            .sortedBy(PriorityTemplateItemEntity::sortOrder)
            .map(PriorityTemplateItemEntity::toDomain),
        createdAtEpochMillis = template.createdAtEpochMillis,
        updatedAtEpochMillis = template.updatedAtEpochMillis,
    )
}

fun PriorityTemplate.toEntity(): PriorityTemplateEntity {
    return PriorityTemplateEntity(
        id = id,
        name = name,
        createdAtEpochMillis = createdAtEpochMillis,
        updatedAtEpochMillis = updatedAtEpochMillis,
    )
}

/**
 * Each item row takes templateId from this template's id and both of the template's timestamps,
 * not values of its own. No item id is passed.
 */
fun PriorityTemplate.toItemEntities(): List<PriorityTemplateItemEntity> {
    return items.map { item ->
        PriorityTemplateItemEntity(
            templateId = id,
            title = item.title,
            notes = item.notes,
            sortOrder = item.sortOrder,
            estimatedDurationMinutes = item.estimatedDurationMinutes,
            createdAtEpochMillis = createdAtEpochMillis,
            updatedAtEpochMillis = updatedAtEpochMillis,
        )
    }
}

/**
 * Keeps only the fields the domain item has, so templateId and the item's timestamps are dropped.
 */
private fun PriorityTemplateItemEntity.toDomain(): PriorityTemplateItem {
    return PriorityTemplateItem(
        title = title,
        notes = notes,
        sortOrder = sortOrder,
        estimatedDurationMinutes = estimatedDurationMinutes,
    )
}

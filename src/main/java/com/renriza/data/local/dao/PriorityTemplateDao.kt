/*
 * Persists named templates in priority_templates and their items in priority_template_items,
 * linked by templateId. The reads are marked @Transaction so each template and its items load
 * together. upsertWithItems matches a template by name. It either refreshes the existing row and
 * rewrites its items, or inserts a new template, and then attaches every given item to the
 * resulting id.
 */
package com.renriza.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.renriza.data.local.entity.PriorityTemplateEntity
import com.renriza.data.local.entity.PriorityTemplateItemEntity
import com.renriza.data.local.entity.PriorityTemplateWithItems
import kotlinx.coroutines.flow.Flow

@Dao
interface PriorityTemplateDao {
    @Transaction
    @Query("SELECT * FROM priority_templates ORDER BY updatedAtEpochMillis DESC, id DESC")
    fun observeAll(): Flow<List<PriorityTemplateWithItems>>

    /**
     * LIMIT 1 means that if several templates share a name, only one of them is returned.
     */
    @Transaction
    @Query("SELECT * FROM priority_templates WHERE name = :name LIMIT 1")
    suspend fun getByName(name: String): PriorityTemplateWithItems?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(template: PriorityTemplateEntity): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertItems(items: List<PriorityTemplateItemEntity>)

    @Update
    suspend fun update(template: PriorityTemplateEntity)

    @Query("DELETE FROM priority_template_items WHERE templateId = :templateId")
    suspend fun deleteItems(templateId: Long)

    /** Updates the template with the same name (replacing its items) or inserts a new one. */
    @Transaction
    suspend fun upsertWithItems(
        template: PriorityTemplateEntity,
        items: List<PriorityTemplateItemEntity>,
    ) {
        // Only the incoming template's name and updatedAtEpochMillis are used when a match exists;
        // the stored row keeps its other fields.
        val existing = getByName(template.name)?.template
        val templateId = if (existing != null) {
            update(existing.copy(updatedAtEpochMillis = template.updatedAtEpochMillis))
            // Removing the old items before inserting the new ones leaves exactly the given items
            // rather than a merge of old and new.
            deleteItems(existing.id)
            existing.id
        } else {
            // insert returns the new row id, which becomes the items' templateId.
            insert(template)
        }
        // With an empty list, the template ends up with no items.
        if (items.isNotEmpty()) {
            // Each item's templateId is overwritten, so any value the caller set is ignored. For
            // example, if the existing id is 7, every item is stored with templateId 7.
            insertItems(items.map { it.copy(templateId = templateId) })
        }
    }
}

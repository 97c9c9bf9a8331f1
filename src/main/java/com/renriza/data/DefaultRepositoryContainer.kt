/*
 * Builds each domain repository from the DAO of one shared Room database, so callers that hold a
 * RepositoryContainer reach storage without creating DAOs themselves. The database handle is
 * fetched once, when the container is built. Each repository is created on first access and then
 * reused for the container's lifetime.
 */
package com.renriza.data

import android.content.Context
import com.renriza.data.local.RenriZaDatabase
import com.renriza.data.repository.DefaultAppUsageEventRepository
import com.renriza.data.repository.DefaultDailyPriorityRepository
import com.renriza.data.repository.DefaultPriorityTemplateRepository
import com.renriza.data.repository.DefaultSprintSessionRepository
import com.renriza.domain.repository.AppUsageEventRepository
import com.renriza.domain.repository.DailyPriorityRepository
import com.renriza.domain.repository.PriorityTemplateRepository
import com.renriza.domain.repository.SprintSessionRepository

class DefaultRepositoryContainer(
    context: Context,
) : RepositoryContainer {
    /**
     * getInstance returns a process-wide singleton, so several containers share one database
     * instance rather than opening the file again.
     */
    private val database = RenriZaDatabase.getInstance(context)

    /**
     * By default, by lazy is synchronized, so concurrent first reads still create only one
     * repository.
     */
    override val dailyPriorityRepository: DailyPriorityRepository by lazy {
        DefaultDailyPriorityRepository(database.dailyPriorityDao())
    }

    override val priorityTemplateRepository: PriorityTemplateRepository by lazy {
        DefaultPriorityTemplateRepository(database.priorityTemplateDao())
    }

    override val sprintSessionRepository: SprintSessionRepository by lazy {
        DefaultSprintSessionRepository(database.sprintSessionDao())
    }

    override val appUsageEventRepository: AppUsageEventRepository by lazy {
        DefaultAppUsageEventRepository(database.appUsageEventDao())
    }
}

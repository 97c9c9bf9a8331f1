/*
 * Exposes the four domain repositories through one interface, so callers depend on the abstraction
 * while DefaultRepositoryContainer supplies the Room-backed implementations.
 */
package com.renriza.data

import com.renriza.domain.repository.AppUsageEventRepository
import com.renriza.domain.repository.DailyPriorityRepository
import com.renriza.domain.repository.PriorityTemplateRepository
import com.renriza.domain.repository.SprintSessionRepository

interface RepositoryContainer {
    val dailyPriorityRepository: DailyPriorityRepository
    val priorityTemplateRepository: PriorityTemplateRepository
    val sprintSessionRepository: SprintSessionRepository
    val appUsageEventRepository: AppUsageEventRepository
}

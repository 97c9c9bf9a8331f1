/*
 * Lets Room store the two enum types as TEXT columns holding their constant names, and turns those
 * names back into constants when rows are read.
 */
package com.renriza.data.local

import androidx.room.TypeConverter
import com.renriza.domain.model.AppUsageEventType
import com.renriza.domain.model.SprintSessionStatus

class Converters {
    @TypeConverter
    fun sprintSessionStatusToString(value: SprintSessionStatus): String = value.name

    /**
     * valueOf throws IllegalArgumentException when a stored string matches no constant, so
     * renaming a constant makes existing rows unreadable.
     */
    @TypeConverter
    fun stringToSprintSessionStatus(value: String): SprintSessionStatus =
        SprintSessionStatus.valueOf(value)

    @TypeConverter
    fun appUsageEventTypeToString(value: AppUsageEventType): String = value.name

    @TypeConverter
    fun stringToAppUsageEventType(value: String): AppUsageEventType =
        AppUsageEventType.valueOf(value)
}

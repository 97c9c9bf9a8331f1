/*
 * Fixed set of five kinds of app usage event that can be recorded.
 */
package com.renriza.domain.model

enum class AppUsageEventType {
    OPENED,
    CLOSED,
    FOREGROUND,
    BACKGROUND,
    BLOCKED
}

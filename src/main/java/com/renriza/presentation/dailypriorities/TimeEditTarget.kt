/*
 * Offers two choices for a time edit: Completed or Estimated.
 */
package com.renriza.presentation.dailypriorities

enum class TimeEditTarget {
    Completed,
    Estimated
}

/*
 * Defines a two-value mode, Actual or Ideal, which is private and so visible only inside this
 * file.
 */
package com.renriza.presentation.dailypriorities

private enum class TimeMapMode {
    Actual,
    Ideal
}

package com.renriza.presentation.dailypriorities

import com.renriza.domain.model.SprintTimerState
import com.renriza.domain.model.SprintTimerStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Mirrors the sprint timer state into the UI and credits focus minutes once per completed session. */
internal class TimerStateCollector(
    private val viewModel: DailyPrioritiesViewModel,
) : FlowCollector<SprintTimerState> {
    override suspend fun emit(timerState: SprintTimerState) {
        // Runs on every non-RUNNING emission, even one already seen, so releaseProtectedLeisure is
        // called repeatedly.
        if (timerState.status != SprintTimerStatus.RUNNING) viewModel.releaseProtectedLeisure()
        // While the user scrolls, ticks of a running timer do not update the UI state.
        if (!viewModel.isUserScrolling || timerState.status != SprintTimerStatus.RUNNING) {
            viewModel._uiState.update { state ->
                with(viewModel) { state.copy(sprintTimerState = timerState).withTimeSummary() }
            }
        }
        // Crediting sits outside the scroll check, so it happens while scrolling too.
        // creditedSprintSessionId stops repeated COMPLETED emissions of one session from crediting
        // twice.
        if (timerState.status == SprintTimerStatus.COMPLETED &&
            timerState.sessionId != null &&
            timerState.sessionId != viewModel.creditedSprintSessionId
        ) {
            viewModel.creditedSprintSessionId = timerState.sessionId
            // Whole minutes rounded down, never below 1: 30 s and 90 s credit 1, and 150 s credits
            // 2.
            viewModel.addCompletedFocusMinutes(
                localId = timerState.priorityLocalId,
                minutes = (timerState.totalSeconds / 60).coerceAtLeast(1),
                persist = true,
            )
        }
    }
}

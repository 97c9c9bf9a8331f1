package com.renriza.presentation.dailypriorities

import com.renriza.domain.model.DailyPriority
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Bridges today's repository flow into UI state without local edits being overwritten. */
internal class PrioritiesCollector(
    private val viewModel: DailyPrioritiesViewModel,
) : FlowCollector<List<DailyPriority>> {
    /**
     * Ignores repository emissions while hasLocalEdits is set, so unsaved edits on screen are not
     * replaced.
     */
    override suspend fun emit(priorities: List<DailyPriority>) {
        if (viewModel.hasLocalEdits) return
        // ensureMinimumRows runs before the size check, so the padded list decides canAddPriority.
        val editable = with(viewModel) { priorities.map { it.toEditable() }.ensureMinimumRows() }
        viewModel._uiState.update { state ->
            with(viewModel) {
                state.copy(
                    priorities = editable,
                    // At most seven rows can be added.
                    canAddPriority = editable.size < DailyPrioritiesViewModel.MAX_PRIORITIES,
                ).withTimeSummary()
            }
        }
    }
}

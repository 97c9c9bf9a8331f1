/*
 * Copies every emitted list of saved templates into the view model's UI state after converting
 * each with the view model's toEditable.
 */
package com.renriza.presentation.dailypriorities

import com.renriza.domain.model.PriorityTemplate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Mirrors the saved priority templates into the UI state. */
internal class TemplatesCollector(
    private val viewModel: DailyPrioritiesViewModel,
) : FlowCollector<List<PriorityTemplate>> {
    override suspend fun emit(templates: List<PriorityTemplate>) {
        // Only the templates field is replaced, so priority rows and other state are left as they
        // were.
        viewModel._uiState.update { state ->
            state.copy(
                templates = templates.map { with(viewModel) { it.toEditable() } },
            )
        }
    }
}

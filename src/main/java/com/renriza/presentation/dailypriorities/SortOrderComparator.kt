package com.renriza.presentation.dailypriorities

/** Orders template items by their sort order. */
class SortOrderComparator : Comparator<EditablePriorityTemplateItem> {
    /**
     * Ascending by sortOrder. Equal values return 0, so a stable sort keeps their input order.
     */
    override fun compare(first: EditablePriorityTemplateItem, second: EditablePriorityTemplateItem): Int =
        compareValues(first.sortOrder, second.sortOrder)
}

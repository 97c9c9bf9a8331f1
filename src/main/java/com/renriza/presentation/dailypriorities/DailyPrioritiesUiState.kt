package com.renriza.presentation.dailypriorities

/**
 * Builds a new list on every call. The defaults add up to 240 minutes, with Work and Errands
 * starting at 0.
 */
fun defaultObligations(): List<EditableObligation> =
    listOf(
        EditableObligation("eating", "Eating", 90, helperText = "Meals, prep, cleanup."),
        EditableObligation("personal-care", "Personal care", 45, helperText = "Bathroom, shower, getting ready."),
        EditableObligation("work", "Work", 0, helperText = "Job, classes, fixed commitments."),
        EditableObligation("transportation", "Transportation", 30, helperText = "Driving, walking, waiting."),
        EditableObligation("household-chores", "Household chores", 30, helperText = "Cleaning, laundry, dishes."),
        EditableObligation("errands", "Errands", 0, helperText = "Shopping, admin, appointments."),
        EditableObligation("socializing", "Socializing", 30, helperText = "Messages, calls, people time."),
        EditableObligation("messaging", "WhatsApp / messaging", 15, helperText = "Texts, voice notes, calls."),
    )

/**
 * Same row type as the obligations but flagged isCommitment. The three together come to 150
 * minutes.
 */
fun defaultCommitments(): List<EditableObligation> =
    listOf(
        EditableObligation("shopping", "Shopping / errands", 30, isCommitment = true),
        EditableObligation("appointment", "Appointment / cita", 60, isCommitment = true),
        EditableObligation("meeting", "Meeting / friends", 60, isCommitment = true),
    )

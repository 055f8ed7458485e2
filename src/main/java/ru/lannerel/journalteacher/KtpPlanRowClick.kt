package ru.lannerel.journalteacher

import androidx.compose.runtime.MutableLongState
import ru.lannerel.journalteacher.data.KtpPlanRowDto

// Opens the plan of the clicked row
fun KtpPlanRowClick(dto: KtpPlanRowDto, openPlan: MutableLongState): () -> Unit =
    { openPlan.longValue = dto.id }
